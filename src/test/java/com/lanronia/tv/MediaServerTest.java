/*
 * End-to-end tests of the media-server screens against the Python server that MediaServer starts
 * once per JVM. Each test starts with ServerPrefs cleared, and most call bind(), which pairs
 * synchronously and stores the base URL, token and name. They then open ServerHomeActivity with
 * the intent that MainActivity's media-server entry starts. The phone side is an OkHttpClient
 * talking to the TV's PhoneServer page or to the server's cast and download pages. The TV side is
 * driven by key presses and read back as the decor view's text, with waitFor and settle covering
 * ServerClient's asynchronous replies.
 */
package com.lanronia.tv;

import static com.lanronia.tv.Ui.category;
import static com.lanronia.tv.Ui.entry;
import static com.lanronia.tv.Ui.player;
import static com.lanronia.tv.Ui.post;
import static com.lanronia.tv.Ui.press;
import static com.lanronia.tv.Ui.selected;
import static com.lanronia.tv.Ui.text;
import static com.lanronia.tv.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;

import java.net.ServerSocket;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The media-server jobs, each from MainActivity's menu against the stand-in (stubs/mediaserver). */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final OkHttpClient phone = new OkHttpClient();

    @Before
    public void setUp() {
        Decoders.install();
        // Clearing first makes each test start unbound, whatever an earlier test saved.
        ServerPrefs.clear(context);
    }

    @Test
    public void pairsFromThePhoneThenOpensTheServerHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing bound, the entry is the bind entry, and running it starts
        // ServerBindActivity for a result.
        assertEquals("绑定局域网媒体服务器", openServerEntry(main));
        ShadowActivity.IntentForResult bind = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ServerBindActivity.class.getName(), bind.intent.getComponent().getClassName());
        ServerBindActivity screen = Robolectric.buildActivity(ServerBindActivity.class, bind.intent).setup().get();

        // The phone opens the page the QR code holds (this port, /t/<token>), then sends the form.
        PhoneServer server = ReflectionHelpers.getField(screen, "server");
        // Reflection reads the PhoneServer's port and, below, its page path, which together make
        // the URL the QR code shows.
        String page = "http://127.0.0.1:" + ((ServerSocket) ReflectionHelpers.getField(server, "server")).getLocalPort();
        String cookie;
        try (Response r = phone.newCall(new Request.Builder().url(page + ReflectionHelpers.getField(server, "pagePath")).build()).execute()) {
            assertEquals(200, r.code());
            // The first name=value pair of Set-Cookie is what authenticates the phone's later
            // posts.
            cookie = r.header("Set-Cookie").split(";")[0];
        }
        // A leading "0" makes the code wrong, so the server answers 403 and nothing is bound.
        JSONObject refused = save(page, cookie, "0" + MediaServer.code());
        assertFalse(refused.getBoolean("ok"));
        assertEquals("绑定失败：HTTP 403", refused.getString("message"));
        assertFalse(ServerPrefs.isBound(context));

        // The right code stores the server's base and the form's name, and the bind screen then
        // finishes with RESULT_OK.
        assertTrue(save(page, cookie, MediaServer.code()).getBoolean("ok"));
        assertEquals(MediaServer.base(), ServerPrefs.base(context));
        assertEquals("家", ServerPrefs.name(context));
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The result is delivered by hand, after which MainActivity goes on to open the server
        // home.
        shadowOf(main).receiveResult(bind.intent, Activity.RESULT_OK, null);
        assertEquals(ServerHomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void seriesEpisodePlaysWithSubtitlesAndResumesWhereLeft() throws Exception {
        bind();
        ServerHomeActivity home = Robolectric.buildActivity(ServerHomeActivity.class, openServerEntry()).setup().get();
        // Waits until the home screen has loaded the library from the server.
        waitFor(() -> text(root(home)).contains("Red Series"));
        // Right moves the focus into the content before moveTo walks down to the series.
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        moveTo(home, "Red Series");
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        ActivityController<ServerSeriesActivity> seriesScreen = Robolectric.buildActivity(
                ServerSeriesActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ServerSeriesActivity series = seriesScreen.get();
        // The series screen opens with the first episode focused.
        waitFor(() -> selected(root(series)).startsWith("Episode 1"));
        press(series, KeyEvent.KEYCODE_DPAD_CENTER);

        Intent play = shadowOf(series).getNextStartedActivity();
        assertEquals(0, play.getIntExtra("index", -1));
        // The series screen is paused like a covered activity, so its resume later reloads the
        // saved position.
        seriesScreen.pause();
        ActivityController<LanPlaybackActivity> playScreen = Robolectric.buildActivity(LanPlaybackActivity.class, play).setup();
        ExoPlayer player = player(playScreen.get());
        waitFor(() -> player.isPlaying());
        // The played item carries a sidecar .srt subtitle configuration.
        assertTrue(player.getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).uri.getPath().endsWith(".srt"));
        SubtitleView subtitles = ReflectionHelpers.getField(playScreen.get(), "subtitleView");
        // The rendered cues are read from SubtitleView's private field by the cues helper.
        waitFor(() -> cues(subtitles).contains("Red series, episode one"));

        // Forward 10 s and leave: the position goes to the server, and the list shows it.
        press(playScreen.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
        press(playScreen.get(), KeyEvent.KEYCODE_BACK);
        // Destroying the player screen is when the position goes to the server; resuming the
        // series screen then shows it.
        playScreen.pause().stop().destroy();
        seriesScreen.resume();
        // The row now includes "看到 0:1", a position between 0:10 and 0:19 after the 10 s jump.
        waitFor(() -> selected(root(series)).contains("看到 0:1"));

        press(series, KeyEvent.KEYCODE_DPAD_CENTER);
        LanPlaybackActivity again = Robolectric.buildActivity(LanPlaybackActivity.class, shadowOf(series).getNextStartedActivity()).setup().get();
        ExoPlayer resumed = player(again);
        // Playback resumes 5 s before the saved point: with about 10 s saved it starts near 5 s,
        // so the position reaches at least 5000 ms.
        waitFor(() -> resumed.isPlaying() && resumed.getCurrentPosition() >= 5000);
        assertTrue(text(root(again)).contains("从上次位置前 5 秒续播 0:0"));
        again.finish();
    }

    @Test
    public void phoneCastPlaysByItself() throws Exception {
        bind();
        ServerHomeActivity home = Robolectric.buildActivity(ServerHomeActivity.class, openServerEntry()).setup().get();
        moveTo(home, "扫码投屏");
        String page = MediaServer.base() + "/cast?t=" + ServerPrefs.token(context);
        // Waits until the screen has set lastCastSeq to zero or more before the phone posts.
        waitFor(() -> ReflectionHelpers.<Long>getField(home, "lastCastSeq") >= 0);
        // The regex captures the episode id from the cast page's option for Blue Movie.
        Matcher blue = Pattern.compile("<option value=\"(\\w+)\">Blue Movie · Blue Movie<").matcher(phoneGet(page));
        assertTrue(blue.find());
        // Posting the episode makes the home screen start playback with no key press.
        phonePost(page, "episode=" + blue.group(1));

        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals("Blue Movie", play.getStringExtra("title"));
        // The item at the intent's index must be the server's stream URL for that id.
        assertEquals(MediaServer.base() + "/stream/" + blue.group(1) + ".mp4", play.getStringArrayListExtra("uris").get(play.getIntExtra("index", -1)));
        LanPlaybackActivity screen = Robolectric.buildActivity(LanPlaybackActivity.class, play).setup().get();
        ExoPlayer player = player(screen);
        waitFor(() -> player.isPlaying());
        screen.finish();
    }

    @Test
    public void netdiskFilePlaysOnceDownloadedAndSelectedFilesDelete() throws Exception {
        bind();
        ServerHomeActivity home = Robolectric.buildActivity(ServerHomeActivity.class, openServerEntry()).setup().get();
        // The trailing newline matches the netdisk entry as a whole line, not as part of a longer
        // label.
        waitFor(() -> text(root(home)).contains("网盘\n"));
        moveTo(home, "网盘");
        waitFor(() -> text(root(home)).contains("Green Series"));
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        moveTo(home, "Green Series");
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> text(root(home)).contains("Episode 2.mp4"));
        moveTo(home, "Episode 2.mp4");
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two steps right reach the file row's play action.
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(selected(root(home)).endsWith("播放"));
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        // The server downloads it first; the screen waits for the job, then plays.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals("Episode 2.mp4", play.getStringExtra("title"));
        LanPlaybackActivity screen = Robolectric.buildActivity(LanPlaybackActivity.class, play).setup().get();
        ExoPlayer player = player(screen);
        waitFor(() -> player.isPlaying());
        screen.finish();

        press(home, KeyEvent.KEYCODE_BACK);
        waitFor(() -> text(root(home)).contains("Yellow Clip.mp4"));
        // The first centre and the one after moveTo select Yellow Clip, which shows the selection
        // bar as 已选 1 项.
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        moveTo(home, "Yellow Clip.mp4");
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        moveTo(home, "已选 1 项");
        // Four steps right along the selection bar reach its delete action.
        for (int i = 0; i < 4; i++) press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        // The confirmation dialog's positive button is clicked directly.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The message and the reloaded listing must both appear, and the deleted file must be
        // gone.
        waitFor(() -> text(root(home)).contains("已删除 1 项网盘文件") && text(root(home)).contains("Green Series"));
        assertFalse(text(root(home)).contains("Yellow Clip.mp4"));
    }

    @Test
    public void downloadButtonsReachTheirOwnTask() throws Exception {
        bind();
        ServerHomeActivity home = Robolectric.buildActivity(ServerHomeActivity.class, openServerEntry()).setup().get();
        moveTo(home, "扫码下载");
        // Two downloads the phone adds that fail at once.
        String page = MediaServer.base() + "/download?t=" + ServerPrefs.token(context);
        // Both tasks share one address and differ only by title, so deleting B must leave A
        // untouched.
        phonePost(page, "address=http%3A%2F%2F127.0.0.1%3A9%2Fa.mp4&title=Broken+A");
        phonePost(page, "address=http%3A%2F%2F127.0.0.1%3A9%2Fa.mp4&title=Broken+B");
        moveTo(home, "下载进度");
        // settle lets the progress page's requests finish before its text is read.
        settle();
        waitFor(() -> text(root(home)).contains("Broken B · a.mp4\n视频 · 失败"));
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        moveTo(home, "Broken B");
        // Five steps right along B's row reach its delete button.
        for (int i = 0; i < 5; i++) press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(selected(root(home)).endsWith("删除"));
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> text(root(home)).contains("删除 已提交") && !text(root(home)).contains("Broken B"));
        assertTrue(text(root(home)).contains("Broken A"));
    }

    @Test
    public void settingsScanRefreshAndUnbind() throws Exception {
        bind();
        ServerHomeActivity home = Robolectric.buildActivity(ServerHomeActivity.class, openServerEntry()).setup().get();
        // settle first, so that replies from opening the home screen do not overwrite the settings
        // rows later on.
        settle();
        // Down past the netdisk page to settings: that page's late replies leave the settings rows.
        moveTo(home, "设置");
        settle();
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        moveTo(home, "扫描媒体目录");
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> text(root(home)).contains("媒体库已刷新："));
        moveTo(home, "刷新媒体库");
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> text(root(home)).contains("媒体库已刷新："));
        moveTo(home, "解除绑定");
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the unbind and the finish that follow the dialog click.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ServerPrefs.isBound(context));
        assertTrue(home.isFinishing());
    }

    @Test
    public void refusedTokenAsksToPairAgain() throws Exception {
        // The token "stale" is refused by the server, and the home screen must report that.
        ServerPrefs.save(context, MediaServer.base(), "stale", "家");
        ServerHomeActivity home = Robolectric.buildActivity(ServerHomeActivity.class, openServerEntry()).setup().get();
        waitFor(() -> text(root(home)).contains("读取失败   服务器 token 失效，请在设置里重新绑定"));
    }

    private JSONObject save(String page, String cookie, String code) throws Exception {
        // base, code and name are the fields the bind page's save expects.
        JSONObject form = new JSONObject().put("base", MediaServer.base()).put("code", code).put("name", "家");
        return post(page + "/api/save", "Cookie", cookie, form);
    }

    private String phoneGet(String url) throws Exception {
        try (Response r = phone.newCall(new Request.Builder().url(url).build()).execute()) {
            return r.body().string();
        }
    }

    private void phonePost(String url, String form) throws Exception {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(form, MediaType.get("application/x-www-form-urlencoded"))).build();
        try (Response r = phone.newCall(request).execute()) {
            assertEquals(200, r.code());
        }
    }

    // ---------- driving the screens ----------

    private void bind() throws Exception {
        // pairSync returns the token that is then saved along with the base and name.
        ServerPrefs.save(context, MediaServer.base(), ServerClient.pairSync(MediaServer.base(), MediaServer.code()), "家");
    }

    /** What MainActivity's media-server entry starts. */
    private static Intent openServerEntry() {
        // A fresh MainActivity is built only to capture the intent its entry starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openServerEntry(main);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Waits until ServerClient has had no request out for a while and its replies reached the screen. */
    private static void settle() throws InterruptedException {
        // ServerClient's private static EXECUTOR runs its requests.
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(ServerClient.class, "EXECUTOR");
        int[] quiet = {0};
        // The counter grows on each poll with no active task and resets on any busy one, so five
        // quiet polls in a row are needed.
        waitFor(() -> (quiet[0] = pool.getActiveCount() == 0 ? quiet[0] + 1 : 0) >= 5);
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Moves the focus down until the selected row reads label. */
    private static void moveTo(Activity activity, String label) {
        // Prefixing "\n" matches label only at the start of a line of the selected text; after 30
        // presses the assertion reports what is focused.
        for (int i = 0; i < 30 && !("\n" + selected(root(activity))).contains("\n" + label); i++) press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(selected(root(activity)), ("\n" + selected(root(activity))).contains("\n" + label));
    }

    private static String cues(SubtitleView view) {
        StringBuilder sb = new StringBuilder();
        // The cues are read from SubtitleView's private field, one line per cue.
        for (Cue cue : ReflectionHelpers.<java.util.List<Cue>>getField(view, "cues")) sb.append(cue.text).append('\n');
        return sb.toString();
    }

    /** Opens the menu's media-server category and runs its entry; returns the entry's label. */
    private static String openServerEntry(MainActivity main) {
        category(main, "媒体服务器");
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        String label = entry(main);
        // The label is read before centre runs the entry, because running it can change the menu.
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        return label;
    }
}
