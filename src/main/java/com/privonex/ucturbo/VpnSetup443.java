package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The VPN set-up steps: their headings, the badge on the recommended step, and the two ways to
 * finish adding a server ("Add and turn on", or add only).
 */
final class VpnSetup443 {
    private VpnSetup443() {
    }

    /** Whether the UI language is Hindi; the set-up texts are given in both languages. */
    static boolean hi() {
        return "hi".equals(UiText.code());
    }

    static String addOnLabel() {
        return hi() ? "जोड़ें और चालू करें" : "Add and turn on";
    }

    static String addOnlyLabel() {
        return hi() ? "सिर्फ़ जोड़ें" : "Add only";
    }

    /** The text under the "Turn on" step. */
    static String step3() {
        return hi() ? "ऊपर शील्ड पर टैप करें। Android पहली बार आपकी अनुमति माँगता है।"
                : "Tap the shield above. The first time, Android asks for your OK.";
    }

    /** A heading over a group of steps. */
    static View head(MainActivity a, String text) {
        TextView t = a.tv(text, 12.5f, a.dark() ? 0xffd9b36a : 0xff9c7a2e);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setPadding(a.dp(16), a.dp(12), a.dp(16), 0);
        return t;
    }

    /** The step with a small round mark in its top corner (the recommended way). */
    static View badge(View step, String mark) {
        Context c = step.getContext();
        float density = c.getResources().getDisplayMetrics().density;
        FrameLayout box = new FrameLayout(c);
        box.addView(step, new FrameLayout.LayoutParams(-1, -2));
        TextView b = new TextView(c);
        b.setText(mark);
        b.setTextSize(11);
        b.setTextColor(0xff513a08);
        b.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xfff0c86b, 0xffd9a25e});
        g.setShape(GradientDrawable.OVAL);
        b.setBackground(g);
        b.setContentDescription(UiText.t("Recommended"));
        int size = Math.round(20 * density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END);
        lp.topMargin = Math.round(8 * density);
        lp.rightMargin = Math.round(10 * density);
        box.addView(b, lp);
        return box;
    }

    /**
     * After "Add and turn on": the new server (add() selected it) is turned on, switched to at
     * once when the VPN is on, or switched to once a busy VPN settles.
     */
    static void afterAdd(MainActivity a) {
        Vpn439.Profile p = Vpn439.selected();
        if (p == null) return;
        if (Vpn439.state == Vpn439.ON) {
            if (!p.id.equals(Misc452r3.upId)) Vpn439.connect(p);
        } else if (Vpn439.state == Vpn439.OFF) {
            Vpn439Ui.turnOn(a);
        } else {
            Vpn450Net.busyAdd(a, Vpn439.state);
        }
    }

    /** "Add only": the server is stored and shown in the list; the VPN is left as it is. */
    static void addOnly(MainActivity a, String name, Vpn439Conf.Summary s) {
        Vpn439.worker.execute(() -> {
            // add() selects the new server; a running tunnel keeps its own until the user switches.
            String keep = Vpn439.state == Vpn439.OFF ? null : Misc452r3.upId;
            String err = Vpn439.add(name, s);
            if (err == null && keep != null && !keep.isEmpty()) Vpn439.select(keep);
            a.ui.post(() -> {
                if (a.isDestroyed() || a.isFinishing()) return;
                if (err != null) {
                    PlainPopupCard.present(a, a.ab(), "Couldn't add the server", Vpn439Ui.hi(err))
                            .setPositiveButton("OK", null).show();
                } else {
                    RabexToast.show(a, "Server added", Toast.LENGTH_SHORT);
                    VpnPage440.openVpn(a);
                }
            });
        });
    }
}
