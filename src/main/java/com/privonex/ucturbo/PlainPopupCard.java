/*
 * Builds popup dialogs from a title row (a heading plus a close glyph) and a scrollable vertical
 * body, which callers fill with chained row, note, action and more calls before show. The
 * constructor wires the title row and scroll view into a supplied AlertDialog.Builder. With a null
 * builder the card only serves as a body container, which is how more uses it. The static viewer
 * and present helpers wrap a builder in ForwardBuilder, so callers keep the usual Builder API
 * while buttons, listeners and cancelability reach the wrapped builder, and the created dialog is
 * recorded for the close control.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * Popup shell with a custom title row, a single close control and a
 * scrollable body of rows and notes.
 */
final class PlainPopupCard {
    final Context context;
    final AlertDialog.Builder builder;
    final LinearLayout body;
    TextView closeView;
    /**
     * Set by show or ForwardBuilder.create; until one of them runs, the close control does
     * nothing.
     */
    AlertDialog dialog;

    PlainPopupCard(MainActivity a, String title) {
        this(a, title, a.newAb());
    }

    PlainPopupCard(Context ctx, String title, AlertDialog.Builder source) {
        context = ctx;
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(8), dp(20), dp(8));
        ScrollView sv = new ScrollView(context);
        sv.setFillViewport(false);
        sv.addView(body);
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(20), dp(8), dp(12), 0);
        TextView heading = tv(title, 17, PopupGlass.text(context));
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        top.addView(heading, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        closeView = tv("×", 25, PopupGlass.muted(context));
        closeView.setGravity(Gravity.CENTER);
        closeView.setContentDescription(UiText.t("Close"));
        // The dialog is read at click time because it exists only after create. It is cancelled
        // rather than dismissed, so any cancel listener also runs.
        closeView.setOnClickListener(v -> {
            if (dialog != null) dialog.cancel();
        });
        top.addView(closeView, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // setTitle(null) clears a plain title so only the custom row shows. With a null source no
        // builder is kept.
        builder = source != null ? source.setTitle(null).setCustomTitle(top).setView(sv) : null;
    }

    int dp(float v) {
        // Converts density-independent units to pixels, rounding to nearest; for example, 20 at
        // density 2.0 gives 40.
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }

    TextView tv(String s, float sizeSp, int color) {
        TextView t = new TextView(context);
        t.setText(UiText.t(s));
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        return t;
    }

    PlainPopupCard row(String icon, String title, String detail) {
        LinearLayout r = new LinearLayout(context);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(10), 0, dp(10));
        // The literal "info" marks a row without an icon; it also drops the left margin of the
        // text column further down.
        boolean hasIcon = !"info".equals(icon);
        if (hasIcon) {
            r.addView(new IconView(context, icon, PopupGlass.accent(context)).stroke(1.7f),
                    new LinearLayout.LayoutParams(dp(22), dp(22)));
        }
        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView a = tv(title, 14, PopupGlass.text(context));
        a.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        col.addView(a);
        if (detail != null && !detail.isEmpty()) {
            TextView b = tv(detail, 13, PopupGlass.muted(context));
            b.setTextIsSelectable(true);
            b.setPadding(0, dp(3), 0, 0);
            col.addView(b);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.leftMargin = hasIcon ? dp(14) : 0;
        r.addView(col, lp);
        // A one-pixel divider goes only between children, never before the first one. Any earlier
        // child counts, including a note or a more section.
        if (body.getChildCount() > 0) {
            View div = new View(context);
            div.setBackgroundColor(PopupGlass.dark(context) ? 0xFF304553 : 0xFFD8E6EE);
            body.addView(div, new LinearLayout.LayoutParams(-1, dp(1)));
        }
        body.addView(r);
        return this;
    }

    PlainPopupCard note(String text) {
        TextView t = tv(text, 13, PopupGlass.muted(context));
        t.setPadding(0, dp(8), 0, dp(8));
        t.setLineSpacing(dp(2), 1);
        body.addView(t);
        return this;
    }

    PlainPopupCard action(String icon, String title, String detail, Runnable run) {
        row(icon, title, detail);
        // row appends the row last (after any divider), so the last child is the row just built,
        // and it becomes the tap target.
        View v = body.getChildAt(body.getChildCount() - 1);
        v.setMinimumHeight(dp(48));
        v.setOnClickListener(x -> run.run());
        TapFeedback.apply(v);
        return this;
    }

    PlainPopupCard more(String title, Consumer<PlainPopupCard> fill) {
        PlainPopupCard more = new PlainPopupCard(context, title, null);
        // The nested content is built in a builder-less card, then its body is detached from that
        // card's ScrollView so it can be added here, since a view that still has a parent cannot
        // be added to another.
        fill.accept(more);
        ((ScrollView) more.body.getParent()).removeView(more.body);
        more.body.setPadding(0, 0, 0, 0);
        more.body.setVisibility(View.GONE);
        TextView t = tv(title + "  ▾", 14, PopupGlass.accent(context));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setMinHeight(dp(48));
        t.setOnClickListener(v -> {
            // Each tap flips between GONE and VISIBLE and swaps the arrow in the label to match.
            boolean open = more.body.getVisibility() == View.VISIBLE;
            more.body.setVisibility(open ? View.GONE : View.VISIBLE);
            t.setText(title + (open ? "  ▾" : "  ▴"));
        });
        body.addView(t);
        body.addView(more.body);
        return this;
    }

    AlertDialog show() {
        dialog = builder.create();
        // If Fix439b.windowAlive reports false, the dialog is still created and returned, but it
        // is not shown.
        if (!Fix439b.windowAlive(context)) return dialog;
        dialog.show();
        return dialog;
    }

    PlainPopupCard exactMessage(CharSequence message) {
        // A null or empty message adds no rows.
        String original = message == null ? "" : UiText.t(message).toString();
        if (original.isEmpty()) return this;
        // Splits on blank lines; the -1 limit keeps trailing empty blocks. For example, "Size: 4
        // MB\n\nLine one\nLine two" gives a row titled Size with detail "4 MB", then a row titled
        // Review whose detail is the two-line block.
        String[] blocks = original.split("\\n\\n", -1);
        for (String block : blocks) {
            int colon = block.indexOf(": ");
            // A block becomes a label and value row only when ": " starts after index 0 and before
            // index 48 and the block has no newline. Otherwise the whole block is the detail under
            // a generic title.
            if (colon > 0 && colon < 48 && block.indexOf('\n') < 0) {
                row("info", block.substring(0, colon), block.substring(colon + 2));
            } else {
                row("info", blocks.length > 1 ? "Review" : "Details", block);
            }
        }
        // row makes detail text selectable, so selection is switched off afterwards for every view
        // already in the body.
        for (int i = 0; i < body.getChildCount(); i++) disableSelection(body.getChildAt(i));
        return this;
    }

    /**
     * Recurses through view groups so nested text views are reached too.
     */
    static void disableSelection(View v) {
        if (v instanceof TextView) ((TextView) v).setTextIsSelectable(false);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) disableSelection(g.getChildAt(i));
        }
    }

    static AlertDialog.Builder viewer(Context c, AlertDialog.Builder bridge,
                                      String title, View body) {
        PlainPopupCard c2 = new PlainPopupCard(c, title, bridge);
        // The caller's view fills the body width and wraps its own height.
        c2.body.addView(body, new LinearLayout.LayoutParams(-1, -2));
        return new ForwardBuilder(c, bridge, c2);
    }

    static AlertDialog.Builder present(Context c, AlertDialog.Builder bridge,
                                       String title, CharSequence message) {
        PlainPopupCard c2 = new PlainPopupCard(c, title, bridge);
        c2.exactMessage(message);
        return new ForwardBuilder(c, bridge, c2);
    }

    /**
     * Cuts to max characters and adds an ellipsis; for example, "abcdef" with max 4 gives "abcd…".
     * Null gives an empty string.
     */
    static String shortValue(String value, int max) {
        if (value == null) return "";
        return value.length() <= max ? value : value.substring(0, max) + "…";
    }

    /**
     * Each override forwards to real and returns this, so chained calls stay on the forwarder.
     * create builds from real, so only the forwarded setters shape the dialog.
     */
    static final class ForwardBuilder extends AlertDialog.Builder {
        final AlertDialog.Builder real;
        final PlainPopupCard c;
        ForwardBuilder(Context ctx, AlertDialog.Builder real, PlainPopupCard c) {
            super(ctx); this.real = real; this.c = c;
        }
        @Override public AlertDialog.Builder setPositiveButton(CharSequence t,
                DialogInterface.OnClickListener l) {
            real.setPositiveButton(UiText.t(t), l); return this;
        }
        @Override public AlertDialog.Builder setNegativeButton(CharSequence t,
                DialogInterface.OnClickListener l) {
            real.setNegativeButton(UiText.t(t), l); return this;
        }
        @Override public AlertDialog.Builder setNeutralButton(CharSequence t,
                DialogInterface.OnClickListener l) {
            real.setNeutralButton(UiText.t(t), l); return this;
        }
        @Override public AlertDialog.Builder setOnCancelListener(
                DialogInterface.OnCancelListener l) {
            real.setOnCancelListener(l); return this;
        }
        @Override public AlertDialog.Builder setOnDismissListener(
                DialogInterface.OnDismissListener l) {
            real.setOnDismissListener(l); return this;
        }
        @Override public AlertDialog.Builder setCancelable(boolean cancelable) {
            real.setCancelable(cancelable);
            // Hides the close control when the dialog is not cancelable, matching what the back
            // key allows.
            c.closeView.setVisibility(cancelable ? View.VISIBLE : View.GONE);
            return this;
        }
        @Override public AlertDialog create() {
            // Storing the dialog on the card lets its close control cancel it.
            AlertDialog d = real.create(); c.dialog = d; return d;
        }
        @Override public AlertDialog show() {
            AlertDialog d = create();
            if (!Fix439b.windowAlive(getContext())) return d;
            d.show();
            return d;
        }
    }
}
