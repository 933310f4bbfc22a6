/*
 * Reads the title tag of an asset audio file in the background and turns it into StreamMetadata
 * through RemoteMetadataTask.fromTitle.
 */
package com.ralnofen.doalengkapharian;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of an audio file in the app's assets as the song title.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, and any further arguments are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteMetadataTask.fromTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return StreamMetadata.none();
        } finally {
            // Runs on every path, so the retriever and the descriptor are released even after a
            // failure.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // the metadata is read already
            }
        }
    }
}
