/*
 * Checks a remote version.json on two hosts in turn and compares its versionCode with the
 * installed one. When the remote build is newer it shows a dialog, and on confirmation downloads
 * the apk to a temporary cache file, optionally checks its SHA-256, and renames it to update.apk.
 * It then installs through a PackageInstaller session, falling back to installer intents. The
 * static flags downloading, installing and pendingApk are shared by the UI and worker threads and
 * survive the trip to the unknown-sources settings screen. retryPending must be called on return
 * from that screen, and findPendingUpdate picks up an apk left over from an earlier run.
 */
package com.lanronia.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** 检查 version.json，发现新版本展示更新说明，用户确认后自动下载并提交系统安装。 */
public final class UpdateManager {

    /**
     * Always tried first for version checks, since updateBases lists it before the fallback.
     */
    public static final String BASE = "https://tv.app.example/";
    private static final String BASE_FALLBACK = "https://www.app.example/tv/";

    /**
     * Builds a fresh list on every call so callers can reorder it without affecting each other.
     */
    static List<String> updateBases() {
        List<String> bases = new ArrayList<>(2);
        bases.add(BASE);
        bases.add(BASE_FALLBACK);
        return bases;
    }

    /** 优先尝试 version.json 同源的更新地址，再回退到另一个镜像。 */
    private static List<String> updateBasesFrom(String preferredBase) {
        List<String> bases = new ArrayList<>(updateBases());
        // remove returns true only when preferredBase is one of the two known bases. For example,
        // a preferred BASE_FALLBACK gives [BASE_FALLBACK, BASE], while an unknown or null base
        // leaves the default order.
        if (preferredBase != null && bases.remove(preferredBase)) bases.add(0, preferredBase);
        return bases;
    }

    /**
     * Volatile because it is set on the UI thread and cleared in the download worker's finally
     * block.
     */
    private static volatile boolean downloading;
    /** 下载完成但尚未安装：Android 8+ 需先获得"允许安装未知来源"授权，记在这里等授权回来继续装。 */
    private static File pendingApk;
    /**
     * Set by install before the session thread starts and cleared by startInstallerIntents or
     * clearInstalling. No code here clears it after a successful session commit, so it stays true
     * until clearInstalling is called.
     */
    private static volatile boolean installing;

    public interface Log {
        void line(String msg);
    }

    private UpdateManager() {}

    /**
     * Does not look at installing, so it turns false once a committed session no longer has a
     * download or a permission wait behind it.
     */
    public static boolean isUpdating() {
        return downloading || pendingApk != null;
    }

    static void clearInstalling() {
        installing = false;
    }

    public static boolean isInstallInProgress() {
        return installing;
    }

    /**
     * A zero-length file counts as absent. The name matches the file that downloadAndInstall
     * renames its download to.
     */
    public static boolean pendingFileExists(Context ctx) {
        File f = new File(ctx.getCacheDir(), "update.apk");
        return f.isFile() && f.length() > 0;
    }

    /**
     * Immutable result of findPendingUpdate carrying the archive's own version data, not the
     * values stored in Prefs.
     */
    public static final class PendingUpdate {
        public final File apk;
        public final String versionName;
        public final long versionCode;

        PendingUpdate(File apk, String versionName, long versionCode) {
            this.apk = apk;
            this.versionName = versionName;
            this.versionCode = versionCode;
        }
    }

    /** 检查已下载但未安装的 update.apk，无效或不新于当前版本时删除。 */
    public static PendingUpdate findPendingUpdate(Context ctx) {
        File f = new File(ctx.getCacheDir(), "update.apk");
        // Covers both a missing file and a leftover non-file or empty entry at that path. Either
        // way the stored pending state is cleared so nothing refers to it later.
        if (!f.isFile() || f.length() == 0) {
            if (f.exists()) f.delete();
            Prefs.clearPendingUpdate(ctx);
            return null;
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo cur = pm.getPackageInfo(ctx.getPackageName(), 0);
            PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
            // API 28+ exposes the full long version code; older releases only have the int field.
            long curVc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? cur.getLongVersionCode() : cur.versionCode;
            // getPackageArchiveInfo returns null for an unparsable file. An archive for another
            // package is rejected as well.
            if (archive == null || !ctx.getPackageName().equals(archive.packageName)) {
                LogStore.add("UPDATE", "已下载更新包无效, 已删除");
                discard(f, ctx);
                return null;
            }
            long arcVc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
            // An equal code counts as stale: archive 42 with installed 42 is deleted, and only 43
            // or higher is kept.
            if (arcVc <= curVc) {
                LogStore.add("UPDATE", "已下载更新包 v" + arcVc + " 不新于当前 v" + curVc + ", 已删除");
                discard(f, ctx);
                return null;
            }
            String expected = Prefs.pendingUpdateSha(ctx);
            // Empty when the download had no sha256 in version.json, because downloadAndInstall
            // then stores an empty hash. In that case only the version checks apply.
            if (!expected.isEmpty()) {
                String actual = sha256(f);
                if (!expected.equalsIgnoreCase(actual)) {
                    LogStore.add("UPDATE", "已下载更新包 SHA-256 复核失败, 已删除");
                    discard(f, ctx);
                    return null;
                }
            }
            // Falls back to the numeric code as text, e.g. "43", when the manifest has no
            // versionName.
            String vn = archive.versionName != null ? archive.versionName : String.valueOf(arcVc);
            return new PendingUpdate(f, vn, arcVc);
        } catch (Exception e) {
            LogStore.add("UPDATE", "检查已下载更新包失败: " + e);
            return null;
        }
    }

