/*
 * Builds the workspace details menu and its actions, and keeps per-workspace metadata in the array
 * that SessionStore reads from and writes to a.sp. menu shows six actions: inspect, edit notes,
 * duplicate, archive toggle, export as text and URL restore. Each action that writes goes through
 * update, which rewrites the whole stored array, and then runs the caller's refresh callback so
 * the list can redraw. normal gates every entry point and every click callback, so no workspace
 * data is shown or changed while private, incognito, lock or paused state is active.
 */
package com.privonex.ucturbo;

import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkspaceDetails {
    /**
     * True only when all four flags are off. Callers check it again inside dialog callbacks
     * because any of these flags can change between showing a dialog and clicking it.
     */
    static boolean normal(MainActivity a) {
        return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused;
    }

    static void menu(MainActivity a, JSONObject w, Runnable refresh) {
        if (!normal(a)) {
            return;
        }
        String n = w.optString("name");
        // The item order must match the index checks below: 0 inspect, 1 edit, 2 duplicate, 3
        // archive, 4 export, and anything else restores.
        a.ab().setTitle(UiText.t("Workspace details: ") + n)
                .setItems(UiText.t(new String[]{"Inspect metadata / associations", "Edit notes / associations",
                        "Duplicate", "Archive / unarchive", "Export text (share chooser)",
                        "Selected normal URL restore"}), (d, i) -> {
                            if (!normal(a)) {
                                return;
                            }
                            if (i == 0) {
                                PlainPopupCard card = new PlainPopupCard(a, "Workspace details", a.ab());
                                card.row("tabsq", "Workspace", n)
                                        .row("info", UiText.t("Archived (label only)"),
                                                String.valueOf(w.optBoolean("archived")))
                                        .row("clock", UiText.t("Created"), time(w.optLong("t")))
                                        .row("clock", UiText.t("Updated"), time(w.optLong("updated")))
                                        .row("clock", UiText.t("Last opened"), time(w.optLong("lastOpened")))
                                        .row("edit", UiText.t("Notes (user)"), w.optString("notes"))
                                        .row("link", UiText.t("Associations (user, not inferred)"), w.optString("associations"));
                                // Tab rows are built only inside the "more" section, and only for
                                // entries that TimelineCenter.safe accepts. A missing "tabs" array
                                // adds no rows.
                                card.more("Saved pages", sub -> {
                                    JSONArray tabs = w.optJSONArray("tabs");
                                    if (tabs != null) {
                                        for (int j = 0; j < tabs.length(); j++) {
                                            JSONObject t = tabs.optJSONObject(j);
                                            if (TimelineCenter.safe(t)) {
                                                sub.row("file", t.optString("title"), t.optString("url")
                                                        + UiText.t(" | pinned ") + t.optBoolean("pin")
                                                        + UiText.t(" | group ")
                                                        + t.optString("group"));
                                            }
                                        }
                                    }
                                });
                                card.builder.setPositiveButton(UiText.t("Close"), null);
                                card.show();
                            } else if (i == 1) {
                                edit(a, w, refresh);
                            } else if (i == 2) {
                                EditText copy = a.searchBox("New unique name");
                                a.ab().setTitle(UiText.t("Duplicate workspace")).setView(copy)
                                        .setPositiveButton(UiText.t("Duplicate"), (x, y) -> {
                                            if (!normal(a)) {
                                                return;
                                            }
                                            try {
                                                // Duplicating silently does nothing if the name is
                                                // rejected, already in use, or the store already
                                                // holds 50 or more workspaces.
                                                String name = SessionStore.validName(copy.getText().toString());
                                                if (name == null || SessionStore.find(a.sp, name) != null
                                                        || SessionStore.all(a.sp).length() >= 50) {
                                                    return;
                                                }
                                                // Round-tripping through toString gives an
                                                // independent copy, so the edits below leave w and
                                                // its nested tabs untouched.
                                                JSONObject q = new JSONObject(w.toString());
                                                q.put("name", name).put("t", System.currentTimeMillis())
                                                        .put("updated", System.currentTimeMillis()).put("lastOpened", 0);
                                                JSONArray stored = SessionStore.all(a.sp);
                                                stored.put(q);
                                                if (SessionStore.putAll(a.sp, stored)) {
                                                    refresh.run();
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }).setNegativeButton(UiText.t("Cancel"), null).show();
                            } else if (i == 3) {
                                // The new value is the negation of the in-memory w, not of the
                                // stored entry.
                                update(a, n, "archived", !w.optBoolean("archived"));
                                refresh.run();
                            } else if (i == 4) {
                                a.shareText(n, report(w));
                            } else {
                                TimelineCenter.inspect(a, w);
                            }
                        }).show();
    }

    static void edit(MainActivity a, JSONObject w, Runnable refresh) {
        LinearLayout b = a.mbody();
        EditText notes = a.searchBox("Workspace notes");
        EditText assoc = a.searchBox("Related download/source URLs or IDs (user associations)");
        notes.setText(w.optString("notes"));
        assoc.setText(w.optString("associations"));
        b.addView(notes);
        b.addView(assoc);
        a.ab().setTitle(UiText.t("Explicit workspace metadata"))
                .setMessage(UiText.t("These labels do not move files, verify membership or share data automatically. Normal links only, never paste private/Vault data here."))
                .setView(b).setPositiveButton(UiText.t("Save"), (d, i) -> {
                    if (!normal(a)) {
                        return;
                    }
                    // Notes and associations are saved by two separate update calls. Each call
                    // reads and writes the full stored array once, so the notes are already stored
                    // before the associations write starts.
                    update(a, w.optString("name"), "notes", ResearchTools.limit(notes.getText().toString(), 4000));
                    update(a, w.optString("name"), "associations",
                            ResearchTools.limit(assoc.getText().toString(), 4000));
                    refresh.run();
                }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /**
     * Looks entries up by exact name. Every entry with that name gets the key, and put failures
     * are swallowed. The whole array is written back even when nothing matched.
     */
    static void update(MainActivity a, String name, String key, Object value) {
        JSONArray stored = SessionStore.all(a.sp);
        for (int i = 0; i < stored.length(); i++) {
            JSONObject w = stored.optJSONObject(i);
            if (w != null && name.equals(w.optString("name"))) {
                try {
                    w.put(key, value);
                } catch (Exception ignored) {
                }
            }
        }
        SessionStore.putAll(a.sp, stored);
    }

    static void opened(MainActivity a, JSONObject w) {
        // Called by WorkspaceSheet after a switch or an add, so "Last opened" reflects the last
        // time the workspace's tabs were used.
        update(a, w.optString("name"), "lastOpened", System.currentTimeMillis());
    }

    static String time(long t) {
        // optLong returns 0 for a missing key, so a missing timestamp and a stored 0 both print
        // "Unavailable". Other values use Date.toString in the device's default time zone.
        return t == 0 ? "Unavailable" : new Date(t).toString();
    }

    /**
     * Produces the same fields as the inspect card as plain newline-separated text for sharing.
     * Each accepted tab becomes one line, for example "title | url | pinned true | group work".
     */
    static String report(JSONObject w) {
        StringBuilder s = new StringBuilder(
                "Workspace: " + w.optString("name") + "\nCreated: " + time(w.optLong("t"))
                        + "\nUpdated: " + time(w.optLong("updated")) + "\nLast opened: "
                        + time(w.optLong("lastOpened")) + "\nArchived (label only): " + w.optBoolean("archived")
                        + "\nNotes (user): " + w.optString("notes") + "\nAssociations (user, not inferred): "
                        + w.optString("associations") + "\nSaved pages:\n");
        JSONArray arr = w.optJSONArray("tabs");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject t = arr.optJSONObject(i);
                if (TimelineCenter.safe(t)) {
                    s.append(t.optString("title")).append(" | ").append(t.optString("url")).append(" | pinned ")
                            .append(t.optBoolean("pin")).append(" | group ").append(t.optString("group"))
                            .append('\n');
                }
            }
        }
        return s.toString();
    }
}
