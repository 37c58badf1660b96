package com.soldetro.burakkingsarki;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME and answers LOADED, with the map as
 * AUDIO_CACHE, or ERROR, with FILENAME. A missing file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        Intent broadcast = new Intent("com.soldetro.burakkingsarki.AudioCacheLoader.broadcast.LOADED");
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(this.openFileInput(fileName)));
            try {
                cache.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet: the cache starts empty.
        } catch (IOException | RuntimeException e) {
            broadcast.setAction("com.soldetro.burakkingsarki.AudioCacheLoader.broadcast.ERROR");
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.soldetro.burakkingsarki.extra.FILENAME", fileName);
        broadcast.putExtra("com.soldetro.burakkingsarki.extra.AUDIO_CACHE", cache);
        this.sendBroadcast(broadcast);
    }
}
