/*
 * Copies a track's title, artist, album and year tags from a MediaMetadataRetriever into public
 * fields; from does not set the retriever's source or release it, so the caller must set the
 * source first and release it afterwards.
 */
package com.soldetro.burakkingsarki;

import android.media.MediaMetadataRetriever;

/** A track's tags; each is null when the file has none. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
