/*
 * The CCTV live hosts (*.ysp.cctv.cn) in the order they are tried: the mobile live host first,
 * then its backup. LiveProxy walks this list after the resolved host, and CctvCdn and
 * RetryDataSource rotate through it.
 */
package com.lanronia.tv;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class CctvHostList {
    private static final List<String> HOSTS = Collections.unmodifiableList(Arrays.asList(
            "mobilelive.ysp.cctv.cn", "bkmobilelive.ysp.cctv.cn"));

    private CctvHostList() {}

    static List<String> hosts() {
        return HOSTS;
    }
}
