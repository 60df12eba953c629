/*
 * Shows the workspace page, which lists saved tab sessions and acts on the current tab list in
 * a.tabs. show checks the mode and store readability, opens a page dialog, and fill builds its
 * body. Each card opens options, which sends the chosen action to save, switch, add, overwrite,
 * rename, delete or WorkspaceDetails.menu. The page Dialog d and body b are passed through so that
 * actions can call fill to redraw in place or dismiss the page after a switch. The sheet and name
 * dialogs keep their Dialog in a one-slot array, because click listeners need to dismiss a dialog
 * that is only created after they are attached.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkspaceSheet {
    static void show(MainActivity a) {
        if (!WorkspaceDetails.normal(a)) {
            a.unavailableFeature("Workspaces", "Normal workspaces are unavailable in Private Mode. Private tabs save in protected mode instead.");
            return;
        }
        // An unreadable store stops here with only a toast, so nothing below can save over it.
        if (!SessionStore.readable(a.sp)) {
            toast(a, "Workspace store unreadable: retained unchanged. Inspect Maintenance; no reset performed."); return;
        }
        LinearLayout b = a.mbody(); Dialog d = a.mpage("Workspaces", b, 12); fill(a, d, b); d.show();
    }

    /**
     * Clears and rebuilds the whole body on each call. That is what every action's refresh relies
     * on. The active name is shown only if that workspace still exists in the store.
     */
    private static void fill(MainActivity a, Dialog d, LinearLayout b) {
        if (!WorkspaceDetails.normal(a)) {
            return;
        }
        b.removeAllViews();
        TextView intro = a.tv("A workspace is a named session. Save your open tabs, switch between sets and pick up where you left off.", 13, a.cSub());
        intro.setPadding(0, a.dp(2), 0, a.dp(8)); b.addView(intro);
        b.addView(a.mrow("Save current tabs as workspace", null, () -> nameDialog(a, null, n -> saveCurrent(a, d, b, n))));
        String active = SessionStore.active(a.sp);
        if (!active.isEmpty() && SessionStore.find(a.sp, active) != null) { TextView t = a.tv(UiText.t("Active workspace: ") + active, 12, FeatureTheme.accent(a, 12)); t.setPadding(a.dp(2), a.dp(6), a.dp(2), a.dp(2)); b.addView(t); }
        ArrayList<JSONObject> all = SessionStore.list(a.sp);
        // With no workspaces, only the empty-state text follows the save row, and no cards are
        // added.
        if (all.isEmpty()) { TextView e = a.tv("No workspaces yet. Save your current tabs to start one.", 13, a.cSub()); e.setPadding(a.dp(2), a.dp(18), a.dp(2), 0); b.addView(e); return; }
        for (JSONObject w : all) b.addView(card(a, d, b, w, active));
    }

    private static View card(MainActivity a, Dialog d, LinearLayout b, JSONObject w, String active) {
        LinearLayout c = new LinearLayout(a); c.setOrientation(LinearLayout.VERTICAL); c.setBackground(a.round(a.cCard(), 12));
        c.setPadding(a.dp(14), a.dp(11), a.dp(14), a.dp(11));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, a.dp(4), 0, a.dp(4)); c.setLayoutParams(lp);
        // A missing tabs array counts as 0. isActive is an exact name match with the stored active
        // workspace.
        String name = w.optString("name"); JSONArray tabs = w.optJSONArray("tabs"); int n = tabs == null ? 0 : tabs.length(); boolean isActive = name.equals(active);
        c.addView(a.tv(name + (isActive ? "  \u2713" : ""), 15, a.cText()));
        long upd = w.optLong("updated", 0);
        // The subtitle is built as, for example, "ARCHIVED | 3 tabs · Updated …". It reads "1 tab"
        // for one tab, and the updated part is left out when the timestamp is 0 or missing.
        TextView sub = a.tv((w.optBoolean("archived") ? "ARCHIVED | " : "") + n + (n == 1 ? " tab" : " tabs") + (upd > 0 ? " \u00b7 Updated " + a.ago(upd) : ""), 12, a.cSub());
        sub.setPadding(0, a.dp(3), 0, 0); c.addView(sub);
        RabexMotion.press(c);
        c.setOnClickListener(v -> options(a, d, b, w, isActive));
        return c;
    }

    private static void options(MainActivity a, Dialog d, LinearLayout b, JSONObject w, boolean active) {
        String n = w.optString("name");
        // The action indexes below follow this array's order.
        sheet(a, n, new String[]{"Switch to this workspace", "Add tabs to current session", "Overwrite with current tabs", "Rename", "Delete", "Details / duplicate / archive / export"}, which -> {
            if (!WorkspaceDetails.normal(a)) return;
            switch (which) {
                case 0:
                    confirmSwitch(a, d, b, w);
                    break;
                case 1:
                    addToCurrent(a, w);
                    break;
                case 2:
                    overwrite(a, d, b, n);
                    break;
                case 3:
                    nameDialog(a, n, nn -> {
                        if (!WorkspaceDetails.normal(a)) return;
                        if (SessionStore.rename(a.sp, n, nn)) { toast(a, "Renamed"); fill(a, d, b); }
                        else toast(a, "Could not rename - name empty, too long or already used");
                    });
                    break;
                case 4:
                    confirmDelete(a, d, b, n);
                    break;
                case 5:
                    WorkspaceDetails.menu(a, w, () -> fill(a, d, b));
                    break;
            }
        });
    }

    private static void saveCurrent(MainActivity a, Dialog d, LinearLayout b, String name) {
        if (!WorkspaceDetails.normal(a)) {
            return;
        }
        JSONObject snap = SessionStore.snapshot(a.tabs, a.cur); JSONArray tabs = snap.optJSONArray("tabs");
        if (tabs == null || tabs.length() == 0) { toast(a, "No web tabs to save"); return; }
        // save returns 0 on failure, 1 when it created an entry and 2 when it updated an existing
        // one. The toast uses the same mapping.
        int r = SessionStore.save(a.sp, name, tabs, snap.optInt("cur", 0));
        if (r == 0) { toast(a, "Could not save - name invalid or workspace limit reached"); return; }
        toast(a, r == 1 ? "Workspace saved" : "Workspace updated"); fill(a, d, b);
    }

    private static void confirmSwitch(MainActivity a, Dialog d, LinearLayout b, JSONObject w) {
        if (!WorkspaceDetails.normal(a)) {
            return;
        }
        JSONObject snap = SessionStore.snapshot(a.tabs, a.cur); JSONArray cur = snap.optJSONArray("tabs");
        boolean hasTabs = cur != null && cur.length() > 0;
        // With no current web tabs there is nothing to lose, so the switch happens without asking.
        if (!hasTabs) { doSwitch(a, d, w); return; }
        confirmCard(a, "Switching replaces your current tabs. Save them first if you want to keep them.", new String[]{"Save current first, then switch", "Switch now", "Cancel"}, which -> {
            // The switch happens only if the quiet save succeeded, so a failed save keeps the
            // current tabs.
            if (which == 0) nameDialog(a, null, name -> { if (saveCurrentQuiet(a, name)) doSwitch(a, d, w); });
            else if (which == 1) doSwitch(a, d, w);
        });
    }

    private static boolean saveCurrentQuiet(MainActivity a, String name) {
        if (!WorkspaceDetails.normal(a)) {
            return false;
        }
        JSONObject snap = SessionStore.snapshot(a.tabs, a.cur); JSONArray tabs = snap.optJSONArray("tabs");
        if (tabs == null || tabs.length() == 0) return false;
        int r = SessionStore.save(a.sp, name, tabs, snap.optInt("cur", 0));
        toast(a, r == 0 ? UiText.t("Current tabs could not be saved") : UiText.t("Current tabs saved as ") + name);
        // Any non-zero result counts as saved, whether the entry was new or updated.
        return r != 0;
    }

    private static void doSwitch(MainActivity a, Dialog d, JSONObject w) {
        if (!WorkspaceDetails.normal(a)) {
            return;
        }
        JSONArray saved = w.optJSONArray("tabs"); if (saved == null || saved.length() == 0) { toast(a, "This workspace has no tabs"); return; }
        JSONArray filtered = new JSONArray();
        // Keeps at most 200 entries that TimelineCenter.safe accepts. The switch aborts before any
        // tab is torn down if none are accepted.
        for (int i = 0; i < saved.length() && filtered.length() < 200; i++) if (TimelineCenter.safe(saved.optJSONObject(i))) filtered.put(saved.optJSONObject(i));
        if (filtered.length() == 0) { toast(a, "No safe normal URLs to restore"); return; }
        for (MainActivity.Tab t : a.tabs) {
            // Every WebView is released through both the private session and WebViewLife445. Each
            // call is guarded on its own so that one failure does not skip the other. Snapshot and
            // kept state are dropped as well.
            if (t.wv != null) { try { a.privateSession.destroy(t.wv); } catch (Throwable ignored) { } try { WebViewLife445.destroy(t, t.wv); } catch (Throwable ignored) { } t.wv = null; }
            Home450Keep.drop(a, t);
            RabexSnapshots.remove(t);
            t.state = null;
        }
        boolean hadPrivate = false;
        // This runs as a second pass over the still-populated list to find incognito,
        // non-private-world tabs and clear their site notifications. It must come before
        // a.tabs.clear().
        for (MainActivity.Tab t : a.tabs) { if (t.incognito && !t.privateWorld) hadPrivate = true; try { a.siteNotify().clearFor(t); } catch (Throwable ignored) { } }
        a.tabs.clear();
        // The private session is finished only if such a tab existed.
        if (hadPrivate) { try { a.privateSession.finish(); } catch (Throwable ignored) { } }
        for (int i = 0; i < filtered.length(); i++) {
            JSONObject t = filtered.optJSONObject(i);
            if (!TimelineCenter.safe(t)) {
                continue;
            }
            MainActivity.Tab nt = new MainActivity.Tab(); nt.url = t.optString("url"); nt.title = t.optString("title", "New tab"); nt.pinned = t.optBoolean("pin"); nt.group = t.optString("group", ""); a.tabs.add(nt);
        }
        // A blank tab is added whenever the rebuilt list is empty, so a.tabs is never empty
        // afterwards.
        if (a.tabs.isEmpty()) a.tabs.add(new MainActivity.Tab());
        int idx = w.optInt("cur", 0);
        // The stored "cur" is used as an index into the rebuilt list and falls back to 0 when out
        // of range. For example, cur 5 with 3 restored tabs shows tab 0. shownTab is cleared first
        // because all previous Tab objects were removed.
        a.shownTab = null; a.showTab(idx >= 0 && idx < a.tabs.size() ? idx : 0);
        SessionStore.setActive(a.sp, w.optString("name")); WorkspaceDetails.opened(a, w);
        // The new tab list is persisted and the active name recorded before the page closes.
        a.persistTabs(); d.dismiss(); toast(a, UiText.t("Switched to ") + w.optString("name"));
    }

    private static void addToCurrent(MainActivity a, JSONObject w) {
        if (!WorkspaceDetails.normal(a)) {
            return;
        }
        // Appends the accepted tabs to the end of the current list without replacing anything or
        // applying the 200 limit. n counts only the accepted tabs.
        JSONArray saved = w.optJSONArray("tabs"); if (saved == null || saved.length() == 0) { toast(a, "This workspace has no tabs"); return; }
        int n = 0;
        for (int i = 0; i < saved.length(); i++) {
            JSONObject t = saved.optJSONObject(i);
            if (!TimelineCenter.safe(t)) {
                continue;
            }
            MainActivity.Tab nt = new MainActivity.Tab(); nt.url = t.optString("url"); nt.title = t.optString("title", "New tab"); nt.pinned = t.optBoolean("pin"); nt.group = t.optString("group", ""); a.tabs.add(nt); n++;
        }
        a.persistTabs(); WorkspaceDetails.opened(a, w); toast(a, n + UiText.t(n == 1 ? " tab" : " tabs") + UiText.t(" added to the current session"));
    }

    private static void overwrite(MainActivity a, Dialog d, LinearLayout b, String name) {
        if (!WorkspaceDetails.normal(a)) {
            return;
        }
        JSONObject snap = SessionStore.snapshot(a.tabs, a.cur); JSONArray tabs = snap.optJSONArray("tabs");
        if (tabs == null || tabs.length() == 0) { toast(a, "No web tabs to save"); return; }
        int r = SessionStore.save(a.sp, name, tabs, snap.optInt("cur", 0));
        // Success is reported only for result 2, meaning an existing entry was updated. The list
        // is redrawn whatever the result.
        toast(a, r == 2 ? "Workspace updated" : "Could not update this workspace"); fill(a, d, b);
    }

    private static void confirmDelete(MainActivity a, Dialog d, LinearLayout b, String name) {
        // Deleting changes only the stored workspace, not a.tabs. The mode is checked again at
        // click time.
        confirmCard(a, "Delete workspace \"" + name + "\"? Your open tabs are not touched.", new String[]{"Delete", "Cancel"}, which -> { if (which == 0 && WorkspaceDetails.normal(a)) { SessionStore.delete(a.sp, name); toast(a, "Workspace deleted"); fill(a, d, b); } });
    }

    private interface Pick { void pick(int which); }

    /**
     * Each action dismisses the card before calling pick, so any dialog that the pick opens is not
     * stacked over the stale card.
     */
    private static void confirmCard(MainActivity a, String message, String[] actions, Pick pick) {
        PlainPopupCard card = new PlainPopupCard(a, message, a.ab());
        for (int i = 0; i < actions.length; i++) {
            final int choice = i;
            card.action("info", actions[i], null, () -> {
                if (card.dialog != null) {
                    card.dialog.dismiss();
                }
                pick.pick(choice);
            });
        }
        card.show();
    }

    private static void sheet(MainActivity a, String title, String[] actions, Pick pick) {
        Dialog[] holder = new Dialog[1]; LinearLayout b = new LinearLayout(a); b.setOrientation(LinearLayout.VERTICAL); b.setPadding(a.dp(2), 0, a.dp(2), 0);
        TextView t = a.tv(title, 16, a.cText()); t.setPadding(0, 0, 0, a.dp(10)); b.addView(t);
        for (int i = 0; i < actions.length; i++) {
            TextView act = a.tv(actions[i], 14.5f, a.cText()); act.setPadding(a.dp(6), a.dp(12), a.dp(6), a.dp(12));
            // holder[0] is set only after the loop, before show. That is fine because listeners
            // run only after a click.
            RabexMotion.press(act); final int idx = i; act.setOnClickListener(v -> { holder[0].dismiss(); pick.pick(idx); });
            b.addView(act);
        }
        holder[0] = a.bsheet(b); holder[0].show();
    }

    interface NameCallback { void name(String name); }

    private static void nameDialog(MainActivity a, String initial, NameCallback cb) {
        Dialog[] holder = new Dialog[1];
        LinearLayout b = new LinearLayout(a); b.setOrientation(LinearLayout.VERTICAL); b.setPadding(a.dp(2), 0, a.dp(2), 0);
        // A null initial means create; otherwise the field is pre-filled and the cursor is placed
        // at the end for renaming.
        TextView t = a.tv(initial == null ? "New workspace" : "Rename workspace", 16, a.cText()); t.setPadding(0, 0, 0, a.dp(10)); b.addView(t);
        EditText input = new EditText(a); input.setHint(UiText.t("Name, e.g. Study")); input.setHintTextColor(a.cSub()); input.setTextColor(a.cText());
        input.setTextSize(14); input.setSingleLine(true); input.setBackground(a.round(a.cChip(), 14));
        input.setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(10));
        if (initial != null) { input.setText(initial); input.setSelection(initial.length()); }
        b.addView(input, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout row = new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.END); row.setPadding(0, a.dp(14), 0, 0);
        TextView cancel = a.tv("Cancel", 14, a.cSub()); cancel.setPadding(a.dp(14), a.dp(8), a.dp(14), a.dp(8));
        cancel.setOnClickListener(v -> holder[0].dismiss());
        TextView ok = a.tv("Save", 14, 0xFFFFFFFF); ok.setTag("rabexKeepInk");
        ok.setBackground(a.round(FeatureTheme.accent(a, 12), 18)); ok.setPadding(a.dp(18), a.dp(8), a.dp(18), a.dp(8)); RabexMotion.press(ok);
        ok.setOnClickListener(v -> {
            String name = SessionStore.validName(input.getText().toString());
            // On a rejected name the dialog stays open. The callback receives the value returned
            // by validName rather than the raw text.
            if (name == null) { toast(a, "Enter a name (1-40 characters)"); return; }
            holder[0].dismiss();
            cb.name(name);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMargins(a.dp(12), 0, 0, 0);
        row.addView(cancel); row.addView(ok, lp); b.addView(row);
        holder[0] = a.bsheet(b);
        // The soft input mode is set before show so the keyboard opens with the sheet and the
        // layout resizes around it.
        if (holder[0].getWindow() != null) holder[0].getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        holder[0].show();
        input.requestFocus();
        try { InputMethodManager imm = (InputMethodManager) a.getSystemService(a.INPUT_METHOD_SERVICE); if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT); } catch (Throwable ignored) { }
    }

    private static void toast(MainActivity a, String msg) { RabexToast.show(a, msg, 0); }
}
