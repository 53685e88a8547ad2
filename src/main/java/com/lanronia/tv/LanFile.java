/*
 * One entry of an SMB directory listing: its name, its path from the share root, whether it is a
 * folder, its size in bytes (-1 for folders) and its last write time in epoch milliseconds.
 */
package com.lanronia.tv;

/** SMB 目录中的一项。 */
public final class LanFile {
    public final String name;
    public final String path;
    public final boolean directory;
    public final long size;
    public final long modifiedMs;

    public LanFile(String name, String path, boolean directory, long size, long modifiedMs) {
        this.name = name;
        this.path = path;
        this.directory = directory;
        this.size = size;
        this.modifiedMs = modifiedMs;
    }
}
