package com.lanronia.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saved SMB shares on the Samba stand-in: browse, play as a playlist, log in, ranged reads. */
@RunWith(RobolectricTestRunner.class)
public class LanShareTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedShareBrowsesIntoFolderAndPlaysItsMediaAsPlaylist() throws Exception {
        LanServer server = Samba.server("media", "", "");
        LanStore.saveServer(context, server);
        Intent open = new Intent(context, LanBrowseActivity.class)
                .putExtra(LanBrowseActivity.EXTRA_SERVER_ID, server.id);
        LanBrowseActivity browse = Robolectric.buildActivity(LanBrowseActivity.class, open).setup().get();
        waitFor(() -> labels(browse).contains("📁 Movies"));
        key(browse, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> labels(browse).contains("▶ ep10.mp4"));
        // Natural order: ep2 before ep10, after the "up" row.
        assertEquals("▶ ep2.mp4", labels(browse).get(1));
        key(browse, KeyEvent.KEYCODE_DPAD_DOWN);
        key(browse, KeyEvent.KEYCODE_DPAD_DOWN);
        key(browse, KeyEvent.KEYCODE_DPAD_CENTER);

        Intent play = shadowOf(browse).getNextStartedActivity();
        assertNotNull(play);
        ArrayList<String> uris = play.getStringArrayListExtra("uris");
        assertEquals(2, uris.size());
        assertEquals(1, play.getIntExtra("index", -1));
        assertEquals(server.id, Uri.parse(uris.get(1)).getAuthority());
        assertEquals("Movies", LanStore.lastPath(context, server.id));

        LanPlaybackActivity player = Robolectric.buildActivity(LanPlaybackActivity.class, play).setup().get();
        Format video = firstFormat(player);
        assertEquals(160, video.width);
        assertEquals(90, video.height);
        player.finish();
    }

    @Test
    public void userShareOpensWithItsPasswordAndRefusesAWrongOne() throws Exception {
        SmbSession.test(Samba.server("private", Samba.USER, Samba.PASSWORD));
        try {
            SmbSession.test(Samba.server("private", Samba.USER, "wrong"));
            fail("wrong password accepted");
        } catch (Exception e) {
            assertTrue(SmbSession.friendlyError(e), SmbSession.friendlyError(e).startsWith("登录失败"));
        }
    }

    @Test
    public void rangedReadReturnsTheFileTailAndPastTheEndFails() throws Exception {
        LanServer server = Samba.server("private", Samba.USER, Samba.PASSWORD);
        server.id = "range";
        DataSource source = new SmbDataSource.Factory(server).createDataSource();
        Uri uri = Uri.parse(server.mediaUri("Movies/ep2.mp4"));
        byte[] whole = readAll(source, new DataSpec(uri));
        byte[] tail = readAll(source, new DataSpec.Builder().setUri(uri).setPosition(400).build());
        byte[] expected = new byte[whole.length - 400];
        System.arraycopy(whole, 400, expected, 0, expected.length);
        assertArrayEquals(expected, tail);
        try {
            source.open(new DataSpec.Builder().setUri(uri).setPosition(whole.length + 1).build());
            fail("opened past the end");
        } catch (DataSourceException e) {
            assertEquals(2008, e.reason);
        }
    }

    private static byte[] readAll(DataSource source, DataSpec spec) throws Exception {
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
        for (LanListActivity.Row row : screen.rows) out.add(row.label);
        return out;
    }

    static void key(android.app.Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (advancing its clock) until the condition holds, up to 30 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** The first track format the playback screen's player found in its current item. */
    static Format firstFormat(LanPlaybackActivity screen) throws Exception {
        Field field = LanPlaybackActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        ExoPlayer player = (ExoPlayer) field.get(screen);
        waitFor(() -> !player.getCurrentTracks().isEmpty() || player.getPlayerError() != null);
        assertNull(String.valueOf(player.getPlayerError()), player.getPlayerError());
        Tracks.Group group = player.getCurrentTracks().getGroups().get(0);
        return group.getTrackFormat(0);
    }
}
