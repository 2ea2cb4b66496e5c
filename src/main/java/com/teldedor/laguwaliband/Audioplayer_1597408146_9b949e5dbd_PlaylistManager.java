/*
 * Runs playlist work requested by intents on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. A load reads a saved playlist file with
 * PlaylistLoader, rejects it if too old, and hands the result to AudioService. An expand takes the
 * playlist kept in the static loadedPlaylist and rebuilds it with PlaylistBuilder from
 * string-array resources, optionally saving it afterwards, so a load must come first. A save
 * writes loadedPlaylist to a file. Every step records a LoadStatus both in memory and in shared
 * preferences, where the static isLoading, isExpanding and isSaving helpers read it.
 */
package com.teldedor.laguwaliband;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.teldedor.laguwaliband.Playlist.PlaylistBuilder;
import com.teldedor.laguwaliband.Playlist.PlaylistLoader;
import com.teldedor.laguwaliband.Playlist.PlaylistLoader.CancelReason;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597408146_9b949e5dbd_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
	 * while onHandleIntent uses it on the worker thread. A save replaces it with a writing loader.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistBuilder expander;

	/**
	 * Kept in memory so broadcasts can send its name as EXTRA_STATUS; setStatus also persists it.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent and read by the load and expand paths on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single request; the load and expand broadcasts set it and the
	 * expand and save actions read it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	private static final String SHARED_PREFS_NAME = "com.teldedor.laguwaliband.Audioplayer_1597408146_9b949e5dbd.PlaylistManager";

	private static final String SHARED_PREFS_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.teldedor.laguwaliband.Audioplayer_1597408146_9b949e5dbd.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.teldedor.laguwaliband.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";


	
	public Audioplayer_1597408146_9b949e5dbd_PlaylistManager() {
		super("Audioplayer_1597408146_9b949e5dbd_PlaylistManager");
	}



	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While SAVING the loader is a writer, so it is left to finish; a pending or running reader or
	 * builder is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel a busy loader unless a save is underway
		if(status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelReason = CancelReason.STOPPED;
		}
		// Cancel a busy builder
		if(expander != null &&  (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent != null) { 
			
			String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the extra is absent; a value of zero or
				// less turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if(filename != null && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel from any source wins over the result, so a playlist read just
					// before a cancel is not reported as loaded.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// The current status (STALE, NOT_FOUND, ERROR_LOADING or FRESH)
							// travels with this broadcast and tells receivers why.
							broadcastPlaylistNotLoaded(filename);
						}
					}

				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if(ACTION_EXPAND.equals(action)){
				setStatus(LoadStatus.EXPANDING);
				// Expansion works only on the playlist left by an earlier load or
				// setLoadedPlaylist call; with none, the else branch at the end reports an error.
				final Playlist incompletePlaylist = loadedPlaylist;

				if(incompletePlaylist != null) {
					final String id = incompletePlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename still passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


					Playlist playlist = null;
					Resources res = null;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] types;

					if(cancelled){
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist.id);
						playlist = null;
					} else if (incompletePlaylist != null) {
						res = getResources();
						if(res != null) {
							// The builder takes the id and url from the incomplete playlist; the
							// other header fields are copied below before the tracks are added.
							expander = new PlaylistBuilder(incompletePlaylist.id, incompletePlaylist.url);
							if(expander != null){
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								types = res.getStringArray(typesResId);
								// Add remaining properties from incomplete Playlist
								expander.description = incompletePlaylist.description;
								expander.format = incompletePlaylist.format;
								expander.date = incompletePlaylist.date;
								expander.title = incompletePlaylist.title;
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// A builder cancelled during addTracks or build is reported as a cancel even
					// if a playlist came back.
					if(expander != null && expander.isCancelled()){
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if(playlist != null) {
							setStatus(LoadStatus.EXPANDED);
							// The service, the broadcast and the kept playlist all get the expanded
							// playlist.
							AudioService.playlistExpanded(playlist);

							broadcastPlaylistExpanded(playlist);

							if(saveAfterExpanding) {
								savePlaylist(playlist, filename);						
							}
						} else if(!cancelled) {
							// A cancel seen before expanding was reported above.
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}

				} else {
					// No loaded playlist exists, so neither a filename nor an id can go in the
					// error broadcast.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}


			} else if(ACTION_SAVE.equals(action)){
				setStatus(LoadStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds at the time this request reaches the queue;
				// savePlaylist broadcasts an error if it is null.
				savePlaylist(loadedPlaylist, filename);

			} else if(ACTION_CANCEL.equals(action)){
				// Cancel requests are acted on in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*
		 * Cancel requests are acted on at once here, rather than waiting in the
		 * queue behind the work they are meant to cancel.
		 */
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.cancelReason = CancelReason.STOPPED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// The service stops after cancelling; super.onStartCommand still queues this intent,
			// and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Main method to load a saved playlist file. Invokes the PlaylistLoader api to load the
	 * playlist and then, on success, calls back the AudioService.
	 * A playlist older than the given maximum age is treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if(loader != null){
			try {
				// Taken before the header read, so the age measures from the moment the request
				// began.
				long currentTime = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					// The caller reports a cancel; a header read that gave no timestamp or id is an
					// error.
					if(!loader.isCancelled()) {
						setStatus(LoadStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: a header timestamp 2,000 ms before now with a maximum age of 1,000
				// gives fileAge 2,000, which is STALE; a timestamp in the future gives a negative
				// age and is STALE too.
				long fileAge = currentTime - loader.timestamp;
				if(maxAgeInMilliseconds >  0 && (fileAge < 0 || fileAge > maxAgeInMilliseconds)) {
					setStatus(LoadStatus.STALE);
					return null;
				}

				// Only a header that passed the cancel and age checks leads to reading the full
				// playlist.
				playlist = loader.readPlaylist(this);
				setStatus(LoadStatus.FRESH);
				// Call back to Service with final Playlist.
				AudioService.playlistLoaded(playlist);

			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the playlist to persistent storage
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty playlist or filename skip straight to the error at the end, as does an
		// IOException from the write.
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(LoadStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader != null){
				try {
					loader.write(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;							
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(LoadStatus status) {
		this.status = status;
		// Written with commit, so the value is on disk before the next step, and any component can
		// see it through readStatus.
		storeStatus(SHARED_PREFS_STATUS, status);
	}

	private void storeStatus(String key, LoadStatus status) {
		SharedPreferences sp = getSharedPreferences(Audioplayer_1597408146_9b949e5dbd_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Read Shared Preference LoadStatus.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sp = 
				context.getSharedPreferences(Audioplayer_1597408146_9b949e5dbd_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null && sp.contains(SHARED_PREFS_STATUS)) {
			// The stored string comes from status.name() in storeStatus, so it maps back to a
			// LoadStatus constant.
			status = LoadStatus.valueOf(sp.getString(SHARED_PREFS_STATUS, LoadStatus.UNKNOWN.name()));
		}
		return status;		
	}

	/**
	 * Creates an Intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597408146_9b949e5dbd_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the staleness test in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		LoadStatus status = Audioplayer_1597408146_9b949e5dbd_PlaylistManager.readStatus(wrapper);
		// EXPANDING also counts as loading here.
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		LoadStatus status = Audioplayer_1597408146_9b949e5dbd_PlaylistManager.readStatus(wrapper);
		return (status == LoadStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		LoadStatus status = Audioplayer_1597408146_9b949e5dbd_PlaylistManager.readStatus(wrapper);
		// EXPANDING also counts as saving, since an expand may end with a save.
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}
	
	/*
	 * Broadcast methods
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so a receiver can call getLoadedPlaylist when the broadcast
			// arrives.
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {

			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);

	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed or was cancelled; filename and id are
		// added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
