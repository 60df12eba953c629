/*
 * Builds several browser helper screens and actions on top of the hosting MainActivity: a chooser
 * for shared text, clipboard history capture and browsing, a site data inspector, a back/forward
 * history list, image address and image sharing, and a permission audit. Each feature reads the
 * current tab, preferences and stored JSON arrays through the activity and builds its dialogs with
 * the activity's builders. Clipboard history lives as a JSON array under "clipH": capture()
 * prepends new entries, prune() drops expired ones, and clipboard() lists them. Screens with
 * filters or edits are refreshed by dismissing the dialog and calling the same method again, and
 * most callbacks recheck normal() because they can run after the mode has changed.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no UI of its own; every feature reads and changes state through the activity passed to the
 * constructor.
 */
public class Tools21 {
 // Seven days, in milliseconds
 static final long KEEP = 604800000L;
 static final Pattern URL = Pattern.compile("(https?://[^\\s<>\"']+)", Pattern.CASE_INSENSITIVE);
 final MainActivity a; Tools21(MainActivity a){this.a=a;}
 void toast(String s){ RabexToast.show(a, s, Toast.LENGTH_SHORT); }

 /* === Shared with Rabex === */
 void receiveShare(android.content.Intent intent) {
  // EXTRA_TEXT takes priority; the first clip item's text is used only when that extra is absent.
  CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
  if (text == null && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
   CharSequence c = intent.getClipData().getItemAt(0).getText();
   if (c != null) text = c;
  }
  final String shared = SharedText.bounded(text);
  // An empty bounded result ends here with a toast, and no chooser is shown.
  if (shared.isEmpty()) { toast("Nothing usable was shared"); return; }
  String url = SharedText.url(shared);
  // The extracted URL, if there is one, is what gets copied and what the dialog shows, truncated
  // to 200 characters plus "...".
  final String clipboardValue = url != null && !url.isEmpty() ? url : shared;
  boolean hasUrl = url != null && !url.isEmpty();

  // Parallel lists: the dialog's item index i runs actions.get(i), so labels and actions must
  // always be added in pairs. With a URL there are five choices, otherwise only Search and Copy.
  ArrayList<String> labels = new ArrayList<>();
  ArrayList<Runnable> actions = new ArrayList<>();
  if (hasUrl) {
   labels.add("Open in current tab"); actions.add(() -> a.openUrl(url));
   labels.add("Open in new tab"); actions.add(() -> a.openExternalUrl(url));
   // The new incognito tab is created before openUrl runs, so the load is issued after the tab
   // switch.
   labels.add("Open in new incognito tab"); actions.add(() -> { a.newTab(true); a.openUrl(url); });
  }
  labels.add("Search for this text");
  // The search query is capped at the first 300 characters of the shared text.
  actions.add(() -> a.openInNewTab(a.searchUrl(shared.length() > 300 ? shared.substring(0, 300) : shared), false));
  labels.add("Copy");
  actions.add(() -> {
   ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
   cm.setPrimaryClip(ClipData.newPlainText("shared", clipboardValue));
   toast("Copied");
  });
  a.abItems("Shared with Rabex Browser", clipboardValue.length() > 200 ? clipboardValue.substring(0, 200) + "..." : clipboardValue)
   .setItems(UiText.t(labels.toArray(new String[0])), (d, i) -> {
    // Any failure from the chosen action is turned into a toast instead of propagating out of the
    // dialog callback.
    try { actions.get(i).run(); } catch (Throwable e) { toast("Could not open that"); }
   }).setNegativeButton(UiText.t("Cancel"), null).show();
 }

 /**
  * False while the private world is active, the current tab is incognito, the lock screen is
  * showing or motion is paused; clipboard history and its buttons are gated on this.
  */
 boolean normal() { return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused; }

