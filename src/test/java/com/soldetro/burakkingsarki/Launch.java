/*
 * Opens the main screen as the launcher would, prints the toolbar title and the text of each row,
 * and writes a PNG of the screen. The Config qualifier fixes the screen at 360 by 640 dp at xhdpi,
 * and native graphics mode lets the view draw real pixels into a bitmap.
 */
package com.soldetro.burakkingsarki;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the screen as the launcher would, lets the work it starts finish, prints what
 * it shows and writes target/screen.png. Run with mvn test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        // The Host is created before the activity, so the service bindings exist when the screen
        // binds.
        Host host = new Host();
        ActivityController<Audio235865> controller = Robolectric.buildActivity(Audio235865.class).setup();
        host.settle();
        Audio235865 screen = controller.get();
        System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        for(int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + ((TextView) list.getChildAt(i)).getText());
        }

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout and is drawn with ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory the test runs in.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
