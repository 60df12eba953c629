/*
 * Shows the browser's tabs as a vertically scrolling stack of overlapping cards that spring with
 * scroll speed, can be swiped sideways to close, tapped to open and long-pressed for a menu. The
 * constructor builds one card view per tab through add(), and onMeasure and layoutCards give every
 * card the same size and resting spot. Each visible position, scale and fade is then set by
 * frame(), which kick() schedules on the animation clock and which keeps re-posting itself while
 * any card, spring or scroll velocity is still moving. Touch handlers change only the per-card
 * Card state and call kick(). A close is finished only inside frame(), which removes the view and
 * reports through Actions; dispose() ends the loop and flushes closes that are still in flight.
 */
package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/** Tab switcher: a scrolling stack of tab cards with spring motion. */
final class RabexSmoothTabs extends ScrollView {

    /**
     * Callbacks to the host: open on a tap, close once a card's exit animation ends (or during
     * dispose), menu on a long press, and count with the number of non-leaving cards after closes.
     */
    interface Actions {
        void open(MainActivity.Tab tab);
        void close(MainActivity.Tab tab);
        void menu(MainActivity.Tab tab);
        void count(int n);
    }

    /** Card background: 24dp top / 20dp bottom corners, a tinted base, the
     * hero image in the 36dp header band and an accent ring on the current card. */
    final class HeroShell extends Drawable {
        /**
         * Shared by the base fill and the hero bitmap; the hero pass changes its filter and alpha
         * and resets them so the next base fill is drawn plain and opaque.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path clip = new Path();
        final RectF box = new RectF();
        /**
         * Eight values, as x/y pairs for the top-left, top-right, bottom-right and bottom-left
         * corners in the order Path.addRoundRect reads them, so the first four get the top radius
         * and the last four the bottom radius.
         */
        final float[] radii = new float[8];
        boolean current;

        /**
         * Clips to the rounded path, fills the theme base, draws the hero in the header band and
         * the ring, then restores the canvas so the clip does not reach the card's child views.
         */
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float top = dp(24), bottom = dp(20);
            radii[0] = radii[1] = radii[2] = radii[3] = top;
            radii[4] = radii[5] = radii[6] = radii[7] = bottom;
            box.set(bounds);
            clip.rewind();
            clip.addRoundRect(box, radii, Path.Direction.CW);
            int saved = canvas.save();
            canvas.clipPath(clip);
            paint.setColor(activity.dark() ? 0xff244d63 : 0xff90bcd2);
            canvas.drawRect(bounds, paint);
            if (hero != null) {
                int ds = canvas.save();
                // The bitmap is scaled to the whole card, but this clip lets only its top 36dp
                // slice show behind the header row.
                canvas.clipRect(bounds.left, bounds.top, bounds.right,
                        bounds.top + dp(36));
                paint.setColorFilter(HERO_SAT);
                paint.setAlpha(185); // about 72% opacity
                canvas.drawBitmap(hero, null, bounds, paint);
                paint.setColorFilter(null);
                paint.setAlpha(255);
                canvas.restoreToCount(ds);
            }
            if (current) {
                float inset = dp(2.5f);
                ring.setStyle(Paint.Style.STROKE);
                // The stroke is 5dp centred on the path, and the clip cuts away the outer half,
                // leaving a 2.5dp ring inside the edge.
                ring.setStrokeWidth(inset * 2f); // clipped, so only the inner half shows
                ring.setColor(FeatureTheme.readableAccent(activity, 0x0c));
                canvas.drawPath(clip, ring);
            }
            canvas.restoreToCount(saved);
        }
        @Override public void setAlpha(int a) { paint.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        /**
         * Supplies the card view's outline, which its setClipToOutline and elevation use; one 24dp
         * radius is set for all four corners.
         */
        @Override public void getOutline(Outline outline) {
            outline.setRoundRect(getBounds(), dp(24));
        }
    }

    /** Saturation boost (1.24) for the hero image. */
    static final ColorMatrixColorFilter HERO_SAT;
    static {
        // A saturation above 1 pushes colours away from grey; the one static filter is shared by
        // every HeroShell.
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(1.24f);
        HERO_SAT = new ColorMatrixColorFilter(m);
    }

