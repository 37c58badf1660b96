package com.soldetro.burakkingsarki;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset through its AssetFileDescriptor, which it closes. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoTask.Listener listener;

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo fetch(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.from(retriever);
        } finally {
            retriever.release();
            fd.close();
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        this.listener.onTrackInfo(info);
    }

    @Override
    protected void fail(String message) {
        this.listener.onError(message);
    }
}
