/*
 * A settings switch that swaps the framework's track and thumb for its own drawables and colours
 * them from an accent. The constructor clears the inherited tints through super, and the
 * overridden tint setters then ignore every later call. An accent passed as zero means automatic:
 * a blue default is used until attach, when it is replaced with the theme's readable accent. A
 * counter marks setChecked calls made during a touch-up or toggle, so the haptic fires only for
 * user flips. When motion is disabled, state changes snap instead of animating.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.Switch;

/**
 * The grouped-setting switch.
 *
 * <p>It paints its own track and thumb drawables in the accent colour;
 * every framework tint is nulled and later tint calls are ignored.</p>
 */
class RabexSwitch extends Switch {
    /**
     * The drawables are inner classes, so they read density and accent from this switch each time
     * they draw.
     */
    final Track track;
    final Thumb thumb;
    /**
     * When true, onAttachedToWindow replaces accent with the theme's colour.
     */
    final boolean autoAccent;
    final float density;
    /** Positive while a user-initiated flip is in progress; drives the toggle haptic. */
    int userFlip;
    /**
     * Because zero means automatic, a fully transparent accent cannot be requested explicitly.
     */
    int accent;

    RabexSwitch(Context context) {
        this(context, 0);
    }

    RabexSwitch(Context context, int explicitAccent) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        autoAccent = explicitAccent == 0;
        accent = explicitAccent == 0 ? 0xFF1A73E8 : explicitAccent;
        track = new Track();
        thumb = new Thumb();

        // These calls go to super because this class's own overrides discard tints; clearing them
        // stops the framework from tinting the custom drawables.
        super.setThumbTintList(null);
        super.setTrackTintList(null);
        setTrackDrawable(track);
        setThumbDrawable(thumb);

