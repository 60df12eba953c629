package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The long-press menu for a link or image, shown as a bottom sheet in three parts: a context header
 * (avatar, title and address line), a grid of the most-used actions, and the remaining actions as a
 * scrolling list.
 */
final class LinkSheet436 {

 private LinkSheet436() {}

 /** Grid buttons for a link: (label, icon key, short caption) tuples mapped to the caller's index. */
 static final String[][] BIG_LINK = {
  {"Open in new tab", "tabs", "New tab"}, {"Open in incognito tab", "incog", "Incognito"},
  {"Copy link", "link", "Copy"}, {"Share link", "share", "Share"}, {"Preview", "eye", "Preview"}};
 /** Grid buttons for an image. */
 static final String[][] BIG_IMAGE = {
  {"View image", "image", "View"}, {"Download image", "download", "Download"},
  {"Search this image (Google Lens)", "search", "Lens"}, {"Share image", "share", "Share"}};

 /** label → IconView glyph key. */
 static final Map<String, String> ICON = new HashMap<>();
 static {
  for (String[] e : new String[][]{
   {"Open","web"},{"Open in new tab","tabs"},{"Open in background","tabsq"},{"Preview","eye"},{"Open in split view","tabsq"},
   {"Read PDF in Rabex Browser","file"},{"Open in incognito tab","incog"},{"Copy link","link"},{"Share link","share"},
   {"QR code","qr"},{"Copy clean URL","link"},{"Save link bookmark","bookmark"},{"Open with external app","ext"},
   {"View image","image"},{"Download image","download"},{"Search this image (Google Lens)","search"},{"Image info","info"},
   {"Open image in new tab","tabs"},{"Share image","share"},{"Share image link","share"},{"Copy image","image"},
   {"Read image text (OCR)","scan"},{"Image address and site","web"},{"Copy image address","link"},
   {"Open image in private tab","incog"}})
   ICON.put(e[0], e[1]);
 }

 /** The glyph for a label (an exact map; anything else falls back to the shared substring map). */
 static String icon(String label) {
  String k = ICON.get(label);
  if (k != null) return k;
  // Exact labels are matched first. This covers other labels that start with "Download ".
  if (label.startsWith("Download ")) return "download";   // per-variant download labels
  return PopupGlass.glyph(label);
 }

 /** Resolve each big-grid button to its index in the caller's labels, or -1 if that action doesn't
  *  exist in this context (the grid entry is then skipped). Pure. */
 static int[] bigIndices(ArrayList<String> labels, boolean isLink) {
  String[][] spec = isLink ? BIG_LINK : BIG_IMAGE;
  int[] out = new int[spec.length];
  // An action that does not exist here gets -1.
  for (int i = 0; i < spec.length; i++) out[i] = labels.indexOf(spec[i][0]);
  return out;
 }

 /** Host display helper: strips a leading "www.". Never throws; "" when there is no host. */
 static String host(String link) {
  try {
   URI u = new URI(link);
   String h = u.getHost();
   if (h == null) return "";
   if (h.startsWith("www.")) h = h.substring(4);
   return h;
  } catch (Exception e) { return ""; }
 }

 /** First letter or digit of the host, upper-cased, as the avatar glyph; "?" when there is none. */
 static String letter(String host) {
  for (int i = 0; i < host.length(); i++) {
   char c = host.charAt(i);
   // For example, "-9x.org" gives "9".
   if (Character.isLetterOrDigit(c)) return String.valueOf(Character.toUpperCase(c));
  }
  return "?";
 }

 /** Whitespace-normalised title bounded to 90 characters; null when there's no real title. Pure. */
 static String cleanTitle(String raw) {
  if (raw == null) return null;
  String t = raw.replaceAll("\\s+", " ").trim();
  if (t.isEmpty()) return null;
  // A title longer than 90 characters becomes 90 characters plus "…", 91 in all.
  return t.length() > 90 ? t.substring(0, 90) + "…" : t;
 }