    /**
     * Deletes the file and clears Prefs together so the stored hash and version never outlive the
     * file.
     */
    private static void discard(File f, Context ctx) {
        f.delete();
        Prefs.clearPendingUpdate(ctx);
    }

    /** 拉起已下载更新包的系统安装。 */
    public static void installPending(Activity activity, File apk, Log log) {
        // Does nothing when the file has vanished, so a stale PendingUpdate reference is harmless.
        if (apk == null || !apk.isFile()) return;
        LogStore.add("UPDATE", "启动安装已下载更新包 " + apk.length() + " 字节");
        install(activity, apk, log);
    }

    /** 从"允许安装未知应用"的权限设置返回时调用：若已授权则继续安装刚下载好的内容。 */
    public static void retryPending(Activity activity, Log log) {
        File apk = pendingApk;
        // Nothing is waiting for permission, e.g. the session path or an intent already cleared
        // it.
        if (apk == null) return;
        if (!apk.exists()) {
            pendingApk = null;
            return;
        }
        // Still not granted: keeps pendingApk so a later return from settings can retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) return;
        // Cleared before install so a second retryPending cannot start the same apk again; install
        // sets it again if permission is somehow missing.
        pendingApk = null;
        ui(activity, log, "已获得安装权限, 继续安装");
        install(activity, apk, log);
    }

    /**
     * Posts to the UI thread, so every Log.line call runs on the main thread whatever thread
     * reports.
     */
    private static void ui(Activity activity, Log log, String msg) {
        activity.runOnUiThread(() -> log.line(msg));
    }

    /**
     * Runs on a new thread and tries each base in order. The first base that answers ends the loop
     * even if it reports no update. Network, JSON or missing-versionCode errors move on to the
     * next base, and only the last error is shown after all fail.
     */
    public static void check(final Activity activity, final Log log) {
        new Thread(() -> {
            Exception lastErr = null;
            for (String base : updateBases()) {
                try {
                    // The timestamp query changes on every call so caches cannot serve an old
                    // version.json.
                    String url = base + "version.json?t=" + System.currentTimeMillis();
                    ui(activity, log, "检查更新: " + url);
                    String body = NetUtil.getText(url, 15000);
                    JSONObject info = new JSONObject(body);
                    int remote = info.getInt("versionCode");
                    String remoteName = info.optString("versionName", "?");
                    PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    // Compared as the int versionCode, matching the int read from the JSON.
                    int current = pi.versionCode;
                    ui(activity, log, "线上版本 " + remoteName + " (" + remote + "), 本机 " + current);
                    if (remote <= current) {
                        ui(activity, log, "已是最新版本");
                        return;
                    }
                    String changelog = info.optString("changelog", "");
                    // Passes the base that answered so the download tries the same host first.
                    showUpdateDialog(activity, remoteName, changelog, info, base, log);
                    return;
                } catch (Exception e) {
                    lastErr = e;
                    LogStore.add("UPDATE", "检查失败 " + base + " " + e);
                    ui(activity, log, "检查更新失败(" + base + "): " + e + ", 尝试备用地址");
                }
            }
            ui(activity, log, "检查更新失败: " + lastErr);
        }).start();
    }