        // Sizes are in dp: 44 minimum width, 8 padding, 48 minimum height; at density 2.0 that is
        // 88, 16 and 96 px.
        setSwitchMinWidth(Math.round(density * 44));
        setShowText(false);
        setSwitchPadding(Math.round(density * 8));
        setMinHeight(Math.round(density * 48));
    }

    static boolean dark(Context context) {
        return PopupGlass.dark(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If the theme lookup throws, the previous accent stays; the drawables are invalidated
        // either way so they repaint.
        if (autoAccent) {
            try {
                accent = FeatureTheme.readableAccent(getContext(), FeatureTheme.family(getContext()));
            } catch (Throwable ignored) {
            }
            track.invalidateSelf();
            thumb.invalidateSelf();
        }
    }

    /**
     * Ignoring these keeps the track and thumb in the colours their own draw methods choose.
     */
    @Override public void setTrackTintList(android.content.res.ColorStateList tint) {}
    @Override public void setThumbTintList(android.content.res.ColorStateList tint) {}

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        // Only the up event raises userFlip, so a setChecked made while super handles it counts as
        // user-initiated. The finally restores the count even if super throws.
        boolean deliberate = event.getActionMasked() == android.view.MotionEvent.ACTION_UP;
        if (deliberate) userFlip++;
        try {
            return super.onTouchEvent(event);
        } finally {
            if (deliberate) userFlip--;
        }
    }

    @Override
    public void toggle() {
        // Clicks reach the state change through toggle, so it is marked as a user flip as well.
        userFlip++;
        try { super.toggle(); } finally { userFlip--; }
    }

    @Override
    public void setChecked(boolean checked) {
        // changed is computed before super.setChecked, while isChecked still returns the old
        // state. The haptic is requested only for a real change while userFlip is positive.
        boolean changed = checked != isChecked();
        Haptics445.toggle(this, changed && userFlip > 0, checked);
        super.setChecked(checked);
        // With motion disabled, snap the drawables to the new state instead of animating.
        if (changed && isAttachedToWindow() && !RabexMotion.enabled(getContext())) {
            jumpDrawablesToCurrentState();
        }
    }

    /**
     * Linear scan of a drawable state array; a state that is absent reads as false.
     */
    static boolean has(int[] states, int attr) {
        for (int s : states) if (s == attr) return true;
        return false;
    }

    /**
     * On uses the accent; off uses a fixed neutral that depends on whether the theme is dark.
     */
    static int trackColor(boolean on, boolean dark, int accent) {
        return on ? accent : (dark ? 0xFF2A3B4C : 0xFFE3EAF2);
    }

    static int outlineColor(boolean on, boolean dark, int accent) {
        return on ? accent : (dark ? 0xFF8EA1B4 : 0xFF6F8296);
    }

    /**
     * The off thumb shares the off outline colour; the on thumb is white so the accent check mark
     * shows on it.
     */
    static int thumbColor(boolean on, boolean dark) {
        return on ? 0xFFFFFFFF : (dark ? 0xFF8EA1B4 : 0xFF6F8296);
    }

    /** The pill. Off is drawn as an outlined track rather than a faint fill. */
    final class Track extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();
        boolean on;
        boolean enabled = true;

        @Override
        public void draw(Canvas canvas) {
            rect.set(getBounds());
            // The pill is 26 dp tall, centred vertically, and as wide as the bounds. At density 2
            // it is 52 px tall with a corner radius of 26.
            float pillHeight = 26F * density;
            float centerY = rect.centerY();
            rect.top = centerY - pillHeight / 2F;
            rect.bottom = centerY + pillHeight / 2F;
            float radius = pillHeight / 2F;
            boolean dark = dark(getContext());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(trackColor(on, dark, accent));
            // Disabled alpha is 97 of 255, about 38%. It is set after setColor because setColor
            // replaces the alpha.
            paint.setAlpha(enabled ? 255 : 97);
            canvas.drawRoundRect(rect, radius, radius, paint);
            if (!on) {
                // A stroke that lives INSIDE the pill's bounds: Canvas strokes
                // straddle the path, so inset by half the stroke width.
                float stroke = 1.6F * density;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                paint.setColor(outlineColor(false, dark, accent));
                paint.setAlpha(enabled ? 255 : 97);
                RectF inset = new RectF(rect);
                inset.inset(stroke / 2F, stroke / 2F);
                // Shrinking the radius by half the stroke keeps the outline concentric; at density
                // 2 the stroke is 3.2 px, the inset 1.6 and the radius 24.4.
                canvas.drawRoundRect(inset, radius - stroke / 2F, radius - stroke / 2F, paint);
            }
        }

        /**
         * Returns true only when checked or enabled changed, which tells the framework to redraw.
         */
        @Override protected boolean onStateChange(int[] states) {
            boolean nextChecked = has(states, android.R.attr.state_checked);
            boolean nextEnabled = has(states, android.R.attr.state_enabled);
            if (nextChecked == on && nextEnabled == enabled) return false;
            on = nextChecked; enabled = nextEnabled; invalidateSelf(); return true;
        }
        @Override public boolean isStateful() { return true; }
        @Override public int getIntrinsicWidth() { return Math.round(44 * density); }
        @Override public int getIntrinsicHeight() { return Math.round(26 * density); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Alpha and colour filters are ignored because every colour and alpha is set inside draw.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
    }

    /**
     * The knob: a circle that is larger when checked and larger still when pressed, with an accent
     * check mark when checked.
     */
    final class Thumb extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path check = new Path();
        boolean on;
        boolean enabled = true;
        boolean pressed;

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            boolean dark = dark(getContext());
            // At density 2, checked and pressed gives 19 + 3 = 22 px, while unchecked and released
            // gives 13 px.
            float radius = (on ? 9.5F : 6.5F) * density + (pressed ? 1.5F * density : 0F);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(thumbColor(on, dark));
            paint.setAlpha(enabled ? 255 : 120);
            canvas.drawCircle(cx, cy, radius, paint);

            if (on) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.7F * density);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(accent);
                paint.setAlpha(enabled ? 255 : 120);
                // rewind clears the path but keeps its storage for reuse. The check spans 8 dp
                // across the centre.
                check.rewind();
                check.moveTo(cx - 4 * density, cy);
                check.lineTo(cx - 1.2F * density, cy + 2.8F * density);
                check.lineTo(cx + 4 * density, cy - 2.8F * density);
                canvas.drawPath(check, paint);
            }
        }

        @Override protected boolean onStateChange(int[] states) {
            boolean nextChecked = has(states, android.R.attr.state_checked);
            boolean nextEnabled = has(states, android.R.attr.state_enabled);
            boolean nextPressed = has(states, android.R.attr.state_pressed);
            // Pressed is tracked too, so the radius bump repaints on touch.
            if (nextChecked == on && nextEnabled == enabled && nextPressed == pressed) return false;
            on = nextChecked;
            enabled = nextEnabled;
            pressed = nextPressed;
            invalidateSelf();
            return true;
        }
        @Override public boolean isStateful() { return true; }
        /**
         * 22 dp wide and 26 dp tall, matching the track's height.
         */
        @Override public int getIntrinsicWidth() { return Math.round(22 * density); }
        @Override public int getIntrinsicHeight() { return Math.round(26 * density); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
    }
}
