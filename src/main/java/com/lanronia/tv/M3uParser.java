/*
 * Turns an M3U channel list into LanChannel entries. It strips a BOM, normalizes line endings, and
 * carries the name and group from #EXTINF and #EXTGRP onto the next URL line, resolving that URL
 * against baseUrl. Repeated URLs are skipped and the list stops at 500 channels. looksLikeHls
 * separately spots HLS media or master playlist tags, so callers can tell a stream from a channel
 * list.
 */
package com.lanronia.tv;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses M3U8/M3U channel sources (LAN playlist import). */
public final class M3uParser {
    /**
     * Matches key="value" pairs; a value cannot contain a double quote.
     */
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z0-9_-]+)=\"([^\"]*)\"");

    private M3uParser() {}

    public static boolean looksLikeHls(String text) {
        return text != null && (text.contains("#EXT-X-STREAM-INF")
                || text.contains("#EXT-X-TARGETDURATION")
                || text.contains("#EXT-X-MEDIA-SEQUENCE"));
    }

    public static List<LanChannel> parse(String body, String baseUrl) {
        List<LanChannel> out = new ArrayList<>();
        if (body == null || body.isEmpty()) return out;
        if (body.startsWith("\uFEFF")) body = body.substring(1);
        body = body.replace("\r\n", "\n").replace('\r', '\n');
        String[] lines = body.split("\n");
        Set<String> seen = new HashSet<>();
        String pendingName = null;
        String pendingGroup = "";
        boolean pendingTitled = false;
        // Unlike pendingGroup, which resets after each channel, the #EXTGRP group stays in force
        // until the next #EXTGRP line.
        String extgrp = "";
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF")) {
                pendingName = displayName(line);
                String groupTitle = attr(line, "group-title");
                // A group-title attribute wins over the current #EXTGRP group.
                pendingGroup = groupTitle.isEmpty() ? extgrp : groupTitle;
                pendingTitled = !groupTitle.isEmpty();
                continue;
            }
            if (line.startsWith("#EXTGRP:")) {
                extgrp = line.substring(8).trim();
                // Placed after #EXTINF, the usual order, it names that channel's group too.
                if (pendingName != null && !pendingTitled) pendingGroup = extgrp;
                continue;
            }
            if (line.startsWith("#")) continue;
            String url = resolve(baseUrl, line);
            // seen.add returns false for a URL already taken, so only the first occurrence becomes
            // a channel.
            if (url == null || url.isEmpty() || !seen.add(url)) continue;
            String name = pendingName;
            if (name == null || name.isEmpty()) name = guessName(url);
            out.add(new LanChannel(name, url, pendingGroup));
            pendingName = null;
            pendingGroup = "";
            if (out.size() >= 500) break;
        }
        return out;
    }

    /**
     * Prefers tvg-name; otherwise uses the text after the first comma outside quotes, e.g.
     * #EXTINF:-1 tvg-id="a,b",News gives "News".
     */
    private static String displayName(String extinfLine) {
        String tvgName = attr(extinfLine, "tvg-name");
        if (!tvgName.isEmpty()) return tvgName;
        int comma = commaOutsideQuotes(extinfLine);
        if (comma >= 0 && comma + 1 < extinfLine.length()) {
            return extinfLine.substring(comma + 1).trim();
        }
        return "";
    }

    private static String attr(String infLine, String key) {
        Matcher m = ATTR.matcher(infLine);
        while (m.find()) {
            if (key.equalsIgnoreCase(m.group(1))) return m.group(2).trim();
        }
        return "";
    }

    /**
     * Each quote flips the state; there is no escape handling.
     */
    private static int commaOutsideQuotes(String s) {
        boolean inQuote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') inQuote = !inQuote;
            else if (c == ',' && !inQuote) return i;
        }
        return -1;
    }

    private static String resolve(String baseUrl, String ref) {
        String r = ref.trim();
        String lower = r.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")
                || lower.startsWith("rtsp://") || lower.startsWith("rtmp://")
                || lower.startsWith("udp://") || lower.startsWith("rtp://")
                || lower.startsWith("smb://") || lower.startsWith("file://")) {
            return r;
        }
        try {
            if (baseUrl != null && !baseUrl.isEmpty()) {
                return new URL(new URL(baseUrl), r).toString();
            }
        } catch (Exception ignored) {}
        return r;
    }

    private static String guessName(String url) {
        try {
            String path = new URL(url).getPath();
            int slash = path.lastIndexOf('/');
            if (slash >= 0) path = path.substring(slash + 1);
            if (!path.isEmpty()) return path;
        } catch (Exception ignored) {}
        return url;
    }
}
