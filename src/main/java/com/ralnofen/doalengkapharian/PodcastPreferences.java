/*
 * getPlayerType ignores its context and always answers STREAM, so every caller takes the streaming
 * path.
 */
package com.ralnofen.doalengkapharian;

import android.content.Context;

/**
 * The player settings of the audio screens. This app streams its tracks.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