 /* === Clipboard history === */
 boolean on() { return a.sp.getBoolean("clipHist", false); }
 /**
  * Text of the last saved or re-copied clip; capture() skips a clip equal to it, so the same
  * clipboard content is stored at most once in a row.
  */
 String lastCaptured = "";
 void capture() {
  // Runs only with the preference on, in normal mode and while the window has focus, since Android
  // lets the app read the clipboard only in the foreground.
  if (!on() || !normal() || !a.hasWindowFocus()) return;
  try {
   MainActivity.Tab current = a.tab();
   if (current != null && current.incognito) return;
   ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
   ClipData cd = cm.getPrimaryClip();
   // Skips an empty clip, a first item with no text, and clips that Priv450 reports as coming from
   // private browsing.
   if (cd == null || cd.getItemCount() == 0) return;
   if (cd.getItemAt(0).getText() == null) return;
   if (Priv450.clipFromPrivate(cd)) return;
   // Honors the system sensitive-content flag on the clip description.
   if (cd.getDescription() != null && cd.getDescription().getExtras() != null
       && cd.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false)) return;
   String text = cd.getItemAt(0).getText().toString().trim();
   // Text over 2000 characters, text that either sensitivity check flags, and a repeat of
   // lastCaptured are not stored.
   if (text.isEmpty() || text.length() > 2000 || ClipboardPolicy.sensitive(text)
       || a.t17().sensitive(text) || text.equals(lastCaptured)) return;
   lastCaptured = text;
   // Rebuilds the list newest first: the new entry goes in, then old entries in order, skipping
   // any with the same text, until 50 are held. With 50 stored entries and a new text, the last
   // old entry is dropped.
   JSONArray old = prune(), arr = new JSONArray();
   arr.put(new JSONObject().put("s", text).put("t", System.currentTimeMillis()).put("u", URL.matcher(text).matches()));
   for (int i = 0; i < old.length() && arr.length() < 50; i++) {
    JSONObject o = old.optJSONObject(i);
    if (o != null && !o.optString("s").equals(text)) arr.put(o);
   }
   a.save("clipH", arr);
  } catch (Throwable ignored) {}
 }
 /**
  * Drops null entries and entries ClipboardPolicy.expired reports for their "t" timestamp, and
  * writes back only when something was removed, so a call with nothing expired does not save.
  */
 JSONArray prune() {
  JSONArray arr = a.arr("clipH"), kept = new JSONArray();
  long now = System.currentTimeMillis();
  for (int i = 0; i < arr.length(); i++) {
   JSONObject o = arr.optJSONObject(i);
   if (o == null || ClipboardPolicy.expired(o.optLong("t"), now)) continue;
   kept.put(o);
  }
  if (kept.length() != arr.length()) a.save("clipH", kept);
  return kept;
 }

 void clipboard() { clipboard(0, ""); }
 /**
  * filter is 0 for all, 1 for links only and 2 for text only; query is a trimmed lower-case
  * substring, or empty for no search.
  */
 void clipboard(int filter, String query) {
  if (!normal()) { a.unavailableFeature("Normal clipboard history", "Return to Normal Mode to use this normal-world tool."); return; }
  LinearLayout body = a.mbody();
  Dialog d = a.mpage("Clipboard history", body);
  body.addView(a.tv("Stored only on this phone, for 7 days. Android lets an app read the clipboard only while it is open, so only things copied while Rabex Browser was in front or just before you came back are saved. Clipboard history is not saved from incognito tabs. Known password/code/card-like text is skipped; unmarked secrets may not be detected. Android can show a clipboard-access notice.", 13, a.cSub()));
  // The toggle writes the preference only if still in normal mode when it is flipped.
  body.addView(a.mtog("Save clipboard history", "Off by default", on(), (v, on) -> { if (normal()) a.sp.edit().putBoolean("clipHist", on).apply(); }));

  // filter indexes the label array directly, so it must stay in 0..2.
  body.addView(a.mrow(UiText.t("Show: ") + new String[]{"All", "Links", "Text"}[filter],
   query.isEmpty() ? UiText.t("Tap to change filter") : UiText.t("Search: ") + query, () -> a.ab().setItems(UiText.t(new String[]{"All", "Links", "Text", "Search..."}), (dd, which) -> {
    d.dismiss();
    // Item 3 opens a search prompt and keeps the current filter; choices 0..2 keep the current
    // query and reopen with the new filter.
    if (which == 3) {
     EditText q = new EditText(a);
     a.ab().setTitle(UiText.t("Search clipboard")).setView(q)
      .setPositiveButton(UiText.t("Search"), (x, y) -> clipboard(filter, q.getText().toString().trim().toLowerCase(Locale.ROOT))).show();
    } else clipboard(which, query);
   }).show()));

  JSONArray arr = prune(); int shown = 0;
  for (int i = 0; i < arr.length(); i++) {
   JSONObject o = arr.optJSONObject(i); if (o == null) continue;
   String text = o.optString("s"); boolean link = o.optBoolean("u");
   if (filter == 1 && !link) continue; if (filter == 2 && link) continue;
   // The query is already lower case, so lowering the entry's text makes the match
   // case-insensitive.
   if (!query.isEmpty() && !text.toLowerCase(Locale.ROOT).contains(query)) continue;
   shown++;
   // Long entries are shown cut to 80 characters, while every action below uses the full text.
   body.addView(a.mrow(text.length() > 80 ? text.substring(0, 80) + "..." : text, (link ? UiText.t("Link") : UiText.t("Text")) + "  " + a.t13().when(o.optLong("t")), () -> {
    if (!normal()) return;
    a.ab().setItems(UiText.t(new String[]{link ? "Open" : "Search", "Paste into address bar", "Copy again", "Delete"}), (x, which) -> {
     if (!normal()) return;
     if (which == 0) { d.dismiss(); a.openInNewTab(link ? text : a.searchUrl(text), false); }
     else if (which == 1) { d.dismiss(); EditText dst = a.homeSearch != null && a.homeSearch.isShown() ? a.homeSearch : a.urlEdit; if (dst != null) { dst.setText(text); dst.requestFocus(); dst.selectAll(); } }
     else if (which == 2) { ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("uct", text)); lastCaptured = text; toast("Copied"); }
     else { int dtheme = a.dark() ? R.style.UcDlgD : R.style.UcDlgL; PlainPopupCard.present(a, RabexFooter.builder(a, dtheme), "Delete this clipboard entry?", text).setPositiveButton(UiText.t("Delete"), (x2, y) -> { if (!normal()) return; try { JSONArray all = a.arr("clipH"), out = new JSONArray(); for (int j = 0; j < all.length(); j++) if (!all.optJSONObject(j).optString("s").equals(text)) out.put(all.optJSONObject(j)); a.save("clipH", out); } catch (Exception e) {} d.dismiss(); clipboard(filter, query); }).setNegativeButton(UiText.t("Cancel"), null).show(); }
    }).show();
   }));
  }
  if (shown == 0) body.addView(a.tv(on() ? "Nothing here yet." : "Turn on history above to start saving.", 13.5f, a.cSub()));
  // Clearing also removes the "clipHLast" preference and resets lastCaptured, so the current
  // clipboard can be captured again.
  body.addView(a.mrow("Clear all", "", () -> PlainPopupCard.present(a, a.ab(), "Clear clipboard history?", "").setPositiveButton(UiText.t("Clear"), (x, y) -> { if (!normal()) return; a.save("clipH", new JSONArray()); a.sp.edit().remove("clipHLast").apply(); lastCaptured = ""; d.dismiss(); clipboard(); }).setNegativeButton(UiText.t("Cancel"), null).show()));
  d.show();
 }

 /* === Site data inspector === */
 void inspector() {
  // Prefers the WebView's live URL and falls back to the tab's stored url.
  MainActivity.Tab cur = a.tab(); String u = cur == null ? null : (cur.wv != null && cur.wv.getUrl() != null ? cur.wv.getUrl() : cur.url);
  // Only http and https pages pass the prefix check.
  if (cur == null || cur.wv == null || u == null || !u.startsWith("http")) { toast("Open a web page first"); return; }
  if (!a.privateSession.siteDataAllowed(cur.wv, cur.incognito)) { toast("Site data tools are unavailable in this private tab"); return; }
  final String url = u, host = a.hostOf(url), origin = url.replaceFirst("^(https?://[^/]+).*$", "$1");
  LinearLayout body = a.mbody();
  Dialog d = a.mpage(UiText.t("Site data: ") + host, body);
  body.addView(a.tv("Data this site saved on your phone", 13, a.cSub()));

  String cookie = "";
  try { cookie = PrivateSession.cookies(cur.wv).getCookie(url); } catch (Throwable ignored) {}
  // Counts cookies by splitting on ";": "a=1; b=2" gives 2; null or empty gives 0.
  int ck = cookie == null || cookie.isEmpty() ? 0 : cookie.split(";").length;
  body.addView(a.mrow("Cookies", ck + UiText.t(" readable by scripts and requests (") + (cookie == null ? 0 : cookie.length()) + UiText.t(" characters). Cookies marked HttpOnly are not listed."), null));
  TextView tl = a.tv("Local storage: reading...", 14, a.cText()), ts = a.tv("Session storage: reading...", 14, a.cText());
  TextView ti = a.tv("IndexedDB: reading...", 14, a.cText()), tc = a.tv("Cache storage and service workers: reading...", 14, a.cText());
  for (TextView v : new TextView[]{tl, ts, ti, tc}) { v.setPadding(a.dp(4), a.dp(10), 0, a.dp(2)); body.addView(v); }

  // Storage counts are returned directly: item counts plus summed key and value lengths, with "le"
  // or "se" set if access throws. IndexedDB, caches and service worker results come from promises,
  // so they are parked on window globals for the delayed read below: names joined by "|" then
  // "#count", "?" on failure or "-" when unsupported for IndexedDB, and -1 on failure or -2 when
  // unsupported for the others.
  cur.wv.evaluateJavascript("(function(){var r={};try{var s=0;for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);s+=k.length+(localStorage.getItem(k)||'').length;}r.ln=localStorage.length;r.ls=s;}catch(e){r.le=1}try{var s2=0;for(var i=0;i<sessionStorage.length;i++){var k=sessionStorage.key(i);s2+=k.length+(sessionStorage.getItem(k)||'').length;}r.sn=sessionStorage.length;r.ss=s2;}catch(e){r.se=1}window.__uct=JSON.stringify({});if(window.indexedDB&&indexedDB.databases){indexedDB.databases().then(function(d){window.__uctI=d.map(function(x){return x.name}).join('|')+'#'+d.length}).catch(function(){window.__uctI='?'})}else{window.__uctI='-'}if(window.caches){caches.keys().then(function(k){window.__uctC=k.length}).catch(function(){window.__uctC=-1})}else{window.__uctC=-2}if(navigator.serviceWorker){navigator.serviceWorker.getRegistrations().then(function(g){window.__uctW=g.length}).catch(function(){window.__uctW=-1})}else{window.__uctW=-2}return JSON.stringify(r)})()", r -> {
   try {
    // evaluateJavascript hands back a JSON-encoded string, so JSONTokener unwraps the string
    // literal to get the inner object text; a null result becomes "null", which fails to parse and
    // lands in the catch.
    JSONObject o = new JSONObject(r == null ? "null" : new org.json.JSONTokener(r).nextValue().toString());
    tl.setText(o.has("le") ? UiText.t("Local storage: not accessible on this page") : UiText.t("Local storage: ") + o.optInt("ln") + UiText.t(" items, about ") + o.optInt("ls") + UiText.t(" characters"));
    ts.setText(o.has("se") ? UiText.t("Session storage: not accessible on this page") : UiText.t("Session storage: ") + o.optInt("sn") + UiText.t(" items, about ") + o.optInt("ss") + UiText.t(" characters"));
   } catch (Throwable e) { tl.setText(UiText.t("Local storage: could not be read")); ts.setText(UiText.t("Session storage: could not be read")); }
  });
  // The 900 ms delay gives the promises time to settle; values still unset come back as null and
  // are reported as not exposed or unreadable.
  a.ui.postDelayed(() -> cur.wv.evaluateJavascript("(function(){return JSON.stringify([window.__uctI,window.__uctC,window.__uctW])})()", r -> {
   try {
    org.json.JSONArray j = new org.json.JSONArray(new org.json.JSONTokener(r).nextValue().toString());
    String ii = j.optString(0, ""), cc = j.optString(1, ""), ww = j.optString(2, "");
    // "db1|db2#2" shows "2 database(s): db1, db2"; "#0" has '#' at index 0, so only the count is
    // shown.
    ti.setText(ii.equals("-") ? UiText.t("IndexedDB: not exposed by this page/WebView") : (ii.equals("?") || ii.isEmpty() || ii.equals("null") ? UiText.t("IndexedDB: could not be read") : UiText.t("IndexedDB: ") + ii.substring(ii.lastIndexOf('#') + 1) + UiText.t(" database(s)") + (ii.indexOf('#') > 0 && ii.indexOf('#') < ii.length() ? ": " + ii.substring(0, ii.lastIndexOf('#')).replace("|", ", ") : "")));
    String cacheTxt = cc.equals("-2") || cc.equals("-1") || cc.isEmpty() || cc.equals("null") ? UiText.t("not exposed") : cc + UiText.t(" cache(s)");
    String swTxt = ww.equals("-2") || ww.equals("-1") || ww.isEmpty() || ww.equals("null") ? UiText.t("not exposed") : ww + UiText.t(" service worker(s)");
    tc.setText(UiText.t("Cache storage: ") + cacheTxt + UiText.t(". Service workers: ") + swTxt + ".");
   } catch (Throwable e) { ti.setText(UiText.t("IndexedDB: could not be read")); tc.setText(UiText.t("Cache storage: could not be read")); }
  }), 900);

  body.addView(a.msec("Clear"));
  body.addView(a.mrow(UiText.t("Clear cookies for ") + host, null, () -> confirm("Delete this site's cookies? You may be signed out.", () -> {
   // Each cookie name is expired twice, host-only and with Domain=host, since the two forms are
   // separate cookies; flush then persists the change.
   try { android.webkit.CookieManager cm = PrivateSession.cookies(cur.wv); String c = cm.getCookie(url); if (c != null) for (String part : c.split(";")) { String name = part.trim().split("=")[0]; cm.setCookie(url, name + "=; Max-Age=0; Path=/"); cm.setCookie(url, name + "=; Max-Age=0; Path=/; Domain=" + host); } cm.flush(); toast("Cookies cleared"); } catch (Throwable e) { toast("Could not clear cookies"); }
  })));
  body.addView(a.mrow("Clear local and session storage", null, () -> confirm("Delete this site's local and session storage? Saved site settings may reset.", () -> cur.wv.evaluateJavascript("try{localStorage.clear();sessionStorage.clear();'ok'}catch(e){'fail'}", r -> toast(r != null && r.contains("ok") ? "Storage cleared" : "Could not clear storage")))));
  // The script's promises are not awaited and no result callback is given, so the toast asks the
  // user to reopen the screen to see the effect.
  body.addView(a.mrow("Clear IndexedDB, caches and service workers", null, () -> confirm("Delete this site's IndexedDB, cache storage and service workers?", () -> { cur.wv.evaluateJavascript("(function(){try{if(indexedDB.databases)indexedDB.databases().then(function(d){d.forEach(function(x){indexedDB.deleteDatabase(x.name)})});if(window.caches)caches.keys().then(function(k){k.forEach(function(n){caches.delete(n)})});if(navigator.serviceWorker)navigator.serviceWorker.getRegistrations().then(function(g){g.forEach(function(r){r.unregister()})})}catch(e){}return 'ok'})()", null); toast("Requested. Reopen this screen to check."); })));
  body.addView(a.mrow("Clear everything for this site", UiText.t("Cookies and site data for ") + origin, () -> confirm("Delete all data this site stored in Rabex Browser? You may be signed out.", () -> {
   // The two clears run in separate try blocks so a failure in one does not skip the other.
   try { new BrowserEngine.WebViewEngine(cur.wv).clearSiteData(host); } catch (Throwable ignored) {}
   try { PrivateSession.storage(cur.wv).deleteOrigin(origin); } catch (Throwable ignored) {}
   toast("Cleared. Reload the page.");
  })));
  d.show();
 }
 void confirm(String message, Runnable action) {
  // Only the positive button runs the action; Cancel just closes the card.
  PlainPopupCard.present(a, a.ab(), "Are you sure?", message).setPositiveButton(UiText.t("Delete"), (dd, ww) -> action.run()).setNegativeButton(UiText.t("Cancel"), null).show();
 }

 /* === Back/forward history === */
 void navList(int mode) {
  MainActivity.Tab cur = a.tab();
  if (cur == null || cur.wv == null) { toast("Open a page first"); return; }
  WebBackForwardList list = cur.wv.copyBackForwardList();
  int now = list.getCurrentIndex(), n = list.getSize();
  ArrayList<String> labels = new ArrayList<>();
  ArrayList<Integer> idx = new ArrayList<>(); // newest first
  for (int i = n - 1; i >= 0; i--) {
   if (mode == 1 && i >= now) continue; if (mode == 2 && i <= now) continue;
   WebHistoryItem it = list.getItemAtIndex(i); if (it == null) continue;
   // Entries with no title fall back to their host, and the current entry is prefixed with a dot
   // marker.
   String t = it.getTitle() == null || it.getTitle().isEmpty() ? a.hostOf(it.getUrl()) : it.getTitle();
   labels.add((i == now ? "\u25cf " : "") + t + "\n" + it.getUrl());
   idx.add(i);
  }
  // In mode 0 a single entry can only be the current page, so there is nothing to navigate to.
  if (labels.isEmpty() || (labels.size() == 1 && mode == 0)) { toast(mode == 2 ? "No forward pages in this tab" : "No other pages in this tab's history"); return; }
  a.ab().setTitle(UiText.t(mode == 2 ? "Forward pages" : mode == 1 ? "Back pages" : "Back / forward history"))
   .setItems(UiText.t(labels.toArray(new String[0])), (d, which) -> {
    // step is relative to the current index: with now at 5 and index 2 chosen, step is -3.
    // Choosing the current entry gives 0 and does nothing.
    int target = idx.get(which), step = target - now;
    if (step != 0 && cur.wv.canGoBackOrForward(step)) cur.wv.goBackOrForward(step);
   }).show();
 }

 /* === Images === */

 void shareImageUrl(String url) { a.shareText("Image", url); }

 void imageAddress(String url) {
  PlainPopupCard.present(a, a.ab(), "Image address", UiText.t("Site: ") + a.hostOf(url) + "\n\n" + url).setPositiveButton(UiText.t("Close"), null).setNeutralButton(UiText.t("Copy"), (d, w) -> {
   ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("url", url));
   toast("Copied");
  }).show();
 }

 /** Downloads the image itself, sending the page's user agent, referer and cookies,
  *  and shares the decoded bitmap. Nothing is saved. */
 void shareImage(String url, String userAgent, String referer) {
  toast("Preparing image...");
  // Built on the calling thread before the background thread starts; it supplies the cookie header
  // for the image URL.
  final SessionRequest request = new SessionRequest(a);
  new Thread(() -> {
   try {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Connect times out after 10 seconds and each read after 15.
    c.setConnectTimeout(10000); c.setReadTimeout(15000);
    if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
    // A referer is sent only when it starts with "http".
    if (referer != null && referer.startsWith("http")) c.setRequestProperty("Referer", referer);
    String cookie = request.cookie(url);
    if (cookie != null) c.setRequestProperty("Cookie", cookie);
    java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
    try (java.io.InputStream in = c.getInputStream()) {
    byte[] b = new byte[8192]; int total = 0, r;
    // Stops with an exception once the running total passes 20 * 1024 * 1024 = 20971520 bytes,
    // before that chunk is buffered.
    while ((r = in.read(b)) > 0) { total += r; if (total > 20 * 1024 * 1024) throw new Exception("too big"); bo.write(b, 0, r); }
    } finally { c.disconnect(); }
    // decodeByteArray returns null for data it cannot decode, which is treated like any other
    // failure.
    Bitmap bmp = BitmapFactory.decodeByteArray(bo.toByteArray(), 0, bo.size());
    if (bmp == null) throw new Exception("not an image");
    // The share UI is posted to the UI thread because this code runs on the worker thread.
    a.runOnUiThread(() -> Gallery443Ui.shareBitmap(a, bmp, UiText.t("Share image")));
   } catch (Throwable t) {
    // Network errors, the size cap and undecodable data all end in this same toast.
    a.runOnUiThread(() -> toast("Could not load this image (site may block it)"));
   }
  }).start();
 }

 /* === Permission audit === */
 void permAudit() {
  LinearLayout body = a.mbody();
  Dialog d = a.mpage("Permission audit", body);
  body.addView(a.tv("Per-site choices Rabex Browser stores for camera, microphone and location, plus what Android itself allows the app. Website notification choices appear below.", 13, a.cSub()));

  body.addView(a.msec("Android app permissions"));
  // Three runtime permissions are checked: camera, audio recording and fine location.
  String[][] sys = {{"Camera", Manifest.permission.CAMERA}, {"Microphone", Manifest.permission.RECORD_AUDIO}, {"Location", Manifest.permission.ACCESS_FINE_LOCATION}};
  for (String[] s : sys)
   body.addView(a.mrow(s[0], a.checkSelfPermission(s[1]) == PackageManager.PERMISSION_GRANTED ? "Allowed in Android settings" : "Not allowed in Android settings (sites cannot use it)", null));
  try {
   NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
   // Reports only whether app notifications are enabled, not per-site choices.
   boolean on = nm.areNotificationsEnabled();
   body.addView(a.mrow("Notifications", on ? "Allowed for app notifications (downloads). Websites cannot send push notifications here." : "Blocked in Android settings", null));
  } catch (Throwable ignored) {}
  body.addView(a.mrow("Open Android app settings", "Change or revoke app-level permissions", () -> {
   try { a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.getPackageName()))); }
   catch (Throwable e) { toast("Could not open settings"); }
  }));

  body.addView(a.msec("Sites with a saved choice"));
  ArrayList<String> sites = new ArrayList<>();
  // Site names are the part of each key before its last '|': "x|y" yields "x". Keys whose only '|'
  // is first, or that have none, are skipped, and repeats are collapsed.
  for (String k : a.pv().originPrefs().getAll().keySet()) {
   int cut = k.lastIndexOf('|');
   if (cut > 0) { String s = k.substring(0, cut); if (!sites.contains(s)) sites.add(s); }
  }
  java.util.Collections.sort(sites);
  for (String s : sites) {
   StringBuilder sb = new StringBuilder();
   // Builds one summary line from the three policy kinds, each labelled by Privacy.PN and shown
   // with the Privacy.POL label for the stored value.
   for (int k = 0; k < 3; k++) sb.append(Privacy.PN[k]).append(": ").append(Privacy.POL[a.pv().policy(s, k)]).append(k < 2 ? "   " : "");
   body.addView(a.mrow(s, sb.toString(), () ->
    a.ab().setTitle(s).setItems(UiText.t(new String[]{"Reset all to default (Ask)", "Edit"}), (x, which) -> {
     // Resetting writes 0 for all three kinds, then rebuilds the screen so the list reflects the
     // change.
     if (which == 0) { for (int k = 0; k < 3; k++) a.pv().setSite(s, k, 0); toast("Reset. This site will ask again."); d.dismiss(); permAudit(); }
     else { d.dismiss(); a.t12().perms(s); }
    }).show()));
  }
  if (sites.isEmpty()) body.addView(a.tv("No site has a saved camera, microphone or location choice.", 13.5f, a.cSub()));

  body.addView(a.msec("Website notifications"));
  // The count of saved website notification choices decides the row's wording, with "site" for
  // exactly one.
  int notifCount = a.siteNotify().store.all().size();
  body.addView(a.mrow("Website notification choices", notifCount == 0
    ? UiText.t("No saved website notification choice")
    : notifCount + UiText.t(notifCount == 1 ? " site" : " sites") + UiText.t(" with a saved allow/block - tap to review or revoke"),
   () -> { d.dismiss(); a.siteNotify().showSettings(); }));

  d.show();
 }

}
