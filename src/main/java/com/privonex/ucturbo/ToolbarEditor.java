package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Lock/switch customization for the app chrome bottom bar. Back is fixed first; My Tools + Menu
 *  are fixed last. The middle items can be shown/hidden or reordered. */
public class ToolbarEditor {
    static final String ORDER_KEY = "tbOrder";
    static final String[] MIDDLE = { "tabs", "home", "forward", "reload", "share" };

    /**
     * Any key not listed falls through to "Menu", and likewise to "lines" in icon().
     */
    static String label(String k) {
        return "back".equals(k) ? "Back" : "forward".equals(k) ? "Forward"
                : "reload".equals(k) ? "Reload" : "home".equals(k) ? "Home"
                : "tabs".equals(k) ? "Tabs" : "tools".equals(k) ? "My Tools"
                : "share".equals(k) ? "Share" : "Menu";
    }
    static String icon(String k) {
        return "back".equals(k) ? "back" : "forward".equals(k) ? "fwd" : "reload".equals(k) ? "reload"
                : "home".equals(k) ? "home" : "tabs".equals(k) ? "tabsq" : "tools".equals(k) ? "cube"
                : "share".equals(k) ? "share" : "lines";
    }
    static List<String> middleOrder(SharedPreferences sp) {
        // A stored value of the wrong type is read as absent instead of crashing.
        String raw = null; try { raw = sp.getString(ORDER_KEY, null); } catch (ClassCastException ignored) {}
        return ToolbarOrder.normalize(raw);
    }
    static boolean vis(SharedPreferences sp, String k) {
        // Only home and tabs are visible by default; a wrong-type value falls back to that
        // default.
        try { return sp.getBoolean("tbVis_" + k, "home".equals(k) || "tabs".equals(k)); }
        catch (ClassCastException ignored) { return "home".equals(k) || "tabs".equals(k); }
    }
    /** True when the user has not customized anything (no keys set), so the default layout applies. */
    static boolean untouched(SharedPreferences sp) {
        // Checks exactly the keys that reset() removes. Any write to them leaves the default
        // layout.
        if (sp.contains(ORDER_KEY)) return false;
        for (String k : MIDDLE) if (sp.contains("tbVis_" + k)) return false;
        return true;
    }
    /** Ordered bar slots. Back and My Tools+Menu are locked; the middle items can move/hide. */
    public static List<String> barItems(SharedPreferences sp) {
        List<String> out = new ArrayList<>();
        // The default bar has no Back, unlike every customized bar. Flipping one switch therefore
        // also adds Back and uses the stored middle order.
        if (untouched(sp)) { out.add("tabs"); out.add("home"); out.add("tools"); out.add("menu"); return out; }
        out.add("back");
        for (String k : middleOrder(sp)) if (vis(sp, k)) out.add(k);
        out.add("tools"); out.add("menu");
        return out;
    }
    static void saveOrder(SharedPreferences sp, List<String> order) { sp.edit().putString(ORDER_KEY, ToolbarOrder.encode(order)).apply(); }
    static void reset(SharedPreferences sp) {
        SharedPreferences.Editor e = sp.edit().remove(ORDER_KEY);
        for (String k : MIDDLE) e.remove("tbVis_" + k);
        e.apply();
    }

    /** Shared row geometry (52dp minimum height) for locked and draggable rows. */
    static LinearLayout rowShell(MainActivity a) {
        LinearLayout r = new LinearLayout(a); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(a.dp(4), a.dp(10), a.dp(4), a.dp(10)); r.setMinimumHeight(a.dp(52)); return r;
    }
    /** Non-removable row: icon, label, "Always on" text and a lock icon. */
    static View lockRow(MainActivity a, String key) {
        LinearLayout r = rowShell(a);
        r.addView(new IconView(a, icon(key), a.cText()).stroke(1.7f), new LinearLayout.LayoutParams(a.dp(22), a.dp(22)));
        TextView t = a.tv(label(key), 13.5f, a.cText()); t.setPadding(a.dp(12), 0, 0, 0);
        r.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(a.tv("Always on", 11.5f, a.cSub()));
        IconView lock = new IconView(a, "lock", a.cSub()).stroke(1.7f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(16), a.dp(16)); lp.leftMargin = a.dp(6);
        lock.setContentDescription(UiText.f("%s always available in custom toolbar", UiText.t(label(key)))); r.addView(lock, lp);
        return r;
    }
    /** Draggable/toggleable middle-item row: icon, label, visibility switch and drag handle. */
    static View midRow(MainActivity a, String key) {
        LinearLayout r = rowShell(a);
        r.addView(new IconView(a, icon(key), a.cText()).stroke(1.7f), new LinearLayout.LayoutParams(a.dp(22), a.dp(22)));
        TextView t = a.tv(label(key), 13.5f, a.cText()); t.setPadding(a.dp(12), 0, 0, 0);
        r.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        Switch sw = new RabexSwitch(a);
        sw.setContentDescription(UiText.f("%s toolbar visibility", UiText.t(label(key))));
        sw.setChecked(vis(a.sp, key));
        // Any switch change, even back to its default value, marks the toolbar as customized.
        sw.setOnCheckedChangeListener((b, on) -> { a.sp.edit().putBoolean("tbVis_" + key, on).apply(); a.rebuildToolbar(); });
        r.addView(sw);
        IconView drag = new IconView(a, "lines", a.cSub()).stroke(1.7f);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(a.dp(18), a.dp(18)); dl.leftMargin = a.dp(8);
        drag.setContentDescription(UiText.f("Drag %s to reorder", UiText.t(label(key)))); r.addView(drag, dl);
        return r;
    }

