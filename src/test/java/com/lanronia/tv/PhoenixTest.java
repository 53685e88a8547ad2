/*
 * Tests how MainActivity plays channel fhzw under each state of the stored Phoenix token, and the
 * phone login page the app serves. setUp starts hosts, installs decoders, loads the test account
 * from phoenix.json and selects fhzw before any launch. Each test calls launch before using the
 * menu helpers. The page is fetched with OkHttp at the address its QR shows, and its session
 * cookie goes with every JSON POST to the /api routes. tearDown destroys whatever activity is
 * still alive, which also stops any token server that activity left running.
 */
package com.lanronia.tv;

import static com.lanronia.tv.Ui.category;
import static com.lanronia.tv.Ui.labels;
import static com.lanronia.tv.Ui.player;
import static com.lanronia.tv.Ui.press;
import static com.lanronia.tv.Ui.qrAddress;
import static com.lanronia.tv.Ui.text;
import static com.lanronia.tv.Ui.uri;
import static com.lanronia.tv.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Phoenix channels in MainActivity against the Phoenix stand-in, and the phone login page. */
@RunWith(RobolectricTestRunner.class)
public class PhoenixTest {
    /**
     * A token that both playback and the login page refuse.
     */
    private static final String REFUSED = "0123456789abcdef0123456789abcdef";
    private final OkHttpClient http = new OkHttpClient();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JSONObject account;

    @Before
    public void setUp() throws Exception {
        Hosts.start();
        Decoders.install();
        // The account file sits in the same folder as the hosts file named by the
        // jdk.net.hosts.file property; if the property is unset this throws.
        File dir = new File(System.getProperty("jdk.net.hosts.file")).getParentFile();
        account = new JSONObject(new String(Files.readAllBytes(new File(dir, "phoenix.json").toPath()), StandardCharsets.UTF_8));
        // Set before launch so MainActivity starts on fhzw.
        Prefs.setChannel(RuntimeEnvironment.getApplication(), Channels.byId("fhzw"));
    }

    @After
    public void tearDown() {
        // Null when no activity was launched or when the test already destroyed it itself.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void fhzwWithoutTokenPlaysIliveHlsAt480p() throws Exception {
        launch();
        waitPlaying();
        // The assert message is the URI, so a failure shows what was played instead.
        assertTrue(uri(activity), uri(activity).startsWith("http://ilive.fengshows.cn/live/fhzw/hd.m3u8?sign="));
        assertEquals("凤凰中文 · 标清 480p", text(activity, R.id.infoBar));
    }

    @Test
    public void fhzwWithIssuedTokenPlaysFlvAt720p() throws Exception {
        // The token comes from Phoenix.login and is stored before launch, so the first play
        // already uses it.
        Prefs.setPhoenixToken(RuntimeEnvironment.getApplication(),
                Phoenix.login(account.getString("phone"), account.getString("password")));
        launch();
        waitPlaying();
        assertTrue(uri(activity), uri(activity).startsWith("http://ilive.fengshows.cn/live/fhzw/fhd.flv?sign="));
        assertEquals("凤凰中文 · 高清 720p", text(activity, R.id.infoBar));
    }

    @Test
    public void refusedTokenFallsBackTo480pWithNote() throws Exception {
        Prefs.setPhoenixToken(RuntimeEnvironment.getApplication(), REFUSED);
        launch();
        waitPlaying();
        assertEquals("凤凰中文 · 标清 480p（Token 失效）", text(activity, R.id.infoBar));
        phoenixMenu();
        List<String> labels = labels(activity, R.id.level2List);
        assertEquals("● 凤凰中文", labels.get(0));
        assertEquals("凤凰中文 720P · 高清 720p（Token 失效）", labels.get(1));
        // RIGHT enters the list and CENTER plays the selected entry; the expected fallback message
        // shows it was the 720p one.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        List<String> shown = new ArrayList<>();
        // The centre message may show only for a moment, so each poll records it until playback is
        // ready.
        waitFor(() -> {
            if (activity.findViewById(R.id.centerMsg).getVisibility() == View.VISIBLE) shown.add(text(activity, R.id.centerMsg));
            return player(activity).getPlaybackState() == Player.STATE_READY;
        });
        assertTrue(uri(activity), uri(activity).startsWith("http://ilive.fengshows.cn/live/fhzw/hd.m3u8?sign="));
        assertTrue(shown.toString(), shown.contains("720p 不可用，已降回 480p（登录已失效，请重新登录）"));
    }