    final MainActivity activity;
    final Actions actions;
    /**
     * Holds every card view at the same layout position; where a card appears comes only from the
     * translation that frame() sets.
     */
    final FrameLayout space;
    /**
     * Kept in stack order: frame() gives each non-leaving card a target slot by its rank in this
     * list, and togglePin re-sorts it.
     */
    final ArrayList<Card> cards = new ArrayList<>();
    /**
     * A single Runnable instance so that removeCallbacks(tick) can cancel the frame already
     * posted.
     */
    final Runnable tick = this::frame;
    /**
     * Read once; when false, slot easing, springs and drag spring-back jump straight to their
     * targets, and a close finishes in one frame.
     */
    final boolean motion;
    /**
     * Stays null if the asset is missing or fails to decode, and HeroShell then skips the header
     * image.
     */
    Bitmap hero;

    /**
     * Zero until onMeasure sees a real width; layoutCards and frame() return early while cardW or
     * cardH is zero.
     */
    int cardW, cardH, step;
    boolean laid;
    /**
     * True while a tick is posted, so kick() does not queue a second loop.
     */
    boolean running;
    boolean disposed;
    /**
     * nanoTime of the previous frame; 0 tells frame() to use a nominal 1/60 s step.
     */
    long last;
    float lastScroll;
    /**
     * Smoothed scroll speed in px/s, which drives the springs and the scale bump.
     */
    float velocity;

