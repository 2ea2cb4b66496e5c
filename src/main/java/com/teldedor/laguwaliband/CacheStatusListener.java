/*
 * Callback told each time a cached URI's status changes.
 */
package com.teldedor.laguwaliband;

public interface CacheStatusListener {

    void onStatusChanged(String from_uri, CacheItem.Status item_status);
}
