/*
 * One saved SMB share: where it is, which folder to start in, and the account to log in with.
 * Media on it is addressed as smb://<id>/<encoded path>, so a playback screen can find the share
 * again in LanStore by the URI's authority and read the file path back from the URI's path.
 */
package com.lanronia.tv;

import android.net.Uri;

/** 局域网 SMB 共享服务器配置。 */
public final class LanServer {
    /** Given by LanStore.saveServer on first save; empty until then. */
    public String id = "";
    public String name = "";
    public String type = "smb";
    public String host = "";
    public int port = 445;
    public String share = "";
    public String basePath = "";
    public String user = "";
    public String domain = "";
    public String password = "";

    /** The given name, or host/share when none was given. */
    public String displayName() {
        return name == null || name.trim().isEmpty() ? host + "/" + share : name.trim();
    }

    /** Each path segment is percent-encoded, so spaces, '#' and '?' in names survive Uri.getPath. */
    public String mediaUri(String path) {
        StringBuilder sb = new StringBuilder("smb://").append(id);
        for (String segment : LanUtil.normalizePath(path).split("/")) {
            if (!segment.isEmpty()) sb.append('/').append(Uri.encode(segment));
        }
        return sb.toString();
    }
}
