/*
 * Adds a two-language chip to the first-run intro and, when it is tapped, swaps the intro for a
 * copy rebuilt in the other language. The chip shows the active language in bold. switchTo stores
 * the new language, builds a fresh IntroV2 at the same page and slots it where the old root was. A
 * Done wrapper around the finish callback then refreshes the activity theme if the language no
 * longer matches the one the activity was built with.
 */
package com.privonex.ucturbo;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Small first-run language toggle routed through the existing first-run finisher. */
final class Intro450Lang {
    static final String EN = "EN", HI = "\u0939\u093f\u0902\u0926\u0940";
    private Intro450Lang() {}

    /**
     * Returns the code of the other language, the one a tap switches to.
     */
    static String target(boolean currentHindi) { return currentHindi ? "en" : "hi"; }
    static String label() { return EN + " / " + HI; }
    static int[] boldRange(boolean hindi) {
        // The label is EN, a three-character separator, then HI; with EN at two characters and HI
        // at five, English bolds 0 to 2 and Hindi 5 to 10.
        return hindi ? new int[]{EN.length() + 3, EN.length() + 3 + HI.length()}
                     : new int[]{0, EN.length()};
    }
    static String describe(boolean hindi) {
        return hindi ? "\u092d\u093e\u0937\u093e: \u0939\u093f\u0902\u0926\u0940\u0964 \u0905\u0902\u0917\u094d\u0930\u0947\u091c\u093c\u0940 \u0915\u0947 \u0932\u093f\u090f \u091f\u0948\u092a \u0915\u0930\u0947\u0902"
                     : "Language: English. Tap for Hindi";
    }
    /**
     * Half the width left after 110 dp, less 20, clamped to 64..120 dp: 360 dp gives 105, 412
     * gives 120 and 240 gives 64.
     */
    static int maxChipDp(int widthDp) { return Math.max(64, Math.min(120, (widthDp - 110) / 2 - 20)); }
    static boolean needsRebuild(String before, String after) {
        // A null on either side counts as no change, so no rebuild.
        return before != null && after != null && !before.equals(after);
    }

    static void attach(IntroV2 self, FrameLayout rail) {
        try {
            MainActivity a = self.a;
            TextView t = new TextView(a);
            SpannableString ss = new SpannableString(label());
            int[] bold = boldRange(self.hindi);
            ss.setSpan(new StyleSpan(Typeface.BOLD), bold[0], bold[1], 0);
            t.setText(ss); t.setTextSize(12f); t.setTextColor(a.cText());
            t.setTypeface(self.face(false)); t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END);
            t.setPadding(a.dp(10), 0, a.dp(10), 0);
            float density = a.getResources().getDisplayMetrics().density;
            int widthDp = Math.round(a.getResources().getDisplayMetrics().widthPixels / density);
            // Caps the chip width so long text ellipsizes instead of crowding the rail on narrow
            // screens.
            t.setMaxWidth(a.dp(maxChipDp(widthDp)));
            t.setBackground(new SettingsFinish(self.dark, a.dp(15), 0).glassColor(FeatureTheme.tile(11)));
            t.setContentDescription(describe(self.hindi));
            RabexMotion.press(t);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, a.dp(30), Gravity.CENTER_VERTICAL | Gravity.START);
            lp.leftMargin = a.dp(12); rail.addView(t, lp);
            t.setOnClickListener(v -> switchTo(self));
            Zero450Ui.touch48(t);
        } catch (Throwable ignored) { /* optional control */ }
    }

    static void switchTo(IntroV2 self) {
        if (self == null || self.closing) return;
        MainActivity a = self.a;
        ViewGroup p = (self.root.getParent() instanceof ViewGroup)
                ? (ViewGroup) self.root.getParent() : null;
        if (p == null) return;
        String old = a.sp.getString("lang", "en");
        // Wraps the finish callback only once; on later toggles the existing Done keeps the
        // language from before the first switch, so it still compares against what the activity
        // was built with.
        Runnable inner = self.done instanceof Done ? self.done : new Done(a, self.done, old);
        IntroV2 fresh;
        try {
            a.sp.edit().putString("lang", target(self.hindi)).apply();
            UiText.use(a);
            fresh = new IntroV2(a, inner);
            fresh.replay441 = self.replay441;
        } catch (Throwable ignored) {
            try { a.sp.edit().putString("lang", old).apply(); UiText.use(a); }
            catch (Throwable ignored2) {}
            return;
        }
        // Marking the old intro closing stops a second tap on it from starting another swap.
        self.closing = true;
        if (self.anim != null) { try { self.anim.cancel(); } catch (Throwable ignored) {} }
        int index = p.indexOfChild(self.root);
        // Inserting the new root just above the old one before removing the old keeps it at the
        // same position among its siblings.
        p.addView(fresh.root, index + 1, new FrameLayout.LayoutParams(-1, -1));
        p.removeView(self.root);
        // The page is clamped to 0..8 before positioning.
        try { fresh.pos = fresh.page = Math.max(0, Math.min(8, self.page)); fresh.applyPos(); }
        catch (Throwable ignored) {}
        // Static references to the visible intro are redirected so later code addresses the new
        // one.
        if (IntroOnce440.showing == self) IntroOnce440.showing = fresh;
        if (VersionIntro441.showing == self) VersionIntro441.showing = fresh;
    }

    static final class Done implements Runnable {
        final MainActivity a; final Runnable inner; final String builtWith;
        Done(MainActivity activity, Runnable inner, String builtWith) {
            this.a = activity; this.inner = inner; this.builtWith = builtWith;
        }
        @Override public void run() {
            try {
                // Refreshes only when the language changed and the activity is still alive; the
                // inner callback runs either way.
                if (needsRebuild(builtWith, a.sp.getString("lang", "en")) && !a.isFinishing() && !a.isDestroyed())
                    a.refreshThemeInPlace();
            } catch (Throwable ignored) {}
            if (inner != null) inner.run();
        }
    }
}
