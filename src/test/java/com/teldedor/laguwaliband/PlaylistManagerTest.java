/*
 * Runs every test against three service classes. Each class has its own prefix for actions and
 * broadcasts, and its own name for the static kept playlist, CurrentPlaylist or LoadedPlaylist.
 * The tests set and read that static, and readStatus, by reflection. They send intents through
 * startService and let Host deliver them. Results are checked from the broadcasts Host records and
 * from the saved status.
 */
package com.teldedor.laguwaliband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;

/**
 * The three playlist managers are one service under three names: each test runs for each.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this one prefix for all three managers, while action names carry each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.teldedor.laguwaliband.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row gives the service class, the name that forms its action prefix, and the
        // property behind its static get/set pair.
        return Arrays.asList(new Object[][] {
                {"AudioplayerPlaylistManager", "Audioplayer_1597408201_cb00fdf80a", "CurrentPlaylist"},
                {"Audioplayer_1597408146_9b949e5dbd_PlaylistManager", "Audioplayer_1597408146_9b949e5dbd", "LoadedPlaylist"},
                {"Audioplayer_1597408278_424df18d23_PlaylistManager", "Audioplayer_1597408278_424df18d23", "CurrentPlaylist"},
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final Class<? extends Service> type;
    private final String prefix;
    private final String kept;

    public PlaylistManagerTest(String name, String prefixName, String kept) throws ClassNotFoundException {
        this.type = Class.forName("com.teldedor.laguwaliband." + name).asSubclass(Service.class);
        // For example
        // "com.teldedor.laguwaliband.Audioplayer_1597408146_9b949e5dbd.PlaylistManager.", to which
        // "action." or "broadcast." is added.
        this.prefix = "com.teldedor.laguwaliband." + prefixName + ".PlaylistManager.";
        this.kept = kept;
    }

    @Before
    public void setUp() {
        String[] actions = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        for (int i = 0; i < actions.length; i++) {
            // For example ERROR becomes prefix + "broadcast.ERROR", so only this manager's
            // broadcasts are recorded.
            actions[i] = prefix + "broadcast." + actions[i];
        }
        host.listen(actions);
        // The kept playlist is static and outlives a test, so each test starts with none.
        keep(null);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private void keep(Playlist playlist) {
        // Calls the static setCurrentPlaylist or setLoadedPlaylist, typed by Playlist so null can
        // be passed.
        ReflectionHelpers.callStaticMethod(type, "set" + kept, ClassParameter.from(Playlist.class, playlist));
    }

    private Playlist kept() {
        return ReflectionHelpers.callStaticMethod(type, "get" + kept);
    }

    private LoadStatus status() {
        // The parameter type must match readStatus's declared one, ContextWrapper, for the
        // reflective lookup.
        return ReflectionHelpers.callStaticMethod(type, "readStatus",
                ClassParameter.from(android.content.ContextWrapper.class, app));
    }

    private Intent intent(String action) {
        // The component is set explicitly, so Host can resolve the service class from the intent.
        return new Intent(prefix + "action." + action, null, app, type);
    }

    private Intent load(String filename) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // Four parallel resource arrays; SAVE_AFTER_EXPANDING makes the expansion also save under
        // FILENAME.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void start(Intent... intents) {
        for (Intent intent : intents) {
            // Every intent is queued before any is delivered, so a CANCEL sent alongside reaches
            // onStartCommand before the worker handles the earlier intent.
            app.startService(intent);
        }
        host.run();
    }

    private String lastStatus(String suffix) {
        // The STATUS extra of the latest recorded broadcast whose action ends with the suffix.
        return host.last(suffix).getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("pl", "http://example.org/pl");
        // The title is set on the builder's field, so a reload can be checked to restore it along
        // with id and URL.
        builder.title = "Songs";
        return builder.addTracks(new String[] {"/a.mp3"}, new String[] {"A"}, new String[] {"a"},
                new String[] {"file"}).build();
    }

    @Test
    public void loadReadsAFreshSavedPlaylist() {
        keep(playlist());
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "p1"));
        // Cleared after saving, so the values checked below can only come from the file.
        keep(null);

        start(load("p1"));

        assertEquals("pl", host.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, status());
        assertEquals("Songs", kept().title);
        assertEquals("http://example.org/pl", kept().url);
        assertEquals("/a.mp3", kept().tracks.get(0).path);
    }

    @Test
    public void loadReportsStaleMissingUnnamedAndUnusableFiles() throws InterruptedException, IOException {
        keep(playlist());
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "p1"));
        // The 20 ms wait makes the file older than the 10 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(20);

        start(load("p1").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));

        // A maximum age of 0 applies no age limit, so the same file loads FRESH.
        start(load("p1").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(LoadStatus.FRESH, status());

        start(load("none"));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));
        assertEquals(LoadStatus.NOT_FOUND, status());

        // An empty name is reported by an ERROR broadcast, not by PLAYLIST_NOT_LOADED.
        start(load(""));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));

        // A file that exists but holds no valid playlist gives PLAYLIST_NOT_LOADED with
        // ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("bad", 0)) {
            out.write("no header".getBytes());
        }
        start(load("bad"));
        assertEquals("ERROR_LOADING", lastStatus("PLAYLIST_NOT_LOADED"));
        assertEquals(LoadStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandFillsTheKeptPlaylistFromTheArraysAndSavesIt() {
        // An empty playlist with id "new"; the expansion adds the tracks from the arrays.
        keep(new Playlist.PlaylistBuilder("new", null).build());

        start(expand("p2"));

        // Exactly these two broadcasts in this order: expansion first, then the save.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, kept().tracks.size());
        assertEquals(titles[2], kept().tracks.get(2).title);
        assertEquals("stream", kept().tracks.get(2).type);
        // The expanded playlist must also be equal to AudioService's static playlist.
        assertEquals(kept(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        keep(null);
        // Reloading from the saved "p2" with nothing kept must give back every track.
        start(load("p2"));
        assertEquals(titles.length, kept().tracks.size());
    }

    @Test
    public void expandNeedsAKeptPlaylist() {
        // setUp left nothing kept, so the expansion fails.
        start(expand("p2"));

        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
        assertEquals(LoadStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void saveNeedsAKeptPlaylistAndAFileName() {
        // First there is a file name but no playlist, then a playlist but no file name; both fail
        // with ERROR_SAVING.
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "p3"));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));

        keep(playlist());
        start(intent("SAVE"));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
        assertEquals(LoadStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() {
        keep(playlist());
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "p4"));

        // Both intents are queued before either runs, so the load is cancelled before it starts,
        // and its ERROR carries no playlist id.
        start(load("p4"), intent("CANCEL"));
        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));
        assertNull(host.last("ERROR").getStringExtra(EXTRA + "PLAYLIST_ID"));

        // Services are made anew and old broadcasts dropped, so index 0 below is the first
        // broadcast of the expansion.
        host.destroy();
        host.broadcasts.clear();
        start(expand("p4"), intent("CANCEL"));
        assertEquals("CANCELLED_EXPANDING", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The id comes from the playlist kept before the cancelled load, which stays "pl".
        assertEquals("pl", host.broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}
