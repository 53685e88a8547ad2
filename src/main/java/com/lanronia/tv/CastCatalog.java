/*
 * The episode catalog CastExtractor reads from a player page: groups (play lines), each with its
 * episodes in number order, and which group and episode the page itself is. currentGroup and
 * currentEpisode are indexes, -1 while none is chosen. A group's firstPos / firstOnePos are the
 * page offsets of its first link and of its episode-1 link, Integer.MAX_VALUE until one is seen,
 * which the group sort relies on.
 */
package com.lanronia.tv;

import java.util.ArrayList;
import java.util.List;

/** 投屏选集：线路与剧集。 */
public final class CastCatalog {
    public final String title;
    public final List<Group> groups = new ArrayList<>();
    public int currentGroup = -1;
    public int currentEpisode = -1;

    public CastCatalog(String title) {
        this.title = title;
    }

    /** The page's own episode, or null when no group or episode is chosen. */
    public Episode currentEpisode() {
        if (currentGroup < 0 || currentGroup >= groups.size()) return null;
        List<Episode> episodes = groups.get(currentGroup).episodes;
        return currentEpisode < 0 || currentEpisode >= episodes.size() ? null : episodes.get(currentEpisode);
    }

    /** One play line: its flag as key, a shown name, its episodes. */
    public static final class Group {
        public final String key;
        public String name;
        public final List<Episode> episodes = new ArrayList<>();
        public int firstPos = Integer.MAX_VALUE;
        public int firstOnePos = Integer.MAX_VALUE;

        public Group(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    /** One episode: its label, its page address and its number in the line. */
    public static final class Episode {
        public String name;
        public final String url;
        public final int number;

        public Episode(String name, String url, int number) {
            this.name = name;
            this.url = url;
            this.number = number;
        }
    }
}
