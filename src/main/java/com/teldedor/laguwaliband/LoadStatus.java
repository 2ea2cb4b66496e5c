package com.teldedor.laguwaliband;

/**
 * Where a playlist manager stands; it is kept in shared preferences by its name.
 */
public enum LoadStatus {
    /**
     * Stored by name, so renaming a constant strands saved states.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
