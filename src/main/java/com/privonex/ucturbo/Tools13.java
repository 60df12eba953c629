/*
 * Implements three browser tools on top of the main activity: per-topic research collections, a
 * watcher that reports text and price changes on saved pages, and a reader for a page's own
 * product data with a side-by-side comparison. All three read and write named JSON arrays through
 * activity.arr and activity.save ("research", "watches", "notes"). Topic and watch screens are
 * redrawn after each edit by dismissing the dialog and calling the same method again, which
 * rereads storage. Page access goes through curUrl, which refuses incognito, private, paused or
 * locked states. Each html download runs on a worker thread and hands its result back with
 * runOnUiThread, while product data comes from the tab's page metadata.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Tools13 {
    /**
     * The owning activity supplies storage, dialogs, tabs and mode flags; apart from the
     * watch-loop fields this class keeps no state between calls.
     */
    final MainActivity activity;
    Tools13(MainActivity activity) { this.activity = activity; }

    /**
     * Non-positive times give an empty string, so a record with no "t" (optLong returns 0) shows a
     * blank date instead of the epoch.
     */
    String when(long time) {
        return time <= 0 ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }
    void toast(String s) { RabexToast.show(activity, s, android.widget.Toast.LENGTH_LONG); }

    // The page the user is looking at, only when it is safe: a web page, in a normal
    // tab, not behind the lock.
    String curUrl() {
        // A null return is how every caller learns that the current page cannot be used.
        MainActivity.Tab t = activity.tab();
        if (t.incognito || activity.privateWorldActive || activity.motionPaused || activity.lockShowing) return null;
        // The live WebView URL is preferred and the tab's stored url is the fallback when there is
        // no view; the "http" prefix admits both http and https and rejects schemes such as file,
        // data or about.
        String u = t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url;
        return u != null && u.startsWith("http") ? u : null;
    }

    /* ------------------------------------------------------------------
     * 1. RESEARCH CARDS
     * One card = one topic = the user's own sources + quotes + notes, all from the
     * "research" store. Quotes are stored with their URL.
     * ------------------------------------------------------------------ */
    void research() {
        // Same mode checks as curUrl, but here the whole tool is refused with an explanation
        // instead of a null.
        if (activity.privateWorldActive || activity.tab().incognito || activity.lockShowing || activity.motionPaused) {
            activity.unavailableFeature("Normal saved activity", "Return to Normal Mode to use this normal-world tool.");
            return;
        }
        // topics is the live array later passed to save, so appending to it and then saving
        // persists a new topic.
        JSONArray topics = activity.arr("research");
        LinearLayout b = activity.mbody();
        Dialog dlg = activity.mpage("Research", b);
        b.addView(
            activity.tv("Collect pages, quotes and your own notes for one topic. Facts are always shown with their source. Rabex Browser adds no AI summary or guesses.", 13, activity.cSub())
        );
        // A new topic starts with empty sources, quotes and notes arrays, which topic() and
        // report() read without null checks.
        b.addView(activity.mrow("New research topic", null, () -> {
            EditText e = new EditText(activity);
            e.setHint(UiText.t("Topic, e.g. Best 3kW solar system"));
            activity.ab().setTitle(UiText.t("New research")).setView(e).setPositiveButton(UiText.t("Create"), (d, w) -> {
                    String topic = e.getText().toString().trim();
                    // A blank topic closes the prompt without saving anything.
                    if (topic.isEmpty()) return;
                    try {
                        topics.put(
                            new JSONObject().put("topic", topic).put("t", System.currentTimeMillis()).put("sources", new JSONArray())
                                .put("quotes", new JSONArray()).put("notes", new JSONArray())
                        );
                        activity.save("research", topics);
                        dlg.dismiss();
                        // The new topic was appended, so its index is length - 1; the list dialog
                        // is dismissed first so only the topic page stays open.
                        topic(topics.length() - 1);
                    } catch (Exception ignored) { }
                })
                .setNegativeButton(UiText.t("Cancel"), null).show();
        }));
        for (int i = 0; i < topics.length(); i++) {
            JSONObject t = topics.optJSONObject(i);
            final int ti = i;
            // The subtitle is the source count, and ti captures this row's index for the tap
            // handler.
            b.addView(activity.mrow(t.optString("topic"), t.optJSONArray("sources").length() + UiText.t(" sources"), () -> {
                dlg.dismiss();
                topic(ti);
            }));
        }
        dlg.show();
    }

    void topic(int ti) {
        // Rechecked here because topic is also reached through self and ResearchTools callbacks,
        // after the mode may have changed.
        if (!ResearchTools.normal(activity)) return;
        JSONArray topics = activity.arr("research");
        // An index out of range yields null, and the page simply does not open.
        JSONObject t = topics.optJSONObject(ti);
        if (t == null) return;
        // These three arrays are children of t inside topics, so editing them and then saving
        // topics writes the change through.
        JSONArray sources = t.optJSONArray("sources");
        JSONArray quotes = t.optJSONArray("quotes");
        JSONArray notes = t.optJSONArray("notes");
        LinearLayout b = activity.mbody();
        // The dialog sits in a one-element array so that self and the row handlers can reach and
        // dismiss it from inside lambdas.
        Dialog[] dialogRef = new Dialog[1];
        dialogRef[0] = activity.mpage(t.optString("topic"), b);
        // self redraws the page: it closes this dialog and calls topic again, which rereads
        // storage so counts and captured row indices match the edited arrays.
        Runnable self = () -> {
                dialogRef[0].dismiss();
                topic(ti);
            };
        b.addView(activity.mrow("Add this page as a source", null, () -> {
            // The page is checked when the row is tapped, not when the topic page was opened.
            String url = curUrl();
            if (url == null) {
                toast("Open a normal web page first");
                return;
            }
            try {
                // A missing title is stored as an empty string; the source list then shows the
                // host instead.
                sources.put(
                    new JSONObject().put("url", url).put("title", activity.tab().title == null ? "" : activity.tab().title)
                        .put("t", System.currentTimeMillis())
                );
                activity.save("research", topics);
                self.run();
            } catch (Exception ignored) { }
        }));
        b.addView(
            activity.mrow(
                "Add selected text as a quote",
                null,
                () -> {
                    String url = curUrl();
                    if (url == null) {
                        toast("Open a normal web page first");
                        return;
                    }
                    // Ask the page for its own selection. The quote is stored with the
                    // URL it came from, so it is never a free-floating claim.
                    MainActivity.Tab tab = activity.tab();
                    // Tab, WebView, permission epoch and URL are captured before the asynchronous
                    // script call so the callback can tell whether anything moved on meanwhile.
                    long startedAt = tab.permissionEpoch;
                    WebView wv = tab.wv;
                    if (wv == null) {
                        toast("Open a normal web page first");
                        return;
                    }
                    wv.evaluateJavascript(
                        "(function(){return window.getSelection().toString()})()",
                        s -> {
                            // The result is dropped silently if the mode, active tab, WebView,
                            // permission epoch or tab URL differs from when the request started,
                            // so text is never filed under another page.
                            if (!ResearchTools.normal(activity) || activity.tab()!=tab || tab.wv!=wv || tab.permissionEpoch!=startedAt || !url.equals(tab.url)) return;
                            String q = s == null ? "" : s;
                            // evaluateJavascript returns the value as a JSON literal, wrapped in
                            // double quotes with escapes; JSONTokener removes the quotes and turns
                            // \n back into a newline. An empty selection arrives as two quote
                            // characters and decodes to an empty string. If decoding fails, the
                            // raw value is kept.
                            try { if (q.length() > 1 && q.startsWith("\"")) q = new JSONTokener(q).nextValue().toString(); } catch (Exception ignored) { }
                            q = q.trim();
                            // An empty or whitespace-only selection ends here with a hint and
                            // stores nothing.
                            if (q.isEmpty()) {
                                toast("Select some text on the page first");
                                return;
                            }
                            try {
                                quotes.put(
                                    new JSONObject()
                                        .put("text", q)
                                        .put("url", url)
                                        .put("title", activity.tab().title != null ? activity.tab().title : "")
                                        .put("t", System.currentTimeMillis())
                                );
                                activity.save("research", topics);
                                self.run();
                            } catch (Exception ignored) { }
                        }
                    );
                }
            )
        );
        b.addView(activity.mrow("Add my own note", null, () -> {
            EditText e = new EditText(activity);
            e.setMinLines(3);
            activity.ab().setTitle(UiText.t("My note")).setView(e).setPositiveButton(UiText.t("Add"), (d, w) -> {
                    String n = e.getText().toString().trim();
                    // Blank notes are ignored.
                    if (n.isEmpty()) return;
                    try {
                        notes.put(new JSONObject().put("text", n).put("t", System.currentTimeMillis()));
                        activity.save("research", topics);
                        self.run();
                    } catch (Exception ignored) { }
                })
                .setNegativeButton(UiText.t("Cancel"), null).show();
        }));
        b.addView(activity.msec(UiText.t("Sources (") + sources.length() + ")"));
        for (int i = 0; i < sources.length(); i++) {
            JSONObject s = sources.optJSONObject(i);
            final int si = i;
            b.addView(
                activity.mrow(
                    s.optString("title").isEmpty() ? activity.hostOf(s.optString("url")) : s.optString("title"),
                    activity.hostOf(s.optString("url")) + " | " + when(s.optLong("t")) + " | " + s.optString("folder") + " | " + s.optString("tags") + " | " + s.optString("status", "Unverified"),
                    () -> activity.ab().setItems(UiText.t(new String[] { "Open", "Remove", "Folder / tags / status" }), (d, w) -> {
                        // Checked again because the chooser can stay open while the mode changes.
                        if (!ResearchTools.normal(activity)) return;
                        // Choice indices follow the item array: 0 opens, 1 removes, 2 edits
                        // metadata; the metadata editor changes s in place, and its callback saves
                        // and redraws.
                        if (w == 2) {
                            ResearchTools.metadata(activity, s, () -> {
                                activity.save("research", topics);
                                self.run();
                            });
                            return;
                        }
                        if (w == 0) {
                            dialogRef[0].dismiss();
                            activity.openInNewTab(s.optString("url"), false);
                        } else {
                            // si is the row's index from when the page was built; the redraw that
                            // follows rebuilds every index, so a later removal hits the right
                            // item.
                            rm(sources, si);
                            activity.save("research", topics);
                            self.run();
                        }
                    }).show()
                )
            );
        }
        b.addView(activity.msec(UiText.t("Quotes (") + quotes.length() + ")"));
        for (int i = 0; i < quotes.length(); i++) {
            JSONObject q = quotes.optJSONObject(i);
            final int qi = i;
            b.addView(
                activity.mrow(
                    q.optString("text").replace('\n', ' '),
                    activity.hostOf(q.optString("url")),
                    () -> PlainPopupCard.present(activity, activity.ab(), "", q.optString("text") + UiText.t("\n\nSource: ") + q.optString("url"))
                        .setPositiveButton(UiText.t("Open source"), (d, w) -> {
                            dialogRef[0].dismiss();
                            activity.openInNewTab(q.optString("url"), false);
                        })
                        .setNeutralButton(UiText.t("Remove"), (d, w) -> {
                            rm(quotes, qi);
                            activity.save("research", topics);
                            self.run();
                        })
                        .setNegativeButton(UiText.t("Close"), null).show()
                )
            );
        }
        b.addView(activity.msec(UiText.t("My notes (") + notes.length() + ")"));
        for (int i = 0; i < notes.length(); i++) {
            JSONObject n = notes.optJSONObject(i);
            final int ni = i;
            b.addView(
                activity.mrow(
                    n.optString("text").replace('\n', ' '),
                    when(n.optLong("t")),
                    () -> PlainPopupCard.present(activity, activity.ab(), "", n.optString("text"))
                        .setPositiveButton(UiText.t("Close"), null)
                        .setNeutralButton(UiText.t("Remove"), (d, w) -> {
                            rm(notes, ni);
                            activity.save("research", topics);
                            self.run();
                        })
                        .show()
                )
            );
        }
        // The field and snapshot callbacks save topics and redraw, like the inline edits above;
        // compare only reads t.
        b.addView(activity.mrow("Add comparison field", "User-entered value tied to source/time", () -> ResearchTools.field(activity, t, () -> { activity.save("research", topics); self.run(); })));
        b.addView(activity.mrow("Compare source fields", "Side-by-side user entries, no inferred facts", () -> ResearchTools.compare(activity, t)));
        b.addView(activity.mrow("Save rendered text snapshot", "Explicit rights confirmation, bounded text only", () -> ResearchTools.snapshot(activity, t, () -> { activity.save("research", topics); self.run(); })));
        // Export receives the same labelled text that report builds for sharing, along with the
        // topic record.
        b.addView(activity.mrow("Export text / Markdown / PDF", "Source URLs and timestamps included", () -> ResearchTools.export(activity, t, report(t))));
        b.addView(activity.msec("Report"));
        b.addView(
            activity.mrow(
                "Share report (text)",
                "Sources, quotes and notes, labelled",
                () -> activity.shareText(t.optString("topic"), report(t))
            )
        );
        b.addView(
            activity.mrow(
                "Delete this research",
                null,
                () -> PlainPopupCard.present(activity, activity.ab(), "", UiText.t("Delete \"") + t.optString("topic") + UiText.t("\" and everything saved in it?"))
                    .setPositiveButton(UiText.t("Delete"), (d, w) -> {
                        // After removal, ti no longer names this topic, so the topic page closes
                        // and the research list reopens.
                        rm(topics, ti);
                        activity.save("research", topics);
                        dialogRef[0].dismiss();
                        research();
                    })
                    .setNegativeButton(UiText.t("Cancel"), null).show()
            )
        );
        dialogRef[0].show();
    }

    /**
     * JSONArray.remove shifts later items down, so every caller redraws after a removal to refresh
     * the captured indices.
     */
    void rm(JSONArray array, int i) {
        array.remove(i);
    }

    // Labels every line so it cannot be mistaken for something that was found on the
    // web.
    String report(JSONObject t) {
        // Sections come in the order header, numbered sources, quotes, user notes, then whatever
        // ResearchTools.extras adds; each quote and note line carries its own label.
        StringBuilder sb = new StringBuilder();
        sb
            .append("RESEARCH: ")
            .append(t.optString("topic"))
            .append("\nCreated: ")
            .append(when(t.optLong("t")))
            .append("\n\nEvery quote below is captured page text with its source, not independently verified. USER NOTE lines are the user's words. No AI inference is included.\n\nSOURCES\n");
        JSONArray sources = t.optJSONArray("sources");
        JSONArray quotes = t.optJSONArray("quotes");
        JSONArray notes = t.optJSONArray("notes");
        // Sources are numbered from 1: the first prints as "1. Title" with an indented SOURCE line
        // holding its URL.
        for (int i = 0; i < sources.length(); i++) sb
            .append(i + 1)
            .append(". ")
            .append(sources.optJSONObject(i).optString("title"))
            .append("\n   SOURCE: ")
            .append(sources.optJSONObject(i).optString("url"))
            .append('\n');
        sb.append("\nQUOTES\n");
        // Quote text is trimmed and wrapped in double quotes, then followed by its source URL.
        for (int i = 0; i < quotes.length(); i++) sb
            .append("- SOURCE TEXT (quoted, unverified): \"")
            .append(quotes.optJSONObject(i).optString("text").trim())
            .append("\"\n  SOURCE: ")
            .append(quotes.optJSONObject(i).optString("url"))
            .append('\n');
        sb.append("\nMY NOTES\n");
        for (int i = 0; i < notes.length(); i++) sb
            .append("- USER NOTE: ")
            .append(notes.optJSONObject(i).optString("text"))
            .append('\n');
        sb.append(ResearchTools.extras(t));
        return sb.toString();
    }

    /* ------------------------------------------------------------------
     * 2. WATCH-PAGE MONITOR
     * Re-reads the saved URL without any login, strips time/counter noise, and
     * records the changed lines.
     * ------------------------------------------------------------------ */
    static String html(String url) throws IOException { return html(url, 5); }

    /**
     * hops limits how many Location headers are followed by hand; at 0 a 3xx response is read as a
     * body instead of being followed.
     */
    private static String html(String url, int hops) throws IOException {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // Connecting may take up to 10 seconds, and each read may wait up to 15.
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                // HttpURLConnection follows redirects only within the same protocol, so an http to
                // https redirect is followed below, up to 5 hops.
                c.setInstanceFollowRedirects(true);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36");
                c.setRequestProperty("Accept-Language", "en");
                // getResponseCode sends the request. Any 3xx status with a Location header starts
                // a new request, resolved against the current URL so a relative target such as
                // /next works. Example: five redirects in a row use hops 5 down to 1, and the
                // response after them is read as it is.
                String to = hops > 0 && c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
                if (to != null) { c.disconnect(); return html(new URL(new URL(url), to).toString(), hops - 1); }
                // Public pages only: nothing from the browser is attached.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // getInputStream throws on an error status such as 404, and the IOException
                // reaches the caller.
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[16384];
                    int n;
                    // Reading stops once more than 2,500,000 bytes are buffered, so a very large
                    // page yields a truncated prefix, which is decoded as UTF-8 whatever charset
                    // the page declares.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        if (out.size() > 2500000) break;
                    }
                }
                return out.toString("UTF-8");
                    }

    /**
     * Returns the first number after a JSON "price" key, quoted or not, else the content of a
     * product:price:amount meta tag, else an empty string. Example: "price": "1,299.00" gives
     * 1,299.00. Only digits, dots and commas are captured, so currency symbols never appear.
     */
    static String price(String page) {
        Matcher m = Pattern.compile("\"price\"\\s*:\\s*\"?([0-9][0-9.,]*)").matcher(page);
        if (m.find()) return m.group(1);
        m = Pattern.compile("product:price:amount\"\\s+content=\"([0-9.,]+)").matcher(page);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Turns HTML into a list of visible text lines that watches store and check compares.
     */
    static List<String> lines(String html) {
            // The order matters: whole script, style and layout blocks go first so that their
            // contents are not turned into lines. Block tags then become line breaks, all other
            // tags become spaces, and a few entities are decoded.
            String t = html
            .replaceAll("(?is)<(script|style|noscript|svg|iframe|nav|footer|header|aside)[^>]*>.*?</\\1>", " ")
            .replaceAll("(?s)<!--.*?-->", " ")
            .replaceAll("(?i)</?(p|div|br|li|tr|h[1-6]|section|article|ul|ol|table)[^>]*>", "\n")
            .replaceAll("(?s)<[^>]+>", " ")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&#39;", "'")
            .replace("&quot;", "\"");
        List<String> out = new ArrayList<>();
        // Volatile junk a site changes constantly is not a page change and must never
        // trigger "something changed": times, relative times, counters, ads, copyright.
        Pattern noise = Pattern.compile(
                    "(?i)(\\b\\d{1,2}:\\d{2}(:\\d{2})?\\b|\\b\\d+\\s*(seconds?|minutes?|hours?|days?|mins?|hrs?)\\s+ago\\b|\\b(views?|likes?|comments?|shares?|visitors?|online now)\\b|cookie|advertis|sponsored|copyright|©)"
                        );
        // Each line has its whitespace collapsed; lines shorter than 4 or longer than 400
        // characters, noisy lines and repeats are skipped, and at most 500 distinct lines are
        // kept. Example: <p>Price  now</p> becomes the line Price now, while Updated 10:45 is
        // dropped by the time pattern.
        for (String raw : t.split("\n")) {
            String l = raw.replaceAll("\\s+", " ").trim();
            if (l.length() < 4 || l.length() > 400) continue;
            if (noise.matcher(l).find()) continue;
            // out.contains is a linear scan, bounded by the 500-line cap.
            if (out.size() < 500 && !out.contains(l)) out.add(l);
        }
        return out;
    }

    // Watching stores a snapshot; nothing is saved if private mode became active
    // while the page was being read.
    void watchCurrent() {
        String url = curUrl();
        if (url == null) {
            toast("Open a normal web page first. Incognito and non-web pages can't be watched.");
            return;
        }
        JSONArray ws = activity.arr("watches");
        // Duplicates are matched on the exact URL string, so the same page with another query or
        // fragment counts as a new watch.
        for (int i = 0; i < ws.length(); i++) if (ws.optJSONObject(i).optString("url").equals(url)) {
            toast("Already watching this page");
            watches();
            return;
        }
        // The title falls back to the URL itself.
        String title = activity.tab().title == null ? url : activity.tab().title;
        toast("Saving a snapshot...");
        // Download and parsing run on a worker thread; only the append and save go back to the UI
        // thread.
        new Thread(() -> {
                try {
                    String html = html(url);
                    List<String> ls = lines(html);
                    String pr = price(html);
                    activity.runOnUiThread(() -> {
                            if (activity.privateWorldActive) return;
                            try {
                                ws.put(
                                    new JSONObject()
                                        .put("url", url)
                                        .put("title", title)
                                        .put("lines", new JSONArray(ls))
                                        .put("price", pr)
                                        .put("t", System.currentTimeMillis())
                                        .put("last", System.currentTimeMillis())
                                        .put("changed", false)
                                );
                                activity.save("watches", ws);
                                toast(UiText.t("Watching. ") + ls.size() + UiText.t(" lines saved. Pages that need a login can't be checked."));
                            } catch (Exception ignored) { }
                        });
                } catch (Exception e) {
                    // Any failure, from a network error to an HTTP error status, shows the same
                    // message and stores nothing.
                    activity.runOnUiThread(() -> toast(UiText.t("Couldn't read this page.")));
                }
            })
                .start();
    }

    // Compares one watch against a fresh read and, on a real change, stores what was
    // added/removed. Returns true if it changed.
    boolean check(JSONObject w) throws Exception {
        // Does network I/O on the caller's thread, so each caller here invokes it from a worker
        // thread.
        String html = html(w.optString("url"));
        List<String> now = lines(html);
        String nowPrice = price(html);
        JSONArray old = w.optJSONArray("lines");
        List<String> before = new ArrayList<>();
        for (int i = 0; i < old.length(); i++) before.add(old.optString(i));
        JSONArray added = new JSONArray();
        JSONArray removed = new JSONArray();
        // Lines are compared as sets of exact text, and each side is capped at 40 entries.
        // Example: before [A, B, C] and now [A, C, D] give added [D] and removed [B]; that is two
        // lines, so the change is reported.
        for (String l : now) if (!before.contains(l) && added.length() < 40) added.put(l);
        for (String l : before) if (!now.contains(l) && removed.length() < 40) removed.put(l);
        // A price change counts only when both the stored and the new price are non-empty, so a
        // price that merely appears or vanishes does not count.
        boolean priceChanged = !nowPrice.isEmpty() && !w.optString("price").isEmpty() && !nowPrice.equals(w.optString("price"));
        // last is updated even when nothing is reported, but the stored lines are not. A single
        // changed line therefore stays in the comparison and is reported once a second line
        // differs too.
        w.put("last", System.currentTimeMillis());
        // Fewer than two changed lines without a price change is not reported.
        if (added.length() + removed.length() < 2 && !priceChanged) return false;
        // The diff keeps the old and new price so the viewer can show the change after price is
        // overwritten below.
        w.put(
            "diff",
            new JSONObject()
                .put("added", added)
                .put("removed", removed)
                .put("oldPrice", w.optString("price"))
                .put("newPrice", nowPrice)
                .put("t", System.currentTimeMillis())
        );
        w.put("changed", true);
        // The baseline lines are replaced only on a reported change, and the stored price is kept
        // when the new read found none.
        w.put("lines", new JSONArray(now));
        if (!nowPrice.isEmpty()) w.put("price", nowPrice);
        return true;
    }

    void checkAll(boolean quiet) {
        if (activity.privateWorldActive) return;
        JSONArray ws = activity.arr("watches");
        if (ws.length() == 0) {
            if (!quiet) toast("No watched pages");
            return;
        }
        // quiet suppresses the progress and "no changes" toasts; a found change is still
        // announced.
        if (!quiet) toast(UiText.t("Checking ") + ws.length() + UiText.t(" pages..."));
        new Thread(() -> {
                int changed = 0,
                    failed = 0;
                // Paused watches are skipped; a page that fails is counted and the loop moves on
                // to the next one.
                for (int i = 0; i < ws.length(); i++) try {
                    if (ws.optJSONObject(i).optBoolean("paused")) continue;
                    if (check(ws.optJSONObject(i))) changed++;
                } catch (Exception e) {
                    failed++;
                }
                // Results are saved once, after every page, from this worker thread, and nothing
                // is saved if private mode began during the pass.
                if (activity.privateWorldActive) return;
                activity.save("watches", ws);
                // Copies into effectively final locals so the UI lambda can read the counts.
                int add = changed;
                int fail = failed;
                activity.runOnUiThread(() -> {
                        // A quiet background pass finds nothing: say nothing.
                        if (add > 0) toast(
                            add + UiText.t(" watched page(s) changed. Open Settings > Watched pages.")
                        );else if (!quiet) toast(
                            UiText.t("No changes") + (fail > 0 ? " (" + fail + UiText.t(" pages could not be read)") : "")
                        );
                    });
            })
                .start();
    }

    // Re-checks while the app is in use.
    Handler hd;
    /**
     * loop keeps a second repeating task from being scheduled; the task checks it on every run.
     */
    boolean loop;

    void startLoop() {
        // Starts at most once, and only when the watchPage lab flag is on.
        if (loop || !activity.labs().on("watchPage")) return;
        loop = true;
        hd = new Handler(Looper.getMainLooper());
        hd.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    if (!loop) return;
                    // Background passes run quiet, so only an actual change produces a toast.
                    if (activity.arr("watches").length() > 0 && activity.labs().on("watchPage")) checkAll(true);
                    hd.postDelayed(this, 30 * 60_000L);
                }
            },
            5 * 60_000L
        );
    }

    void watches() {
        if (activity.privateWorldActive) {
            activity.unavailableFeature("Normal saved activity", "Return to Normal Mode to use this normal-world tool.");
            return;
        }
        JSONArray ws = activity.arr("watches");
        LinearLayout b = activity.mbody();
        Dialog[] d = new Dialog[1];
        d[0] = activity.mpage("Watched pages", b);
        b.addView(
            activity.tv("Rabex Browser re-reads these pages while the app is open (about every 30 minutes) or when you tap Check now. It reads the public page without your login, ignores times and counters, and only reports real text changes. Nothing is sent anywhere else.", 13, activity.cSub())
        );
        b.addView(activity.mrow("Watch the current page", null, () -> {
            d[0].dismiss();
            watchCurrent();
        }));
        b.addView(activity.mrow("Check all now", null, () -> {
            d[0].dismiss();
            checkAll(false);
        }));
        for (int i = 0; i < ws.length(); i++) {
            JSONObject w = ws.optJSONObject(i);
            final int wi = i;
            b.addView(
                activity.mrow(
                    (w.optBoolean("changed") ? "CHANGED: " : "") + w.optString("title"),
                    activity.hostOf(w.optString("url")) + UiText.t(" - checked ") + when(w.optLong("last")),
                    () -> activity.ab()
                        .setItems(UiText.t(new String[] { "What changed", "Open page", "Check this now", "Mark as seen", "Stop watching" }), (dd, k) -> {
                            // Menu indices follow the item array: 0 what changed, 1 open, 2 check
                            // now, 3 mark as seen, anything else stop watching.
                            if (k == 0) {
                                JSONObject di = w.optJSONObject("diff");
                                if (di == null) {
                                    toast("No change seen yet");
                                    return;
                                }
                                StringBuilder sb = new StringBuilder(
                                    "Changed " + when(di.optLong("t")) + "\n"
                                );
                                // The price line is shown only when a new price exists and differs
                                // from the old one; a missing old price prints as ?.
                                if (!di.optString("newPrice").isEmpty() && !di.optString("oldPrice").equals(di.optString("newPrice"))) sb
                                    .append("\nPrice: ")
                                    .append(di.optString("oldPrice").isEmpty() ? "?" : di.optString("oldPrice"))
                                    .append(" -> ")
                                    .append(di.optString("newPrice"))
                                    .append('\n');
                                // Removed lines are listed before added ones, marked with - and +
                                // respectively.
                                JSONArray add = di.optJSONArray("added");
                                JSONArray rem = di.optJSONArray("removed");
                                sb.append("\nREMOVED (before):\n");
                                for (int r = 0; r < rem.length(); r++) sb
                                    .append("- ")
                                    .append(rem.optString(r))
                                    .append('\n');
                                sb.append("\nADDED (now):\n");
                                for (int r = 0; r < add.length(); r++) sb
                                    .append("+ ")
                                    .append(add.optString(r))
                                    .append('\n');
                                PlainPopupCard.present(activity, activity.ab(), w.optString("title"), sb.toString())
                                    .setPositiveButton(UiText.t("OK"), null).show();
                            } else if (k == 1) {
                                d[0].dismiss();
                                activity.openInNewTab(w.optString("url"), false);
                            } else if (k == 2) {
                                toast("Checking...");
                                // A single check runs on its own thread and saves the whole array
                                // after it; on failure it returns before the final toast, so ch is
                                // only read once it is set.
                                new Thread(() -> {
                                        boolean ch;
                                        try {
                                            ch = check(w);
                                            activity.save("watches", ws);
                                        } catch (Exception e) {
                                            activity.runOnUiThread(() -> toast("Could not read the page"));
                                            return;
                                        }
                                        activity.runOnUiThread(() -> toast(ch ? "Changed. Tap the page to see what." : "No change"));
                                    })
                                    .start();
                            } else if (k == 3) {
                                // Mark as seen clears only the flag; the stored diff stays, so
                                // What changed still shows it.
                                try {
                                    w.put("changed", false);
                                    activity.save("watches", ws);
                                    d[0].dismiss();
                                    watches();
                                } catch (Exception ignored) { }
                            } else {
                                // The captured row index is removed and the page is rebuilt, so
                                // the remaining rows get fresh indices.
                                ws.remove(wi);
                                activity.save("watches", ws);
                                d[0].dismiss();
                                watches();
                            }
                        })
                        .show()
                )
            );
        }
        d[0].show();
    }

    /* ------------------------------------------------------------------
     * 3 + 6. PRODUCT FACTS + PRODUCT COMPARISON
     * Values come ONLY from the page's own structured data. If the page does not publish
     * a field it is shown as "Not available on this page" — never guessed, never
     * estimated, never taken from somewhere else.
     * ------------------------------------------------------------------ */
    static final String[][] ROWS = {
        { "name", "Product" },
        { "brand", "Brand" },
        { "price", "Price" },
        { "currency", "Currency" },
        { "availability", "Availability" },
        { "rating", "Rating" },
        { "reviews", "Reviews" },
        { "seller", "Seller" },
        { "sku", "SKU" },
    };

    /**
     * Builds the product record from page metadata: JSON-LD Product nodes first, then an Open
     * Graph product title, then meta price and currency, and finally the page title when some
     * field but no name was found. Callers use the presence of the name key to decide whether the
     * page has a product.
     */
    JSONObject product(JSONObject meta) {
        JSONObject p = new JSONObject();
        try {
                JSONArray ld = meta.optJSONArray("ld");
                // Each ld entry is a separate JSON text; scanning stops at the first one that
                // yields a name, and entries that fail to parse are skipped.
                if (ld != null) for (int i = 0; i < ld.length() && !p.has("name"); i++) try { findProduct(new JSONTokener(ld.optString(i)).nextValue(), p); } catch (Exception ignored) { }
                // Fall back to an Open Graph product page's title.
                if (!p.has("name") && "product".equalsIgnoreCase(meta.optString("ogType"))) p.put("name", meta.optString("title"));
                // The meta price is used only when JSON-LD gave none, and the meta currency only
                // alongside it.
                if (
                    !p.has("price") &&
                    !meta.optString("price").isEmpty()
                ) {
                    p.put("price", meta.optString("price"));
                    if (
                        !meta.optString("currency").isEmpty()
                    ) p.put("currency", meta.optString("currency"));
                }
                // Example: a page with a meta price of 20 but no Product node gets its page title
                // as the name, so it still counts as a product.
                if (!p.has("name") && p.length() > 0) p.put("name", meta.optString("title"));
                // site is added last so it never makes p non-empty for the check above.
                p.put("site", meta.optString("site"));
            } catch (Exception ignored) {}
        return p;
    }

    // Walks schema.org JSON-LD (possibly nested in @graph) looking for a Product node.
    void findProduct(Object node, JSONObject p) throws Exception {
        if (node instanceof JSONArray) {
            // Array items are searched in order until some node has set a name.
            for (int i = 0; i < ((JSONArray) node).length() && !p.has("name"); i++) findProduct(((JSONArray) node).get(i), p);
            return;
        }
        if (!(node instanceof JSONObject)) return;
        JSONObject o = (JSONObject) node;
        // @graph is searched first; if it holds a Product, the containing object itself is not
        // examined.
        if (o.has("@graph")) {
            findProduct(o.get("@graph"), p);
            if (p.has("name")) return;
        }
        String type = o.optString("@type");
        // @type may be a string or an array; the test is a substring match on its text, so any
        // type name containing Product passes.
        boolean product = (o.optJSONArray("@type") != null ? o.optJSONArray("@type").toString() : type).contains("Product");
        if (!product) return;
        // Setting name, even to an empty string, ends the search in the callers' loops.
        p.put("name", o.optString("name"));
        Object brand = o.opt("brand");
        // brand may be an object with a name or a plain string; any other form is ignored.
        if (brand instanceof JSONObject) p.put("brand", brand = ((JSONObject) brand).optString("name")); else if (brand instanceof String) p.put("brand", brand);
        if (o.has("sku")) p.put("sku", o.optString("sku"));
        Object offers = o.opt("offers");
        // Only the first entry of an offers array is used.
        JSONObject off = offers instanceof JSONArray ? ((JSONArray) offers).optJSONObject(0) : offers instanceof JSONObject ? (JSONObject) offers : null;
        if (off != null) {
            // price falls back to lowPrice when the offer carries no single price.
            if (off.has("price")) p.put("price", off.optString("price")); else if (
                off.has("lowPrice")
            ) p.put("price", off.optString("lowPrice"));
            if (off.has("priceCurrency")) p.put("currency", off.optString("priceCurrency"));
            if (off.has("availability")) p.put(
                "availability",
                off.optString("availability").replaceAll(".*/", "")
            );
            Object seller = off.opt("seller");
            if (seller instanceof JSONObject) p.put("seller", ((JSONObject) seller).optString("name"));
        }
        JSONObject rating = o.optJSONObject("aggregateRating");
        if (rating != null) {
            p.put("rating", rating.optString("ratingValue"));
            p.put(
                "reviews",
                rating.optString("reviewCount", rating.optString("ratingCount"))
            );
        }
    }

    /**
     * Prints one labelled line for each ROWS entry in table order, with a fixed text for empty or
     * missing values; site and the underscore keys are never printed.
     */
    String fmt(JSONObject p) {
        StringBuilder sb = new StringBuilder();
        for (String[] r : ROWS) {
            sb
                .append(r[1])
                .append(": ")
                .append(p.optString(r[0]).isEmpty() ? "Not available on this page" : p.optString(r[0]))
                .append('\n');
        }
        return sb.toString();
    }

    void productInfo() {
        String url = curUrl();
        if (url == null) {
            toast("Open a normal web page first");
            return;
        }
        // Metadata is read through the engine wrapper around the tab's WebView, not by a separate
        // download.
        new BrowserEngine.WebViewEngine(activity.tab().wv).getPageMetadata(meta -> {
                JSONObject p = product(meta);
                // No name means none of JSON-LD, Open Graph or meta price data produced a product.
                if (!p.has("name")) {
                    PlainPopupCard card = new PlainPopupCard(activity, UiText.t("No product found"));
                    card.row(
                        "info",
                        "No readable product data",
                        "This page does not publish product data that Rabex Browser can read."
                    ).note("Nothing is guessed.");
                    card.builder.setPositiveButton(UiText.t("OK"), null);
                    card.show();
                    return;
                }
                PlainPopupCard.present(activity, activity.ab(), "Product on this page", fmt(p) + UiText.t("\nRead from the page's own product data. Shipping, variants and price history are not available."))
                    .setPositiveButton(UiText.t("Price watch"), (d, w) -> watchCurrent())
                    .setNeutralButton(UiText.t("Save as note"), (d, w) -> {
                            try {
                                // The note is appended to the shared notes store, with t and id
                                // both set from the same clock reading.
                                JSONArray notes = activity.arr("notes");
                                notes.put(
                                    new JSONObject()
                                        .put("title", "Product: " + p.optString("name"))
                                        .put("text", fmt(p) + "\n" + url)
                                        .put("url", url)
                                        .put("t", System.currentTimeMillis())
                                        .put("id", System.currentTimeMillis())
                                );
                                activity.save("notes", notes);
                                toast("Saved to Notes");
                            } catch (Exception ignored) { }
                        })
                    .setNegativeButton(UiText.t("Close"), null).show();
            });
    }

    void compareTabs() {
        ArrayList<MainActivity.Tab> pickable = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // Only tabs with a live WebView on an http(s) URL are offered, so incognito and sleeping
        // tabs are left out; names fall back to the host.
        for (MainActivity.Tab t : activity.tabs) if (!t.incognito && t.wv != null && t.wv.getUrl() != null && t.wv.getUrl().startsWith("http")) {
            pickable.add(t);
            names.add(t.title == null || t.title.isEmpty() ? activity.hostOf(t.wv.getUrl()) : t.title);
        }
        if (pickable.size() < 2) {
            toast("Open at least two web pages in tabs first (tabs that are asleep are not read)");
            return;
        }
        // sel holds the checkbox state by position in pickable.
        boolean[] sel = new boolean[pickable.size()];
        activity
            .ab()
            .setTitle(UiText.t("Compare which tabs?"))
            .setMultiChoiceItems(UiText.t(names.toArray(new String[0])), sel, (d, w, on) -> sel[w] = on)
            .setPositiveButton(UiText.t("Compare"), (d, w) -> {
                    ArrayList<MainActivity.Tab> chosen = new ArrayList<>();
                    for (int i = 0; i < sel.length; i++) if (sel[i]) chosen.add(pickable.get(i));
                    if (chosen.size() < 2) {
                        toast("Pick at least two tabs");
                        return;
                    }
                    JSONObject[] rows = new JSONObject[chosen.size()];
                    // left counts the metadata callbacks still outstanding. rows are filled by
                    // position, so the output follows selection order whatever order the callbacks
                    // arrive in, and showCompare runs when the last callback brings the count to
                    // zero.
                    int[] left = { chosen.size() };
                    for (int i = 0; i < chosen.size(); i++) {
                        final int idx = i;
                        new BrowserEngine.WebViewEngine(
                            chosen.get(i).wv
                        ).getPageMetadata(meta -> {
                                rows[idx] = product(meta);
                                try {
                                    // _url and _title use underscore keys so they never collide
                                    // with ROWS keys.
                                    rows[idx].put("_url", chosen.get(idx).wv.getUrl());
                                    rows[idx].put("_title", meta.optString("title"));
                                } catch (Exception ignored) { }
                                if (--left[0] == 0) showCompare(rows);
                            });
                    }
                })
            .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    void showCompare(JSONObject[] rows) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            sb
                .append("[")
                .append(i + 1)
                .append("] ")
                .append(rows[i].optString("_title"))
                .append("\n    ")
                .append(activity.hostOf(rows[i].optString("_url")))
                .append('\n');
            // Pages without a name are flagged here, but their other fields are still listed
            // below.
            if (!rows[i].has("name")) sb.append("    No product data on this page\n");
        }
        sb.append('\n');
        // For each field, every page's value or the fixed missing text is listed, numbered as in
        // the header.
        for (String[] rr : ROWS) {
            sb.append(rr[1]).append('\n');
            for (int i = 0; i < rows.length; i++) sb
                .append("  [")
                .append(i + 1)
                .append("] ")
                .append(rows[i].optString(rr[0]).isEmpty() ? "Not available on this page" : rows[i].optString(rr[0]))
                .append('\n');
        }
        sb.append("\nDifferences\n");
        boolean any = false;
        // A field differs when at least two distinct non-empty values exist, and missing values
        // are not counted. Example: prices 10 and 12 differ, but 10 against a missing price does
        // not.
        for (String[] rr : ROWS) {
            Set<String> vals = new HashSet<>();
            for (JSONObject r : rows) if (!r.optString(rr[0]).isEmpty()) vals.add(r.optString(rr[0]));
            if (vals.size() > 1) {
                sb.append("- ").append(rr[1]).append(" differs\n");
                any = true;
            }
        }
        if (!any) sb.append("- None found in the data available\n");
        // The shared text leaves out the footnote that only the popup appends.
        String report = sb.toString();
        PlainPopupCard.present(activity, activity.ab(), "Comparison", report + UiText.t("\nValues come only from each page's own product data. Missing means the page did not publish it."))
            .setPositiveButton(UiText.t("Share"), (d, w) -> activity.shareText("Comparison", report))
            .setNegativeButton(UiText.t("Close"), null).show();
    }
}
