/*
 * Builds and runs a bottom-sheet dialog for choosing and starting a download of one detected media
 * item. show() lays out the sheet, then a shared render runnable rebuilds the audio or video tile
 * grid and the dependent rows each time the tab or selection changes. The selected index, the
 * audio flag and the network choice sit in one-element arrays so the click lambdas can share and
 * update them. Before acting, each listener checks host.current against the tab, WebView, token
 * and base URL it was opened with. An optional Candidates callback set swaps in its own quality,
 * size and submit logic.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class VdPreviewUi {
  /**
   * Callbacks for a caller that supplies its own labels and submission. Only quality, submit,
   * audioLabel and chooseAudio must be implemented; advanced falls back to submit, and size falls
   * back to a fixed unavailable text.
   */
  interface Candidates { default void userSelected(DetectedMedia.Option option, Runnable refresh) {}
    default void selected(DetectedMedia.Option option) {} default void closed() {}

    default void network(int i) {}
    String quality(DetectedMedia.Option o); default String size(DetectedMedia.Option o) { return "Size unavailable"; }
    default String sizeExplanation(DetectedMedia.Option o) { return ""; }
    void submit(DetectedMedia.Option option, Dialog d); String audioLabel(); void chooseAudio(Runnable refresh);
    default void advanced(DetectedMedia.Option option, Dialog d) { submit(option, d); } }
  /**
   * Grid tile that shows a label with a size or status line. When it is chosen, it paints a round
   * check badge in its top-right corner.
   */
  static final class QualityChoice extends TextView {
    final MainActivity owner; final boolean chosen; final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    QualityChoice(MainActivity a, String text, boolean selected) { super(a); owner = a; chosen = selected; setText(a.tr(text)); setTextSize(13);
      setTextColor(VdTheme.ink(a)); setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(8)); setMinHeight(0);
      setTypeface(Typeface.DEFAULT_BOLD); setSelected(selected); }
    /**
     * The badge is centred 13dp in from the right edge and 13dp down, with a 7dp radius. No badge
     * is drawn for unchosen tiles, before layout exists, or when the tile is narrower than 40dp.
     */
    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); if (!chosen) return; float r = owner.dp(7)
            , cx = getWidth() - owner.dp(13), cy = owner.dp(13); Layout layout = getLayout();
      // The hit box is the badge circle grown by 1dp on each side. Text line positions are moved
      // into view coordinates by adding the total top padding and subtracting the scroll.
      if (layout == null || getWidth() < owner.dp(40)) return; float badgeLeft = cx - r - owner.dp(1)
              , badgeTop = cy - r - owner.dp(1), badgeBottom = cy + r + owner.dp(1); int offset = getTotalPaddingTop() - getScrollY();
      // If any text line reaches into the badge box, the badge is skipped entirely so it never
      // covers the label.
      for (int i = 0; i < layout.getLineCount(); i++) { float top = layout.getLineTop(i) + offset, bottom = layout.getLineBottom(i) + offset;
        float right = getCompoundPaddingLeft() + layout.getLineRight(i); if (badgeOverlaps(top, bottom, right, badgeLeft, badgeTop, badgeBottom)) return; }
      // A filled accent circle is drawn first, then a white round-capped stroke on top for the
      // tick.
      badgePaint.setStyle(Paint.Style.FILL); badgePaint.setColor(0xff8e3a60); canvas.drawCircle(cx, cy, r, badgePaint);
      badgePaint.setStyle(Paint.Style.STROKE); badgePaint.setColor(Color.WHITE); badgePaint.setStrokeWidth(owner.dp(1.6f));
      badgePaint.setStrokeCap(Paint.Cap.ROUND); badgePaint.setStrokeJoin(Paint.Join.ROUND); Path p = new Path();
      // The tick's three points are fractions of the radius, so it scales with the badge.
      p.moveTo(cx - .43f * r, cy); p.lineTo(cx - .10f * r, cy + .32f * r); p.lineTo(cx + .48f * r, cy - .36f * r);
      canvas.drawPath(p, badgePaint); } }

  /**
   * Builds a theme text view with no minimum height, so short labels do not inherit a taller
   * default.
   */
  static TextView label(MainActivity a, String s, int sp, boolean bold) {
    TextView v = VdTheme.text(a, s, sp); v.setMinHeight(0); if (bold) v.setTypeface(Typeface.DEFAULT_BOLD); return v; }
  /**
   * The fill depends on dark mode and selection. Selected surfaces get a 2dp accent border, others
   * a 1dp neutral one.
   */
  static GradientDrawable surface(MainActivity a, boolean selected) { GradientDrawable d = new GradientDrawable();
    d.setColor(a.dark() ? (selected ? 0xff452b3c : 0xff1b2a3d) : (selected ? 0xfff3e7ee : 0xfff5f8fa));
    d.setCornerRadius(a.dp(14)); d.setStroke(a.dp(selected ? 2 : 1), selected ? 0xff8e3a60 : (a.dark() ? 0xff2a3a50 : 0xffdce4eb)); return d; }

  /**
   * Negative indexes mark placeholder tiles. This check keeps a placeholder from showing the badge
   * when nothing is selected and selected is -1, since -1 == -1 would otherwise match.
   */
  static boolean badgeSelected(int option, int selectedOption) { return option >= 0 && option == selectedOption; }

  /**
   * Overlap needs the line to cross the badge box vertically and end to the right of its left
   * edge. For example, a line spanning 10 to 28 with its right edge at 120 overlaps a box spanning
   * 5 to 21 whose left edge is 100.
   */
  static boolean badgeOverlaps(float textTop, float textBottom, float textRight, float left, float top, float bottom) { return textBottom > top && textTop < bottom && textRight > left; }

  /**
   * Paired sources report the height read from the pair plan. If that read throws IOException, the
   * method falls back to the option's own loaded height; a height of 720 gives "720p".
   */
  static String quality(DetectedMedia.Option o) { if (!o.pairPlan.isEmpty()) try { return VdPairMediaSource.read(o).height + "p"; } catch (IOException ignored) {}
    return o.loaded && o.height > 0 ? o.height + "p" : "Original source"; }

  static String format(DetectedMedia.Option o) {
    // The reported MIME type wins over the detected one when it is non-empty.
    String mime = DetectedMedia.mimeToken(o.reportedMime.isEmpty() ? o.mime : o.reportedMime);
    // Any paired plan is labelled MP4 regardless of MIME type, because the parts end up in one
    // file.
    if (!o.pairPlan.isEmpty()) return "MP4"; if (mime.equals("audio/mp4")) return "M4A";
    if (mime.equals("audio/mpeg")) return "MP3"; if (mime.equals("audio/opus")) return "Opus";
    // Unknown MIME types fall back to a format guessed from the URL. If that is empty, the
    // sheet-option formatter decides.
    if (mime.equals("video/mp4")) return "MP4"; String url = DetectedMedia.format(o.url);
    return url.isEmpty() ? VdSheetOptions.format(o) : url; }

  /**
   * The key label takes all spare width through weight 1. The value wraps its content and aligns
   * right, and both keep a 50dp minimum height so rows line up.
   */
  static LinearLayout row(MainActivity a, String name, TextView value) { LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL);
    TextView key = label(a, name, 14, false); key.setMinHeight(a.dp(50)); row.addView(key, new LinearLayout.LayoutParams(0, -2, 1));
    value.setMinHeight(a.dp(50)); value.setGravity(Gravity.CENTER_VERTICAL | Gravity.END); row.addView(value, new LinearLayout.LayoutParams(-2, -2)); return row; }

  /**
   * Short overloads that default preferAudio to false and pass no Candidates.
   */
  static void show(MediaQualityUi host, DetectedMedia.Item item, MainActivity.Tab tab, WebView wv, long token, String baseUrl, String title, boolean privateRequested) { show(host, item, tab, wv, token, baseUrl, title, privateRequested, false, null); }
  static void show(MediaQualityUi host, DetectedMedia.Item item, MainActivity.Tab tab, WebView wv, long token, String baseUrl, String title, boolean privateRequested, boolean preferAudio) { show(host, item, tab, wv, token, baseUrl, title, privateRequested, preferAudio, null); }

  static void show(MediaQualityUi host, DetectedMedia.Item item, MainActivity.Tab tab, WebView wv, long token, String baseUrl, String title, boolean privateRequested, boolean preferAudio, Candidates candidates) {
    // A stale context only notifies the host; no dialog is built.
    MainActivity a = host.activity; if (!host.current(tab, wv, token, baseUrl)) { host.stale(); return; }
    if (item.options.isEmpty()) { RabexToast.show(a, "No exposed media sources", 1); return; }
    Dialog d = new Dialog(a, android.R.style.Theme_Material_NoActionBar); RabexMotion.sheet(d.getWindow());
    LinearLayout s = new LinearLayout(a); s.setOrientation(LinearLayout.VERTICAL); s.setPadding(a.dp(18), a.dp(8), a.dp(18), a.dp(16)); s.setBackground(FeatureTheme.popupSheet(a, 0));
    FrameLayout handleHit = new FrameLayout(a); handleHit.setContentDescription(UiText.t("Swipe down to close download panel"));
    View handle = new View(a); GradientDrawable hb = new GradientDrawable(); hb.setColor(a.dark() ? 0xff68778b : 0xffb7b0b5); hb.setCornerRadius(a.dp(3)); handle.setBackground(hb);
    // The handle hit area is 22dp tall around a 44x4dp bar. Its touch listener implements
    // swipe-to-close.
    handleHit.addView(handle, new FrameLayout.LayoutParams(a.dp(44), a.dp(4), Gravity.CENTER)); s.addView(handleHit, new LinearLayout.LayoutParams(-1, a.dp(22))); float[] downY = {0}; handleHit.setOnTouchListener((v, e) -> {
        // Consuming ACTION_DOWN is required to receive the later move events; the raw Y position
        // is stored for the distance check.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { downY[0] = e.getRawY(); return true; }
        // A downward drag of more than 56dp from the press point dismisses the sheet.
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) { if (e.getRawY() - downY[0] > a.dp(56)) d.dismiss(); return true; }
        // Forwarding the release to performClick keeps accessibility click handling working.
        if (e.getActionMasked() == MotionEvent.ACTION_UP) { v.performClick(); return true; }
        return e.getActionMasked() == MotionEvent.ACTION_CANCEL; }); s.addView(label(a, "Download", 22, true));
    // The sheet opens on the audio tab when asked to, or when there are no visible video options.
    int[] selected = {0}; boolean[] audio = {preferAudio || VdSheetOptions.visible(item, false).isEmpty()};
    LinearLayout tabs = new LinearLayout(a); tabs.setPadding(0, a.dp(12), 0, a.dp(12));
    TextView opus = label(a, "MP3 / Audio", 14, true); TextView video = label(a, "Video", 14, true);
    for (TextView t : new TextView[]{opus, video}) { t.setGravity(Gravity.CENTER); tabs.addView(t, new LinearLayout.LayoutParams(0, a.dp(48), 1)); } s.addView(tabs);
    LinearLayout options = new LinearLayout(a); options.setOrientation(LinearLayout.VERTICAL); s.addView(options);
    TextView container = label(a, "", 13, true); TextView audioChoice = label(a, "Source default", 13, false);
    LinearLayout format = row(a, "Container", container); format.setVisibility(View.GONE);
    s.addView(row(a, "Save to", label(a, privateRequested ? "Private storage" : "Rabex Browser", 13, false)));
    // network holds the picker index, 0 to 3, and is passed on to every download start.
    int[] network = {0}; TextView transfer = label(a, "Wi-Fi or mobile data", 13, false); LinearLayout transferRow = row(a, "Network", transfer); s.addView(transferRow);
    transferRow.setOnClickListener(v -> { String[] names = {"Wi-Fi or mobile data", "Wi-Fi only", "Mobile data only", "5G only"};
      // The chosen index updates the row text and is forwarded to Candidates when present.
      a.abItems("Download network", "Applies to source checks and transfer.").setItems(UiText.t(names), (x, i) -> { network[0] = i; transfer.setText(UiText.t(names[i])); if (candidates != null) candidates.network(i); }).show(); });
    TextView advanced = label(a, "More settings  ›", 13, false); advanced.setMinHeight(a.dp(44)); s.addView(advanced);
    TextView analyze = VdTheme.action(a, "Analyze source", false, () -> {}); s.addView(analyze);
    TextView download = VdTheme.action(a, "Review download", true, () -> {}); GradientDrawable dl = new GradientDrawable(); dl.setColor(0xff8e3a60); dl.setCornerRadius(a.dp(14)); download.setBackground(dl); VdTheme.tint(download, Color.WHITE); s.addView(download);
    // The quick-download row is offered only without Candidates, and only when a previous choice
    // was recalled for this host and storage mode.
    String[] last = candidates == null ? DlQuickChoice.recall(a, a.hostOf(baseUrl), privateRequested) : null;
    if (last != null) {
      // The second recalled field is shown when it is non-empty; otherwise the first is.
      String prior = last[1].isEmpty() ? last[0] : last[1]; TextView qd = label(a, prior, 13, false);
      LinearLayout qr = row(a, "Quick download", qd); VdTheme.tint((TextView) qr.getChildAt(0), 0xff8e3a60); VdTheme.tint(qd, 0xff8e3a60);
      // The icon is inserted at index 0 after the key label was tinted, so child 0 was still the
      // key when tinted.
      IconView qi = new IconView(a, "download", 0xff8e3a60).stroke(1.8f); LinearLayout.LayoutParams qip = new LinearLayout.LayoutParams(a.dp(18), a.dp(18)); qip.rightMargin = a.dp(8); qr.addView(qi, 0, qip);
      // The row is placed directly above the download button.
      s.addView(qr, s.indexOfChild(download)); qr.setOnClickListener(v -> {
        if (!host.current(tab, wv, token, baseUrl)) { d.dismiss(); host.stale(); return; }
        // The recalled choice must match an option of this item, or the user is told to pick
        // manually.
        DetectedMedia.Option old = DlQuickChoice.match(item, last); if (old == null) { RabexToast.show(a, "Previous quality unavailable here; choose below", 1); return; }
        // The choice is stored again before the download starts.
        DlQuickChoice.remember(a, a.hostOf(baseUrl), old, privateRequested);
        host.startSimpleDownload(item, old, tab, wv, token, baseUrl, title, privateRequested, d, network[0], null); }); }
    TextView guide = label(a, candidates == null ? "Size checked before transfer. Progress stays here." : "Video + audio source size. Final saved size may differ after merging.", 11, false); s.addView(guide);
    // Held in an array so tile click handlers created inside render can call render again.
    Runnable[] render = {null};
    render[0] = () -> { opus.setBackground(surface(a, audio[0])); video.setBackground(surface(a, !audio[0]));
      VdTheme.tint(opus, audio[0] ? (a.dark() ? 0xfff0bdd4 : 0xff8e3a60) : VdTheme.ink(a));
      VdTheme.tint(video, !audio[0] ? (a.dark() ? 0xfff0bdd4 : 0xff8e3a60) : VdTheme.ink(a));
      // The grid is cleared and rebuilt from scratch on every render.
      options.removeAllViews(); List<Integer> visible = VdSheetOptions.visible(item, audio[0]);
      // If the selection is not visible on this tab, it moves to the first visible option, or to
      // -1 when there is none.
      if (!visible.contains(selected[0])) selected[0] = visible.isEmpty() ? -1 : visible.get(0);
      ArrayList<String> labels = new ArrayList<>(); ArrayList<Integer> indexes = new ArrayList<>();
      // Opus, M4A and MP3 always appear in that order. Each matching option adds its own tile, and
      // a missing format adds a -1 placeholder.
      if (audio[0]) { for (String f : new String[]{"Opus", "M4A", "MP3"}) { boolean found = false;
          for (int i : visible) if (format(item.options.get(i)).equalsIgnoreCase(f)) { labels.add(f); indexes.add(i); found = true; }
          if (!found) { labels.add(f); indexes.add(-1); } }
        // Audio formats outside those three are appended after the fixed ones.
        for (int i : visible) if (!Arrays.asList("opus", "m4a", "mp3").contains(format(item.options.get(i)).toLowerCase(Locale.ROOT))) { labels.add(format(item.options.get(i))); indexes.add(i); }
      } else { for (String q : new String[]{"4K", "1440p", "1080p", "720p", "480p", "360p", "240p", "144p"}) {
          // A 2160p option fills the 4K tile; any other standard height matches its tile by exact
          // label.
          boolean f = false; for (int i : visible) { DetectedMedia.Option o = item.options.get(i); String k = candidates == null ? quality(o) : candidates.quality(o);
            if (q.equals("4K") && k.equals("2160p") || q.equals(k)) { labels.add(q); indexes.add(i); f = true; } } if (!f) { labels.add(q); indexes.add(-1); } }
        for (int i : visible) { DetectedMedia.Option o = item.options.get(i); String k = candidates == null ? quality(o) : candidates.quality(o);
          // Options with non-standard quality labels, such as "Original source", are appended
          // after the standard ladder.
          if (!Arrays.asList("2160p", "1440p", "1080p", "720p", "480p", "360p", "240p", "144p").contains(k)) { labels.add(k); indexes.add(i); } }
        // A trailing More placeholder always closes the video grid.
        labels.add("More"); indexes.add(-1); }
      // source for on-device MP3 conversion: first audio option, else first video option
      int convertSource = -1; if (audio[0] && candidates == null) { for (int i = 0; i < item.options.size(); i++) { DetectedMedia.Option o = item.options.get(i); String mime = o.reportedMime.isEmpty() ? o.mime : o.reportedMime; if (mime.startsWith("audio/") || "audio".equals(o.kind)) { convertSource = i; break; } }
      // The scan covers all options, not only visible ones, and runs only on the audio tab without
      // Candidates.
      if (convertSource < 0) for (int i = 0; i < item.options.size(); i++) { DetectedMedia.Option o = item.options.get(i); String mime = o.reportedMime.isEmpty() ? o.mime : o.reportedMime; if (mime.startsWith("video/")) { convertSource = i; break; } } }
      // A new row starts every three tiles. A placeholder shows the conversion note when it is a
      // convertible MP3, a coming-soon note when there are no Candidates or it is More, and
      // otherwise a not-available note.
      LinearLayout row = null; for (int i = 0; i < labels.size(); i++) { if (i % 3 == 0) { row = new LinearLayout(a); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.bottomMargin = a.dp(10); options.addView(row, rp); } int idx = indexes.get(i); boolean convertible = idx < 0 && candidates == null && "MP3".equals(labels.get(i)) && convertSource >= 0; String extra = idx < 0 ? (convertible ? "Converted on this phone - 320 kbps" : (candidates == null || "More".equals(labels.get(i)) ? "Coming Soon" : "Not available for this video")) : (candidates == null ? VdSheetOptions.size(item.options.get(idx)) : candidates.size(item.options.get(idx)));
        QualityChoice q = new QualityChoice(a, labels.get(i) + "\n" + extra, badgeSelected(idx, selected[0]));
        // Only real options and convertible MP3 tiles are enabled; the others are dimmed to 65%
        // opacity.
        q.setGravity(Gravity.CENTER_VERTICAL); q.setBackground(surface(a, idx >= 0 && idx == selected[0])); q.setMinHeight(a.dp(66)); q.setMaxLines(4); q.setEnabled(idx >= 0 || convertible); q.setAlpha(idx >= 0 || convertible ? 1f : 0.65f);
        // Real tiles update the selection, notify Candidates with render as the refresh callback,
        // then re-render. Convertible tiles start an MP3 output at 320 kbps from the chosen source
        // option.
        if (idx >= 0) { q.setContentDescription(item.options.get(idx).description()); q.setOnClickListener(v -> { if (!host.current(tab, wv, token, baseUrl)) { d.dismiss(); host.stale(); return; } selected[0] = idx; if (candidates != null) candidates.userSelected(item.options.get(idx), render[0]); render[0].run(); }); }
        else if (convertible) { q.setContentDescription(UiText.t("Convert to MP3 on this phone, 320 kbps")); int source = convertSource; q.setOnClickListener(v -> { if (!host.current(tab, wv, token, baseUrl)) { d.dismiss(); host.stale(); return; } Vd450.net(network[0]); host.startDownloadOutput(item, item.options.get(source), tab, wv, token, baseUrl, title, privateRequested, d, VdOutputIntent.mp3(320)); }); }
        // Every column except the third gets a 9dp right gap.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); if (i % 3 != 2) lp.rightMargin = a.dp(9); row.addView(q, lp); }
      // A short last row is padded with empty weighted views so its tiles keep one-third width;
      // for example, four tiles leave two fillers.
      if (row != null) while (row.getChildCount() < 3) row.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
      DetectedMedia.Option sel = selected[0] >= 0 ? item.options.get(selected[0]) : null;
      container.setText(sel != null ? format(sel) : UiText.t("Coming Soon"));
      // Candidates is told the selection on every render, not only on user clicks.
      format.setVisibility(View.GONE); if (candidates != null && sel != null) candidates.selected(sel);
      // Any size explanation from Candidates is placed before the standard merge note.
      if (candidates != null && sel != null) { String why = candidates.sizeExplanation(sel); guide.setText((why.isEmpty() ? "" : why + " ") + UiText.t("Video + audio source size. Final saved size may differ after merging.")); }
      audioChoice.setText(UiText.t(candidates != null ? candidates.audioLabel() : (sel != null && !sel.pairPlan.isEmpty() ? "Selected AAC" : "Source default")));
      // Analyze shows only without Candidates, for a selection with no reported MIME type whose
      // URL gives no format or whose label marks page metadata as unverified.
      analyze.setVisibility(candidates == null && sel != null && (DetectedMedia.format(sel.url).isEmpty() || sel.label.equals("Page metadata, unverified")) && sel.reportedMime.isEmpty() ? View.VISIBLE : View.GONE);
      // With no selection the button is disabled, half transparent and relabelled.
      download.setEnabled(sel != null); download.setAlpha(sel != null ? 1f : 0.5f); download.setText(UiText.t(sel != null ? "Download" : "Download · Coming Soon"));
      VdTheme.tree(a, s); };
    // Both tab clicks dismiss the sheet when the context is stale, and otherwise re-render for the
    // chosen tab.
    opus.setOnClickListener(v -> { if (!host.current(tab, wv, token, baseUrl)) { d.dismiss(); host.stale(); return; } audio[0] = true; render[0].run(); });
    video.setOnClickListener(v -> { if (!host.current(tab, wv, token, baseUrl)) { d.dismiss(); host.stale(); return; } audio[0] = false; render[0].run(); });
    // Nothing happens here when the context is stale or nothing is selected; the sheet stays open.
    advanced.setOnClickListener(v -> { if (selected[0] >= 0 && host.current(tab, wv, token, baseUrl))
        a.abItems("More settings", UiText.t("Original source format."))
            .setItems(UiText.t(candidates == null ? new String[]{"Download settings", "Cancel"} : new String[]{"Audio track", "Download settings", "Cancel"}), (x, i) -> {
              // With Candidates, the menu reads audio track, download settings, cancel, so
              // download settings is index 1. Without Candidates it is index 0, and cancel falls
              // through with no action.
              if (candidates != null && i == 0) candidates.chooseAudio(render[0]);
              else if (i == (candidates == null ? 0 : 1)) { if (candidates != null) candidates.advanced(item.options.get(selected[0]), d); else { Vd450.net(network[0]); host.startDownload(item, item.options.get(selected[0]), tab, wv, token, baseUrl, title, privateRequested, d); } } }).show(); });
    // The analysis result comes back through render, so the sheet can refresh itself.
    analyze.setOnClickListener(v -> { if (selected[0] >= 0 && host.current(tab, wv, token, baseUrl)) host.analyze(item.options.get(selected[0]), tab, wv, token, baseUrl, title, privateRequested, render[0]); });
    audioChoice.setOnClickListener(v -> { if (candidates != null && host.current(tab, wv, token, baseUrl)) candidates.chooseAudio(render[0]); });
    // With Candidates, submission is fully delegated. Without them, the choice is remembered for
    // quick download and then a simple download starts with the current network index.
    download.setOnClickListener(v -> { if (selected[0] >= 0 && candidates != null) {
        if (host.current(tab, wv, token, baseUrl)) candidates.submit(item.options.get(selected[0]), d); else { d.dismiss(); host.stale(); } return; }
      if (selected[0] >= 0) { if (!host.current(tab, wv, token, baseUrl)) { d.dismiss(); host.stale(); return; } DetectedMedia.Option old = item.options.get(selected[0]); DlQuickChoice.remember(a, a.hostOf(baseUrl), old, privateRequested);
        host.startSimpleDownload(item, old, tab, wv, token, baseUrl, title, privateRequested, d, network[0], null); } });
    // Render runs before show so the measured height reflects real content. The window height is
    // the smaller of the sheet's measured height and 88% of the screen; for example, a 2000px
    // screen caps it at 1760, and taller content scrolls.
    ScrollView scroll = new ScrollView(a); scroll.setFillViewport(false); scroll.addView(s); d.setContentView(scroll); a.regAlert(d); a.protectWorldDialog(d); if (candidates != null) d.setOnDismissListener(dialog -> candidates.closed()); render[0].run(); d.show(); Window w = d.getWindow(); w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setGravity(Gravity.BOTTOM); w.setDimAmount(.45f); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); int cap = (int) (a.getResources().getDisplayMetrics().heightPixels * .88f); s.measure(View.MeasureSpec.makeMeasureSpec(a.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(cap, View.MeasureSpec.AT_MOST)); w.setLayout(-1, Math.min(cap, s.getMeasuredHeight())); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); }
}
