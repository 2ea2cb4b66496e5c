/*
 * Shows the tracks of a playlist and, on a tap, a dialog with that track's info. onCreate listens
 * for the playlist manager's broadcasts and asks it to load the saved playlist; when none is
 * saved, expandPlaylist has it build and save one from resources. A tap stores the track and shows
 * the progress dialog, whose onPrepareDialog starts the fetch: a network lookup for a stream, a
 * tag read on a new thread for a file. Each outcome is posted to the main thread, where a nested
 * handler removes the progress dialog, fills the info fields and shows the info dialog. The
 * factory and accessor methods let a subclass swap in its own handlers and state.
 */
package com.teldedor.laguwaliband;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen. It lists the tracks of the playlist that AudioplayerPlaylistManager loads,
 * or, when none is saved yet, expands from the app's string arrays and saves. Choosing a track
 * shows its info: the tags of a file, the details of a stream.
 */
public class AudioplayerActivity extends ListActivity {

    /**
     * The name under which the playlist is loaded and saved.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    private static final String TRACK_TYPE_STREAM = "stream";
    private static final String PLAYLIST_ID = "audioplayer";
    static final int DIALOG_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Info dialog fields, filled by the handlers and joined by makeInfoMessage; null or empty ones
     * are left out of the text.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * onCreateDialog builds the info dialog only while this is true; the dismiss listener clears
     * it.
     */
    boolean showingInfo;
    /**
     * The URL of the stream whose lookup failed; it is not asked again.
     */
    String failedUrl;
    /**
     * The info dialog's text, made from the non-empty fields.
     */
    String infoMessage;

