package com.lanronia.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (host part only, kept out of the normal test run): starts the stand-ins,
 * starts MainActivity under Robolectric, presses the keys given in -Dkeys (comma-separated key
 * names such as DPAD_CENTER, DPAD_DOWN, BACK, or wait:<ms>) while the main looper runs in real
 * time, then prints the texts on screen and writes the screen to -Dshot (target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveSurface.class, qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Hosts.start();
        System.out.println("media server " + MediaServer.base() + " pairing code " + MediaServer.code());
        Decoders.install();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(3000);
        for (String k : System.getProperty("keys", "wait:5000").split(",")) {
            k = k.trim();
            if (k.isEmpty()) continue;
            if (k.startsWith("wait:")) {
                run(Long.parseLong(k.substring(5)));
                continue;
            }
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + k);
            if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + k);
            Ui.press(a, code);
            run(500);
        }
        View root = a.getWindow().getDecorView();
        System.out.println("---- on screen ----");
        print(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File(System.getProperty("shot", "target/start.png"));
        try (FileOutputStream f = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("---- screenshot: " + out.getAbsolutePath());
    }

    private static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println((v.isSelected() ? "> " : "  ") + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
