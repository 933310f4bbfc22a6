/*
 * Holds the result of a metadata query. The Shoutcast task fills all seven public fields, while
 * the remote-file task fills only songTitle. none() marks an empty result.
 */
package com.ralnofen.doalengkapharian;

/**
 * What a track's metadata query found: the Shoutcast server fields of a live stream, or only the
 * song title of a file. none() stands for nothing found.
 */
public class StreamMetadata {

    /**
     * Every none() call returns this one instance, so its fields are shared by all callers that
     * received it.
     */
    private static final StreamMetadata NONE = new StreamMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";

    public static StreamMetadata none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
