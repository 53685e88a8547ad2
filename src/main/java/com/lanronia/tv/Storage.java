/*
 * Measures and clears the app's own cache space. It sums sizes recursively for the internal and
 * external cache directories, reads the installed APK size, and offers a full cache wipe that
 * reports bytes freed and entries deleted. A startup sweep also removes old top-level cache files.
 * dirBytes and the private delete/deleteChildren pair walk the same tree shape, and fmt renders
 * byte counts for display.
 */
package com.lanronia.tv;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * 本地存储统计与清理（应用空间统计 + 自动清理旧缓存）。
 *
 * <p>只管 App 自己的目录：{@code getCacheDir()} 及其外部镜像
 * {@code getExternalCacheDir()}。
 */
public final class Storage {
  private Storage() {
  }

  /** 目录总字节数（递归）。无权限/不存在返回 0。 */
  public static long dirBytes(File dir) {
    if (dir == null || !dir.exists()) return 0;
    if (dir.isFile()) return dir.length();
    long sum = 0;
    File[] kids = dir.listFiles();
    if (kids == null) return 0;
    for (File k : kids) sum += dirBytes(k);
    return sum;
  }

  /** getCacheDir() + 其外部镜像（null 安全，自动 catch 异常）。 */
  public static long cacheBytes(Context c) {
    long sum = dirBytes(c.getCacheDir());
    try {
      // The external cache can be absent or throw; either way the internal total is still
      // returned.
      sum += dirBytes(c.getExternalCacheDir());
    } catch (Throwable ignored) {
    }
    return sum;
  }

  /** 当前安装 APK 文件大小（或 0）。 */
  public static long apkBytes(Context c) {
    try {
      String src = c.getApplicationInfo().sourceDir;
      return src == null ? 0 : new File(src).length();
    } catch (Throwable t) {
      return 0;
    }
  }

  /** 清空缓存目录，返回释放字节数与删除文件数。 */
  public static CleanResult cleanCache(Context c) {
    // A single-element array lets the recursive helpers share one running counter. It counts
    // removed directories as well as files.
    int[] count = new int[1];
    long freed = 0;
    freed += deleteChildren(c.getCacheDir(), count);
    try {
      freed += deleteChildren(c.getExternalCacheDir(), count);
    } catch (Throwable ignored) {
    }
    return new CleanResult(freed, count[0]);
  }

  /** 启动自动清理：超过 {@code maxAgeMs} 毫秒没改动的旧缓存文件一律删除（update.apk 除外）。 */
  public static void cleanStaleCache(Context c, long maxAgeMs) {
    File d = c.getCacheDir();
    if (d == null) return;
    File[] kids = d.listFiles();
    if (kids == null) return;
    long now = System.currentTimeMillis();
    int[] count = new int[1];
    long freed = 0;
    for (File k : kids) {
      // Only plain files directly inside the internal cache are considered; subdirectories and the
      // external cache are left alone.
      if (!k.isFile()) continue;
      if (now - k.lastModified() > maxAgeMs && !"update.apk".equals(k.getName())) {
        freed += delete(k, count);
      }
    }
    if (count[0] > 0) {
      LogStore.add("SYS", "启动清理旧缓存 " + fmt(freed) + " / " + count[0] + " 个文件");
    }
  }

  public static String fmt(long b) {
    // For example, 1572864 bytes gives "1.5 MB", 1536 gives "2 KB" because KB is rounded to whole
    // units, and 1023 stays "1023 B".
    if (b >= 1024 * 1024) return String.format(Locale.US, "%.1f MB", b / 1048576.0);
    if (b >= 1024) return String.format(Locale.US, "%.0f KB", b / 1024.0);
    return b + " B";
  }

  // ---------- 内部 ----------

  private static long deleteChildren(File dir, int[] count) {
    if (dir == null || !dir.isDirectory()) return 0;
    File[] kids = dir.listFiles();
    if (kids == null) return 0;
    long sum = 0;
    for (File k : kids) sum += delete(k, count);
    return sum;
  }

  /** 递归删除（目录先递归再删本身），返回释放字节数，并累加文件计数。 */
  private static long delete(File f, int[] count) {
    if (f.isDirectory()) {
      long sum = deleteChildren(f, count);
      // A removed directory adds to the count but not to freed bytes, since its own length is
      // never summed.
      if (f.delete()) count[0]++;
      return sum;
    }
    long len = f.length();
    // The length is read before deletion. A file that fails to delete adds nothing to either bytes
    // or count.
    if (f.delete()) {
      count[0]++;
      return len;
    }
    return 0;
  }

  public static final class CleanResult {
    public final long freedBytes;
    public final int deletedFiles;

    CleanResult(long freedBytes, int deletedFiles) {
      this.freedBytes = freedBytes;
      this.deletedFiles = deletedFiles;
    }
  }
}
