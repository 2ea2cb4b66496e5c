package com.teldedor.laguwaliband;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a started and bound Service; the inner receivers are non-static, so they read and change
 * this instance's fields directly.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Capacity given to every AudioCacheMap this service creates, in the constructor, in onCreate
     * and in switchCacheMap, so all maps start with room for 1024 entries.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Map for currentFilename. switchCacheMap and the merge-and-delete load replace it, and
     * onDestroy sets it to null, which is why every delegating method below checks it first.
     */
    private AudioCacheMap cacheMap;
    /**
     * Name of the cache file a load is running for, or empty. startLoader skips a request for this
     * same name, and the loader receiver clears it when that load ends.
     */
    private String loadingFilename;
    /**
     * Name of the cache file a save is running for, or empty. Saver broadcasts are acted on only
     * when their filename matches it.
     */
    private String savingFilename;
    /**
     * Load to start once the running save ends. Each saver outcome starts it if it is not empty,
     * and startLoader or a load of the current file clears it.
     */
    private String pendingLoadFilename;
    /**
     * Starts empty, so the first setCurrentFile call merges the existing entries instead of saving
     * them under an old name. It is also the default name for SAVE_CACHE and LOAD_CACHE and the
     * tag put on every download request.
     */
    private String currentFilename = "";
    /**
     * Assigned only in onCreate; the broadcast helpers and receiver registration fail if they are
     * used before it.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * lastSaveTime and lastChangeTime are wall-clock milliseconds. Unsaved changes exist only
     * while the last change is newer than the start of the last completed save.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Time the running save began. The SAVED handler copies it into lastSaveTime instead of using
     * the time the broadcast arrives.
     */
    private long savingStartTime;
    /**
     * Extra listener called after each status broadcast when it is not null; the constructor
     * leaves it null.
     */
    private CacheStatusListener listener;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so the foreground start and every progress
     * update go through the same builder and the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads this service waits on. It is null instead of empty: addPendingDownload
     * creates it, every removal sets it back to null once it is empty, and isPendingDownload
     * accepts null.
     */
    private Set<String> pendingDownloads;

    /**
     * Counts operations that started foreground mode. Each finished, cancelled or failed pending
     * download, and each request that starts no download, decrements it, and at zero the cache is
     * saved if changed and foreground mode ends.
     */
    private int activeOperations;

    /**
     * Field initializers, including mapDeleteCallback and itemStatusListener, run before this
     * body, so the first map already gets a non-null delete callback. Its status listener is only
     * attached in onCreate.
     */
    public AudioCacheService() {
        super();

        cacheMap = new AudioCacheMap(getCacheCapacity(), mapDeleteCallback);
        loadingFilename = "";
        savingFilename = "";
        pendingLoadFilename = "";

        lastSaveTime = 0L;
        lastChangeTime = 0L;

        listener = null;
        pendingDownloads = null;
        activeOperations = 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a LocalBinder built around this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0 and later require a notification channel. Its id "audio_cache" must match
        // the one getNotificationBuilder uses, and the channel is kept quiet: low importance,
        // hidden on the lock screen, no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map, or the AudioCacheMap.EMPTY instance found by an identity check,
        // with a fresh map of the usual capacity.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), mapDeleteCallback);
        }

        // Attaching the listener here makes every item status change update lastChangeTime,
        // broadcast STATUS_CHANGE and reach the optional listener.
        cacheMap.statusListener = itemStatusListener;

        // Each receiver is created and registered only while its field is null. onDestroy sets the
        // fields back to null, so a later onCreate registers them again without duplicates.
        if(downloaderReceiver == null) {
            // The downloader's five result actions share one receiver; its onReceive tells them
            // apart by action.
            IntentFilter filter = new IntentFilter("com.teldedor.laguwaliband.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.teldedor.laguwaliband.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.teldedor.laguwaliband.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.teldedor.laguwaliband.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.teldedor.laguwaliband.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldedor.laguwaliband.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.teldedor.laguwaliband.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.teldedor.laguwaliband.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A new saver registration starts with no save in progress, so an old SAVED
                // broadcast for any file cannot match.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldedor.laguwaliband.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.teldedor.laguwaliband.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.teldedor.laguwaliband.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.teldedor.laguwaliband.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise clears any load name, so the next startLoader call for any file is not
                // skipped.
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            // AudioCacheUpdater reports under its own action names; that receiver reads the item
            // from the KEY and PATH extras.
            IntentFilter filter = new IntentFilter("com.teldedor.laguwaliband.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.teldedor.laguwaliband.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.teldedor.laguwaliband.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no downloader, loader, saver or
        // updater result can change state during teardown.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here keeps a save still marked as running from blocking the
            // startSaver call made by saveIfChanged below.
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, because startSaver needs the map and
        // currentFilename to start a save.
        saveIfChanged();

        // The map may still be held in the static registry, so its callbacks are detached to stop
        // it calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One action per request. An action that matches none of the branches does nothing, and
        // every path returns START_NOT_STICKY.
        String action = intent.getAction();

        if (action.equals("com.teldedor.laguwaliband.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.teldedor.laguwaliband.AudioCache.action.SAVE_CACHE")) {
            // The cache needs to be saved to disk
            String filename = intent.getStringExtra("com.teldedor.laguwaliband.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // saveCache passes the empty name on and startSaver ignores it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED true the save runs only when hasPendingChanges is true. For
            // example, with lastChangeTime 1500 and lastSaveTime 2000, nothing is saved.
            boolean only_if_needed = intent.getBooleanExtra("com.teldedor.laguwaliband.extra.ONLY_IF_CHANGED", false);
            if(only_if_needed == false || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.teldedor.laguwaliband.AudioCache.action.LOAD_CACHE")) {
            // The cache needs to be (re)loaded from disk
            String filename = intent.getStringExtra("com.teldedor.laguwaliband.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // startLoader ignores an empty name and a name whose load is already running.
            startLoader(filename);
        } else if (action.equals("com.teldedor.laguwaliband.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.teldedor.laguwaliband.AudioCache.action.DOWNLOAD")) {
            // Download a stream and add to the cache
            String from_uri = intent.getStringExtra("com.teldedor.laguwaliband.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.teldedor.laguwaliband.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.teldedor.laguwaliband.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.teldedor.laguwaliband.extra.AUTOPLAY_INTENT");
            // Any start of a download goes through download(), which handles already-cached items,
            // missing network and duplicates; its boolean result is dropped here.
            download(from_uri, overwrite, autoplay, autoplay_intent);
        } else if (action.equals("com.teldedor.laguwaliband.AudioCache.action.DELETE")) {
            // Delete an item from the cache
            String from_uri = intent.getStringExtra("com.teldedor.laguwaliband.extra.FROM_URI");
            // deleteCache returns false when there is no network or the item is not flagged as
            // downloaded; that result is not passed back to the sender.
            deleteCache(from_uri);
        }

        // The system does not recreate the service with a null intent after killing it, which
        // matters because getAction is read from the intent with no null check.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Both times start at 0, so a new service reports no changes. Example: a change at 1500 after
     * a save that began at 1000 gives true; a later save that began at 1600 makes it false again.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFilename only. While that name is empty, startSaver does nothing and the
     * changes stay pending.
     */
    private void saveIfChanged() {
        if(hasPendingChanges()) {
            // lastSaveTime is set only when the saver reports SAVED.
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Stores a "notfound_" flag for the filename in the private "AudioCacheService" preferences,
     * which mergeCacheFile checks before loading that file again. apply() writes in the
     * background, and an empty or null name is skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each call adds one to activeOperations. The matching decrement happens in the receivers when
     * a pending download ends, or in stopForegroundNotification when a request starts no download.
     */
    private void startForegroundNotification(Notification notification) {
        // Every operation uses the same notification id, so there is only ever one download
        // notification, whatever the count.
        ++activeOperations;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ends one operation. Example: two downloads raise the count to 2; the first to end leaves 1
     * and keeps the foreground, and the second reaches 0, saves if needed and removes the
     * notification. Setting the count back to 0 keeps extra decrements from making it negative.
     */
    private void stopForegroundNotification() {
        --activeOperations;
        if (activeOperations <= 0) {
            activeOperations = 0;
            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * loadingFilename is set before the loader starts, so a second request for the same file made
     * before the result arrives is skipped.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.teldedor.laguwaliband.extra.FILENAME", filename);

            loadingFilename = filename;
            startService(intent);

            // A queued load for this file is no longer needed once its load has started.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * The map is registered under the filename, so getCacheMap returns it for that name, and only
     * the filename is sent to the saver. A save of the same name is skipped while it runs, but a
     * save of another name can start and take over savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCacheMap(filename, map);
            intent.putExtra("com.teldedor.laguwaliband.extra.FILENAME", filename);

            savingFilename = filename;
            // Taken just before the saver starts, so any change stamped after this moment stays
            // pending after SAVED arrives.
            savingStartTime = System.currentTimeMillis();

            // Started with startForegroundService, which the platform requires for starting a
            // service from the background on Android 8.0 and later.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * All AudioCache broadcasts are local to the app and carry the default category, matching how
     * the other services' broadcasts are filtered here.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguwaliband.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguwaliband.extra.FROM_URI", from_uri);
        intent.putExtra("com.teldedor.laguwaliband.extra.TO_PATH", to_path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the item's file already exists and overwrite is false, instead of
     * starting a new download.
     */
    private void broadcastAlreadyInCache(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguwaliband.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguwaliband.extra.FROM_URI", from_uri);
        intent.putExtra("com.teldedor.laguwaliband.extra.TO_PATH", to_path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguwaliband.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguwaliband.extra.FROM_URI", from_uri);
        intent.putExtra("com.teldedor.laguwaliband.extra.TO_PATH", to_path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is set to an empty string, so receivers can tell this generic error from one
     * about a particular item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguwaliband.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.teldedor.laguwaliband.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when deleting an item's file fails; FILE holds the item URI and ERROR_MESSAGE holds the
     * text.
     */
    final void broadcastErrorMessage(String file, String error_message) {
        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguwaliband.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.teldedor.laguwaliband.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("com.teldedor.laguwaliband.extra.FILE", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguwaliband.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.teldedor.laguwaliband.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguwaliband.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.teldedor.laguwaliband.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Takes the text after the last '/'; a backslash is tried only when there is no '/'. Examples:
     * "/data/x/song.mp3" gives "song.mp3", "C:\x\y.ogg" gives "y.ogg", "song" is returned as is, a
     * trailing slash gives "" and null gives "".
     */
    private static String getFileNameFromPath(String item_path) {
        String item_filename = "";

        if(item_path == null) {
            return item_filename;
        }

        int last_slash_pos = item_path.lastIndexOf('/');
        if(last_slash_pos < 0) {
            last_slash_pos = item_path.lastIndexOf('\\');
        }

        if(last_slash_pos >= 0) {
            item_filename = item_path.substring(last_slash_pos + 1);
        }
        else {
            item_filename = item_path;
        }

        return item_filename;
    }

    /**
     * Created on first use with the same channel id as onCreate, as ongoing and alerting only
     * once; callers set content text and progress on it before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(android.app.Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on when it names the current cache
     * file, or when the URI is already in the current map. A cancel or error also ends a download
     * that is pending here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audio_cache_filename = intent.getStringExtra("com.teldedor.laguwaliband.extra.AUDIO_CACHE_FILENAME");
            // download() tags each request with currentFilename. Example: a download started while
            // "a" was current reports "a", so after a switch to "b" it counts only if the URI is
            // also in b's map or still pending here.
            boolean handle_main_operation = (audio_cache_filename != null && audio_cache_filename.equals(currentFilename));

            // The DOWNLOADING test stands apart from the else-if chain that follows; an intent has
            // one action, so at most one branch runs.
            if ("com.teldedor.laguwaliband.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.teldedor.laguwaliband.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0 && (handle_main_operation || cacheMap.hasItem(from_uri))) {
                    String to_path = intent.getStringExtra("com.teldedor.laguwaliband.extra.TO_PATH");

                    cacheMap.setItemStatus(from_uri, CacheItem.Status.DOWNLOADING);
                    // Recording the URI as pending lets the DOWNLOADED, CANCELLED and ERROR
                    // branches below treat this download as one that ends an operation.
                    addPendingDownload(from_uri);

                    broadcastDownloading(from_uri, to_path);
                }

            }

            if ("com.teldedor.laguwaliband.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.teldedor.laguwaliband.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {
                    if (handle_main_operation || cacheMap.hasItem(from_uri)) {
                        String to_path = intent.getStringExtra("com.teldedor.laguwaliband.extra.TO_PATH");

                        // Both calls go to the map, and the status change stamps lastChangeTime
                        // through itemStatusListener, so the new flag is saved later.
                        cacheMap.setDownloaded(from_uri, true);
                        cacheMap.setItemStatus(from_uri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.teldedor.laguwaliband.extra.AUTOPLAY", false);
                        // The PendingIntent from the request is sent once the file is in place; a
                        // CanceledException means its target is gone and is ignored.
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldedor.laguwaliband.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e) {}
                            }
                        }

                        // Computed before the URI is removed below, since after the removal
                        // isPendingDownload would always be false.
                        boolean is_pending_download = handle_main_operation || isPendingDownload(from_uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from_uri, to_path);

                        // The same steps as stopForegroundNotification, done inline: drop one
                        // operation, and at zero save if changed and leave the foreground.
                        if(is_pending_download) {
                            --activeOperations;
                            if (activeOperations <= 0) {
                                activeOperations = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // When the download was tagged with another cache file, AudioCacheUpdater gets
                    // the result with all the original extras plus file name, KEY and PATH. A
                    // broadcast with no cache filename, URI or path is skipped.
                    if(!handle_main_operation) {
                        // send update only if not already handled by main operation
                        String to_path = intent.getStringExtra("com.teldedor.laguwaliband.extra.TO_PATH");

                        if (audio_cache_filename != null && !audio_cache_filename.isEmpty() &&
                                from_uri != null && !from_uri.isEmpty() &&
                                to_path != null && !to_path.isEmpty()) {
                            Intent update_intent = new Intent("com.teldedor.laguwaliband.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                update_intent.putExtras(intent.getExtras());
                            }

                            update_intent.putExtra("com.teldedor.laguwaliband.extra.AUDIO_CACHE_FILENAME", audio_cache_filename);
                            update_intent.putExtra("com.teldedor.laguwaliband.extra.KEY", from_uri);
                            update_intent.putExtra("com.teldedor.laguwaliband.extra.PATH", to_path);

                            // AudioCacheUpdaterReceiver below handles the updater's reply, which
                            // may end an operation still pending for this URI.
                            ContextCompat.startForegroundService(AudioCacheService.this, update_intent);
                        }
                    }
                }
            } else if ("com.teldedor.laguwaliband.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.teldedor.laguwaliband.extra.FROM_URI");

                // Progress updates only refresh the notification; the map and the pending set are
                // not touched.
                if (from_uri != null && from_uri.length() > 0 && (handle_main_operation || cacheMap.hasItem(from_uri))) {
                    long progress_bytes = intent.getLongExtra("com.teldedor.laguwaliband.extra.PROGRESS_BYTES", 0L);
                    long total_bytes = intent.getLongExtra("com.teldedor.laguwaliband.extra.TOTAL_BYTES", 0L);
                    String to_path = intent.getStringExtra("com.teldedor.laguwaliband.extra.TO_PATH");

                    String to_path_filename = to_path != null ? getFileNameFromPath(to_path) : "";

                    // Byte counts are cast to int for setProgress. Example: 1,250,000 of 5,000,000
                    // bytes shows a bar a quarter full, with the target file name as the text.
                    android.app.Notification notification =
                            getNotificationBuilder().setContentText(to_path_filename)
                                    .setProgress((int) total_bytes, (int) progress_bytes, false)
                                    .build();
                    // Posting under the foreground notification's id replaces that notification's
                    // content instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.teldedor.laguwaliband.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.teldedor.laguwaliband.extra.FROM_URI");

                // A pending download of a cache file switched away from is not in this map, but
                // its operation still ends here.
                if (from_uri != null && from_uri.length() > 0 && (handle_main_operation || cacheMap.hasItem(from_uri) || isPendingDownload(from_uri))) {
                    // Only an item known to the current map gets the CANCELLED status; a download
                    // for another file only ends its operation.
                    if (handle_main_operation || cacheMap.hasItem(from_uri)) {
                        cacheMap.setItemStatus(from_uri, CacheItem.Status.CANCELLED);
                    }

                    // A broadcast for the current file ends an operation even if the URI is not in
                    // the pending set, because download() counts every request it starts.
                    boolean is_pending_download = (handle_main_operation || isPendingDownload(from_uri));

                    if (is_pending_download) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeOperations;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.teldedor.laguwaliband.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.teldedor.laguwaliband.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0 && (handle_main_operation || cacheMap.hasItem(from_uri) || isPendingDownload(from_uri))) {
                    // As with cancelling, the ERROR status is set only on an item the current map
                    // knows.
                    if (handle_main_operation || cacheMap.hasItem(from_uri)) {
                        cacheMap.setItemStatus(from_uri, CacheItem.Status.ERROR);
                    }

                    String error_message = intent.getStringExtra("com.teldedor.laguwaliband.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is forwarded in the FILE extra of an
                    // AudioCache ERROR broadcast; otherwise broadcastError sends one with an empty
                    // FILE.
                    if (error_message != null && error_message.length() > 0) {
                        Intent error_intent = new Intent();
                        error_intent.setAction("com.teldedor.laguwaliband.AudioCache.broadcast.ERROR");
                        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        error_intent.putExtra("com.teldedor.laguwaliband.extra.FILE", error_message);

                        localBroadcastManager.sendBroadcast(error_intent);
                    } else {
                        broadcastError();
                    }

                    boolean is_pending_download = (handle_main_operation || isPendingDownload(from_uri));

                    // The pending download is removed and its operation ended in the same way as
                    // the cancel branch.
                    if (is_pending_download) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeOperations;

                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFilename only. Each outcome clears
     * savingFilename and then starts any queued load. Only SAVED moves lastSaveTime, so after a
     * cancel or error the changes stay pending and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldedor.laguwaliband.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.teldedor.laguwaliband.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the save ran may not be in the file, so they stay unsaved.
                    lastSaveTime = savingStartTime;

                    broadcastSaved(filename);
                    savingFilename = "";

                    // Starting the queued load only after the save ends keeps the loader from
                    // reading a file that is still being written.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.teldedor.laguwaliband.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldedor.laguwaliband.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // The cancel is passed on under the same file name, and the changes are left
                    // pending.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.teldedor.laguwaliband.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldedor.laguwaliband.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // The error is passed on with an empty FILE extra, and the changes are left
                    // pending.
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes: a MERGE_AND_DELETE load started by
     * mergeCacheFile, and a normal load started by startLoader for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldedor.laguwaliband.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.teldedor.laguwaliband.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // The merge mode folds another cache file into the current one and then
                    // removes that file's trace: its disk file, its registry entry, and through a
                    // not-found mark any later merge of it.
                    boolean merge_and_delete = intent.getBooleanExtra("com.teldedor.laguwaliband.extra.MERGE_AND_DELETE", false);
                    if(merge_and_delete == true) {
                        boolean do_broadcast = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Uses the map registered under the loaded file's name. If none is
                            // registered, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap newmap = AudioCacheService.getCacheMap(filename);
                            if (newmap != null) {
                                newmap.deleteCallback = mapDeleteCallback;
                                newmap.statusListener = itemStatusListener;

                                if (newmap != cacheMap && cacheMap != null) {
                                    // The current entries go into the loaded map, and that map
                                    // then takes over as the current map.
                                    newmap.merge(cacheMap);
                                }

                                cacheMap = newmap;

                                // The merged map is registered under the current file name, so
                                // later lookups of the current file return it. While
                                // currentFilename is empty, registerCacheMap ignores the call.
                                AudioCacheService.registerCacheMap(currentFilename, cacheMap);

                                File audio_cache_file = AudioCacheService.this.getFileStreamPath(filename);
                                final String audio_cache_file_path = audio_cache_file.getAbsolutePath();
                                if (audio_cache_file.exists()) {
                                    // The callback is empty, so the outcome of deleting the merged
                                    // file is not checked.
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFinished(boolean deleted) {

                                        }
                                    }).execute(audio_cache_file_path);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }

                                do_broadcast = true;
                            }
                        }

                        if (do_broadcast) {
                            // Stamping a change makes the merged contents count as unsaved, so the
                            // next saveIfChanged writes them to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // Only a load of the current file changes the map. A load that ended after
                        // a switch to another file is dropped.
                        if(filename.equals(currentFilename)) {
                            // With currentFilename equal to filename, the registered map for this
                            // file takes over and the previous map's entries are merged in unless
                            // it is the same object. If no map is registered, the reload that
                            // switchCacheMap tries is skipped, because loadingFilename still holds
                            // this name until the line below.
                            switchCacheMap(filename, true);

                            if(filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }

                            // Marks the loaded map as changed, so the merged result is written
                            // back at the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // The dropped load is over, so a later request for the file starts
                            // a new one.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.teldedor.laguwaliband.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldedor.laguwaliband.extra.FILENAME");

                // A cancel is passed on only for the load that is running, and it ends that load.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.teldedor.laguwaliband.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.teldedor.laguwaliband.extra.FILENAME");

                boolean merge_and_delete = intent.getBooleanExtra("com.teldedor.laguwaliband.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is flagged, so mergeCacheFile never asks for it
                // again; in normal mode it ends the running load with an error.
                if (merge_and_delete == true) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }

            } else if ("com.teldedor.laguwaliband.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldedor.laguwaliband.extra.FILENAME");

                boolean merge_and_delete = intent.getBooleanExtra("com.teldedor.laguwaliband.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast; only an error for the
                // running normal load is reported.
                if(merge_and_delete == false) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, read from the KEY and PATH extras. Any of the three
     * outcomes for a URI still in the pending set removes it and ends one operation; a SAVED
     * result for a URI already removed only sends the DOWNLOADED broadcast.
     */
    public  class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldedor.laguwaliband.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from_uri = intent.getStringExtra("com.teldedor.laguwaliband.extra.KEY");

                if(from_uri != null && from_uri.length() > 0) {
                    String to_path = intent.getStringExtra("com.teldedor.laguwaliband.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.teldedor.laguwaliband.extra.AUTOPLAY", false);
                    // Autoplay is read from the extras that the downloader receiver copied into
                    // the updater request.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldedor.laguwaliband.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    boolean is_pending_download = isPendingDownload(from_uri);

                    if (is_pending_download) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // The DOWNLOADED broadcast is sent before the operation count drops, so
                        // listeners hear of the file before a possible save and the end of the
                        // foreground.
                        broadcastDownloaded(from_uri, to_path);

                        --activeOperations;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            }
            else if ("com.teldedor.laguwaliband.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                 String from_uri = intent.getStringExtra("com.teldedor.laguwaliband.extra.KEY");

                if(from_uri != null && from_uri.length() > 0) {
                    // A cancelled update sends no broadcast; it only ends a pending operation.
                    boolean is_pending_download = isPendingDownload(from_uri);

                    if (is_pending_download) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeOperations;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.teldedor.laguwaliband.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.teldedor.laguwaliband.extra.KEY");

                if(from_uri != null && from_uri.length() > 0) {
                    // An update error also sends no broadcast and only ends a pending operation.
                    boolean is_pending_download = isPendingDownload(from_uri);

                    if (is_pending_download) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeOperations;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Safe to call with a null URI or with no pending set; either case returns false.
     */
    final boolean isPendingDownload(String from_uri) {
        return (pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri));
    }

    /**
     * ArraySet keeps each URI once, so reporting the same download twice does not add a second
     * entry.
     */
    private void addPendingDownload(String from_uri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(from_uri);
    }

    /**
     * Downloads without overwrite or autoplay and reports whether the file is cached or a download
     * was started.
     */
    public boolean downloadFile(String from_uri) {
        return download(from_uri, false, false, null);
    }

    /**
     * Returns true right away for a URI already pending, without adding an operation. Otherwise it
     * first enters the foreground with one operation, and each exit balances it: an existing file,
     * no network or a missing map or URI ends it at once, while a started download holds it until
     * a receiver sees the result.
     */
    @Override
    public boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        if(isPendingDownload(from_uri)) {
            return true;
        }

        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            // The downloaded flag alone is not enough: if the recorded file is gone, execution
            // falls through and the item is downloaded again.
            if (!overwrite && cacheMap.isDownloaded(from_uri)) {
                String to_path = cacheMap.getItemPath(from_uri);

                File cache_file = new File(to_path);
                if (cache_file.exists()) {
                    cacheMap.setItemStatus(from_uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from_uri, to_path);

                    stopForegroundNotification();
                    return true;
                }
            }

            // Without network, or when NetworkUtils.isAvailable() returns false, the method ends
            // at the bottom with false.
            if(NetworkUtils.isAvailable()) {
                cacheMap.setItemStatus(from_uri, CacheItem.Status.QUEUED);

                File cache_directory = new File(cacheMap.getDirectory());
                // The result of mkdirs is ignored; an existing directory is fine.
                cache_directory.mkdirs();

                String to_filename = cacheMap.createItemFilename(from_uri);

                // The new filename is stored before getItemPath is read for TO_PATH below.
                cacheMap.setItemFilename(from_uri, to_filename);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.teldedor.laguwaliband.extra.FROM_URI", from_uri);
                intent.putExtra("com.teldedor.laguwaliband.extra.TO_PATH", cacheMap.getItemPath(from_uri));
                intent.putExtra("com.teldedor.laguwaliband.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.teldedor.laguwaliband.extra.AUTOPLAY", autoplay);

                // This tag is what FileDownloaderReceiver compares with currentFilename to decide
                // whether the result belongs to the map in use.
                intent.putExtra("com.teldedor.laguwaliband.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.teldedor.laguwaliband.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplay_intent != null) {
                    intent.putExtra("com.teldedor.laguwaliband.extra.AUTOPLAY_INTENT", autoplay_intent);
                }

                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the existing-file check above is skipped.
                intent.putExtra("com.teldedor.laguwaliband.extra.OVERWRITE", false);

                ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                // text/html is listed as unacceptable for the downloaded file.
                unacceptable_mime_types.add("text/html");

                intent.putStringArrayListExtra("com.teldedor.laguwaliband.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);

                startService(intent);

                // Marked pending only after the request is sent; a repeat call for this URI then
                // returns true without a second download.
                addPendingDownload(from_uri);

                return true;
            }
        }

        stopForegroundNotification();
        return false;
    }

    /**
     * Only items whose status is QUEUED or DOWNLOADING get a cancel request. The downloader's
     * CANCELLED broadcast then ends the pending operation in FileDownloaderReceiver.
     */
    public void cancelDownload(String from_uri) {
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            CacheItem.Status status = cacheMap.getItemStatus(from_uri);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.teldedor.laguwaliband.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.teldedor.laguwaliband.extra.FROM_URI", from_uri);

                intent.putExtra("com.teldedor.laguwaliband.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.teldedor.laguwaliband.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Returns false for a missing map or URI, for no network and for an item not flagged as
     * downloaded. It returns true once a flagged item is handled: a missing file is reset at once,
     * and an existing file is deleted in the background.
     */
    public boolean deleteCache(String from_uri) {
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            if(!NetworkUtils.isAvailable()) {
                return false;
            }

            if (cacheMap.isDownloaded(from_uri)) {
                final String to_path = cacheMap.getItemPath(from_uri);

                if (to_path != null && to_path.length() > 0) {
                    File cache_file = new File(to_path);
                    if (cache_file.exists()) {
                        // The file is deleted in the background. The downloaded flag is cleared
                        // only if the delete succeeds, and a failure is reported with the path.
                        // The map is the one in use now, even if the file is switched meanwhile.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFinished(boolean deleted) {
                                if(deleted) {
                                    map.setDownloaded(from_uri, false);

                                    map.setItemStatus(from_uri, CacheItem.Status.READY);
                                    broadcastDeleted(from_uri, to_path);
                                }
                                else {
                                    broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
                                }
                            }
                        });

                        task.execute(to_path);
                    }
                    else {
                        // The file is already gone, so the flag and status are reset at once, with
                        // no DELETED broadcast.
                        cacheMap.setDownloaded(from_uri, false);

                        cacheMap.setItemStatus(from_uri, CacheItem.Status.READY);
                    }
                }

                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Given to every map this service creates or adopts, it turns the delete outcome the map
     * reports into a DELETED broadcast or an ERROR with the file path.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String from_uri, String to_path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(from_uri, to_path);
            } else {
                broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
            }
        }
    };

    /**
     * This and the other delegating methods do nothing or return a default while cacheMap is null,
     * as it is after onDestroy.
     */
    public void setItemStatus(String from_uri, CacheItem.Status item_status) {
        if(cacheMap != null) {
            cacheMap.setItemStatus(from_uri, item_status);
        }
    }

    public void setItemProgress(String from_uri, int progress) {
        if(cacheMap != null) {
            cacheMap.setItemProgress(from_uri, progress);
        }
    }

    public void setItemStatusWithProgress(String from_uri, int progress, CacheItem.Status item_status) {
        if(cacheMap != null) {
            cacheMap.setItemProgressAndStatus(from_uri, progress, item_status);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public CacheItem getCacheItem(String item_path) {
        if (cacheMap != null) {
            return cacheMap.getItem(item_path);
        }

        return CacheItem.empty();
    }

    public boolean hasItem(String item_path) {
        if(cacheMap != null) {
            return cacheMap.hasItem(item_path);
        }

        return false;
    }

    public boolean isDownloaded(String item_path) {
        if(cacheMap != null) {
            return cacheMap.isDownloaded(item_path);
        }

        return false;
    }

    public String getCacheDirectory() {
        if(cacheMap != null) {
            return cacheMap.getDirectory();
        }

        return "";
    }

    @Override
    public String getItemPath(String item_path) {
        if(cacheMap != null) {
            return cacheMap.getItemPath(item_path);
        }

        return "";
    }

    @Override
    public String getItemFilename(String item_path) {
        if(cacheMap != null) {
            return cacheMap.getItemFilename(item_path);
        }

        return "";
    }

    /**
     * Sets the item's downloaded flag directly, without touching its file.
     */
    public void setItemFlag(String item_path, boolean flag) {
        if(cacheMap != null) {
            cacheMap.setDownloaded(item_path, flag);
        }
    }

    /**
     * An empty name is ignored, as is the name already in use. The first real file takes over the
     * entries of the starting map. Later switches save the old map under its own name and load the
     * new one without merging. Example: current "a", new "b" saves the map as "a", then uses the
     * registered map for "b" or a new map with a load.
     */
    public void setCurrentFile(String filename) {
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, cacheMap);
                    // Registering first keeps the old map reachable under "a" through getCacheMap
                    // while its save runs and after the switch.
                    saveCache(currentFilename);
                }
                else {
                    switchCacheMap(filename, true);
                    return;
                }
            }

            switchCacheMap(filename, false);
        }
    }

    /**
     * If a map is registered for the file it is reused, with its callbacks set to this service's;
     * otherwise a fresh map is registered and a load is started. In both cases the previous map's
     * entries are merged in only when the flag is true. currentFilename is set last, and the
     * loader's LOADED result is compared with it when it arrives.
     */
    private void switchCacheMap(String filename, boolean save_current_item) {
        AudioCacheMap newmap = AudioCacheService.getCacheMap(filename);
        if(newmap == null) {
            AudioCacheMap currentMap = cacheMap;
            cacheMap = new AudioCacheMap(getCacheCapacity(), mapDeleteCallback);
            cacheMap.statusListener = itemStatusListener;
            // The first file chosen takes in the entries of the map in use here too.
            if(save_current_item == true && currentMap != null) {
                cacheMap.merge(currentMap);
            }

            // Registering the fresh map before the load lets the switch at the next LOADED find it
            // again instead of creating another.
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            newmap.deleteCallback = mapDeleteCallback;
            newmap.statusListener = itemStatusListener;

            if(save_current_item == true && cacheMap != null && newmap != cacheMap) {
                newmap.merge(cacheMap);
            }

            cacheMap = newmap;
        }

        currentFilename = filename;
    }

    /**
     * Always saves the map currently in use, whatever name it is given.
     */
    private void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Static, so it is shared by every instance in the process and survives onDestroy. It is
     * created on first registration as a ConcurrentHashMap, which rejects null keys and values;
     * the null checks in registerCacheMap keep those out.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null map removes the entry for the name, and an empty or null name changes nothing.
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if(filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheRegistry != null) {
                if (audioCacheMap != null) {
                    cacheRegistry.put(filename, audioCacheMap);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map is registered, or when the name has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename == null || filename.length() == 0) {
            return null;
        }

        if(cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }

        return null;
    }

    /**
     * Asks the loader to merge another cache file into the current one, skipping files flagged as
     * not found and the current file itself. loadingFilename is not set, so this request does not
     * block a normal load of the same name.
     */
    public void mergeCacheFile(String filename) {
        if(filename.length() > 0) {
            boolean not_found = false;

            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (prefs != null) {
                    not_found = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if(not_found == false && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.teldedor.laguwaliband.extra.FILENAME", filename);
                intent.putExtra("com.teldedor.laguwaliband.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Each status change counts as an unsaved change, so any item update makes hasPendingChanges
     * true until a save that starts after it completes.
     */
    private CacheStatusListener itemStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String from_uri, CacheItem.Status item_status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(from_uri, item_status);

            if(listener != null) {
                listener.onStatusChanged(from_uri, item_status);
            }
        }
    };

    void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.teldedor.laguwaliband.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguwaliband.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name in the STATUS extra, with the item URI in FILE.
     */
    void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();

        intent.setAction("com.teldedor.laguwaliband.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguwaliband.extra.STATUS", status.name());
        intent.putExtra("com.teldedor.laguwaliband.extra.FILE", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports DOWNLOADING for an item that belongs to the current file or
     * map.
     */
    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.teldedor.laguwaliband.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.teldedor.laguwaliband.extra.FROM_URI", key);
        intent.putExtra("com.teldedor.laguwaliband.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

}
