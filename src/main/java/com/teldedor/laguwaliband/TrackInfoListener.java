package com.teldedor.laguwaliband;

/**
 * Check info for null before reading its fields.
 */
public interface TrackInfoListener {

    /**
     * Called on the main thread with the track's tags, or null when it has none.
     */
    void onTrackInfo(TrackInfo info);
}
