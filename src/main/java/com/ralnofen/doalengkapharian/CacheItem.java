/*
 * A plain record of one track's cache state. Every field is public, and a new record starts as
 * NONE, not cached, with an empty path and zero progress.
 */
package com.ralnofen.doalengkapharian;

/**
 * The cache record of one track: its status, whether its file is cached, the path of that file
 * and the download progress.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;

    public boolean cached;

    /**
     * The full path of the cached file, or "" when none was given.
     */
    public String fileName = "";

    public int progress;

    /**
     * Returns a new record on each call, so callers never share one instance.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
