/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Clients start it with ACTION_LOAD, ACTION_EXPAND,
 * ACTION_SAVE or ACTION_CANCEL intents. A loaded or expanded playlist is kept in a static field,
 * and later expand and save requests act on that field. Each status change is recorded both in a
 * field and in private shared preferences, so other components can poll it through the static
 * readStatus helpers. A cancel request does not wait in the queue: it sets a volatile flag and
 * stops the current loader and builder, and the worker checks these after each stage.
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

public class AudioplayerPlaylistManager extends IntentService {
   
   /**
    * Mirrors the last status written by setStatus. It is volatile because onDestroy reads it on
    * the main thread while onHandleIntent writes it on the worker thread.
    */
   private volatile LoadStatus status = LoadStatus.UNKNOWN;
   
   /**
    * Holds the loader of the latest load or save, since savePlaylist replaces it. onStartCommand
    * and onDestroy mark it stopped from the main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   
   /**
    * Holds the builder of the latest expand and keeps it after that expand ends, so its cancelled
    * state also counts in the cancel check of a later load.
    */
   private volatile Playlist.PlaylistBuilder expander;
   
   /**
    * Set by a cancel request and not cleared again for the life of this service instance. The
    * worker checks it between stages.
    */
   private volatile boolean cancelled;
   
   private LocalBroadcastManager broadcastManager;
   
   /**
    * Static, so it outlives the service instance between intents. A successful load or expand sets
    * it, as does setCurrentPlaylist, and expand and save read it.
    */
   private static Playlist currentPlaylist;

   public AudioplayerPlaylistManager()
   {
      super("Audioplayer_1597408201_cb00fdf80a_PlaylistManager");
   }
   
   /**
    * Its trailing dot is dropped to form the shared preferences file name that readStatus and
    * putStatus use.
    */
   final static String PREFIX = "com.teldedor.laguwaliband.Audioplayer_1597408201_cb00fdf80a.PlaylistManager.";
   
   // Extras use a shorter prefix than actions and broadcasts
   private final static String EXTRA_PREFIX = "com.teldedor.laguwaliband.PlaylistManager.extra.";
   
   final static String ACTION_LOAD = PREFIX + "action.LOAD";
   
   final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
   
   final static String ACTION_SAVE = PREFIX + "action.SAVE";
   
   final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
   
   private static final String LOAD_SUFFIX = "PLAYLIST_LOADED";
   
   private static final String NOT_LOAD_SUFFIX = "PLAYLIST_NOT_LOADED";
   
   private static final String EXPAND_SUFFIX = "PLAYLIST_EXPANDED";
   
   private static final String SAVE_SUFFIX = "PLAYLIST_SAVED";
   
   private static final String ERROR_SUFFIX = "ERROR";
   
   final static String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast." + LOAD_SUFFIX;
   
   final static String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast." + NOT_LOAD_SUFFIX;
   
   final static String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast." + EXPAND_SUFFIX;
   
   final static String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast." + SAVE_SUFFIX;
   
   final static String ACTION_ERROR = PREFIX + "broadcast." + ERROR_SUFFIX;
   
   private static final String STATUS_SUFFIX = "STATUS";
   
   /**
    * Uses the same STATUS suffix as the preferences key but under the extra prefix, so the two
    * keys differ.
    */
   final static String EXTRA_STATUS = EXTRA_PREFIX + STATUS_SUFFIX;
   
   final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   
   final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   
   final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   
   final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   
   final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   
   final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   
   final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

   /**
    * Asks for a max age of 0, which loadPlaylist treats as no age limit, so a load started from
    * this intent never ends STALE. Without the extra, the worker falls back to one day.
    */
   static Intent newLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   public static String getPrefix()
   {
      return PREFIX;
   }

   static boolean isLoadingOrExpanding(ContextWrapper cw)
   {
      LoadStatus status = readStatus(cw);
      return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper cw)
   {
      LoadStatus status = readStatus(cw);
      return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper cw)
   {
      return readStatus(cw) == LoadStatus.EXPANDING;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }   

   static void setCurrentPlaylist(Playlist cp)
   {
      currentPlaylist = cp;
   }