 /**
  * Show the link/image menu. {@code labels}/{@code actions} are the caller's parallel lists;
  * {@code guard} is checked before a chosen action runs. {@code title} is the page title (null → host).
  */
 static void show(MainActivity h, String srcLink, String srcImg, String title,
                  ArrayList<String> labels, ArrayList<Runnable> actions, boolean priv, final Guard guard) {
  // A link sheet needs a non-null link that ExternalUrl.valid accepts, or one with no image (an
  // email or phone link); otherwise the sheet is built for the image, and srcImg supplies the host
  // and address line.
  boolean isLink = srcLink != null && (!ExternalUrl.valid(srcLink).isEmpty() || srcImg == null);
  String isSite = isLink ? srcLink : srcImg;

  LinearLayout root = new LinearLayout(h); root.setOrientation(LinearLayout.VERTICAL);
  // Held in a one-element array so the click lambdas can reach the dialog, which is created only
  // after every row is built.
  final Dialog[] d = new Dialog[1];
  int ac = PopupGlass.accent(h);

  // ── 1. CONTEXT HEADER — letter-avatar + title, with the kind/address line beneath.
  LinearLayout head = new LinearLayout(h); head.setGravity(Gravity.CENTER_VERTICAL);
  head.setPadding(h.dp(2), 0, 0, h.dp(8));
  final String host = host(isSite);
  FrameLayout avatar = new FrameLayout(h);
  avatar.setBackground(h.round(FeatureTheme.withAlpha(ac, h.dark() ? 0x33 : 0x1f), 10));
  TextView av = h.tv(letter(host), 15, ac); av.setTypeface(Typeface.DEFAULT_BOLD); av.setGravity(Gravity.CENTER);
  avatar.addView(av, new FrameLayout.LayoutParams(-1, -1));
  avatar.setContentDescription(host);
  head.addView(avatar, new LinearLayout.LayoutParams(h.dp(36), h.dp(36)));
  // The favicon is not fetched in private mode. Any failure is ignored, so the letter avatar
  // stays.
  if (isLink && !priv) try { h.icons().bindCached(avatar, srcLink); } catch (Throwable ignored) {}
  LinearLayout ht = new LinearLayout(h); ht.setOrientation(LinearLayout.VERTICAL); ht.setPadding(h.dp(10), 0, 0, 0);
  // The page title leads, bounded to two lines; without one, the host, else the kind.
  String pageTitle = cleanTitle(title);
  String kind = isLink ? h.linkKind(srcLink) : "Image";
  // The fallback order is the cleaned page title, then the host, then the kind, so the first line
  // is never empty.
  String shownTitle = pageTitle != null ? pageTitle : (host.isEmpty() ? kind : host);
  TextView t1 = h.tv(shownTitle, 14.5f, h.cText()); t1.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
  t1.setMaxLines(2); t1.setEllipsize(TextUtils.TruncateAt.END);
  ht.addView(t1);
  String path = isSite.replaceFirst("^[a-zA-Z]+://", "");
  if (path.length() > 80) path = path.substring(0, 80) + "…";
  // Plain webpages show the bare address. Other kinds are prefixed, as in "Image · a.com/x.png".
  String meta = (kind.equals("Webpage") ? "" : kind + " · ") + path;
  TextView t2 = h.tv(meta, 12.0f, h.cSub());
  t2.setTag("rabexKeepInk");
  t2.setSingleLine(true); t2.setEllipsize(TextUtils.TruncateAt.MIDDLE);
  ht.addView(t2);
  head.addView(ht, new LinearLayout.LayoutParams(0, -2, 1));
  root.addView(head);

  // ── 2. THE GRID — most-used actions as accent glyph buttons (empty when none of this context's
  //      actions are in the grid, so no half-empty row).
  boolean[] used = new boolean[labels.size()];
  int[] bi = bigIndices(labels, isLink);
  String[][] spec = isLink ? BIG_LINK : BIG_IMAGE;
  LinearLayout grid = new LinearLayout(h); grid.setBaselineAligned(false);
  int real = 0;
  for (int g = 0; g < bi.length; g++) {
   // Grid entries missing from this context are skipped. indexOf finds only the first match, so a
   // repeated label also shows in the list.
   final int idx = bi[g]; if (idx < 0) continue; used[idx] = true; real++;
   LinearLayout b = new LinearLayout(h); b.setOrientation(LinearLayout.VERTICAL); b.setGravity(Gravity.CENTER_HORIZONTAL);
   b.setPadding(0, h.dp(7), 0, h.dp(6));
   b.setBackground(h.round(FeatureTheme.withAlpha(ac, h.dark() ? 0x2a : 0x16), 14));
   b.addView(new IconView(h, spec[g][1], ac).stroke(1.8f), new LinearLayout.LayoutParams(h.dp(22), h.dp(22)));
   TextView bl = h.tv(spec[g][2], 12, h.cText()); bl.setGravity(Gravity.CENTER); bl.setSingleLine(true);
   bl.setEllipsize(TextUtils.TruncateAt.END); bl.setPadding(h.dp(2), h.dp(4), h.dp(2), 0);
   b.addView(bl);
   b.setContentDescription(labels.get(idx)); b.setFocusable(true); RabexMotion.press(b);
   b.setOnClickListener(v -> run(h, d[0], guard, actions, idx));
   LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(h.dp(3), 0, h.dp(3), 0);
   grid.addView(b, lp);
  }
  // The grid row is added only when it has at least one button.
  if (real > 0) { LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2); gp.bottomMargin = h.dp(8); root.addView(grid, gp); }