    RabexSmoothTabs(MainActivity activity, ArrayList<MainActivity.Tab> tabs,
            Actions actions) {
        super(activity);
        this.activity = activity;
        this.actions = actions;
        motion = RabexMotion.enabled(activity);
        // The file suffix is 1 in dark theme and 0 otherwise; any failure to open or decode is
        // swallowed and leaves hero null.
        try (InputStream s = activity.getAssets().open("hero/hero-12-"
                + (activity.dark() ? 1 : 0) + ".png")) {
            hero = BitmapFactory.decodeStream(s);
        } catch (Exception ignored) {}
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setClipToPadding(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        // space must exist before the loop below, because add() attaches each card to it.
        space = new FrameLayout(activity);
        space.setClipChildren(false);
        addView(space, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each card's starting slot is its index, so on the first frame every card is already at
        // its target.
        for (MainActivity.Tab tab : tabs) add(tab);
    }

    /**
     * Math.max is applied last, so min wins when min exceeds max; for example clamp(5, 0, 1) gives
     * 1.
     */
    float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }

    int dp(float v) { return activity.dp(v); }

    /**
     * A two-stop vertical gradient; passing the same colour twice, as the preview background does,
     * gives a flat fill.
     */
    GradientDrawable shape(int top, int bottom, int radius, boolean stroke) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bottom});
        d.setCornerRadius(dp(radius));
        if (stroke) d.setStroke(dp(1), activity.dark() ? 0xff708aa5 : 0xbfffffff);
        return d;
    }

    Drawable cardShape() { return cardShape(false); }

    /** A fresh card background; the current card gets the accent ring. */
    Drawable cardShape(boolean current) {
        HeroShell s = new HeroShell();
        s.current = current;
        return s;
    }

    /** An empty URL reads Home; otherwise the title, falling back to the host. */
    static String cardTitle(String url, String title, String host) {
        // The url must be non-null. For example, url "" gives "Home", and a url with a null or
        // empty title gives the host.
        if (url.isEmpty()) return "Home";
        return title == null || title.isEmpty() ? host : title;
    }

    String cardTitle(MainActivity.Tab tab) {
        // While the home screen shows for this tab, an entry from Home450Keep with a URL supplies
        // the title instead of the tab's own url and title.
        Home450Keep.Kept kept = Home450Keep.homeShowing(tab)
                ? Home450Keep.kept(tab) : null;
        if (kept != null && kept.url != null)
            return cardTitle(kept.url, kept.title, activity.hostOf(kept.url));
        return cardTitle(tab.url, tab.title,
                tab.url.isEmpty() ? "" : activity.hostOf(tab.url));
    }

    LinearLayout.LayoutParams siteTileLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(18), dp(18));
        lp.rightMargin = dp(7);
        return lp;
    }

    /** The 18dp site tile: a glyph or lettermark, with a cached site icon
     * bound over the lettermark when available. */
    FrameLayout siteTile(MainActivity.Tab tab) {
        int acc = FeatureTheme.readableAccent(activity, 0x0c);
        FrameLayout tile = new FrameLayout(activity);
        GradientDrawable chip = new GradientDrawable();
        chip.setColor(tab.incognito ? 0xff5b4b9a
                : activity.dark() ? 0x40ffffff : 0xccffffff);
        chip.setCornerRadius(dp(6));
        tile.setBackground(chip);
        // Clips children to the chip's 6dp rounded outline, so an icon bound over the lettermark
        // gets the same corners.
        tile.setClipToOutline(true);
        String host = tab.url.isEmpty() ? "" : LinkSheet436.host(tab.url);
        if (tab.incognito) {
            IconView g = new IconView(activity, "incog", 0xffffffff).stroke(2f);
            g.setPadding(dp(2), dp(2), dp(2), dp(2));
            tile.addView(g, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } else if (tab.url.isEmpty()) {
            IconView g = new IconView(activity, "home", acc).stroke(2f);
            g.setPadding(dp(2), dp(2), dp(2), dp(2));
            tile.addView(g, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            TextView letter = activity.tv(LinkSheet436.letter(host), 10.5f, acc);
            letter.setTypeface(Typeface.DEFAULT_BOLD);
            letter.setGravity(Gravity.CENTER);
            letter.setTag("rabexKeepInk");
            tile.addView(letter, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Any Throwable from the icon cache is ignored, so the tile falls back to the
            // lettermark.
            try { activity.icons().bindCached(tile, tab.url, 2f); }
            catch (Throwable ignored) {}
        }
        // The tile is kept out of accessibility; the card's own content description carries the
        // title.
        tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return tile;
    }

    /**
     * Builds a card: a grabber line, a 34dp header row (site tile, title, optional Current pill,
     * pin and close), the preview 36dp down, and a shade on top. It then makes the Card record,
     * wires the click, pin, close and touch handling, and attaches the view with a 1x1 placeholder
     * size that layoutCards replaces.
     */
    void add(MainActivity.Tab tab) {
        boolean current = tab == activity.tab();
        FrameLayout card = new FrameLayout(activity);
        card.setBackground(cardShape(current));
        card.setClipToOutline(true);
        card.setElevation(dp(3));

        View grabber = new View(activity);
        grabber.setBackgroundColor(activity.dark() ? 0x22ffffff : 0x33ffffff);
        FrameLayout.LayoutParams grabberLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
        grabberLp.leftMargin = grabberLp.rightMargin = dp(40);
        grabberLp.topMargin = dp(7);
        card.addView(grabber, grabberLp);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), 0, dp(6), 0);
        top.setPadding(dp(12), 0, dp(6), 0);
        top.addView(siteTile(tab), siteTileLp());
        TextView title = activity.tv(cardTitle(tab), 14, activity.cText());
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (current) {
            TextView label = activity.tv("Current", 10.5f, 0xffffffff);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setPadding(dp(7), dp(1), dp(7), dp(1));
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(FeatureTheme.readableAccent(activity, 0x0c));
            pill.setCornerRadius(dp(9));
            label.setBackground(pill);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelLp.leftMargin = dp(6);
            top.addView(label, labelLp);
        }
        IconView pin = new IconView(activity, "pin", activity.cSub()).stroke(1.9f);
        pin.setPadding(dp(8), dp(8), dp(8), dp(8));
        top.addView(pin, new LinearLayout.LayoutParams(dp(32), dp(32)));
        IconView close = new IconView(activity, "close", activity.cSub()).stroke(1.7f);
        top.addView(close, new LinearLayout.LayoutParams(dp(32), dp(32)));
        card.addView(top, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(34), Gravity.TOP));

        // the preview clips itself to 12dp rounded corners
        ImageView image = new ImageView(activity) {
            final Path innerClip = new Path();
            @Override public void draw(android.graphics.Canvas canvas) {
                innerClip.rewind();
                innerClip.addRoundRect(0, 0, getWidth(), getHeight(),
                        dp(12), dp(12), Path.Direction.CW);
                int saved = canvas.save();
                canvas.clipPath(innerClip);
                super.draw(canvas);
                canvas.restoreToCount(saved);
            }
        };
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(shape(activity.cBg(), activity.cBg(), 12, false));
        image.setClipToOutline(true);
        image.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(12));
            }
        });
        // Private tabs show no capture at all, only a dark fill with a spoken description.
        if (tab.incognito) {
            image.setImageDrawable(null);
            image.setContentDescription(UiText.t("Private tab preview hidden"));
            image.setBackgroundColor(0xff211b3a);
        } else {
            // A tab with an empty URL uses the activity's home thumbnail; otherwise a stored
            // snapshot is looked up, and null leaves an empty preview with a description.
            Bitmap capture = tab.url.isEmpty() ? activity.homeThumb
                    : RabexSnapshots.get(tab);
            if (capture != null) image.setImageBitmap(capture);
            else image.setContentDescription(UiText.t("Page preview unavailable"));
        }
        FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageLp.leftMargin = imageLp.rightMargin = dp(10);
        // 36dp clears the 34dp header row and lines up with the hero band drawn by HeroShell.
        imageLp.topMargin = dp(36);
        imageLp.bottomMargin = dp(10);
        card.addView(image, imageLp);

        View shade = new View(activity);
        shade.setBackgroundColor(activity.cBg());
        shade.setAlpha(0f);
        shade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        shade.setClickable(false);
        card.addView(shade, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The slot equals the current card count, so a new card sits at the end of the stack.
        Card record = new Card(tab, card, image, shade, cards.size());
        cards.add(record);
        // Spoken label in the form "Active tab: pinned, Title"; togglePin rebuilds it in the same
        // format.
        card.setContentDescription((current
                ? UiText.t("Active tab: ") : UiText.t("Tab: "))
                + (tab.pinned ? UiText.t("pinned, ") : "") + title.getText());
        card.setSelected(tab == activity.tab());
        card.setFocusable(true);
        close.setContentDescription(UiText.t("Close tab"));
        // Goes through remove(record), so the card leaves toward the side of its last drag offset.
        close.setOnClickListener(view -> {
            TabFeel452.close(view);
            remove(record);
        });
        record.pinButton = pin;
        paintPin(record);
        pin.setOnClickListener(view -> {
            RabexHaptics.tick(view);
            togglePin(record);
        });
        card.setOnClickListener(view -> {
            // Ignored while the card is leaving, so tapping during the exit animation cannot open
            // a closing tab.
            if (!record.leaving) {
                RabexHaptics.tick(view);
                actions.open(tab);
            }
        });
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // Array holders let the lambdas below change this per-gesture state: touch keeps the raw
        // down point, and used marks a gesture that already moved or showed the menu, which must
        // not also click.
        float[] touch = new float[2];
        boolean[] used = {false};
        // Posted on ACTION_DOWN and removed once the finger moves past the slop, lifts or cancels;
        // used makes the menu open at most once per gesture.
        record.hold = () -> {
            if (!used[0] && !record.leaving) {
                used[0] = true;
                actions.menu(tab);
            }
        };
        // horizontal fling tracking
        float[] vel = new float[3]; // vx, lastRawX
        long[] lastTime = new long[1]; // lastEventTime
        // Returns true for handled events so the card receives the whole gesture; the click is
        // fired by hand on ACTION_UP.
        card.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touch[0] = e.getRawX();
                    touch[1] = e.getRawY();
                    used[0] = false;
                    record.dragging = false;
                    vel[0] = 0f;
                    vel[1] = e.getRawX();
                    lastTime[0] = e.getEventTime();
                    view.postDelayed(record.hold,
                            ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    long dt = e.getEventTime() - lastTime[0];
                    if (dt > 0) {
                        // Speed in px/s from the raw-x change over milliseconds; for example, 12px
                        // in 8ms gives 1500 px/s. The first sample is taken as it is, and later
                        // ones are blended 60% new to 40% old.
                        float vx = (e.getRawX() - vel[1]) * 1000f / dt;
                        vel[0] = vel[0] == 0f ? vx : 0.6f * vx + 0.4f * vel[0];
                    }
                    vel[1] = e.getRawX();
                    lastTime[0] = e.getEventTime();
                    float dx = e.getRawX() - touch[0];
                    float dy = e.getRawY() - touch[1];
                    // Moving past the slop radius cancels the pending long press and rules out a
                    // tap.
                    if (dx * dx + dy * dy > slop * slop) {
                        used[0] = true;
                        view.removeCallbacks(record.hold);
                    }
                    // A sideways drag starts only when dx passes the slop and beats 1.2 times dy;
                    // with dx 30 and dy 20 it starts (30 > 24), but with dy 26 it does not (30 <
                    // 31.2). The parent ScrollView is then kept from intercepting the gesture.
                    if (!record.dragging && Math.abs(dx) > slop
                            && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                        record.dragging = true;
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (record.dragging) {
                        record.dragX = dx;
                        TabFeel452.drag(view, dx, cardW);
                        // Nothing in this handler moves the view; kick() lets frame() apply the
                        // new dragX.
                        kick();
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    view.removeCallbacks(record.hold);
                    TabFeel452.up(view);
                    float udx = e.getRawX() - touch[0];
                    float udy = e.getRawY() - touch[1];
                    if (udx * udx + udy * udy > slop * slop) used[0] = true;
                    if (e.getEventTime() - lastTime[0] > 80) vel[0] = 0f; // stale = held+still
                    // Only a drag is judged, from the offset, the release velocity, the card width
                    // and a 700dp threshold; a non-zero result is the side to close toward.
                    int dir = record.dragging ? Logic437.swipeDecision(
                            record.dragX, vel[0], cardW, dp(700)) : 0;
                    // A pinned tab is not closed: dragX stays as it was, and with dragging cleared
                    // frame() springs it back, while the toast offers to unpin.
                    if (dir != 0 && record.tab.pinned) {
                        record.dragging = false;
                        RabexHaptics.tick(view);
                        kick();
                        RabexToast.show(activity, "Pinned tab \u00b7 unpin to close",
                                0, "Unpin",
                                () -> togglePin(record));
                    } else if (dir != 0) {
                        record.dragging = false;
                        RabexHaptics.tick(view);
                        // The release velocity goes along so the exit duration and path can follow
                        // the fling.
                        remove(record, dir, vel[0]);
                    } else {
                        // A short or slow drag is released in place: frame() springs dragX back
                        // with motion, and it snaps to 0 without it. A tap clicks only if the
                        // gesture never moved past the slop and showed no menu.
                        if (record.dragging) RabexHaptics.tick(view);
                        record.dragging = false;
                        if (!motion) record.dragX = 0;
                        if (!used[0]) view.performClick();
                        kick();
                    }
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                // A cancel or a second finger ends the gesture like a release that never clicks or
                // closes.
                case MotionEvent.ACTION_POINTER_DOWN:
                    view.removeCallbacks(record.hold);
                    TabFeel452.up(view);
                    used[0] = true;
                    if (record.dragging) RabexHaptics.tick(view);
                    record.dragging = false;
                    if (!motion) record.dragX = 0;
                    kick();
                    return true;
            }
            return false;
        });
        space.addView(card, new FrameLayout.LayoutParams(1, 1));
    }

    /** Closes a card with no release velocity, toward the side it was dragged. */
    void remove(Card record) {
        // A dragX of 0 counts as positive, so a close from the button leaves to the right.
        remove(record, record.dragX < 0 ? -1 : 1, 0f);
    }

    /**
     * A second call on a card that is already leaving does nothing. It stores the start offset,
     * direction, duration and velocity that Logic437 needs to plot the exit; the width is at least
     * 1 so it is never zero. The card stops counting as active at once, so on the next frame the
     * cards below start easing up, and frame() removes the card when leave reaches 1.
     */
    void remove(Card record, int dir, float devVx) {
        if (record.leaving) return;
        record.leaveFrom = record.dragX;
        record.leaveDir = dir < 0 ? -1 : 1;
        record.leaveSecs = Logic437.leaveSeconds(record.leaveFrom,
                record.leaveDir, devVx, Math.max(1, getWidth()));
        record.leaveV = devVx;
        record.leaving = true;
        record.dragging = false;
        record.leave = 0f;
        TabFeel452.deckClose();
        kick();
    }

    /** Pin state reads on the affordance, not just contentDescription. */
    void paintPin(Card record) {
        if (record.pinButton == null) return;
        boolean pinned = record.tab.pinned;
        record.pinButton.set("pin", pinned
                ? FeatureTheme.readableAccent(activity, 0x0c) : activity.cSub());
        record.pinButton.setAlpha(pinned ? 1f : 0.7f);
        record.pinButton.setContentDescription(
                UiText.t(pinned ? "Unpin tab" : "Pin tab"));
        record.pinButton.setSelected(pinned);
    }

    /** Toggles the pin, re-sorts the cards in tab order and confirms with a toast. */
    void togglePin(Card record) {
        // Cards that are already leaving, or whose tab the activity no longer lists, are left
        // alone.
        if (record.leaving || !activity.tabs.contains(record.tab)) return;
        boolean pinned = activity.togglePin437(record.tab);
        paintPin(record);
        record.view.setContentDescription((record.tab == activity.tab()
                ? UiText.t("Active tab: ") : UiText.t("Tab: "))
                + (pinned ? UiText.t("pinned, ") : "") + cardTitle(record.tab));
        // re-stack in tabs order with the selected tab last; slot animates along
        MainActivity.Tab selected = activity.tab();
        // The selected tab gets MAX_VALUE so it sorts last, and the rest follow their index in
        // activity.tabs. slot values are left alone, so frame() eases each card from its old
        // position to its new rank.
        Collections.sort(cards, (a, b) -> Integer.compare(
                a.tab == selected ? Integer.MAX_VALUE : activity.tabs.indexOf(a.tab),
                b.tab == selected ? Integer.MAX_VALUE : activity.tabs.indexOf(b.tab)));
        kick();
        RabexToast.show(activity, pinned ? "Pinned \u00b7 stays when you close all"
                : "Unpinned", 0);
    }

    /**
     * Counts the cards that are not leaving; frame() uses it for spring depth and the close path
     * for the reported count.
     */
    int activeCount() {
        int count = 0;
        for (Card card : cards) if (!card.leaving) count++;
        return count;
    }

    /**
     * Sizes come from the width alone; for example, width 1080 gives cardW 1015, cardH max(94dp,
     * 650) and step max(48dp, 299). layoutCards runs before super.onMeasure so the new content
     * height counts in this pass.
     */
    @Override protected void onMeasure(int wSpec, int hSpec) {
        int width = MeasureSpec.getSize(wSpec), height = MeasureSpec.getSize(hSpec);
        if (width > 0) {
            cardW = Math.max(1, Math.round(width * 0.94f));
            cardH = Math.max(dp(94), Math.round(cardW * 0.64f));
            step = Math.max(dp(48), Math.round(cardH * 0.46f));
            layoutCards(width, height);
        }
        super.onMeasure(wSpec, hSpec);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (!laid && width > 0 && height > 0) {
            laid = true;
            post(() -> {
                // Puts the last card's top a third of the way down; for example, with 5 cards,
                // step 299 and height 1800 it scrolls to 1196 - 600 = 596. It is posted so it runs
                // after layout has given space its full height.
                scrollTo(0, Math.max(0, (cards.size() - 1) * step - getHeight() / 3));
                lastScroll = getScrollY();
                kick();
            });
        } else kick();
    }

    void layoutCards() { layoutCards(getWidth(), getHeight()); }

    /**
     * Content height is (n - 1) steps plus one card plus 18dp, and never less than the viewport;
     * with 5 cards, step 299 and cardH 650 that is 1846px plus 18dp. Every card gets the same
     * centred margins 4dp from the top, and layout params are set only when they change, to avoid
     * repeated layout requests.
     */
    void layoutCards(int viewportWidth, int viewportHeight) {
        if (cardW <= 0) return;
        int contentHeight = Math.max(viewportHeight,
                Math.max(0, cards.size() - 1) * step + cardH + dp(18));
        space.setMinimumHeight(contentHeight);
        ViewGroup.LayoutParams spaceLp = space.getLayoutParams();
        if (spaceLp.height != contentHeight) {
            spaceLp.height = contentHeight;
            space.setLayoutParams(spaceLp);
        }
        for (Card card : cards) {
            ViewGroup.LayoutParams rawLp = card.view.getLayoutParams();
            FrameLayout.LayoutParams lp = rawLp instanceof FrameLayout.LayoutParams
                    ? (FrameLayout.LayoutParams) rawLp
                    : new FrameLayout.LayoutParams(cardW, cardH);
            int left = (viewportWidth - cardW) / 2;
            int top = dp(4);
            if (lp.width != cardW || lp.height != cardH || lp.leftMargin != left
                    || lp.topMargin != top) {
                lp.width = cardW;
                lp.height = cardH;
                lp.leftMargin = left;
                lp.topMargin = top;
                card.view.setLayoutParams(lp);
            }
            // Pivot at the top centre, so the scale set in frame() shrinks cards toward their top
            // edge.
            card.view.setPivotX(cardW / 2f);
            card.view.setPivotY(0);
        }
    }

    @Override protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // Any scroll restarts the loop so the springs react to the new speed.
        kick();
    }

    void kick() {
        if (!disposed && !running && isAttachedToWindow()) {
            running = true;
            // Clearing last and lastScroll makes the first frame use a nominal step and measure
            // scroll speed from the current position.
            last = 0L;
            lastScroll = getScrollY();
            postOnAnimation(tick);
        }
    }

    /**
     * Each frame takes dt, updates the smoothed scroll speed, moves each card's leave progress or
     * slot, runs its springs, applies its transform, removes finished cards, and then posts again
     * or stops.
     */
    void frame() {
        if (disposed) { running = false; return; }
        int viewport = getHeight();
        if (cardH <= 0 || viewport <= 0) { running = false; return; }
        if (!isAttachedToWindow()) {
            // re-kicked from onAttachedToWindow; never spin while detached
            running = false;
            return;
        }
        long nanos = System.nanoTime();
        // The step is kept between 1ms and 50ms, so a 200ms stall counts as 0.05 s and cannot blow
        // up the springs.
        float dt = last == 0L ? 1f / 60f : clamp((nanos - last) / 1_000_000_000f, 1f / 1000f, 0.05f);
        last = nanos;
        float scroll = getScrollY();
        float sampleVelocity = (scroll - lastScroll) / dt;
        lastScroll = scroll;
        // Exponential smoothing with a 70ms time constant; at 1/60 s each frame moves about 21%
        // toward the sampled speed.
        velocity += (sampleVelocity - velocity)
                * (1f - (float) Math.exp(-dt / 0.07f));
        // Snapping below 2 px/s lets velocity reach exactly zero so the loop can stop.
        if (Math.abs(velocity) < 2f && Math.abs(sampleVelocity) < 2f) velocity = 0f;
        float stretch = clamp(velocity, -dp(4000), dp(4000));
        int active = activeCount();
        boolean unsettled = false;
        int slot = 0;
        ArrayList<Card> closed = new ArrayList<>();
        for (Card card : cards) {
            if (card.leaving) {
                // Progress grows by dt/leaveSecs, with leaveSecs at least 0.05; at 0.23 s and
                // 60fps that is about 0.072 per frame, about 14 frames.
                card.leave = motion ? Math.min(1f,
                        card.leave + dt / Math.max(0.05f, card.leaveSecs)) : 1f;
                unsettled |= card.leave < 1f;
                if (card.leave >= 1f) {
                    closed.add(card);
                    // Finished cards get no transform and are removed after the loop, since the
                    // list cannot change during the for-each.
                    continue;
                }
            } else {
                // The target is the rank among non-leaving cards; a leaving card keeps its slot,
                // so the cards after it ease up by one.
                float target = slot;
                slot++;
                float slotError = target - card.slot;
                // Eases with an 85ms time constant and snaps once within 0.002 of a slot, so the
                // loop can settle.
                if (!motion || Math.abs(slotError) < 0.002f) card.slot = target;
                else {
                    card.slot += slotError
                            * (1f - (float) Math.exp(-dt / 0.085f));
                    unsettled = true;
                }
            }
            // The card's offset from the viewport top before the stack is compressed.
            float natural = card.slot * step - scroll;
            float seen = clamp(natural / Math.max(1f, viewport * 0.6f), 0f, 1f);
            // seen goes from 0 at the top to 1 at 60% of the viewport height and is smoothstepped;
            // with a 1800px viewport, natural 540 gives 0.5, which smoothstep leaves at 0.5.
            seen = seen * seen * (3f - 2f * seen);
            // Cards near the top are drawn at 66% of their offset, rising to 100% once fully seen;
            // natural 540 with seen 0.5 gives a factor of 0.83, or 448px.
            float reveal = (0.66f + 0.34f * seen) * natural;
            if (!motion) {
                // without motion there is no springing
                card.springVelocity = card.springOffset = 0f;
                card.scaleBumpVelocity = card.scaleBump = 0f;
            } else {
            // damped spring fed by scroll velocity; stiffness falls with stack depth
            float depth = clamp(
                    (card.leaving ? card.slot : Math.max(0, slot - 1))
                            / Math.max(1, active - 1), 0f, 1f);
            // Stiffness falls from 300 to 170 with depth; damping of 1.05·sqrt(k) is about half
            // the critical value for unit mass, so the springs overshoot a little.
            float springK = 300f - 130f * depth;
            float springC = 1.05f * (float) Math.sqrt(springK);
            // The spring target is 0.018 s of scroll travel, weighted from 30% to 100% by depth;
            // 2000 px/s at depth 1 gives 36px.
            float feed = 0.018f * stretch * (0.3f + 0.7f * depth);
            // Sub-steps of at most 8ms keep the explicit integration steady; a 0.05 s frame runs 7
            // of them.
            int subSteps = Math.max(1, (int) Math.ceil(dt / 0.008));
            float h = dt / subSteps;
            for (int sub = 0; sub < subSteps; sub++) {
                card.springVelocity += h * (springK * (feed - card.springOffset)
                        - springC * card.springVelocity);
                card.springOffset += h * card.springVelocity;
                // scale bump grows with scroll speed, strongest near the top
                float padBump = Math.min(Math.abs(stretch) / dp(6000), 0.055f) * (1f - seen);
                card.scaleBumpVelocity += h * (260f * (padBump - card.scaleBump)
                        - 17f * card.scaleBumpVelocity);
                card.scaleBump += h * card.scaleBumpVelocity;
            }
            // The loop keeps running until every spring and bump is under these small thresholds.
            unsettled |= Math.abs(card.springOffset) > 0.04f
                    || Math.abs(card.springVelocity) > 0.4f
                    || Math.abs(card.scaleBump) > 0.0004f
                    || Math.abs(card.scaleBumpVelocity) > 0.004f;
            }
            // Scale goes from 0.86 at the top to 1 once seen, plus the spring bump.
            float scale = 0.86f + 0.14f * seen + card.scaleBump;
            float alpha = 1f - card.leave;
            FrameLayout view = card.view;
            // a released card springs back to its resting position
            if (!card.leaving && !card.dragging && card.dragX != 0f) {
                card.dragX = motion ? Logic437.springBack(card.dragX, dt) : 0f;
                unsettled |= card.dragX != 0f;
            }
            // A leaving card follows the exit path from Logic437; any other card follows its drag
            // offset.
            float tx = card.leaving
                    ? Logic437.leaveX(card.leaveFrom, card.leaveDir,
                    card.leave, getWidth(), card.leaveV, card.leaveSecs)
                    : card.dragX;
            // Every card has the same layout top, so this translation places it by slot, adds the
            // spring offset, and pulls it up by the compression from reveal.
            float ty = card.slot * step + card.springOffset + (reveal - natural);
            // Each property is set only when it changes, so still cards cause no redraw.
            if (view.getTranslationX() != tx) view.setTranslationX(tx);
            if (view.getTranslationY() != ty) view.setTranslationY(ty);
            if (view.getScaleX() != scale) view.setScaleX(scale);
            if (view.getScaleY() != scale) view.setScaleY(scale);
            if (view.getAlpha() != alpha) view.setAlpha(alpha);
            // the shade stays fully transparent
            if (card.shade.getAlpha() != 0f) card.shade.setAlpha(0f);
            // Cards far below the viewport, far above it or faded out are made invisible so they
            // are not drawn.
            int visibility = natural > viewport + cardH
                    || cardH + natural + Math.abs(card.springOffset) <= -cardH || alpha <= 0.001f
                    ? View.INVISIBLE : View.VISIBLE;
            if (view.getVisibility() != visibility) view.setVisibility(visibility);
        }
        for (Card card : closed) {
            // The pending long press is cancelled before the view leaves space; then the tab is
            // reported closed.
            if (card.hold != null) card.view.removeCallbacks(card.hold);
            space.removeView(card.view);
            cards.remove(card);
            actions.close(card.tab);
        }
        // After closes the host gets the new count, and the content height shrinks to match.
        if (!closed.isEmpty()) {
            actions.count(activeCount());
            layoutCards();
        }
        if (unsettled || velocity != 0f || !closed.isEmpty()) {
            postOnAnimation(tick);
        } else {
            // Clearing last makes the next kick() start with a nominal step.
            running = false;
            last = 0L;
        }
    }

    /** One-shot teardown: stops the frame loop, cancels pending long presses,
     * finishes closes already in motion and releases the previews. */
    void dispose() {
        if (disposed) return;
        disposed = true;
        removeCallbacks(tick);
        running = false;
        for (Card card : new ArrayList<>(cards)) {
            if (card.hold != null) card.view.removeCallbacks(card.hold);
            if (card.leaving && activity.tabs.contains(card.tab))
                actions.close(card.tab); // never lose user intent mid-motion
            card.preview.setImageDrawable(null);
        }
        cards.clear();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // kick() checks disposed, so a disposed switcher does not restart when attached again.
        kick(); // resume the frame loop
    }

    @Override protected void onDetachedFromWindow() {
        // Cancelling tick and clearing running lets onAttachedToWindow restart the loop through
        // kick().
        removeCallbacks(tick);
        running = false;
        for (Card card : cards) {
            if (card.hold != null) card.view.removeCallbacks(card.hold);
            card.view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Per-card state shared by the touch handler, remove() and frame(); each card's view, preview
     * and tab stay fixed for its lifetime.
     */
    final class Card {
        final MainActivity.Tab tab;
        final FrameLayout view;
        final ImageView preview;
        final View shade;
        IconView pinButton;
        Runnable hold;
        /**
         * Current position in steps; frame() eases it toward the card's rank, so it can be
         * fractional during re-stacking.
         */
        float slot;
        float dragX;
        boolean dragging;
        boolean leaving;
        /**
         * Exit progress from 0 to 1, which also drives the fade; at 1 the card is removed.
         */
        float leave;
        float leaveFrom;
        /**
         * The default lasts only until remove() sets a duration from Logic437.
         */
        float leaveSecs = 0.23f;
        int leaveDir = 1;
        float leaveV; // release velocity, px/s
        /**
         * Spring displacement in px added to the card's translationY; springVelocity is its rate
         * in px/s.
         */
        float springOffset;
        float springVelocity;
        /**
         * Extra scale from fast scrolling, added to the card's scale in frame() and damped back to
         * 0 there.
         */
        float scaleBump;
        float scaleBumpVelocity;

        Card(MainActivity.Tab tab, FrameLayout view, ImageView preview, View shade, int slot) {
            this.tab = tab;
            this.view = view;
            this.preview = preview;
            this.shade = shade;
            this.slot = slot;
        }
    }
}
