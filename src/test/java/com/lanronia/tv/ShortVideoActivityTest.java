package com.lanronia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveSurface.class)
public class ShortVideoActivityTest {
    private static final String CDN = "https://v3-web.douyinvod.com/video/tos/cn/";

    private static ViewGroup root(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page's yjtvFeed bridge on the WebView at child index 1, pushed one batch. */
    private static void push(Activity a, String json) throws Exception {
        WebView page = (WebView) root(a).getChildAt(1);
        Object bridge = shadowOf(page).getJavascriptInterface("yjtvFeed");
        Method m = bridge.getClass().getMethod("push", String.class);
        m.setAccessible(true);
        m.invoke(bridge, json);
    }

    /** The status line, e.g. "第 1 / 3 条" once an item's first frame is shown. */
    private static String status(Activity a) {
        ViewGroup root = root(a);
        return ((TextView) root.getChildAt(root.getChildCount() - 2)).getText().toString();
    }

    @Test
    public void pushedFeedPlaysNativelyRefillsAndReturnsCounts() throws Exception {
        Hosts.start();
        Decoders.install();
        CookieManager.getInstance().setCookie("https://www.douyin.com", "sessionid=s1; path=/");
        ActivityController<ShortVideoActivity> c = Robolectric.buildActivity(ShortVideoActivity.class).setup();
        ShortVideoActivity a = c.get();

        // The second item's first address is gone from the CDN: it falls back to its other one.
        push(a, "[{\"id\":\"7001\",\"u\":[\"" + CDN + "7001.mp4\"],\"w\":360,\"h\":640,\"d\":3000},"
                + "{\"id\":\"7002\",\"u\":[\"https://v26-web.douyinvod.com/gone/7002.mp4\",\"" + CDN + "7002.mp4\"]},"
                + "{\"id\":\"7003\",\"u\":[\"" + CDN + "7003.mp4\"]}]");
        Ui.waitFor(() -> status(a).equals("第 1 / 3 条"));
        // INFO shows the counts overlay; INFO again brings the counter back.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO));
        assertTrue(status(a).startsWith("短视频统计"));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO));
        assertEquals("第 1 / 3 条", status(a));
        // Three items are near the window's end: a hidden refill page is collecting more.
        push(a, "[{\"id\":\"7004\",\"u\":[\"" + CDN + "7004.mp4\"]},{\"id\":\"7001\",\"u\":[\"" + CDN + "7001.mp4\"]}]");
        shadowOf(Looper.getMainLooper()).idle();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        Ui.waitFor(() -> status(a).equals("第 2 / 4 条"));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertNotNull(r);
        assertEquals(4, r.getIntExtra(ShortVideoActivity.EXTRA_ITEMS, -1));
        assertEquals(2, r.getIntExtra(ShortVideoActivity.EXTRA_PLAYED, -1));
        assertEquals(1, r.getIntExtra(ShortVideoActivity.EXTRA_SWITCHES, -1));
        assertEquals(1, r.getIntExtra(ShortVideoActivity.EXTRA_FAILS, -1));
        assertEquals(2, r.getIntExtra(ShortVideoActivity.EXTRA_PHASE, -1));
        // Releases the player, whose threads would otherwise live on into the next test.
        c.pause().stop().destroy();
    }
}
