package com.teldedor.laguwaliband;

/**
 * A stream's details from its icy-name, icy-genre, icy-br and icy-description headers.
 */
public class AudioLookupResult {

    /**
     * Each field is the header's value, or null when the stream did not send it.
     */
    final String name;
    final String genre;
    final String bitrate;
    final String description;

    AudioLookupResult(String name, String genre, String bitrate, String description) {
        this.name = name;
        this.genre = genre;
        this.bitrate = bitrate;
        this.description = description;
    }
}
