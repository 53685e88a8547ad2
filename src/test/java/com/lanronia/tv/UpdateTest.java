/*
 * Drives MainActivity's tools entries by key presses and plays the system's part by hand: it
 * grants the install permission, marks a PackageInstaller session as succeeded and creates
 * UpdateInstallActivity with the status the installer would send. The tests share state through
 * Prefs (the pending update's hash and version code), the cached update.apk and its .tmp file, and
 * UpdateManager's install-in-progress flag, which tearDown clears. Entries are found by label
 * prefix, since their labels change with the update state (安装中, 已下载待安装).
 */
package com.lanronia.tv;

import static com.lanronia.tv.Ui.category;
import static com.lanronia.tv.Ui.entry;
import static com.lanronia.tv.Ui.labels;
import static com.lanronia.tv.Ui.press;
import static com.lanronia.tv.Ui.text;
import static com.lanronia.tv.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Update check, download and install from the tools menu and at start, and the diagnostics
 * upload, against the app's server stand-in (stubs/hosts/site_app.py).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /** The stand-in's output folder: its apk and what its diagnostics endpoint received. */
    private static final File STUBS = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
    private static final File SERVED_APK = new File(STUBS, "lanronia-tv-2.apk");

    private Application app;
    private File apk, tmp;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Hosts.start();
        app = RuntimeEnvironment.getApplication();
        // Where a download is staged, and its partial file; a failed or rejected update must leave
        // neither behind.
        apk = new File(app.getCacheDir(), "update.apk");
        tmp = new File(app.getCacheDir(), "update.apk.tmp");
    }

    @After
    public void tearDown() {
        // Two tests never start MainActivity, which leaves controller null.
        if (controller != null) controller.pause().stop().destroy();
        // The install flag is read through static calls, so clearing it keeps one test's install
        // from showing in the next.
        UpdateManager.clearInstalling();
    }

    @Test
    public void checkDownloadsTheNewerVersionAndInstallsItOnceAllowed() throws Exception {
        MainActivity a = start();
        runEntry(a, "检查更新");
        // waitFor keeps idling the looper until a dialog has been shown, then returns it.
        Dialog d = waitFor(ShadowDialog::getLatestDialog);
        assertEquals("发现新版本 1.1", ((TextView) d.findViewById(R.id.updateTitle)).getText().toString());
        d.findViewById(R.id.btnInstall).performClick();
        // Installing other apps is not allowed yet: the download waits while settings are open.
        Intent settings = waitFor(() -> shadowOf(a).getNextStartedActivity());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertTrue(overlay(a), overlay(a).contains("SHA-256 校验通过"));
        // The staged file's hash and version code 2 are stored in Prefs for the later install.
        assertEquals(UpdateManager.sha256(apk), Prefs.pendingUpdateSha(app));
        assertEquals(2, Prefs.pendingUpdateCode(app));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming stands for the user coming back from settings, after which the
        // install goes on.
        controller.pause().resume();
        waitFor(() -> overlay(a).contains("已提交系统安装会话"));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int session = installer.getAllSessions().get(0).getSessionId();
        shadowOf(installer).setSessionSucceeds(session);
        // Once the session succeeds, the commit's status intent starts UpdateInstallActivity.
        Intent committed = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(UpdateInstallActivity.class.getName(), committed.getComponent().getClassName());

        // The system first asks the user to confirm, then reports success.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Each create() plays one status delivery: a pending-user-action status that carries the
        // confirm intent keeps the install in progress, and the menu label says so.
        Robolectric.buildActivity(UpdateInstallActivity.class, new Intent(committed)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm)).create();
        assertTrue(UpdateManager.isInstallInProgress());
        assertEquals("检查更新（安装中）", entryLabel(a, "检查更新"));
        Robolectric.buildActivity(UpdateInstallActivity.class, new Intent(committed)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)).create();
        assertFalse(UpdateManager.isInstallInProgress());
    }

    @Test
    public void aDownloadNotMatchingItsShaIsRefusedAndTheFilesRemoved() throws Exception {
        MainActivity a = start();
        // A stale staged file plus a pending record for version 2; the failed update must remove
        // both.
        Files.write(apk.toPath(), "an older staged download".getBytes(StandardCharsets.UTF_8));
        Prefs.setPendingUpdate(app, "00", 2);
        // Kept so that the finally block can restore the served apk for the other tests.
        byte[] served = Files.readAllBytes(SERVED_APK.toPath());
        // The mirror's file no longer matches the sha256 its version.json announces.
        Files.write(SERVED_APK.toPath(), new byte[] {0}, java.nio.file.StandardOpenOption.APPEND);
        try {
            runEntry(a, "检查更新");
            waitFor(ShadowDialog::getLatestDialog).findViewById(R.id.btnInstall).performClick();
            // The 更新失败 line in the overlay marks the end of the attempt.
            waitFor(() -> overlay(a).contains("更新失败"));
        } finally {
            Files.write(SERVED_APK.toPath(), served);
        }
        assertTrue(overlay(a), overlay(a).contains("SHA-256 校验失败"));
        assertFalse(apk.exists());
        assertFalse(tmp.exists());
        // The pending record is cleared along with the files.
        assertEquals("", Prefs.pendingUpdateSha(app));
    }

    @Test
    public void aStagedUpdateIsKeptAndInstalledAtStartOnlyWhenTheSwitchIsOn() throws Exception {
        byte[] served = download("https://www.app.example/tv/lanronia-tv-2.apk");
        Files.write(apk.toPath(), served);
        // A correctly hashed staged update plus the install permission: start() should hand it
        // straight to the installer.
        Prefs.setPendingUpdate(app, UpdateManager.sha256(apk), 2);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = start();
        // On by default: the staged update goes to the installer at once.
        waitFor(() -> overlay(a).contains("已提交系统安装会话"));
        // No confirm page took the focus within 4 s: the system installer gets the file instead.
        controller.windowFocusChanged(true);
        // Advances the looper clock by 4 s while MainActivity still has focus, which is the case
        // where no confirm page appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is offered through the app's FileProvider, not as a file path.
        assertEquals("content://com.lanronia.tv.fileprovider/update/update.apk", view.getData().toString());
        assertTrue(apk.isFile());
        assertFalse(UpdateManager.isInstallInProgress());
        // Running the entry turns the switch off; its label shows the state from before the
        // change.
        runEntry(a, "启动时安装已下载的更新：开");
        assertFalse(Prefs.startupInstallUpdate(app));
        controller.pause().stop().destroy();

        // A fresh start with the switch off installs nothing more: the only session is the one
        // from the first start, and the entry reports the update as waiting.
        MainActivity b = start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals("检查更新（已下载待安装）", entryLabel(b, "检查更新"));
    }

    @Test
    public void aStagedFileThatIsForeignNotNewerOrAlteredIsDropped() throws Exception {
        // The served apk, used as the altered case under a wrong stored hash.
        byte[] served = download("https://tv.app.example/lanronia-tv-2.apk");
        // Three staged contents that must each be rejected: not an apk, the version already
        // installed (not newer), and the served apk whose stored hash does not match.
        byte[][] staged = {
                "not an apk".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File("target/app.ap_").toPath()),  // the installed version
                served,
        };
        for (byte[] bytes : staged) {
            Files.write(apk.toPath(), bytes);
            // The last one is stored with another build's hash.
            Prefs.setPendingUpdate(app, bytes == served ? "0123" : "", 2);
            // For each case findPendingUpdate finds nothing, deletes the file and resets the
            // stored version code.
            assertNull(UpdateManager.findPendingUpdate(app));
            assertFalse(apk.exists());
            assertEquals(0, Prefs.pendingUpdateCode(app));
        }
    }

    @Test
    public void diagnosticsAndThePendingPerfReportReachTheAppServer() throws Exception {
        long marker = System.nanoTime();
        PerfReportStore.save(app, new JSONObject().put("verdict", "流畅").put("marker", marker).toString());
        DiagUploader.uploadCounters(app, "shortvideo", new JSONObject().put("played", 3).put("marker", marker));
        // Once the store reads empty, the saved report has been uploaded.
        waitFor(() -> PerfReportStore.read(app).isEmpty());
        int found = 0;
        for (String line : Files.readAllLines(new File(STUBS, "diag-received.jsonl").toPath())) {
            JSONObject o = new JSONObject(line);
            // Lines from other tests or runs carry another marker or none at all.
            if (o.getJSONObject("data").optLong("marker") != marker) continue;
            found++;
            assertEquals("tv.app.example", o.getString("host"));
            if (o.getString("kind").equals("shortvideo")) assertEquals(3, o.getJSONObject("data").getInt("played"));
            else assertEquals("perf", o.getString("kind"));
        }
        // One record per upload: the counters and the perf report.
        assertEquals(2, found);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Opens the menu on the tools category and moves to the entry whose label starts with prefix. */
    private static void selectEntry(MainActivity a, String prefix) {
        // BACK closes an open overlay before the menu is opened.
        if (a.findViewById(R.id.overlay).getVisibility() == View.VISIBLE) press(a, KeyEvent.KEYCODE_BACK);
        category(a, "工具");
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Checks each entry at most once, moving down after each miss, then fails.
        for (int n = labels(a, R.id.level2List).size(); n > 0; n--) {
            if (entry(a).startsWith(prefix)) return;
            press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        throw new AssertionError("no entry " + prefix);
    }

    private static String entryLabel(MainActivity a, String prefix) {
        selectEntry(a, prefix);
        String label = entry(a);
        press(a, KeyEvent.KEYCODE_MENU);
        return label;
    }

    private static void runEntry(MainActivity a, String prefix) {
        selectEntry(a, prefix);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static String overlay(MainActivity a) {
        return text(a, R.id.overlayText);
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
