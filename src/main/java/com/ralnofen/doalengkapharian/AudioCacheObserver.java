package com.ralnofen.doalengkapharian;

/**
 * The type of the audio screen's cacheObserver field, which is never set to an instance.
 */
class AudioCacheObserver {
}