  // ── 3. THE FULL LIST — the remaining actions in the caller's order; actions already in the grid
  //      are skipped.
  ScrollView sv = new ScrollView(h); sv.setVerticalScrollBarEnabled(false);
  LinearLayout list = new LinearLayout(h); list.setOrientation(LinearLayout.VERTICAL); sv.addView(list);
  boolean imagesHeaderDone = false;
  for (int i = 0; i < labels.size(); i++) {
   if (used[i]) continue;
   String lab = labels.get(i);
   // light structure in the tail: one quiet "IMAGE" section label above the image actions on a link sheet
   if (isLink && srcImg != null && !imagesHeaderDone && (lab.contains("image") || lab.contains("Image"))) {
    TextView ih = h.tv(h.tr("Image").toUpperCase(Locale.getDefault()), 11, h.cSub());
    ih.setLetterSpacing(0.06f); ih.setPadding(h.dp(8), h.dp(10), 0, h.dp(2)); list.addView(ih);
    imagesHeaderDone = true;
   }
   LinearLayout row = new LinearLayout(h); row.setGravity(Gravity.CENTER_VERTICAL);
   row.setMinimumHeight(h.dp(44)); row.setPadding(h.dp(8), 0, h.dp(8), 0);
   row.addView(new IconView(h, icon(lab), h.cSub()).stroke(1.7f), new LinearLayout.LayoutParams(h.dp(20), h.dp(20)));
   TextView tl = h.tv(lab, 14, h.cText()); tl.setPadding(h.dp(12), 0, 0, 0);
   tl.setSingleLine(true); tl.setEllipsize(TextUtils.TruncateAt.END);
   row.addView(tl, new LinearLayout.LayoutParams(0, -2, 1));
   row.setContentDescription(lab); row.setFocusable(true); row.setBackground(h.round(0, 12)); RabexMotion.press(row);
   final int pos = i;
   row.setOnClickListener(v -> run(h, d[0], guard, actions, pos));
   list.addView(row, new LinearLayout.LayoutParams(-1, -2));
  }
  root.addView(sv, new LinearLayout.LayoutParams(-1, -2));

  d[0] = h.bsheet(root);
  // Private sheets get a secured window.
  if (priv && d[0].getWindow() != null) MainActivity.secureWindow(d[0].getWindow());
  // The list scrolls internally once it would exceed 52% of the screen height.
  final int cap = (int) (h.getResources().getDisplayMetrics().heightPixels * 0.52f);
  sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
   public void onGlobalLayout() {
    // The listener removes itself after the first layout, so the cap is checked only once.
    if (sv.getHeight() > cap) sv.setLayoutParams(new LinearLayout.LayoutParams(-1, cap));
    sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
   }
  });
  d[0].show();
 }

 /** Checked before a chosen action runs. */
 interface Guard { boolean ok(); }

 /** Closes the sheet, then runs the chosen action if the guard still passes; otherwise toasts. */
 static void run(MainActivity h, Dialog d, Guard guard, ArrayList<Runnable> actions, int idx) {
  // The sheet is dismissed before the guard runs, so it closes even when the action is refused.
  if (d != null) try { d.dismiss(); } catch (Throwable ignored) {}
  if (!guard.ok()) { RabexToast.show(h, "Page/session changed; long press again", Toast.LENGTH_SHORT); return; }
  // idx indexes actions, so actions must stay parallel to labels.
  actions.get(idx).run();
 }
}
