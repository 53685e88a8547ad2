package com.lanronia.tv;

import static com.lanronia.tv.CastHost.BASE;
import static com.lanronia.tv.Ui.category;
import static com.lanronia.tv.Ui.labels;
import static com.lanronia.tv.Ui.player;
import static com.lanronia.tv.Ui.post;
import static com.lanronia.tv.Ui.press;
import static com.lanronia.tv.Ui.qrAddress;
import static com.lanronia.tv.Ui.text;
import static com.lanronia.tv.Ui.uri;
import static com.lanronia.tv.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Casting a web address from a phone: the cast page through to playback, and resolve's paths and refusals. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * Used only by assertStopped, to ask for the cast page again after it should be gone.
     */
    private final OkHttpClient http = new OkHttpClient();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Hosts.start();
        CastHost.start();
        // Runs before buildActivity so the player that MainActivity starts finds these decoders
        // and can reach STATE_READY.
        Decoders.install();
    }

    @After
    public void tearDown() {
        // controller stays null in the resolve-only tests, which build no activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void phoneCastsAPlayerPageAndTheTvPlaysItsEpisodes() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        String page = openCast();
        String base = page.substring(0, page.indexOf("/t/"));
        String token = page.substring(page.indexOf("/t/") + 3);

        JSONObject reply = cast(base, token, BASE + "/play/12-1-1.html");
        assertEquals("正在播放：山间小站 · 第1集（MP4）", reply.getString("message"));
        // The reply comes back before playback settles, so this waits for both the resolved MP4
        // address and a ready player.
        waitFor(() -> uri(activity).equals(BASE + "/media/clip.mp4") && player(activity).getPlaybackState() == Player.STATE_READY);
        assertEquals("山间小站 · 第1集 · MP4", text(activity, R.id.infoBar));
        assertEquals(View.GONE, activity.findViewById(R.id.castQr).getVisibility());
        assertEquals(Arrays.asList("● 高清线路", "备用线路"), labels(activity, R.id.castSourceRow));
        assertEquals(Arrays.asList("● 第1集", "第2集"), labels(activity, R.id.castEpisodeGrid));

        // The assertions that follow show this moves from the source row into the episode grid and
        // picks 第2集.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> uri(activity).endsWith("/media/hls/index.m3u8") && player(activity).getPlaybackState() == Player.STATE_READY);
        assertEquals("山间小站 · 第2集 · HLS 点播", text(activity, R.id.infoBar));
        assertEquals(Arrays.asList("第1集", "● 第2集"), labels(activity, R.id.castEpisodeGrid));

        // A private address is refused, and the reply carries the CastException's code beside ok
        // and message.
        reply = cast(base, token, "http://192.168.1.2/v.mp4");
        assertFalse(reply.getBoolean("ok"));
        assertEquals("private_target", reply.getString("code"));
        assertEquals("不支持内网地址", reply.getString("message"));

        // Back hides the picker and must also stop the phone server, which assertStopped checks.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.castPicker).getVisibility());
        assertStopped(page);
    }

    @Test
    public void directMediaAndPagesResolveByTheirPath() throws Exception {
        CastSource mp4 = CastExtractor.resolve(BASE + "/media/clip.mp4");
        assertEquals("MP4", mp4.kindLabel());
        assertEquals("clip.mp4", mp4.title);
        assertTrue(mp4.headers.isEmpty());
        assertEquals("HLS 点播", CastExtractor.resolve(BASE + "/media/hls/index.m3u8").kindLabel());
        // A master playlist is on demand when its variant is.
        assertEquals("HLS 点播", CastExtractor.resolve(BASE + "/media/hls/master.m3u8").kindLabel());

        CastSource now = CastExtractor.resolve(BASE + "/show/7-1-1.html");
        assertEquals(BASE + "/media/hls/index.m3u8", now.url);
        // A page-resolved stream carries its page as Referer, while direct media carries no
        // headers.
        assertEquals(BASE + "/show/7-1-1.html", now.headers.get("Referer"));
        assertEquals("海边日记 · 第1集", now.displayTitle());
        assertEquals("线路1", now.catalog.groups.get(0).name);
        assertEquals(3, now.catalog.groups.get(0).episodes.size());

        CastSource tag = CastExtractor.resolve(BASE + "/page.html");
        assertEquals(BASE + "/media/clip.mp4", tag.url);
        assertEquals("一段短片", tag.title);
        assertNull(tag.catalog);
    }

    @Test
    public void videoAccountShareResolvesThroughTheParseApi() throws Exception {
        CastSource share = CastExtractor.resolve("https://weixin.qq.com/sph/Ab3xQ9");
        assertEquals("http://finder.video.qq.com/media/clip.mp4", share.url);
        assertEquals("小猫午睡", share.title);
        assertEquals("https://channels.weixin.qq.com", share.headers.get("Referer"));
        assertRefused("https://weixin.qq.com/sph/Zz0000", "sph_resolve_failed", "视频号解析失败: 作品不存在或已删除");
    }

    @Test
    public void privateAndMalformedAddressesAreRefused() {
        // An address with no scheme is still checked for its host and refused as private.
        assertRefused("localhost/index.html", "private_target", "不支持内网地址");
        assertRefused("http://127.0.0.1:8769/t/x", "private_target", "不支持内网地址");
        assertRefused("ftp://" + BASE.substring(7) + "/media/clip.mp4", "invalid_url", "只支持 http/https 网址");
        // The space in the host makes the address unparsable, a different message from a wrong
        // scheme.
        assertRefused("http://a b/", "invalid_url", "网址格式不正确");
    }

    private static void assertRefused(String url, String code, String message) {
        try {
            CastExtractor.resolve(url);
            fail("resolved " + url);
        } catch (CastException e) {
            // The url is the assertion message, so a failure names the input that broke.
            assertEquals(url, code, e.code);
            assertEquals(url, message, e.getMessage());
        }
    }

    /** Picks the cast entry under 投屏 and returns the address its QR code shows. */
    private String openCast() {
        category(activity, "投屏");
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        return qrAddress(activity);
    }

    private static JSONObject cast(String base, String token, String url) throws Exception {
        // Authenticates with the x-cast-token header, which PhoneServer accepts in place of the
        // cast_sid cookie.
        return post(base + "/api/cast", "x-cast-token", token, new JSONObject().put("url", url));
    }

    /** The page is gone: refused, or answered otherwise by whatever took the port since. */
    private void assertStopped(String page) {
        // A refused connection throws IOException and passes, and so does any reply that is not
        // 2xx.
        try (Response r = http.newCall(new Request.Builder().url(page).build()).execute()) {
            assertFalse("cast page still served at " + page, r.isSuccessful());
        } catch (IOException expected) {
        }
    }
}
