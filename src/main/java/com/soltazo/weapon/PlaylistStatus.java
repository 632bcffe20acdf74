package com.soltazo.weapon;

// Where a playlist manager stands with its playlist file.
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have their own running, done, error and cancelled values.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