    private static void showUpdateDialog(final Activity activity, final String versionName,
                                         final String changelog, final JSONObject info,
                                         final String preferredBase, final Log log) {
        // All view work happens on the UI thread because check calls this from its worker.
        activity.runOnUiThread(() -> {
            if (activity instanceof MainActivity) ((MainActivity) activity).closeOverlayForDialog();
            try {
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_update);
                Window w = dialog.getWindow();
                // A transparent window background lets the layout draw its own shape, with the
                // activity dimmed to 70% behind it.
                if (w != null) {
                    w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    WindowManager.LayoutParams lp = w.getAttributes();
                    lp.dimAmount = 0.7f;
                    w.setAttributes(lp);
                }
                TextView title = dialog.findViewById(R.id.updateTitle);
                TextView msg = dialog.findViewById(R.id.updateMsg);
                Button btnLater = dialog.findViewById(R.id.btnLater);
                Button btnUpdate = dialog.findViewById(R.id.btnInstall);
                title.setText("发现新版本 " + versionName);
                msg.setText(changelog == null || changelog.trim().isEmpty()
                        ? "建议更新到最新版本，以获得更好的播放与测速体验。" : changelog);
                // One shared listener logs which button gained focus by comparing v with
                // btnUpdate.
                View.OnFocusChangeListener fcl = (v, hasFocus) -> {
                    if (hasFocus) LogStore.add("UPDATE", "焦点 → " + (v == btnUpdate ? "下载并安装" : "稍后"));
                };
                btnLater.setOnFocusChangeListener(fcl);
                btnUpdate.setOnFocusChangeListener(fcl);
                btnLater.setOnClickListener(v -> {
                    LogStore.add("UPDATE", "用户选择稍后");
                    ui(activity, log, "已跳过本次更新");
                    dialog.dismiss();
                });
                btnUpdate.setOnClickListener(v -> {
                    LogStore.add("UPDATE", "用户选择下载并安装");
                    // A download or install already running makes the click only close the dialog.
                    if (downloading || installing) {
                        LogStore.add("UPDATE", "已有更新下载/安装在进行, 忽略重复点击");
                        dialog.dismiss();
                        return;
                    }
                    // Disabled before dismissal so a quick second press cannot reach
                    // downloadAndInstall again.
                    btnUpdate.setEnabled(false);
                    dialog.dismiss();
                    downloadAndInstall(activity, info, preferredBase, log);
                });
                dialog.setOnShowListener(d -> {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // The window width is min(640 dp, screen width − 96 px). At density 2.0,
                        // maxW is 1280: a 1920 px screen gives 1280, a 1280 px screen gives 1184.
                        int margin = 96;
                        int maxW = (int) (640 * activity.getResources().getDisplayMetrics().density);
                        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
                        window.setLayout(Math.min(maxW, screenW - margin),
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    // Focus is requested both here and right after show so the remote's default
                    // button is update once layout settles.
                    btnUpdate.requestFocus();
                });
                LogStore.add("UPDATE", "弹框展示 " + versionName);
                dialog.show();
                btnUpdate.requestFocus();
            } catch (Exception e) {
                LogStore.add("UPDATE", "弹框失败: " + e);
                ui(activity, log, "更新弹框失败: " + e);
                // Plain AlertDialog used when the custom layout fails, e.g. a missing view id
                // throws. Its positive button relies on the guard inside downloadAndInstall.
                try {
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新版本 " + versionName)
                            .setMessage(changelog == null || changelog.trim().isEmpty()
                                    ? "建议更新到最新版本。" : changelog)
                            .setPositiveButton("下载并安装", (d, w) -> downloadAndInstall(activity, info, preferredBase, log))
                            .setNegativeButton("稍后", null)
                            .show();
                } catch (Exception e2) {
                    ui(activity, log, "更新弹框失败(备用): " + e2);
                }
            }
        });
    }

