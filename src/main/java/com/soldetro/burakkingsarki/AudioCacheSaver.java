/*
 * Runs on the IntentService worker thread. It takes the map parcelled into the request, writes it
 * to a private file with AudioCacheMap.write, and broadcasts the outcome with the file name so the
 * sender can match the reply to its request.
 */
package com.soldetro.burakkingsarki;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files folder and answers SAVED, or ERROR,
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.soldetro.burakkingsarki.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            // A missing AUDIO_CACHE extra leaves cache null. The NullPointerException from write
            // is caught below and reported as ERROR.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.soldetro.burakkingsarki.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.soldetro.burakkingsarki.extra.FILENAME", fileName);
        this.sendBroadcast(broadcast);
    }
}
