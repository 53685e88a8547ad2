/*
 * Builds a JSON summary of the installed packages flagged as system apps. Each becomes an object
 * with package name, label and enabled state; the list is sorted with disabled apps first and then
 * by label ignoring case, and at most maxItems go into items. total counts every system package
 * found, while shown counts the entries kept. Failures while listing or sorting are swallowed, so
 * the result holds whatever was gathered up to that point.
 */
package com.lanronia.tv;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 列出本机预装（系统）应用清单及启用状态。
 *
 * 筛选规则:
 *   - 只收集系统应用(FLAG_SYSTEM)；
 *   - 未启用的排在前面，其次按名称排序；
 *   - 不读取使用记录：usageAvailable=false，lastUsedDays 固定为 -1。
 */
public final class PackageInventoryProbe {

    private PackageInventoryProbe() {}

    public static JSONObject collect(Context ctx, int maxItems) {
        JSONObject root = new JSONObject();
        int total = 0;
        List<JSONObject> entries = new ArrayList<>();
        try {
            PackageManager pm = ctx.getPackageManager();
            List<PackageInfo> pkgs = pm.getInstalledPackages(0);
            for (PackageInfo pi : pkgs) {
                if (pi == null || pi.applicationInfo == null) continue;
                int flags = pi.applicationInfo.flags;
                boolean isSystem = (flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                // 只收集系统应用（预装）
                if (!isSystem) continue;
                // Counted before the entry is built, so a package whose JSON entry fails still
                // counts in total but never appears in items.
                total++;
                try {
                    JSONObject o = new JSONObject();
                    o.put("pkg", pi.packageName);
                    CharSequence label = pm.getApplicationLabel(pi.applicationInfo);
                    o.put("label", label == null ? "" : label.toString());
                    o.put("enabled", pi.applicationInfo.enabled);
                    o.put("system", true);
                    o.put("lastUsedDays", -1); // 不读取使用记录，固定 -1
                    entries.add(o);
                } catch (Throwable ignored) {}
            }
            // 排序：未启用的优先，其次按名称
            Collections.sort(entries, (a, b) -> {
                // optBoolean defaults to true, so an entry lacking the key sorts as enabled.
                boolean ea = a.optBoolean("enabled", true);
                boolean eb = b.optBoolean("enabled", true);
                if (ea != eb) return ea ? 1 : -1;
                return a.optString("label", "").compareToIgnoreCase(b.optString("label", ""));
            });
        } catch (Throwable ignored) {}
        JSONArray arr = new JSONArray();
        // A zero or negative maxItems leaves items empty; e.g. 120 system apps with maxItems 50
        // gives total 120 and shown 50.
        int limit = Math.min(maxItems, entries.size());
        for (int i = 0; i < limit; i++) arr.put(entries.get(i));
        try {
            // available depends on total, not on items, so it is true even when every entry failed
            // and items is empty.
            root.put("available", total > 0);
            root.put("total", total);
            root.put("shown", arr.length());
            root.put("usageAvailable", false);
            root.put("note", "仅列出预装应用与启用状态；不会也不能自动结束系统服务。");
            root.put("items", arr);
        } catch (Throwable ignored) {}
        return root;
    }
}
