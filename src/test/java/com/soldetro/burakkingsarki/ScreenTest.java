/*
 * Opens the song screen with no saved playlist and checks the toolbar title and that the list
 * shows the three placeholder tones from the app's resource arrays, first and last by title.
 */
package com.soldetro.burakkingsarki;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void opensWithTitleAndTrackRows() {
        Host host = new Host();
        Audio235865 screen = Robolectric.buildActivity(Audio235865.class).setup().get();
        host.settle();
        assertEquals("Songs", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildCount counts the laid-out rows, three here.
        assertEquals(3, list.getChildCount());
        assertEquals("Placeholder Tone A", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Placeholder Tone E", ((TextView) list.getChildAt(2)).getText().toString());
    }
}
