/*
 * Adds research helpers for labelling sources, recording user-entered comparison fields, saving
 * page text snapshots, showing a side-by-side comparison and exporting as text, Markdown or PDF.
 * Each operation mutates the JSONObject it is given inside a dialog callback and then runs the
 * supplied refresh. normal() gates every entry point and is checked again inside callbacks.
 * Nothing is recorded or exported while private world, incognito, the lock screen or a motion
 * pause is active. extras() renders sources, quotes, notes, fields and snapshots as text, and
 * export and pdf share or publish a prepared report string.
 */
package com.privonex.ucturbo;

import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResearchTools {
    /**
     * Every flag must be off. Callbacks repeat this check because any flag may change while a
     * dialog is open.
     */
    static boolean normal(MainActivity a) { return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused; }
    static void metadata(MainActivity a, JSONObject s, Runnable refresh) {
        if (!normal(a)) return;
        LinearLayout box = a.mbody(); EditText f = a.searchBox("Folder"); EditText t = a.searchBox("Tags"); EditText st = a.searchBox("Source status (user label)");
        f.setText(s.optString("folder")); t.setText(s.optString("tags")); st.setText(s.optString("status", "Unverified"));
        box.addView(f); box.addView(t); box.addView(st);
        // Save truncates folder to 160, tags to 500 and status to 160 characters. It calls refresh
        // only if all three puts succeed, and JSON errors are swallowed.
        a.ab().setTitle(UiText.t("Source labels")).setView(box).setPositiveButton(UiText.t("Save"), (d, w) -> { if (!normal(a)) return; try { s.put("folder", limit(f.getText().toString(), 160)).put("tags", limit(t.getText().toString(), 500)).put("status", limit(st.getText().toString(), 160)); refresh.run(); } catch (Exception ignored) { } }).setNegativeButton(UiText.t("Cancel"), null).show();
    }
    /**
     * Keeps the first n characters, so limit("abcdef", 4) gives "abcd". Shorter strings are
     * returned unchanged.
     */
    static String limit(String v, int n) { return v.length() > n ? v.substring(0, n) : v; }
    static void field(MainActivity a, JSONObject s, Runnable refresh) {
        if (!normal(a)) return;
        JSONArray sources = s.optJSONArray("sources"); if (sources == null || sources.length() == 0) return;
        String[] urls = new String[sources.length()]; for (int i = 0; i < urls.length; i++) urls[i] = sources.optJSONObject(i).optString("url");
        a.ab().setTitle(UiText.t("Choose source for comparison field")).setItems(UiText.t(urls), (d, which) -> {
            LinearLayout box = a.mbody(); EditText name = a.searchBox("Field name (user selected)"), value = a.searchBox("Value copied/entered by you"); box.addView(name); box.addView(value);
            a.ab().setTitle(UiText.t("User-entered source field")).setView(box).setPositiveButton(UiText.t("Save"), (dialog, w) -> { if (!normal(a)) return; try {
                // The list is capped at 500 entries. At the cap a toast is shown and nothing is
                // added.
                JSONArray f = s.optJSONArray("fields"); if (f == null) f = new JSONArray(); if (f.length() >= 500) { RabexToast.show(a, "500 field limit reached", Toast.LENGTH_SHORT); return; }
                // The url key ties the field to the source picked by index which, and compare and
                // extras read these keys.
                f.put(new JSONObject().put("field", limit(name.getText().toString(), 160)).put("value", limit(value.getText().toString(), 2000)).put("url", urls[which]).put("t", System.currentTimeMillis())); s.put("fields", f); refresh.run();
            } catch (Exception ignored) { } }).setNegativeButton(UiText.t("Cancel"), null).show();
        }).show();
    }
    static void compare(MainActivity a, JSONObject s) {
        if (!normal(a)) return;
        JSONArray fields = s.optJSONArray("fields"); if (fields == null || fields.length() == 0) { RabexToast.show(a, "No user-entered comparison fields", Toast.LENGTH_SHORT); return; }
        HorizontalScrollView h = new HorizontalScrollView(a); LinearLayout row = new LinearLayout(a); h.addView(row); JSONArray sources = s.optJSONArray("sources");
        // Builds one 260dp column per source, listing fields whose url equals that source's URL. A
        // field whose URL matches no source is not shown at all.
        for (int i = 0; i < sources.length(); i++) { String url = sources.optJSONObject(i).optString("url"); LinearLayout col = a.mbody(); col.addView(a.tv(url, 12, a.cSub())); for (int j = 0; j < fields.length(); j++) { JSONObject f = fields.optJSONObject(j); if (url.equals(f.optString("url"))) col.addView(a.tv(f.optString("field") + ": " + f.optString("value") + UiText.t("\nEntered ") + new Date(f.optLong("t")), 13, a.cText())); } row.addView(col, new LinearLayout.LayoutParams(a.dp(260), -2)); }
        PlainPopupCard.viewer(a, a.ab(), "User-entered comparison, not verified facts", h).setPositiveButton(UiText.t("Close"), null).show();
    }
    static void snapshot(MainActivity a, JSONObject state, Runnable refresh) {
        // The tab, URL, permission epoch and WebView are captured before the prompt, so the
        // asynchronous result can be checked against them.
        if (!normal(a)) return; MainActivity.Tab t = a.tab(); String url = t.url; long epoch = t.permissionEpoch; android.webkit.WebView v = t.wv; if (v == null || ExternalUrl.valid(url).isEmpty()) return;
        // evaluateJavascript delivers a JSON-encoded result, so JSONTokener decodes it and any
        // non-string is ignored. The result is dropped if normal mode ended or the tab, WebView,
        // epoch or URL changed. At most 10 snapshots are kept, each up to 20000 characters.
        PlainPopupCard.present(a, a.ab(), "Save current page text snapshot?", "Save only text you are allowed to retain. Current rendered body text, max 20000 characters, not a full offline page or an independently verified source. No network fetch, scripts/images/cookies not saved.").setPositiveButton(UiText.t("Save text"), (x, y) -> v.evaluateJavascript("(function(){return document.body?document.body.innerText.slice(0,20000):''})()", raw -> { if (!normal(a) || a.tab() != t || t.wv != v || t.permissionEpoch != epoch || !url.equals(t.url)) return; try { Object value = new org.json.JSONTokener(raw).nextValue(); if (!(value instanceof String)) return; JSONArray snaps = state.optJSONArray("snapshots"); if (snaps == null) snaps = new JSONArray(); if (snaps.length() >= 10) { RabexToast.show(a, "10 snapshot limit reached", Toast.LENGTH_SHORT); return; } snaps.put(new JSONObject().put("url", url).put("text", limit((String) value, 20000)).put("t", System.currentTimeMillis())); state.put("snapshots", snaps); refresh.run(); } catch (Exception ignored) { } })).setNegativeButton(UiText.t("Cancel"), null).show();
    }
    static String extras(JSONObject s) {
        StringBuilder b = new StringBuilder("\nSOURCE METADATA (user labels, not validation)\n"); JSONArray sources = s.optJSONArray("sources");
        // The (Object) cast lets the conditional mix the string with a Date. A capture time of
        // zero prints Unavailable.
        if (sources != null) for (int i = 0; i < sources.length(); i++) { JSONObject x = sources.optJSONObject(i); b.append(x.optString("url")).append("\nCaptured: ").append(x.optLong("t") == 0 ? "Unavailable" : (Object) new Date(x.optLong("t"))).append(" | Folder: ").append(x.optString("folder")).append(" | Tags: ").append(x.optString("tags")).append(" | Status: ").append(x.optString("status", "Unverified")).append('\n'); }
        // Each array gets an uppercase heading. Entries print field, then value, falling back to
        // text when value is absent, so an entry without field begins with a space.
        for (String name : new String[]{"quotes", "notes", "fields", "snapshots"}) { JSONArray a = s.optJSONArray(name); if (a != null) { b.append("\n").append(name.toUpperCase(Locale.ROOT)).append(" (user supplied / page-reported)\n"); for (int i = 0; i < a.length(); i++) { JSONObject x = a.optJSONObject(i); b.append(x.optString("field")).append(" ").append(x.optString("value", x.optString("text"))).append("\nSource: ").append(x.optString("url")).append("\nRecorded: ").append(new Date(x.optLong("t"))).append('\n'); } } }
        return b.toString();
    }
    static void export(MainActivity a, JSONObject s, String report) {
        if (!normal(a)) return;
        // Choice 0 shares the report as is, and choice 2 builds a PDF. Choice 1 wraps the report
        // in a Markdown text fence and turns ``` into ~~~, so the report cannot close the fence
        // early.
        a.abItems(UiText.t("Export local research"), UiText.t("Contains your source URLs, quotes, notes, fields and snapshots. Share only with your chosen audience. No AI synthesis or truth verification.")).setItems(UiText.t(new String[]{"Text (share chooser)", "Markdown (share chooser)", "Save PDF report"}), (d, w) -> { if (!normal(a)) return; if (w < 2) a.shareText(s.optString("topic"), w == 0 ? report : "# " + s.optString("topic") + "\n\n```text\n" + report.replace("```", "~~~") + "\n```\n"); else pdf(a, report); }).show();
    }
    static void pdf(MainActivity a, String report) {
        // Below API 29 only a toast is shown, because the Downloads collection and RELATIVE_PATH
        // used below require it.
        if (android.os.Build.VERSION.SDK_INT < 29) { RabexToast.show(a, "PDF export needs Android 10 or newer", Toast.LENGTH_SHORT); return; }
        // Runs off the UI thread and posts only the outcome back. Lines wrap at 515 points, and at
        // least one character is forced per step so the loop always advances. Empty lines stay
        // blank, and more than 10000 wrapped lines aborts. Pages are 595 by 842 points, 48 lines
        // each, so the last baseline is 45 + 15 × 47 = 750. normal() is rechecked before
        // publishing, any exception shows the failure toast, and the document is always closed.
        new Thread(() -> { android.graphics.pdf.PdfDocument pdf = new android.graphics.pdf.PdfDocument(); try { int page=1,line=0,max=48; android.graphics.Paint p=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG); p.setColor(Color.BLACK); p.setTextSize(11); ArrayList<String> wrapped=new ArrayList<>(); for(String source:report.split("\n",-1)){if(source.isEmpty())wrapped.add(""); int pos=0; while(pos<source.length()){int n=p.breakText(source,pos,source.length(),true,515,null);if(n<1)n=1;wrapped.add(source.substring(pos,pos+=n));if(wrapped.size()>10000)throw new java.io.IOException("Report too long");}} android.graphics.pdf.PdfDocument.Page curr=null;for(int i=0;i<wrapped.size();i++){if(curr==null){curr=pdf.startPage(new android.graphics.pdf.PdfDocument.PageInfo.Builder(595,842,page++).create());curr.getCanvas().drawColor(Color.WHITE);}curr.getCanvas().drawText(wrapped.get(i),40,45+15*line++,p);if(line==max){pdf.finishPage(curr);curr=null;line=0;}} if(curr!=null)pdf.finishPage(curr); if(!normal(a)) throw new java.io.IOException("Stopped outside normal mode"); android.content.ContentValues v=new android.content.ContentValues();String name="Research-"+System.currentTimeMillis()+".pdf";v.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME,name);v.put(android.provider.MediaStore.MediaColumns.MIME_TYPE,"application/pdf");v.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,"Download/Rabex Browser/Documents-PDF"); Uri u=MediaStorePublish.publish(a.getContentResolver(),android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,v,pdf::writeTo); a.ui.post(() -> a.t7().done(u,"Research PDF")); } catch(Exception e){a.ui.post(() -> RabexToast.show(a, "PDF export failed; incomplete provider entry removed. Original content kept.", Toast.LENGTH_LONG));} finally{pdf.close();} }, "research-report").start();
    }
}
