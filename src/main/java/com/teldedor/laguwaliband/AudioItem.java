package com.teldedor.laguwaliband;

/**
 * One track of a playlist: its file path or stream URL, title, description and track type.
 */
public class AudioItem {

    final String path;
    final String title;
    final String description;
    /**
     * Compared with "stream" by the player screen; any other type is read as a file.
     */
    final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
