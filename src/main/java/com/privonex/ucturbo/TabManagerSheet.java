/*
 * Shows a dialog that lists the activity's tabs, filters them by a lowercase search query, sorts
 * them and splits them into collapsible sections, and rebuilds the whole list in render() whenever
 * any view setting changes. The fields query, grouping, sorting, selecting, selected, collapsed,
 * order and dragged hold the view state between renders and are lost when the sheet is rebuilt.
 * Explicit moves (dragging, moving a section up or down, the move picker) reorder a.tabs through
 * TabOrderOps.move, then reset a.cur to wherever the previously active tab now sits, then persist.
 * Bulk actions work on picked(), which returns the selected tabs in tab-list order.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ClipData;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class TabManagerSheet {
    final MainActivity a;
    final Dialog d;
    final LinearLayout body;
    final LinearLayout rows;
    final LinearLayout tools;
    /**
     * Selected tabs; render() trims this to tabs still in a.tabs, so tabs closed elsewhere drop
     * out of the count and the actions.
     */
    final LinkedHashSet<MainActivity.Tab> selected = new LinkedHashSet<>();
    /**
     * Names of sections whose cards are hidden; kept by name, so a section stays collapsed across
     * renders and comes back collapsed if the same name reappears.
     */
    final HashSet<String> collapsed = new HashSet<>();
    /**
     * Display order of section names; new names are appended as they first appear, it is cleared
     * when grouping changes, and moveGroup swaps adjacent entries.
     */
    final ArrayList<String> order = new ArrayList<>();
    /**
     * Lowercase substring filter; the empty string matches every tab because contains("") is true.
     */
    String query = "";
    /**
     * Index into {Manual, Domain, Last-active day}, used both for the label and by key().
     */
    int grouping;
    /**
     * Index into {Tab order, Title, Recently active}; 0 leaves the a.tabs order untouched.
     */
    int sorting;
    boolean selecting;
    /**
     * Tab whose handle started the current drag; a drop is accepted only if the drag's local state
     * is this same object.
     */
    MainActivity.Tab dragged;

    TabManagerSheet(MainActivity owner) {
        a = owner;
        body = a.mbody();
        d = a.mpage("Manage tabs", body, 12);
        a.protectWorldDialog(d);
        // The window is secured as soon as any tab is private, even when search or collapsing
        // hides every private card.
        for (MainActivity.Tab t : a.tabs) {
            if (t.incognito) MainActivity.secureWindow(d.getWindow());
        }
        EditText search = new EditText(a);
        search.setTextColor(a.cText());
        search.setHintTextColor(a.cSub());
        search.setHint(UiText.t("Search title or address"));
        search.setSingleLine(true);
        body.addView(search);
        tools = new LinearLayout(a);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(tools);
        rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        body.addView(rows);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int c, int n) {}
            @Override
            public void onTextChanged(CharSequence s, int i, int b, int c) {
                // Lowercased with Locale.ROOT so it matches render(), which lowercases title and
                // address the same way.
                query = s.toString().toLowerCase(Locale.ROOT);
                render();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Dismissing drops the drag reference and the selection so the sheet holds no Tab objects
        // after it closes.
        d.setOnDismissListener(dialog -> {
            dragged = null;
            selected.clear();
        });
        render();
        d.show();
    }

    static void show(MainActivity owner) {
        // When tab motion is not allowed, no sheet is created at all.
        if (!owner.tabMotionAllowed()) return;
        new TabManagerSheet(owner);
    }

    TextView action(String label, Runnable work) {
        TextView t = a.tv(label, 12, 0xff7a98ff);
        t.setPadding(a.dp(8), a.dp(10), a.dp(8), a.dp(10));
        t.setOnClickListener(v -> work.run());
        return t;
    }

    String url(MainActivity.Tab t) {
        // A live WebView's current URL is preferred; a tab without one falls back to its stored
        // url, and null becomes "" so callers can test isEmpty().
        String u = t.wv == null ? t.url : t.wv.getUrl();
        return u == null ? "" : u;
    }

    String title(MainActivity.Tab t) {
        if (t.title != null && !t.title.isEmpty()) return t.title;
        // Fallback title: "Home" for a tab with no address, otherwise the host of its address.
        return url(t).isEmpty() ? "Home" : a.hostOf(url(t));
    }

    /**
     * A normal tab counts as sleeping when its WebView has been released but saved state remains;
     * private tabs never count as sleeping.
     */
    boolean sleeping(MainActivity.Tab t) { return !t.incognito && t.wv == null && t.state != null; }

    /**
     * Private and sleeping tabs always get their fixed section names, whatever the grouping, so
     * for example a private tab lands in "Private tabs" even in Domain mode.
     */
    String key(MainActivity.Tab t) {
        if (t.incognito) return "Private tabs";
        if (sleeping(t)) return "Sleeping tabs";
        if (grouping == 1) {
            String host = a.hostOf(url(t));
            return host.isEmpty() ? "Home / local" : host;
        }
        // lastActive is read as epoch milliseconds, and the default-locale date string becomes the
        // section name, so each calendar day is its own section.
        if (grouping == 2) return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(t.lastActive));
        return t.group != null && !t.group.isEmpty() ? t.group : "Ungrouped";
    }

    void render() {
        if (a.isDestroyed()) return;
        // Run first so the selected count and the checkboxes below reflect only open tabs.
        selected.retainAll(a.tabs);
        tools.removeAllViews();
        rows.removeAllViews();
        tools.addView(action(UiText.t("Group: ") + new String[]{"Manual", "Domain", "Last-active day"}[grouping] + " ▾",
                () -> a.ab().setTitle(UiText.t("Group view")).setItems(
                        UiText.t(new String[]{"Manual", "Domain", "Last-active day"}), (dialog, which) -> {
                            // Section names from the old grouping mean nothing in the new one, so
                            // the saved order is discarded.
                            grouping = which; order.clear(); render();
                        }).show()));
        tools.addView(action(UiText.t("Sort: ") + new String[]{"Tab order", "Title", "Recently active"}[sorting] + " ▾",
                () -> a.ab().setTitle(UiText.t("Sort view")).setItems(
                        UiText.t(new String[]{"Tab order", "Title", "Recently active"}), (dialog, which) -> {
                            sorting = which; render();
                        }).show()));
        tools.addView(action(selecting ? "Done" : "Select", () -> {
            // Switching mode in either direction starts from an empty selection.
            selecting = !selecting;
            selected.clear();
            render();
        }));
        if (selecting) {
            LinearLayout bulk = new LinearLayout(a);
            bulk.addView(a.tv(selected.size() + UiText.t(" selected"), 13, a.cText()),
                    new LinearLayout.LayoutParams(0, -2, 1));
            bulk.addView(action("Actions", this::actions));
            rows.addView(bulk);
        }
        ArrayList<MainActivity.Tab> shown = new ArrayList<>();
        for (MainActivity.Tab t : a.tabs) {
            // Hidden popup tabs never appear; the filter matches against title, a space and
            // address joined together.
            if (t.hiddenPopup) continue;
            if ((title(t) + " " + url(t)).toLowerCase(Locale.ROOT).contains(query)) shown.add(t);
        }
        if (sorting == 1) {
            // Collections.sort is stable, so tabs with equal titles keep their tab-list order.
            Collections.sort(shown, (x, y) -> title(x).compareToIgnoreCase(title(y)));
        } else if (sorting == 2) {
            // Arguments swapped to sort newest first.
            Collections.sort(shown, (x, y) -> Long.compare(y.lastActive, x.lastActive));
        }
        // LinkedHashMap keeps sections in the order their first tab appears in the sorted list.
        LinkedHashMap<String, ArrayList<MainActivity.Tab>> buckets = new LinkedHashMap<>();
        for (MainActivity.Tab t : shown) {
            String name = key(t);
            if (!buckets.containsKey(name)) buckets.put(name, new ArrayList<>());
            buckets.get(name).add(t);
        }
        // Names that vanish stay in order; the loop below skips them because they have no bucket.
        for (String name : buckets.keySet()) if (!order.contains(name)) order.add(name);
        // Sleeping and private sections always come last
        ArrayList<String> visibleOrder = new ArrayList<>(order);
        // Forces the two fixed sections to the end, e.g. order [Work, Sleeping tabs, News] becomes
        // [Work, News, Sleeping tabs, Private tabs].
        visibleOrder.removeAll(Arrays.asList("Sleeping tabs", "Private tabs"));
        visibleOrder.add("Sleeping tabs");
        visibleOrder.add("Private tabs");
        for (String name : visibleOrder) {
            ArrayList<MainActivity.Tab> items = buckets.get(name);
            if (items == null) continue;
            LinearLayout head = new LinearLayout(a);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView h = a.tv((collapsed.contains(name) ? "▸ " : "▾ ") + name + " · " + items.size(), 13, a.cText());
            h.setTypeface(Typeface.DEFAULT_BOLD);
            h.setPadding(0, a.dp(10), 0, a.dp(8));
            h.setOnClickListener(v -> {
                // add() returns false when the name was already collapsed, which turns this into a
                // toggle.
                if (!collapsed.add(name)) collapsed.remove(name);
                render();
            });
            head.addView(h, new LinearLayout.LayoutParams(0, -2, 1));
            // Section moves and group options exist only in Manual grouping, where section names
            // are real tab groups, and never for the two fixed sections.
            if (grouping == 0 && !name.equals("Private tabs") && !name.equals("Sleeping tabs")) {
                head.addView(action("↑", () -> moveGroup(name, -1)));
                head.addView(action("↓", () -> moveGroup(name, 1)));
                head.addView(action("•••", () -> groupActions(name, items)));
            }
            rows.addView(head);
            // A collapsed section still shows its header with the tab count.
            if (!collapsed.contains(name)) for (MainActivity.Tab t : items) rows.addView(card(t));
        }
        if (shown.isEmpty()) rows.addView(a.tv("No matching tabs", 13, a.cSub()));
        LinearLayout tail = new LinearLayout(a);
        if (!a.privateWorldActive) {
            tail.addView(action("Recently closed", () -> a.closedDlg()));
            tail.addView(action("Workspaces", () -> WorkspaceSheet.show(a)));
        }
        rows.addView(tail);
        rows.addView(a.tv("Drag the ≡ handle onto another tab to move before it. Group/sort choices change this view only; explicit moves change tab order.", 11, a.cSub()));
    }

    /**
     * Builds one tab card: a checkbox, an optional pin icon, the title, a drag handle, a preview
     * or placeholder, and the host line, with click and drop handlers bound to this tab.
     */
    View card(MainActivity.Tab t) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(a.dp(10), a.dp(7), a.dp(10), a.dp(7));
        c.setBackground(a.round(a.cCard(), 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = a.dp(8);
        c.setLayoutParams(lp);
        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        CheckBox check = new CheckBox(a);
        check.setButtonTintList(ColorStateList.valueOf(0xff7a98ff));
        check.setChecked(selected.contains(t));
        check.setContentDescription(UiText.f("Select %s", title(t)));
        // Ticking any card switches the sheet into select mode, so selection can start without
        // pressing Select.
        check.setOnCheckedChangeListener((buttonView, checked) -> {
            selecting = true;
            if (checked) selected.add(t);
            else selected.remove(t);
            render();
        });
        top.addView(check, new LinearLayout.LayoutParams(a.dp(32), a.dp(36)));
        if (t.pinned) {
            IconView pin = new IconView(a, "pin", FeatureTheme.readableAccent(a, 12)).stroke(2);
            LinearLayout.LayoutParams pinLp = new LinearLayout.LayoutParams(a.dp(14), a.dp(14));
            pinLp.rightMargin = a.dp(4);
            top.addView(pin, pinLp);
        }
        TextView titleView = a.tv(title(t), 12.5f, a.cText());
        if (t.pinned) titleView.setContentDescription(UiText.f("Pinned, %s", title(t)));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        TextView handle = action("≡", () -> toast("Hold and drag to move this tab"));
        handle.setContentDescription(UiText.f("Drag %s to reorder", title(t)));
        // The Tab object travels as the drag's local state; the clip data carries no text, so only
        // local state identifies what is dragged.
        handle.setOnLongClickListener(view -> {
            RabexHaptics.tick(view);
            dragged = t;
            view.startDragAndDrop(ClipData.newPlainText("Tab move", ""), new View.DragShadowBuilder(view), t, 0);
            return true;
        });
        top.addView(handle);
        c.addView(top);
        if (t.incognito) {
            TextView hidden = a.tv("Preview hidden", 12, a.cSub());
            hidden.setGravity(Gravity.CENTER);
            c.addView(hidden, new LinearLayout.LayoutParams(-1, a.dp(82)));
        } else {
            ImageView preview = new ImageView(a);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap shot = null;
            // Local documents never request a snapshot; the home thumbnail is used only for a tab
            // with no address and no snapshot.
            if (!t.localDocument) shot = RabexSnapshots.get(t);
            if (shot != null) preview.setImageBitmap(shot);
            else if (url(t).isEmpty() && a.homeThumb != null) preview.setImageBitmap(a.homeThumb);
            preview.setContentDescription(UiText.t(shot == null ? "Page preview unavailable" : "Page preview"));
            c.addView(preview, new LinearLayout.LayoutParams(-1, a.dp(96)));
        }
        c.addView(a.tv(a.hostOf(url(t)), 10.5f, a.cSub()));
        // In select mode a tap toggles the tab; otherwise it switches to the tab and closes the
        // sheet, and does nothing if the tab is no longer in the list (index -1).
        c.setOnClickListener(v -> {
            if (selecting) {
                if (!selected.add(t)) selected.remove(t);
                render();
            } else {
                int index = a.tabs.indexOf(t);
                if (index >= 0) {
                    Haptics445.userTab();
                    a.showTab(index);
                    d.dismiss();
                }
            }
        });
        c.setOnDragListener((view, event) -> {
            // Returning true only for a Tab local state makes cards accept drags started from a
            // tab handle and ignore other drags.
            if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) return event.getLocalState() instanceof MainActivity.Tab;
            if (event.getAction() == DragEvent.ACTION_DROP) {
                Object source = event.getLocalState();
                // The source must match dragged as well, so a drop after the sheet cleared dragged
                // is ignored.
                if (source instanceof MainActivity.Tab && source == dragged) {
                    move(Collections.singletonList((MainActivity.Tab) source), t);
                    dragged = null;
                    return true;
                }
            }
            // Clears the reference when a drag ends without a valid drop.
            if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) dragged = null;
            return true;
        });
        return c;
    }

    void toast(String message) { RabexToast.show(a, message, Toast.LENGTH_SHORT); }

    /**
     * False in the private world or if any tab is private or a local document; an empty collection
     * passes outside the private world.
     */
    boolean normal(Collection<MainActivity.Tab> selection) {
        if (a.privateWorldActive) return false;
        for (MainActivity.Tab t : selection) if (t.incognito || t.localDocument) return false;
        return true;
    }

    ArrayList<MainActivity.Tab> picked() {
        ArrayList<MainActivity.Tab> out = new ArrayList<>();
        // Iterating a.tabs instead of the set gives tab-list order and leaves out closed tabs.
        for (MainActivity.Tab t : a.tabs) if (selected.contains(t)) out.add(t);
        return out;
    }

    void move(Collection<MainActivity.Tab> moved, MainActivity.Tab before) {
        for (MainActivity.Tab t : moved) {
            // Any moved tab on the other side of the private/normal line from the target aborts
            // the whole move; a null target (move to end) skips the check.
            if (before != null && t.incognito != before.incognito) {
                toast("Private and normal tabs cannot be moved into each other");
                return;
            }
        }
        // Captured before the move so a.cur can point at the same tab afterwards.
        MainActivity.Tab activeTab = a.tab();
        // Persisting and redrawing happen only when TabOrderOps.move reports a change.
        if (TabOrderOps.move(a.tabs, moved, before)) {
            a.cur = a.tabs.indexOf(activeTab);
            a.persistTabs();
            render();
        }
    }

    /**
     * Swaps a manual section with its neighbour in order and moves its tabs in a.tabs to match,
     * keeping screen order and tab order aligned.
     */
    void moveGroup(String name, int direction) {
        int current = order.indexOf(name);
        int target = current + direction;
        // current is -1 for an unknown name; moving past either end of order is a no-op.
        if (current < 0 || target < 0 || target >= order.size()) return;
        String other = order.get(target);
        // Order can hold the fixed section names, so sections never swap with them.
        if (other.equals("Private tabs") || other.equals("Sleeping tabs")) return;
        ArrayList<MainActivity.Tab> block = new ArrayList<>();
        ArrayList<MainActivity.Tab> neighbour = new ArrayList<>();
        for (MainActivity.Tab t : a.tabs) {
            // Private and sleeping tabs are skipped because key() would put them in the fixed
            // sections anyway.
            if (t.incognito || sleeping(t)) continue;
            if (key(t).equals(name)) block.add(t);
            if (key(t).equals(other)) neighbour.add(t);
        }
        // A neighbour name with no tabs left (a stale entry in order) stops the move before
        // anything is swapped.
        if (neighbour.isEmpty()) return;
        MainActivity.Tab before = null;
        // Up puts the block before the neighbour's first tab; down places it before the first tab
        // after the neighbour's last tab that is not in the block, e.g. tabs [A1, B1, B2, C1]
        // moving A down gives before C1 and order [B1, B2, A1, C1]; with no such tab before stays
        // null, meaning the end.
        if (direction < 0) before = neighbour.get(0);
        else {
            int visual = a.tabs.indexOf(neighbour.get(neighbour.size() - 1));
            for (int i = visual + 1; i < a.tabs.size(); i++) {
                if (!block.contains(a.tabs.get(i))) {
                    before = a.tabs.get(i);
                    break;
                }
            }
        }
        MainActivity.Tab activeTab = a.tab();
        // The return value is ignored here, so a.cur, the section order and storage are updated
        // either way.
        TabOrderOps.move(a.tabs, block, before);
        a.cur = a.tabs.indexOf(activeTab);
        Collections.swap(order, current, target);
        a.persistTabs();
        render();
    }

    void groupActions(String name, ArrayList<MainActivity.Tab> items) {
        // Option 0 selects every tab in the section; option 1 opens the activity's group menu
        // except for "Ungrouped", which is not a real group.
        a.ab().setTitle(UiText.t(name)).setItems(UiText.t(new String[]{"Select group", "Existing group options"}),
                (dialog, which) -> {
                    if (which == 0) {
                        selecting = true;
                        selected.addAll(items);
                        render();
                    } else if (name.equals("Ungrouped")) {
                        toast("Select tabs, then add to a group");
                    } else a.groupMenu(name);
                }).show();
    }

    void actions() {
        // Taken once when the menu opens, so the handler acts on the selection as it stood then.
        ArrayList<MainActivity.Tab> chosen = picked();
        if (chosen.isEmpty()) {
            toast("Select at least one tab");
            return;
        }
        a.ab().setTitle(UiText.t("Selection actions")).setItems(UiText.t(new String[]{
                "Move before… / move to end", "Add to group… / new group", "Pin", "Unpin", "Save selected as workspace",
                "Close selected…"
        }), (dialog, which) -> {
            if (which == 0) movePick(chosen);
            else if (which == 1) groupPick(chosen);
            else if (which == 2 || which == 3) {
                // Only tabs still open are changed, and a.sortPinnedFirst437 runs before
                // persisting, so pinning can change tab order.
                for (MainActivity.Tab t : chosen) if (a.tabs.contains(t)) t.pinned = which == 2;
                a.sortPinnedFirst437();
                a.persistTabs();
                render();
            } else if (which == 4) save(chosen);
            else close(chosen);
        }).show();
    }

    void movePick(ArrayList<MainActivity.Tab> chosen) {
        ArrayList<MainActivity.Tab> before = new ArrayList<>();
        // Targets are unselected tabs on the same private/normal side as the first chosen tab; the
        // extra last choice maps to a null target, meaning move to end.
        for (MainActivity.Tab t : a.tabs) if (!chosen.contains(t) && t.incognito == chosen.get(0).incognito) before.add(t);
        String[] choices = new String[before.size() + 1];
        for (int i = 0; i < before.size(); i++) choices[i] = "Before " + title(before.get(i));
        choices[before.size()] = "Move to end";
        a.ab().setTitle(UiText.t("Move selected tabs")).setItems(UiText.t(choices), (dialog, which) -> {
            boolean profile = chosen.get(0).incognito;
            // Checked when a target is picked, so a mixed selection never reaches move().
            for (MainActivity.Tab t : chosen) if (t.incognito != profile) {
                toast("Select only normal or only private tabs to move");
                return;
            }
            move(chosen, which == before.size() ? null : before.get(which));
        }).show();
    }

    void groupPick(ArrayList<MainActivity.Tab> chosen) {
        if (!normal(chosen)) {
            toast("Private/local tabs cannot be saved to normal groups");
            return;
        }
        List<String> names = a.groupNames();
        // Option layout is Remove at 0, existing names at 1..n, New group last, e.g. names [Work,
        // News] give [Remove from group, Work, News, New group], and choice 2 maps to
        // names.get(1), News.
        String[] opts = new String[names.size() + 2];
        opts[0] = "Remove from group";
        for (int i = 0; i < names.size(); i++) opts[i + 1] = names.get(i);
        opts[opts.length - 1] = "New group";
        a.ab().setTitle(UiText.t("Add to group")).setItems(UiText.t(opts), (dialog, which) -> {
            if (which == opts.length - 1) {
                EditText input = new EditText(a);
                input.setTextColor(a.cText());
                input.setHint(UiText.t("Group name"));
                a.ab().setTitle(UiText.t("New group")).setView(input)
                        .setPositiveButton(UiText.t("Create"), (editor, value) -> assign(chosen, input.getText().toString().trim()))
                        .setNegativeButton(UiText.t("Cancel"), null).show();
            } else assign(chosen, which == 0 ? "" : names.get(which - 1));
        }).show();
    }

    void assign(ArrayList<MainActivity.Tab> chosen, String name) {
        // Rechecked here because the new-group path runs later; names over 40 characters are
        // ignored without a message, and "" (Remove, or a blank trimmed name) puts the tabs back
        // in Ungrouped.
        if (!normal(chosen) || name.length() > 40) return;
        for (MainActivity.Tab t : chosen) if (a.tabs.contains(t)) t.group = name;
        a.persistTabs();
        render();
    }

    void save(ArrayList<MainActivity.Tab> chosen) {
        if (!normal(chosen)) {
            toast("Only normal web tabs can be saved to a workspace");
            return;
        }
        EditText name = new EditText(a);
        name.setTextColor(a.cText());
        name.setHint(UiText.t("Workspace name"));
        a.ab().setTitle(UiText.t("Save selected as workspace")).setView(name)
                .setPositiveButton(UiText.t("Save"), (dialog, which) -> {
                    // validName returns null for an unusable name, which is reported as a length
                    // problem; an existing workspace name is refused and nothing is overwritten.
                    String valid = SessionStore.validName(name.getText().toString());
                    String result;
                    if (valid == null) result = "Enter a name up to 40 characters";
                    else if (SessionStore.find(a.sp, valid) != null) {
                        result = "That workspace exists; choose a new name";
                    } else {
                        ArrayList<MainActivity.Tab> kept = new ArrayList<>();
                        for (MainActivity.Tab t : chosen) if (a.tabs.contains(t)) kept.add(t);
                        // The saved current index is the active tab's place among the kept tabs,
                        // or 0 when it is not among them, since indexOf gives -1.
                        JSONObject snapshot = SessionStore.snapshot(kept, Math.max(0, kept.indexOf(a.tab())));
                        // A return value of 0 from SessionStore.save is reported as a failure.
                        result = SessionStore.save(a.sp, valid, snapshot.optJSONArray("tabs"), snapshot.optInt("cur")) == 0
                                ? "Could not save workspace" : "Workspace saved";
                    }
                    toast(result);
                }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    void close(ArrayList<MainActivity.Tab> chosen) {
        PlainPopupCard.present(a, a.ab(), UiText.t("Close ") + chosen.size()
                        + UiText.t(" selected tabs?"),
                "Private tabs are not added to Recently closed.")
                .setPositiveButton(UiText.t("Close selected"), (dialog, which) -> {
                    int[] skipped = new int[1];
                    // Pinned tabs are excluded from the plan and counted in skipped[0], which the
                    // one-element array carries out of the call.
                    int[] plan = Logic437.bulkCloseIndices(a.tabs, chosen::contains,
                            t -> t.pinned, skipped);
                    for (int i : plan) a.closeTab(i);
                    // Cleared after closing so no closed tab stays selected before the redraw.
                    selected.clear();
                    a.persistTabs();
                    render();
                    if (skipped[0] > 0) RabexToast.show(a,
                            Logic437.closeAllToast(skipped[0]),
                            Toast.LENGTH_SHORT);
                }).setNegativeButton(UiText.t("Cancel"), null).show();
    }
}
