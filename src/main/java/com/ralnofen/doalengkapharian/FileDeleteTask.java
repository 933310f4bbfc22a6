/*
 * Runs the deletes in doInBackground and passes the combined result to the callback on the main
 * thread in onPostExecute.
 */
package com.ralnofen.doalengkapharian;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and reports on the main thread whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onSuccess(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still attempts every path after a failure. File.delete
            // gives false for a path that does not exist, so an already missing file makes the
            // result false. No paths at all give true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onSuccess(success);
    }
}
