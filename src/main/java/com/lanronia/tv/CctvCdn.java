/*
 * Keeps the most recently successful host as a process-wide sticky choice for five minutes. It
 * only accepts hosts that end with the suffix and also appear in CctvHostList.hosts(). rotate()
 * steps forward through that same list, wrapping past its end.
 */
package com.lanronia.tv;

import java.util.List;

/**
 * CCTV 直播源多节点切换（仅 {@code *.ysp.cctv.cn}）。
 *
 * <p>记住最近一次成功的节点，在有效期内优先复用。</p>
 */
final class CctvCdn {
    private static final String SUFFIX = ".ysp.cctv.cn";
    private static final long STICKY_MS = 5 * 60 * 1000;

    private static volatile String sticky;
    private static volatile long stickyAt;

    private CctvCdn() {}

    static boolean matches(String host) {
        return host != null && host.endsWith(SUFFIX);
    }

    static String sticky() {
        String s = sticky;
        // The sticky host is dropped if it has left the current host list or is at least five
        // minutes old.
        if (s == null || !CctvHostList.hosts().contains(s)) return null;
        if (System.currentTimeMillis() - stickyAt >= STICKY_MS) return null;
        return s;
    }

    static void ok(String host) {
        if (!matches(host) || !CctvHostList.hosts().contains(host)) return;
        sticky = host;
        stickyAt = System.currentTimeMillis();
    }

    /**
     * 返回节点表中向后第 step 个 host；非 CCTV 节点、step 不大于 0 或不在表中时原样返回。
     */
    static String rotate(String host, int step) {
        if (!matches(host) || step <= 0) return host;
        List<String> all = CctvHostList.hosts();
        int i = all.indexOf(host);
        if (i < 0) return host;
        // Wraps with modulo: in a 3-entry list, index 2 with step 2 gives index 1.
        return all.get((i + step) % all.size());
    }
}
