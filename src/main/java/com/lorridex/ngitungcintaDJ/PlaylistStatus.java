package com.lorridex.ngitungcintaDJ;

/**
 * The playlist manager's last status, kept in shared preferences so the activity can read it.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have a running status followed by their outcomes.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
