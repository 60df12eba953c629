/*
 * Builds the security page and its blocked-site list, hands off to the system autofill settings,
 * and runs a problem report that opens from the menu or from shaking the phone. Shake detection
 * registers this object as an accelerometer listener. A strong enough shake grabs a PixelCopy
 * screenshot, unless the screen is protected, and then opens the same sheet the menu uses. The
 * shared showing flag keeps a second sheet from opening and is cleared when the sheet is
 * dismissed. A sent report becomes an ACTION_SEND chooser with device details appended, so the
 * user's own mail app sends it.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/** One place for everything that protects you: security status, blocked sites and reporting problems. */
public class Tools11 implements SensorEventListener {

    /**
     * Receiver for shake-to-report and the menu report. Leave it blank to turn
     * reporting off.
     */
    static final String REPORT_TO = "reports@mail.example";

    /**
     * Keeps the activity; the other methods read settings, site records and tabs through it.
     */
    Tools11(MainActivity a) { mainActivity = a; }
    final MainActivity mainActivity;

    /**
     * Builds one page dialog of rows. Rows that lead to another screen dismiss it first, except
     * the passwords and autofill rows, which open on top of it.
     */
    void center() {
        LinearLayout m = mainActivity.mbody();
        Dialog dl = mainActivity.mpage("Security center", m);
        m.addView(mainActivity.tv("Real settings only. There is no security score, because a number like that would be made up.",
                13, mainActivity.cSub()));

        // Safe Browsing comes from the system WebView; this row only reports it.
        String sb = Build.VERSION.SDK_INT >= 26 ? "Safe Browsing (from your phone's WebView): on"
                : "Safe Browsing: needs Android 8+";
        // The row has no tap action; its text depends only on whether the API level is at least
        // 26.
        m.addView(mainActivity.mrow("Safe Browsing", UiText.t(sb) + UiText.t(". Warns about known phishing and malware pages. Google's list, used through WebView."), null));
        m.addView(mainActivity.ptog("HTTPS-only mode", "Upgrades sites to https and warns when a secure page fails", "httpsOnly", true));
        m.addView(mainActivity.ptog("Tracker and ad blocking", "Blocks known tracker and ad hosts", "adblock", true));
        m.addView(mainActivity.mrow("Certificate errors", "Pages with an invalid certificate are always stopped. You are never silently let through.", null));
        m.addView(mainActivity.mrow("This page", "Address, certificate, link checks, clean link, QR",
                () -> { dl.dismiss(); mainActivity.t9().pageInfo(); }));
        // The count is read once when the page is built, so unblocking from that list leaves this
        // label stale until center() runs again.
        m.addView(mainActivity.mrow("Blocked sites", blockedHosts().size() + UiText.t(" blocked after redirect warnings"),
                () -> { dl.dismiss(); blocked(); }));
        m.addView(mainActivity.mrow("Privacy Center", "Permission firewall, anti-fingerprinting, blocked log",
                () -> { dl.dismiss(); mainActivity.pv().center(); }));
        m.addView(mainActivity.mrow("Rabex Passwords", "Phone-only encrypted vault, save prompts and fill",
                () -> mainActivity.logins().open()));
        m.addView(mainActivity.mrow("Android autofill provider", "Your existing system password manager",
                () -> autofill()));
        m.addView(mainActivity.mrow("Passkeys", "Depend on your phone's WebView version. Rabex Browser has no passkey system of its own.", null));
        m.addView(mainActivity.tv("Dangerous downloads: Rabex Browser does not scan files. Android may warn when you open an APK.", 12, mainActivity.cSub()));
        dl.show();
    }

    // Blocked sites are flagged with "blockedSite" on their site record. Listing
    // them here only reads those records.
    ArrayList<String> blockedHosts() {
        // Walks every key of mainActivity.sites. Any exception ends the walk and returns whatever
        // was collected so far, which can be an empty list.
        ArrayList<String> v = new ArrayList<String>();
        try {
            Iterator<String> k = mainActivity.sites.keys();
            while (k.hasNext()) { String h = k.next();
                JSONObject o = mainActivity.sites.optJSONObject(h);
                // Entries that are not JSON objects, or that lack the flag, count as not blocked.
                if (o != null && o.optBoolean("blockedSite", false)) v.add(h); }
        } catch (Exception ignore) { }
        return v;
    }

    /**
     * Tapping a row clears that host's flag through siteSet; w indexes v, because the item array
     * was built from v in the same order.
     */
    void blocked() {
        ArrayList<String> v = blockedHosts();
        if (v.isEmpty()) { RabexToast.show(mainActivity, "No blocked sites", Toast.LENGTH_SHORT); return; }
        mainActivity.showSecureDialog(mainActivity.ab().setTitle(UiText.t("Blocked sites (tap to unblock)"))
                .setItems(UiText.t(v.toArray(new String[0])), (d, w) -> {
                    mainActivity.siteSet(v.get(w), "blockedSite", false);
                    RabexToast.show(mainActivity, UiText.t("Unblocked ") + v.get(w), Toast.LENGTH_SHORT); })
                .setNegativeButton(UiText.t("Close"), null).create());
    }

