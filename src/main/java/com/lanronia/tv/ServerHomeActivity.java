/*
 * Runs the TV home screen for a bound LAN media server. The left menu lists pages: library, two QR
 * pages, one page per network-disk driver, server downloads and settings. The right pane shows
 * rows rebuilt from the shared rows list on every render call. Each page loader fills rows from an
 * asynchronous ServerClient call, hops back to the UI thread, checks that the page is still
 * current, then calls render. D-pad keys only move menuIndex, itemIndex and netdiskCol and then
 * re-render, and menuFocus decides whether keys drive the menu or the rows. While the screen is in
 * the foreground, two handler loops refresh the current page every 15 s and poll the latest phone
 * cast every 2 s.
 */
package com.lanronia.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ServerHomeActivity extends Activity {
    /**
     * Menu kinds are matched by string equality in currentKind and isKind.
     */
    private static final String KIND_HOME = "home", KIND_CAST = "cast", KIND_DOWNLOAD_QR = "downloadQr";
    private static final String KIND_DOWNLOADS = "downloads", KIND_SETTINGS = "settings", KIND_NETDISK = "netdisk";
    /**
     * Content rows for the current page. Every loader clears and refills this list and render
     * turns it into views, so its order is the on-screen order that itemIndex indexes into.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * The last media library reply, kept so the home and QR task pages can be rebuilt without a
     * new request.
     */
    private final List<ServerClient.Series> series = new ArrayList<>();
    /**
     * Cover bitmaps keyed by cover id. Executor threads write them and the UI thread reads them,
     * hence a concurrent map; entries are never removed while the activity lives.
     */
    private final Map<String, Bitmap> coverCache = new ConcurrentHashMap<>();
    /**
     * Two worker threads fetch and decode covers; onDestroy shuts them down.
     */
    private final ExecutorService coverExecutor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Refresh loop. Every 15 s, and only while in the foreground and bound, it reloads the library
     * for home and QR pages or quietly reloads downloads (false keeps the current rows until the
     * reply). It reposts itself on every run, so only removeCallbacks stops it.
     */
    private final Runnable taskTick = new Runnable() { public void run() {
        if (foreground && ServerPrefs.isBound(ServerHomeActivity.this)) { if (isHome() || isCast() || isDownloadQr()) loadLibrary(); else if (isDownloads()) loadDownloads(false); }
        handler.postDelayed(this, 15000);
    }};
    // 局域网扫码投屏：前台每 2 秒拉取手机最新投屏，有新提交就直接播放。
    private final Runnable castTick = new Runnable() { public void run() {
        // The check is skipped when in the background or unbound, but the repost is unconditional,
        // so the chain keeps going until onPause or onDestroy removes it.
        if (foreground && ServerPrefs.isBound(ServerHomeActivity.this)) checkLatestCast();
        handler.postDelayed(this, 2000);
    }};
    /**
     * Left-menu model. The menuList children are built from it in the same order, so menuIndex
     * indexes both.
     */
    private final List<MenuEntry> menuEntries = new ArrayList<>();
    private ImageView qrView; private TextView statusView, titleView;
    private LinearLayout menuList, contentList; private ScrollView contentScroll; private View contentBox;
    /**
     * itemIndex is the focused row. netdiskCol is the focused column in netdisk and download rows:
     * 0 for the row body and 1..n for its buttons. loadGeneration numbers library requests so only
     * the newest reply is applied.
     */
    private int menuIndex, itemIndex, loadGeneration, netdiskCol;
    /**
     * Sequence number of the last cast handled; -1 means no baseline yet, so the first poll reply
     * only records the current sequence.
     */
    private long lastCastSeq = -1L;
    /**
     * castChecking keeps at most one latest-cast request in flight, so a slow server does not
     * stack up requests from the 2 s loop.
     */
    private boolean foreground, loading, castChecking, netdiskLoggedIn, netdiskMulti;
    /**
     * netdiskDriver is the driver id sent with every netdisk call, and netdiskPath is the remote
     * directory shown. Before providers arrive they default to the root of driver "baidu".
     */
    private String error = "", netdiskDriver = "baidu", netdiskPath = "/";
    // 下载列表：默认隐藏已完成的；末尾给一个「显示/隐藏已完成」入口
    private boolean showDoneDownloads = false; private int hiddenDoneCount = 0;
    // 网盘文件管理：已选（勾选）的远端路径集合
    private final Set<String> netdiskSelected = new LinkedHashSet<>();
    /**
     * Files of the listed directory. Selection counts and the selected-path list are taken by
     * walking this list, so selected paths not in it are ignored.
     */
    private final List<ServerClient.NetdiskFile> netdiskFiles = new ArrayList<>();
    /**
     * The screen starts with the left menu focused; row highlights are drawn only when this is
     * false.
     */
    private boolean menuFocus = true;

    /**
     * Builds the whole view tree in code: a fixed 280 dp menu column and a weighted content
     * column. In the content column, contentBox stacks the QR image over the row ScrollView.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // 左侧菜单栏：标题、菜单项列表与按键提示
        LinearLayout menu = new LinearLayout(this); menu.setOrientation(LinearLayout.VERTICAL); menu.setBackgroundResource(R.drawable.menu_panel_bg); menu.setPadding(dp(20),dp(24),dp(20),dp(24)); body.addView(menu, new LinearLayout.LayoutParams(dp(280),ViewGroup.LayoutParams.MATCH_PARENT));
        TextView brand = new TextView(this); brand.setText("局域网服务器"); brand.setTextColor(0xFF8FA6C0); brand.setTextSize(26); brand.setPadding(dp(14),0,0,dp(10)); menu.addView(brand);
        menuList = new LinearLayout(this); menuList.setOrientation(LinearLayout.VERTICAL); menu.addView(menuList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        TextView hint = new TextView(this); hint.setText("↑↓ 选择\n→ / OK 进入\n← / 返回 退出"); hint.setTextColor(0xFF6E86A0); hint.setTextSize(20); hint.setLineSpacing(dp(3),1); hint.setPadding(dp(12),dp(8),0,0); menu.addView(hint);
        // 右侧内容区：标题、状态、二维码与可滚动的内容行
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(40),dp(28),dp(40),dp(24)); body.addView(content, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
        titleView = new TextView(this); titleView.setTextColor(0xFFE6EEF8); titleView.setTextSize(28); titleView.setTypeface(Typeface.DEFAULT_BOLD); content.addView(titleView);
        statusView = new TextView(this); statusView.setTextColor(0xFFB8FFE9); statusView.setTextSize(16); statusView.setPadding(0,dp(8),0,0); statusView.setVisibility(View.GONE); content.addView(statusView);
        contentBox = new FrameLayout(this); contentBox.setPadding(0,dp(12),0,0); content.addView(contentBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // The QR image is 300 dp square; render uses the same size for the scroll view's top
        // margin so the rows start below it.
        qrView = new ImageView(this); int qrSize = dp(300); FrameLayout.LayoutParams qp = new FrameLayout.LayoutParams(qrSize, qrSize); qp.gravity = Gravity.CENTER_HORIZONTAL; qrView.setLayoutParams(qp); qrView.setBackgroundColor(Color.WHITE); qrView.setPadding(dp(8),dp(8),dp(8),dp(8)); qrView.setScaleType(ImageView.ScaleType.FIT_CENTER); qrView.setVisibility(View.GONE); ((FrameLayout) contentBox).addView(qrView);
        // This initial top margin leaves room for the QR image; render rewrites it on every pass,
        // depending on the page.
        contentScroll = new ScrollView(this); contentScroll.setClipToPadding(false); contentScroll.setVerticalScrollBarEnabled(false); FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); sp.topMargin = qrSize + dp(16); ((FrameLayout) contentBox).addView(contentScroll, sp);
        contentList = new LinearLayout(this); contentList.setOrientation(LinearLayout.VERTICAL); contentScroll.addView(contentList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // The default menu, with a single netdisk entry, is shown at once; loadMenuProviders later
        // replaces it with the drivers the server reports.
        buildMenuEntries(null);
        rebuildMenuRows();
        if (!ServerPrefs.isBound(this)) showStatus("还没有绑定服务器");
        // Initial library and provider loads. onResume follows at once and issues another library
        // load, and the generation counter makes only the later reply apply.
        render(); if (ServerPrefs.isBound(this)) { loadLibrary(); loadMenuProviders(); }
    }

    /**
     * Reloads the library for home and QR pages, refreshes the providers, then restarts both
     * loops. Removing the callbacks first prevents a second repost chain of the same Runnable. The
     * cast poll starts after 1.5 s and the refresh after 15 s.
     */
    @Override protected void onResume() {
        super.onResume(); foreground = true;
        if (ServerPrefs.isBound(this)) { if (isHome()||isCast()||isDownloadQr()) loadLibrary(); loadMenuProviders(); }
        handler.removeCallbacks(taskTick); handler.removeCallbacks(castTick);
        handler.postDelayed(taskTick, 15000); handler.postDelayed(castTick, 1500);
    }

    @Override protected void onPause() {
        // Clearing foreground and removing the callbacks stops both loops. Requests already in
        // flight still deliver to their callbacks.
        foreground = false; handler.removeCallbacks(taskTick); handler.removeCallbacks(castTick);
        super.onPause();
    }

    // 渲染：刷新左侧菜单高亮 + 重建右侧内容行（含焦点高亮与封面异步回填）。
    private void render() {
        // The menu highlight shows only while the menu has focus, so moving into the rows leaves
        // no menu item selected.
        for (int i = 0; i < menuList.getChildCount(); i++) menuList.getChildAt(i).setSelected(menuFocus && i == menuIndex);
        titleView.setText(menuIndex >= 0 && menuIndex < menuEntries.size() ? menuEntries.get(menuIndex).label : "");
        // Resets itemIndex to 0 when it is past the end. For example, with row 6 of 7 focused, a
        // reload that yields 3 rows moves focus to row 0.
        if (rows.size() == 0 || itemIndex >= rows.size()) itemIndex = 0;
        // Clamps the column to the focused row's button count. For example, with 2 buttons and
        // netdiskCol 4, the column becomes 2, the last button.
        if (!rows.isEmpty() && netdiskCol > rows.get(itemIndex).actions.size()) netdiskCol = rows.get(itemIndex).actions.size();
        // Every view is discarded and rebuilt, so per-row state lives only in rows and the index
        // fields.
        contentList.removeAllViews();
        boolean qr = isCast() || isDownloadQr(); qrView.setVisibility(qr ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams cp = (FrameLayout.LayoutParams) contentScroll.getLayoutParams(); cp.topMargin = qr ? dp(300) + dp(16) : dp(12); contentScroll.setLayoutParams(cp);
        // The QR code encodes the server base, "/cast" or "/download", and the stored token as the
        // t parameter, drawn at 300 dp.
        if (qr) { String path = isCast() ? "/cast" : "/download"; String url = ServerPrefs.base(this) + path + "?t=" + ServerPrefs.token(this); qrView.setImageBitmap(QrBitmap.encode(url, dp(300))); }
        for (int i=0;i<rows.size();i++) {
            Row row = rows.get(i); View item = makeRow(row, i);
            // Netdisk rows that have buttons or flags, and all download rows, get per-column
            // highlighting; other rows highlight their whole subtree.
            boolean selected = !menuFocus && i == itemIndex; if ((isNetdisk() && row.isNetdiskRow()) || isDownloads()) setNetdiskRowFocus(item, i, selected); else setRowSelected(item, selected);
            // A tap moves focus to the content, selects the row and renders before running the
            // action, so the highlight is right even when the action starts a load.
            final int index=i; item.setOnClickListener(v -> { menuFocus = false; itemIndex = index; render(); if (rows.get(index).action != null) rows.get(index).action.run(); });
            contentList.addView(item);
        }
        // TV 上焦点移动只改 itemIndex，列表靠 ScrollView 滚动；不做这一步的话长列表会焦点跑到屏幕外却看不到。
        final int focused = itemIndex;
        // post defers the scroll until after layout, so getTop is valid. The row is scrolled to 40
        // dp below the top, clamped at 0.
        contentScroll.post(() -> { View v = contentList.getChildAt(focused); if (v != null) contentScroll.smoothScrollTo(0, Math.max(0, v.getTop() - dp(40))); });
    }

    // 遍历子 View 统一设置选中态：封面行/网盘行结构各异，多数靠后代继承 menu_row_text 颜色。
    private void setRowSelected(View view, boolean selected) {
        // Recurses through the subtree so every descendant switches its selected-state drawable or
        // text color together.
        view.setSelected(selected);
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i=0;i<group.getChildCount();i++) setRowSelected(group.getChildAt(i), selected); }
    }

    /**
     * Chooses the layout. Download rows and netdisk rows use the button layout. Rows without a
     * cover use a single text view that joins label and detail with spaces. Rows with a cover put
     * a 64x96 dp image beside up to two lines of text.
     */
    private View makeRow(Row row, int index) {
        if (isDownloads()) return makeNetdiskRow(row, index);
        if (isNetdisk() && row.isNetdiskRow()) return makeNetdiskRow(row, index);
        if (row.cover.isEmpty()) { TextView text = new TextView(this); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(6); text.setLayoutParams(lp); text.setMinHeight(dp(64)); text.setText(row.detail.isEmpty() ? row.label : row.label + "   " + row.detail); text.setTextSize(22); text.setTextColor(getResources().getColorStateList(R.color.menu_row_text)); text.setBackgroundResource(R.drawable.menu_row_bg); text.setGravity(Gravity.CENTER_VERTICAL); text.setPadding(dp(22),dp(10),dp(22),dp(10)); text.setMaxLines(2); return text; }
        LinearLayout line = new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL); line.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(6); line.setLayoutParams(lp); line.setMinimumHeight(dp(112)); line.setBackgroundResource(R.drawable.menu_row_bg); line.setPadding(dp(12),dp(8),dp(20),dp(8));
        // The cover id is stored as the image tag before loading, so the async callback can tell
        // whether this view still wants that cover.
        ImageView image = new ImageView(this); image.setLayoutParams(new LinearLayout.LayoutParams(dp(64),dp(96))); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackgroundColor(0xFF182234); image.setTag(row.cover); line.addView(image); loadCover(row.cover, image);
        TextView text = new TextView(this); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); tp.leftMargin = dp(18); text.setLayoutParams(tp); text.setText(row.detail.isEmpty() ? row.label : row.label + "\n" + row.detail); text.setTextSize(22); text.setMaxLines(2); text.setTextColor(getResources().getColorStateList(R.color.menu_row_text)); line.addView(text); return line;
    }

    /**
     * Lays out an optional checkbox, the text and one button per action. Each button is tagged 100
     * plus its 1-based column so setNetdiskRowFocus can find it. A tap on a button focuses this
     * row and column before running the action.
     */
    private View makeNetdiskRow(Row row, int index) {
        LinearLayout line = new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL); line.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin=dp(6); line.setLayoutParams(lp); line.setMinimumHeight(dp(72)); line.setBackgroundResource(R.drawable.menu_row_bg); line.setPadding(dp(14),dp(8),dp(12),dp(8));
        // The checkbox appears only in multi-select mode and only on file rows; it shows whether
        // remotePath is in netdiskSelected.
        if (netdiskMulti && row.netdiskSelectable) { TextView check=new TextView(this); check.setLayoutParams(new LinearLayout.LayoutParams(dp(52),ViewGroup.LayoutParams.WRAP_CONTENT)); check.setText(netdiskSelected.contains(row.remotePath)?"☑":"☐"); check.setTextSize(28); check.setTextColor(netdiskSelected.contains(row.remotePath)?0xFF7CFFE8:0xFFB8C7D9); check.setGravity(Gravity.CENTER); line.addView(check); }
        TextView text=new TextView(this); text.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); text.setText(row.detail.isEmpty()? row.label:row.label+"\n"+row.detail); text.setTextSize(21); text.setMaxLines(2); text.setTextColor(getResources().getColorStateList(R.color.menu_row_text)); text.setGravity(Gravity.CENTER_VERTICAL); line.addView(text);
        for (int i=0;i<row.actions.size();i++) { RowAction action=row.actions.get(i); TextView button=new TextView(this); LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); bp.leftMargin=dp(10); button.setLayoutParams(bp); button.setText(action.label); button.setTextSize(18); button.setGravity(Gravity.CENTER); button.setMinHeight(dp(56)); button.setPadding(dp(16),dp(8),dp(16),dp(8)); button.setBackgroundResource(R.drawable.menu_row_bg); button.setTextColor(getResources().getColorStateList(R.color.menu_row_text)); final int col=i+1; button.setTag(100+col); button.setOnClickListener(v -> { menuFocus=false; itemIndex=index; netdiskCol=col; render(); if(action.action!=null) action.action.run(); }); line.addView(button); }
        return line;
    }

    /**
     * First selects or clears the whole row, then resets every tagged button so only the one whose
     * column equals netdiskCol stays selected. With netdiskCol 0, the row body is highlighted and
     * no button is.
     */
    private void setNetdiskRowFocus(View view, int index, boolean selected) { setRowSelected(view, selected); if (!(view instanceof ViewGroup)) return; ViewGroup group=(ViewGroup)view; for (int i=0;i<group.getChildCount();i++) { View child=group.getChildAt(i); Object tag=child.getTag(); if (tag instanceof Integer && ((Integer)tag)>=100) { int col=((Integer)tag)-100; child.setSelected(!menuFocus && index==itemIndex && netdiskCol==col); } } }

    /**
     * A cache hit sets the bitmap at once. Otherwise a worker fetches the bytes and decodes them,
     * giving up silently on an empty body, a decode failure or any exception. It then caches the
     * bitmap and sets it on the UI thread only if the view's tag still equals the cover id.
     */
    private void loadCover(String cover, ImageView image) {
        Bitmap cached = coverCache.get(cover); if (cached != null) { image.setImageBitmap(cached); return; }
        coverExecutor.execute(() -> {
            try { byte[] body = ServerClient.cover(this, cover); if (body == null || body.length == 0) return; Bitmap bitmap = BitmapFactory.decodeByteArray(body,0,body.length); if (bitmap == null) return; coverCache.put(cover,bitmap); runOnUiThread(() -> { if (cover.equals(image.getTag())) image.setImageBitmap(bitmap); }); } catch (Exception ignored) {}
        });
    }

    // 主菜单列表：每个可用网盘各占一项，均不可用则只保留默认百度网盘。
    private void buildMenuEntries(List<ServerClient.NetdiskProvider> providers) {
        // Captures the current kind and driver before clearing, so the same selection can be found
        // again in the new list.
        String oldKind = currentKind(), oldDriver = netdiskDriver; menuEntries.clear();
        menuEntries.add(new MenuEntry(KIND_HOME, "主页", "")); menuEntries.add(new MenuEntry(KIND_CAST, "扫码投屏", "")); menuEntries.add(new MenuEntry(KIND_DOWNLOAD_QR, "扫码下载", ""));
        boolean any = false;
        // Skips null and unavailable providers; a provider without a label shows its id instead.
        if (providers != null) { for (ServerClient.NetdiskProvider p : providers) { if (p==null || !p.available) continue; String label=(p.label==null||p.label.isEmpty())?p.id:p.label; menuEntries.add(new MenuEntry(KIND_NETDISK, label, p.id)); any=true; } }
        if (!any) menuEntries.add(new MenuEntry(KIND_NETDISK, "百度网盘", "baidu"));
        menuEntries.add(new MenuEntry(KIND_DOWNLOADS, "下载进度", "")); menuEntries.add(new MenuEntry(KIND_SETTINGS, "设置", ""));
        // Restores the selection by kind, and for netdisk entries also by driver. For example, if
        // the focused driver is missing from the new list, the menu falls back to index 0, the
        // home page.
        int found=-1; for (int i=0;i<menuEntries.size();i++) { MenuEntry e=menuEntries.get(i); if (e.kind.equals(oldKind) && (!KIND_NETDISK.equals(oldKind) || e.driver.equals(oldDriver))) { found=i; break; } }
        menuIndex = found>=0?found:0;
    }

    // 网盘 provider 列表是异步的：先用默认菜单立即显示，回来后再替换成实际可用的网盘入口。
    private void loadMenuProviders() {
        // When unbound, falls back to the default menu without a request.
        if (!ServerPrefs.isBound(this)) { buildMenuEntries(null); rebuildMenuRows(); render(); return; }
        // On a reply, rebuilds the menu and reloads content only when the selected index or kind
        // changed. For example, two providers instead of the one default entry move downloads from
        // index 4 to 5, so an open downloads page reloads. A failure reverts to the default menu.
        ServerClient.netdiskProviders(this, new ServerClient.Callback<List<ServerClient.NetdiskProvider>>() { public void ok(List<ServerClient.NetdiskProvider> data) { runOnUiThread(() -> { if (isFinishing()) return; int oldMenu=menuIndex; String oldKind=currentKind(); buildMenuEntries(data); rebuildMenuRows(); if (oldMenu!=menuIndex || !oldKind.equals(currentKind())) onMenuSelected(); render(); }); } public void fail(String message) { runOnUiThread(() -> { if (isFinishing()) return; buildMenuEntries(null); rebuildMenuRows(); render(); }); } });
    }

    /**
     * An out-of-range menuIndex counts as home, so the is* checks never throw.
     */
    private String currentKind() { return menuIndex >= 0 && menuIndex < menuEntries.size() ? menuEntries.get(menuIndex).kind : KIND_HOME; }

    private boolean isKind(String kind) { return kind.equals(currentKind()); }

    private boolean isHome(){ return isKind(KIND_HOME); }
    private boolean isCast(){ return isKind(KIND_CAST); }
    private boolean isDownloadQr(){ return isKind(KIND_DOWNLOAD_QR); }
    private boolean isDownloads(){ return isKind(KIND_DOWNLOADS); }
    private boolean isSettings(){ return isKind(KIND_SETTINGS); }
    private boolean isNetdisk(){ return isKind(KIND_NETDISK); }

    /**
     * Returns the first entry of a kind, or -1. For netdisk this is only the first driver.
     */
    private int indexOfKind(String kind) { for (int i=0;i<menuEntries.size();i++) if (menuEntries.get(i).kind.equals(kind)) return i; return -1; }

    private void rebuildMenuRows() {
        // Rebuilds the views from menuEntries; an empty model is first refilled with defaults, so
        // there is always at least one item.
        menuList.removeAllViews(); if (menuEntries.isEmpty()) buildMenuEntries(null);
        // A tap selects the entry; for netdisk entries it also switches the driver and resets the
        // path to root. It then focuses the content and clears rows so another page's stale rows
        // are not shown, before loading and rendering.
        for (int i=0;i<menuEntries.size();i++) { MenuEntry entry = menuEntries.get(i); TextView item = new TextView(this); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(6); item.setLayoutParams(lp); item.setMinHeight(dp(64)); item.setText(entry.label); item.setTextSize(22); item.setTextColor(getResources().getColorStateList(R.color.menu_row_text)); item.setBackgroundResource(R.drawable.menu_row_bg); item.setGravity(Gravity.CENTER_VERTICAL); item.setPadding(dp(18),dp(10),dp(18),dp(10)); item.setSelected(menuFocus && i == menuIndex); final int index=i; item.setOnClickListener(v -> { menuIndex=index; if (KIND_NETDISK.equals(menuEntries.get(index).kind)) { netdiskDriver=menuEntries.get(index).driver; netdiskPath="/"; } menuFocus=false; itemIndex=0; rows.clear(); onMenuSelected(); render(); }); menuList.addView(item); }
    }

    // 切换主菜单项后加载对应内容。
    private void onMenuSelected() {
        // Home loads the library, which renders itself. The QR pages show task rows from the
        // cached library at once, then refresh it. Netdisk and downloads reset multi-select and
        // column state before loading. Settings rows are fixed, and some carry an action run on
        // OK.
        itemIndex = 0; String key=currentKind();
        if (KIND_HOME.equals(key)) loadLibrary();
        else if (KIND_CAST.equals(key) || KIND_DOWNLOAD_QR.equals(key)) { buildTaskRows(); render(); loadLibrary(); }
        else if (KIND_NETDISK.equals(key)) { if(menuIndex>=0 && menuIndex<menuEntries.size()) netdiskDriver=menuEntries.get(menuIndex).driver; netdiskMulti=false; netdiskCol=0; netdiskSelected.clear(); loadNetdiskStatus(); }
        else if (KIND_DOWNLOADS.equals(key)) { netdiskMulti=false; netdiskCol=0; loadDownloads(true); }
        else if (KIND_SETTINGS.equals(key)) { rows.clear(); rows.add(new Row("服务器", ServerPrefs.name(this) + "  " + ServerPrefs.base(this), null)); rows.add(new Row("网盘管理", "在网页后台 /admin 配置，配置后菜单自动显示对应网盘", null)); rows.add(new Row("扫描媒体目录", "手动扫描已有媒体", this::scanLibrary)); rows.add(new Row("刷新媒体库", "", this::loadLibrary)); rows.add(new Row("解除绑定", "只删除电视上的绑定", this::unbind)); render(); }
    }

    // 拉取服务器上手机最新投屏；首次只记录基线，之后序号变化且带 seriesId 才接管播放。
    private void checkLatestCast() {
        // The flag is cleared on the UI thread in both ok and fail, so exactly one poll is
        // outstanding at a time.
        if (castChecking) return; castChecking = true;
        ServerClient.latestCast(this, new ServerClient.Callback<ServerClient.CastNotice>() {
            // The first reply only stores a baseline (a negative seq is stored as 0), so a cast
            // made before this screen opened is not replayed. After that, a higher seq with a
            // non-empty seriesId is opened. Example: baseline 5 and reply seq 6 with a seriesId
            // gives lastCastSeq 6 and playback; seq 6 again is ignored.
            public void ok(ServerClient.CastNotice notice) { runOnUiThread(() -> { castChecking=false; if (isFinishing() || notice == null) return; if (lastCastSeq < 0) { lastCastSeq = Math.max(0, notice.seq); return; } if (notice.seq > lastCastSeq && !notice.seriesId.isEmpty()) { lastCastSeq = notice.seq; openCast(notice); } }); }
            public void fail(String message) { runOnUiThread(() -> castChecking=false); }
        });
    }

    // 投屏命中后拉取对应剧集，从指定分集（或第一个可播分集）开始播放。
    private void openCast(ServerClient.CastNotice notice) {
        // Shows the cast title, or a generic message when it is empty, then fetches the series to
        // pick the start episode.
        showStatus("收到投屏：" + (notice.title.isEmpty() ? "正在打开" : notice.title));
        ServerClient.series(this, notice.seriesId, new ServerClient.Callback<ServerClient.Series>() { public void ok(ServerClient.Series value) { runOnUiThread(() -> {
            // The first playable episode is remembered, and a playable episode whose id equals
            // notice.episodeId overrides it and ends the search. Example: [e1 playable, e2
            // requested and playable] gives start 1; if e2 has no playUrl, start stays 0.
            if (isFinishing()) return; int start=-1; for (int i=0;i<value.episodes.size();i++) { ServerClient.Episode ep=value.episodes.get(i); if (!notice.episodeId.isEmpty() && notice.episodeId.equals(ep.id) && !ep.playUrl.isEmpty()) { start=i; break; } if (start<0 && !ep.playUrl.isEmpty()) start=i; }
            // With no playable episode, only a status is shown and nothing launches.
            if (start<0) { showStatus("投屏已加入，分集还在准备，请稍后到主页打开"); return; }
            showStatus("正在播放投屏：" + value.title); launchSeriesPlayback(value, start);
        }); } public void fail(String message) { runOnUiThread(() -> showStatus("打开投屏失败：" + message)); } });
    }

    // 加载服务器下载进度总览。
    private void loadDownloads(boolean showPlaceholder) {
        // showPlaceholder true replaces the rows with a loading row. False keeps the old list until the
        // reply, which the timer and control operations use so focus does not jump.
        if (!ServerPrefs.isBound(this)) return; if (showPlaceholder) { rows.clear(); rows.add(new Row("正在读取服务器下载任务…", "", null)); render(); }
        ServerClient.downloads(this, new ServerClient.Callback<ServerClient.DownloadOverview>() { public void ok(ServerClient.DownloadOverview overview) { runOnUiThread(() -> {
            // Replies that arrive after leaving the page are dropped. The header row shows active
            // over maxConcurrent, for example 1/2, and the total speed only when it is positive.
            if (!isDownloads() || isFinishing()) return; rows.clear(); String title="服务器下载 · 进行中 " + overview.active + "/" + overview.maxConcurrent; if (overview.totalSpeed>0) title += " · 总速度 " + formatBytes(overview.totalSpeed) + "/s"; rows.add(new Row(title, "左右键切换按钮 · OK 执行", null));
            // Reset before counting, so the toggle label reflects only this reply.
            hiddenDoneCount=0;
            if (overview.tasks.isEmpty()) { rows.add(new Row("暂无下载任务", "在网页后台或扫码下载添加任务", null)); }
            else {
                // 按类别分组：网盘下载（串行）单独分组呈现，其余（缓冲/BT/视频转码）统一在"其他"组。
                // 默认隐藏已完成的任务，用户可由末尾开关切换。
                List<ServerClient.DownloadTask> netdisk = new ArrayList<>(), other = new ArrayList<>();
                // Done tasks are counted and skipped unless shown. Kind "netdisk" goes to the
                // first group and every other kind to the second.
                for (ServerClient.DownloadTask task : overview.tasks) { if (!showDoneDownloads && isDoneDownload(task)) { hiddenDoneCount++; continue; } if ("netdisk".equals(task.kind)) netdisk.add(task); else other.add(task); }
                if (!netdisk.isEmpty()) { rows.add(new Row("── 网盘下载（串行，↑↓ 调优先级） ──", "同一时间只下一个", null)); for (ServerClient.DownloadTask task : netdisk) rows.add(downloadRow(task)); }
                if (!other.isEmpty()) { rows.add(new Row("── 其他下载（↑↓ 调顺序） ──", "缓冲 / BT / 视频转码", null)); for (ServerClient.DownloadTask task : other) rows.add(downloadRow(task)); }
            }
            // The toggle label includes the hidden count only while hiding and only when it is
            // positive, for example 3 hidden finished tasks.
            String toggle = showDoneDownloads ? "隐藏已完成" : "显示已完成" + (hiddenDoneCount>0 ? "（" + hiddenDoneCount + " 项）" : "");
            // The toggle and refresh rows always come last. A failed load shows a single error row
            // whose action retries with the placeholder.
            rows.add(new Row(toggle, "", () -> toggleDoneDownloads())); rows.add(new Row("刷新进度", "", () -> loadDownloadsNow())); render();
        }); } public void fail(String message) { runOnUiThread(() -> { if (!isDownloads() || isFinishing()) return; rows.clear(); rows.add(new Row("读取下载进度失败", message, () -> loadDownloadsNow())); render(); }); } });
    }

    /**
     * Resets the column to the row body, because rebuilt rows may have fewer buttons than the old
     * focused one.
     */
    private void loadDownloadsNow() { netdiskCol=0; loadDownloads(true); }

    // 已完成的下载：失败/暂停不算；ready，或进度≥100%，或已下全部片段（done>=total），都视为已下载完。
    private boolean isDoneDownload(ServerClient.DownloadTask task) {
        // Failed and paused take precedence over progress, so a paused task at 100% stays visible.
        // A downloading task with done 40 of total 40 counts as done; total 0 never does.
        if ("failed".equals(task.status) || "paused".equals(task.status)) return false;
        if ("ready".equals(task.status)) return true;
        if (task.progress >= 100.0) return true;
        return task.total > 0 && task.done >= task.total;
    }

    /**
     * Flips the filter and reloads with the placeholder, so hidden counts and grouping are
     * recomputed from fresh data.
     */
    private void toggleDoneDownloads() { showDoneDownloads = !showDoneDownloads; loadDownloads(true); }

    private Row downloadRow(final ServerClient.DownloadTask task) {
        // Unknown kinds are shown as HLS, and unknown statuses as downloading.
        String kind; switch (task.kind) { case "ffmpeg": kind="视频"; break; case "bt": kind="BT"; break; case "netdisk": kind="网盘"; break; default: kind="HLS"; break; }
        String status; switch (task.status) { case "queued": status="排队"; break; case "ready": status="完成"; break; case "failed": status="失败"; break; case "paused": status="已暂停"; break; default: status="下载中"; break; }
        // Caps values in [99, 100) at 99 unless ready, because %.0f would print 99.6 as 100% for
        // an unfinished task.
        double progress = task.progress; if (!"ready".equals(task.status) && progress >= 99 && progress < 100) progress = 99;
        String detail = kind + " · " + status + " · " + String.format(java.util.Locale.CHINA, "%.0f%%", progress);
        // Byte counts are preferred; segment counts done/total are shown only when totalBytes is
        // unknown.
        if (task.totalBytes > 0) { detail += " · " + formatBytes(task.bytes) + "/" + formatBytes(task.totalBytes); }
        else if (task.total > 0) { detail += " · " + task.done + "/" + task.total; }
        if (task.speed > 0) { detail += " · " + formatBytes(task.speed) + "/s"; }
        if (!task.error.isEmpty()) detail += " · " + task.error;
        // The title falls back to the task id. Buttons are added in an order that fixes their
        // columns: ↑ and ↓ when movable; resume for paused or failed tasks, else pause when
        // allowed; retry unless paused; then delete. Example: a movable, pausable, deletable task
        // gives 1 ↑, 2 ↓, 3 pause, 4 delete.
        Row row = new Row(task.title.isEmpty() ? task.id : task.title, detail, null); final String taskId = task.id;
        if (task.canMove) {
            row.action("↑", () -> downloadOp("up", taskId));
            row.action("↓", () -> downloadOp("down", taskId));
        }
        if (task.status.equals("paused") || task.status.equals("failed")) row.action("继续", () -> downloadOp("resume", taskId)); else if (task.canPause) row.action("暂停", () -> downloadOp("pause", taskId));
        if (task.canRetry && !task.status.equals("paused")) row.action("重试", () -> downloadOp("retry", taskId));
        if (task.canDelete) row.action("删除", () -> downloadOp("delete", taskId));
        return row;
    }

    // 菜单键弹出的行菜单：把行菜单项与右侧全部按钮动作合并成单选列表。
    private boolean showRowMenu(Row row) {
        // Row-menu items come first, then the inline buttons. Returns false when there is nothing
        // to show, so callers fall back to moving focus or ignoring the key.
        List<RowAction> actions=new ArrayList<>(row.menuActions); for (RowAction action:row.actions) actions.add(action); if (actions.isEmpty()) return false;
        String[] labels=new String[actions.size()]; for (int i=0;i<labels.length;i++) labels[i]=actions.get(i).label;
        // The chosen position maps straight back into the merged list built above.
        new AlertDialog.Builder(this).setTitle(row.label).setItems(labels,(d,which)->{ RowAction a=actions.get(which); if (a!=null && a.action!=null) a.action.run(); }).show();
        return true;
    }

    // 删除单集本地文件（二次确认，只删服务器本地不删云盘）；成功后刷新媒体库。
    private void confirmDeleteEpisode(final ServerClient.Series series, final ServerClient.Episode e) {
        // Deletes only after the positive button. Success reloads the library so the removed
        // episode disappears from home.
        new AlertDialog.Builder(this).setTitle("删除本集").setMessage(e.name + "\n\n只删除服务器上的本地文件，网盘云端不受影响。").setPositiveButton("删除", (d,w)->ServerClient.deleteEpisode(this, e.id, new ServerClient.Callback<Boolean>() { public void ok(Boolean v){ runOnUiThread(() -> { showStatus("已删除：" + e.name); loadLibrary(); }); } public void fail(String m){ runOnUiThread(() -> showStatus("删除失败：" + m)); } })).setNegativeButton("取消",null).show();
    }

    // 删除整个剧集本地文件（二次确认，只删服务器本地不删云盘）；成功后刷新媒体库。
    private void confirmDeleteSeries(final ServerClient.Series s) {
        // The message includes the episode count. Success reloads the library; a failure only
        // shows the server message.
        new AlertDialog.Builder(this).setTitle("删除剧集").setMessage(s.title + "\n\n将删除该剧集全部本地文件（" + s.episodes.size() + " 集），网盘云端不受影响。").setPositiveButton("删除", (d,w)->ServerClient.deleteSeries(this, s.id, new ServerClient.Callback<Boolean>() { public void ok(Boolean v){ runOnUiThread(() -> { showStatus("已删除：" + s.title); loadLibrary(); }); } public void fail(String m){ runOnUiThread(() -> showStatus("删除失败：" + m)); } })).setNegativeButton("取消",null).show();
    }

    // 下载任务控制：op ∈ up/down/pause/resume/retry/delete，提交后立即刷新进度列表。
    private void downloadOp(final String op, String taskId) {
        // Success shows a readable label for the op and then reloads downloads quietly; a failure
        // shows the raw op string with the message.
        ServerClient.downloadControl(this, taskId, op, new ServerClient.Callback<Boolean>() { public void ok(Boolean v){ runOnUiThread(() -> { String label=op; if ("up".equals(label)) label="上移"; else if ("down".equals(label)) label="下移"; else if ("pause".equals(label)) label="暂停"; else if ("resume".equals(label)) label="继续"; else if ("retry".equals(label)) label="重试"; else if ("delete".equals(label)) label="删除"; showStatus(label + " 已提交"); loadDownloads(false); }); } public void fail(String m){ runOnUiThread(() -> showStatus(op + " 失败: " + m)); } });
    }

    /**
     * Bytes under 1024 are shown plain, under 1 MiB as whole KB, and above that as MB with one
     * decimal. For example, 1536 gives 2KB and 3145728 gives 3.0MB.
     */
    private String formatBytes(long b) { if(b<1024)return b+"B"; if(b<1048576)return String.format(java.util.Locale.CHINA,"%.0fKB",b/1024.0); return String.format(java.util.Locale.CHINA,"%.1fMB",b/1048576.0); }

    // ===== 网盘管理 =====
    // 读取服务器网盘登录状态；已登录则拉根目录文件列表，未登录给登录提示与重试入口。

    private void loadNetdiskStatus() {
        if (!ServerPrefs.isBound(this)) return;
        // Replaces the rows with a checking row at once, so the page never shows the previous
        // page's rows while waiting.
        rows.clear(); rows.add(new Row("正在检查服务器网盘…", "", null)); render();
        // A reply that comes after the user has left this page or driver is dropped.
        final String driver = netdiskDriver;
        ServerClient.netdiskStatus(this, netdiskDriver, new ServerClient.Callback<Boolean>() { public void ok(Boolean logged){ runOnUiThread(() -> {
            if (!isNetdisk() || !driver.equals(netdiskDriver) || isFinishing()) return;
            // A null reply counts as not logged in, which leads to the retry rows instead of a
            // listing.
            netdiskLoggedIn = Boolean.TRUE.equals(logged);
            if (!netdiskLoggedIn) { rows.clear(); rows.add(new Row("服务器网盘未登录", "请在网页后台 /admin 的网盘配置中登录并启用", null)); rows.add(new Row("重新检查", "", () -> loadNetdiskStatus())); render(); return; }
            loadNetdiskList("/");
        }); } public void fail(String m){ runOnUiThread(() -> { if (!isNetdisk() || !driver.equals(netdiskDriver) || isFinishing()) return; rows.clear(); rows.add(new Row("读取网盘状态失败", m, () -> loadNetdiskStatus())); render(); }); } });
    }

    // 拉取指定远端目录的文件列表并渲染为可进入/可下载的行；"/" 表示根目录。

    private void loadNetdiskList(String path) {
        // A null or empty path means root. Multi-select and the selection are reset on every
        // listing, since selected paths belong to the old directory.
        netdiskPath = path == null || path.isEmpty() ? "/" : path;
        netdiskMulti=false; netdiskCol=0; netdiskSelected.clear();
        rows.clear(); rows.add(new Row("正在读取网盘目录…", netdiskPath, null)); render();
        // A reply replaces the file list, rebuilds the rows and focuses the toolbar row at index
        // 0. A failure offers a status re-check rather than reloading the same path. A reply for
        // a page, driver or path the user has left is dropped.
        final String driver = netdiskDriver, dir = netdiskPath;
        ServerClient.netdiskList(this, netdiskDriver, netdiskPath, new ServerClient.Callback<List<ServerClient.NetdiskFile>>() { public void ok(List<ServerClient.NetdiskFile> files){ runOnUiThread(() -> { if (!isNetdisk() || !driver.equals(netdiskDriver) || !dir.equals(netdiskPath) || isFinishing()) return; netdiskFiles.clear(); netdiskFiles.addAll(files); netdiskSelected.clear(); buildNetdiskRows(); itemIndex=0; netdiskCol=0; render(); }); } public void fail(String m){ runOnUiThread(() -> { if (!isNetdisk() || !driver.equals(netdiskDriver) || !dir.equals(netdiskPath) || isFinishing()) return; rows.clear(); rows.add(new Row("读取失败", m, () -> loadNetdiskStatus())); render(); }); } });
    }

    /**
     * Counts only selected paths still present in the current listing.
     */
    private int netdiskSelectedCount() { int n=0; for (ServerClient.NetdiskFile f:netdiskFiles) if (netdiskSelected.contains(f.path)) n++; return n; }

    private Row netdiskToolbarRow() {
        // In normal mode, the toolbar has one button that enters multi-select. In multi mode it
        // has done, select all or clear all, download selected and delete selected. OK on the row
        // body enters or leaves multi-select.
        int selected=netdiskSelectedCount(); Row toolbar=new Row(netdiskMulti?"已选 "+selected+" 项":"多选", netdiskMulti?"OK 勾选/取消，←→ 切换操作":"批量下载 / 删除", netdiskMulti?this::exitNetdiskMulti:this::enterNetdiskMulti); toolbar.netdiskToolbar=true;
        if (!netdiskMulti) { toolbar.action("多选", this::enterNetdiskMulti); return toolbar; }
        // The label reads select all while fewer than all files are selected, e.g. 2 of 5, and
        // clear all at 5 of 5; an empty listing shows select all.
        toolbar.action("完成", this::exitNetdiskMulti); toolbar.action(netdiskFiles.isEmpty()||selected<netdiskFiles.size()?"全选":"取消全选", this::toggleSelectAllNetdisk); toolbar.action("下载选中", this::downloadSelectedNetdisk); toolbar.action("删除选中", this::confirmDeleteSelectedNetdisk); return toolbar;
    }

    private void buildNetdiskRows() {
        // Row order is the toolbar at 0, the parent row at 1 when below root, then the files.
        // Rendering and keys rely on the row flags, not on positions.
        rows.clear(); rows.add(netdiskToolbarRow());
        if (!"/".equals(netdiskPath)) { Row up=new Row(".. 返回上级目录", netdiskPath, () -> loadNetdiskList(netdiskParent(netdiskPath))); up.netdiskParent=true; up.action("返回上级", () -> loadNetdiskList(netdiskParent(netdiskPath))); rows.add(up); }
        // This row sets no netdisk flags and has no buttons, so it uses the plain layout and
        // column focus ignores it.
        if (netdiskFiles.isEmpty()) { rows.add(new Row("这个目录是空的", netdiskPath, null)); return; }
        for (ServerClient.NetdiskFile file : netdiskFiles) {
            // Directories show a fixed label; files show the server's size string and the date
            // when present.
            String detail = file.isDir ? "目录" : (file.size + (file.date.isEmpty() ? "" : " · " + file.date));
            // OK on a file row toggles it in multi mode, opens a directory, or plays a file.
            // Selected rows also get a prefix in their detail text.
            Row row=new Row(file.name, detail, () -> { if (netdiskMulti) toggleNetdiskSelected(file); else if (file.isDir) loadNetdiskList(file.path); else netdiskDownload(file, true); }); row.netdiskSelectable=true; row.remotePath=file.path; if (netdiskMulti && netdiskSelected.contains(file.path)) detail="已选择 · "+detail; row.detail=detail;
            // In multi-select mode, file rows get no buttons, so the right key only moves along
            // the toolbar.
            if (!netdiskMulti) { if (file.isDir) { row.action("下载整个文件夹", () -> netdiskDownload(file, false)); row.action("播放全部", () -> playNetdiskFolder(file)); } else { row.action("下载", () -> netdiskDownload(file, false)); row.action("播放", () -> netdiskDownload(file, true)); } }
            rows.add(row);
        }
    }

    /**
     * Entering and leaving both clear the selection, reset the column and rebuild, because the row
     * button counts change between modes.
     */
    private void enterNetdiskMulti() { netdiskMulti=true; netdiskCol=0; netdiskSelected.clear(); buildNetdiskRows(); render(); }
    private void exitNetdiskMulti() { netdiskMulti=false; netdiskCol=0; netdiskSelected.clear(); buildNetdiskRows(); render(); }
    /**
     * Set.remove returns false when the path is absent, and the path is then added, so one call
     * toggles it.
     */
    private void toggleNetdiskSelected(ServerClient.NetdiskFile file) { if (!netdiskSelected.remove(file.path)) netdiskSelected.add(file.path); buildNetdiskRows(); render(); }

    private void toggleSelectAllNetdisk() {
        // When every listed file is selected, the whole set is cleared; otherwise all listed paths
        // are added.
        if (netdiskSelectedCount()>=netdiskFiles.size()) netdiskSelected.clear(); else for (ServerClient.NetdiskFile file:netdiskFiles) netdiskSelected.add(file.path);
        buildNetdiskRows(); render();
    }

    /**
     * Paths come back in listing order, not the order they were selected.
     */
    private List<String> selectedNetdiskPaths() { List<String> paths=new ArrayList<>(); for (ServerClient.NetdiskFile file:netdiskFiles) if (netdiskSelected.contains(file.path)) paths.add(file.path); return paths; }

    // 批量下载已勾选项到服务器，提交前弹窗确认。

    private void downloadSelectedNetdisk() {
        // With nothing selected, only a status is shown and no dialog opens.
        final List<String> paths=selectedNetdiskPaths(); if(paths.isEmpty()){showStatus("请先勾选要下载的文件或文件夹");return;}
        // On success, leaves multi-select, which also clears the selection and rebuilds the rows.
        new AlertDialog.Builder(this).setTitle("批量下载").setMessage("确认下载选中的 "+paths.size()+" 项到服务器？\n\n文件夹会递归下载里面的视频和文件；服务器端最多同时下载 2 项。").setPositiveButton("开始下载",(d,w)->{ showStatus("正在提交 "+paths.size()+" 项下载…"); ServerClient.netdiskDownloadBatch(this, netdiskDriver, paths, new ServerClient.Callback<List<String>>() { public void ok(final List<String> ids){ runOnUiThread(() -> { showStatus("已提交 "+ids.size()+" 项下载，完成后可在主页播放"); exitNetdiskMulti(); }); } public void fail(final String m){ runOnUiThread(() -> showStatus("批量下载失败："+m)); } }); }).setNegativeButton("取消",null).show();
    }

    // 批量删除已勾选项二次确认；只删网盘远端，本地已下载文件不动。

    private void confirmDeleteSelectedNetdisk() {
        // With nothing selected, only a status is shown and no dialog opens.
        final List<String> paths=selectedNetdiskPaths(); if(paths.isEmpty()){showStatus("请先勾选要删除的文件或文件夹");return;}
        // On success, reloads the current directory so the deleted entries disappear.
        new AlertDialog.Builder(this).setTitle("批量删除网盘文件").setMessage("只删除百度网盘里选中的 "+paths.size()+" 项（可在网盘回收站找回）。\n\n已经下载到服务器本地媒体库的文件不会被删除，仍可在「主页」里播放。\n\n确定删除？").setPositiveButton("删除网盘文件",(d,w)->{ showStatus("正在删除 "+paths.size()+" 项网盘文件…"); ServerClient.netdiskDeleteBatch(this, netdiskDriver, paths, new ServerClient.Callback<Integer>() { public void ok(final Integer count){ runOnUiThread(() -> { showStatus("已删除 "+count+" 项网盘文件"); loadNetdiskList(netdiskPath); }); } public void fail(final String m){ runOnUiThread(() -> showStatus("批量删除失败："+m)); } }); }).setNegativeButton("取消",null).show();
    }

    // 由远端路径求父目录：/Movies/a → /Movies；/Movies → /；已是根则仍为 /。

    private String netdiskParent(String path) {
        // A trailing slash is stripped first, e.g. "/Movies/a/" becomes "/Movies/a" and then
        // "/Movies". A last slash at index 0, or no slash, gives root.
        String value = path; if (value.endsWith("/")) value = value.substring(0, value.length()-1);
        int index = value.lastIndexOf('/'); return index > 0 ? value.substring(0, index) : "/";
    }

    // 根目录时焦点回到左侧菜单，否则返回上级目录。

    private void netdiskBack() { if ("/".equals(netdiskPath)) { menuFocus=true; render(); } else loadNetdiskList(netdiskParent(netdiskPath)); }

    // 网盘文件操作弹窗：下载到服务器、下载并播放或删除网盘文件。
    private void showNetdiskFile(final ServerClient.NetdiskFile file) {
        // Item 0 submits a background download, 1 downloads and plays, and 2 asks for delete
        // confirmation; item 3 only dismisses.
        new AlertDialog.Builder(this).setTitle(file.name).setMessage("大小 " + file.size + "\n" + file.date + "\n\n「下载并播放」会优先边下边播（服务器 locate 直链 + ffmpeg 转 HLS）；如果服务器不支持，则转为后台下载，完成后播放。\n\n「下载到服务器」只后台落盘，完成后在主页播放。")
                .setItems(new CharSequence[]{"下载到服务器", "下载并播放", "删除网盘文件", "取消"}, (d,w)->{
                    if (w==0) netdiskDownload(file, false);
                    else if (w==1) netdiskDownload(file, true);
                    else if (w==2) confirmNetdiskDelete(file);
                }).show();
    }

    // 删除网盘远端文件（二次确认）。只删百度网盘，不动本地已下载文件。
    private void confirmNetdiskDelete(final ServerClient.NetdiskFile file) {
        new AlertDialog.Builder(this).setTitle("删除网盘文件").setMessage("只删除百度网盘里的「" + file.name + "」（可在网盘回收站找回）。\n\n已经下载到服务器本地媒体库的文件不会被删除，仍可在「主页」里播放。\n\n确定删除？")
                .setPositiveButton("删除网盘文件", (d,w)->{
                    showStatus("正在删除网盘文件：" + file.name);
                    ServerClient.netdiskDelete(this, netdiskDriver, file.path, new ServerClient.Callback<Boolean>() {
                        // A false reply shows a failure, but the directory is reloaded either way.
                        public void ok(final Boolean v){ runOnUiThread(() -> { showStatus(Boolean.TRUE.equals(v) ? "已删除网盘文件：" + file.name : "删除失败"); loadNetdiskList(netdiskPath); }); }
                        public void fail(final String m){ runOnUiThread(() -> showStatus("删除失败：" + m)); }
                    });
                }).setNegativeButton("取消", null).show();
    }

    // 播放时先让服务器返回可播地址；没有地址但返回了任务号时转为等待后台下载完成。
    private void netdiskDownload(final ServerClient.NetdiskFile file, final boolean play) {
        // The play path asks the server for a playable address first and returns without
        // submitting a plain download.
        if (play) {
            showStatus("正在准备边下边播：" + file.name);
            // A returned playUrl plays at once. Otherwise a jobId switches to polling that job,
            // and a reply with neither only shows a status.
            ServerClient.netdiskPlay(this, netdiskDriver, file.path, new ServerClient.Callback<org.json.JSONObject>() { public void ok(final org.json.JSONObject value) { runOnUiThread(() -> { if (!value.optString("playUrl", "").isEmpty()) { playNetdiskEpisode(file.name, value); return; } String jobId=value.optString("jobId", ""); if (!jobId.isEmpty()) { showStatus("服务器无法边下边播，转为后台下载：" + file.name); waitNetdiskJob(jobId, file); } else showStatus("服务器没有返回播放地址"); }); } public void fail(final String message) { runOnUiThread(() -> showStatus("准备播放失败：" + message)); } });
            return;
        }
        showStatus("已提交下载：" + file.name);
        // The background path only reports whether the server returned a task id.
        ServerClient.netdiskDownload(this, netdiskDriver, file.path, new ServerClient.Callback<String>() { public void ok(final String id) { runOnUiThread(() -> { if (!id.isEmpty()) showStatus("下载任务已提交：" + file.name); else showStatus("服务器没有返回下载任务"); }); } public void fail(final String message) { runOnUiThread(() -> showStatus("提交下载失败：" + message)); } });
    }

    // 每 2 秒轮询服务器任务状态，完成后取分集播放；最多轮询 150 次。
    private void waitNetdiskJob(final String jobId, final ServerClient.NetdiskFile file) {
        // The array holders let the anonymous Runnable count attempts and repost itself. Each tick
        // polls all job states. "done" fetches this path's episode and plays it; "failed" shows
        // the message stored under "error:" plus the jobId. Any other value reposts after 2 s, up
        // to 150 attempts, about five minutes. A failed poll stops the loop.
        final int[] attempts={0}; final Runnable[] check=new Runnable[1]; check[0]=new Runnable() { public void run() {
            if (isFinishing()) return; attempts[0]++; showStatus("服务器下载中 " + file.name + "（" + attempts[0] + "）");
            ServerClient.netdiskJobs(ServerHomeActivity.this, new ServerClient.Callback<Map<String,String>>() { public void ok(final Map<String,String> state) { runOnUiThread(() -> { String value=state.get(jobId); if ("done".equals(value)) { showStatus("下载完成，正在准备播放…"); ServerClient.netdiskEpisode(ServerHomeActivity.this, netdiskDriver, file.path, new ServerClient.Callback<org.json.JSONObject>() { public void ok(final org.json.JSONObject episode) { runOnUiThread(() -> playNetdiskEpisode(file.name, episode)); } public void fail(final String message) { runOnUiThread(() -> showStatus("下载完成，但未找到分集：" + message)); } }); return; } if ("failed".equals(value)) { showStatus("下载失败：" + state.get("error:" + jobId)); return; } if (attempts[0] >= 150) { showStatus("下载仍在进行，完成后可到媒体库播放"); return; } handler.postDelayed(check[0], 2000); }); } public void fail(final String message) { runOnUiThread(() -> showStatus("查询下载状态失败：" + message)); } });
        }};
        // The first check runs right away. onPause removes only the two loop runnables, so pending
        // job checks keep running; onDestroy clears them.
        handler.post(check[0]);
    }

    private void playNetdiskEpisode(String title, org.json.JSONObject value) {
        // Builds a one-item playlist, with the relative URL made absolute against the server.
        String url=value.optString("playUrl", ""); if(url.isEmpty()){showStatus("这一集还不能播放");return;}
        ArrayList<String> names=new ArrayList<>(), uris=new ArrayList<>(), ids=new ArrayList<>();
        names.add(title); uris.add(ServerPrefs.absolute(this,url)); ids.add(value.optString("episodeId", ""));
        launchPlayback(title, names, uris, ids, 0);
    }

    // 选中的文件夹：由服务器生成剧集后按剧集播放。
    private void playNetdiskFolder(final ServerClient.NetdiskFile file) {
        // Works in two steps: the server builds a series from the folder and returns seriesId and
        // count, then that series is fetched and played from its first playable episode.
        showStatus("正在生成播放列表：" + file.name);
        ServerClient.netdiskSeries(this, netdiskDriver, file.path, new ServerClient.Callback<org.json.JSONObject>() {
            public void ok(final org.json.JSONObject value) { runOnUiThread(() -> { String id=value.optString("seriesId", ""); int count=value.optInt("count", 0); if (id.isEmpty() || count<=0) { showStatus("这个文件夹里没有找到可播放的视频"); return; } showStatus("共 " + count + " 个视频，正在打开…"); ServerClient.series(ServerHomeActivity.this, id, new ServerClient.Callback<ServerClient.Series>() {
                public void ok(final ServerClient.Series series) { runOnUiThread(() -> { if (series.episodes.isEmpty()) { showStatus("这个文件夹里没有找到可播放的视频"); return; } launchSeriesPlayback(series, 0); }); }
                public void fail(final String message) { runOnUiThread(() -> showStatus("读取播放列表失败：" + message)); }
            }); }); }
            public void fail(final String message) { runOnUiThread(() -> showStatus("生成播放列表失败：" + message)); }
        });
    }

    // 把剧集中可播放的分集传给播放器，从所选分集开始。
    private void launchSeriesPlayback(ServerClient.Series series, int requested) {
        // Skips episodes without a playUrl and maps the requested index into the filtered list.
        // Example: [A without url, B, C] with requested 2 gives [B, C] and index 1. If the
        // requested episode is unplayable, the index stays 0.
        ArrayList<String> names=new ArrayList<>(), uris=new ArrayList<>(), ids=new ArrayList<>(); int index=0;
        for(int i=0;i<series.episodes.size();i++){ ServerClient.Episode episode=series.episodes.get(i); if(episode.playUrl==null || episode.playUrl.isEmpty()) continue; if(i==requested) index=names.size(); names.add(episode.name); uris.add(ServerPrefs.absolute(this,episode.playUrl)); ids.add(episode.id); }
        // This status text is shown for every caller, not only casts.
        if(names.isEmpty()){ showStatus("投屏内容还没有可播放分集"); return; }
        launchPlayback(series.title, names, uris, ids, index);
    }

    /**
     * The names, uris and episode_ids lists are parallel, and index points into them. The server
     * headers are passed as JSON, and the base address and token under progress_ keys.
     */
    private void launchPlayback(String title, ArrayList<String> names, ArrayList<String> uris, ArrayList<String> ids, int index) {
        Intent intent = new Intent(this, LanPlaybackActivity.class); intent.putExtra(LanPlaybackActivity.EXTRA_TITLE, title); intent.putExtra(LanPlaybackActivity.EXTRA_KIND, "auto");
        intent.putStringArrayListExtra(LanPlaybackActivity.EXTRA_NAMES, names); intent.putStringArrayListExtra(LanPlaybackActivity.EXTRA_URIS, uris);
        intent.putStringArrayListExtra(LanPlaybackActivity.EXTRA_EPISODE_IDS, ids); intent.putExtra(LanPlaybackActivity.EXTRA_INDEX, index);
        intent.putExtra(LanPlaybackActivity.EXTRA_HTTP_HEADERS, headersJson()); intent.putExtra(LanPlaybackActivity.EXTRA_PROGRESS_BASE, ServerPrefs.base(this));
        intent.putExtra(LanPlaybackActivity.EXTRA_PROGRESS_TOKEN, ServerPrefs.token(this));
        startActivity(intent);
    }

    /**
     * Converts the header map with JSONObject's map constructor; any exception yields an empty
     * JSON object.
     */
    private String headersJson() {
        try { return new org.json.JSONObject(ServerClient.headers(this)).toString(); }
        catch (Exception ignored) { return "{}"; }
    }

    // 读取服务器媒体库：generation 防止快速切换菜单时旧请求覆盖新内容。

    private void loadLibrary() {
        if (!ServerPrefs.isBound(this)) return;
        // Each call takes a new generation, and replies for older generations are discarded. For
        // example, two quick calls get 4 and 5, and only the reply for 5 is applied.
        final int generation = ++loadGeneration; loading = true; error = "";
        // Only home shows a placeholder and settings a status line; QR pages keep their old rows
        // until the reply.
        if (isHome()) { rows.clear(); rows.add(new Row("正在读取服务器媒体库…", "", null)); render(); }
        else if (isSettings()) showStatus("正在刷新媒体库…");
        // A success caches the series and rebuilds the rows for home or the QR pages; other pages
        // only get a count in the status line. A failure gives home a retry row and always shows
        // the message.
        ServerClient.library(this, new ServerClient.Callback<List<ServerClient.Series>>() { public void ok(final List<ServerClient.Series> value){ runOnUiThread(() -> { if (generation != loadGeneration || isFinishing()) return; series.clear(); series.addAll(value); loading=false; error=""; if (isHome()) { buildHomeRows(); render(); } else if (isCast() || isDownloadQr()) { buildTaskRows(); render(); } else showStatus("媒体库已刷新：" + series.size() + " 部剧集"); }); } public void fail(final String message){ runOnUiThread(() -> { if (generation != loadGeneration || isFinishing()) return; loading=false; error=message; if (isHome()) { rows.clear(); rows.add(new Row("读取失败", message, () -> loadLibrary())); render(); } showStatus(message); }); } });
    }

    private void buildHomeRows() {
        // A single-episode series becomes one row that plays directly. A multi-episode series
        // becomes a row that opens the series screen, with its counts in the detail.
        rows.clear();
        if (series.isEmpty()) { rows.add(new Row("还没有媒体资源", "服务器下载完成或手动扫描后出现在这里", null)); return; }
        for (final ServerClient.Series s : series) {
            if (s.episodes.size() == 1) {
                // 单集：直接展示电影/本集标题与状态，不套剧集目录层。
                final ServerClient.Episode e = s.episodes.get(0);
                // The title falls back to the series title when the episode name is empty.
                Row row = new Row(e.name.isEmpty() ? s.title : e.name, singleStatus(e), () -> launchSeriesPlayback(s, 0), s.cover);
                // 有 episodeId 才提供删除。
                if (e.id != null && !e.id.isEmpty()) row.menu("删除本集", () -> confirmDeleteEpisode(s, e));
                rows.add(row);
            } else {
                // Active counts downloading and queued episodes. For example, 10 episodes with 6
                // ready and 2 downloading give a detail listing 10, 6 and 2.
                int active = 0; for (ServerClient.Episode e : s.episodes) if ("downloading".equals(e.status) || "queued".equals(e.status)) active++;
                String detail = s.episodes.size() + " 集"; if (s.readyCount() > 0) detail += " · 已下载 " + s.readyCount(); if (active > 0) detail += " · 下载中 " + active;
                Row row = new Row(s.title, detail, () -> openSeries(s), s.cover);
                if (s.id != null && !s.id.isEmpty()) row.menu("删除剧集", () -> confirmDeleteSeries(s));
                rows.add(row);
            }
        }
    }

    /**
     * Any status other than ready or failed is shown as downloading.
     */
    private String singleStatus(ServerClient.Episode e) {
        if ("ready".equals(e.status)) return "已下载 · 点击播放";
        if ("failed".equals(e.status)) return "失败：" + e.error;
        return "下载中";
    }

    /**
     * Adds one row for each downloading, queued or failed episode across all series, each opening
     * its series. A placeholder row appears when there are none, and a final row returns to home.
     */
    private void buildTaskRows() {
        rows.clear(); int count = 0;
        for (ServerClient.Series s : series) for (ServerClient.Episode e : s.episodes) {
            if (!"downloading".equals(e.status) && !"queued".equals(e.status) && !"failed".equals(e.status)) continue;
            rows.add(new Row(s.title + " · " + e.name, taskDetail(e), () -> openSeries(s), s.cover)); count++;
        }
        if (count == 0) rows.add(new Row("暂无下载任务", "手机扫码提交后在这里显示", null));
        // Points menuIndex at home and reloads; loadLibrary then sees the home page, shows its
        // placeholder and renders the library rows, while focus stays in the content.
        rows.add(new Row("返回主页", "", () -> { int home = indexOfKind(KIND_HOME); if (home >= 0) menuIndex = home; loadLibrary(); }));
    }

    private String taskDetail(ServerClient.Episode e) {
        // The segment progress is shown only when the segment count is known.
        if ("downloading".equals(e.status)) return e.segments > 0 ? "下载中 " + e.done + "/" + e.segments : "下载中";
        if ("queued".equals(e.status)) return "排队中";
        if ("failed".equals(e.status)) return "失败：" + e.error;
        return e.status;
    }

    private void openSeries(ServerClient.Series s) {
        // Only the series id is passed; the series screen loads the rest itself.
        Intent intent = new Intent(this, ServerSeriesActivity.class); intent.putExtra(ServerSeriesActivity.EXTRA_SERIES_ID, s.id); startActivity(intent);
    }

    private void scanLibrary() {
        // Shows the server's result text, then reloads the library so newly scanned media appear.
        if (!ServerPrefs.isBound(this)) return; showStatus("正在扫描媒体目录…");
        ServerClient.scan(this, new ServerClient.Callback<String>() { public void ok(final String value){ runOnUiThread(() -> { showStatus(value); loadLibrary(); }); } public void fail(final String message){ runOnUiThread(() -> showStatus("扫描失败：" + message)); } });
    }

    private void unbind() {
        // Clearing the preferences drops the stored address and token, and finishing leaves this
        // screen.
        new AlertDialog.Builder(this).setTitle("解除绑定").setMessage("只删除电视上的服务器地址和 token，不影响服务器里的媒体。")
                .setPositiveButton("解除", (d,w)->{ ServerPrefs.clear(this); LogStore.add("SERVER","解除绑定"); finish(); })
                .setNegativeButton("取消", null).show();
    }

    private void showStatus(String text) {
        // A null or blank text hides the status line instead of showing an empty bar.
        if (text == null || text.trim().isEmpty()) { statusView.setVisibility(View.GONE); return; }
        statusView.setText(text); statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up a listed file by its remote path; returns null when the path is not in the current
     * listing.
     */
    private ServerClient.NetdiskFile netdiskFile(String path) { for (ServerClient.NetdiskFile file:netdiskFiles) if (file.path.equals(path)) return file; return null; }

    // 网盘/下载页按键：↑↓ 选行、←→ 切换按钮、OK 执行当前按钮或多选勾选、菜单键弹出行菜单、返回键退出多选或返回上级。

    private boolean netdiskKey(KeyEvent event){
        switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(netdiskCol>0){netdiskCol--;render();} else if(isDownloads()){menuFocus=true;render();} else netdiskBack(); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(!rows.isEmpty()&&netdiskCol<rows.get(itemIndex).actions.size()){netdiskCol++;render();} return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:case KeyEvent.KEYCODE_CHANNEL_UP:
                // Moves down with wrap-around, e.g. from row 4 of 5 to row 0, and clamps the
                // column to the new row's button count.
                if(!rows.isEmpty()){itemIndex=(itemIndex+1)%rows.size();netdiskCol=Math.min(netdiskCol,rows.get(itemIndex).actions.size());render();} return true;
            case KeyEvent.KEYCODE_DPAD_UP:case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // Moves up with wrap-around: from row 0 of 5, (0+5-1)%5 gives row 4.
                if(!rows.isEmpty()){itemIndex=(itemIndex+rows.size()-1)%rows.size();netdiskCol=Math.min(netdiskCol,rows.get(itemIndex).actions.size());render();} return true;
            case KeyEvent.KEYCODE_MENU:case KeyEvent.KEYCODE_SETTINGS:
                // Shows the row menu when the row has one. Otherwise downloads returns focus to
                // the menu, and netdisk only consumes the key.
                if(!rows.isEmpty()&&itemIndex>=0&&itemIndex<rows.size()&&showRowMenu(rows.get(itemIndex))) return true;
                if(isDownloads()){menuFocus=true;render();} return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:case KeyEvent.KEYCODE_ENTER:case KeyEvent.KEYCODE_NUMPAD_ENTER:{
                if(rows.isEmpty()) return true; Row row=rows.get(itemIndex);
                // Columns are 1-based, so column 3 runs the row's third button (index 2).
                if(netdiskCol>0&&netdiskCol<=row.actions.size()){RowAction action=row.actions.get(netdiskCol-1); if(action.action!=null)action.action.run(); return true;}
                // In multi mode, OK on a file row toggles its selection, looking the file up by
                // remotePath.
                if(netdiskMulti&&row.netdiskSelectable){ServerClient.NetdiskFile file=netdiskFile(row.remotePath); if(file!=null)toggleNetdiskSelected(file); return true;}
                if(row.action!=null)row.action.run(); return true;
            }
            // Back on downloads focuses the menu. On netdisk it leaves multi-select first, then
            // goes up a level, or to the menu at root.
            case KeyEvent.KEYCODE_BACK: if(isDownloads()){menuFocus=true;render();} else if(netdiskMulti) exitNetdiskMulti(); else netdiskBack(); return true;
            default: return super.dispatchKeyEvent(event);
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-downs drive navigation. Key-ups for the codes listed in isKey are consumed
        // here, so they never reach default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return isKey(event.getKeyCode()) || super.dispatchKeyEvent(event);
        if (menuFocus) {
            switch (event.getKeyCode()) {
                // Up and down in the menu wrap and load the page at once; e.g. up from entry 0 of
                // 6 goes to entry 5. onMenuSelected sets the netdisk driver from the chosen entry.
                case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_CHANNEL_DOWN: menuIndex=(menuIndex+menuEntries.size()-1)%menuEntries.size(); onMenuSelected(); return true;
                case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_CHANNEL_UP: menuIndex=(menuIndex+1)%menuEntries.size(); onMenuSelected(); return true;
                // Entering the content always starts at row 0.
                case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER: menuFocus=false; itemIndex=0; render(); return true;
                // Back or left while the menu has focus closes the screen.
                case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_DPAD_LEFT: finish(); return true;
                default: return super.dispatchKeyEvent(event);
            }
        }
        // Netdisk and downloads pages use the column-aware handler; other pages move over whole
        // rows only.
        if (isNetdisk() || isDownloads()) return netdiskKey(event);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // Moves up with wrap-around across rows; with no rows the key is still consumed.
                if (!rows.isEmpty()) { itemIndex=(itemIndex+rows.size()-1)%rows.size(); render(); } return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (!rows.isEmpty()) { itemIndex=(itemIndex+1)%rows.size(); render(); } return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Right and OK both run the focused row's action.
                if (itemIndex>=0 && itemIndex<rows.size()) { Row row=rows.get(itemIndex); if(row.action!=null) row.action.run(); } return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isNetdisk() && !menuFocus) { netdiskBack(); return true; }
                // Left returns focus to the menu.
                menuFocus = true; render(); return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SETTINGS:
                // Shows the row menu when the row has one; otherwise focus returns to the menu.
                if (!menuFocus && itemIndex>=0 && itemIndex<rows.size() && showRowMenu(rows.get(itemIndex))) return true;
                menuFocus = true; render(); return true;
            case KeyEvent.KEYCODE_BACK: menuFocus = true; render(); return true;
            // The info key shows the bound server's name and address in the status line.
            case KeyEvent.KEYCODE_INFO: showStatus(ServerPrefs.name(this)+" · "+ServerPrefs.base(this)); return true;
            default: return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Returns true for a fixed set of raw key codes, whose key-up events dispatchKeyEvent
     * consumes.
     */
    private boolean isKey(int code){ switch(code){ case KeyEvent.KEYCODE_DPAD_UP:case KeyEvent.KEYCODE_DPAD_DOWN:case KeyEvent.KEYCODE_DPAD_LEFT:case KeyEvent.KEYCODE_DPAD_RIGHT:case KeyEvent.KEYCODE_DPAD_CENTER:case KeyEvent.KEYCODE_ENTER:case KeyEvent.KEYCODE_MENU:case KeyEvent.KEYCODE_NUMPAD_ENTER:case KeyEvent.KEYCODE_SETTINGS:case KeyEvent.KEYCODE_BACK:case KeyEvent.KEYCODE_INFO:case KeyEvent.KEYCODE_CHANNEL_UP:case KeyEvent.KEYCODE_CHANNEL_DOWN: return true; default: return false; } }
    /**
     * shutdownNow stops cover workers, and removeCallbacksAndMessages(null) also drops pending job
     * polls and anything else posted on the handler.
     */
    @Override protected void onDestroy() { coverExecutor.shutdownNow(); handler.removeCallbacks(taskTick); handler.removeCallbacks(castTick); handler.removeCallbacksAndMessages(null); super.onDestroy(); }
    /**
     * Converts dp to pixels with rounding; e.g. at density 2.0, dp(300) gives 600 px.
     */
    private int dp(int value){ return Math.round(value * getResources().getDisplayMetrics().density); }

    // 菜单项：label 是电视显示的中文，kind 是标识，driver 仅网盘项使用（如 "baidu"）。
    private static final class MenuEntry {
        /**
         * driver is empty for non-netdisk entries, and buildMenuEntries compares it only when the
         * kind is netdisk.
         */
        final String kind; final String label; final String driver;
        MenuEntry(String kind, String label, String driver) { this.kind = kind; this.label = label; this.driver = driver; }
    }

    /**
     * One content row. action runs on OK or a tap on the body, actions are the inline buttons at
     * columns 1..n, and menuActions appear only in the menu-key dialog. Null label, detail and
     * cover become empty strings, so layout code can call isEmpty safely.
     */
    private static final class Row {
        /**
         * detail is not final because buildNetdiskRows prefixes it after construction; remotePath
         * and the netdisk flags are set only by the netdisk row builders.
         */
        final String label; String detail; final Runnable action; final String cover; final List<RowAction> actions = new ArrayList<>(); String remotePath=""; boolean netdiskSelectable, netdiskParent, netdiskToolbar; final List<RowAction> menuActions = new ArrayList<>();
        Row(String label, String detail, Runnable action) { this(label, detail, action, ""); }
        Row(String label, String detail, Runnable action, String cover) { this.label = label == null ? "" : label; this.detail = detail == null ? "" : detail; this.action = action; this.cover = cover == null ? "" : cover; }
        /**
         * Both adders return the row, so builders can chain several buttons or menu items.
         */
        Row action(String label, Runnable action) { actions.add(new RowAction(label, action)); return this; }
        Row menu(String label, Runnable action) { menuActions.add(new RowAction(label, action)); return this; }
        /**
         * Any flag or inline button selects the button layout and column focus; on the netdisk
         * page, loading, empty and error rows have none and stay plain.
         */
        boolean isNetdiskRow(){ return netdiskToolbar||netdiskSelectable||netdiskParent||!actions.isEmpty(); }
    }
    /**
     * A null label becomes an empty string. action may be null, and every caller checks it before
     * running.
     */
    private static final class RowAction { final String label; final Runnable action; RowAction(String label, Runnable action) { this.label = label == null ? "" : label; this.action = action; } }
}
