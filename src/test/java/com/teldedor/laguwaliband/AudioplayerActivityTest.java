/*
 * Runs every test twice, once for AudioplayerActivity and once for a subclass, and the expected
 * info text differs between the two. Each screen is launched through Robolectric, and Host hands
 * on the services it starts. A loopback HTTP server answers the stream tracks. savePlaylist writes
 * a six-track playlist before launch, so list positions 0 to 5 are fixed. info() clicks a row,
 * lets the background work run until the progress dialog gives way to the alert dialog, and
 * returns that dialog's message.
 */
package com.teldedor.laguwaliband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both screens, each launched as the app launches it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerActivityTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds one class name, which the constructor resolves; "{0}" puts that name into
        // each test's name.
        return Arrays.asList(new Object[][] {{"AudioplayerActivity"}, {"Audioplayer_1597408201_cb00fdf80a"}});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final Class<? extends AudioplayerActivity> type;
    /**
     * Synchronized because the HTTP server's handler thread adds to it while the test thread reads
     * and clears it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * True for the subclass. It chooses between the two expected texts, for example "URL: " or
     * "Path: ".
     */
    private final boolean variant;
    private ActivityController<? extends AudioplayerActivity> controller;
    private HttpServer server;
    /**
     * A URL on a port whose socket savePlaylist opens and closes again, so fetching the "Gone"
     * track is expected to fail.
     */
    private String gone;

    public AudioplayerActivityTest(String name) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class does not extend
        // AudioplayerActivity.
        type = Class.forName("com.teldedor.laguwaliband." + name).asSubclass(AudioplayerActivity.class);
        variant = type != AudioplayerActivity.class;
    }

    @Before
    public void setUp() throws IOException {
        // Each answer is a status, then header name/value pairs, then the body last, which is the
        // layout Host.serve reads.
        Map<String, Object[]> answers = new HashMap<String, Object[]>();
        // The ICY headers supply the values the stream info shows: icy-name becomes Artist,
        // icy-genre and icy-br become Genre and Bitrate in the subclass, and icy-description
        // becomes Comment in the base class.
        answers.put("/icy", new Object[] {200, "Content-Type", "audio/mpeg", "icy-name", "Radio One",
                "icy-genre", "Jazz", "icy-br", "128", "icy-description", "Jazz all day", new byte[4096]});
        // An HTML answer, which the failed-stream test expects to show only title and path.
        answers.put("/plain", new Object[] {200, "Content-Type", "text/html", "<p>".getBytes()});
        server = Host.serve(answers, requests);
    }

    @After
    public void tearDown() {
        // Stays null if a test fails before launching.
        if (controller != null) {
            controller.destroy();
        }
        host.destroy();
        server.stop(0);
    }

    private void launch() {
        // setup() takes the activity through create, start and resume; host.run() then delivers
        // the services it started, so the playlist is loaded before any assertion.
        controller = Robolectric.buildActivity(type).setup();
        host.run();
    }

    /**
     * Reads only rows that exist as child views of the list, in order.
     */
    private List<String> shownTracks() {
        ListView list = controller.get().getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * Saves the playlist that the screen will load: file tracks, then streams.
     */
    private void savePlaylist() throws IOException {
        // Port 0 makes the system pick a free port; the socket closes when the try block ends,
        // leaving the port unanswered.
        try (ServerSocket socket = new ServerSocket(0)) {
            gone = "http://127.0.0.1:" + socket.getLocalPort() + "/gone";
        }
        // The four arrays are parallel (path, title, description, type), so index 3 is the /icy
        // stream and index 5 is the closed port.
        Playlist playlist = new Playlist.PlaylistBuilder("test", null).addTracks(
                new String[] {"/music/tagged.mp3", "/music/untagged.mp3", "/music/broken.mp3",
                        Host.url(server, "/icy"), Host.url(server, "/plain"), gone},
                new String[] {"Tagged", "Untagged", "Broken", "Radio", "Plain", "Gone"},
                new String[] {"", "", "", "", "", ""},
                new String[] {"file", "file", "file", "stream", "stream", "stream"}).build();
        // Written under the name the screen reads, before launch, so the screen loads this
        // playlist.
        new Playlist.PlaylistLoader(playlist).write(app, AudioplayerActivity.PLAYLIST_FILENAME);
        launch();
    }

    /**
     * Chooses the track: the progress dialog, then the info dialog, whose text is returned.
     */
    private String info(int position) {
        shadowOf(controller.get().getListView()).performItemClick(position);
        // Checked before any background work runs, so the progress dialog must appear at once on
        // the click.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Repeatedly runs services and the main looper until another dialog is the latest; Host
        // fails it after ten seconds.
        host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is read from the shadow, which still holds it after dismissal.
        dialog.dismiss();
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private String path(String path) {
        return (variant ? "URL: " : "Path: ") + path;
    }

    @Test
    public void theScreenListsThePlaylist() {
        // With no saved playlist, the first launch is expected to list these resource titles.
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));

        launch();
        assertEquals(titles, shownTracks());
        assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());

        // Destroying and relaunching makes the second screen read the file the first one wrote,
        // which must report FRESH.
        controller.destroy();
        launch();
        assertEquals(LoadStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
        assertEquals(titles, shownTracks());
        System.out.println(type.getSimpleName() + " shows:");
        for (String row : shownTracks()) {
            System.out.println("  " + row);
        }
    }

    @Test
    public void aFileTrackShowsItsTags() throws IOException {
        // All four tags are set for both classes; the base class shows Year and the subclass shows
        // Genre, as the expected string spells out.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        savePlaylist();

        assertEquals("Title: Tagged\nArtist: Ann\nAlbum: Blue\n" + (variant ? "Genre: Folk" : "Year: 1999") + "\n"
                + path("/music/tagged.mp3"), info(0));
    }

    @Test
    public void aTrackWithoutTagsOrSourceShowsTitleAndPath() throws IOException {
        // The untagged file simply has no metadata, while the broken file's retriever throws, and
        // both fall back to title and path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"),
                new IllegalArgumentException("cannot open"));
        savePlaylist();

        assertEquals("Title: Untagged\n" + path("/music/untagged.mp3"), info(1));
        assertEquals("Title: Broken\n" + path("/music/broken.mp3"), info(2));
    }

    @Test
    public void aProgressDialogRestoredWithNothingToFetchShowsTheToast() {
        // The state Android keeps of a screen recreated while its progress dialog (3) was up;
        // Robolectric's own recreate() keeps no managed dialogs.
        Bundle dialogs = new Bundle();
        // The dialog id list and one empty bundle per dialog, under the keys Activity uses to
        // restore managed dialogs.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        Bundle saved = new Bundle();
        saved.putBundle("android:savedDialogs", dialogs);

        // setup(saved) passes the bundle in, so dialog 3 is restored although no track was chosen
        // and nothing is being fetched.
        controller = Robolectric.buildActivity(type).setup(saved);
        host.run();

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamShowsItsDetails() throws IOException {
        savePlaylist();

        // From icy-br "128" the subclass shows "Bitrate: 128 kbit/s"; the base class shows only
        // the description, as Comment.
        assertEquals("Title: Radio\nArtist: Radio One\n"
                + (variant ? "Genre: Jazz\nBitrate: 128 kbit/s\n" : "Comment: Jazz all day\n")
                + path(Host.url(server, "/icy")), info(3));
    }

    @Test
    public void aFailedStreamShowsTitleAndPathAndIsNotAskedAgain() throws IOException {
        savePlaylist();
        String plain = Host.url(server, "/plain");

        assertEquals("Title: Gone\n" + path(gone), info(5));
        // failedUrl() holds the latest failed stream, so it changes from gone to plain after the
        // next failure.
        assertEquals(gone, controller.get().failedUrl());
        assertEquals("Title: Plain\n" + path(plain), info(4));
        assertEquals(plain, controller.get().failedUrl());
        // After clearing, a second choice of the failed Plain track must reach the server with no
        // request at all.
        requests.clear();
        assertEquals("Title: Plain\n" + path(plain), info(4));
        assertEquals(Collections.emptyList(), requests);
    }
}
