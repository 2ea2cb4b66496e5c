/*
 * Immutable holder for a track's artist, album, year and genre, each kept as the string given.
 */
package com.teldedor.laguwaliband;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {

    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
