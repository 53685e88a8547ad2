package com.lanronia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (host part only, kept out of the normal test run). It plays Android's part
 * and the user's hands: starts the stand-ins, starts MainActivity under Robolectric, then runs the
 * comma-separated steps of -Dkeys while the main looper runs in real time: a key name without
 * KEYCODE_ (pressed on the dialog showing over the top screen, else on that screen), wait:<ms>,
 * click:<label> (taps the view, or a list dialog's item, with that text in the top window), show
 * (prints the screen and writes a numbered screenshot), allow-install (the user allows installing
 * packages in Settings and comes back) and restart (the user leaves the app and starts it again).
 * The app's activities that a screen starts open on top ("open X"); a finished one goes and hands
 * its result to the screen below ("back to X"); an intent for another app is printed ("outside:").
 * At the end it prints the screen and writes it to -Dshot (target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveSurface.class, qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** An open screen and the request that started it (requestCode -1: not for a result). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final IntentForResult request;

        Screen(ActivityController<? extends Activity> controller, IntentForResult request) {
            this.controller = controller;
            this.request = request;
        }
    }

    /** The open screens, the top one last. */
    private final List<Screen> screens = new ArrayList<>();
    private final String shot = System.getProperty("shot", "target/start.png");
    private int shots;

    @Test
    public void start() throws Exception {
        Hosts.start();
        System.out.println("media server " + MediaServer.base() + " pairing code " + MediaServer.code());
        System.out.println("samba 127.0.0.1:" + Samba.port() + " shares: media (guest), private (user "
                + Samba.USER + ", password " + Samba.PASSWORD + ")");
        CastHost.start();
        System.out.println("cast host " + CastHost.BASE + " pages: /play/12-1-1.html (player page with episodes),"
                + " /show/7-1-1.html (var now), /page.html (video tag), /media/clip.mp4, /media/hls/index.m3u8;"
                + " share link https://weixin.qq.com/sph/Ab3xQ9");
        Decoders.install();
        launch();
        run(3000);
        for (String step : System.getProperty("keys", "wait:5000").split(",")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (step.startsWith("wait:")) {
                run(Long.parseLong(step.substring(5)));
                continue;
            }
            if (step.startsWith("click:")) {
                click(step.substring(6));
            } else if (step.equals("show")) {
                show(new File(shot.replaceFirst("(\\.png)?$", "-" + ++shots + ".png")));
            } else if (step.equals("allow-install")) {
                shadowOf(top().getPackageManager()).setCanRequestPackageInstalls(true);
                screens.get(screens.size() - 1).controller.pause().resume();
            } else if (step.equals("restart")) {
                for (int i = screens.size() - 1; i >= 0; i--) {
                    ActivityController<? extends Activity> c = screens.get(i).controller;
                    if (i == screens.size() - 1) c.pause().stop();
                    c.destroy();
                }
                screens.clear();
                launch();
            } else {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + step);
                if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown step " + step);
                Dialog dialog = dialog();
                Window.Callback target = dialog != null ? dialog : top();
                target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            run(500);
        }
        show(new File(shot));
    }

    private void launch() {
        open(new IntentForResult(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.lanronia.tv", MainActivity.class.getName())), -1));
    }

    private Activity top() {
        return screens.get(screens.size() - 1).controller.get();
    }

    /** Runs the main looper in real time for ms, doing the activity manager's part as it goes. */
    private void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            manage();
        } while (System.currentTimeMillis() < end);
    }

    /** Closes a finished top screen and opens what the screens started, as Android would. */
    private void manage() {
        while (true) {
            if (screens.size() > 1 && top().isFinishing()) {
                back();
                continue;
            }
            IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next == null) return;
            ComponentName component = next.intent.getComponent();
            if (component == null || !component.getPackageName().equals(top().getPackageName())) {
                System.out.println("outside: " + next.intent);
            } else {
                open(next);
            }
        }
    }

    /** Opens the activity request names on top; the screen below pauses, then stops. */
    private void open(IntentForResult request) {
        Screen below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null) below.controller.pause();
        Class<? extends Activity> type;
        try {
            type = Class.forName(request.intent.getComponent().getClassName(), true, StartApp.class.getClassLoader())
                    .asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + request.intent, e);
        }
        screens.add(new Screen(Robolectric.buildActivity(type, request.intent).setup().windowFocusChanged(true), request));
        if (below != null) below.controller.windowFocusChanged(false).stop();
        System.out.println("open " + type.getSimpleName());
    }

    /** The finished top screen goes; the one below comes back with its result, if it asked for one. */
    private void back() {
        Screen gone = screens.remove(screens.size() - 1);
        Activity finished = gone.controller.get();
        gone.controller.pause();
        ActivityController<? extends Activity> below = screens.get(screens.size() - 1).controller;
        below.restart();
        if (gone.request.requestCode >= 0) {
            shadowOf(below.get()).receiveResult(gone.request.intent, shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
        below.resume().windowFocusChanged(true);
        gone.controller.stop().destroy();
        System.out.println("back to " + below.get().getClass().getSimpleName());
    }

    /** The dialog showing over the top screen, or null. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == top()) return shown.get(i);
        }
        return null;
    }

    /** Taps the visible view labelled label in the top window (the dialog's when one shows). */
    private void click(String label) {
        Dialog dialog = dialog();
        View root = (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView();
        if (!click(root, label)) throw new IllegalArgumentException("nothing to click labelled " + label);
    }

    private static boolean click(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText()) && v.performClick()) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    /** Prints the texts on screen (then the dialog's) and draws the screen, the dialog over it. */
    private void show(File out) throws Exception {
        Dialog dialog = dialog();
        View root = top().getWindow().getDecorView();
        System.out.println("---- on screen: " + top().getClass().getSimpleName() + (dialog != null ? " + dialog" : "") + " ----");
        print(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            print(window);
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream f = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("---- screenshot: " + out.getAbsolutePath());
        System.out.flush();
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
