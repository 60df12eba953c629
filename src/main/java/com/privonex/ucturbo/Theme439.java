/*
 * Decides whether dialogs and sheets get themed, and restyles them. The gate checks reject player
 * and embed screens; lines() also stops on private screens. The card factories return FeatureTheme
 * backgrounds. strip() swaps a sheet's tagged title row for a header band and grip. lines() adds
 * inset dividers to a showing AlertDialog's list and button panel. rowLine() and TopLine share the
 * color, height and inset helpers, so both kinds of line match.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

final class Theme439 {
    /**
     * popupApplies reads POPUP_TOOLS_THEME, sheetApplies reads SHEETS_TOOLS_THEME, and lines()
     * reads POPUP_DIVIDERS.
     */
    static final boolean POPUP_TOOLS_THEME = true;
    static final boolean POPUP_KEEP_HERO_TINT = true;
    static final boolean SHEETS_TOOLS_THEME = true;
    static final boolean SHEETS_KEEP_HERO_TINT = false;
    static final boolean AB_WINDOW_GUARD = true;
    static final boolean POPUP_DIVIDERS = true;

    /**
     * titleRow() only accepts a first-row TextView whose tag equals this string.
     */
    static final String TITLE_TAG = "rabex439SheetTitle";

    private Theme439() {
    }

    /**
     * Unwraps base contexts until it reaches an Activity or a plain context; for example, an
     * application context yields null.
     */
    static Activity activity(Context context) {
        Context cursor = context;
        while (cursor instanceof ContextWrapper && !(cursor instanceof Activity)) {
            cursor = ((ContextWrapper) cursor).getBaseContext();
        }
        return cursor instanceof Activity ? (Activity) cursor : null;
    }

    static boolean foreignScreen(Context context) {
        Activity a = activity(context);
        return a instanceof PlayerActivity || a instanceof YouTubeEmbedActivity;
    }

    static boolean privateScreen(Context context) {
        MainActivity a = PopupGlass.settingsActivity(context);
        // The isEmpty check comes first, so tab() is only called when a tab exists.
        return a != null && (a.privateWorldActive || (!a.tabs.isEmpty() && a.tab().incognito));
    }

    static boolean legacyFamily(int family) {
        return false;
    }

    static boolean popupApplies(Context context, int family) {
        return POPUP_TOOLS_THEME && !legacyFamily(family) && !foreignScreen(context);
    }

    static boolean sheetApplies(Context context, int family) {
        return SHEETS_TOOLS_THEME && !legacyFamily(family) && !foreignScreen(context);
    }

    static int family(int family) {
        // A negative family maps to 11; for example, -1 gives 11 and 4 stays 4.
        return family < 0 ? 11 : family;
    }

    static int sheetFamily(int family) {
        return 11;
    }

    static Drawable popupCard(Context context, int family) {
        int t = family(family);
        FeatureTheme.GlossCard card = new FeatureTheme.GlossCard(context, t);
        card.wash = true;
        card.pattern.lining = true;
        return card;
    }

    static Drawable sheetCard(Context context, int family) {
        int t = sheetFamily(family);
        // Family 11 uses the tools sheet. Other families get the popup sheet, with lining turned
        // on when it is a GlossCard.
        if (t == 11) return FeatureTheme.toolsSheet(context);
        Drawable sheet = FeatureTheme.popupSheet(context, t);
        if (sheet instanceof FeatureTheme.GlossCard) ((FeatureTheme.GlossCard) sheet).pattern.lining = true;
        return sheet;
    }

    /**
     * Accepts a vertical LinearLayout, or a ScrollView whose single child is one. Any other shape
     * returns null, which callers treat as nothing to strip.
     */
    static LinearLayout rows(View content) {
        View body = content;
        if (body instanceof ScrollView && ((ScrollView) body).getChildCount() == 1) {
            body = ((ScrollView) body).getChildAt(0);
        }
        return body instanceof LinearLayout && ((LinearLayout) body).getOrientation() == LinearLayout.VERTICAL
                ? (LinearLayout) body : null;
    }

    static TextView titleRow(View content) {
        LinearLayout rows = rows(content);
        if (rows == null || rows.getChildCount() == 0) return null;
        View first = rows.getChildAt(0);
        return first instanceof TextView && TITLE_TAG.equals(first.getTag()) ? (TextView) first : null;
    }

    static void stripWhenShown(final MainActivity a, final LinearLayout tabs, final View content,
            final int family) {
        // A one-element holder lets the listener remove itself from inside its own lambda.
        final ViewTreeObserver.OnPreDrawListener[] hook = new ViewTreeObserver.OnPreDrawListener[1];
        hook[0] = () -> {
            ViewTreeObserver vto = tabs.getViewTreeObserver();
            // The listener removes itself on the first pre-draw, so strip runs once. The isAlive
            // check avoids removing from a dead observer. Returning false when strip changed the
            // layout cancels that frame, so the next frame draws the new header instead of the old
            // title.
            if (vto.isAlive()) vto.removeOnPreDrawListener(hook[0]);
            return !strip(a, tabs, content, family);
        };
        tabs.getViewTreeObserver().addOnPreDrawListener(hook[0]);
    }

    static boolean strip(MainActivity a, LinearLayout tabs, View content, int family) {
        // The tag set below makes later calls return false without touching the layout.
        if (tabs.getTag() != null && "rabex439Strip".equals(tabs.getTag())) return false; // idempotent
        TextView title = titleRow(content);
        if (title == null) return false;
        LinearLayout rows = rows(content);
        CharSequence text = title.getText();
        // The title's text is kept before the row is removed and reused as the band's label and
        // content description.
        rows.removeView(title);
        tabs.setTag("rabex439Strip");
        // Zeroing only the top padding lets the band sit flush at the top while the bottom padding
        // stays.
        tabs.setPadding(0, 0, 0, tabs.getPaddingBottom());
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        // Reuses existing LinearLayout params, or else creates full-width, wrap-content params
        // (-1, -2).
        LinearLayout.LayoutParams body = lp instanceof LinearLayout.LayoutParams
                ? (LinearLayout.LayoutParams) lp : new LinearLayout.LayoutParams(-1, -2);
        body.leftMargin = a.dp(16);
        body.rightMargin = a.dp(16);
        content.setLayoutParams(body);
        View band = a.toolsBand(sheetFamily(family), text == null ? "" : text.toString());
        band.setContentDescription(text);
        if (band instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) band;
            // Each direct TextView child of the band becomes single-line with an end ellipsis and
            // 16 dp side padding, so a long title fits the 40 dp band.
            for (int i = 0; i < g.getChildCount(); i++) {
                if (g.getChildAt(i) instanceof TextView) {
                    TextView label = (TextView) g.getChildAt(i);
                    label.setSingleLine(true);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    label.setPadding(a.dp(16), 0, a.dp(16), 0);
                }
            }
        }
        // The band goes in at index 0 and the grip at index 1, so both sit above the existing
        // children.
        tabs.addView(band, 0, new LinearLayout.LayoutParams(-1, a.dp(40)));
        View grip = new View(a);
        grip.setBackground(a.round(a.dark() ? 0xff49708d : 0xffb7d5ed, 2));
        LinearLayout.LayoutParams gripLp = new LinearLayout.LayoutParams(a.dp(28), a.dp(3));
        gripLp.gravity = Gravity.CENTER;
        gripLp.topMargin = a.dp(6);
        gripLp.bottomMargin = a.dp(14);
        tabs.addView(grip, 1, gripLp);
        tabs.setClipToOutline(true);
        tabs.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                float radius = a.dp(20);
                // On API 30 and up, the radii array rounds only the top-left and top-right
                // corners; setPath is used from 33, setConvexPath before that. Below 30, the
                // rounded rect extends 20 dp past the bottom, so its lower corners fall outside
                // the view and only the top looks rounded.
                if (Build.VERSION.SDK_INT >= 30) {
                    Path p = new Path();
                    p.addRoundRect(0, 0, v.getWidth(), v.getHeight(), new float[] {
                                radius, radius, radius, radius, 0f, 0f, 0f, 0f
                            }, Path.Direction.CW);
                    if (Build.VERSION.SDK_INT >= 33) o.setPath(p);
                    else o.setConvexPath(p);
                } else o.setRoundRect(0, 0, v.getWidth(), v.getHeight() + a.dp(20), a.dp(20));
            }
        });
        return true;
    }

    static int lineColor(Context context) {
        return PopupGlass.dark(context) ? 0xff33404d : 0xffe5e8ec;
    }

    static int lineHeight(Context context) {
        // Never under 1 px; density 1 gives round(0.7) = 1, and density 3 gives round(2.1) = 2.
        return Math.max(1, Math.round(context.getResources().getDisplayMetrics().density * 0.7f));
    }

    static int lineInset(Context context) {
        return Math.round(context.getResources().getDisplayMetrics().density * 20f);
    }

    static Drawable rowLine(Context context) {
        return new InsetDrawable(new ColorDrawable(lineColor(context)),
                lineInset(context), 0, lineInset(context), 0);
    }

    static void lines(Context context, AlertDialog dialog) {
        // Runs only while the dialog is showing, when its list, buttons and panel exist.
        if (!POPUP_DIVIDERS || dialog == null || !dialog.isShowing() || dialog.getWindow() == null) return;
        if (privateScreen(context) || !popupApplies(context, FeatureTheme.heroFamily(context))) return;
        ListView list = dialog.getListView();
        // Dividers go only on lists that RabexAlertTheme.nativeAdapter accepts.
        if (list != null && RabexAlertTheme.nativeAdapter(list)) {
            list.setDivider(rowLine(context));
            list.setDividerHeight(lineHeight(context));
        }
        // The panel line is added only when a positive, negative or neutral button is visible with
        // non-empty text, so a dialog without buttons gets no line.
        boolean anyButton = false;
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && button.getText() != null
                    && button.getText().length() > 0) anyButton = true;
        }
        // Looks up the platform "buttonPanel" id by name; 0 means it was not found, and the lookup
        // is skipped.
        int id = context.getResources().getIdentifier("buttonPanel", "id", "android");
        View panel = id == 0 ? null : dialog.findViewById(id);
        if (panel != null && anyButton) {
            panel.setBackground(new TopLine(context));
        }
    }

    static boolean windowAlive(Context context) {
        Activity a = activity(context);
        // A context without an activity counts as alive. Otherwise the activity must be neither
        // finishing nor destroyed.
        return a == null || (!a.isFinishing() && !a.isDestroyed());
    }

    /**
     * Draws one line along the top of its bounds, inset on both sides; the rest stays transparent,
     * which is why getOpacity reports TRANSLUCENT.
     */
    static final class TopLine extends Drawable {
        final Paint paint = new Paint();
        final int height;
        final int inset;

        TopLine(Context context) {
            paint.setColor(lineColor(context));
            height = lineHeight(context);
            inset = lineInset(context);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect r = getBounds();
            canvas.drawRect(r.left + inset, r.top, r.right - inset, r.top + height, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    // A builder whose show() only creates the dialog and never displays it.
    static final class DeadBuilder extends AlertDialog.Builder {
        DeadBuilder(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public AlertDialog show() {
            // create() builds the dialog from the builder's settings without showing it; the
            // caller shows the returned dialog when needed.
            return create();
        }
    }
}
