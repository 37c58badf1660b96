/*
 * Tests setting a track as the ringtone, notification or alarm from a row's context menu,
 * including the write-settings and storage-permission steps and the cases where nothing is set.
 * Each test opens the song screen with external storage mounted. Tests grant or refuse
 * WRITE_SETTINGS through the app-ops shadow and storage through the permission shadow, then read
 * the result with RingtoneManager.getActualDefaultRingtoneUri.
 */
package com.soldetro.burakkingsarki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String ACTION = "com.soldetro.burakkingsarki.SetRingtoneService.";
    private Host host;
    private Audio235865 screen;

    @Before
    public void open() {
        this.host = new Host();
        // Storage is mounted before the screen opens; one test unmounts it later to check the
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.screen = Robolectric.buildActivity(Audio235865.class).setup().get();
        this.host.settle();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED refuses the write-settings app op for this app's uid and package, and
        // MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) this.host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), this.host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Uri pick(int row, int group) {
        this.screen.onContextItemSelected(Host.rowMenuItem(this.screen, row, group));
        this.host.settle();
        // The group number is read back as the RingtoneManager type, except group 3, which reads
        // type 4 (TYPE_ALARM); for example, group 2 reads TYPE_NOTIFICATION.
        return RingtoneManager.getActualDefaultRingtoneUri(this.host.app, group == 3 ? 4 : group);
    }

    @Test
    public void trackBecomesTheRingtoneThroughSettingsAndPermission() throws IOException {
        this.allowWriteSettings(false);
        this.screen.onContextItemSelected(Host.rowMenuItem(this.screen, 1, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work from the dialog's positive-button click run before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen starts ACTION_MANAGE_WRITE_SETTINGS for a result, so returning from it
        // carries on the flow below.
        Intent settings = shadowOf(this.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        this.allowWriteSettings(true);
        // Access is granted before the result comes back, and the screen then asks for
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(this.screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(this.screen).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with a grant completes the flow and writes the track.
        this.screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        this.host.settle();

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_RINGTONE);
        try(InputStream in = this.host.app.getContentResolver().openInputStream(ringtone)) {
            int length = 0;
            // Each read goes into a new 4096-byte buffer only to count bytes; the loop ends when
            // read returns 0 or -1.
            for(int n; (n = in.read(new byte[4096])) > 0; ) {
                length += n;
            }
            assertEquals("the track's bytes are in the media store", 8044, length);
        }
        // The last broadcast sent must be RINGTONE_SET.
        assertEquals(ACTION + "RINGTONE_SET", shadowOf(this.host.app).getBroadcastIntents().get(shadowOf(this.host.app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void eachKindIsSetAndRefusalsSetNothing() {
        this.allowWriteSettings(true);
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage and settings are both granted up front, so these picks need no dialogs.
        assertTrue(this.pick(0, 2) != null);
        assertTrue(this.pick(2, 3) != null);
        // Setting a notification and an alarm leaves the ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_RINGTONE));

        AudioItem stream = ((PlaylistAdapter) ((RecyclerView) this.screen.findViewById(R.id.recycler)).getAdapter()).playlist.getItemAt(1);
        // Turning row 1 into a live stream makes the pick refuse with a toast.
        stream.sourceType = AudioItem.SourceType.LIVE_STREAM;
        assertNull(this.pick(1, 1));
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());

        // With storage unmounted the pick is refused, again with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(this.pick(0, 1));
        assertEquals("No storage is available to set the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionSetsNothing() {
        this.allowWriteSettings(true);
        // Storage permission is not granted here, so the answer comes through
        // onRequestPermissionsResult below.
        this.screen.onContextItemSelected(Host.rowMenuItem(this.screen, 0, 1));
        this.screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        this.host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_RINGTONE));
        // A denial starts no service and sets no ringtone.
        assertNull(shadowOf(this.host.app).peekNextStartedService());
    }
}
