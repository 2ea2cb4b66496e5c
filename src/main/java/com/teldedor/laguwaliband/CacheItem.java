package com.teldedor.laguwaliband;

/**
 * One entry of an AudioCacheMap: the state of a URI and the name of its file in the cache
 * directory.
 */
public class CacheItem {

    /**
     * An item the cache has never seen reads READY, as getCacheItem of an unknown URI shows.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.READY;
    int progress;
    boolean downloaded;
    /**
     * Empty, not null, until the item is given a file.
     */
    String filename = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
