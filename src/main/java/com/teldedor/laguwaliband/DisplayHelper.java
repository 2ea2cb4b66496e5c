package com.teldedor.laguwaliband;

import android.content.Context;

/**
 * Only static reads of resources; never instantiated.
 */
final class DisplayHelper {

    private DisplayHelper() {
    }

    /**
     * The setting adaptive_columns, shipped in res/values/settings.xml.
     */
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        // Pixels in the current orientation, so the value changes when the screen turns.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