    /** version.json 里的 apk 以同源 version.json 为基准解析，兼容绝对/相对、镜像路径两种写法。 */
    private static void downloadAndInstall(final Activity activity, final JSONObject info,
                                           final String preferredBase, final Log log) {
        // Checked and set on the calling UI thread before the worker starts, so a second call is
        // rejected at once.
        if (downloading || installing) {
            ui(activity, log, "已有更新下载/安装在进行");
            return;
        }
        downloading = true;
        new Thread(() -> {
            // Downloads into a separate .tmp file so update.apk only ever appears complete and
            // verified.
            File tmp = new File(activity.getCacheDir(), "update.apk.tmp");
            File apk = new File(activity.getCacheDir(), "update.apk");
            try {
                Exception lastErr = null;
                for (String base : updateBasesFrom(preferredBase)) {
                    try {
                        // Clears any partial file from a previous base before retrying.
                        tmp.delete();
                        // The apk value is resolved against the base: a relative "x.apk" becomes
                        // base plus "x.apk", while an absolute URL is used as is.
                        URL apkUrl = new URL(new URL(base), info.getString("apk"));
                        ui(activity, log, "下载: " + apkUrl);
                        HttpURLConnection c = (HttpURLConnection) apkUrl.openConnection();
                        c.setConnectTimeout(15000);
                        c.setReadTimeout(60000);
                        c.setInstanceFollowRedirects(true);
                        c.setRequestProperty("User-Agent", NetUtil.UA);
                        int code = c.getResponseCode();
                        // Any non-200 status, including one left after redirects, fails this base
                        // and moves to the next.
                        if (code != 200) throw new IOException("HTTP " + code);
                        // -1 when the server gives no length; progress reporting is then skipped
                        // entirely.
                        long total = c.getContentLength();
                        InputStream in = c.getInputStream();
                        FileOutputStream out = new FileOutputStream(tmp);
                        byte[] buf = new byte[8192];
                        long done = 0;
                        int read;
                        // Starting at -10 makes the first chunk report, then each report needs at
                        // least 10 more points. E.g. 3% is reported, then the next is at 13% or
                        // more.
                        int lastPct = -10;
                        while ((read = in.read(buf)) > 0) {
                            out.write(buf, 0, read);
                            done += read;
                            if (total > 0) {
                                int pct = (int) (done * 100 / total);
                                if (pct >= lastPct + 10) {
                                    lastPct = pct;
                                    ui(activity, log, "下载进度 " + pct + "% (" + (done / 1024) + "KB)");
                                }
                            }
                        }
                        out.close();
                        in.close();
                        ui(activity, log, "下载完成: " + tmp.length() + " 字节");

                        // Lowercased to match sha256's lowercase hex. With no hash, actual stays
                        // empty and that empty value is what Prefs stores.
                        String expected = info.optString("sha256", "").toLowerCase();
                        String actual = expected.isEmpty() ? "" : sha256(tmp);
                        if (!expected.isEmpty() && !expected.equals(actual)) {
                            throw new IOException("SHA-256 校验失败\n期望 " + expected + "\n实际 " + actual);
                        }
                        if (!expected.isEmpty()) ui(activity, log, "SHA-256 校验通过");

                        // The old update.apk is removed first because renameTo can fail when the
                        // target exists.
                        apk.delete();
                        if (!tmp.renameTo(apk)) throw new IOException("无法重命名更新包");
                        // Records the hash and version for findPendingUpdate to check on a later
                        // launch.
                        Prefs.setPendingUpdate(activity, actual, info.optInt("versionCode", 0));
                        // install must run on the UI thread because it may start activities.
                        activity.runOnUiThread(() -> install(activity, apk, log));
                        return;
                    } catch (Exception e) {
                        lastErr = e;
                        LogStore.add("UPDATE", "下载失败 " + base + " " + e);
                        ui(activity, log, "从 " + base + " 下载失败: " + e + ", 尝试备用地址");
                    }
                }
                // Every base failed, so no partial or old apk and no pending record are left
                // behind.
                tmp.delete();
                apk.delete();
                Prefs.clearPendingUpdate(activity);
                ui(activity, log, "更新失败: " + (lastErr != null ? lastErr : new IOException("没有可用的更新地址")));
            } catch (Exception e) {
                tmp.delete();
                apk.delete();
                Prefs.clearPendingUpdate(activity);
                ui(activity, log, "更新失败: " + e);
            } finally {
                // Cleared even on success; by then install has been posted, and pendingApk keeps
                // isUpdating true if permission is still needed.
                downloading = false;
            }
        }).start();
    }

