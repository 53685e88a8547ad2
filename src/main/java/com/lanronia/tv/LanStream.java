/*
 * One saved stream address or M3U channel list. url is the address to play or fetch; text holds
 * a list pasted on the phone instead of (or as well as) a url; kind is what the phone page chose
 * ("auto" lets the address decide).
 */
package com.lanronia.tv;

import android.net.Uri;

/** 局域网串流地址或 M3U 频道列表。 */
public final class LanStream {
    /** Given by LanStore.saveStream on first save; empty until then. */
    public String id = "";
    public String name = "";
    public String url = "";
    public String kind = "auto";
    public String text = "";

    /**
     * True for an M3U channel list, false for a single stream (HLS .m3u8 included): pasted text
     * that is not an HLS manifest, kind "m3u", or under "auto" a url ending in .m3u.
     */
    public boolean isPlaylist() {
        if (text != null && !text.trim().isEmpty()) return !M3uParser.looksLikeHls(text);
        if ("m3u".equals(kind)) return true;
        return "auto".equals(kind) && "m3u".equals(LanUtil.extension(Uri.parse(url).getPath()));
    }
}
