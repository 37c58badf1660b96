/*
 * Handles each request on the IntentService's worker thread. It reads the track and the kind from
 * the extras, fills a media store row, copies the audio, registers it and sets it as the default,
 * then sends exactly one broadcast whose action tells success from failure. On Android 10 and
 * later the media store creates the file; before that, the file is written to the public folder
 * first and then registered by its path.
 */
package com.soldetro.burakkingsarki;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound
 * (4): copies its audio, an asset of AUDIO_FOLDER or a remote file, into the shared folder for
 * that kind, adds it to the media store and sets it as the default. Broadcasts RINGTONE_SET, or
 * ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * This prefix is shared by the extras' keys and by both broadcast actions.
     */
    private static final String PREFIX = "com.soldetro.burakkingsarki.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone. Any value other than ringtone or notification picks
        // the alarms folder below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String folderName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            String name = Uri.parse(item.path).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // One flag is true for types 1, 2 and 4. A type outside those sets no flag, yet still
            // uses the alarms folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The source stream is opened before the branch. copy closes it on every path,
            // including when there is nowhere to write.
            InputStream in = item.isAsset() ? this.getAssets().open(item.assetPath(folder))
                    : new URL(item.path).openStream();
            Uri uri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the shared folder and hands out its stream.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // If insert returns null, copy throws, so the failure ends in the error broadcast.
                copy(in, uri != null ? this.getContentResolver().openOutputStream(uri) : null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(folderName);
                // If the folder cannot be made, opening the file below throws and the error
                // broadcast is sent.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // Before Android 10, the row is tied to the written file through its absolute path
                // in DATA.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }

            if(uri == null) {
                throw new IOException("The media store did not take " + name);
            }

            // A RuntimeException thrown here, as well as any IOException above, is caught and ends
            // in the error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            broadcast.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null" instead of leaving the
            // extra out.
            broadcast.putExtra("com.soldetro.burakkingsarki.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }

        // Both outcomes reach this point. The action stays RINGTONE_SET unless the catch switched
        // it to ERROR, and the type is echoed so receivers know which default was meant.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
        this.sendBroadcast(broadcast);
    }

    /** Copies in to out and closes both; a null out closes in and throws. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The finally block releases the source even when out is null or a write fails.
        try {
            if(out == null) {
                throw new IOException("No place to write the sound to");
            }

            byte[] buffer = new byte[8192];
            // Copies until read returns -1 at the end of the stream.
            for(int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            if(out != null) {
                out.close();
            }
        }
    }
}
