package com.teldedor.laguwaliband;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream for its details: an HTTP request with Icy-MetaData: 1 whose icy- response headers
 * are read, and not its audio. The callback runs on the main thread: onError with the URL and -1
 * (no connection or answer), -3 (the answer is no stream) or -2 (cancelled); after an error other
 * than a cancel, onResult(null) still follows.
 */
public class AudioLookup {

    public interface Callback {
        void onResult(AudioLookupResult result);

        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLISECS = 10000;

    private final String url;
    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    AudioLookup(String url, Callback callback) {
        this.url = url;
        this.callback = callback;
    }

    void start() {
        new Thread(this::lookup).start();
    }

    void cancel() {
        cancelled = true;
    }

    private void lookup() {
        AudioLookupResult result = null;
        int code = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Sends the request and reads the headers only; the status code is not checked, so any
            // answer with icy- headers counts.
            connection.getResponseCode();
            String name = connection.getHeaderField("icy-name");
            String genre = connection.getHeaderField("icy-genre");
            String bitrate = connection.getHeaderField("icy-br");
            String description = connection.getHeaderField("icy-description");
            // No icy- header at all: the answer is no stream.
            if (name == null && genre == null && bitrate == null && description == null) {
                code = -3;
            } else {
                result = new AudioLookupResult(name, genre, bitrate, description);
            }
        } catch (IOException | RuntimeException e) {
            code = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        final AudioLookupResult found = result;
        final int error = code;
        handler.post(() -> {
            // Checked on the main thread, so a cancel made before the callback runs yields only
            // onError -2.
            if (cancelled) {
                callback.onError(url, -2);
                return;
            }
            if (error != 0) {
                callback.onError(url, error);
            }
            // Reached after every other error too, then with null.
            callback.onResult(found);
        });
    }
}
