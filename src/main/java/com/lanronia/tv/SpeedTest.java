/*
 * Measures download throughput from a list of benchmark mirrors, the site's own test file and live
 * stream segments, then turns the best available figure into a playback-quality verdict. run
 * drives that sequence and gathers one report line per source in a shared StringBuilder. measure
 * handles a single URL with retries and appends its own success or failure line. Every result is
 * also logged under the SPEED tag.
 */
package com.lanronia.tv;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class SpeedTest {
  private SpeedTest() {
  }

  private static final String SITE = "https://tv.speedhost.example/speedtest.bin";
  private static final String SITE_FALLBACK = "https://www.speedhost.example/tv/speedtest.bin";
  /**
   * The entries are tried in order, and only the first one that yields a positive speed is
   * recorded; the rest are skipped. The first entry also serves the warm-up fetch.
   */
  private static final String[][] BENCH = {
    {"网易镜像", "https://mirrors.163.com/ubuntu-releases/22.04/ubuntu-22.04.5-desktop-amd64.iso"},
    {"阿里云镜像", "https://mirrors.aliyun.com/ubuntu-releases/22.04/ubuntu-22.04.5-desktop-amd64.iso"},
    {"华为镜像", "https://mirrors.huaweicloud.com/ubuntu-releases/22.04/ubuntu-22.04.5-desktop-amd64.iso"}
  };
  private static final String UA =
    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
  private static final String REFERER = "https://live.cctv.cn/";

  /** 返回测速报告文本；best-of-2，且 ≥0.5MB/s 提前停。 */
  public static String run(String defn, String livePid, String channel, LiveProxy.Log log) {
    StringBuilder out = new StringBuilder();
    log.line("测速: 预热 512KB");
    try {
      // Warm-up fetch capped at 512 KB. Its result is discarded and a failure is only logged, so
      // the measurements that follow run either way.
      Http.download(BENCH[0][1], UA, REFERER, 4, 512 * 1024L);
      LogStore.add("SPEED", "warmup ok");
    } catch (Exception e) {
      LogStore.add("SPEED", "warmup failed " + e);
    }
    double cnGood = -1;
    for (String[] b : BENCH) {
      double v = measure(out, b[0], b[1], UA, REFERER, 6, 64 * 1024 * 1024L, 2);
      if (v > 0) {
        cnGood = v;
        break;
      }
    }
    // The site file gets a single attempt. The fallback URL is tried only when the primary returns
    // -1, meaning it failed or gave no data.
    double site = measure(out, "本站", SITE, UA, REFERER, 6, 64 * 1024 * 1024L, 1);
    if (site < 0) {
      site = measure(out, "本站(备用)", SITE_FALLBACK, UA, REFERER, 6, 64 * 1024 * 1024L, 1);
    }
    double live = -1;
    try {
      log.line("测速: 央视频直播分片");
      List<String> urls = LiveProxy.freshSegmentUrls(defn, livePid, channel);
      long lt = 0;
      int cnt = 0;
      long t0 = System.currentTimeMillis();
      for (String u : urls) {
        // The 6.5 s budget is checked only before a new segment starts, so a download already in
        // progress can run past it.
        if (System.currentTimeMillis() - t0 > 6500) break;
        for (int a = 0; a < 2; a++) {
          try {
            // Each segment gets up to two attempts. Only IOException triggers the retry; any other
            // exception aborts the whole live test through the outer catch.
            long[] r = Http.download(u, "qqlive", REFERER, 6, 64 * 1024 * 1024L);
            lt += r[0];
            cnt++;
            break;
          } catch (IOException e) {
            LogStore.add("SPEED", "live seg fail " + e + " attempt=" + a);
          }
        }
      }
      // Elapsed time is wall clock from before the first segment, including failed attempts,
      // floored at 0.01 s to avoid dividing by zero. For example, 4.5 MB over 3.0 s gives 1.5
      // MB/s.
      double sec = Math.max(0.01, (System.currentTimeMillis() - t0) / 1000.0);
      if (cnt > 0 && lt > 0) {
        double mb = lt / 1048576.0;
        live = mb / sec;
        out.append(String.format(Locale.US, "✓ 央视频直播源: %.1f MB/s (%.1f MB / %.1fs, %d 片)\n", live, mb, sec, cnt));
      } else {
        out.append("✗ 央视频直播源: 分片下载失败\n");
      }
    } catch (Exception e) {
      out.append("✗ 央视频直播源: ").append(e).append('\n');
    }
    // A positive live-segment speed takes priority; otherwise the larger of the mirror and site
    // figures is used. If everything failed, cn is -1 and falls to the weakest verdict. For
    // example, cn = 1.2 gives the 720p / 540p advice.
    double cn = live > 0 ? live : Math.max(cnGood, site);
    String verdict;
    if (cn >= 2.0) verdict = "可以流畅播放 1080p";
    else if (cn >= 0.8) verdict = "建议 720p / 540p";
    else if (cn >= 0.4) verdict = "建议 540p 标清";
    else verdict = "网络偏弱, 可能卡顿";
    out.append("结论: ").append(verdict).append(String.format(Locale.US, " (依据 %.1f MB/s)", cn));
    LogStore.add("SPEED", out.toString().replace("\n", " | "));
    return out.toString();
  }

  private static double measure(StringBuilder out, String name, String url, String ua, String referer, int timeout,
                                long maxBytes, int attempts) {
    // best stays -1 until an attempt returns data, and lastErr keeps the most recent failure for
    // the report line.
    double best = -1, bestMb = 0, bestSec = 0;
    String lastErr = "无数据";
    for (int a = 0; a < attempts; a++) {
      try {
        long[] r = Http.download(url, ua, referer, timeout, maxBytes);
        // A zero-byte response counts as a failed attempt even though no exception was thrown.
        if (r[0] <= 0) {
          lastErr = "无数据";
          continue;
        }
        double mb = r[0] / 1048576.0;
        double sec = r[1] / 1000.0;
        // r[0] is bytes and r[1] milliseconds. For example, 3 MB in 2000 ms is 1.5 MB/s, which
        // meets the 0.5 MB/s threshold below and stops further attempts.
        double speed = mb / Math.max(0.01, sec);
        LogStore.add("SPEED", name + " attempt=" + a + " " + String.format(Locale.US, "%.2f MB/s", speed));
        if (speed > best) {
          best = speed;
          bestMb = mb;
          bestSec = sec;
        }
        if (best >= 0.5) break;
      } catch (Exception e) {
        lastErr = e.toString();
        LogStore.add("SPEED", name + " attempt=" + a + " failed " + e);
      }
    }
    if (best > 0) {
      out.append(String.format(Locale.US, "✓ %s: %.1f MB/s (%.1f MB / %.1fs%s)\n",
        name, best, bestMb, bestSec, attempts > 1 ? ", 慢则重测取最好" : ""));
      LogStore.add("SPEED", name + " " + String.format(Locale.US, "%.2f MB/s", best));
      return best;
    }
    out.append("✗ ").append(name).append(": ").append(lastErr).append('\n');
    return -1;
  }

}
