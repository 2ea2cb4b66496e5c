/*
 * Robolectric tests of AudioCacheService against a local HTTP server from Host.serve, which
 * answers with a 200,000-byte audio file and an HTML page under an .mp3 name. Each test binds to
 * the service for direct calls or starts it with intents, calls host.run, then checks cache items,
 * files on disk and the order of the cache broadcasts registered through host.listen. The fields
 * are shared across helpers: host holds the recorded broadcasts, requests collects the paths the
 * server was asked for, and song is the audio file's URL.
 */
package com.teldedor.laguwaliband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "com.teldedor.laguwaliband.AudioCache.";
    private static final String EXTRA = "com.teldedor.laguwaliband.extra.";
    /**
     * Length of the served song. Tests compare the file size and the final notification progress
     * against it.
     */
    private static final int SIZE = 200_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private HttpServer server;
    private AudioCacheService service;
    private String song;
    /**
     * Handed to the server in setUp and wrapped as synchronized, since the server writes to it and
     * tests clear and read it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws IOException {
        Map<String, Object[]> answers = new HashMap<String, Object[]>();
        // Each answer is a status, a header name, a header value and a body. The tests expect the
        // text/html answer to fail as a download.
        answers.put("/song.mp3", new Object[] {200, "Content-Type", "audio/mpeg", new byte[SIZE]});
        answers.put("/page.mp3", new Object[] {200, "Content-Type", "text/html; charset=utf-8", "<p>".getBytes()});
        server = Host.serve(answers, requests);
        song = Host.url(server, "/song.mp3");
        // Only these cache actions are recorded, and host.actions reports them without the prefix.
        String[] actions = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED",
                "STATUS_CHANGE"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = CACHE + "broadcast." + actions[i];
        }
        host.listen(actions);
        service = bind();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // onBind returns the LocalBinder, whose getService gives back the service object, so tests
        // call its methods directly.
        return ((LocalBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop(0);
    }

    private void start(String action, String... extras) {
        Intent intent = new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
        // Extras come in name and value pairs: start("DELETE", "FROM_URI", song) puts song under
        // EXTRA + "FROM_URI".
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        app.startService(intent);
        host.run();
    }

    private void download(String uri) {
        // downloadFile must accept the URI here. An empty URI gets false in another test.
        assertTrue(service.downloadFile(uri));
        host.run();
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void downloadFetchesTheUriIntoTheCacheWithProgressAndAutoplay() {
        List<Integer> progress = new ArrayList<Integer>();
        // At each PROGRESS broadcast from the downloader, the receiver reads the progress shown in
        // the download notification.
        IntentFilter progressFilter = new IntentFilter("com.teldedor.laguwaliband.FileDownloader.broadcast.PROGRESS");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification)
                        .extras.getInt("android.progress"));
            }
        }, progressFilter);
        // The category is added to the same filter object that was registered. The downloader's
        // broadcasts carry CATEGORY_DEFAULT and match only a filter listing it.
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent(app, AudioplayerActivity.class),
                PendingIntent.FLAG_IMMUTABLE);

        app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.run();

        assertEquals(SIZE, new File(service.getItemPath(song)).length());
        assertTrue(service.isDownloaded(song));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(song).status);
        // The first five broadcasts fix the order: two status changes before DOWNLOADING, and one
        // more before DOWNLOADED.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"),
                host.actions().subList(0, 5));
        // The last progress shown must be the full byte count, 200,000.
        assertEquals(SIZE, (int) progress.get(progress.size() - 1));
        assertEquals(AudioplayerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Foreground state must end once the download and autoplay are done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadedItemIsAlreadyInTheCache() {
        download(song);
        host.broadcasts.clear();

        start("DOWNLOAD", "FROM_URI", song);

        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), host.actions());
        assertEquals(service.getItemPath(song), host.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // An empty URI is refused and does not put the service back in the foreground.
        assertFalse(service.downloadFile(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedItemWhoseFileIsGoneIsFetchedAgain() {
        download(song);
        // The file is removed while the item still says downloaded, and the next download must
        // fetch it again.
        assertTrue(new File(service.getItemPath(song)).delete());

        download(song);

        assertEquals(SIZE, new File(service.getItemPath(song)).length());
    }

    @Test
    public void theDownloaderKeepsAFileThatIsThereAlready() {
        download(song);
        // The item is marked not downloaded while its file stays. The test expects no HTTP
        // request, since the file is still at its path.
        service.setItemFlag(song, false);
        requests.clear();

        download(song);

        assertEquals(Collections.emptyList(), requests);
        assertEquals(SIZE, new File(service.getItemPath(song)).length());
    }

    @Test
    public void cancelDownloadStopsIt() {
        service.downloadFile(song);
        // The cancel comes before host.run, so it is recorded before the download is handled.
        service.cancelDownload(song);
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(song).status);
        assertFalse(service.isDownloaded(song));
        assertFalse(new File(service.getItemPath(song)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadIsAnError() throws IOException {
        int closedPort;
        // A port is taken and released at once, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three ways to fail: a path the server has no answer for, a page of a refused type, and a
        // closed port.
        for (String uri : new String[] {Host.url(server, "/missing.mp3"), Host.url(server, "/page.mp3"),
                "http://127.0.0.1:" + closedPort + "/song.mp3"}) {
            host.broadcasts.clear();

            service.downloadFile(uri);
            host.run();

            assertEquals(uri, CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            // The ERROR broadcast must carry a non-empty FILE extra.
            assertTrue(host.last("ERROR").getStringExtra(EXTRA + "FILE").length() > 0);
            assertFalse(new File(service.getItemPath(uri)).exists());
            // Neither the target nor its .part file may be left behind.
            assertFalse(new File(service.getItemPath(uri) + ".part").exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download(song);
        String path = service.getItemPath(song);

        start("DELETE", "FROM_URI", song);
        // The test waits for DELETED rather than relying on a single host.run.
        host.waitFor(() -> host.actions().contains("DELETED"));

        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(song));
        assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void theCacheFileIsSavedAndLoaded() {
        // No file named c6 exists yet, so switching to it gives exactly one ERROR.
        service.setCurrentFile("c6");
        host.run();
        assertEquals(Arrays.asList("ERROR"), host.actions());
        download(song);
        host.broadcasts.clear();

        start("SAVE_CACHE", "FILENAME", "c6");
        assertEquals(Arrays.asList("SAVED"), host.actions());
        app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        // Still only one SAVED: nothing changed since the save, so the ONLY_IF_CHANGED request
        // adds none.
        assertEquals(Arrays.asList("SAVED"), host.actions());

        // The app starts anew: the file is all that is left.
        host.destroy();
        AudioCacheService.registerCacheMap("c6", null);
        service = bind();
        service.setCurrentFile("c6");
        host.run();
        start("LOAD_CACHE");

        assertEquals("c6", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(song));
        assertEquals(SIZE, new File(service.getItemPath(song)).length());

        // A load of a file that is not the current one does not hold back the next load of it.
        service.setCurrentFile("c6x");
        start("LOAD_CACHE", "FILENAME", "c6");
        service.setCurrentFile("c6");
        host.broadcasts.clear();
        start("LOAD_CACHE");
        assertEquals("c6", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void aCacheFileThatCannotBeReadIsAnError() throws IOException {
        // A line the cache file parser cannot read. The test expects ERROR and no item keyed by
        // that text.
        try (OutputStream out = app.openFileOutput("bad", 0)) {
            out.write("not a cache line\n".getBytes());
        }

        service.setCurrentFile("bad");
        host.run();

        assertEquals(Arrays.asList("ERROR"), host.actions());
        assertFalse(service.hasItem("not a cache line"));
    }

    @Test
    public void anotherCacheFileIsSwitchedToAndMergedIn() {
        download(song);
        service.setCurrentFile("c7a");
        service.setCurrentFile("c7b");
        host.run();
        assertFalse(service.hasItem(song));

        service.mergeCacheFile("c7a");
        // A merge ends with the merged file removed, and the test waits for that.
        host.waitFor(() -> !app.getFileStreamPath("c7a").exists());

        assertEquals("c7a", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(song));
        // A second merge of a file that is already gone starts no service.
        service.mergeCacheFile("c7a");
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() {
        service.setCurrentFile("c8a");
        service.downloadFile(song);
        // The switch happens before host.run, so the finished download must be recorded in c8a's
        // map, not c8b's.
        service.setCurrentFile("c8b");
        host.run();

        assertEquals(song, host.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasItem(song));
        service.setCurrentFile("c8a");
        assertTrue(service.isDownloaded(song));
    }

    @Test
    public void downloadsThatEndAfterASwitchEndTheirOperations() {
        String missing = Host.url(server, "/missing.mp3");
        service.setCurrentFile("c3a");
        service.downloadFile(song);
        service.downloadFile(missing);
        // One download is cancelled and one will fail, and both are still pending when the switch
        // to c3b happens.
        service.cancelDownload(song);
        service.setCurrentFile("c3b");
        host.run();

        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.hasItem(missing));
        // After all that, a new download of song must still succeed.
        download(song);
    }

    @Test
    public void boundClientsReadItemsAndEveryStatusChangeIsBroadcast() {
        // These direct calls set status and progress. Each change also goes out as STATUS_CHANGE
        // with FILE and STATUS extras.
        service.setItemStatusWithProgress(song, 40, CacheItem.Status.DOWNLOADING);
        service.setItemFlag(song, true);
        host.run();

        assertTrue(service.hasItem(song));
        assertTrue(service.isDownloaded(song));
        assertEquals(40, service.getCacheItem(song).progress);
        // An unknown URI reads as a new empty item, whose status is READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem("other").status);
        Intent change = host.last("STATUS_CHANGE");
        assertEquals(song, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void pastItsCapacityTheEldestItemAndItsFileAreDropped() {
        download(song);
        String path = service.getItemPath(song);

        // Adding getCacheCapacity() new items to a cache that already holds song pushes it past
        // capacity. The eldest item, song, is dropped, and its file is deleted.
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) {
            service.setItemStatus("http://example.org/" + i, CacheItem.Status.READY);
        }
        host.run();

        assertFalse(service.hasItem(song));
        assertFalse(new File(path).exists());
        assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }
}
