/*
 * Builds the Speed Test, its About page and the Data Usage page as full-screen dialogs made from
 * code-built views, using the host activity's colors, sizes, preferences and page registry. Each
 * page is made in one order: a content column, page() to wrap it in a scrolling dialog, header()
 * for the title or hero, then rows, then showFull() to show it and reapply the secure and theme
 * settings. In the speed test, a tap on the gauge starts a probe on a worker thread bound to the
 * active network. Its callbacks post to the UI thread and are dropped once the page is dismissed
 * or the probe is replaced. Data Usage reads byte counters from shared preferences and writes its
 * toggles back there, and ChipFlow wraps child views into rows.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Data Usage and Speed Test pages. */
final class RoundTwoUi {
  /**
   * Host activity that supplies theme colors, dp conversion, preferences, the page stack and the
   * shared speed-probe slot.
   */
  final MainActivity a;
  RoundTwoUi(MainActivity a) { this.a = a; }

  /** Accent blue, row divider and soft fill colors for the dark and light themes. */
  int blue() { return a.dark() ? 0xFF4F99FF : 0xFF0878FF; }
  int rule() { return a.dark() ? 0xFF2A4055 : 0xFFDCE8F5; }
  int soft() { return a.dark() ? 0xFF20374D : 0xFFDCE8FA; }
  /**
   * Builds on a.tv and turns off font padding so text sizes line up with the dp spacing; semi
   * switches to medium-weight sans-serif.
   */
  TextView text(String value, float sp, int color, boolean semi) {
    TextView view = a.tv(value, sp, color);
    view.setIncludeFontPadding(false);
    if (semi) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return view;
  }
  LinearLayout column() { LinearLayout v = new LinearLayout(a); v.setOrientation(LinearLayout.VERTICAL); return v; }
  /**
   * Adds a blank view 1 px wide and dp tall as a vertical gap between rows.
   */
  void space(LinearLayout host, int dp) {
    host.addView(new View(a), new LinearLayout.LayoutParams(1, a.dp(dp)));
  }
  /**
   * Text-only tappable label with a 48dp minimum height so the touch target stays usable at small
   * text sizes.
   */
  TextView action(String label, Runnable tap) {
    TextView view = text(label, 14, blue(), false);
    view.setMinHeight(a.dp(48)); view.setGravity(Gravity.CENTER);
    view.setOnClickListener(ignored -> tap.run()); return view;
  }
  /** Page header: a themed hero for Speed Test and Data Usage, a plain title and Back elsewhere. */
  void header(LinearLayout root, String english, Dialog dialog, Runnable about) {
    // Feature theme page number: "Data Usage" maps to 16, and every other title, including the
    // About pages, maps to 3.
    int page = english.equals("Data Usage") ? 16 : 3;
    // Paint the feature surface behind the content and clear the body's own
    // fill so the surface shows through.
    FeatureTheme.pages.put(dialog, page);
    // Clears the body's own fill so the themed surface painted on the wrapper shows through.
    root.setBackground(null);
    // Inside page() the root sits in an inset LinearLayout, so the surface goes on that wrapper; a
    // root with no parent just keeps no background.
    if (root.getParent() instanceof View) ((View) root.getParent())
        .setBackground(FeatureTheme.surface(a, page, false));
    if (english.equals("Speed Test") || english.equals("Data Usage")) {
      // The hero carries the page title and back action, so no plain title
      // or Back is added here.
      View hero = FeatureTheme.hero(a, page, dialog::dismiss, about);
      // Full width (-1 is MATCH_PARENT) and a fixed 118dp tall.
      LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, a.dp(118));
      // Insert the hero above the content, in the content's wrapper when there is one.
      if (root.getParent() instanceof ViewGroup)
        ((ViewGroup) root.getParent()).addView(hero, 0, hp);
      else root.addView(hero, 0, hp);
      // Tag the decor so showFull() reapplies option B once the window is live.
      dialog.getWindow().getDecorView().setTag(HERO_TAG);
      // Applied now and again in showFull(), because show() can reset window settings made before
      // the window is live.
      FeatureTheme.optionB(a, dialog.getWindow());
      // Returns early so hero pages never get the plain title bar or About link below.
      space(root, 4); return;
    }
    // Plain pages get a column with the title and a Back action that dismisses the dialog.
    LinearLayout bar = column();
    bar.addView(text(english, 20, a.cText(), true));
    bar.addView(action("Back", dialog::dismiss)); root.addView(bar);
    // Added only when an about callback is given; for example "Speed Test" gives the label
    // translated "About " followed by "Speed Test".
    if (about != null) root.addView(action(UiText.t("About ") + english, about));
    space(root, 12);
  }
  /**
   * Wraps root as ScrollView, then inset column, then root, in a full-screen dialog, and registers
   * it with the activity. The dialog is not shown here: callers fill root and then call
   * showFull().
   */
  Dialog page(LinearLayout root) {
    // Full-screen page: the content scrolls on the app background.
    Dialog dialog = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
    android.widget.ScrollView scroller = new android.widget.ScrollView(a);
    // Fill-viewport makes short pages still stretch to the full height, so the background covers
    // the screen.
    scroller.setFillViewport(true);
    scroller.setBackgroundColor(a.cBg());
    int sidePad = a.dp(20);
    root.setPadding(sidePad, a.dp(16), sidePad, a.dp(24));
    LinearLayout inset = new LinearLayout(a);
    inset.setOrientation(LinearLayout.VERTICAL);
    inset.addView(root);
    scroller.addView(inset);
    dialog.setContentView(scroller);
    Window w = dialog.getWindow();
    RabexMotion.page(w);
    w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(a.cBg()));
    // MATCH_PARENT in both directions gives a full-screen page instead of a centered dialog.
    w.setLayout(-1, -1);
    // Resizes the window when the keyboard opens so the scroll view can bring focused fields into
    // view.
    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // Windows of incognito tabs are made secure from the moment they are created.
    if (a.tab().incognito) MainActivity.secureWindow(dialog.getWindow());
    a.protectWorldDialog(dialog);
    a.regPage(dialog);
    return dialog;
  }

  /** Shows a page dialog full-screen, reapplying the secure and theme settings. */
  void showFull(Dialog dialog) {
    // Secure and world-dialog protection are set again just before show(), matching the tab state
    // at display time rather than at build time.
    if (a.tab().incognito) MainActivity.secureWindow(dialog.getWindow());
    a.protectWorldDialog(dialog);
    dialog.show();
    // show() applies the current params, so the layout is set afterwards.
    dialog.getWindow().setLayout(-1, -1);
    // Applies the activity's window colors after the window exists.
    a.getWindowColors(dialog);
    // Only dialogs whose header built a hero carry the tag, so plain pages skip option B.
    if (HERO_TAG.equals(dialog.getWindow().getDecorView().getTag()))
      FeatureTheme.optionB(a, dialog.getWindow());
  }

  /**
   * Marker set on a dialog's decor view by header() and compared by equals() in showFull().
   */
  private static final String HERO_TAG = "rabexHero";

  /**
   * Padded column on the page 3 light feature surface; elevation is added only in the light theme.
   */
  LinearLayout card() {
    LinearLayout v = column();
    v.setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(14));
    v.setBackground(FeatureTheme.surfacePlainLight(a, 3));
    if (!a.dark()) v.setElevation(a.dp(2));
    return v;
  }

  /**
   * Adds a weighted box (weight 1, so two metrics split a row equally) and returns {number,
   * suffix} so the caller can update the value and unit later.
   */
  TextView[] metric(LinearLayout host, String name, String value, String unit) {
    LinearLayout box = card();
    box.setMinimumHeight(a.dp(104));
    box.setBackground(FeatureTheme.surfacePlainLight(a, 3));
    box.addView(text(name, 11, FeatureTheme.accent(a, 3), false));
    space(box, 6);
    LinearLayout numberLine = new LinearLayout(a);
    numberLine.setGravity(Gravity.BOTTOM);
    TextView number = text(value, 29, a.cText(), true);
    TextView suffix = text(unit, 11, a.cSub(), false);
    // The number takes the remaining width; the unit stays at its natural size, bottom-aligned
    // beside it.
    numberLine.addView(number, new LinearLayout.LayoutParams(0, -2, 1));
    numberLine.addView(suffix); box.addView(numberLine);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
    params.setMargins(a.dp(4), 0, a.dp(4), 0); host.addView(box, params);
    return new TextView[] { number, suffix };
  }

  /**
   * About page for the speed test; it has no hero, so it gets the plain title and Back.
   */
  void info() {
    LinearLayout layout = column(); Dialog dialog = page(layout);
    header(layout, "About this test", dialog, null);
    layout.addView(text("Speed test downloads up to 100 MB (9 seconds max). Optional upload sends up to 10 MB. Cloudflare sees your IP address. Mobile data charges may apply.", 15, a.cText(), false));
    space(layout, 16);
    layout.addView(text("Live gauge uses measured250ms-or-longer intervals. Final download is total received bytes over the full sustained run, including connection/header time. It is a single-stream estimate, not guaranteed maximum line speed. HTTP response is the best of three HTTPS response probes, not an ICMP ping. Optional upload is acknowledged synthetic payload divided by elapsed time, not a maximum line-speed guarantee. Early capped download is labeled a short sample. ICMP ping, packet loss and gaming/streaming scores are not tested.", 14, a.cSub(), false));
    space(layout, 20);
    // Dismisses this page before opening Data Usage so the two pages do not stack.
    layout.addView(action("Data Usage", () -> { dialog.dismiss(); usage(); }));
    layout.addView(action("Done", dialog::dismiss));
    showFull(dialog);
  }

  /**
   * Builds the Speed Test page. The gauge itself is the start button, and each run is tracked by
   * probe[0] and alive[0] until its final UI post.
   */
  void speed() {
    LinearLayout layout = column();
    Dialog dialog = page(layout);
    header(layout, "Speed Test", dialog, this::info);
    // Polite live region, so screen readers announce each stage change written here.
    TextView state = text("READY TO TEST", 11, blue(), true);
    state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    layout.addView(state); space(layout, 14);

    LinearLayout numbers = new LinearLayout(a);
    numbers.setClipChildren(false);
    numbers.setClipToPadding(false);
    numbers.setPadding(0, a.dp(4), 0, a.dp(16));
    // download[0] is the number view and download[1] its unit; response follows the same layout.
    TextView[] download = metric(numbers, "Download", "—", "Mbps");
    TextView[] response = metric(numbers, "HTTP response", "—", "ms");
    layout.addView(numbers); space(layout, 18);

    LinearLayout data = column();
    data.setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(12));
    data.setBackground(FeatureTheme.surfacePlainLight(a, 3));
    data.addView(text("Up to 9 seconds or 100 MB download", 14, a.cText(), true));
    space(data, 5); data.addView(text("Mobile data charges may apply.", 12, a.cText(), false));
    layout.addView(data);
    CheckBox includeUpload = new CheckBox(a);
    includeUpload.setText(UiText.t("Include upload test (up to 5 seconds / 10 MB)"));
    includeUpload.setTextColor(a.cText());
    includeUpload.setTextSize(12f);
    // Upload is opt-in and starts unchecked.
    includeUpload.setChecked(false);
    layout.addView(includeUpload);
    space(layout, 8);

    // Gauge stages: 0 ready, 1 measuring response, 2 downloading or result.
    GaugeView gauge = new GaugeView(a, a.cText(), a.cSub());
    gauge.setClickable(true); gauge.setFocusable(true);
    // Stage 0 without animation: the page opens in the ready state.
    gauge.stage(0, false);
    layout.addView(gauge, new LinearLayout.LayoutParams(-1, -2)); space(layout, 16);

    TextView status = text("Tap GO to check your connection.", 16, a.cText(), true);
    layout.addView(status); space(layout, 12);
    space(layout, 16);
    layout.addView(text("Live interval rate · final full-run average", 12, a.cSub(), false));
    space(layout, 5); layout.addView(text("HTTP response is not an ICMP ping.", 12, a.cSub(), false)); space(layout, 12);
    // Bottom row with About on the left and Close on the right, each half the width.
    LinearLayout actions = new LinearLayout(a);
    TextView again = action("About the test", this::info);
    TextView usage = action("Check Data Usage", () -> a.dataUsage().show());
    again.setTextSize(12f);
    usage.setTextSize(12f);
    usage.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    actions.addView(again, new LinearLayout.LayoutParams(0, a.dp(48), 1));
    // The small link stays hidden; a full-width button takes its place.
    usage.setVisibility(View.GONE);
    space(layout, 8);
    // Full-width rounded blue button with white text that opens Data Usage.
    TextView usageFull = text("Check Data Usage", 16, 0xFFFFFFFF, true);
    usageFull.setGravity(Gravity.CENTER); usageFull.setMinHeight(a.dp(48));
    usageFull.setBackground(a.round(blue(), 18));
    usageFull.setOnClickListener(ignored -> a.dataUsage().show());
    layout.addView(usageFull);
    space(layout, 8);
    // Passing null labels whatever network is active when the page opens; a tap later relabels it
    // with the network actually used.
    TextView routeLabel = text(UiText.t("Active network: ") + UiText.t(activeNetworkLabel(null)), 12, a.cSub(), false);
    routeLabel.setGravity(Gravity.CENTER);
    layout.addView(routeLabel); space(layout, 4);
    TextView done = action("Close", dialog::dismiss); done.setTextSize(12f);
    again.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); done.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    actions.addView(done, new LinearLayout.LayoutParams(0, a.dp(48), 1));
    layout.addView(actions);

    // One-element arrays let the lambdas below change this state. probe[0] holds this page's run
    // in progress, and alive[0] turns false once the page is dismissed.
    final SpeedProbe[] probe = new SpeedProbe[1];
    final boolean[] alive = { true };
    // Copies each value the gauge reports into the download readout with one decimal (12.345 shows
    // as 12.3), but only while a run is in progress on a live page.
    gauge.displayListener(value -> {
      if (!alive[0] || probe[0] == null) return;
      download[0].setText(String.format(Locale.US, "%.1f", value));
    });
    // Dismissing unregisters the page, marks it dead and cancels any run; the worker still
    // finishes, but its UI posts then see alive false.
    dialog.setOnDismissListener(ignored -> { a.pageStack.remove(dialog); alive[0] = false; if (probe[0] != null) probe[0].cancel(); });
    gauge.setOnClickListener(ignored -> {
      // Runs are refused in a private world, in incognito tabs and while the lock is showing.
      if (a.privateWorldActive || a.tab().incognito || a.lockShowing) {
        status.setText(UiText.t("Speed Test is available in normal browsing only."));
        return;
      }
      // Ignores taps while this page or any other page already has a probe running, so at most one
      // probe is started at a time.
      if (probe[0] != null || a.currentSpeedProbe != null) return;
      ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A missing connectivity service is treated like having no active network.
      Network network = cm == null ? null : cm.getActiveNetwork();
      if (network == null) {
        status.setText(UiText.t("No active network. Connect and try again."));
        return;
      }
      // Name the route this run measures.
      routeLabel.setText(UiText.t("Testing on: ") + UiText.t(activeNetworkLabel(network)));
      // Read once here, so the worker thread never touches the checkbox.
      boolean withUpload = includeUpload.isChecked();
      // The upload choice is fixed for this run.
      includeUpload.setEnabled(false);
      // The transport binds every connection to the network captured at tap time. check() runs
      // before each open and throws if browsing leaves normal foreground use or the active network
      // changes, for example Wi-Fi to mobile, so the run aborts instead of measuring a different
      // route.
      SpeedProbe currentProbe = new SpeedProbe(new SpeedProbe.Transport() {
        @Override public void check() throws IOException {
          if (a.privateWorldActive || a.tab().incognito || a.lockShowing || a.motionPaused)
            throw new IOException("Test stopped outside normal foreground browsing");
          if (!network.equals(cm.getActiveNetwork()))
            throw new IOException("Active network changed. Start a new test.");
        }
        @Override public HttpURLConnection open(URL url) throws IOException {
          check(); return (HttpURLConnection) network.openConnection(url);
        }
      });
      // Stored both locally and on the activity so the guard above also blocks runs started from
      // other pages.
      probe[0] = currentProbe; a.currentSpeedProbe = currentProbe;
      // Disabled so a second tap cannot start a run; it is enabled again in the final UI post.
      gauge.setEnabled(false);
      gauge.set(0, false);
      // "Measuring" is shown at 15sp to fit the box; the first sample restores the 29sp number
      // size.
      download[0].setText(UiText.t("Measuring")); download[0].setTextSize(15);
      download[1].setText(""); response[0].setText(UiText.t("—"));
      state.setText(UiText.t("MEASURING RESPONSE"));
      status.setText(UiText.t("Measuring HTTP response..."));
      gauge.stage(1, RabexMotion.enabled(a));
      new Thread(() -> {
        SpeedProbe.Result downloadResult = null;
        UploadProbe.Result uploadResult = null;
        // Starts as the incomplete note when upload was requested. It is cleared only if the
        // upload succeeds and stays null when no upload was requested.
        String uploadIncomplete = withUpload ? "Upload incomplete. Download result is separate." : null;
        String message = null;
        try {
          // Blocking call on the worker thread. Each progress callback posts to the UI thread and
          // is dropped if the page is gone, the probe was replaced or the run was cancelled.
          downloadResult = currentProbe.run(new SpeedProbe.Progress() {
            @Override public void response(final long ms) {
              a.runOnUiThread(() -> {
                if (!alive[0] || probe[0] != currentProbe || currentProbe.cancelled) return;
                response[0].setText(String.valueOf(ms));
              });
            }
            @Override public void stage(final String value) {
              a.runOnUiThread(() -> {
                if (!alive[0] || probe[0] != currentProbe || currentProbe.cancelled) return;
                // A stage text containing "Downloading" moves the gauge to stage 2, animated only
                // when motion is enabled and neither paused nor under the lock.
                if (value.contains("Downloading"))
                  gauge.stage(2, RabexMotion.enabled(a)
                      && !a.motionPaused && !a.lockShowing);
                // A fixed Hindi label is used when UiText.code() is "hi"; otherwise the English
                // capitals are shown.
                state.setText(value.contains("Downloading")
                    ? ("hi".equals(UiText.code()) ? "डाउनलोड हो रहा है" : "DOWNLOADING")
                    : UiText.t("MEASURING RESPONSE"));
                status.setText(UiText.t(value));
              });
            }
            @Override public void sample(final float mbps, final long total) {
              a.runOnUiThread(() -> {
                // Samples are also skipped while motion is paused or the lock shows, leaving the
                // gauge at its last value.
                if (!alive[0] || probe[0] != currentProbe || currentProbe.cancelled
                    || a.motionPaused || a.lockShowing) return;
                gauge.set(mbps, RabexMotion.enabled(a));
                download[0].setTextSize(29);
                download[1].setText(UiText.t("Mbps"));
              });
            }
          });
          // Upload runs only after the download returned, and its failure is caught apart from the
          // download, so a download result is still reported.
          if (withUpload) {
            a.runOnUiThread(() -> {
              if (!alive[0] || probe[0] != currentProbe) return;
              state.setText(UiText.t("UPLOADING"));
              status.setText(UiText.t("Sending synthetic upload sample..."));
            });
            try { uploadResult = new UploadProbe(currentProbe).run(); uploadIncomplete = null; }
            catch (Exception uploadFailed) { uploadIncomplete = "Upload incomplete. Download result is separate."; }
          }
        } catch (Exception error) { uploadIncomplete = null;
          message = currentProbe.cancelled ? "Stopped. No complete result."
              : "Test could not finish. Try again.";
        }
        // Final copies so the UI lambda can capture the worker's results.
        final SpeedProbe.Result finished = downloadResult;
        final UploadProbe.Result uploaded = uploadResult;
        final String uploadNote = uploadIncomplete;
        final String complete = message;
        a.runOnUiThread(() -> {
          // A run that no longer owns probe[0] does nothing. Otherwise both handles are cleared,
          // the activity's only if it still points at this run, so a newer probe is never
          // released.
          if (probe[0] != currentProbe) return;
          probe[0] = null; if (a.currentSpeedProbe == currentProbe) a.currentSpeedProbe = null;
          // The handles are released even after dismissal, but views are only touched on a live
          // page and activity.
          if (!alive[0] || a.isFinishing() || a.isDestroyed()) return;
          gauge.setEnabled(true); includeUpload.setEnabled(true);
          download[0].setTextSize(29);
          download[1].setText(UiText.t("Mbps"));
          // A result is shown only if the download returned, the run was not cancelled and the
          // network center reports visible; any other case falls to the "—" branch.
          if (finished != null && !currentProbe.cancelled && a.networkCenter().visible()) {
            a.networkCenter().evidence.probe(
                finished.latency, finished.bytes, finished.mbps, a.networkCenter().now());
            gauge.stage(2,
                RabexMotion.enabled(a) && !a.motionPaused && !a.lockShowing);
            gauge.setContentDescription(UiText.t(
                "Measured download result. Tap circle to test again"));
            // The final arc shows the measured full-run average.
            gauge.set((float) finished.mbps, RabexMotion.enabled(a));
            // For example, finished.mbps 48.26 is shown as "48.3".
            download[0].setText(String.format(Locale.US, "%.1f", finished.mbps));
            response[0].setText(String.valueOf(finished.latency));
            state.setText(UiText.t(finished.capped
                ? "SHORT SAMPLE · DATA LIMIT" : "TEST COMPLETE"));
            // For example, an uncapped run of 52,400,000 bytes in 9,000,000,000 ns reads "Measured
            // average · 52.4 MB received in 9.00 s" (decimal MB), followed by an upload line or
            // the incomplete note.
            status.setText(UiText.t((finished.capped ? "Capped short sample \u00b7 "
                : "Measured average \u00b7 ")) + String.format(Locale.US,
                UiText.t("%.1f MB received in %.2f s"), finished.bytes / 1e6,
                finished.elapsedNanos / 1e9) + (uploaded != null
                    ? String.format(Locale.US, UiText.t("\nUpload %.1f Mbps \u00b7 %.1f MB acknowledged"),
                        uploaded.mbps, uploaded.bytes / 1e6)
                    : (uploadNote == null ? "" : "\n" + UiText.t(uploadNote))));
          } else {
            // No result: the gauge returns to its start and the readouts show "—".
            gauge.stage(0,
                RabexMotion.enabled(a) && !a.motionPaused && !a.lockShowing);
            // Without animation, so the reset is instant.
            gauge.set(0, false);
            download[0].setText(UiText.t("—")); response[0].setText(UiText.t("—"));
            state.setText(UiText.t(currentProbe.cancelled ? "STOPPED" : "TEST INCOMPLETE"));
            // A null message means the download did not throw but produced no shown result, which
            // is reported as stopped.
            status.setText(complete == null ? UiText.t("Stopped. No complete result.") : UiText.t(complete));
          }
        });
      }, "rabex-speed-probe").start();
    });
    showFull(dialog);
  }
  /**
   * Returns an English label key for the given network, or the active one when it is null; callers
   * translate it. VPN is tested first, so a network reporting both VPN and Wi-Fi is labelled VPN.
   * Any exception gives "Active network".
   */
  String activeNetworkLabel(Network selected) {
    try {
      ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network active = selected == null ? cm.getActiveNetwork() : selected; if (active == null) return "Offline";
      NetworkCapabilities caps = cm.getNetworkCapabilities(active);
      if (caps == null) return "Unknown network";
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "VPN (active route)";
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "WiFi";
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        // The carrier is read for the default data subscription; without a valid one the label is
        // plain "Mobile data".
        int subscription = SubscriptionManager.getDefaultDataSubscriptionId();
        if (subscription != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
          TelephonyManager per = tm.createForSubscriptionId(subscription);
          String carrier = per == null ? "" : per.getNetworkOperatorName();
          // A blank carrier name gives "Mobile data"; otherwise the translated label, " · " and
          // the trimmed name, e.g. " Net " gives "Mobile data · Net".
          return carrier == null || carrier.trim().isEmpty() ? "Mobile data"
              : UiText.t("Mobile data") + " · " + carrier.trim();
        }
        return "Mobile data";
      }
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "Ethernet";
      return "Other active network";
    } catch (Exception ignored) { return "Active network"; }
  }
  /**
   * Label on the left taking the spare width, with its value right-aligned in semibold.
   */
  void pair(LinearLayout host, String name, String value) {
    LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, a.dp(8), 0, a.dp(8));
    row.addView(text(name, 12, a.cSub(), false), new LinearLayout.LayoutParams(0, -2, 1));
    row.addView(text(value, 12, a.cText(), true)); host.addView(row);
  }

  /**
   * Row with a label and a themed switch. flip runs on every change; the callbacks used here
   * invert the stored preference rather than reading checked, so the switch and the preference
   * stay in step one flip at a time.
   */
  void toggle(LinearLayout host, String name, boolean on, Runnable flip) {
    LinearLayout row = new LinearLayout(a);
    row.setMinimumHeight(a.dp(48)); row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(text(name, 13, a.cText(), false), new LinearLayout.LayoutParams(0, -2, 1));
    RabexSwitch button = new RabexSwitch(a); button.setChecked(on);
    // White thumb; blue track when on, soft track when off.
    button.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
    button.setTrackTintList(new ColorStateList(
        new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
        new int[] { blue(), soft() }));
    button.setContentDescription(name);
    button.setOnCheckedChangeListener((compound, checked) -> flip.run());
    row.addView(button); host.addView(row);
  }

  /**
   * updateData() runs first so the counters read below are current.
   */
  void usage() {
    a.updateData();
    LinearLayout layout = column();
    Dialog dialog = page(layout);
    header(layout, "Data Usage", dialog, () -> {
      LinearLayout about = column(); Dialog aboutDialog = page(about);
      header(about, "About Data Usage", aboutDialog, null);
      about.addView(text("Android counters estimate traffic by Rabex Browser only. They are not your mobile plan balance or carrier billing. Session browsing counts are local to this session.", 14, a.cText(), false));
      about.addView(action("Done", aboutDialog::dismiss));
      showFull(aboutDialog);
    });
    layout.addView(text("Rabex Browser ONLY", 11, blue(), true)); space(layout, 20);
    layout.addView(text("Today", 14, a.cSub(), false));
    // Bytes for today's day key, defaulting to 0 when nothing has been stored for today.
    long today = a.sp.getLong(a.dayKey(System.currentTimeMillis()), 0);
    long rx = a.sp.getLong("rx", 0), tx = a.sp.getLong("tx", 0);
    layout.addView(text(MainActivity.mb(today), 46, a.cText(), true)); space(layout, 4);
    layout.addView(text("Android counters · not carrier billing", 11, a.cSub(), false)); space(layout, 20);
    LinearLayout chart = card(); chart.addView(text("Last 7 days · MB", 14, a.cText(), true)); space(chart, 20);
    LinearLayout bars = new LinearLayout(a); bars.setGravity(Gravity.BOTTOM | Gravity.CENTER_VERTICAL);
    // maxBytes starts at 1 so the bar scaling never divides by zero when every day is 0.
    long[] sevenDays = new long[7]; long maxBytes = 1;
    // Index 0 is six days ago and index 6 is today; 86400_000L is one day in milliseconds.
    for (int i = 0; i < 7; i++) { long dayBytes = a.sp.getLong(a.dayKey(System.currentTimeMillis() - (6 - i) * 86400_000L), 0);
      sevenDays[i] = dayBytes; maxBytes = Math.max(maxBytes, dayBytes); }
    for (int i = 0; i < 7; i++) { LinearLayout day = column(); day.setGravity(Gravity.CENTER);
      // The chart uses binary MB (1,048,576 bytes) rounded to whole numbers, unlike the speed
      // test's decimal MB.
      double megabytes = sevenDays[i] / 1048576.0;
      day.addView(text(String.format(Locale.US, "%.0f", megabytes), 9, a.cSub(), false));
      View bar = new View(a); bar.setBackground(a.round(i == 6 ? blue() : soft(), 6));
      // Bar height is scaled to 96dp against the busiest day, at least 3dp; for example 50 MB
      // against a 200 MB maximum gives 24dp.
      LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(a.dp(19), Math.max(a.dp(3), (int) (a.dp(96) * sevenDays[i] / maxBytes)));
      barParams.topMargin = a.dp(5); day.addView(bar, barParams);
      // Short weekday name in the device locale; today's label is blue and semibold like its bar.
      TextView dayName = text(new SimpleDateFormat("EEE", Locale.getDefault()).format(new java.util.Date(System.currentTimeMillis() - (6 - i) * 86400_000L)), 10, i == 6 ? blue() : a.cSub(), i == 6);
      dayName.setPadding(0, a.dp(7), 0, 0); day.addView(dayName); day.setContentDescription(dayName.getText() + ": " + MainActivity.mb(sevenDays[i]));
      bars.addView(day, new LinearLayout.LayoutParams(0, -2, 1)); }
    chart.addView(bars); layout.addView(chart); space(layout, 16);
    LinearLayout numbers = new LinearLayout(a); long total = rx + tx;
    // Session usage is total minus sessionBase. A negative base means no baseline and shows 0, and
    // Math.max keeps it at 0 if the counters fall below the base.
    metricSmall(numbers, "This session", MainActivity.mb(Math.max(0, total - (a.sessionBase < 0 ? total : a.sessionBase))));
    metricSmall(numbers, "Total received", MainActivity.mb(rx)); layout.addView(numbers);
    pair(layout, "Total sent", MainActivity.mb(tx)); space(layout, 12);
    layout.addView(text("Browsing this session", 14, a.cText(), true));
    LinearLayout browsing = new LinearLayout(a); metricSmall(browsing, "Pages", String.valueOf(a.pagesLoaded));
    metricSmall(browsing, "Blocked", String.valueOf(a.adsBlocked)); metricSmall(browsing, "Tabs", String.valueOf(a.tabs.size()));
    layout.addView(browsing); space(layout, 18); layout.addView(text("Save data", 14, a.cText(), true));
    // The images toggle also reapplies settings to all tabs; the other two only write the
    // preference.
    toggle(layout, "Load images", a.sp.getBoolean("images", true), () -> { a.sp.edit().putBoolean("images", !a.sp.getBoolean("images", true)).apply(); a.applySettingsAll(); });
    toggle(layout, "Block ads & trackers", a.sp.getBoolean("adblock", true), () -> a.sp.edit().putBoolean("adblock", !a.sp.getBoolean("adblock", true)).apply());
    toggle(layout, "Wi-Fi-only downloads", a.sp.getBoolean("wifiOnly", false), () -> a.sp.edit().putBoolean("wifiOnly", !a.sp.getBoolean("wifiOnly", false)).apply());
    space(layout, 8);
    // After confirmation this zeroes rx and tx, removes day keys for today and the seven days
    // before it, resets the session base, and rebuilds the page by dismissing it and calling
    // usage() again.
    layout.addView(action("Reset usage counters", () -> PlainPopupCard.present(a, a.ab(), "Reset usage counters?", "Clears Rabex Browser traffic totals and daily counters. Your browsing history and files are kept.").setNegativeButton(UiText.t("Cancel"), null).setPositiveButton(UiText.t("Reset"), (ignoredConfirm, which) -> {
      SharedPreferences.Editor edit = a.sp.edit().putLong("rx", 0).putLong("tx", 0);
      for (int i = 0; i < 8; i++) edit.remove(a.dayKey(System.currentTimeMillis() - i * 86400_000L)); edit.apply();
      a.sessionBase = 0; dialog.dismiss(); usage(); }).show()));
    showFull(dialog);
  }
  /**
   * Compact weighted stat box with 3dp side margins, so boxes in one row share the width equally.
   */
  void metricSmall(LinearLayout host, String name, String value) {
    LinearLayout box = column(); box.setPadding(a.dp(10), a.dp(12), a.dp(10), a.dp(12));
    box.setBackground(FeatureTheme.surfacePlainLight(a, 3));
    box.addView(text(name, 11, a.cSub(), false)); space(box, 6); box.addView(text(value, 18, a.cText(), true));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.setMargins(a.dp(3), 0, a.dp(3), 0);
    host.addView(box, params);
  }

  /** Opens the settings search. */
  void search() {
    a.showSettingsSearch();
  }

  /**
   * Flow layout that places children left to right and starts a new row when the next child would
   * pass the width, with a 6dp gap between items and rows.
   */
  static final class ChipFlow extends ViewGroup {
    final int gap;
    /**
     * 6dp converted to pixels and rounded to the nearest whole pixel.
     */
    ChipFlow(Context c) { super(c); gap = (int) (6 * c.getResources().getDisplayMetrics().density + 0.5f); }
    @Override protected void onMeasure(int w, int h) {
      // The width is always the full spec size. Children are measured no wider than that, with
      // unlimited height.
      int max = MeasureSpec.getSize(w), x = 0, y = 0, row = 0;
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        child.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Wraps only when a child is not first in its row, so a child wider than the row still
        // goes alone at x 0. With width 100, 40px children and a 6px gap: x goes 0, 46, 92, and
        // the third child wraps.
        if (x > 0 && x + child.getMeasuredWidth() > max) { x = 0; y += row + gap; row = 0; }
        x += child.getMeasuredWidth() + gap; row = Math.max(row, child.getMeasuredHeight());
      }
      // Height is the last row's top plus its tallest child, resolved against the parent's height
      // spec.
      setMeasuredDimension(max, resolveSize(y + row, h));
    }
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int x = 0, y = 0, row = 0;
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        // Repeats the measure pass's wrap rule against the laid-out width, so children land in the
        // rows that were measured; positions are relative to this view.
        if (x > 0 && x + child.getMeasuredWidth() > getWidth()) { x = 0; y += row + gap; row = 0; }
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        x += child.getMeasuredWidth() + gap; row = Math.max(row, child.getMeasuredHeight());
      }
    }
  }
}
