/*
 * Describes one candidate stream. The URL, type, live flag, title, page URL and request headers
 * are fixed at construction, while the episode name and catalog can be set later. A null title
 * becomes "" and null headers become an empty map, so callers can use them without checks.
 */
package com.lanronia.tv;

import java.util.Collections;
import java.util.Map;

/** 候选播放流。 */
public final class CastSource {
    public final String url;
    /** hls、flv、mp4 或其他类型 */
    public final String kind;
    public final boolean live;
    /** 媒体标题，可能为空串 */
    public final String title;
    /** 播放页 URL */
    public final String pageUrl;
    /** 起播时携带的 HTTP 请求头 */
    public final Map<String, String> headers;
    /** 集名 */
    public String episodeName;
    public CastCatalog catalog;

    public CastSource(String url, String kind, boolean live, String title,
                      String pageUrl, Map<String, String> headers) {
        this.url = url;
        this.kind = kind;
        this.live = live;
        this.title = title == null ? "" : title;
        this.pageUrl = pageUrl;
        this.headers = headers == null ? Collections.emptyMap() : headers;
    }

    public String kindLabel() {
        // An HLS source is labelled live or on-demand from the live flag. An unrecognised kind is
        // shown as is, and a null kind becomes "未知".
        if ("hls".equals(kind)) return live ? "HLS 直播" : "HLS 点播";
        if ("flv".equals(kind)) return "FLV";
        if ("mp4".equals(kind)) return "MP4";
        return kind == null ? "未知" : kind;
    }

    /** 显示标题：标题中未含集名时带上集名。 */
    public String displayTitle() {
        // Example: title "Show" with episode "Ep 3" gives "Show · Ep 3". Title "Show Ep 3" stays
        // unchanged, and an empty title gives just "Ep 3".
        if (episodeName == null || episodeName.isEmpty()
                || title.contains(episodeName)) return title;
        return title.isEmpty() ? episodeName : title + " · " + episodeName;
    }
}
