/*
 * Drives the app's screens in tests: keys, waiting while the main looper's clock runs with real
 * time (so players and network threads get on), texts on screen, a screen's player, MainActivity's
 * menu and QR address, and a phone's JSON post to a phone server.
 */
package com.lanronia.tv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

final class Ui {
    private static final OkHttpClient PHONE = new OkHttpClient();

    private Ui() {}

    /** Presses each key (down and up) and runs what it posts to the main looper. */
    static void press(Activity a, int... keys) {
        for (int k : keys) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs the main looper until s gives a value (or true), 60 s at most. Its clock never runs
     * ahead of real time: players load and decode on real threads but schedule on that clock, so
     * a clock ahead of them would fire the app's own timeouts before the work is done.
     */
    static <T> T waitFor(Supplier<T> s) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            T v = s.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; " + LogStore.dump());
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Every text under view, one a line. */
    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Texts of the selected text views under view, one a line. */
    static String selected(View view) {
        if (view instanceof TextView) return view.isSelected() ? ((TextView) view).getText() + "\n" : "";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(selected(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString().trim();
    }

    /** The texts of the views in the group id, in order. */
    static List<String> labels(Activity a, int id) {
        ViewGroup group = a.findViewById(id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) out.add(((TextView) group.getChildAt(i)).getText().toString());
        return out;
    }

    /** The player a screen (MainActivity, LanPlaybackActivity) keeps in its field "player". */
    static ExoPlayer player(Activity a) {
        return ReflectionHelpers.getField(a, "player");
    }

    /** The address MainActivity's player plays, "" when none. */
    static String uri(MainActivity a) {
        ExoPlayer p = player(a);
        return p.getCurrentMediaItem() == null ? "" : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Opens MainActivity's menu and moves down to the category titled title. */
    static void category(MainActivity a, String title) {
        press(a, KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < 20 && !text(a, R.id.level2Title).equals(title); i++) press(a, KeyEvent.KEYCODE_DPAD_DOWN);
    }

    /** The selected entry of MainActivity's menu. */
    static String entry(MainActivity a) {
        return selected(a.findViewById(R.id.level2List));
    }

    /** The address beside the QR code MainActivity shows. */
    static String qrAddress(MainActivity a) {
        assertEquals(View.VISIBLE, a.findViewById(R.id.castQr).getVisibility());
        for (String line : labels(a, R.id.castSourceRow).get(0).split("\n")) {
            if (line.startsWith("http://")) return line;
        }
        throw new AssertionError("no address beside the QR code");
    }

    /** Posts json as a phone does, with one header (the page's token or cookie); returns the JSON reply. */
    static JSONObject post(String url, String header, String value, JSONObject json) throws Exception {
        Request r = new Request.Builder().url(url).header(header, value)
                .post(RequestBody.create(json.toString(), MediaType.get("application/json"))).build();
        try (Response resp = PHONE.newCall(r).execute()) {
            return new JSONObject(resp.body().string());
        }
    }
}
