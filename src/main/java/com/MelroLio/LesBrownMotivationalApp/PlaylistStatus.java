package com.MelroLio.LesBrownMotivationalApp;

/**
 * The state of a playlist manager's last job. The managers store name() in their shared
 * preferences and read it back with valueOf(), so the names must stay as they are.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant makes valueOf() throw for preferences still holding the old
     * name.
     */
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
