/*
 * Drives the SMB share flow under Robolectric against a local Samba server set up by the Samba
 * helper. A saved share is browsed in LanBrowseActivity, and picking a file hands its folder's
 * media to LanPlaybackActivity as a playlist. A share is added through the phone page that
 * LanConfigActivity serves and then appears in MainActivity's menu. SmbDataSource is checked for
 * ranged reads, and RetryDataSource for resuming after dropped reads. The helpers readAll, labels
 * and firstFormat are shared, and LanStreamTest reuses openLanMenu and firstFormat.
 */
package com.lanronia.tv;

import static com.lanronia.tv.Ui.category;
import static com.lanronia.tv.Ui.entry;
import static com.lanronia.tv.Ui.player;
import static com.lanronia.tv.Ui.post;
import static com.lanronia.tv.Ui.press;
import static com.lanronia.tv.Ui.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** SMB shares on the Samba stand-in: added from a phone, browsed, played as a playlist, ranged reads. */
@RunWith(RobolectricTestRunner.class)
public class LanShareTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedShareBrowsesIntoFolderAndPlaysItsMediaAsPlaylist() throws Exception {
        // The share "media" is opened with the empty user and password passed as given.
        LanServer server = Samba.server("media", "", "");
        LanStore.saveServer(context, server);
        Intent open = new Intent(context, LanBrowseActivity.class)
                .putExtra(LanBrowseActivity.EXTRA_SERVER_ID, server.id);
        // setup() takes the activity through create, start and resume; the listing then loads in
        // the background, so waitFor polls rows until the folder shows.
        LanBrowseActivity browse = Robolectric.buildActivity(LanBrowseActivity.class, open).setup().get();
        waitFor(() -> labels(browse).contains("📁 Movies"));
        // Centre on the focused first row opens the Movies folder.
        press(browse, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> labels(browse).contains("▶ ep10.mp4"));
        // Natural order: ep2 before ep10, after the "up" row.
        assertEquals("▶ ep2.mp4", labels(browse).get(1));
        // Two steps down from the up row reach ep10.mp4 at row 2.
        press(browse, KeyEvent.KEYCODE_DPAD_DOWN);
        press(browse, KeyEvent.KEYCODE_DPAD_DOWN);
        press(browse, KeyEvent.KEYCODE_DPAD_CENTER);

        // Robolectric records started activities instead of running them, so the playback intent
        // is read back here.
        Intent play = shadowOf(browse).getNextStartedActivity();
        assertNotNull(play);
        ArrayList<String> uris = play.getStringArrayListExtra("uris");
        // The playlist holds only the two files, not the up row, so ep10 at row 2 becomes index 1.
        assertEquals(2, uris.size());
        assertEquals(1, play.getIntExtra("index", -1));
        // The file URI carries the saved server's id as its authority, not the host.
        assertEquals(server.id, Uri.parse(uris.get(1)).getAuthority());
        // Opening a file stores its folder as the share's last path.
        assertEquals("Movies", LanStore.lastPath(context, server.id));

