/*
 * Marks one URI as downloaded in a given cache file and saves that file, on the IntentService
 * worker thread while in the foreground. It edits the map AudioCacheService has registered for the
 * file when there is one, so the live map and the file agree; otherwise it reads the file or
 * starts an empty map. The outcome goes out as a copy of the request, so every extra it came with
 * reaches the receiver.
 */
package com.teldedor.laguwaliband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else the file),
 * saves that file and broadcasts SAVED, CANCELLED or ERROR with the extras it was given. Started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.teldedor.laguwaliband.extra.";
    static final String ACTION_SET_DOWNLOADED = "com.teldedor.laguwaliband.AudioCacheUpdater.action.SET_DOWNLOADED";

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests with any other action do nothing and broadcast nothing.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A cache file not written yet counts as empty; other read errors end in
                    // ERROR.
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // Only the file name is kept; getItemPath joins it to the cache directory again.
            map.setItemFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // On a registered map this also tells its statusListener, if one is set.
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // The map is already changed by now; a cancel skips only the write.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent(intent);
        broadcast.setAction("com.teldedor.laguwaliband.AudioCacheUpdater.broadcast." + result);
        // The copy still names this service as its component; clearing it leaves action, category
        // and extras to describe the broadcast.
        broadcast.setComponent(null);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
