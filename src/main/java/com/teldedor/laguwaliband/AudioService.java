package com.teldedor.laguwaliband;

/**
 * Stand-in for the app's player service, which is not part of this code: it only keeps the
 * playlist that the playlist managers last told it of.
 */
public class AudioService {

    /**
     * Only the last loaded or expanded playlist is kept; each call replaces it.
     */
    private static volatile Playlist playlist;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
