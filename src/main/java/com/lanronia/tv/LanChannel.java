/*
 * Holds one channel entry; a null or blank name becomes the URL, and a null group becomes empty.
 */
package com.lanronia.tv;

/** M3U 频道列表中的一个条目。 */
public final class LanChannel {
    public final String name;
    public final String url;
    public final String group;

    public LanChannel(String name, String url, String group) {
        this.name = name == null || name.trim().isEmpty() ? url : name.trim();
        this.url = url;
        this.group = group == null ? "" : group;
    }
}
