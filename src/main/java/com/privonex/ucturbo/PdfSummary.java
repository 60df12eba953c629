package com.privonex.ucturbo;

import android.content.Context;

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
