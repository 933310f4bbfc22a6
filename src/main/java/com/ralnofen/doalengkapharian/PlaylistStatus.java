/*
 * Lists the manager's states: UNKNOWN, then running, finished, error and cancelled values for
 * loading and expanding, and three for saving.
 */
package com.ralnofen.doalengkapharian;

/**
 * The playlist manager's state, kept in its preferences for Audio378799_PlaylistManager.getStatus.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
