/*
 * Deletes each given path on a background thread, then passes the combined result to the callback
 * on the main thread.
 */
package com.soldetro.burakkingsarki;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells the callback whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for(String path : paths) {
            // &= keeps the loop going after a failure, so every path is tried. With no paths the
            // result is true.
            deleted &= new File(path).delete();
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onDeleted(deleted);
    }
}
