/*
 * One live channel as the menu, Prefs and the players see it. A CCTV channel carries the live pid
 * and channel id that LiveProxy.start resolves; a Phoenix channel carries the live_id that
 * Phoenix.live and Phoenix.liveHd request. A Phoenix id ending in "720" is the HD variant of the
 * channel without that suffix, which Prefs.canonical maps back.
 */
package com.lanronia.tv;

/** 频道：央视（pid + 频道号）或凤凰（live_id）。 */
public final class Channel {
    public enum Category { CCTV, PHOENIX }

    public final String id;
    public final String name;
    public final Category category;
    /** CCTV live pid and channel id for LiveProxy; null for Phoenix. */
    public final String pid;
    public final String channel;
    /** Phoenix live_id; null for CCTV. */
    public final String liveId;

    private Channel(String id, String name, Category category, String pid, String channel, String liveId) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.pid = pid;
        this.channel = channel;
        this.liveId = liveId;
    }

    static Channel cctv(String id, String name, String pid, String channel) {
        return new Channel(id, name, Category.CCTV, pid, channel, null);
    }

    static Channel phoenix(String id, String name, String liveId) {
        return new Channel(id, name, Category.PHOENIX, null, null, liveId);
    }

    public boolean isPhoenixHd() {
        return category == Category.PHOENIX && id.endsWith("720");
    }
}
