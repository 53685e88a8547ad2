/*
 * The fixed channel list, in menu order. Only channels whose ids and keys the app knows are
 * listed: cctv1 with LiveProxy's default pid and channel id, and the Phoenix Chinese channel with
 * its 720p variant (their live_id is the channel id, see the README).
 */
package com.lanronia.tv;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Channels {
    public static final List<Channel> ALL = Collections.unmodifiableList(Arrays.asList(
            Channel.cctv("cctv1", "CCTV-1 综合", "600001859", "2024078201"),
            Channel.phoenix("fhzw", "凤凰中文", "fhzw"),
            Channel.phoenix("fhzw720", "凤凰中文 720P", "fhzw720")));

    private Channels() { }

    /** Null when the id is unknown. */
    public static Channel byId(String id) {
        for (Channel c : ALL) if (c.id.equals(id)) return c;
        return null;
    }

    public static Channel first(Channel.Category category) {
        for (Channel c : ALL) if (c.category == category) return c;
        return null;
    }
}