    @Test
    public void phoneLogsInThroughPageAndTvReplaysAt720p() throws Exception {
        launch();
        waitPlaying();
        String url = openLogin();
        Response page = http.newCall(new Request.Builder().url(url).build()).execute();
        assertEquals(200, page.code());
        String html = page.body().string();
        // The page must call both API paths.
        assertTrue(html.contains("'/api/login'") && html.contains("'/api/token'"));
        // Keeps only the name=value pair of the cookie and drops its attributes.
        String cookie = page.header("Set-Cookie").split(";")[0];

        JSONObject reply = post(url, cookie, "/api/login", login(account.getString("password")));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        // The page's login must store the same token that Phoenix.login returns for these
        // credentials.
        assertEquals(Phoenix.login(account.getString("phone"), account.getString("password")), Prefs.phoenixToken(activity));
        // The TV switches to the FLV stream without a relaunch once the token is stored.
        waitFor(() -> player(activity).getPlaybackState() == Player.STATE_READY && uri(activity).contains("/fhd.flv?"));
        assertEquals("凤凰中文 · 高清 720p", text(activity, R.id.infoBar));
    }

    @Test
    public void pageRefusesWrongLoginAndRefusedTokenTakesCookieTextAndClears() throws Exception {
        launch();
        String url = openLogin();
        String cookie = cookie(url);

        assertEquals("手机号或密码错误", post(url, cookie, "/api/login", login("wrong")).getString("message"));
        // A refused token answers ok=false and also clears any stored token.
        JSONObject reply = post(url, cookie, "/api/token", new JSONObject().put("token", REFUSED));
        assertFalse(reply.getBoolean("ok"));
        assertTrue(reply.getString("message"), reply.getString("message").contains("登录已失效"));
        assertEquals("", Prefs.phoenixToken(activity));

        String issued = Phoenix.login(account.getString("phone"), account.getString("password"));
        // The token field also takes a whole cookie string; only the value of App.user.token is
        // kept.
        reply = post(url, cookie, "/api/token", new JSONObject().put("token", "a=1; App.user.token=" + issued + "; b=2"));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals(issued, Prefs.phoenixToken(activity));
        assertTrue(Phoenix.hasToken());
        // /api/clear empties both the stored preference and the token Phoenix holds.
        assertTrue(post(url, cookie, "/api/clear", new JSONObject()).getBoolean("ok"));
        assertEquals("", Prefs.phoenixToken(activity));
        assertFalse(Phoenix.hasToken());
    }

    @Test
    public void serverStopsOnPageExitOnBackAndOnDestroy() throws Exception {
        launch();
        String url = openLogin();
        String cookie = cookie(url);
        assertTrue(post(url, cookie, "/api/exit", new JSONObject()).getBoolean("ok"));
        // /api/exit closes the picker later, so the test waits for it; BACK below closes it before
        // press returns.
        waitFor(() -> activity.findViewById(R.id.castPicker).getVisibility() == View.GONE);
        assertStopped(url);

        url = openLogin();
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.castPicker).getVisibility());
        assertStopped(url);

        url = openLogin();
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        assertStopped(url);
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Picks the login entry, the last one under 凤凰卫视, and returns the address its QR shows. */
    private String openLogin() {
        phoenixMenu();
        // UP from the list's starting entry reaches the last one.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        return qrAddress(activity);
    }

    /** Opens the menu and moves down to the Phoenix category. */
    private void phoenixMenu() {
        category(activity, "凤凰卫视");
        assertEquals("凤凰卫视", text(activity, R.id.level2Title));
    }

    /** Opens the page and returns the session cookie it sets. */
    private String cookie(String url) throws IOException {
        try (Response page = http.newCall(new Request.Builder().url(url).build()).execute()) {
            return page.header("Set-Cookie").split(";")[0];
        }
    }

    private JSONObject login(String password) throws Exception {
        return new JSONObject().put("phone", account.getString("phone")).put("password", password);
    }

    /** Posts json to path on the server whose page is at url, with the page's session cookie. */
    private JSONObject post(String url, String cookie, String path, JSONObject json) throws Exception {
        return Ui.post(url.replaceAll("/t/.*", path), "Cookie", cookie, json);
    }

    /** A stopped server answers nothing: the connection is refused or closed unanswered. */
    private void assertStopped(String url) {
        // Any HTTP answer, even an error status, fails the test; only an IOException passes.
        try (Response r = http.newCall(new Request.Builder().url(url).build()).execute()) {
            fail("token server still answers at " + url + ": " + r.code());
        } catch (IOException expected) {
        }
    }

    private void waitPlaying() throws InterruptedException {
        waitFor(() -> player(activity).getPlaybackState() == Player.STATE_READY);
    }
}
