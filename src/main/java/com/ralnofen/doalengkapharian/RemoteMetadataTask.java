/*
 * Reads the title tag of the first URI given to the task with MediaMetadataRetriever, and answers
 * none() when the source cannot be opened or carries no title; fromTitle shapes the result.
 */
package com.ralnofen.doalengkapharian;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title of a remote audio file as the song title.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read; the header map selects the overload meant for remote URLs.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return fromTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return StreamMetadata.none();
        } finally {
            try {
                // Release runs on every path, so the retriever is freed after both results.
                retriever.release();
            } catch (IOException e) {
                // the metadata is read already
            }
        }
    }

    /**
     * A file without a title gives none().
     */
    static StreamMetadata fromTitle(String title) {
        if ((title == null) || (title.length() == 0)) {
            return StreamMetadata.none();
        }
        StreamMetadata metadata = new StreamMetadata();
        metadata.songTitle = title;
        return metadata;
    }
}
