package com.lanronia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The media-server jobs, each from MainActivity's menu against the stand-in (stubs/mediaserver). */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final OkHttpClient phone = new OkHttpClient();

    @Before
    public void setUp() {
        Decoders.install();
        ServerPrefs.clear(context);
    }

    @Test
    public void pairsFromThePhoneThenOpensTheServerHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("绑定局域网媒体服务器", openServerEntry(main));
        ShadowActivity.IntentForResult bind = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ServerBindActivity.class.getName(), bind.intent.getComponent().getClassName());
        ServerBindActivity screen = Robolectric.buildActivity(ServerBindActivity.class, bind.intent).setup().get();

        // The phone opens the QR code's page, then sends the form.
        PhoneServer server = ReflectionHelpers.getField(screen, "server");
        String page = "http://127.0.0.1:" + ((ServerSocket) ReflectionHelpers.getField(server, "server")).getLocalPort();
        String cookie;
        try (Response r = phone.newCall(new Request.Builder().url(page + ReflectionHelpers.getField(server, "pagePath")).build()).execute()) {
            assertEquals(200, r.code());
            cookie = r.header("Set-Cookie").split(";")[0];
        }
        JSONObject refused = save(page, cookie, "0" + MediaServer.code());
        assertFalse(refused.getBoolean("ok"));
        assertEquals("绑定失败：HTTP 403", refused.getString("message"));
        assertFalse(ServerPrefs.isBound(context));

        assertTrue(save(page, cookie, MediaServer.code()).getBoolean("ok"));
        assertEquals(MediaServer.base(), ServerPrefs.base(context));
        assertEquals("家", ServerPrefs.name(context));
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        shadowOf(main).receiveResult(bind.intent, Activity.RESULT_OK, null);
        assertEquals(ServerHomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void seriesEpisodePlaysWithSubtitlesAndResumesWhereLeft() throws Exception {
        bind();
        ServerHomeActivity home = Robolectric.buildActivity(ServerHomeActivity.class, openServerEntry()).setup().get();
        waitFor(() -> text(root(home)).contains("Red Series"));
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        moveTo(home, "Red Series");
        key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        ActivityController<ServerSeriesActivity> seriesScreen = Robolectric.buildActivity(
                ServerSeriesActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ServerSeriesActivity series = seriesScreen.get();
        waitFor(() -> selected(root(series)).startsWith("Episode 1"));
        key(series, KeyEvent.KEYCODE_DPAD_CENTER);

        Intent play = shadowOf(series).getNextStartedActivity();
        assertEquals(0, play.getIntExtra("index", -1));
        seriesScreen.pause();
        ActivityController<LanPlaybackActivity> playScreen = Robolectric.buildActivity(LanPlaybackActivity.class, play).setup();
        ExoPlayer player = ReflectionHelpers.getField(playScreen.get(), "player");
        waitFor(() -> player.isPlaying());
        assertTrue(player.getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).uri.getPath().endsWith(".srt"));
        SubtitleView subtitles = ReflectionHelpers.getField(playScreen.get(), "subtitleView");
        waitFor(() -> cues(subtitles).contains("Red series, episode one"));

        // Forward 10 s and leave: the position goes to the server, and the list shows it.
        key(playScreen.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
        key(playScreen.get(), KeyEvent.KEYCODE_BACK);
        playScreen.pause().stop().destroy();
        seriesScreen.resume();
        waitFor(() -> selected(root(series)).contains("看到 0:1"));

        key(series, KeyEvent.KEYCODE_DPAD_CENTER);
        LanPlaybackActivity again = Robolectric.buildActivity(LanPlaybackActivity.class, shadowOf(series).getNextStartedActivity()).setup().get();
        ExoPlayer resumed = ReflectionHelpers.getField(again, "player");
        waitFor(() -> resumed.isPlaying() && resumed.getCurrentPosition() >= 5000);
        assertTrue(text(root(again)).contains("从上次位置前 5 秒续播 0:0"));
        again.finish();
    }

    private JSONObject save(String page, String cookie, String code) throws Exception {
        JSONObject form = new JSONObject().put("base", MediaServer.base()).put("code", code).put("name", "家");
        Request request = new Request.Builder().url(page + "/api/save").header("Cookie", cookie)
                .post(RequestBody.create(form.toString(), MediaType.get("application/json"))).build();
        try (Response r = phone.newCall(request).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    // ---------- driving the screens ----------

    private void bind() throws Exception {
        ServerPrefs.save(context, MediaServer.base(), ServerClient.pairSync(MediaServer.base(), MediaServer.code()), "家");
    }

    /** What MainActivity's media-server entry starts. */
    private static Intent openServerEntry() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openServerEntry(main);
        return shadowOf(main).getNextStartedActivity();
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Moves the focus down until the selected row reads label. */
    private static void moveTo(Activity activity, String label) throws Exception {
        for (int i = 0; i < 30 && !selected(root(activity)).startsWith(label); i++) key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(selected(root(activity)), selected(root(activity)).startsWith(label));
    }

    private static String cues(SubtitleView view) {
        StringBuilder sb = new StringBuilder();
        for (Cue cue : ReflectionHelpers.<java.util.List<Cue>>getField(view, "cues")) sb.append(cue.text).append('\n');
        return sb.toString();
    }

    /** Opens the menu's media-server category and runs its entry; returns the entry's label. */
    private static String openServerEntry(MainActivity main) throws Exception {
        key(main, KeyEvent.KEYCODE_MENU);
        TextView category = main.findViewById(R.id.level2Title);
        for (int i = 0; i < 20 && !"媒体服务器".equals(category.getText().toString()); i++) key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        key(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        String label = selected(main.findViewById(R.id.level2List));
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        return label;
    }

    static void key(Activity activity, int code) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Every text under view, one a line. */
    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Runs the main looper while real time passes, so network replies and players get on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
