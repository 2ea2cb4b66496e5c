/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL
 * intents. A load reads a stored playlist unless it is too old. An expand rebuilds the current
 * playlist from four string-array resources, and a save writes the current playlist to a file. The
 * static currentPlaylist is the hand-off between steps: a successful load or expand replaces it
 * and EXPAND and SAVE read it, so one of those, or setCurrentPlaylist, must come first. Each
 * status change goes to a field and to shared preferences, so static helpers can query progress
 * without a service instance.
 */
package com.teldedor.laguwaliband;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597408278_424df18d23_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with the string that getIntentPrefix returns.
     */
    private static final String ACTION_LOAD = "com.teldedor.laguwaliband.Audioplayer_1597408278_424df18d23.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.teldedor.laguwaliband.Audioplayer_1597408278_424df18d23.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.teldedor.laguwaliband.Audioplayer_1597408278_424df18d23.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.teldedor.laguwaliband.Audioplayer_1597408278_424df18d23.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.teldedor.laguwaliband.Audioplayer_1597408278_424df18d23.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.teldedor.laguwaliband.Audioplayer_1597408278_424df18d23.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.teldedor.laguwaliband.Audioplayer_1597408278_424df18d23.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.teldedor.laguwaliband.Audioplayer_1597408278_424df18d23.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.teldedor.laguwaliband.Audioplayer_1597408278_424df18d23.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions and are public so callers can fill EXPAND
     * and SAVE intents themselves.
     */
    public static final String EXTRA_FILENAME = "com.teldedor.laguwaliband.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.teldedor.laguwaliband.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.teldedor.laguwaliband.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.teldedor.laguwaliband.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldedor.laguwaliband.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldedor.laguwaliband.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldedor.laguwaliband.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.teldedor.laguwaliband.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.teldedor.laguwaliband.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; the max age a LOAD uses when no EXTRA_MAX_AGE
     * is given.
     */
    public static final int DAY_IN_MILLISECS = 86400000;
    private static final String PLAYLIST_MANAGER = "com.teldedor.laguwaliband.Audioplayer_1597408278_424df18d23.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent sets them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1597408278_424df18d23_PlaylistManager() {
        super("Audioplayer_1597408278_424df18d23_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
     * stored playlist whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1597408278_424df18d23_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE, 0L);
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last status
     * written by setStatus, even one from a service that has since stopped.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;
        // Restore preferences
        SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            // Enum valueOf throws IllegalArgumentException for a name that is not a constant;
            // saveStatus only stores status.name(), so stored values match.
            result = LoadStatus.valueOf(settings.getString(STATUS, LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getIntentPrefix() {
        return "com.teldedor.laguwaliband.Audioplayer_1597408278_424df18d23.PlaylistManager.";
    }

    /**
     * Lets a caller provide the playlist that a later EXPAND or SAVE will use without loading it
     * first.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent would only see
            // it after the queued work ahead of it had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // The intent still goes to the superclass; if it reaches onHandleIntent it is ignored
        // there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left unmarked; only a pending or running read
        // is given the STOPPED reason.
        if (status != LoadStatus.SAVING && playlistStorage != null &&
                (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Statuses follow each action: LOAD → LOADING, then FRESH, STALE, NOT_FOUND, ERROR_LOADING
        // or CANCELLED_LOADING; EXPAND → EXPANDING, then EXPANDED, ERROR_EXPANDING or
        // CANCELLED_EXPANDING; SAVE → SAVING, then SAVED or ERROR_SAVING.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with the default of 86,400,000 ms, a header timestamp 2 days old gives
                // an age of 172,800,000, which is stale, so the load ends in a NOT_LOADED
                // broadcast carrying STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DAY_IN_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // The cancel checks run after the read returns, so a cancel that arrives mid-read
                // is reported as CANCELLED_LOADING even when a playlist came back.
                final boolean loadCancelled = playlistStorage != null && playlistStorage.isCancelled();
                final boolean expandCancelled = playlistBuilder != null && playlistBuilder.isCancelled();
                if (cancelled || loadCancelled || expandCancelled) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // the stored playlist could not be used
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = null;
                // Takes a local copy so a concurrent setCurrentPlaylist cannot change which
                // playlist is expanded partway through.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                // An id left at the default 0 is not a valid resource, so getStringArray throws
                // Resources.NotFoundException; all four ids must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save. A missing (null) filename with the flag set
                // still passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    // the intent has been cancelled.
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before tracks are added so that CANCEL or onDestroy
                        // can cancel the build while it runs.
                        playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.url);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the id, url, title, description, format
                            // and date of the one it replaces.
                            playlistBuilder.title = oldPlaylist.title;
                            playlistBuilder.description = oldPlaylist.description;
                            playlistBuilder.format = oldPlaylist.format;
                            playlistBuilder.date = oldPlaylist.date;
                            playlist = playlistBuilder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // whether we were successful or not, check again to see
                // if the playlist was cancelled
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    // the playlist has been cancelled.
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    // The old playlist's id is used because no new playlist exists to report.
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService is notified with the expanded playlist before currentPlaylist
                    // is swapped to it.
                    AudioService.playlistExpanded(playlist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // The save runs after the EXPANDED broadcast, so listeners see EXPANDED and
                    // then SAVED or ERROR broadcasts, in that order.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) {
                    // A cancel seen before expanding was reported above.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    // Reached when the resources were unavailable or the build gave no playlist.
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A SAVE with no current playlist or an empty filename ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Callers must set the status before broadcasting, since broadcastError and the NOT_LOADED
     * broadcast read the field.
     */
    private void setStatus(LoadStatus newStatus) {
        this.status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void saveStatus(String key, LoadStatus status) {
        // commit writes synchronously, so readStatus from another component sees the new value
        // once this returns; blocking is acceptable on the worker thread.
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // Commit the edits!
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only for a fresh read; a null return leaves the reason in status, or in
     * the loader's cancelled state.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // The current time is taken before the header read, so time spent reading does not
                // add to the age.
                final long now = System.currentTimeMillis();
                playlistStorage.readHeader(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long age = now - playlistStorage.timestamp;
                    // A negative age means the timestamp is in the future, and such a header
                    // counts as stale too; maxAge ≤ 0 skips the check.
                    boolean stale = maxAge > 0 &&
                            (age < 0 || age > maxAge);
                    if (stale) {
                        setStatus(LoadStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistStorage.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent has
                        // checked for a cancel.
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (!playlistStorage.isCancelled()) {
                    // The caller reports a cancel; a header read that gave no timestamp or id is
                    // an error.
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // Listed before IOException because FileNotFoundException is a subclass; the order
                // keeps a missing file from being reported as ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Replaces the loader field, so onStartCommand and onDestroy act on this writer from now
        // on.
        playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (playlistStorage != null) {
            try {
                playlistStorage.write(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sends the filename that was written so listeners can match the broadcast to their request.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Either identifier may be null and is then omitted; the broadcast always carries the current
     * status name.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * May return null until a load, an expand or setCurrentPlaylist has supplied a playlist.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading, so this is true for either phase.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }
}
