/*
 * Builds the interactive parts of the VPN page on top of the Vpn439 state: server rows that select
 * or switch a profile, a long-press menu to rename or remove, the mode menu, and three add flows
 * (scan, document pick, paste) that all end in importText. Activity results come back through
 * result(), and scanned text comes back through takeScan(); pendingScan is the shared timestamp
 * that links a scan request to its result. Turning the VPN on asks for VpnService consent first
 * and resumes in result() with REQ_PREPARE. The page and statsLine fields tie the one-second stats
 * ticker and refreshIfOpen to the dialog that is currently showing, and hi() adapts parser and
 * status messages for the Hindi locale.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * VPN hub: opens the VPN page and builds the server rows, menus, add/import
 * dialogs and the live stats line.
 */
final class Vpn439Ui {

    static final boolean VPN_WARP_ROW = true;
    /**
     * Package name used by openWarp for the launch intent, the explicit launcher intent and both
     * store links.
     */
    static final String WARP_PKG = "com.cloudflare.onedotonedotonedotone";

    static MainActivity act;
    /**
     * The dialog currently treated as the VPN page. tick and refreshIfOpen compare their own
     * dialog against it, so work tied to a replaced or closed dialog stops instead of updating
     * stale views.
     */
    static Dialog page;
    static LinearLayout body;
    /**
     * May be null; tick checks it on each run before writing the stats text.
     */
    static TextView statsLine;

    private Vpn439Ui() {
    }

    /* ---------------------------------------------------------------------
     * Entry: open the VPN page.
     * ------------------------------------------------------------------- */

    static void open(final MainActivity a) {
        // Vpn439 is initialised with the activity before the page opens, just as result and
        // takeScan do before they touch profiles.
        Vpn439.init(a);
        VpnPage440.openVpn(a);
    }

    private static void refreshIfOpen(final Dialog d, final MainActivity a) {
        // Refreshes only while d is still the current page and visible, so callbacks from an
        // earlier dialog do nothing.
        if (page == d && d.isShowing()) {
            fill(a);
        }
    }

    /* ---------------------------------------------------------------------
     * Live byte/handshake line.
     * ------------------------------------------------------------------- */

