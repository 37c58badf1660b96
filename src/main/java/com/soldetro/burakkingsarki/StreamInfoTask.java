package com.soldetro.burakkingsarki;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the 7.html status line of a live stream's server and parses it. */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {

    public interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String message);
    }

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** The server's 7.html: the stream URL's scheme, host and port. */
    @Override
    protected StreamMetadata fetch(String streamUrl) throws Exception {
        Uri uri = Uri.parse(streamUrl);
        URL url = new URL(uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "") + "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The server answers a player with the stream itself and a browser with the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for(int n; body.size() < 8192 && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }

            in.close();
            return StreamMetadata.parse(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void deliver(StreamMetadata metadata) {
        this.listener.onMetadata(metadata);
    }

    @Override
    protected void fail(String message) {
        this.listener.onError(message);
    }
}
