/*
 * Loads one cache file on the IntentService worker thread and reports the outcome by a local
 * broadcast. onHandleIntent reads the file named by the FILENAME extra into a map. It hands the
 * map to AudioCacheService unless onDestroy has run meanwhile, then broadcasts an action whose
 * last segment is the outcome, echoing FILENAME and MERGE_AND_DELETE.
 */
package com.teldedor.laguwaliband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into an AudioCacheMap, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (stopped while reading) or ERROR, with FILENAME
 * and MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.teldedor.laguwaliband.extra.";

    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // A map that finishes reading after the service was destroyed is dropped rather than
            // registered.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // Receivers tell outcomes apart by action; a missing file, for example, gives the action
        // ending in .FILE_NOT_FOUND.
        Intent broadcast = new Intent("com.teldedor.laguwaliband.AudioCacheLoader.broadcast." + result);
        // A filter matches only when it holds every category of the intent, so receivers must list
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // Passed back unchanged, or false when the request lacked it.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
