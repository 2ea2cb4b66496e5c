/*
 * Keeps the same screen and fetch flow but fills its own track-info fields, so its dialog lists
 * title, artist, album, genre, bitrate and URL. It overrides the base's factories and accessors so
 * that the base's fetch code creates the nested classes declared here and reads showingTrackInfo
 * and rejectedUrl. Those nested classes hide the base's same-named ones inside this class.
 * Overload resolution picks the static showStreamInfo and makeInfoMessage taking this type over
 * the base's.
 */
package com.teldedor.laguwaliband;

import android.widget.Toast;

/**
 * The player screen under its first name: the same screen, whose track info has a genre, a
 * bitrate and a URL.
 */
public class Audioplayer_1597408201_cb00fdf80a extends AudioplayerActivity {

    /**
     * Filled by the nested handlers and joined by this class's makeInfoMessage.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoBitrate;
    String trackInfoUrl;
    /**
     * Gates the info dialog through isShowingInfo; infoDismissed clears it.
     */
    boolean showingTrackInfo;
    /**
     * The URL of the stream whose lookup failed; it is not asked again.
     */
    String rejectedUrl;

    @Override
    AudioLookup.Callback lookupCallback(AudioItem item) {
        // StreamLookupCallback here names the nested class of this subclass, not the base's.
        return new StreamLookupCallback(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TagsListener(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new TitleAndPathFallback(this, item);
    }

    @Override
    Runnable nothingToFetch() {
        return new NothingToFetch(this);
    }

    @Override
    String failedUrl() {
        // The base's fetchTrackInfo checks a stream against this field to skip a lookup.
        return rejectedUrl;
    }

    @Override
    boolean isShowingInfo() {
        return showingTrackInfo;
    }

    @Override
    void infoDismissed() {
        showingTrackInfo = false;
    }

    /**
     * Static, so it hides rather than overrides the base method; a call with this type picks this
     * one. The name goes to artist, genre and bitrate come from the result, and album stays empty.
     */
    static void showStreamInfo(Audioplayer_1597408201_cb00fdf80a owner, AudioItem item, AudioLookupResult result) {
        owner.removeDialog(DIALOG_PROGRESS);
        endFetch(owner);
        removeInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = result != null ? result.name : "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = result != null ? result.genre : "";
        owner.trackInfoBitrate = result != null ? result.bitrate : "";
        owner.trackInfoUrl = item.path;
        makeInfoMessage(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(DIALOG_INFO);
    }

    /**
     * Writes the base's infoMessage, which onCreateDialog shows; empty fields drop out in
     * describe.
     */
    static void makeInfoMessage(Audioplayer_1597408201_cb00fdf80a owner) {
        owner.infoMessage = owner.describe(
                new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                        R.string.label_genre, R.string.label_bitrate, R.string.label_url},
                owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoGenre,
                owner.trackInfoBitrate, owner.trackInfoUrl);
    }

    /**
     * After error -1 or -3 AudioLookup still calls onResult(null), so title and URL are shown
     * next.
     */
    static final class StreamLookupCallback implements AudioLookup.Callback {
        private final AudioItem item;

        StreamLookupCallback(Audioplayer_1597408201_cb00fdf80a audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        // STATUS RESPONSE
        @Override
        public final void onResult(AudioLookupResult result) {
            showStreamInfo(audioplayer, item, result);
        }

        // REJECT RESPONSE
        @Override
        public final void onError(String url, int errorCode) {
            // Only error codes -3 and -1 store the URL; other codes are ignored.
            switch (errorCode) {
            // Case -3 has no statements of its own and falls through to the -1 assignment; -2, a
            // cancel, stores nothing.
            case -3:
            case -1:
                audioplayer.rejectedUrl = url;
            }
        }

        private final Audioplayer_1597408201_cb00fdf80a audioplayer;
    }

    /**
     * TrackInfo carries no bitrate, so it stays empty; the year tag is not shown.
     */
    static final class TagsListener implements TrackInfoListener {
        private final AudioItem item;

        TagsListener(Audioplayer_1597408201_cb00fdf80a audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            audioplayer.removeDialog(DIALOG_PROGRESS);
            endFetch(audioplayer);

            audioplayer.trackInfoTitle = item.title;
            // Fall back to empty strings when no info was returned.
            if (info != null) {
                audioplayer.trackInfoArtist = info.artist;
                audioplayer.trackInfoAlbum = info.album;
                audioplayer.trackInfoGenre = info.genre;
            } else {
                audioplayer.trackInfoArtist = "";
                audioplayer.trackInfoAlbum = "";
                audioplayer.trackInfoGenre = "";
            }
            audioplayer.trackInfoBitrate = "";
            audioplayer.trackInfoUrl = item.path;
            makeInfoMessage(audioplayer);
            // Set before showDialog, as onCreateDialog reads it through isShowingInfo.
            audioplayer.showingTrackInfo = true;
            removeInfoDialog(audioplayer);
            audioplayer.showDialog(DIALOG_INFO);
        }

        private final Audioplayer_1597408201_cb00fdf80a audioplayer;
    }

    /**
     * Title and URL only, for a stream known to fail or a file that could not be read.
     */
    static final class TitleAndPathFallback implements Runnable {
        private final AudioItem item;

        TitleAndPathFallback(Audioplayer_1597408201_cb00fdf80a audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Unlike TagsListener, this runs removeInfoDialog before filling the fields rather
            // than after setting showingTrackInfo.
            audioplayer.removeDialog(DIALOG_PROGRESS);
            endFetch(audioplayer);
            removeInfoDialog(audioplayer);
            audioplayer.trackInfoTitle = item.title;
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoGenre = "";
            audioplayer.trackInfoBitrate = "";
            audioplayer.trackInfoUrl = item.path;
            makeInfoMessage(audioplayer);
            audioplayer.showingTrackInfo = true;
            audioplayer.showDialog(DIALOG_INFO);
        }

        private final Audioplayer_1597408201_cb00fdf80a audioplayer;
    }

    /**
     * No track to fetch: the progress dialog goes and a toast explains; no info dialog follows.
     */
    static final class NothingToFetch implements Runnable {

        NothingToFetch(Audioplayer_1597408201_cb00fdf80a audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            audioplayer.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

        private final Audioplayer_1597408201_cb00fdf80a audioplayer;
    }
}
