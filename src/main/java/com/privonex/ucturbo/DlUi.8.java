package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Locale;

public class DlUi {
  final MainActivity a;
  final DlEngine e;

  // Timed bandwidth cap. An invalid clock time is rejected before it is saved.
  void bandwidthWindow() {
    LinearLayout b = a.mbody();
    b.addView(a.tv("Limit download speed during these hours.", 12, a.cSub()));
    CheckBox enable = new CheckBox(a);
    enable.setText(UiText.t("Enable timed cap"));
    enable.setChecked(a.sp.getBoolean("dlBandwidthWindow", false));
    b.addView(enable);
    EditText start = new EditText(a), end = new EditText(a);
    start.setSingleLine(true);
    end.setSingleLine(true);
    start.setHint(UiText.t("Starts HH:mm (24hour)"));
    end.setHint(UiText.t("Ends HH:mm (24hour)"));
    // The defaults are 1320 (22:00) and 420 (07:00), so the default window crosses midnight.
    start.setText(clockMinute(a.sp.getInt("dlWindowStart", 22 * 60)));
    end.setText(clockMinute(a.sp.getInt("dlWindowEnd", 7 * 60)));
    b.addView(start);
    b.addView(end);
    Spinner limit = new Spinner(a);
    limit.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item,
        new String[] { "128 KB/s", "512 KB/s", "1 MB/s", "2 MB/s" }));
    int[] limits = { 128, 512, 1024, 2048 };
    // If the stored rate is not one of these four values, no selection is made and the spinner
    // stays on 128 KB/s, which Save then stores.
    for (int i = 0; i < limits.length; i++)
      if (limits[i] == a.sp.getInt("dlWindowKBs", 512))
        limit.setSelection(i);
    b.addView(limit);
    ScrollView sv = new ScrollView(a);
    sv.addView(b);
    AlertDialog d = RabexFooter.builder(a, a.dark() ? R.style.UcDlgD : R.style.UcDlgL)
        .setTitle("Timed bandwidth cap").setView(sv)
        .setPositiveButton(UiText.t("Save"), null)
        .setNegativeButton(UiText.t("Cancel"), null).create();
    // Replacing the positive button's click listener after show keeps the dialog open on bad
    // input; the builder's default handling would dismiss it on every press.
    d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      int from = DownloadReliability.minute(start.getText().toString());
      int until = DownloadReliability.minute(end.getText().toString());
      // A negative result from minute() marks unreadable text; nothing is saved and the dialog
      // stays open so the user can correct it.
      if (from < 0 || until < 0) {
        RabexToast.show(a, "Use 24-hour HH:mm, for example 22:00 or 07:00", Toast.LENGTH_LONG);
        return;
      }
      a.sp.edit().putBoolean("dlBandwidthWindow", enable.isChecked()).putInt("dlWindowStart", from)
          .putInt("dlWindowEnd", until).putInt("dlWindowKBs", limits[limit.getSelectedItemPosition()]).apply();
      e.kick();
      d.dismiss();
    }));
    d.show();
  }

  static String clockMinute(int minute) {
    // Minutes after midnight to HH:mm, for example 1320 gives "22:00" and 425 gives "07:05";
    // values of 1440 or more are not wrapped.
    return String.format(Locale.US, "%02d:%02d", minute / 60, minute % 60);
  }

  void settings() {
    String d = "Download settings";
    LinearLayout b = a.mbody();
    Dialog dd = a.mpage(d, b, FeatureTheme.family(a));
    int[] ct = { 1, 2, 3, 5, 8, 10, 15 };
    b.addView(a.mrow("Simultaneous downloads", String.valueOf(a.sp.getInt("dlMaxActive", 3)), () -> a.ab()
        .setTitle(UiText.t("Simultaneous downloads"))
        .setItems(UiText.t(new String[] { "1", "2", "3", "5", "8", "10", "15" }), (x, y) -> {
          // The ct order must match the item labels. Dismissing and reopening the page rebuilds it
          // so the row shows the new value.
          a.sp.edit().putInt("dlMaxActive", ct[y]).apply();
          dd.dismiss();
          settings();
        }).show()));
    int[] mc = { 1, 2, 4, 8, 16, 24, 32 };
    b.addView(a.mrow("Max connections per file", String.valueOf(a.sp.getInt("dlMaxConn", 16)), () -> a.ab()
        .setTitle(UiText.t("Max connections per file"))
        .setItems(UiText.t(new String[] { "1 (single stream)", "2", "4", "8", "16 (recommended)", "24", "32 (fastest, more battery)" }), (x, y) -> {
          a.sp.edit().putInt("dlMaxConn", mc[y]).apply();
          dd.dismiss();
          settings();
        }).show()));
    int cap = a.sp.getInt("dlLimitKBs", 0);
    int[] caps = { 0, 256, 512, 1024, 2048, 5120 };
    // Integer division truncates the label, so 5120 shows "5 MB/s" and 1536 would show "1 MB/s".
    String capLabel = cap == 0 ? UiText.t("No limit")
        : (cap >= 1024 ? (cap / 1024) + " MB/s" : cap + " KB/s");
    b.addView(a.mrow("Global speed limit", capLabel, () -> a.ab()
        .setTitle(UiText.t("Global speed limit"))
        .setItems(UiText.t(new String[] { "No limit", "256 KB/s", "512 KB/s", "1 MB/s", "2 MB/s", "5 MB/s" }), (x, y) -> {
          a.sp.edit().putInt("dlLimitKBs", caps[y]).apply();
          dd.dismiss();
          settings();
        }).show()));
    b.addView(a.mrow("Timed bandwidth cap",
        a.sp.getBoolean("dlBandwidthWindow", false) ? "On (local clock)" : "Off",
        this::bandwidthWindow));
    b.addView(a.msec("Network and battery"));
    b.addView(a.ptog("Wi-Fi only",
        "New downloads wait for Wi-Fi. With the app closed, a hotspot or metered Wi-Fi won't start them.",
        "wifiOnly", false));
    b.addView(a.ptog("Pause on mobile data",
        "Running downloads stop when you leave Wi-Fi and continue on Wi-Fi", "dlPauseMobile", false));
    int bat = a.sp.getInt("dlBatteryMin", 0);
    int[] bats = { 0, 15, 20, 30 };
    b.addView(a.mrow("Pause when battery is below", bat == 0 ? UiText.t("Off") : bat + "%", () -> a.ab()
        .setTitle(UiText.t("Pause when battery is below"))
        .setItems(UiText.t(new String[] { "Off", "15%", "20%", "30%" }), (x, y) -> {
          a.sp.edit().putInt("dlBatteryMin", bats[y]).apply();
          dd.dismiss();
          settings();
        }).show()));
    b.addView(a.msec("Other"));
    b.addView(Dec451.notifRow(a));
    b.addView(a.ptog("Detect copied download links",
        "Offers to download when you copy a file link. Reads the clipboard only while Rabex Browser is open.",
        "clipWatch", false));
    b.addView(a.ptog("Auto-retry failed downloads", "Older downloads list only", "autoRetry", true));
    dd.setOnShowListener(y -> {
        // The show listener can run again for the same dialog, so the stack check keeps the page
        // from being added twice.
        if(!a.pageStack.contains(dd)) a.pageStack.add(dd);
        a.groupCards(b); PopupGlass.tree(b, a);
      });
    // In theme family 7, cancelling Download Settings returns to Download
    // Actions; a plain dismiss does not call the cancel listener.
    if(FeatureTheme.family(a) == 7) {
      // Posting defers opening Download Actions until this cancel has finished.
      dd.setOnCancelListener(x -> a.ui.post(this::showActions));
      dd.getWindow().getDecorView().setTag("download-settings-parent");
    }
    dd.show();
  }

  /** Live status row for one download. */
  class LiveRow {
    DlCore.Item item;
    TextView status, connections;
    DownloadCardWash line;
    TextView percent;

    LiveRow(DlCore.Item item, TextView status, TextView connections, DownloadCardWash line, TextView percent) {
      this.item = item; this.status = status; this.connections = connections; this.line = line; this.percent = percent;
    }

    void update() {
      String label = status(item);
      Perf445.text(status, UiText.t(label));
      Perf445.desc(status, label);
      // Percent multiplies by 100L before dividing and caps at 100, for example 512 of 2048 bytes
      // gives 25%; an unknown or zero total shows nothing.
      Perf445.text(percent, item.total > 0 ? (int) Math.min(100L, item.done.get() * 100L
          / item.total) + "%" : "");
      String net = Perf445.memo("dlNet", 1000L, () -> e.liveNetworkLabel());
      boolean wifi = "1".equals(Perf445.memo("dlWifi", 1000L,
          () -> e.transport(NetworkCapabilities.TRANSPORT_WIFI) ? "1" : "0"));
      // The Boost label needs a running task, a cellular transport and strictNR() all at once.
      boolean nr = item.running && "1".equals(Perf445.memo("dlBoost", 1000L,
          () -> e.transport(NetworkCapabilities.TRANSPORT_CELLULAR)
              && e.strictNR() ? "1" : "0"));
      // Failed tasks show only the failure; other states add the network label.
      int health = item.status;
      String state;
      // Status 4 is failed, 3 completed and 1 shows the active segment count; any other status
      // falls through to the probe and resume checks.
      if (health == 4) state = UiText.t("Download failed");
      else {
        if (health == 3) state = UiText.t("Completed");
        else if (health == 1) state = DlEngine.activeSegs(item) + UiText.t(" Threads");
        else if (!item.probed) state = UiText.t("Checking support");
        else if (item.ranges && !DlCore.validator(item).isEmpty()) state = UiText.t("Resume Supported");
        else if (item.ranges) state = UiText.t("Safe resume unavailable");
        else state = UiText.t("Resume needs source check");
        state = state
            + " · " + UiText.t(item.running ? "Route: " : "Current network: ") + UiText.t(net)
            + (wifi ? "" : " · " + UiText.t(nr ? "Boost Speed" : "Normal Speed"));
      }
      Perf445.text(connections, state);
      line.invalidateSelf();
    }
  }

  // Vector network icons drawn on a 48-unit grid.
  static final class NetworkChoiceIcon extends View {
    final int mode;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    NetworkChoiceIcon(MainActivity a, int mode) { super(a); this.mode = mode; setLayerType(LAYER_TYPE_SOFTWARE, null); }
    @Override protected void onDraw(Canvas c) {
      super.onDraw(c);
      // One unit is height/48, for example a 96-pixel-high view draws at scale 2; the icon is
      // centred horizontally as a square of side equal to the height.
      float s = getHeight() / 48f; c.save(); c.translate((getWidth() - getHeight()) / 2f, 0); c.scale(s, s);
      final int blue = 0xFF1684FF;
      p.setColor(blue); p.setStrokeWidth(2f); p.setStyle(Paint.Style.STROKE);
      if (mode == 0) {
        c.drawCircle(24, 24, 12, p); c.drawOval(18, 12, 30, 36, p); c.drawLine(12, 24, 36, 24, p);
      } else if (mode == 1) {
        // Radii 12, 8 and 4 are drawn from 225 to 315 degrees, which is the top quarter of each
        // circle, above the dot at (24, 26).
        for (int i = 0; i < 3; i += 1) { float r = 12 - i * 4;
          c.drawArc(24 - r, 24 - r, 24 + r, 24 + r, 225, 90, false, p); }
        p.setStyle(Paint.Style.FILL); c.drawCircle(24, 26, 2, p);
      } else if (mode == 2) {
        p.setStyle(Paint.Style.FILL);
        // Three bars at x 14, 22 and 30 all end at y 36, with tops at 29, 23 and 17, so each bar
        // is taller than the one before.
        for (int i = 0; i < 3; i += 1) c.drawRoundRect(14 + i * 8, 29 - i * 6, 18 + i * 8, 36, 2, 2, p);
      } else {
        p.setStyle(Paint.Style.FILL); p.setTextSize(19); p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.CENTER); c.drawText("5G", 24, 30, p);
      }
      c.restore();
    }
  }
}
