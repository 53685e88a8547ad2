/*
 * Network helpers for the phone pages (QR codes): an unguessable token for the page URL and
 * cookie, and the TV's LAN IPv4 address that the phone can reach. The address is taken from the
 * up, non-loopback interfaces, a Wi-Fi (wlan) or Ethernet (eth) one first.
 */
package com.lanronia.tv;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;

public final class CastNet {
    private CastNet() {}

    private static final SecureRandom RANDOM = new SecureRandom();

    /** 128 random bits as 32 hex digits: safe in a URL path and in a cookie. */
    public static String randomToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder(32);
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
        return sb.toString();
    }

    /** 电视的局域网 IPv4；没有网络时返回 null。 */
    public static String localIpv4(Context context) {
        String other = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                String name = nif.getName().toLowerCase(Locale.US);
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress() || a.isLinkLocalAddress()) continue;
                    if (name.startsWith("wlan") || name.startsWith("eth")) return a.getHostAddress();
                    if (other == null) other = a.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return other;
    }
}
