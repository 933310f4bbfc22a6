/*
 * A base for metadata fetches. Subclasses do the work in doInBackground with their own parameter
 * type, and onPostExecute forwards the result to the callback on the main thread.
 */
package com.ralnofen.doalengkapharian;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata off the main thread and hands the result, StreamMetadata.none() when
 * nothing was found, to the callback. A cancelled task calls nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface Callback {
        void onMetadataReady(StreamMetadata metadata);
    }

    private final Callback callback;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onMetadataReady(metadata);
    }
}
