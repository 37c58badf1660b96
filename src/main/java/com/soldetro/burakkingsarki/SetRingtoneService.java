package com.soldetro.burakkingsarki;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
    private static final String PREFIX = "com.soldetro.burakkingsarki.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = (AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.path).getLastPathSegment());
            InputStream in = item.isAsset() ? this.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.path : item.path)
                    : new URL(item.path).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for(int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }

            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A file set before is replaced, not listed twice.
            this.getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri uri = this.getContentResolver().insert(table, values);
            if(uri == null) {
                throw new IOException("The media store did not take " + file);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            broadcast.setAction(PREFIX + "ERROR");
            broadcast.putExtra("com.soldetro.burakkingsarki.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
        this.sendBroadcast(broadcast);
    }
}