    private static void install(Activity activity, File apk, Log log) {
        // Runs only on the UI thread, from downloadAndInstall, retryPending or installPending.
        if (installing) {
            LogStore.add("UPDATE", "安装已提交, 忽略重复安装");
            return;
        }
        PackageManager pm = activity.getPackageManager();
        // Without permission on API 26+, the apk is parked in pendingApk and installing stays
        // false, so retryPending can call back in later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pm.canRequestPackageInstalls()) {
            pendingApk = apk;
            ui(activity, log, "未授予安装权限, 正在打开设置; 授权后返回即可自动安装");
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception e) {
                ui(activity, log, "打开安装权限设置失败: " + e);
            }
            return;
        }
        // Set before the worker starts so repeated calls are ignored while the session is being
        // written.
        installing = true;
        ui(activity, log, "安装包 " + apk.length() + " 字节, 提交安装会话");
        new Thread(() -> {
            try {
                installViaSession(activity, apk);
                // The commit result goes to UpdateInstallActivity through the PendingIntent, so
                // nothing waits here for the outcome.
                pendingApk = null;
                ui(activity, log, "已提交系统安装会话, 请按提示确认安装");
                watchInstallUi(activity, apk, log);
            } catch (Exception e) {
                ui(activity, log, "安装会话失败: " + e + ", 改用系统安装器");
                // Any session failure, such as an IO or security error, falls back to intent-based
                // installers on the UI thread.
                activity.runOnUiThread(() -> startInstallerIntents(activity, apk, log));
            }
        }, "yj-update-install").start();
    }

    /**
     * Waits 4 s on the decor view. If the activity still has window focus, no confirmation screen
     * covered it, so installer intents are tried instead; lost focus is taken as the confirmation
     * screen showing.
     */
    private static void watchInstallUi(Activity activity, File apk, Log log) {
        activity.runOnUiThread(() -> {
            View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
            if (decor == null) return;
            decor.postDelayed(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (activity.hasWindowFocus()) {
                    LogStore.add("UPDATE", "4 秒内未出现安装确认页, 改用系统安装器");
                    startInstallerIntents(activity, apk, log);
                } else {
                    LogStore.add("UPDATE", "安装确认页已在前台");
                }
            }, 4000);
        });
    }

    /**
     * Copies the apk into a full-install session as base.apk and commits it. Any thrown exception
     * abandons the session and lets install fall back to intents.
     */
    private static void installViaSession(Activity activity, File apk) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Declaring the size up front lets the installer check free space before data arrives.
        params.setSize(apk.length());
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // 写入流须在 commit 前关闭
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int read;
                while ((read = in.read(buf)) > 0) out.write(buf, 0, read);
                session.fsync(out);
            }
            Intent intent = new Intent(activity, UpdateInstallActivity.class)
                    .setAction(UpdateInstallReceiver.ACTION_INSTALL_COMMIT)
                    .putExtra(UpdateInstallReceiver.EXTRA_SESSION_ID, sessionId);
            // Using sessionId as the request code keeps PendingIntents of different sessions
            // distinct. FLAG_MUTABLE lets the installer add its status extras.
            PendingIntent pi = PendingIntent.getActivity(activity, sessionId, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(pi.getIntentSender());
        } catch (Exception e) {
            // The failed session is abandoned so it holds no staged data.
            installer.abandonSession(sessionId);
            throw e;
        }
    }

    private static void startInstallerIntents(Activity activity, File apk, Log log) {
        // Intents give no result callback, so installing is released here and a later attempt is
        // allowed.
        installing = false;
        Uri uri;
        try {
            // The authority is the package name plus ".fileprovider" and must match the manifest
            // provider, or the URI call throws and installation stops.
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        } catch (Exception e) {
            ui(activity, log, "无法生成安装包 URI: " + e);
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, "application/vnd.android.package-archive");
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // ClipData carries the URI so the read grant also applies on releases that take grants
        // from the clip.
        view.setClipData(ClipData.newRawUri("apk", uri));
        // Logs the resolving installer's class name, or a marker when nothing resolves.
        LogStore.add("UPDATE", "ACTION_VIEW 安装器=" + (activity.getPackageManager().resolveActivity(view, 0) == null
                ? "无" : activity.getPackageManager().resolveActivity(view, 0).activityInfo.name));
        try {
            // Cleared before launching so a later retryPending cannot reinstall the same file.
            pendingApk = null;
            activity.startActivity(view);
            ui(activity, log, "已拉起系统安装器, 请按提示确认安装");
            return;
        } catch (ActivityNotFoundException e) {
            LogStore.add("UPDATE", "ACTION_VIEW 不可用: " + e);
        } catch (Exception e) {
            LogStore.add("UPDATE", "ACTION_VIEW 失败: " + e);
        }
        // Reached only when ACTION_VIEW threw; tries the older dedicated install action with the
        // same URI and grants.
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setClipData(ClipData.newRawUri("apk", uri));
        try {
            pendingApk = null;
            activity.startActivity(install);
            ui(activity, log, "已拉起安装器 (ACTION_INSTALL_PACKAGE)");
        } catch (Exception e) {
            ui(activity, log, "无法拉起安装器: " + e);
        }
    }

    /**
     * Streams the file in 8 KB chunks and returns 64 lowercase hex characters, each byte masked
     * with 0xff so negative bytes format as two digits.
     */
    public static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(f);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        in.close();
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
