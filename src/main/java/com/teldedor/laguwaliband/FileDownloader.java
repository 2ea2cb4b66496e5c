/*
 * Download requests run one after another on the IntentService worker thread, while cancel
 * requests are caught in onStartCommand on the main thread and recorded in a map that the worker
 * checks before it starts and between reads. A request counts as cancelled when a cancel for its
 * URI carries a timestamp at or after the request's own. Each outcome is sent as a copy of the
 * request intent, so receivers get back the URI, the path and any other extras they sent.
 */
package com.teldedor.laguwaliband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts that carry the request's
 * extras back. The file is written beside TO_PATH and renamed only once it is whole.
 */
public class FileDownloader extends IntentService {

    /**
     * Actions are built from this prefix; for example, the finished-download broadcast has the
     * action PREFIX + "broadcast.DOWNLOADED".
     */
    private static final String PREFIX = "com.teldedor.laguwaliband.FileDownloader.";
    /**
     * Prefix of every extra key read or written here, so senders must use the same string.
     */
    private static final String EXTRA = "com.teldedor.laguwaliband.extra.";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Cancel time by URI: a download of that URI requested before it is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here, at once: in the queue a cancel would wait behind the download it stops.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from_uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (from_uri != null) {
                // A cancel without TIMESTAMP is stamped with the current time, so it stops every
                // request for that URI stamped no later. Entries stay in the map, so a later
                // request needs a newer timestamp to run.
                cancelTimes.put(from_uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel still goes on to the queue, where onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already recorded in onStartCommand, and a null intent has nothing to fetch.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from_uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String to_path = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URI with a
        // non-negative time stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (isCancelled(from_uri, timestamp)) {
            broadcast("CANCELLED", intent);
            return;
        }

        File target = new File(to_path);
        // Without OVERWRITE, an existing file counts as done and no HTTP request is made.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }

        // Bytes go to the .part file first, so the file at TO_PATH is never partial.
        File part = new File(to_path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx answers pass. For example, 404 / 100 is 4, which throws and ends as an
            // ERROR broadcast.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + from_uri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without its parameters and in lowercase: "Text/HTML;
            // charset=utf-8" becomes "text/html". The refused list must therefore hold lowercase
            // types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Refused content type " + type + " for " + from_uri);
            }

            broadcast("DOWNLOADING", intent);
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    // Checked before each chunk is written, so a cancel takes effect within one 64
                    // KiB read.
                    if (isCancelled(from_uri, timestamp)) {
                        part.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // A copy carries the running count, so the request's own extras stay unchanged
                    // for the broadcasts that follow.
                    broadcast("PROGRESS", new Intent(intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // The finished .part file takes the target's name. A false result is turned into an
            // ERROR.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + to_path);
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            // Any failure, including a malformed URL, a bad status or a refused type, removes the
            // partial file and reports ERROR with the exception text in ERROR_MESSAGE.
            part.delete();
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String from_uri, long timestamp) {
        Long cancelTime = cancelTimes.get(from_uri);
        // A cancel counts only if it is stamped at or after the request. For example, a cancel at
        // 1000 stops requests stamped 900 or 1000 but not one stamped 1100.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(request);
        intent.setAction(PREFIX + "broadcast." + name);
        // Without the component, receivers match by action alone. Their filters must list
        // CATEGORY_DEFAULT, because an intent with a category does not match a filter that has
        // none.
        intent.setComponent(null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
