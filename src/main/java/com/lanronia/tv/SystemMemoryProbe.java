/*
 * Collects memory diagnostics. take copies the system's ActivityManager memory figures into an
 * Info snapshot, which toJson rounds to megabytes. onTrimMemory and onLowMemory record callback
 * events into static state guarded by LOCK. trimEventsJson exports those events relative to a
 * caller-chosen baseline, and reset clears the state, so calling it at the start of a window lets
 * the later export cover only that window.
 */
package com.lanronia.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内存指标采集：系统内存快照与 onTrimMemory 事件时序。
 *
 * 数据来源:
 * <ul>
 *   <li>{@link #take}：ActivityManager.MemoryInfo（系统视角的总/可用/阈值/低内存标志）。</li>
 *   <li>{@link #onTrimMemory}：时序化记录触发等级与时刻。</li>
 * </ul>
 */
public final class SystemMemoryProbe {
  private SystemMemoryProbe() {
  }

  /** 系统内存快照。 */
  public static final class Info {
    public long totalBytes;
    public long availBytes;
    /** 系统认为的「低内存阈值」;availBytes < 此值代表系统判定进入低内存区。 */
    public long thresholdBytes;
    public boolean lowMemory;
    public boolean lowRamDevice;

    public JSONObject toJson() {
      JSONObject o = new JSONObject();
      try {
        o.put("totalMB", round1(totalBytes / 1048576.0));
        o.put("availMB", round1(availBytes / 1048576.0));
        // usedMB is derived as total minus available rather than read from the system.
        o.put("usedMB", round1((totalBytes - availBytes) / 1048576.0));
        o.put("thresholdMB", round1(thresholdBytes / 1048576.0));
        o.put("lowMemory", lowMemory);
        o.put("lowRamDevice", lowRamDevice);
      } catch (Throwable ignored) {
      }
      return o;
    }
  }

  /** 采样系统内存快照(内部 catch 异常，失败时字段保持默认值)。 */
  public static Info take(Context c) {
    Info info = new Info();
    try {
      ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
      // Without the service, the returned snapshot keeps its default zero and false fields.
      if (am == null) return info;
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);
      info.totalBytes = mi.totalMem;
      info.availBytes = mi.availMem;
      info.thresholdBytes = mi.threshold;
      info.lowMemory = mi.lowMemory;
      info.lowRamDevice = am.isLowRamDevice();
    } catch (Throwable ignored) {
    }
    return info;
  }

  /** 清空历史回调事件与低内存计数。 */
  public static void reset() {
    synchronized (LOCK) {
      TRIM_EVENTS.clear();
      lastTrimLevel = 0;
      lowMemoryCount = 0;
    }
  }

  // ---------- onTrimMemory / onLowMemory 接收器 ----------

  private static final List<long[]> TRIM_EVENTS = new ArrayList<>();
  /**
   * Guards TRIM_EVENTS, an oldest-first list of {elapsedRealtime ms, level} pairs, along with both
   * counters. Every reader and writer synchronizes on it.
   */
  private static final Object LOCK = new Object();
  /**
   * Level of the most recent onTrimMemory call; it is 0 before any call and after reset.
   */
  private static int lastTrimLevel = 0;
  private static long lowMemoryCount = 0;
  private static final int MAX_TRIM_EVENTS = 50;

  /** 记录 (elapsedRealtime ms, level)，最多保留 MAX_TRIM_EVENTS 条。 */
  public static void onTrimMemory(int level) {
    synchronized (LOCK) {
      lastTrimLevel = level;
      // The oldest entry is dropped before the new one is added, so after the 51st call the list
      // holds calls 2 through 51.
      if (TRIM_EVENTS.size() >= MAX_TRIM_EVENTS) TRIM_EVENTS.remove(0);
      // SystemClock.elapsedRealtime() 为距开机的 ms，便于与基线比较
      TRIM_EVENTS.add(new long[]{SystemClock.elapsedRealtime(), level});
    }
  }

  /** 累加 onLowMemory 调用次数。 */
  public static void onLowMemory() {
    synchronized (LOCK) {
      lowMemoryCount++;
    }
  }

  public static int lastTrimLevel() {
    synchronized (LOCK) {
      return lastTrimLevel;
    }
  }

  public static long lowMemoryCount() {
    synchronized (LOCK) {
      return lowMemoryCount;
    }
  }

  /** 返回"距 baseline 相对时刻(ms)"+level 的事件列表。 */
  public static JSONArray trimEventsJson(long baseline) {
    JSONArray arr = new JSONArray();
    synchronized (LOCK) {
      for (long[] e : TRIM_EVENTS) {
        JSONObject o = new JSONObject();
        try {
          // Events earlier than the baseline are clamped to t = 0. For example, an event at 125000
          // ms with baseline 120000 gives t = 5000.
          o.put("t", Math.max(0, e[0] - baseline));
          o.put("level", e[1]);
        } catch (Throwable ignored) {
        }
        arr.put(o);
      }
    }
    return arr;
  }

  static double round1(double v) {
    // Rounds to one decimal place: 1234.56 becomes 12345.6, rounds to 12346, then divides back to
    // 1234.6.
    return Math.round(v * 10) / 10.0;
  }
}
