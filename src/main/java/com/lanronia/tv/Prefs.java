/*
 * Stores the app's small persisted settings in one private SharedPreferences file: last channel
 * and quality, a Phoenix token, two boolean switches, a staged update's SHA and version code,
 * per-key subtitle offsets and a recents list. Every accessor opens the file through the
 * application context, so all callers share one store, and writes use apply(), which saves
 * asynchronously. Quality values pass through Quality.normalize on both read and write, and
 * channel ids are resolved through Channels. The recents list is a single comma-separated string
 * of "id|quality" pairs that recent() parses and remember() rebuilds.
 */
package com.lanronia.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Persisted last channel, quality, Phoenix token, and recents. */
public final class Prefs {
    private static final String FILE = "yjtv";
    private static final String KEY_CHANNEL = "last_channel";
    private static final String KEY_QUALITY = "last_quality";
    private static final String KEY_PHOENIX_TOKEN = "phoenix_token";
    private static final String KEY_RECENT = "recent_channels";
    /**
     * Prefix only; the stored name is this prefix followed by key.hashCode(), so the key text
     * itself is never saved.
     */
    private static final String KEY_SUBTITLE_OFFSET = "sub_offset_";
    private static final String KEY_DETAILED_SAMPLING = "detailed_sampling";
    private static final String KEY_STARTUP_INSTALL = "startup_install_update";

    private Prefs() { }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String channelId(Context context) {
        // Falls back to "cctv1" when nothing has been saved.
        return prefs(context).getString(KEY_CHANNEL, "cctv1");
    }

    public static Channel channel(Context context) {
        Channel channel = Channels.byId(channelId(context));
        // A saved id that no longer matches any channel falls back to the first CCTV channel.
        return channel == null ? Channels.first(Channel.Category.CCTV) : channel;
    }

    public static void setChannel(Context context, Channel channel) {
        // A null channel is ignored; only its id is stored.
        if (channel != null) prefs(context).edit().putString(KEY_CHANNEL, channel.id).apply();
    }

    public static String quality(Context context) {
        // Normalizing on read makes an unknown stored value come back as Quality.DEFAULT.
        return Quality.normalize(prefs(context).getString(KEY_QUALITY, Quality.DEFAULT));
    }

    public static void setQuality(Context context, String quality) {
        prefs(context).edit().putString(KEY_QUALITY, Quality.normalize(quality)).apply();
    }

    public static String phoenixToken(Context context) {
        String value = prefs(context).getString(KEY_PHOENIX_TOKEN, "");
        return value == null ? "" : value;
    }

    public static void setPhoenixToken(Context context, String value) {
        prefs(context).edit().putString(KEY_PHOENIX_TOKEN, value == null ? "" : value).apply();
    }

    public static boolean detailedSampling(Context context) {
        return prefs(context).getBoolean(KEY_DETAILED_SAMPLING, false);
    }

    public static void setDetailedSampling(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_DETAILED_SAMPLING, enabled).apply();
    }

    public static boolean startupInstallUpdate(Context context) {
        // Defaults to true, unlike detailedSampling.
        return prefs(context).getBoolean(KEY_STARTUP_INSTALL, true);
    }

    public static void setStartupInstallUpdate(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_STARTUP_INSTALL, enabled).apply();
    }

    // SHA and version code of a staged update that is still waiting to be installed.
    private static final String KEY_PENDING_SHA = "pending_update_sha";
    private static final String KEY_PENDING_CODE = "pending_update_code";

    static void setPendingUpdate(Context context, String sha, int code) {
        // A null SHA is stored as "", so pendingUpdateSha returns "" and pendingUpdateCode 0 both
        // when nothing was staged and after clearPendingUpdate.
        prefs(context).edit().putString(KEY_PENDING_SHA, sha == null ? "" : sha)
                .putInt(KEY_PENDING_CODE, code).apply();
    }

    static String pendingUpdateSha(Context context) {
        String v = prefs(context).getString(KEY_PENDING_SHA, "");
        return v == null ? "" : v;
    }

    static int pendingUpdateCode(Context context) {
        return prefs(context).getInt(KEY_PENDING_CODE, 0);
    }

    static void clearPendingUpdate(Context context) {
        prefs(context).edit().remove(KEY_PENDING_SHA).remove(KEY_PENDING_CODE).apply();
    }

    public static long subtitleOffsetMs(Context context, String key) {
        // A null or empty key reads as 0, and the setter ignores it, so no offset is ever stored
        // for it.
        if (key == null || key.isEmpty()) return 0;
        return prefs(context).getLong(KEY_SUBTITLE_OFFSET + key.hashCode(), 0);
    }

    public static void setSubtitleOffsetMs(Context context, String key, long offsetMs) {
        if (key == null || key.isEmpty()) return;
        prefs(context).edit().putLong(KEY_SUBTITLE_OFFSET + key.hashCode(), offsetMs).apply();
    }

    /** Maps a Phoenix "…720" channel to its base channel when that exists. */
    private static Channel canonical(Channel channel) {
        // For example a Phoenix HD id "abc720" is looked up as "abc"; if no such channel exists
        // the original channel is returned.
        if (channel != null && channel.isPhoenixHd() && channel.id.endsWith("720")) {
            Channel base = Channels.byId(channel.id.substring(0, channel.id.length() - 3));
            if (base != null) return base;
        }
        return channel;
    }

    public static final class RecentItem {
        public final Channel channel;
        public final String quality;
        RecentItem(Channel channel, String quality) {
            this.channel = channel;
            this.quality = quality;
        }
    }

    /** Recently played channels, newest first, without duplicates. */
    public static List<RecentItem> recent(Context context) {
        List<RecentItem> result = new ArrayList<>();
        String raw = prefs(context).getString(KEY_RECENT, "");
        if (raw == null || raw.isEmpty()) return result;
        // Entries without exactly one "|" and ids that Channels no longer knows are skipped
        // silently.
        for (String part : raw.split(",")) {
            String[] pair = part.split("\\|");
            if (pair.length != 2) continue;
            // Canonicalizing merges a "…720" entry with its base channel, and because the list is
            // stored newest first the first occurrence wins.
            Channel channel = canonical(Channels.byId(pair[0]));
            if (channel == null) continue;
            boolean duplicate = false;
            Iterator<RecentItem> iterator = result.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().channel.id.equals(channel.id)) {
                    duplicate = true;
                    break;
                }
            }
            // Stored quality is normalized, so an unknown code reads back as the default.
            if (!duplicate) result.add(new RecentItem(channel, Quality.normalize(pair[1])));
        }
        return result;
    }

    /** Puts the channel first in the recents list, keeping at most five entries. */
    public static void remember(Context context, Channel channel, String quality) {
        if (channel == null) return;
        // Canonicalizing before the duplicate check keeps both variants of one channel from taking
        // two slots.
        channel = canonical(channel);
        List<RecentItem> existing = recent(context);
        StringBuilder value = new StringBuilder();
        value.append(channel.id).append('|').append(Quality.normalize(quality));
        // kept already counts the new entry, so at most four older ones follow: with existing
        // A,B,C,D,E and C remembered, the string becomes C,A,B,D,E.
        int kept = 1;
        for (RecentItem item : existing) {
            // Skipping the same channel moves it to the front instead of listing it twice.
            if (item.channel.id.equals(channel.id)) continue;
            if (kept >= 5) break;
            // item.quality was already normalized by recent().
            value.append(',').append(item.channel.id).append('|').append(item.quality);
            kept++;
        }
        prefs(context).edit().putString(KEY_RECENT, value.toString()).apply();
    }
}
