/*
 * The play mode for the audio screen; streaming is its only value.
 */
package com.ralnofen.doalengkapharian;

/**
 * How the audio screen plays its tracks.
 */
public enum PlayerType {
    STREAM
}