    static void tick(final MainActivity a, final Dialog d) {
        // Self-rescheduling one-second loop: each run updates the line and posts itself again. The
        // chain ends on the first run after the page is replaced or dismissed, and the first
        // update comes one second after the call.
        a.ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (page != d || !d.isShowing()) {
                    return;
                }
                if (statsLine != null) {
                    statsLine.setText(statsText());
                }
                a.ui.postDelayed(this, 1000);
            }
        }, 1000);
    }

    static String statsText() {
        long[] s = Vpn439.stats();
        long now = System.currentTimeMillis();
        // Without stats the line is blank rather than showing zeros.
        if (s == null) {
            return "";
        }
        String hs = Vpn439Conf.ago(s[2], now);
        // stale() weighs the last handshake time s[2] against Vpn439.upSince, and when it returns
        // true a no-reply note is appended.
        String nh = Vpn439Conf.stale(s[2], Vpn439.upSince, now)
                ? UiText.t("  \u00b7  No reply from the server yet") : "";
        // s[0] is shown after the down arrow and s[1] after the up arrow, each formatted by
        // Vpn439Conf.bytes. The handshake age goes through hi() so templated texts such as "N s
        // ago" are localised.
        return "\u2193 " + Vpn439Conf.bytes(s[0]) + "   \u2191 " + Vpn439Conf.bytes(s[1])
                + UiText.t("   \u00b7  Handshake ") + hi(hs) + nh;
    }

    static void fill(MainActivity a) {
        VpnPage440.refresh();
    }

    private static void onButtonTap(boolean clear, final MainActivity a,
            final View self) {
        // When clear is true the tap is ignored entirely.
        if (clear) {
            return;
        }
        // Priority order: in state 2 a tap disconnects. Otherwise, with no selected profile, the
        // add menu opens instead of a connect attempt, and only with a selection does turnOn run.
        if (Vpn439.state == 2) {
            Vpn439.disconnect();
        } else if (Vpn439.selected() == null) {
            addMenu(a);
        } else {
            turnOn(a);
        }
    }

    private static void openAddMenu(final MainActivity a) {
        addMenu(a);
    }

    private static void openModeMenu(final MainActivity a) {
        modeMenu(a);
    }

    private static void tapWarp(final MainActivity a) {
        WarpFree446.tap(a);
    }

    /* ---------------------------------------------------------------------
     * Server row.
     * ------------------------------------------------------------------- */

    static View serverRow(final MainActivity a, final Vpn439.Profile pf, boolean sel, int cAcc) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(a.dp(54));
        row.setPadding(a.dp(4), a.dp(4), a.dp(8), a.dp(4));

        // Accent key, muted for the siblings: the eye finds the active server
        // without reading a single card.
        IconView key = new IconView(a, "key", sel ? cAcc : a.cSub()).stroke(1.7f);
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(a.dp(22), a.dp(22));
        kp.rightMargin = a.dp(12);
        row.addView(key, kp);

        LinearLayout labels = new LinearLayout(a);
        labels.setOrientation(LinearLayout.VERTICAL);
        TextView nm = a.tv(pf.name, 14.5f, a.cText());
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        if (sel) {
            nm.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        labels.addView(nm);
        TextView host = a.tv(pf.host, 12, a.cSub());
        host.setSingleLine(true);
        // Hosts are cut in the middle so both ends of the host text stay visible.
        host.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        labels.addView(host);
        // Zero width with weight 1 lets the labels fill the space between the key icon and the
        // optional Selected tag.
        row.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        if (sel) {
            TextView tag = a.tv("Selected", 11.5f, cAcc);
            tag.setTypeface(Typeface.DEFAULT_BOLD);
            tag.setPadding(a.dp(10), a.dp(3), a.dp(10), a.dp(3));
            tag.setBackground(a.round(FeatureTheme.withAlpha(cAcc, 34), 10));
            row.addView(tag);
        }

        // The spoken description also tells screen-reader users about the long-press menu, which
        // has no visible cue.
        row.setContentDescription(pf.name + (sel ? UiText.t(", selected") : "") + UiText.t(". Long press for options"));
        RabexMotion.press(row);
        row.setOnClickListener(v -> {
            // Tapping the row that is already selected does nothing.
            if (sel) {
                return;
            }
            Vpn439.select(pf.id);
            // In state 2 the new profile is connected at once, so switching needs no extra tap.
            // Otherwise the selection is only stored and the page is redrawn.
            if (Vpn439.state == 2) {
                RabexToast.show(a, "Switching server\u2026",
                        Toast.LENGTH_SHORT);
                Vpn439.connect(pf);
            } else {
                Misc452r3.tapWhileBusy(a);
                fill(a);
            }
        });
        row.setOnLongClickListener(v -> {
            options(a, pf);
            // Returning true consumes the long press so it does not also fire the click.
            return true;
        });
        return row;
    }

    /* ---------------------------------------------------------------------
     * Long-press -> rename / remove.
     * ------------------------------------------------------------------- */

    static void options(final MainActivity a, final Vpn439.Profile pf) {
        a.ab().setTitle(pf.name)
                .setItems(new String[]{"Rename", "Remove"}, (d, w) -> {
                    // Item 0 is Rename; any other index falls through to the Remove confirmation.
                    if (w == 0) {
                        final EditText in = field(a, pf.name, false);
                        PlainPopupCard.viewer(a, a.ab(), "Rename server", in)
                                .setPositiveButton("Save", (dd, ww) -> {
                                    // The field is read when Save is tapped, so the text as edited
                                    // in the dialog is what gets stored.
                                    Vpn439.rename(pf.id, in.getText().toString());
                                    fill(a);
                                })
                                .setNegativeButton("Cancel", null).show();
                        return;
                    }
                    PlainPopupCard.present(a, a.ab(),
                            String.format(Locale.ROOT, UiText.t("Remove %s?"), pf.name),
                            "This removes the server config from Rabex Browser. Your VPN provider account is not touched; you can add the server again.")
                            .setPositiveButton("Remove", (dd, ww) -> {
                                // The selection is read before remove() so the running tunnel can be matched.
                                Vpn439.Profile sel = Vpn439.selected();
                                // inUse decides from the state, the selected id, Misc452r3.upId
                                // and this profile's id whether the running tunnel belongs to this
                                // server. Only then is it disconnected, so removing an idle server
                                // leaves a running tunnel alone.
                                if (Misc452r3.inUse(Vpn439.state,
                                        sel == null ? null : sel.id, Misc452r3.upId, pf.id)) {
                                    Vpn439.disconnect();
                                }
                                Vpn439.remove(pf.id);
                                fill(a);
                            })
                            .setNegativeButton("Cancel", null).show();
                }).show();
    }

    /* ---------------------------------------------------------------------
     * "Use VPN for" menu. Changing it while connected reconnects at once.
     * ------------------------------------------------------------------- */

    static void modeMenu(final MainActivity a) {
        a.ab().setTitle("Use VPN for")
                .setItems(new String[]{"Only Rabex Browser (recommended)", "Whole phone (all apps)"},
                        (d, w) -> {
                    // Index 1 maps to mode 1 and any other index maps to mode 0.
                    int nm = w == 1 ? 1 : 0;
                    // Picking the current mode again changes nothing and skips any reconnect.
                    if (nm == Vpn439.mode()) {
                        return;
                    }
                    Vpn439.setMode(nm);
                    if (Vpn439.state == 2) {
                        RabexToast.show(a, "Reconnecting\u2026",
                                Toast.LENGTH_SHORT);
                        // Connecting again with the same selection applies the new mode to the
                        // tunnel.
                        Vpn439.connect(Vpn439.selected());
                    } else if (Vpn439.state == 1) {
                        // Still connecting: apply the new mode once the tunnel is up.
                        Vpn450Net.reconnectWhenOn();
                        RabexToast.show(a,
                                "VPN mode will change as soon as it is connected.",
                                Toast.LENGTH_SHORT);
                        fill(a);
                    } else {
                        fill(a);
                    }
                }).show();
    }

    /* ---------------------------------------------------------------------
     * Add flows: scanner, file import, paste.
     * ------------------------------------------------------------------- */

    static void addMenu(final MainActivity a) {
        a.ab().setTitle("Add a server")
                .setItems(new String[]{"Scan QR code", "Import .conf file", "Paste server text"}, (d, w) -> addWay(a, w))
                .show();
    }

    static void addWay(MainActivity a, int w) {
        if (w == 0) {
            // Timestamp read by takeScan: a scan result within three minutes of this is imported
            // even if it does not look like a config.
            pendingScan = System.currentTimeMillis();
            SmartQrUi435.launchScanner(a);
        } else if (w == 1) {
            try {
                // The system document picker answers through result() with REQ_FILE. The wildcard
                // type lets .conf files appear even when their MIME type is unknown.
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                a.startActivityForResult(i, REQ_FILE);
            } catch (Throwable e) {
                // Covers the case where no activity handles ACTION_OPEN_DOCUMENT.
                RabexToast.show(a, "No file picker on this phone", Toast.LENGTH_SHORT);
            }
        } else {
            final EditText in = field(a, "", true);
            PlainPopupCard.viewer(a, a.ab(), "Paste server text",
                    withNote(a, "Copy all the text from your WireGuard file. It stays on this phone.", in))
                    .setPositiveButton("Next", (d, ww) -> {
                        // Take the text and clear the field before importing.
                        String config = in.getText().toString();
                        in.setText("");
                        importText(a, config);
                    })
                    .setNegativeButton("Cancel", (d, ww) -> in.setText(""))
                    .show();
        }
    }

    /**
     * seed prefills the field. block selects the multi-line monospace layout for pasted config,
     * while false gives the single-line field used for rename and for the server name on import.
     */
    static EditText field(MainActivity a, String seed, boolean block) {
        EditText e = new EditText(a);
        e.setText(seed);
        if (block) {
            // The visible-password variation plus no-suggestions keeps the keyboard from offering
            // corrections inside config text while the text stays readable.
            e.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            e.setMinLines(5);
            e.setMaxLines(9);
            e.setTextSize(12);
            e.setTypeface(Typeface.MONOSPACE);
            e.setGravity(Gravity.TOP | Gravity.START);
        } else {
            e.setSingleLine(true);
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }
        // Ask the keyboard not to learn from server config.
        e.setImeOptions(e.getImeOptions() | 0x1000000);
        return e;
    }

    /**
     * Stacks a muted note above a full-width field, so the dialog shows the explanation and the
     * input in one view.
     */
    static View withNote(MainActivity a, String note, EditText in) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView n = a.tv(note, 13, a.cSub());
        n.setPadding(0, 0, 0, a.dp(8));
        box.addView(n);
        box.addView(in, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return box;
    }

    static void importText(final MainActivity a, String text) {
        Vpn439Conf.Summary s = Vpn439Conf.parse(text);
        // A failed parse shows the parser's error through hi() and stops; nothing is stored.
        if (!s.ok) {
            PlainPopupCard.present(a, a.ab(), "This is not a VPN server file",
                    hi(s.error) + UiText.t("\n\nGet the file again from your VPN provider (WireGuard configuration)."))
                    .setPositiveButton("OK", null).show();
            return;
        }
        final EditText name = field(a, s.suggestedName, false);
        // The header shows one endpoint, and extra peers are only counted; for example, 3 peers
        // gives " (+2 more)".
        StringBuilder b = new StringBuilder(UiText.t("Server: ") + s.endpointHost + ":" + s.endpointPort
                + (s.peers > 1 ? String.format(Locale.ROOT, UiText.t(" (+%d more)"), s.peers - 1) : ""));
        // Each parser note becomes a bullet line, localised by hi().
        for (String note : s.notes) {
            b.append("\n\u2022 ").append(hi(note));
        }
        b.append(UiText.t("\n\nName:"));
        PlainPopupCard.viewer(a, a.ab(), "Add this server?", withNote(a, b.toString(), name))
                .setPositiveButton(VpnSetup443.addOnLabel(), (d, w) -> {
                    // The name is read on the UI thread before the add runs on Vpn439.worker,
                    // because the EditText must not be touched off the main thread.
                    String nm = name.getText().toString();
                    Vpn439.worker.execute(() -> {
                        String err = Vpn439.add(nm, s);
                        // The add's outcome is posted back to the UI thread. If the activity is
                        // finishing or destroyed by then, the outcome is dropped without a
                        // message.
                        a.ui.post(() -> {
                            if (a.isDestroyed() || a.isFinishing()) {
                                return;
                            }
                            // A non-null string from add is an error message. null means success,
                            // which reopens the VPN page and runs the setup follow-up.
                            if (err != null) {
                                PlainPopupCard.present(a, a.ab(),
                                        "Couldn't add the server", hi(err))
                                        .setPositiveButton("OK", null).show();
                            } else {
                                RabexToast.show(a, "Server added",
                                        Toast.LENGTH_SHORT);
                                VpnPage440.openVpn(a);
                                VpnSetup443.afterAdd(a);
                            }
                        });
                    });
                })
                .setNeutralButton(VpnSetup443.addOnlyLabel(),
                        (d, w) -> VpnSetup443.addOnly(a, name.getText().toString(), s))
                .setNegativeButton("Cancel", null).show();
    }

    static void turnOn(MainActivity a) {
        Intent consent;
        try {
            // prepare returns null when consent is already granted, so the connect goes ahead at
            // once; a non-null intent must be shown to the user first.
            consent = VpnService.prepare(a);
        } catch (Throwable t) {
            RabexToast.show(a, "Android couldn't open the VPN permission", Toast.LENGTH_LONG);
            return;
        }
        if (consent != null) {
            try {
                // Stores the elapsed-realtime moment the consent screen is launched, in
                // Vpn450Net.prepAt, before the launch.
                Vpn450Net.prepAt = SystemClock.elapsedRealtime();
                a.startActivityForResult(consent, REQ_PREPARE);
            } catch (Throwable t) {
                RabexToast.show(a, "Android couldn't open the VPN permission", Toast.LENGTH_LONG);
            }
            return;
        }
        Vpn439.connect(Vpn439.selected());
    }

    /* ---------------------------------------------------------------------
     * Results: consent, picked file, scan.
     * ------------------------------------------------------------------- */

    static final int REQ_PREPARE = 7440;
    static final int REQ_FILE = 7439;

    /**
     * Returns true when the result belongs to the consent or file-pick flow, so the caller stops
     * routing it; false lets other handlers see it.
     */
    static boolean result(MainActivity a, int req, int res, Intent data) {
        // A non-OK result for request 13 clears pendingScan and is left to other handlers, so a
        // later unrelated scan is not treated as requested.
        if (req == 13 && res != Activity.RESULT_OK) {
            pendingScan = 0;
            return false;
        }
        if (req != REQ_FILE && req != REQ_PREPARE) {
            return false;
        }
        Vpn439.init(a);
        // Granted consent connects the selected profile; refused consent goes to Vpn450Net.denied.
        if (req == REQ_PREPARE) {
            if (res == Activity.RESULT_OK) {
                Vpn439.connect(Vpn439.selected());
            } else {
                Vpn450Net.denied(a);
            }
            return true;
        }
        // A cancelled pick, or one without a URI, is still consumed, with no message.
        if (res != Activity.RESULT_OK || data == null || data.getData() == null) {
            return true;
        }
        final Uri uri = data.getData();
        // The file is read on its own thread so provider and disk I/O stay off the UI thread.
        new Thread(() -> {
            String text = null;
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Reading stops at end of stream, on a zero-byte read, or at once when the content
                // resolver gave no stream.
                for (int n; in != null && (n = in.read(buf)) > 0; ) {
                    o.write(buf, 0, n);
                    // The loop stops once more than 65536 bytes are buffered. With full 8192-byte
                    // reads that happens on the ninth read, at 73728 bytes, so text stays null and
                    // the user sees the read error.
                    if (o.size() > 65536) {
                        break;
                    }
                }
                // Files over 64 KiB are not imported.
                if (o.size() <= 65536) {
                    text = new String(o.toByteArray(), StandardCharsets.UTF_8);
                }
            } catch (Throwable ignored) {
            }
            final String finalText = text;
            a.ui.post(() -> {
                // The activity is checked again because it may have closed while the file was
                // being read.
                if (a.isDestroyed() || a.isFinishing()) {
                    // Stash for later so the picked file is not dropped silently.
                    Vpn450Net.importLater(finalText);
                } else if (finalText == null) {
                    RabexToast.show(a, "Couldn't read that file",
                            Toast.LENGTH_LONG);
                } else {
                    importText(a, finalText);
                }
            });
        }, "rabex-vpn-import").start();
        return true;
    }

    /** Handles a scanned text if a VPN scan was requested recently or it looks like a config. */
    static boolean takeScan(MainActivity a, String text) {
        // A scan counts as requested only if addWay set pendingScan less than 180000 ms (three
        // minutes) earlier.
        boolean wanted = pendingScan > 0
                && System.currentTimeMillis() - pendingScan < 180000L;
        // Cleared whatever the outcome, so one scan request is used at most once.
        pendingScan = 0;
        // Text that was not requested is still taken if it looks like a config. Anything else
        // returns false so other scan handlers can use it.
        if (!wanted && !Vpn439Conf.looksLikeConfig(text)) {
            return false;
        }
        Vpn439.init(a);
        importText(a, text);    // no auto-connect: user taps On
        return true;            // consumed either way: looked like a VPN thing
    }

    static long pendingScan;

    /* ---------------------------------------------------------------------
     * Cloudflare 1.1.1.1: open the app, else its store page.
     * ------------------------------------------------------------------- */

    static void openWarp(Activity a) {
        // Fallback chain: the package's launch intent, then an explicit launcher intent, then the
        // store app link, then the store web page. The first one that starts wins, and the toast
        // appears only if all four fail.
        Intent launch = null;
        try {
            launch = a.getPackageManager().getLaunchIntentForPackage(WARP_PKG);
        } catch (Throwable ignored) {
        }
        if (launch != null && warpStart(a, launch)) {
            return;
        }
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        main.setPackage(WARP_PKG);
        if (warpStart(a, main)) {
            return;
        }
        if (warpStart(a, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + WARP_PKG)))) {
            return;
        }
        if (warpStart(a, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + WARP_PKG)))) {
            return;
        }
        RabexToast.show(a, "Couldn't open Cloudflare 1.1.1.1", Toast.LENGTH_SHORT);
    }

    static boolean warpStart(Activity a, Intent i) {
        try {
            // NEW_TASK starts the other app in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
    }

    /* ---------------------------------------------------------------------
     * Hindi display of known messages: exact translation first, then the
     * templated ones with their variable part.
     * ------------------------------------------------------------------- */

    static final String[][] HI_PARTS = {
            {"^Line (\\d+): (.+)$", "Line %s: "},
            {"^\"(.+)\" is not a WireGuard setting this app can use\\.$",
                    "\"%s\" is not a WireGuard setting this app can use."},
            {"^(.+) is not a valid number\\.$", "%s is not a valid number."},
            {"^unknown section (.*)\\.$", "unknown section %s."},
            {"^(\\d+) setting was left out \\(PostUp/Table/app lists\\): "
                    + "Rabex Browser does not use them\\.$",
                    "%s setting was left out (PostUp/Table/app lists): Rabex Browser does not use them."},
            {"^(\\d+) settings were left out \\(PostUp/Table/app lists\\): "
                    + "Rabex Browser does not use them\\.$",
                    "%s settings were left out (PostUp/Table/app lists): Rabex Browser does not use them."},
            {"^The VPN couldn't start \\((.+)\\)\\.$", "The VPN couldn't start (%s)."},
            {"^(\\d+) s ago$", "%s s ago"},
            {"^(\\d+) min ago$", "%s min ago"},
            {"^(\\d+) h ago$", "%s h ago"},
    };

    static String hi(String s) {
        // Null, empty text or any language other than Hindi returns the input unchanged.
        if (s == null || s.isEmpty() || !"hi".equals(UiText.code())) {
            return s;
        }
        String exact = UiText.t(s);
        // A result that differs from the input is taken as an exact translation.
        if (!exact.equals(s)) {
            return exact;
        }
        for (String[] p : HI_PARTS) {
            Matcher m = Vpn450Net.pat(p[0]).matcher(s);
            if (m.matches()) {
                String head = String.format(Locale.ROOT, UiText.t(p[1]), m.group(1));
                return m.groupCount() > 1 ? head + hi(m.group(2)) : head;
            }
        }
        return s;
    }

    /** Appends the VPN tile to the given cards. */
    static Object[][] withCard(Object[][] cards) {
        // copyOf returns a new array one slot longer, so the caller's array is left unchanged and
        // the VPN entry always lands last.
        Object[][] out = Arrays.copyOf(cards, cards.length + 1);
        // The entry holds the label, the tile from FeatureTheme.tile(11) and the key "vpn".
        out[cards.length] = new Object[]{"VPN", FeatureTheme.tile(11), "vpn"};
        return out;
    }
}
