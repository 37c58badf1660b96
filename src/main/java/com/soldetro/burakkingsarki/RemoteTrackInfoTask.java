package com.soldetro.burakkingsarki;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its URL. */
public class RemoteTrackInfoTask extends TrackInfoTask.TagsTask<String> {

    public RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, String url) throws Exception {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
