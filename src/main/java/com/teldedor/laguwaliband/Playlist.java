/*
 * Holds a playlist in memory, moves it to and from a properties file in the app's private storage,
 * or builds one from parallel string arrays. Reading takes two steps on one PlaylistLoader:
 * readHeader loads the whole file into its Properties and checks the timestamp and id, then
 * readPlaylist turns those properties into a Playlist. Both helper classes keep volatile started,
 * running and cancel flags, so another thread can poll them or stop the work while a worker runs.
 */
package com.teldedor.laguwaliband;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its id, url, properties and tracks. PlaylistLoader reads and writes it in the app's
 * private files, PlaylistBuilder makes it from the app's string arrays.
 */
public class Playlist {

    final String id;
    final String url;
    String format;
    String date;
    String title;
    String description;
    /**
     * readPlaylist and build fill this list in place.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    Playlist(String id, String url) {
        this.id = id;
        this.url = url;
    }

    /**
     * Reads (new PlaylistLoader()) or writes (new PlaylistLoader(playlist)) a playlist file, a
     * properties file whose header is the time it was written and the playlist's own properties,
     * followed by its tracks.
     */
    static class PlaylistLoader {

        /**
         * STOPPED is the only reason. Any value other than NONE makes isCancelled true.
         */
        enum CancelReason {
            NONE, STOPPED
        }

        /**
         * Set from the main thread while the worker reads.
         */
        volatile CancelReason cancelReason = CancelReason.NONE;

        /**
         * When the file was written, in wall-clock milliseconds.
         */
        long timestamp;

        private final Playlist playlist;
        /**
         * Shared by both modes: readHeader fills it and readPlaylist reads it back, while write
         * fills it just before storing it.
         */
        private final Properties properties = new Properties();
        private volatile boolean started;
        private volatile boolean running;
        private boolean failed;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return cancelReason != CancelReason.NONE;
        }

        /**
         * True when the header read gave no usable timestamp and id.
         */
        boolean hasFailed() {
            return failed;
        }

        boolean isPending() {
            // A loader stops being pending once readHeader or write is called. readPlaylist alone
            // does not change this.
            return !started;
        }

        boolean isRunning() {
            return running;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException.
         */
        void readHeader(Context context, String filename) throws IOException {
            started = true;
            // A loader cancelled before it starts still counts as started, so it is no longer
            // pending, but nothing is read.
            if (isCancelled()) {
                return;
            }
            running = true;
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                // A missing timestamp makes parseLong(null) throw NumberFormatException, as a
                // non-numeric one does. Both are caught below as failures.
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                // The id is the only other key checked. A file with a timestamp but no id also
                // fails.
                failed = properties.getProperty("id") == null;
            } catch (NumberFormatException e) {
                // Only a bad timestamp becomes the failed flag. Other IOExceptions, such as a
                // missing file, go to the caller.
                failed = true;
            } finally {
                running = false;
            }
        }

        /**
         * The playlist of the file that readHeader read, or null once cancelled.
         */
        Playlist readPlaylist(Context context) throws IOException {
            // Must follow readHeader on the same loader. With nothing read, every value is null
            // and the count defaults to 0, which gives an empty playlist with a null id.
            running = true;
            try {
                Playlist result = new Playlist(properties.getProperty("id"), properties.getProperty("url"));
                result.format = properties.getProperty("format");
                result.date = properties.getProperty("date");
                result.title = properties.getProperty("title");
                result.description = properties.getProperty("description");
                // The count, not the keys present, decides how many tracks are built. With
                // tracks=3 and the track.2 keys missing, the third item gets null fields.
                int count = Integer.parseInt(properties.getProperty("tracks", "0"));
                for (int i = 0; i < count; i++) {
                    // Checked before each track. A cancel discards the partial list and returns
                    // null.
                    if (isCancelled()) {
                        return null;
                    }
                    String key = "track." + i + ".";
                    result.tracks.add(new AudioItem(properties.getProperty(key + "path"),
                            properties.getProperty(key + "title"),
                            properties.getProperty(key + "description"),
                            properties.getProperty(key + "type")));
                }
                return result;
            } catch (NumberFormatException e) {
                // A non-numeric count is reported as an IOException, like other read failures.
                throw new IOException("Bad track count", e);
            } finally {
                running = false;
            }
        }

        void write(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The write time is stored as text, and readHeader parses it back into timestamp.
                // This loader's own timestamp field is not set here.
                put("timestamp", String.valueOf(System.currentTimeMillis()));
                put("id", playlist.id);
                put("url", playlist.url);
                put("format", playlist.format);
                put("date", playlist.date);
                put("title", playlist.title);
                put("description", playlist.description);
                // The count tells readPlaylist how many track.N. groups to read.
                put("tracks", String.valueOf(playlist.tracks.size()));
                for (int i = 0; i < playlist.tracks.size(); i++) {
                    AudioItem track = playlist.tracks.get(i);
                    String key = "track." + i + ".";
                    put(key + "path", track.path);
                    put(key + "title", track.title);
                    put(key + "description", track.description);
                    put(key + "type", track.type);
                }
                // Properties.store flushes the writer before it returns, so all bytes reach the
                // stream before try-with-resources closes it.
                properties.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), null);
            } finally {
                running = false;
            }
        }

        private void put(String key, String value) {
            // Null values are left out and read back as null through getProperty. Properties
            // rejects a null value with NullPointerException.
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Makes a playlist with the given id and url, the four properties set on it and one track for
     * each entry of the string arrays given to addTracks.
     */
    static class PlaylistBuilder {

        final String id;
        final String url;
        String format;
        String date;
        String title;
        String description;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        PlaylistBuilder(String id, String url) {
            this.id = id;
            this.url = url;
        }

        /**
         * The four arrays are walked by index up to files.length, so each of the others must be at
         * least that long.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            // A cancel from another thread stops the loop before the next track, and the tracks
            // already added stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        Playlist build() {
            // build marks the builder as started even if addTracks was never called.
            started = true;
            Playlist playlist = new Playlist(id, url);
            playlist.format = format;
            playlist.date = date;
            playlist.title = title;
            playlist.description = description;
            // The tracks are copied into the new playlist's own list, so later addTracks calls do
            // not change a playlist already built.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
