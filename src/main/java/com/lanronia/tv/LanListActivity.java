/*
 * Base for the full-screen list screens (LAN share browsing, server series): a title, a status
 * line, a scrolling column of rows and a key hint, built in code on one panel. Subclasses fill
 * rows in buildRows; reload clears them, calls buildRows and renders, keeping the focused index
 * when it is still in range. Up and down move the focus with wrap-around, OK runs the focused
 * row's action, back and left go to onBackKey, menu to onMenuKey and info to onInfoKey.
 */
package com.lanronia.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 局域网列表页基类：标题、状态、行列表与按键提示。 */
public abstract class LanListActivity extends Activity {
    /** Rows in on-screen order; index is the focused one. */
    protected final List<Row> rows = new ArrayList<>();
    protected int index;
    private TextView titleView, statusView, hintView;
    private LinearLayout list;
    private ScrollView scroll;

    protected abstract String screenTitle();

    protected abstract void buildRows();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.menu_panel_bg);
        panel.setPadding(dp(40), dp(28), dp(40), dp(24));
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        titleView = new TextView(this);
        titleView.setTextColor(0xFFE6EEF8);
        titleView.setTextSize(28);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(titleView);
        statusView = new TextView(this);
        statusView.setTextColor(0xFFB8FFE9);
        statusView.setTextSize(16);
        statusView.setPadding(0, dp(8), 0, 0);
        statusView.setVisibility(View.GONE);
        panel.addView(statusView);
        scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setPadding(0, dp(12), 0, 0);
        scroll.setClipToPadding(false);
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,
                1));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        hintView = new TextView(this);
        hintView.setTextColor(0xFF6E86A0);
        hintView.setTextSize(18);
        hintView.setPadding(0, dp(10), 0, 0);
        panel.addView(hintView);
        setContentView(root);
        setTitle(screenTitle());
        reload();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleView != null) titleView.setText(title);
    }

    /** An empty or null text hides the status line. */
    protected void setStatus(String text) {
        statusView.setText(text == null ? "" : text);
        statusView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    protected void setHint(String text) {
        hintView.setText(text);
    }

    protected void reload() {
        rows.clear();
        buildRows();
        render();
    }

    /** Rebuilds every row view; a focus past the end goes back to the first row. */
    private void render() {
        if (index < 0 || index >= rows.size()) index = 0;
        list.removeAllViews();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            TextView text = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(6);
            text.setLayoutParams(lp);
            text.setMinHeight(dp(64));
            text.setText(row.detail.isEmpty() ? row.label : row.label + "   " + row.detail);
            text.setTextSize(22);
            text.setTextColor(getResources().getColorStateList(R.color.menu_row_text));
            text.setBackgroundResource(R.drawable.menu_row_bg);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setPadding(dp(22), dp(10), dp(22), dp(10));
            text.setMaxLines(2);
            text.setSelected(i == index);
            final int at = i;
            text.setOnClickListener(v -> { index = at; render(); runRow(at); });
            list.addView(text);
        }
        // Scrolls after layout so the focused row's top is known.
        final int focused = index;
        scroll.post(() -> {
            View v = list.getChildAt(focused);
            if (v != null) scroll.smoothScrollTo(0, Math.max(0, v.getTop() - dp(40)));
        });
    }

    private void runRow(int at) {
        if (at >= 0 && at < rows.size() && rows.get(at).action != null) rows.get(at).action.run();
    }

    protected void onBackKey() {
        finish();
    }

    /** Shows the focused row's menu items in a dialog; a row without any ignores the key. */
    protected void onMenuKey() {
        if (index < 0 || index >= rows.size()) return;
        Row row = rows.get(index);
        if (row.menu.isEmpty()) return;
        String[] labels = new String[row.menu.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = row.menu.get(i).label;
        new AlertDialog.Builder(this).setTitle(row.label).setItems(labels, (d, which) -> {
            Runnable action = row.menu.get(which).action;
            if (action != null) action.run();
        }).show();
    }

    protected void onInfoKey() {}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (!isKey(code)) return super.dispatchKeyEvent(event);
        // Only key-downs act; the matching key-ups are consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!rows.isEmpty()) { index = (index + rows.size() - 1) % rows.size(); render(); }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!rows.isEmpty()) { index = (index + 1) % rows.size(); render(); }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                runRow(index);
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                onBackKey();
                return true;
            case KeyEvent.KEYCODE_MENU:
                onMenuKey();
                return true;
            default:
                onInfoKey();
                return true;
        }
    }

    private static boolean isKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_INFO:
                return true;
            default:
                return false;
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** One row: label and detail are shown, action runs on OK, menu items on the menu key. */
    protected static final class Row {
        final String label;
        final String detail;
        final Runnable action;
        final List<Row> menu = new ArrayList<>();

        Row(String label, String detail, Runnable action) {
            this.label = label == null ? "" : label;
            this.detail = detail == null ? "" : detail;
            this.action = action;
        }

        /** Returns the row, so several items can be chained. */
        Row menu(String label, Runnable action) {
            menu.add(new Row(label, "", action));
            return this;
        }
    }
}
