/*
 * Drives a full start of the app under Robolectric through Host: the local portal server, one
 * stored portal record, then HomeActivity through the browser handshake. It waits until the
 * weather city and ticker text are filled, prints the shown values and the protocol state, and
 * draws the window into a PNG. Host.startPortal has to run first, because addPortal and the
 * handshake both build their URLs from Host.base.
 */
package com.cyritor.nuvitv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.cyritor.nuvitv.Config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts the app as its host does: the portal stand-in, one portal record, HomeActivity; then prints
 * what the home screen shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.startPortal();
        // Empty user and password with credentials off store a record that identifies itself by
        // MAC alone.
        Host.addPortal("00:1A:79:00:00:01", "", "", false);
        final HomeActivity home = Host.startHome();
        // Both fields are filled by background work whose results reach the views only while
        // waitFor keeps idling the main looper. waitFor gives up after 20 s without failing, so
        // the lines below can still print empty text.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !text(home, R.id.city).isEmpty() && !text(home, R.id.scrollText).isEmpty();
            }
        });
        System.out.println("MAC:     " + text(home, R.id.fmacid));
        System.out.println("Ticker:  " + text(home, R.id.scrollText));
        System.out.println("Weather: " + text(home, R.id.city) + " " + text(home, R.id.cur_temp));
        System.out.println("Portal:  " + Constants.connectedServerName + " via " + StalkerProtocol.getAjaxLoader()
                + ", error " + StalkerProtocol.getLastError() + ", token " + (StalkerThread.getAuth() != null));
        View root = home.getWindow().getDecorView();
        // The qualifiers fix the screen at 1280 by 720 dp in landscape, so the decor view is
        // already laid out here; at hdpi's 1.5 scale a 1280 dp width comes to 1920 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist relative to the working directory, or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:  target/home.png");
        // Stopping the server releases its port for later runs in the same process.
        Host.portal.stop();
    }

    /**
     * The id must name a TextView in the home layout: a missing view gives a NullPointerException,
     * another view type a ClassCastException.
     */
    static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
