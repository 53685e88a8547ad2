/*
 * Turns a package-install status broadcast into one log entry under the UPDATE tag, and decides
 * whether UpdateManager's installing state ends. onReceive and any direct caller go through the
 * same static handle path, so the result logic lives in one place. The session id and status
 * default to -1 when their extras are absent, so a missing status falls into the default branch.
 */
package com.lanronia.tv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives the PackageInstaller commit callback ({@link #ACTION_INSTALL_COMMIT}).
 * Logs the outcome, opens the system confirm page when one is requested, and
 * clears the installing state unless a confirm page is still pending.
 */
public final class UpdateInstallReceiver extends BroadcastReceiver {

    /**
     * Action the commit callback intent is expected to carry; handle itself never checks the
     * action.
     */
    static final String ACTION_INSTALL_COMMIT = "com.lanronia.tv.action.INSTALL_COMMIT";
    /**
     * Read back only for the log line; -1 is logged when it is missing.
     */
    static final String EXTRA_SESSION_ID = "session_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        handle(context, intent);
    }

    /**
     * Package-visible so a result intent can be fed in without a broadcast; a null intent is
     * ignored and leaves the installing state untouched.
     */
    static void handle(Context context, Intent intent) {
        if (intent == null) return;
        int sessionId = intent.getIntExtra(EXTRA_SESSION_ID, -1);
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String label;
        boolean confirmOpened = false;
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                label = "安装成功，重启后生效";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                label = "安装冲突（签名或版本不同）";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                label = "存储空间不足";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                label = "安装包与系统不兼容";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                label = "安装包无效";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                label = "安装被系统阻止";
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                label = "安装被取消";
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                // For a pending user action the platform supplies the confirm activity intent
                // under EXTRA_INTENT.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // Starting an activity from a non-Activity context, such as a receiver's,
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    if (!(context instanceof Activity)) confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A launch failure is caught into the label so logging still runs; the
                    // installing state is kept only once the confirm page is opened.
                    try {
                        context.startActivity(confirm);
                        confirmOpened = true;
                        label = "正在打开安装确认页";
                    } catch (Exception e) {
                        label = "无法打开确认页: " + e;
                    }
                } else {
                    label = "系统未返回安装确认页";
                }
                break;
            }
            default:
                label = "安装结果未知 (" + status + ")";
                break;
        }
        // The status message is appended only when non-empty, e.g. a conflict with a message logs
        // the conflict label, a colon, then that message.
        LogStore.add("UPDATE", "安装会话 #" + sessionId + " " + (message != null && !message.isEmpty() ? label + ": " + message : label));
        // Only an opened confirm page keeps the flag; every other outcome clears it.
        if (!confirmOpened) {
            UpdateManager.clearInstalling();
        }
    }
}
