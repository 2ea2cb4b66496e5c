package com.teldedor.laguwaliband;

/**
 * The player screen under its first name: the same screen, whose track info has a genre, a
 * bitrate and a URL.
 */
public class Audioplayer_1597408201_cb00fdf80a extends AudioplayerActivity {

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoBitrate;
    String trackInfoUrl;
    boolean showingTrackInfo;
    /**
     * The URL of the stream whose lookup failed; it is not asked again.
     */
    String rejectMessage;

    @Override
    AudioLookup.Callback lookupCallback(AudioItem item) {
        return new Audioplayer_1597408201_cb00fdf80a$16(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1597408201_cb00fdf80a$17(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new Audioplayer_1597408201_cb00fdf80a$18(this, item);
    }

    @Override
    Runnable nothingToFetch() {
        return new Audioplayer_1597408201_cb00fdf80a$19(this);
    }

    @Override
    String failedUrl() {
        return rejectMessage;
    }

    @Override
    boolean isShowingInfo() {
        return showingTrackInfo;
    }

    @Override
    void infoDismissed() {
        showingTrackInfo = false;
    }

    static void access$3300(Audioplayer_1597408201_cb00fdf80a owner, AudioItem item, AudioLookupResult result) {
        owner.removeDialog(3);
        access$5300(owner);
        access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = result != null ? result.name : "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = result != null ? result.genre : "";
        owner.trackInfoBitrate = result != null ? result.bitrate : "";
        owner.trackInfoUrl = item.path;
        access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    static void access$5100(Audioplayer_1597408201_cb00fdf80a owner) {
        owner.infoMessage = owner.describe(
                new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                        R.string.label_genre, R.string.label_bitrate, R.string.label_url},
                owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoGenre,
                owner.trackInfoBitrate, owner.trackInfoUrl);
    }
}
