package com.soldetro.burakkingsarki;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks a track up in the background: fetch runs off the main thread, then deliver gets its
 * result, or fail the message of what went wrong. A cancelled task calls neither.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        void onTrackInfo(TrackInfo info);

        void onError(String message);
    }

    private String errorMessage;

    protected abstract R fetch(P source) throws Exception;

    protected abstract void deliver(R result);

    protected abstract void fail(String message);

    @SafeVarargs
    @Override
    protected final R doInBackground(P... sources) {
        try {
            return this.fetch(sources[0]);
        } catch (Exception e) {
            this.errorMessage = String.valueOf(e.getMessage());
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result) {
        if(result != null) {
            this.deliver(result);
        } else {
            this.fail(this.errorMessage);
        }
    }

    /** Reads a track's tags through MediaMetadataRetriever, from a source the subclass sets. */
    abstract static class TagsTask<P> extends TrackInfoTask<P, TrackInfo> {
        private final Listener listener;

        TagsTask(Listener listener) {
            this.listener = listener;
        }

        protected abstract void setSource(MediaMetadataRetriever retriever, P source) throws Exception;

        @Override
        protected TrackInfo fetch(P source) throws Exception {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                this.setSource(retriever, source);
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
}