    /**
     * showing stays true from the start of a capture or a menu report until the sheet is
     * dismissed, and it stops both paths from opening a second sheet. fromMenu only selects the
     * sheet's intro text.
     */
    boolean showing;    boolean fromMenu;

    /** WebView fills web forms through the SYSTEM password provider (Android 8+).
     *  Rabex has its own encrypted vault; this entry only hands off to
     *  the system setting: it never stores credentials anywhere itself. */
    void autofill() {
        // The autofill service picker this opens exists only from API 26.
        if (Build.VERSION.SDK_INT < 26) { RabexToast.show(mainActivity, "Autofill needs Android 8 or newer", Toast.LENGTH_LONG); return; }
        mainActivity.showSecureDialog(PlainPopupCard.present(mainActivity, mainActivity.ab(), "Autofill and passwords",
                        "Rabex Passwords is a separate phone-only vault. Android's autofill service (Google, Bitwarden, 1Password and others) fills login forms in web pages through WebView. Pick your service in Android settings.")
                .setPositiveButton(UiText.t("Open autofill settings"), (d, w) -> {
                    // Tries the autofill picker for this package first. If starting it throws, the
                    // general settings screen is tried, and only if that also fails is a toast
                    // shown.
                    try { mainActivity.startActivity(new Intent("android.settings.REQUEST_SET_AUTOFILL_SERVICE",
                            android.net.Uri.parse("package:" + mainActivity.getPackageName()))); }
                    catch (Exception e1) { try { mainActivity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); }
                        catch (Exception e2) { RabexToast.show(mainActivity, "Could not open settings", Toast.LENGTH_SHORT); } } })
                .setNegativeButton(UiText.t("Close"), null).create());
    }

    /** The menu's report entry opens the same sheet, without a screenshot. */
    void report() { if (!showing && !REPORT_TO.isEmpty()) { showing = true; fromMenu = true; sheet(null); } }

    // A shake is at least four readings above 2.7 g within about 1.2 seconds,
    // and two reports are at least 5 seconds apart.
    boolean on;
    /**
     * Time of the last shake that opened a report, used for the 5-second spacing.
     */
    long lastShake = 0;
    /**
     * hits counts readings over the threshold since firstHit, the start of the current 1.2-second
     * window.
     */
    int hits = 0;
    long firstHit = 0;

    /**
     * Calls stop() first, so repeated calls never leave two registrations. The listener is then
     * registered only when the address is non-empty, shakeReport is on and safeMode is off.
     */
    void start() {
        stop();
        if (REPORT_TO.isEmpty()) return;
        if (!mainActivity.sp.getBoolean("shakeReport", false)) return;
        if (mainActivity.sp.getBoolean("safeMode", false)) return;
        try {
            SensorManager sm = (SensorManager) mainActivity.getSystemService(Context.SENSOR_SERVICE);
            Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // on is set only after registration, so stop() skips unregistering when the phone has
            // no accelerometer.
            if (acc != null) { sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI); on = true; }
        } catch (Exception ignore) { }
    }
    /**
     * on is reset even if unregistering throws.
     */
    void stop() { try { if (on) ((SensorManager) mainActivity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this); } catch (Exception ignore) { } on = false; }
    @Override public void onAccuracyChanged(Sensor s, int accuracy) { }
    @Override public void onSensorChanged(SensorEvent e) {
        // Length of the acceleration vector in standard gravities; a phone at rest reads about 1.
        // For example, (20, 15, 10) m/s² gives sqrt(725) ≈ 26.9, which divided by 9.80665 is about
        // 2.75 g, just over the threshold.
        float g = (float) Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]) / 9.80665f;
        long now = System.currentTimeMillis();
        if (g > 2.7f) {
            // A strong reading more than 1200 ms after the window began starts a new window. Hits
            // at 0, 300, 700 and 1100 ms open a report on the fourth. If the fourth comes at 1300
            // ms, the count restarts at 1 instead.
            if (now - firstHit > 1200) { hits = 0; firstHit = now; }
            hits++;
            // The report needs four hits, more than 5000 ms since the last shake report, and no
            // sheet already open.
            if (hits >= 4 && now - lastShake > 5000 && !showing) { hits = 0; lastShake = now; capture(); }
        }
    }


    /**
     * Entry point for the shake path only; report() sets fromMenu to true for the menu path.
     */
    void capture() {
        if (REPORT_TO.isEmpty()) return;
        fromMenu = false;
        // showing is set before the asynchronous copy, so shakes during the PixelCopy are ignored.
        if (showing) return; showing = true;
        Window w = mainActivity.getWindow();
        // An incognito tab, the lock screen or a FLAG_SECURE window gets no screenshot; the sheet
        // opens without one.
        boolean protectedScreen = mainActivity.tab().incognito || mainActivity.lockShowing
                || (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        if (protectedScreen) { sheet(null); return; }
        View root = w.getDecorView();
        // PixelCopy needs API 26 and a laid-out decor view. The callback runs on the main looper,
        // so sheet() builds its views on the UI thread, and it passes null if the copy failed.
        if (Build.VERSION.SDK_INT >= 26 && root.getWidth() > 0) try {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            PixelCopy.request(w, bmp, r -> sheet(r == PixelCopy.SUCCESS ? bmp : null), new Handler(Looper.getMainLooper()));
            return;
        } catch (Throwable ignored) { }
        // Reached below API 26, when the view has zero width, or when creating the bitmap or the
        // request throws.
        sheet(null);
    }

    /**
     * shot is null for menu reports, protected screens and failed copies. It is shown as a preview
     * and offered as an attachment.
     */
    void sheet(Bitmap shot) {
        LinearLayout col = new LinearLayout(mainActivity); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(mainActivity.dp(20), mainActivity.dp(8), mainActivity.dp(20), 0);
        col.addView(mainActivity.tv(fromMenu ? "Tell us what went wrong or what you want improved. Say what you were doing and what you expected. The report is sent as an email from your own email app, so you see it before it goes."
                : "You shook your phone. Tell us what went wrong or what you want improved. Say what you were doing and what you expected. The report is sent as an email from your own email app, so you see it before it goes.",
                13, mainActivity.cSub()));
        EditText et = new EditText(mainActivity); et.setHint(UiText.t("Describe the problem")); et.setMinLines(3); et.setGravity(Gravity.TOP);
        col.addView(et);
        CheckBox cShot = new CheckBox(mainActivity); cShot.setText(UiText.t("Attach screenshot of this screen (temporary private cache)"));
        cShot.setChecked(shot != null);
        // The box is usable only with a screenshot on API 29 or later. Together with the next
        // line, on API 28 a preview shows but is never attached.
        cShot.setEnabled(shot != null && Build.VERSION.SDK_INT >= 29);
        if (Build.VERSION.SDK_INT < 29 || shot == null) cShot.setChecked(false);
        col.addView(cShot);
        CheckBox cUrl = new CheckBox(mainActivity); cUrl.setText(UiText.t("Include this page's website address"));
        col.addView(cUrl);
        if (shot != null) {
            ImageView iv = new ImageView(mainActivity); iv.setImageBitmap(shot); iv.setAdjustViewBounds(true);
            iv.setMaxHeight(mainActivity.dp(160)); col.addView(iv);
        }
        ScrollView sv = new ScrollView(mainActivity); sv.addView(col);

        AlertDialog dlg = mainActivity.ab().setTitle("Report a problem").setView(sv)
                .setPositiveButton(UiText.t("Send"), null)
                .setNegativeButton(UiText.t("Cancel"), null).create();
        // Runs after both Send and Cancel. It frees the next report and recycles the bitmap. Send
        // calls send() before dismiss(), so the screenshot is handed to ReportProvider before it
        // is recycled.
        dlg.setOnDismissListener(d -> { showing = false; if (shot != null && !shot.isRecycled()) shot.recycle(); });
        dlg.show();
        // The click listener is replaced after show(), because getButton returns the button only
        // then. This keeps the dialog open when the text is empty.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String msg = et.getText().toString().trim();
            if (msg.isEmpty()) { et.setError(UiText.t("Please write a few words")); return; }
            // An unchecked screenshot box passes null, so no image is attached.
            send(msg, cShot.isChecked() ? shot : null, cUrl.isChecked());
            dlg.dismiss();
        });
    }

    /**
     * The body is the user's text, a "--" separator, then the app version, Android release and API
     * level, manufacturer and model.
     */
    void send(String msg, Bitmap shot, boolean withUrl) {
        if (REPORT_TO.isEmpty()) return;
        try {
            StringBuilder body = new StringBuilder(msg);
            body.append("\n\n--\nRabex Browser ").append(mainActivity.verName())
                .append("\nAndroid ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append("), ")
                .append(Build.MANUFACTURER).append(' ').append(Build.MODEL);
            if (withUrl) {
                String u = mainActivity.tab().url;
                // The address is left out for an incognito tab even when the box was ticked.
                if (u != null && !mainActivity.tab().incognito) body.append("\nPage: ").append(u);
            }
            Intent it = new Intent(Intent.ACTION_SEND);
            // The MIME type switches to image/png only when a screenshot is attached.
            it.setType(shot != null ? "image/png" : "text/plain");
            it.putExtra(Intent.EXTRA_EMAIL, new String[] { REPORT_TO });
            it.putExtra(Intent.EXTRA_SUBJECT, "Rabex Browser bug report");
            it.putExtra(Intent.EXTRA_TEXT, body.toString());
            if (shot != null) {
                // Mail apps need a shareable content URI, so the screenshot is saved
                // through ReportProvider and read permission is granted for this send.
                Uri captureUri = ReportProvider.save(mainActivity, shot);
                it.putExtra(Intent.EXTRA_STREAM, captureUri);
                it.setClipData(ClipData.newUri(mainActivity.getContentResolver(), "Report screenshot", captureUri));
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Any exception above, including from ReportProvider.save, ends in a toast instead of
            // a chooser.
            mainActivity.startActivity(Intent.createChooser(it, UiText.t("Send report with")));
        } catch (Exception e) { RabexToast.show(mainActivity, "Could not start the email", Toast.LENGTH_LONG); }
    }
}
