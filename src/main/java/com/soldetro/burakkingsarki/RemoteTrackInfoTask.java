package com.soldetro.burakkingsarki;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its URL. */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoTask.Listener listener;

    public RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo fetch(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return TrackInfo.from(retriever);
        } finally {
            retriever.release();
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