        // The intent from the browser is played as is; the test expects a first-track format of
        // 160x90.
        LanPlaybackActivity player = Robolectric.buildActivity(LanPlaybackActivity.class, play).setup().get();
        Format video = firstFormat(player);
        assertEquals(160, video.width);
        assertEquals(90, video.height);
        player.finish();
    }

    @Test
    public void shareAddedFromThePhoneIsTestedSavedAndListedInTheMenu() throws Exception {
        // MainActivity is only built after Hosts and the decoders are set up.
        Hosts.start();
        Decoders.install();
        ActivityController<MainActivity> tv = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = tv.get();
        openLanMenu(main);
        // With no share saved yet, the first entry in the category is the add-share entry.
        assertEquals("添加共享", entry(main));
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        // The add entry starts LanConfigActivity for a result, and that result is delivered by
        // hand further down.
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<LanConfigActivity> page = Robolectric.buildActivity(LanConfigActivity.class, add).setup();
        LanConfigActivity config = page.get();

        // The phone opens the QR code's page and posts the form with the page's token.
        PhoneServer server = ReflectionHelpers.getField(config, "server");
        String token = ReflectionHelpers.getField(server, "token");
        int port = ReflectionHelpers.<ServerSocket>getField(server, "server").getLocalPort();
        // The phone reaches the page through the device's LAN IPv4 address, not through loopback.
        String base = "http://" + CastNet.localIpv4(context) + ":" + port;
        OkHttpClient phone = new OkHttpClient();
        try (Response form = phone.newCall(new Request.Builder().url(base + "/t/" + token + "/server").build()).execute()) {
            assertTrue(form.body().string().contains("name=\"share\""));
        }
        JSONObject form = new JSONObject().put("name", "书房").put("host", "127.0.0.1").put("port", "" + Samba.port())
                .put("share", "private").put("user", Samba.USER).put("password", "wrong");
        // With a wrong password, /api/test reports the login failure message.
        JSONObject refused = post(base + "/api/test", "x-cast-token", token, form);
        assertEquals("登录失败：请检查用户名、密码和共享权限", refused.getString("message"));
        // put changes and returns the same JSONObject, so the save on the next line also carries
        // the right password.
        assertTrue(post(base + "/api/test", "x-cast-token", token, form.put("password", Samba.PASSWORD)).getBoolean("ok"));
        assertTrue(post(base + "/api/save", "x-cast-token", token, form).getBoolean("ok"));
        // A successful save sets RESULT_OK on the config page; waitFor allows for it to arrive
        // after the request returns.
        waitFor(() -> shadowOf(config).getResultCode() == Activity.RESULT_OK);
        LanServer saved = LanStore.servers(context).get(0);
        // The stored server keeps the password exactly as the form sent it.
        assertEquals(Samba.PASSWORD, saved.password);
        page.pause().stop().destroy();

        // Back on the TV the menu shows the new share, which opens in the browser.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, new Intent());
        // One step right from the add entry lands on the newly listed share.
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("共享 · 书房", entry(main));
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        // Opening the share starts the browser with the saved server's id.
        assertEquals(saved.id, shadowOf(main).getNextStartedActivity().getStringExtra(LanBrowseActivity.EXTRA_SERVER_ID));
        tv.pause().stop().destroy();
    }

    /** Opens MainActivity's menu on the LAN category and enters it. */
    static void openLanMenu(MainActivity main) {
        // Selects the category by its label, then moves right into its entries.
        category(main, "局域网");
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    @Test
    public void rangedReadReturnsTheFileTailAndPastTheEndFails() throws Exception {
        LanServer server = Samba.server("private", Samba.USER, Samba.PASSWORD);
        // A fixed id makes the authority in the media URI predictable.
        server.id = "range";
        DataSource source = new SmbDataSource.Factory(server).createDataSource();
        Uri uri = Uri.parse(server.mediaUri("Movies/ep2.mp4"));
        byte[] whole = readAll(source, new DataSpec(uri));
        // Position 400 reads from byte 400 to the end; the expected tail is copied from the whole
        // read for comparison.
        byte[] tail = readAll(source, new DataSpec.Builder().setUri(uri).setPosition(400).build());
        byte[] expected = new byte[whole.length - 400];
        System.arraycopy(whole, 400, expected, 0, expected.length);
        assertArrayEquals(expected, tail);
        try {
            // Opening one byte beyond the end must fail with a DataSourceException whose reason is
            // 2008.
            source.open(new DataSpec.Builder().setUri(uri).setPosition(whole.length + 1).build());
            fail("opened past the end");
        } catch (DataSourceException e) {
            assertEquals(2008, e.reason);
        }
    }

    @Test
    public void readDroppedTwiceResumesWhereEachDropLeftOff() throws Exception {
        // Each byte holds its own index mod 256, so a resume at the wrong offset would break the
        // array comparison.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // The counter lives in an array so the lambda can change it; each createDataSource call
        // takes the next number.
        int[] opened = {0};
        // The first two connections drop after 100 bytes; LanPlaybackActivity allows two retries.
        DataSource.Factory dropping = () -> new DataSource() {
            final ByteArrayDataSource bytes = new ByteArrayDataSource(data);
            // Instances 0 and 1 drop, and instance 2 reads to the end without a break.
            final boolean drops = opened[0]++ < 2;
            int left = 100;
            @Override public void addTransferListener(TransferListener listener) {}
            @Override public long open(DataSpec spec) throws IOException { return bytes.open(spec); }
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                // Once 100 bytes have gone out, the next read on a dropping connection throws.
                if (drops && left == 0) throw new IOException("connection reset");
                // Capping the read at left makes exactly 100 bytes pass before the throw.
                int n = bytes.read(buffer, offset, drops ? Math.min(length, left) : length);
                left -= n;
                return n;
            }
            @Override public Uri getUri() { return bytes.getUri(); }
            @Override public void close() throws IOException { bytes.close(); }
        };
        // With two retries, the reads go 0–99, drop, 100–199, drop, 200–299; the arrays match only
        // if each reopen starts where the last read stopped.
        DataSource source = new RetryDataSource.Factory(dropping, 2).createDataSource();
        assertArrayEquals(data, readAll(source, new DataSpec(Uri.parse("smb://pc/media/a.mp4"))));
    }

    private static byte[] readAll(DataSource source, DataSpec spec) throws Exception {
        // The length open reports is compared with the bytes actually read once the loop ends.
        long length = source.open(spec);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) out.write(buffer, 0, n);
        source.close();
        assertEquals(length, out.size());
        return out.toByteArray();
    }

    static ArrayList<String> labels(LanListActivity screen) {
        ArrayList<String> out = new ArrayList<>();
        // Reads the activity's rows field directly, one label per row in display order.
        for (LanListActivity.Row row : screen.rows) out.add(row.label);
        return out;
    }

    /** The first track format the playback screen's player found in its current item. */
    static Format firstFormat(LanPlaybackActivity screen) throws Exception {
        ExoPlayer player = player(screen);
        // Waiting for either tracks or an error lets a player error fail at once with its message
        // instead of timing out.
        waitFor(() -> !player.getCurrentTracks().isEmpty() || player.getPlayerError() != null);
        assertNull(String.valueOf(player.getPlayerError()), player.getPlayerError());
        // The callers take group 0 as the video track, checking its width and height.
        Tracks.Group group = player.getCurrentTracks().getGroups().get(0);
        return group.getTrackFormat(0);
    }
}
