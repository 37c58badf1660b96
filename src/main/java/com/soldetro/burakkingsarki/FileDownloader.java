/*
 * Download requests queue on the IntentService worker thread and run one at a time. CANCEL is
 * caught in onStartCommand on the main thread, so it does not wait behind the running download.
 * The body streams into a ".part" file beside TO_PATH, which is renamed into place only after the
 * copy loop ends without a cancel. Each outcome is broadcast with FROM_URI and TO_PATH so
 * receivers can tell requests apart.
 */
package com.soldetro.burakkingsarki;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time. It broadcasts DOWNLOADING, then
 * DOWNLOADED (with AUTOPLAY) or ERROR (with ERROR_MESSAGE); the CANCEL action stops the download
 * of its FROM_URI, which then broadcasts CANCELLED. An existing file is kept unless OVERWRITE.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.soldetro.burakkingsarki.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.soldetro.burakkingsarki.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.soldetro.burakkingsarki.extra.TO_PATH";

    /** Set on the main thread by CANCEL, read by the download on the worker thread. */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Only one URI is remembered, so a second CANCEL replaces the first.
            this.cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        }

        // The CANCEL intent still enters the queue, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(toPath);
        // An existing file counts as downloaded without any network access, and DOWNLOADED is sent
        // without a DOWNLOADING before it.
        if(file.exists() && !intent.getBooleanExtra("com.soldetro.burakkingsarki.extra.OVERWRITE", false)) {
            this.sendDownloaded(intent, fromUri, toPath);
            return;
        }

        this.sendBroadcast(this.broadcast("DOWNLOADING", fromUri, toPath));
        // For example, a TO_PATH of ".../abc_song.mp3" is written first as
        // ".../abc_song.mp3.part".
        File part = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.soldetro.burakkingsarki.extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            try {
                // Integer division keeps only the status class: 200 and 206 give 2 and pass, while
                // 304 gives 3 and 404 gives 4, and both fail.
                if(connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
                }

                String type = connection.getContentType();
                List<String> refused = intent.getStringArrayListExtra("com.soldetro.burakkingsarki.extra.UNACCEPTABLE_MIME_TYPES");
                // A header of "Audio/MPEG; charset=x" is compared as "audio/mpeg". Only the header
                // is lowercased, so the list's entries must already be lowercase to match.
                if(type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                }

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    for(int n; (n = in.read(buffer)) > 0; ) {
                        // The cancel mark is checked before each write, so a cancel takes effect
                        // within one buffer.
                        if(fromUri.equals(this.cancelledUri)) {
                            break;
                        }

                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }

            // After a cancel the part file is dropped and the mark is cleared, so a later request
            // for the same URI downloads again.
            if(fromUri.equals(this.cancelledUri)) {
                this.cancelledUri = null;
                part.delete();
                this.sendBroadcast(this.broadcast("CANCELLED", fromUri, toPath));
            } else if(part.renameTo(file)) {
                this.sendDownloaded(intent, fromUri, toPath);
            } else {
                // A failed rename becomes an IOException, so the catch below deletes the part file
                // and reports ERROR.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            Intent error = this.broadcast("ERROR", fromUri, toPath);
            // String.valueOf turns a null message into "null", so the extra is never null.
            error.putExtra("com.soldetro.burakkingsarki.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            this.sendBroadcast(error);
        }
    }

    private void sendDownloaded(Intent request, String fromUri, String toPath) {
        Intent downloaded = this.broadcast("DOWNLOADED", fromUri, toPath);
        // AUTOPLAY is copied from the request and is false when the request does not set it.
        downloaded.putExtra("com.soldetro.burakkingsarki.extra.AUTOPLAY", request.getBooleanExtra("com.soldetro.burakkingsarki.extra.AUTOPLAY", false));
        this.sendBroadcast(downloaded);
    }

    private Intent broadcast(String name, String fromUri, String toPath) {
        Intent intent = new Intent("com.soldetro.burakkingsarki.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        return intent;
    }
}
