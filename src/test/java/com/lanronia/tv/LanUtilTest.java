/*
 * Plain JUnit checks of LanUtil's static helpers: share-relative path handling, natural name
 * order, private-host detection and the choice of playback kind.
 */
package com.lanronia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LanUtilTest {
    @Test
    public void pathsAreShareRelativeWithEmptyRoot() {
        // null and a lone backslash both become the empty root; backslashes turn into slashes, and
        // leading and trailing separators are dropped.
        assertEquals("", LanUtil.normalizePath(null));
        assertEquals("", LanUtil.normalizePath("\\"));
        assertEquals("Movies/Kids", LanUtil.normalizePath("\\Movies\\Kids\\"));
        assertEquals("Movies/a.mp4", LanUtil.child("/Movies/", "a.mp4"));
        assertEquals("a.mp4", LanUtil.child("", "a.mp4"));
        assertEquals("Movies", LanUtil.parent("Movies/Kids"));
        assertEquals("", LanUtil.parent("Movies"));
        assertEquals("", LanUtil.parent(""));
    }

    @Test
    public void naturalOrderComparesNumbersByValue() {
        List<String> names = new ArrayList<>(Arrays.asList("ep10.mp4", "EP2.mp4", "ep1.mp4", "ep02b.mp4", "a.mp4"));
        names.sort(LanUtil.NATURAL);
        // Numbers compare by value and letters ignore case: ep1 < EP2, then ep02b (also 2, with a
        // trailing b), then ep10 (10 > 2).
        assertEquals(Arrays.asList("a.mp4", "ep1.mp4", "EP2.mp4", "ep02b.mp4", "ep10.mp4"), names);
    }

    @Test
    public void privateHostAcceptsLanAndLoopbackButNotPublicLiterals() {
        // Private ranges, loopback, localhost, dotless names, .local names and a unique-local IPv6
        // literal all count as private.
        for (String h : new String[]{"192.168.1.10", "10.0.0.5", "172.16.3.4", "127.0.0.1", "localhost", "nas", "nas.local", "[fd00::1]"}) {
            assertTrue(h, LanUtil.isPrivateHost(h));
        }
        // 172.32 lies just past the 172.16–172.31 block, 2001:db8:: is not a private range, and
        // empty and null are refused.
        for (String h : new String[]{"8.8.8.8", "172.32.0.1", "[2001:db8::1]", "", null}) {
            assertFalse(String.valueOf(h), LanUtil.isPrivateHost(h));
        }
    }

    @Test
    public void playbackKindIsRtspOnlyWhenAskedOrAutoWithRtspUri() {
        // An explicit rtsp kind wins even over an http URI; auto picks rtsp from the scheme,
        // ignoring case; any other explicit kind wins over an rtsp URI.
        assertEquals("rtsp", LanUtil.playbackKind("http://cam/x", "rtsp"));
        assertEquals("rtsp", LanUtil.playbackKind("RTSP://cam/x", "auto"));
        assertFalse("rtsp".equals(LanUtil.playbackKind("http://cam/x", "auto")));
        assertFalse("rtsp".equals(LanUtil.playbackKind("rtsp://cam/x", "hls")));
    }
}
