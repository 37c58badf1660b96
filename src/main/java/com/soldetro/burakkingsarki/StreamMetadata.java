package com.soldetro.burakkingsarki;

import java.io.IOException;

/**
 * A stream server's status line (its 7.html): current listeners, status, peak, max, unique
 * listeners, bitrate and the song's title, comma-separated; the title may hold commas.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one instance that stands for "no metadata". */
    static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return this.songTitle;
    }

    /** Parses the page; a line with fewer fields or a non-numeric count throws. */
    static StreamMetadata parse(String page) throws IOException {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if(fields.length < 7) {
            throw new IOException("Not a stream status line: " + page);
        }

        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a stream status line: " + page, e);
        }

        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
