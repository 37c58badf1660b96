/*
 * Hands a MediaMetadataRetriever the byte range that an asset occupies inside the app package, so
 * the inherited tags task can read its metadata. The descriptor is closed even when setting the
 * source throws.
 */
package com.soldetro.burakkingsarki;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset through its AssetFileDescriptor, which it closes. */
public class AssetTrackInfoTask extends TrackInfoTask.TagsTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