    /**
     * The track whose info is fetched while the progress dialog is up.
     */
    private AudioItem trackInfoItem;
    /**
     * The running stream lookup, kept so onDestroy can cancel it.
     */
    private AudioLookup lookup;
    /**
     * The playlist on screen; list positions index its tracks.
     */
    private Playlist playlist;
    /**
     * Results from worker threads are posted here, as the dialogs must be touched on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the load starts, so the load's answer cannot arrive
        // before anyone listens.
        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // A filter matches only when it holds every category of the intent, so this lets in
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // A cancelled lookup reports only error -2, which StreamLookupCallback ignores, so no
        // dialog is shown for a destroyed screen.
        if (lookup != null) {
            lookup.cancel();
        }
        super.onDestroy();
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both mean the manager now holds the playlist to show.
            if (AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * Nothing saved yet: a new playlist gets its tracks from the string arrays, and is saved.
     */
    private void expandPlaylist() {
        // The manager's current playlist is replaced with one built from PLAYLIST_ID before it is
        // asked to expand.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_ID, null).build());
        Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class);
        // Resource ids of the string arrays holding the tracks' files, titles, descriptions and
        // types.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Asks for a save under PLAYLIST_FILENAME, the name onCreate loads.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist shown) {
        playlist = shown;
        // Titles are added in track order, so a list position is also the track's index.
        List<String> titles = new ArrayList<String>();
        for (AudioItem track : shown.tracks) {
            titles.add(track.title);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Stored first, as showDialog calls onPrepareDialog, which reads it.
        trackInfoItem = playlist.tracks.get(position);
        showDialog(DIALOG_PROGRESS);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Not cancelable: only a result handler removes it, through removeDialog.
            dialog.setCancelable(false);
            return dialog;
        }
        if (id == DIALOG_INFO && isShowingInfo()) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> infoDismissed())
                    .create();
        }
        // Null for the info dialog while isShowingInfo() is false, and for any other id.
        return null;
    }

    /**
     * The progress dialog fetches the info of trackInfoItem; one restored with the screen has
     * nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_PROGRESS) {
            fetchTrackInfo(trackInfoItem);
        }
    }

    private void fetchTrackInfo(AudioItem item) {
        if (item == null) {
            handler.post(nothingToFetch());
        } else if (TRACK_TYPE_STREAM.equals(item.type)) {
            // A stream whose lookup failed before gets title and path only, without a new request.
            // The fallback is posted, not run, so it removes the progress dialog after showDialog
            // has finished.
            if (item.path.equals(failedUrl())) {
                handler.post(fallback(item));
            } else {
                lookup = new AudioLookup(item.path, lookupCallback(item));
                lookup.start();
            }
        } else {
            // The file is read off the main thread.
            new Thread(() -> readTags(item)).start();
        }
    }

    private void readTags(AudioItem item) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(item.path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Null when all four tags are missing; TagsListener then shows empty fields.
            TrackInfo info = artist == null && album == null && year == null && genre == null
                    ? null : new TrackInfo(artist, album, year, genre);
            TrackInfoListener listener = trackInfoListener(item);
            // The listener is made on this thread but called on the main one.
            handler.post(() -> listener.onTrackInfo(info));
        } catch (IOException | RuntimeException e) {
            // A path the retriever cannot open ends here and shows title and path only.
            handler.post(fallback(item));
        }
    }

    /**
     * These factories can be overridden so that a subclass hands in handlers that write its own
     * fields.
     */
    AudioLookup.Callback lookupCallback(AudioItem item) {
        return new StreamLookupCallback(this, item);
    }

    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TagsListener(this, item);
    }

    Runnable fallback(AudioItem item) {
        return new TitleAndPathFallback(this, item);
    }

    Runnable nothingToFetch() {
        return new NothingToFetch(this);
    }

    /**
     * Accessors the base code reads state through, so a subclass can keep that state in its own
     * fields.
     */
    String failedUrl() {
        return failedUrl;
    }

    boolean isShowingInfo() {
        return showingInfo;
    }

    void infoDismissed() {
        showingInfo = false;
    }

    /**
     * Each label is a format for its value; empty values are left out.
     */
    final String describe(int[] labels, String... values) {
        // Example: labels {title, artist} with values {"Song", ""} give only the title line, and
        // trim drops the last newline. values needs at least as many entries as labels.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(getString(labels[i], values[i])).append('\n');
            }
        }
        return text.toString().trim();
    }

    /**
     * A stream's details, or only the track's title and path when the lookup gave none.
     */
    static void showStreamInfo(AudioplayerActivity owner, AudioItem item, AudioLookupResult result) {
        // The progress dialog goes first, then the fetch state and the old info dialog;
        // showingInfo is set before showDialog because onCreateDialog checks it.
        owner.removeDialog(DIALOG_PROGRESS);
        endFetch(owner);
        removeInfoDialog(owner);
        owner.infoTitle = item.title;
        // The stream's name is shown as artist and its description as comment; with a null result
        // only title and path remain.
        owner.infoArtist = result != null ? result.name : "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = result != null ? result.description : "";
        owner.infoPath = item.path;
        makeInfoMessage(owner);
        owner.showingInfo = true;
        owner.showDialog(DIALOG_INFO);
    }

    /**
     * Makes the info dialog's text from the fields.
     */
    static void makeInfoMessage(AudioplayerActivity owner) {
        owner.infoMessage = owner.describe(
                new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                        R.string.label_year, R.string.label_comment, R.string.label_path},
                owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoYear, owner.infoComment,
                owner.infoPath);
    }

    /**
     * The fetch is over: no track or lookup is pending.
     */
    static void endFetch(AudioplayerActivity owner) {
        // Clearing lookup keeps onDestroy from cancelling a lookup that has already answered.
        owner.trackInfoItem = null;
        owner.lookup = null;
    }

    /**
     * Drops the info dialog shown before, so that showDialog makes it anew with the new text.
     */
    static void removeInfoDialog(AudioplayerActivity owner) {
        // A managed dialog is kept once made, and its message is set only in onCreateDialog.
        owner.removeDialog(DIALOG_INFO);
    }

    /**
     * For error -1 or -3 AudioLookup calls onError and then onResult(null), so the URL is stored
     * and title and path are still shown.
     */
    static final class StreamLookupCallback implements AudioLookup.Callback {
        final AudioplayerActivity owner;
        final AudioItem item;

        StreamLookupCallback(AudioplayerActivity owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(AudioLookupResult result) {
            showStreamInfo(this.owner, this.item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only error codes -3 and -1 store the URL; any other code is ignored.
            if ((code == -3) || (code == -1)) {
                // Error -2, a cancel, stores nothing, so that stream can be asked again.
                this.owner.failedUrl = url;
            }
        }
    }

    /**
     * Shows title, artist, album, year and path of a file; its genre tag is not shown.
     */
    static final class TagsListener implements TrackInfoListener {
        final AudioplayerActivity owner;
        final AudioItem item;

        TagsListener(AudioplayerActivity owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.owner.removeDialog(DIALOG_PROGRESS);
            endFetch(this.owner);
            this.owner.infoTitle = this.item.title;
            if (info != null) {
                this.owner.infoArtist = info.artist;
                this.owner.infoAlbum = info.album;
                this.owner.infoYear = info.year;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoYear = "";
            }
            this.owner.infoComment = "";
            this.owner.infoPath = this.item.path;
            makeInfoMessage(this.owner);
            this.owner.showingInfo = true;
            // Removed after the fields are set but before showDialog, which is all the order
            // needs.
            removeInfoDialog(this.owner);
            this.owner.showDialog(DIALOG_INFO);
        }
    }

    /**
     * Used for a stream known to fail and for a file the retriever could not read.
     */
    static final class TitleAndPathFallback implements Runnable {
        final AudioplayerActivity owner;
        final AudioItem item;

        TitleAndPathFallback(AudioplayerActivity owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_PROGRESS);
            endFetch(this.owner);
            removeInfoDialog(this.owner);
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
            this.owner.infoComment = "";
            this.owner.infoPath = this.item.path;
            makeInfoMessage(this.owner);
            this.owner.showingInfo = true;
            this.owner.showDialog(DIALOG_INFO);
        }
    }

    /**
     * Runs when there was no track to fetch; no info dialog follows, only a toast.
     */
    static final class NothingToFetch implements Runnable {
        final AudioplayerActivity owner;

        NothingToFetch(AudioplayerActivity owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
