/*
 * Draws a horizontal row of rounded dots for tabs, with the selected one stretched into a wider
 * pill. setTabs stores count, selection and colours. When the selection changes with motion
 * enabled, it drives widen from 0 to 1, so the active dot grows from dot size to full width and is
 * remeasured each frame. onMeasure and onDraw both use contentWidth, which counts a gap on each
 * side of every dot, so the drawn row matches the measured width.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class TabDotsView extends View {

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF rect = new RectF();
    int count, selected, activeColor, inactiveColor;
    RabexMotion.Progress widenAnim;
    float widen = 1f;

    public TabDotsView(Context context) { super(context); setWillNotDraw(false); }
    public TabDotsView(Context context, AttributeSet attrs) { super(context, attrs); setWillNotDraw(false); }

    /**
     * Rounds to pixels but never below 1, so tiny sizes stay visible at low density.
     */
    int dp(float value) { return Math.max(1, Math.round(value * getResources().getDisplayMetrics().density)); }
    int dotSize() { return Math.max(2, dp(4)); }
    int activeWidth() { return Math.max(dotSize() + dp(4), dp(14)); }
    int gap() { return Math.max(1, dp(2)); }
    int sidePadding() { return dp(24); }
    /**
     * Interpolates between dotSize and activeWidth; at density 2 these are 8 and 28 px, so widen
     * 0.5 gives 8 + 10 = 18.
     */
    int activeW() { return dotSize() + (int) ((activeWidth() - dotSize()) * widen); }

    int contentWidth() {
        if (count <= 0) return 0;
        // At density 2 with three tabs and widen 1: 28 + 2 × 8 + 3 × 4 × 2 = 68 px.
        return activeW() + Math.max(0, count - 1) * dotSize() + count * gap() * 2;
    }

    void setTabs(int c, int activeIndex, int activeCol, int inactiveCol) {
        // Returning when nothing changed keeps a repeated call from restarting the widen
        // animation.
        if (count == c && selected == activeIndex && activeColor == activeCol
                && inactiveColor == inactiveCol) return;
        // grew only means the selected index changed, in either direction.
        boolean grew = selected != activeIndex;
        count = c;
        selected = activeIndex;
        activeColor = activeCol;
        inactiveColor = inactiveCol;
        if (grew && RabexMotion.enabled(getContext())) {
            widenAnim = new RabexMotion.Progress(RabexMotion.PRESS_SPRING, widen -> {
                this.widen = widen;
                requestLayout();
                invalidate();
            }, null);
            widenAnim.set(0f);
            widenAnim.to(1f, 0f);
        } else {
            widen = 1f;
        }
        // The description reports a 1-based tab number, so index 0 reads as tab 1.
        setContentDescription(UiText.f("%1$s tabs, tab %2$s selected", String.valueOf(count),
                String.valueOf(selected + 1)));
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int desired = contentWidth() + sidePadding() * 2;
        int w = resolveSize(desired, widthSpec);
        // Under AT_MOST the view takes the whole available width, or its desired width if larger,
        // rather than shrinking to its content.
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.AT_MOST) {
            w = Math.max(desired, MeasureSpec.getSize(widthSpec));
        }
        setMeasuredDimension(w, resolveSize(dp(10), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count <= 0) return;
        int dot = dotSize();
        int active = activeW();
        int g = gap();
        int contentW = contentWidth();
        // Centres the row but never starts left of sidePadding, so a view narrower than the
        // content keeps its left inset.
        float x = Math.max(sidePadding(), (getWidth() - contentW) / 2f);
        float top = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            boolean activeDot = i == selected;
            int w = activeDot ? active : dot;
            paint.setColor(activeDot ? activeColor : inactiveColor);
            // Each dot is preceded and followed by one gap, matching the two gaps per dot in
            // contentWidth.
            x += g;
            rect.set(x, top - dot / 2f, x + w, top + dot / 2f);
            canvas.drawRoundRect(rect, dot / 2f, dot / 2f, paint);
            x += w + g;
        }
    }
}
