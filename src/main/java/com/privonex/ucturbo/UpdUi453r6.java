/*
 * Drives an update dialog whose look is set by an integer phase: the static callbacks receive
 * progress and results from the update flow, store byte counts and flags, and call phase(), which
 * restyles every view. The Host supplies the version code, saved size, busy and alive state, and
 * runs check and forget. The Bar eases its fill toward the latest target and pushes the drawn
 * fraction into the Glyph's ring on every frame. After gone() is called, every callback returns at
 * once, so late events cannot touch a closed dialog. A code accepted elsewhere through accepted()
 * lets the next dialog continue that update without asking again.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

final class UpdUi453r6 {
    /**
     * The dialog reads version and transfer state from here on every phase change and never caches
     * it, so each call must answer for the present moment.
     */
    interface Host {
        int code();
        long saved();
        String name();
        boolean busy();
        boolean alive();
        void check();
        void forget() throws Exception;
    }

    final MainActivity activity;
    final Host host;
    final boolean hindi;
    /**
     * Collects byte samples while bytes() runs; phase() clears it only when a download starts
     * fresh.
     */
    final Upd453r6.Speed speed = new Upd453r6.Speed();

    Glyph glyph;
    Bar bar;
    TextView head, sub, state, meta, pct, rate, action;
    LinearLayout prog;
    View discardRow;
    AlertDialog dialog;
    AlertDialog offer;
    /**
     * Current phase number; meters(), paused() and idle() branch on it, so it must be assigned
     * before those run.
     */
    int phase = 0;
    /**
     * Byte counts from the last bytes() or saved() call; a total of 0 means unknown and blanks the
     * percent and size texts.
     */
    long total, done;
    /**
     * gone is set once by gone() and never cleared; userPaused records that a pause was asked for
     * while busy, so stopped() chooses 6 rather than 10.
     */
    boolean olderSite, gone, userPaused, verifiedNow;
    /**
     * The version code accepted elsewhere and taken over by this dialog, or 0; it is cleared as
     * soon as it has been acted on once.
     */
    int cardCode;

    // An update accepted elsewhere is continued by a dialog opened within 20 seconds.
    static long acceptedAt;
    /**
     * Uses elapsedRealtime, so the 20-second window still counts correctly if the wall clock
     * changes.
     */
    static int acceptedCode;
    static void accepted(int code) {
        acceptedCode = code;
        acceptedAt = SystemClock.elapsedRealtime();
    }

    UpdUi453r6(MainActivity activity, Host host) {
        this.activity = activity;
        this.host = host;
        hindi = UpdateAuto444.hi();
        make();
    }

    // Callbacks from the update flow; each does nothing once the dialog is gone.
    static void on(UpdUi453r6 ui, int phase) {
        // phase() touches views, so the gone check keeps a closed dialog from being redrawn.
        if (ui != null && !ui.gone) ui.phase(phase);
    }

    static void idle(UpdUi453r6 ui) {
        // An idle signal never overrides phase 2, so an up-to-date result stays on screen.
        if (ui != null && !ui.gone && ui.phase != 2) ui.phase(0);
    }

    static void paused(UpdUi453r6 ui) {
        if (ui == null || ui.gone) return;
        if (ui.host.busy()) ui.userPaused = true;
        // Only an active download in phase 4 becomes phase 5; a pause in any other phase just
        // records userPaused.
        if (ui.host.alive() && ui.host.busy() && ui.phase == 4) {
            ui.phase(5);
        }
    }

    static void stopped(UpdUi453r6 ui) {
        if (ui == null || ui.gone) return;
        // Phase 6 follows a requested pause and 10 any other stop; the flag is cleared so the next
        // stop is judged on its own.
        ui.phase(ui.userPaused ? 6 : 10);
        ui.userPaused = false;
    }

    static void finished(UpdUi453r6 ui) {
        if (ui == null || ui.gone) return;
        ui.verifiedNow = true;
        if (ui.hindi) ui.state.setText(Upd453r6.readyNote(true, ui.host.name()));
        // Finishing shows the full size as done even if the last byte report came short.
        if (ui.total > 0) ui.done = ui.total;
        ui.phase(7);
    }

    static void bytes(UpdUi453r6 ui, long got, long max) {
        if (ui == null || ui.gone) return;
        ui.done = got;
        ui.total = max;
        // Reports only update the counters, the speed sample and the bar target, and never change
        // the phase.
        ui.speed.add(got, SystemClock.elapsedRealtime());
        ui.bar.setTarget(Upd453r6.fraction(got, max));
        ui.meters();
    }

    static void saved(UpdUi453r6 ui, long got, long max) {
        if (ui == null || ui.gone) return;
        ui.done = got;
        ui.total = max;
        // The update counts as verified only when complete, for example got = max = 50, and
        // UpdateAuto444.ready also agrees; a size of 0 is never complete.
        ui.verifiedNow = max > 0 && got >= max && UpdateAuto444.ready(ui.activity, ui.activity.sp, ui.host.code());
        ui.bar.setTarget(Upd453r6.fraction(got, max));
        ui.phase(max > 0 && got >= max
                ? 7 : 6);
    }

    static void upToDate(UpdUi453r6 ui, boolean authorized) {
        if (ui == null || ui.gone) return;
        // An unauthorized answer still shows phase 2 but sets olderSite, which phase() passes to
        // detailShown.
        ui.olderSite = !authorized;
        ui.stamp();
        ui.phase(2);
    }

    // A newer version found while the dialog is open: continue at once if it was already
    // accepted, otherwise ask on the given card.
    static void offer(UpdUi453r6 ui, int code, long size, PlainPopupCard card,
                      String update) {
        if (ui == null || ui.gone) return;
        ui.stamp();
        ui.total = size;
        ui.done = 0;
        ui.phase(3);
        // A code carried in from accepted() skips the question and continues straight away; the
        // match is used only once.
        if (ui.cardCode == code) {
            ui.cardCode = 0;
            ui.autoAccept(code);
        } else ui.showOffer(code, card, update);
    }

    static void gone(UpdUi453r6 ui) {
        if (ui == null) return;
        ui.gone = true;
        // Dismissing can throw if the window is already detached, which would not matter after
        // close.
        try { if (ui.offer != null && ui.offer.isShowing()) ui.offer.dismiss(); }
        catch (RuntimeException ignored) {}
        ui.offer = null;
    }

    int px(float v) {
        // Converts dp to whole pixels; at density 2.0, px(8) gives 16.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    TextView txt(float sp, int color) {
        TextView t = new TextView(activity);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    void make() {
        long now = SystemClock.elapsedRealtime();
        // For example, accepted at 100000 ms and opened at 115000 ms: 15000 is under 20000, so
        // this dialog takes over the code; acceptedCode is then zeroed so only one dialog ever
        // takes it.
        cardCode = acceptedCode > 0 && now - acceptedAt < 20_000L ? acceptedCode : 0;
        acceptedCode = 0;

        PlainPopupCard card = new PlainPopupCard(activity, Upd453r6.title(hindi), activity.ab());

        LinearLayout headRow = new LinearLayout(activity);
        headRow.setGravity(Gravity.CENTER_VERTICAL);
        headRow.setPadding(0, px(8), 0, px(6));
        glyph = new Glyph(activity);
        headRow.addView(glyph, new LinearLayout.LayoutParams(px(48), px(48)));
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        head = txt(16, PopupGlass.text(activity));
        head.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        col.addView(head);
        sub = txt(13, PopupGlass.muted(activity));
        sub.setPadding(0, px(3), 0, 0);
        col.addView(sub);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1);
        clp.setMarginStart(px(14));
        headRow.addView(col, clp);
        card.body.addView(headRow);

        state = txt(13, PopupGlass.muted(activity));
        state.setLineSpacing(px(2), 1);
        state.setPadding(0, px(6), 0, px(4));
        card.body.addView(state);

        prog = new LinearLayout(activity);
        prog.setOrientation(LinearLayout.VERTICAL);
        prog.setPadding(0, px(10), 0, px(4));
        LinearLayout nums = new LinearLayout(activity);
        nums.setGravity(Gravity.BOTTOM);
        meta = txt(13, PopupGlass.muted(activity));
        nums.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
        pct = txt(15, PopupGlass.accent(activity));
        pct.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        pct.setPadding(px(8), 0, 0, 0);
        nums.addView(pct);
        prog.addView(nums);
        bar = new Bar(activity, glyph);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, px(8));
        blp.topMargin = px(8);
        prog.addView(bar, blp);
        rate = txt(12.5f, PopupGlass.muted(activity));
        rate.setPadding(0, px(7), 0, 0);
        prog.addView(rate);
        card.body.addView(prog);

        card.action("trash", "Discard saved update", null, this::discard);
        // The row just added by card.action is taken as the body's last child, so that phase() can
        // show or hide it.
        discardRow = card.body.getChildAt(card.body.getChildCount() - 1);

        card.builder.setNegativeButton(Upd453r6.close(hindi), null)
                .setPositiveButton(UiText.t("Check"), null);
        dialog = card.builder.create();
        card.dialog = dialog;
        // Creating the dialog now builds its buttons, so getButton can return the positive button
        // before it is shown; a detached TextView stands in if it is null, so action is never
        // null.
        dialog.create();
        TextView positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        action = positive != null ? positive : txt(14, PopupGlass.accent(activity));
        Window window = dialog.getWindow();
        if (window != null) {
            window.getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                // Waits 280 ms after the window attaches, so the dialog is on screen before a
                // check starts or a click is sent.
                @Override public void onViewAttachedToWindow(View v) { v.postDelayed(UpdUi453r6.this::autoStart, 280); }
                @Override public void onViewDetachedFromWindow(View v) {}
            });
        }
        phase(0);
    }

    void autoStart() {
        try {
            if (gone || !host.alive() || host.busy() || dialog == null || !dialog.isShowing() ||
                    activity.isFinishing() || activity.isDestroyed()) return;
            // With no known version code it starts a check; otherwise, if the accepted code
            // matches and a saved transfer sits in phase 6, it presses the action button once to
            // resume it.
            if (host.code() == 0) host.check();
            else if (cardCode > 0 && host.code() == cardCode &&
                    phase == 6) { cardCode = 0; action.performClick(); }
        } catch (RuntimeException ignored) {}
    }

    void autoAccept(int code) {
        // Posting defers the click, and the conditions are checked again when it runs, because the
        // dialog may have closed or a transfer started in between.
        action.post(() -> {
            if (!gone && host.alive() && !host.busy() && host.code() == code) action.performClick();
        });
    }

    void showOffer(int code, PlainPopupCard parentDecision, String update) {
        try {
            // Every way out of the offer, whether accept, later or cancel, clears offer and brings
            // the main dialog back; only accepting goes on to click the action.
            parentDecision.builder.setPositiveButton(update == null ? UpdOpen453.update(hindi) : update, (dd, which) -> {
                offer = null;
                reveal();
                autoAccept(code);
            }).setNegativeButton(UpdOpen453.later(hindi), (dd, which) -> {
                offer = null;
                reveal();
            }).setOnCancelListener(dd -> {
                offer = null;
                reveal();
            });
            offer = parentDecision.show();
            // A card that did not show leaves offer null and the main dialog visible, because
            // veil() is skipped.
            if (offer == null || !offer.isShowing()) { offer = null; return; }
            veil();
            // The code is marked as seen only after the offer has actually appeared.
            try { activity.badges().seen(code); } catch (RuntimeException ignored) {}
        } catch (RuntimeException ignored) { offer = null; reveal(); }
    }

    void veil() {
        Window window = dialog == null ? null : dialog.getWindow();
        if (window == null) return;
        // Hides the main dialog behind the offer by removing its dim and fading it to transparent
        // in 120 ms; reveal() reverses both.
        window.setDimAmount(0f);
        window.getDecorView().animate().alpha(0f).setDuration(120).start();
    }

    void reveal() {
        Window window = dialog == null ? null : dialog.getWindow();
        if (window == null) return;
        window.setDimAmount(0.38f);
        window.getDecorView().animate().alpha(1f).setDuration(160).start();
    }

    void stamp() {
        // Stores wall-clock time under the key that subLine() reads back; failures are ignored
        // because the stamp only feeds the header text.
        try { activity.sp.edit().putLong("updLastCheck453r6", System.currentTimeMillis()).apply(); }
        catch (RuntimeException ignored) {}
    }

    String when(long then) {
        long now = System.currentTimeMillis();
        // A time under a minute ago reads as just now; a time in the future skips this and shows
        // as a clock time.
        if (now >= then && now - then < 60_000L) return Upd453r6.justNow(hindi);
        Date date = new Date(then);
        String time = DateFormat.getTimeFormat(activity).format(date);
        // The same day shows only the time, and any other day adds the medium date before it, for
        // example a date, then a comma, then the time.
        return Upd453r6.sameDay(then, now, TimeZone.getDefault()) ? time
                : DateFormat.getMediumDateFormat(activity).format(date) + ", " + time;
    }

    String subLine() {
        long last = activity.sp.getLong("updLastCheck453r6", 0L);
        // A stored value of 0 means never checked, and the last-checked part is left off.
        return Upd453r6.installed(hindi, activity.verName())
                + (last > 0 ? Upd453r6.lastChecked(hindi, when(last)) : "");
    }

    long savedBytes() {
        // An exception from the host counts as nothing saved, so phase() can still decide the
        // discard row.
        try { return host.saved(); } catch (RuntimeException ignored) { return 0; }
    }

    void phase(int next) {
        // Entering the download phase from anything but a pause starts fresh.
        if (next == 4 && phase != 4 &&
                phase != 5) {
            speed.reset();
            userPaused = false;
            verifiedNow = false;
        }
        phase = next;
        head.setText(Upd453r6.head(hindi, next, host.name()));
        sub.setText(subLine());
        glyph.set(next);
        bar.set(next);
        state.setVisibility(Upd453r6.detailShown(next, olderSite) ? View.VISIBLE : View.GONE);
        prog.setVisibility(Upd453r6.progressShown(next) ? View.VISIBLE : View.GONE);
        // A finished phase fills the bar completely whatever the last byte count was.
        if (next == 7) bar.setTarget(1);
        meters();
        // The discard row is always hidden while a transfer runs, whatever discardShown returns.
        discardRow.setVisibility(host.busy() || !Upd453r6.discardShown(next, savedBytes()) ? View.GONE : View.VISIBLE);
        if (action != null) {
            boolean enabled = Upd453r6.actionEnabled(next);
            action.setEnabled(enabled);
            // Disabled actions stay visible at 40 percent opacity.
            action.setAlpha(enabled ? 1f : 0.4f);
            // Only phase 3 relabels the button; discard() is the only place that sets it back to
            // Check.
            if (next == 3) action.setText(UpdOpen453.update(hindi));
        }
    }

    void meters() {
        if (phase == 7) {
            pct.setText("100%");
            meta.setText(total > 0 ? MainActivity.mb(total) : "");
            // The last line tells a verified update apart from a merely downloaded one.
            rate.setText(verifiedNow ? Upd453r6.verifiedLine(hindi) : Fix453r7.downloaded(hindi));
            return;
        }
        // The fraction of done over total feeds the percent; for example 25 of 100 MB gives 0.25.
        pct.setText(total > 0 ? Upd453r6.percent(Upd453r6.fraction(done, total)) : "");
        meta.setText(total > 0 ? Upd453r6.of(hindi, MainActivity.mb(done), MainActivity.mb(total)) : "");
        // Speed and remaining bytes appear only while downloading; other phases show the saved
        // line.
        rate.setText(phase == 4
                ? Upd453r6.rate(hindi, speed.bps, total - done, done)
                : Upd453r6.savedLine(hindi));
    }

    void discard() {
        // A running transfer cannot be discarded; the message asks for a pause first and nothing
        // is removed.
        if (host.busy()) {
            state.setText(UiText.t("Pause first and wait for the transfer to stop."));
            state.setVisibility(View.VISIBLE);
            return;
        }
        PlainPopupCard decision = new PlainPopupCard(activity, "Discard saved update?", activity.ab());
        decision.row("info", "Saved update only", "Removes the downloaded update and its saved progress.").note("Your installed app and browsing data stay unchanged. A future download starts from zero only if you choose it.");
        decision.builder
                .setPositiveButton(UiText.t("Discard"), (dd, which) -> {
                    try {
                        // Setting the target to 0 is a drop, so the bar empties at once rather
                        // than easing down.
                        host.forget(); done = 0; total = 0; bar.setTarget(0);
                        state.setText(UiText.t("Saved update discarded. No request sent."));
                        action.setText(UiText.t("Check"));
                        phase(0);
                    } catch (Exception e) {
                        state.setText(UiText.t("Update check failed. Try again."));
                        // Any exception from forget leaves the counters as they were and shows
                        // phase 9 with a failure message.
                        phase(9);
                    }
                })
                .setNegativeButton(UiText.t("Keep"), null);
        decision.show();
    }

    static int tone(Context c, int phase) {
        boolean dark = PopupGlass.dark(c);
        // The colour depends on the phase class and the dark theme; any phase that is neither
        // success nor warning uses the accent.
        if (Upd453r6.success(phase)) return dark ? 0xFF8EDDB9 : 0xFF197B56;
        if (Upd453r6.warning(phase)) return dark ? 0xFFFFB4AB : 0xFFB33149;
        return PopupGlass.accent(c);
    }

    /**
     * Replaces the alpha byte and keeps the RGB; alpha(0xFF123456, 64) gives 0x40123456.
     */
    static int alpha(int color, int a) { return (color & 0x00FFFFFF) | (a << 24); }

    // Status icon: a spinner, a progress ring, or a check mark that draws itself in.
    static final class Glyph extends View {
        final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF oval = new RectF();
        final Path tick = new Path(), part = new Path();
        final PathMeasure pm = new PathMeasure();
        /**
         * motion turns off every timed animation and draws still frames instead.
         */
        final boolean motion, dark;
        int phase = -1;
        long since;
        double frac;

        Glyph(Context c) {
            super(c);
            motion = RabexMotion.enabled(c);
            dark = PopupGlass.dark(c);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setStrokeJoin(Paint.Join.ROUND);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeCap(Paint.Cap.ROUND);
            tick.moveTo(7f, 12.5f); tick.lineTo(10.5f, 16f); tick.lineTo(17f, 8.5f);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void set(int p) {
            // since is reset only when the phase really changes, so repeated calls do not restart
            // the entry animations.
            if (p != phase) { phase = p; since = SystemClock.uptimeMillis(); }
            invalidate();
        }

        void fraction(double v) {
            // Changes below 0.0001 are ignored, so the Bar's calls on every frame do not force
            // extra redraws.
            if (Math.abs(v - frac) > 0.0001) {
                frac = v;
                invalidate();
            }
        }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight(), cx = w / 2, cy = h / 2;
            float r = Math.min(w, h) / 2 - dpToPx(2);
            long t = SystemClock.uptimeMillis() - since;
            int color = tone(getContext(), phase);
            boolean animating = false;
            float pop = 1f;
            if (motion && (Upd453r6.success(phase) || Upd453r6.warning(phase)) && t < 320) {
                double k = t / 320.0;
                // Over 320 ms the scale rises from 0.86 to exactly 1.0; at the midpoint, 0.86 +
                // 0.14 × 0.875 × 1.12 is about 0.997, and the sine term adds a small overshoot
                // along the way.
                pop = (float) (0.86 + 0.14 * (1 - Math.pow(1 - k, 3)) * (1 + 0.12 * Math.sin(k * Math.PI)));
                animating = true;
            }
            disc.setColor(alpha(color, dark ? 56 : 36));
            cv.drawCircle(cx, cy, r * pop, disc);
            float sw = dpToPx(2.5f);
            ring.setStrokeWidth(sw);
            // The oval is inset by half the stroke width, so the ring stays inside the view
            // bounds.
            oval.set(cx - r + sw / 2, cy - r + sw / 2, cx + r - sw / 2, cy + r - sw / 2);
            if (Upd453r6.spinning(phase)) {
                ring.setColor(color);
                if (motion) {
                    float head = (t % 1100) / 1100f * 360f;
                    // The arc's head turns once every 1100 ms while its length swings from 30° up
                    // to 260° and back every 1500 ms.
                    float len = (float) (30 + 230 * (0.5 - 0.5 * Math.cos((t % 1500) * 2 * Math.PI / 1500)));
                    cv.drawArc(oval, head - 90, len, false, ring);
                    animating = true;
                } else cv.drawArc(oval, -90, 270, false, ring);
            } else if (Upd453r6.progressShown(phase) && !Upd453r6.success(phase) &&
                    !Upd453r6.warning(phase)) {
                ring.setColor(alpha(color, 64));
                cv.drawArc(oval, 0, 360, false, ring);
                // A faint full circle is the track; the arc starts at the top and sweeps 360 ×
                // frac, at full colour only in phase 4.
                ring.setColor(phase == 4 ? color : alpha(color, 160));
                cv.drawArc(oval, -90, (float) (360 * Upd453r6.clamp(frac)), false, ring);
            }
            cv.save();
            float s = dpToPx(22) * pop;
            cv.translate(cx - s / 2, cy - s / 2);
            float k = s / 24f;
            // Icon coordinates are in a 24-unit box scaled to 22 dp, also scaled by the pop
            // factor.
            cv.scale(k, k);
            ink.setColor(color);
            if (Upd453r6.success(phase)) {
                ink.setStrokeWidth(2.3f);
                float e = 1;
                if (motion && t < 380) { e = (float) (1 - Math.pow(1 - t / 380.0, 2)); animating = true; }
                pm.setPath(tick, false);
                part.reset();
                // The tick is drawn as a growing prefix of its path; e eases from 0 to 1 over 380
                // ms.
                pm.getSegment(0, pm.getLength() * e, part, true);
                cv.drawPath(part, ink);
            } else if (Upd453r6.warning(phase)) {
                ink.setStrokeWidth(2.4f);
                cv.drawLine(12, 7.5f, 12, 13, ink);
                // The 0.1-unit line with a round cap shows as a dot under the stroke.
                cv.drawLine(12, 16.6f, 12, 16.7f, ink);
            } else {
                ink.setStrokeWidth(1.8f);
                IconView.draw(cv, Upd453r6.icon(phase), ink);
            }
            cv.restore();
            // A new frame is asked for only while something is still moving, so still phases do
            // not redraw all the time.
            if (animating) postInvalidateOnAnimation();
        }

        float dpToPx(float v) {
            return v * getResources().getDisplayMetrics().density;
        }
    }

    // The fill eases toward its target; a drop jumps there at once.
    static final class Bar extends View {
        final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG),
                sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rr = new RectF();
        final Path clip = new Path();
        final Glyph glyph;
        final boolean motion, dark;
        double shown, target;
        int phase;
        long last;

        Bar(Context c, Glyph glyph) {
            super(c);
            this.glyph = glyph;
            motion = RabexMotion.enabled(c);
            dark = PopupGlass.dark(c);
            track.setColor(dark ? 0x2EFFFFFF : 0x1F172C49);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void set(int p) { phase = p; invalidate(); }

        void setTarget(double v) {
            double next = Upd453r6.clamp(v);
            // Moving down, or with motion off, the bar jumps to the new value; moving up, it eases
            // from where it is.
            if (next < shown || !motion) shown = next;
            target = next;
            last = SystemClock.uptimeMillis();
            invalidate();
        }

        @Override protected void onDraw(Canvas cv) {
            long now = SystemClock.uptimeMillis();
            // The step toward the target is based on the milliseconds since the last frame or
            // target change.
            shown = motion ? Upd453r6.approach(shown, target, now - last) : target;
            last = now;
            float w = getWidth(), h = getHeight(), r = h / 2;
            rr.set(0, 0, w, h);
            cv.drawRoundRect(rr, r, r, track);
            int c = tone(getContext(), phase);
            if (phase != 4 && phase != 5 &&
                    phase != 7) c = alpha(c, 166);
            float fillWidth = (float) (w * shown);
            boolean more = motion && Math.abs(target - shown) > 0.0001;
            if (fillWidth > 0.5f) {
                // The fill is at least as wide as it is tall, so its rounded ends never squeeze
                // together.
                fillWidth = Math.max(fillWidth, h);
                rr.set(0, 0, fillWidth, h);
                fill.setShader(new LinearGradient(0, 0, Math.max(fillWidth, 1), 0,
                        alpha(c, (c >>> 24) * 204 / 255), c, Shader.TileMode.CLAMP));
                cv.drawRoundRect(rr, r, r, fill);
                if (motion && phase == 4) {
                    float band = Math.max(6 * h, w * 0.28f);
                    // A band max(6h, 0.28w) wide sweeps from off the left to past the fill's end
                    // every 1600 ms, clipped to the fill's shape.
                    float x0 = -band + (now % 1600) / 1600f * (fillWidth + band);
                    cv.save();
                    clip.reset();
                    clip.addRoundRect(rr, r, r, Path.Direction.CW);
                    cv.clipPath(clip);
                    sheen.setShader(new LinearGradient(x0, 0, x0 + band, 0,
                            new int[]{0x00FFFFFF, dark ? 0x40FFFFFF : 0x59FFFFFF, 0x00FFFFFF},
                            null, Shader.TileMode.CLAMP));
                    cv.drawRect(x0, 0, x0 + band, h, sheen);
                    cv.restore();
                    more = true;
                }
            }
            // Mirror the shown progress on the glyph's ring.
            glyph.fraction(shown);
            if (more) postInvalidateOnAnimation();
        }
    }
}
