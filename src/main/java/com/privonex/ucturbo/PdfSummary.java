package com.privonex.ucturbo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "Summary" of the PDF workspace: the text of its pages, summarised by Google Gemini with the
 * user's own API key (stored on this phone only). Without a key nothing is sent.
 */
final class PdfSummary {
    static final String PREFS = "pdf_summary";
    static final String PREF_KEY = "gemini_key";
    /** The service address; the preference "gemini_base" or the system property
     *  "rabex.gemini.base" replaces it (tests point it at a local server). */
    static final String BASE = "https://generativelanguage.googleapis.com";
    static final String MODEL = "gemini-2.0-flash";
    /** At most this much page text is sent, cut at a page end where possible. */
    static final int MAX_CHARS = 60_000;

    private PdfSummary() {}

    static String key(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_KEY, "");
    }

    /** Stores the trimmed key; an empty one removes it. */
    static void saveKey(Context c, String key) {
        String k = key == null ? "" : key.trim();
        if (k.isEmpty()) c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(PREF_KEY).apply();
        else c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_KEY, k).apply();
    }

    static String base(Context c) {
        String set = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("gemini_base", null);
        if (set == null) set = System.getProperty("rabex.gemini.base", BASE);
        return set.endsWith("/") ? set.substring(0, set.length() - 1) : set;
    }

    /**
     * The text of the pages in workspace order, "Page n" before each, stopping before MAX_CHARS.
     * Each source file is opened once. Worker thread.
     */
    static String text(List<PdfWorkspaceModel.PageRef> pages) throws IOException {
        StringBuilder out = new StringBuilder();
        Map<String, PdfTextCore.Doc> open = new HashMap<>();
        try {
            for (int i = 0; i < pages.size(); i++) {
                PdfWorkspaceModel.PageRef ref = pages.get(i);
                PdfTextCore.Doc doc = open.get(ref.file);
                if (doc == null) { doc = PdfTextCore.open(new File(ref.file)); open.put(ref.file, doc); }
                String page = "Page " + (i + 1) + "\n" + doc.pageText(ref.index).trim() + "\n\n";
                if (out.length() + page.length() > MAX_CHARS) {
                    if (out.length() == 0) out.append(page, 0, MAX_CHARS);
                    break;
                }
                out.append(page);
            }
        } finally {
            for (PdfTextCore.Doc d : open.values()) try { d.close(); } catch (IOException ignored) {}
        }
        return out.toString();
    }

    /** The request to the model: a summary in the given number of points and language. */
    static String prompt(String text, int points, String language) {
        return "Summarise this PDF in " + points + " short bullet points, in " + language
                + ". Use only facts from the text and mention the page numbers they come from."
                + " If the text says nothing useful, say so.\n\n" + text;
    }

    /**
     * Sends the text and returns the model's summary. A missing key, a refused key, the daily limit
     * and an empty answer each end in an IOException whose message can be shown. Worker thread.
     */
    static String summarize(Context c, String text, int points, String language) throws IOException {
        String key = key(c);
        if (key.isEmpty()) throw new IOException(UiText.t("Add your Gemini API key first"));
        if (text == null || text.trim().isEmpty()) throw new IOException(UiText.t("This PDF has no text to summarise. Try Read with OCR."));
        byte[] body;
        try {
            body = new JSONObject().put("contents", new JSONArray().put(new JSONObject()
                    .put("parts", new JSONArray().put(new JSONObject().put("text", prompt(text, points, language))))))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) { throw new IOException(e); }
        HttpURLConnection http = (HttpURLConnection) new URL(base(c) + "/v1beta/models/" + MODEL + ":generateContent").openConnection();
        try {
            http.setConnectTimeout(15_000);
            http.setReadTimeout(90_000);
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/json");
            http.setRequestProperty("x-goog-api-key", key);
            try (OutputStream out = http.getOutputStream()) { out.write(body); }
            int code = http.getResponseCode();
            if (code == 400 || code == 401 || code == 403) throw new IOException(UiText.t("The key was not accepted. Check it in AI summary key."));
            if (code == 429) throw new IOException(UiText.t("This key reached its limit. Try again later."));
            if (code != 200) throw new IOException(UiText.f("Summary failed (HTTP %d)", code));
            String reply;
            try (InputStream in = http.getInputStream()) { reply = new String(readAll(in), StandardCharsets.UTF_8); }
            return answer(reply);
        } finally {
            http.disconnect();
        }
    }

    /** The text parts of the first candidate, joined; an IOException when there are none. */
    static String answer(String json) throws IOException {
        try {
            JSONArray candidates = new JSONObject(json).optJSONArray("candidates");
            JSONObject content = candidates == null || candidates.length() == 0 ? null
                    : candidates.getJSONObject(0).optJSONObject("content");
            JSONArray parts = content == null ? null : content.optJSONArray("parts");
            StringBuilder out = new StringBuilder();
            for (int i = 0; parts != null && i < parts.length(); i++) out.append(parts.getJSONObject(i).optString("text"));
            if (out.toString().trim().isEmpty()) throw new IOException(UiText.t("No summary came back. Try again."));
            return out.toString().trim();
        } catch (JSONException e) {
            throw new IOException(UiText.t("No summary came back. Try again."), e);
        }
    }

    /** How many points a summary has: the choices, and the one chosen first. */
    static final int[] POINTS = {3, 5, 8};
    /** Languages a summary is written in: the chip's label, and the name told to the model. */
    static final String[][] LANGUAGES = {{"English", "English"}, {"हिंदी", "Hindi"}};

    /** "Summary" of the workspace's pages in their current order. Pages of a private document are not
     *  sent anywhere. */
    static void open(PdfWorkspace ws) {
        if (ws.privateSource) { PdfUi.toast(ws.a, "Return to Normal Mode and reopen the PDF for a summary"); return; }
        if (ws.model == null || ws.model.pages.isEmpty()) { PdfUi.toast(ws.a, "This PDF has no pages"); return; }
        ArrayList<PdfWorkspaceModel.PageRef> pages = new ArrayList<>();
        for (PdfWorkspaceModel.PageRef ref : ws.model.pages) pages.add(ref.copy());
        show(ws.a, pages, ws.name);
    }

    /** The summary sheet: how many points and which language, then the summary from the model. */
    static void show(MainActivity a, List<PdfWorkspaceModel.PageRef> pages, String name) {
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(PdfUi.dp(a, 20), PdfUi.dp(a, 8), PdfUi.dp(a, 20), 0);
        body.addView(PdfUi.label(a, (pages.size() == 1 ? UiText.t("1 page") : UiText.f("%d pages", pages.size()))
                + (name == null ? "" : " · " + name), 13, PdfUi.sub(a), false));
        TextView points = PdfUi.label(a, "", 13, PdfUi.text(a), true);
        points.setPadding(0, PdfUi.dp(a, 12), 0, PdfUi.dp(a, 4));
        body.addView(points);
        final int[] chosen = {POINTS[1]};
        final Runnable shown = () -> points.setText(UiText.f("Summary in %d points", chosen[0]));
        shown.run();
        body.addView(chips(a, POINTS.length, i -> String.valueOf(POINTS[i]), 1,
                (i, views) -> new PointsChipClickListener(chosen, POINTS, i, a, views, shown)));
        body.addView(PdfUi.section(a, "Language"));
        final String[] language = {"hi".equals(UiText.code()) ? LANGUAGES[1][1] : LANGUAGES[0][1]};
        int first = "hi".equals(UiText.code()) ? 1 : 0;
        body.addView(chips(a, LANGUAGES.length, i -> LANGUAGES[i][0], first,
                (i, views) -> new LanguageChipClickListener(language, LANGUAGES, i, a, views)));
        TextView note = PdfUi.label(a, key(a).isEmpty()
                ? "Add your Gemini API key first. Nothing is sent without it."
                : "The text of these pages is sent to Google Gemini with your key.", 12, PdfUi.sub(a), false);
        note.setPadding(0, PdfUi.dp(a, 12), 0, 0);
        body.addView(note);
        a.ab().setTitle(UiText.t("Summary")).setView(body)
                .setPositiveButton(UiText.t("Summarize"), (d, w) -> {
                    if (key(a).isEmpty()) { settings(a); return; }
                    run(a, pages, chosen[0], language[0]);
                })
                .setNeutralButton(UiText.t("AI summary key"), (d, w) -> settings(a))
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    interface Label { String of(int index); }
    interface Click { View.OnClickListener of(int index, TextView[] views); }

    /** A row of chips, one selected; each chip's click handler comes from make. */
    private static View chips(MainActivity a, int count, Label label, int selected, Click make) {
        HorizontalScrollView scroll = new HorizontalScrollView(a);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = PdfUi.row(a);
        TextView[] views = new TextView[count];
        for (int i = 0; i < count; i++) {
            views[i] = PdfUi.chip(a, label.of(i), i == selected, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = PdfUi.dp(a, 7);
            row.addView(views[i], lp);
        }
        for (int i = 0; i < count; i++) views[i].setOnClickListener(make.of(i, views));
        scroll.addView(row);
        return scroll;
    }

    /** A points chip: that count is chosen, only its chip shows selected, and onChange runs. */
    static void choosePoints(int[] selected, int[] values, int index, MainActivity a, TextView[] views,
                             Runnable onChange, View clicked) {
        selected[0] = values[index];
        for (int i = 0; i < views.length; i++) PdfUi.chipState(a, views[i], i == index);
        if (onChange != null) onChange.run();
    }

    /** A language chip: that language is chosen and only its chip shows selected. */
    static void chooseLanguage(String[] selected, String[][] options, int index, MainActivity a, TextView[] views,
                               View clicked) {
        selected[0] = options[index][1];
        for (int i = 0; i < views.length; i++) PdfUi.chipState(a, views[i], i == index);
    }

    /** Reads the pages' text and asks the model, behind the cancelable progress dialog. */
    static void run(MainActivity a, List<PdfWorkspaceModel.PageRef> pages, int points, String language) {
        PdfUi.work(a, "Summary", p -> {
            p.set("Reading the pages", -1);
            String text = text(pages);
            p.check();
            p.set("Writing the summary", -1);
            return summarize(a, text, points, language);
        }, summary -> result(a, summary));
    }

    /** The summary, selectable, with Copy and Share. */
    static void result(MainActivity a, String summary) {
        TextView text = PdfUi.label(a, "", 14, PdfUi.text(a), false);
        text.setText(summary);
        text.setTextIsSelectable(true);
        text.setPadding(PdfUi.dp(a, 20), PdfUi.dp(a, 8), PdfUi.dp(a, 20), PdfUi.dp(a, 8));
        android.widget.ScrollView scroll = new android.widget.ScrollView(a);
        scroll.addView(text);
        a.ab().setTitle(UiText.t("Summary")).setView(scroll)
                .setPositiveButton(UiText.t("Copy"), (d, w) -> {
                    ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText(UiText.t("Summary"), summary));
                        PdfUi.toast(a, "Copied");
                    }
                })
                .setNeutralButton(UiText.t("Share"), (d, w) -> a.shareText(UiText.t("PDF summary"), summary))
                .setNegativeButton(UiText.t("Close"), null).show();
    }

    /** "AI summary key": the user's own Gemini API key, kept on this phone only; saving it empty removes it. */
    static void settings(MainActivity a) {
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(PdfUi.dp(a, 20), PdfUi.dp(a, 8), PdfUi.dp(a, 20), 0);
        body.addView(PdfUi.label(a, "Summaries use your own Google Gemini API key. It is kept on this phone only"
                + " and is sent only to Google with the text you summarise.", 13, PdfUi.sub(a), false));
        EditText field = PdfUi.field(a, "Gemini API key", key(a));
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(field, PdfUi.gap(a, 12));
        a.ab().setTitle(UiText.t("AI summary key")).setView(body)
                .setPositiveButton(UiText.t("Save"), (d, w) -> {
                    saveKey(a, field.getText().toString());
                    PdfUi.toast(a, key(a).isEmpty() ? "Key removed" : "Key saved");
                })
                .setNeutralButton(UiText.t("Remove"), (d, w) -> { saveKey(a, ""); PdfUi.toast(a, "Key removed"); })
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            if (out.size() + n > 2 * 1024 * 1024) throw new IOException("Summary too long");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
