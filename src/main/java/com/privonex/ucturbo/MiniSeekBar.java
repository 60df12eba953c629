/*
 * A thin mini-player seek control that holds a per-mille position and turns touches into 0..1
 * values through valueAt. A press sets dragging and calls onStart. Each move updates progress and
 * calls onMove. Lifting or cancelling clears dragging and calls onStop. MOVE, UP and CANCEL do
 * nothing unless a DOWN started the drag. onDraw reads the same progress, wave and dragging state
 * to colour everything left of the position with the accent.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The mini player's thin seek bar. Progress runs 0..1000 (per mille). A drag reports its start,
 * each move and its end as a 0..1 value; the bar follows the finger, and the caller decides
 * whether to seek. Audio draws as a row of wave bars instead of a plain track.
 */
final class MiniSeekBar extends View {
    interface OnSeek { void onStart(); void onStop(float value, boolean cancel); }
    interface OnSeekMove { void onMove(float value); }

    OnSeek listener;
    OnSeekMove moveListener;
    int progress;
    boolean wave, wavePlaying, dragging;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MiniSeekBar(Context c) {
        super(c);
        setFocusable(true);
    }

    int getProgress() { return progress; }

    void setProgress(int value) {
        // Clamps to 0..1000, so 1200 becomes 1000. An unchanged value skips the redraw.
        int v = Math.max(0, Math.min(1000, value));
        if (v == progress) return;
        progress = v;
        invalidate();
    }

    /** Audio media draws wave bars. */
    void setWave314(boolean on) {
        if (wave == on) return;
        wave = on;
        invalidate();
    }

    /** Playing waves stand tall; paused ones lie low. */
    void setWavePlaying314(boolean on) {
        if (wavePlaying == on) return;
        wavePlaying = on;
        invalidate();
    }

    @Override public void setEnabled(boolean enabled) {
        if (enabled == isEnabled()) return;
        super.setEnabled(enabled);
        invalidate();
    }

    /**
     * Maps x onto the padded width. With left padding 10 and content width 200, x=110 gives 0.5. A
     * zero or negative width returns 0.
     */
    float valueAt(float x) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        return w <= 0 ? 0f : Math.max(0f, Math.min(1f, (x - getPaddingLeft()) / w));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        float value = valueAt(e.getX());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps parents from taking the gesture mid-drag. This is undone only at UP or
                // CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                if (listener != null) listener.onStart();
                setProgress(Math.round(value * 1000));
                if (moveListener != null) moveListener.onMove(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                setProgress(Math.round(value * 1000));
                if (moveListener != null) moveListener.onMove(value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                // A cancelled drag leaves progress where the last move put it and fires no click.
                boolean cancel = e.getActionMasked() == MotionEvent.ACTION_CANCEL;
                if (!cancel) setProgress(Math.round(value * 1000));
                if (listener != null) listener.onStop(value, cancel);
                if (!cancel) performClick();
                return true;
            default:
                return false;
        }
    }

    @Override public boolean performClick() { return super.performClick(); }

    @Override protected void onDraw(Canvas c) {
        float l = getPaddingLeft(), r = getWidth() - getPaddingRight();
        float cy = getHeight() / 2f, w = r - l;
        if (w <= 0) return;
        float d = getResources().getDisplayMetrics().density;
        int accent = MediaGlass.blue(getContext());
        int track = PopupGlass.dark(getContext()) ? 0x40FFFFFF : 0x33172C49;
        // The split point in pixels: with l=0, w=200 and progress 250, at is 50.
        float at = l + w * progress / 1000f;
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        if (wave) {
            // Bars 3dp wide with 2dp gaps; their heights follow a fixed pattern shifted by the
            // position, so the wave moves as playback moves.
            float step = 5 * d, half = getHeight() / 2f - d;
            // Every 8 per mille of progress shifts the height pattern by one bar.
            int shift = progress / 8;
            int i = 0;
            // Only bars whose full 3dp width fits before r are drawn.
            for (float x = l; x + 3 * d <= r; x += step, i++) {
                // k runs from 0.0 to 1.0. For example, i+shift=1 gives 37%11=4, so k=0.4. A
                // playing bar is then 0.61 of half and a paused one 0.26, never under 1dp.
                float k = ((i + shift) * 37 % 11) / 10f;
                float bar = Math.max(d, half * (wavePlaying ? 0.35f + 0.65f * k : 0.2f + 0.15f * k));
                paint.setColor(x < at ? accent : track);
                c.drawRoundRect(x, cy - bar, x + 3 * d, cy + bar, d, d, paint);
            }
        } else {
            float th = 2 * d;
            paint.setColor(track);
            c.drawRoundRect(l, cy - th / 2, r, cy + th / 2, th, th, paint);
            paint.setColor(accent);
            c.drawRoundRect(l, cy - th / 2, at, cy + th / 2, th, th, paint);
        }
        if (isEnabled()) {
            paint.setColor(accent);
            // The thumb centre stays at least 4dp inside each end. Its radius grows from 4dp to
            // 6dp while dragging, and a disabled bar shows no thumb.
            c.drawCircle(Math.max(l + 4 * d, Math.min(r - 4 * d, at)), cy, (dragging ? 6 : 4) * d, paint);
        }
    }
}
