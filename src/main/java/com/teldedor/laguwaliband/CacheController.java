package com.teldedor.laguwaliband;

import android.app.PendingIntent;

/**
 * What a client of the audio cache asks of it: downloads and where the cached files are.
 */
public interface CacheController {

    /**
     * Asks for from_uri to be fetched into the cache; autoplay_intent goes with autoplay.
     */
    boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent);

    /**
     * getItemPath gives the whole path; getItemFilename gives only the name inside the cache
     * directory.
     */
    String getItemPath(String item_path);

    String getItemFilename(String item_path);
}