    /** Row index (0..n-1) under a y inside the list, or -1. Skips the leading lock row. */
    static int rowAt(LinearLayout list, float y, int n) {
        for (int i = 1; i <= n; i++) {
            View v = list.getChildAt(i);
            if (v != null && y >= v.getTop() && y < v.getBottom()) return i - 1;
        }
        return -1;
    }

    public static void show(final MainActivity a) {
        LinearLayout body = a.mbody();
        Dialog d = a.mpage(a.tr("Toolbar"), body);
        // Reordering uses a hand-rolled touch drag on the row list
        final int[] dragging = { -1 };
        final Runnable[] build = new Runnable[1];
        build[0] = () -> {
            body.removeAllViews();
            // Fresh list captured by the touch listener. Drags change it in place and save it on
            // every step.
            final List<String> order = middleOrder(a.sp);
            body.addView(lockRow(a, "back"));                        // leading, locked
            for (String key : order) body.addView(midRow(a, key));   // movable, toggleable
            body.addView(lockRow(a, "tools"));                       // trailing locked pair
            body.addView(lockRow(a, "menu"));
            TextView reset = a.tv("Reset to default", 13.5f, 0xFF3F5BFF); reset.setGravity(Gravity.CENTER);
            reset.setPadding(0, a.dp(12), 0, a.dp(8));
            reset.setOnClickListener(v -> { reset(a.sp); build[0].run(); a.rebuildToolbar();
                RabexToast.show(a, "Toolbar reset", Toast.LENGTH_SHORT); });
            body.addView(reset);
            // Drag on the grip area: a down over a movable row is claimed and the parent is told
            // not to intercept, so later moves reach this listener.
            body.setOnTouchListener((v, ev) -> {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only touches in the rightmost 52dp of the list start a drag. Elsewhere
                        // the listener returns false.
                        dragging[0] = ev.getX() > body.getWidth() - a.dp(52)   // only the grip area drags
                                ? rowAt(body, ev.getY(), order.size()) : -1;
                        // Keeps a scrolling parent from taking over the following move events.
                        if (dragging[0] >= 0 && body.getParent() != null)
                            body.getParent().requestDisallowInterceptTouchEvent(true);
                        // Returning true on down is what delivers the later move events to this
                        // listener.
                        return dragging[0] >= 0;
                    case MotionEvent.ACTION_MOVE:
                        if (dragging[0] < 0) return false;
                        int t = rowAt(body, ev.getY(), order.size());
                        if (t >= 0 && t != dragging[0]) {
                            // Moves one item. Example: [tabs, home, forward] with 0 dragged to 2
                            // gives [home, forward, tabs].
                            order.add(t, order.remove((int) dragging[0]));    // re-seat the live order
                            saveOrder(a.sp, order);
                            // The view index is the order index + 1, so moving the same view keeps
                            // rowAt in line with order.
                            View row = body.getChildAt(dragging[0] + 1);      // move the view: no rebind
                            body.removeView(row);
                            body.addView(row, t + 1);
                            // Drag index follows the row so later moves continue from its new
                            // slot.
                            dragging[0] = t;
                            a.rebuildToolbar();       // live preview from the ordered list, not view pos
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        dragging[0] = -1;
                        return false;
                }
                return false;
            });
        };
        build[0].run();
        d.show();
    }
}
