/*
 * Declares the callback through which cache maps report each status they set.
 */
package com.ralnofen.doalengkapharian;

/**
 * Implemented by the service that holds the audio cache maps.
 */
public interface AudioCacheHost {

    /**
     * Told about every status set on an item of a cache map.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