   /**
    * Reads the status from preferences rather than from the field, so it works from any context
    * even while no service instance exists. It returns UNKNOWN before the first setStatus, and
    * LoadStatus.valueOf throws if the stored name matches no constant.
    */
   static LoadStatus readStatus(ContextWrapper cw)
   {
      LoadStatus status = LoadStatus.UNKNOWN;
      final String prefName = PREFIX.substring(0, PREFIX.length() - 1);
      SharedPreferences prefs =
            cw.getSharedPreferences(prefName, MODE_PRIVATE);
      if (prefs != null && prefs.contains(STATUS_SUFFIX))
      {
         status = LoadStatus.valueOf(
               prefs.getString(STATUS_SUFFIX, LoadStatus.UNKNOWN.name()));
      }
      return status;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
            long maxAgeMilliSecs = intent.getLongExtra(
               EXTRA_MAX_AGE_MILLISECS,
               DEFAULT_MAX_AGE_MILLISECS);
            // An empty or missing name fails before any file access. The status is set first
            // because broadcastError sends the current status.
            if (filename == null || "".equals(filename))
            {
               setStatus(LoadStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
               // A cancel wins over a result: even a loaded playlist is dropped if a cancel came
               // in while it was being read.
               if (cancelled ||
                     loader != null && loader.isCancelled() ||
                     expander != null && expander.isCancelled())
               {
                  setStatus(LoadStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  if (pl != null)
                  {
                     Intent success = new Intent();
                     success.setAction(ACTION_PLAYLIST_LOADED);
                     success.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = pl;
                     success.putExtra(EXTRA_FILENAME, filename);
                     success.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                     broadcastManager.sendBroadcast(success);
                  }
                  else
                  {
                     Intent failure = new Intent();
                     failure.setAction(ACTION_PLAYLIST_NOT_LOADED);
                     failure.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status here is whatever loadPlaylist set last: STALE, NOT_FOUND or
                     // ERROR_LOADING.
                     failure.putExtra(EXTRA_STATUS, status.name());
                     failure.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(failure);
                  }
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(LoadStatus.EXPANDING);
            Playlist pl = null;
            Playlist cpl = currentPlaylist;
            // Captured once so that the error broadcasts below name the playlist that was being
            // expanded.
            String plid = cpl != null ? cpl.id : null;
            if (cpl == null)
            {
               setStatus(LoadStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else
            {
               // The four array resources are passed together to addTracks. Each ID defaults to 0
               // when its extra is absent, and 0 names no resource.
               int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descsID = intent.getIntExtra(
                     EXTRA_DESCRIPTIONS_RES_ID,
                     0);
               int trackTypesID = intent.getIntExtra(
                     EXTRA_TRACK_TYPES_RES_ID,
                     0);
               String filename =
                  intent.getStringExtra(EXTRA_FILENAME);
               // Only an empty name turns saving off here. A missing name still sets this flag,
               // and savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding =
                  !"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               
               if (cancelled)
               {
                  setStatus(LoadStatus.CANCELLED_EXPANDING);
                  broadcastError(null, cpl.id);
               }
               else if (cpl != null)
               {
                  Resources r = getResources();
                  if (r != null)
                  {
                     // Starts from the current playlist's id and url and copies its format, date,
                     // title and description, so the expanded playlist keeps the same header and
                     // gains the tracks from the resource arrays.
                     expander = new Playlist.PlaylistBuilder(cpl.id, cpl.url);
                     if (expander != null)
                     {
                        String [] files = r.getStringArray(filesID);
                        String [] titles = r.getStringArray(titlesID);
                        String [] descs = r.getStringArray(descsID);
                        String [] trackTypes = r.getStringArray(trackTypesID);
                        expander.format = cpl.format;
                        expander.date = cpl.date;
                        expander.title = cpl.title;
                        expander.description = cpl.description;
                        pl = expander.addTracks(files, titles, descs, trackTypes).build();
                     }
                  }
               }
               
               // A cancel that reached the builder during addTracks or build is reported as a
               // cancel, not as an error.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(LoadStatus.CANCELLED_EXPANDING);
                  broadcastError(null, plid);
               }
               else if (pl != null)
               {
                  setStatus(LoadStatus.EXPANDED);
                  // AudioService is told about the expanded playlist before currentPlaylist is
                  // replaced.
                  AudioService.playlistExpanded(pl);
                  Intent success = new Intent();
                  success.setAction(ACTION_PLAYLIST_EXPANDED);
                  success.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = pl;
                  success.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                  broadcastManager.sendBroadcast(success);
                  // Saving runs in this same worker call, so SAVED or ERROR_SAVING follows the
                  // EXPANDED broadcast.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(pl, filename);
                  }
               }
               else if (!cancelled)
               {
                  // A cancel seen before expanding was reported above.
                  setStatus(LoadStatus.ERROR_EXPANDING);
                  broadcastError(null, plid);
               }
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(LoadStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static playlist holds. If nothing has been loaded, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * IntentService handles intents one at a time on its worker thread, so a cancel queued there
    * would run only after the work it should stop. It is therefore acted on here, on the main
    * thread, as soon as it arrives. The intent is still passed to the superclass and queued, and
    * onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (loader != null)
            {
               loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy()
   {
      // A loader that is writing a save is left alone, so the file write is not marked stopped.
      if (status != LoadStatus.SAVING && 
            loader != null && (loader.isPending() || loader.isRunning()))
      {
         loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Reads only the header first, so the age check can reject the file before the tracks are read.
    * It leaves the status as STALE, NOT_FOUND, ERROR_LOADING or FRESH for the caller to broadcast,
    * while a cancel leaves it at LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
   {
      Playlist pl = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            long now = System.currentTimeMillis();
            loader.readHeader(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
            {
               pl = null;
               // The caller reports a cancel; a header read that gave no timestamp or id is an
               // error.
               if (!loader.isCancelled())
               {
                  setStatus(LoadStatus.ERROR_LOADING);
               }
            }
            else
            {
               // Example: a now of 1,000,000 and a timestamp of 900,000 give an age of 100,000,
               // which is fresh under the one-day default of 86,400,000. A timestamp after now
               // gives a negative age, which counts as stale. A max age of 0 or less skips the
               // check.
               long age = now - loader.timestamp;
               if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
               {
                  setStatus(LoadStatus.STALE);
               }
               else
               {
                  pl = loader.readPlaylist(this);
                  setStatus(LoadStatus.FRESH);
                  
                  // Inform AudioService of the playlist we've just loaded.
                  AudioService.playlistLoaded(pl);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // Caught before IOException, of which it is a subclass, so a missing file is reported
            // as NOT_FOUND and not as a general load error.
            setStatus(LoadStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
         }
      }
      return pl;
   }

   /**
    * Updates the field and the stored copy together, so any broadcast of a status must come after
    * this call.
    */
   private void setStatus(LoadStatus s)
   {
      status = s;
      putStatus(STATUS_SUFFIX, s);
   }

   private void putStatus(String suffix, LoadStatus s)
   {
      final String prefName = PREFIX.substring(0, PREFIX.length() - 1);
      SharedPreferences prefs =
            getSharedPreferences(prefName, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString(suffix, s.name());
            // commit writes synchronously, so readStatus in another component sees the new status
            // as soon as setStatus returns.
            prefsEditor.commit();
         }
      }
   }

   private void broadcastSaved(String filename)
   {
      Intent success = new Intent();
      success.setAction(ACTION_PLAYLIST_SAVED);
      success.addCategory(Intent.CATEGORY_DEFAULT);
      success.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(success);
   }

   /**
    * Carries the status set just before the call. The filename and id are added only when known,
    * so receivers must allow either to be absent.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent failure = new Intent();
      failure.setAction(ACTION_ERROR);
      failure.addCategory(Intent.CATEGORY_DEFAULT);
      failure.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         failure.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         failure.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(failure);
   }

   /**
    * Replaces loader with one that wraps the given playlist, so a later cancel or onDestroy acts
    * on this writer.
    */
   private void savePlaylist(Playlist pl, String filename)
   {
      if (pl == null || filename == null || "".equals(filename))
      {
         setStatus(LoadStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(LoadStatus.SAVING);
      loader = new Playlist.PlaylistLoader(pl);
      if (loader == null)
      {
         return;
      }
      try
      {
         loader.write(this, filename);
         setStatus(LoadStatus.SAVED);
         broadcastSaved(filename);
         return;
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      // Reached only when write threw, since success returns early above.
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
}
