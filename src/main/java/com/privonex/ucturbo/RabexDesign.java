/*
 * Holds shared layout and text sizes and colours, converts dp to pixels, and builds the rounded
 * card background. The card's fill, radius and border depend on night mode, the active flag, the
 * theme's corner scale and the theme accent.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/** Design constants: dimensions, colours, dp conversion and card shaping. */
final class RabexDesign {

    static final int MARGIN = 16, PADDING = 12, SEARCH_HEIGHT = 36;
    static final int GAP = 8, CONTROL_HEIGHT = 32;

    // Header geometry.
    static final int HEADER_HEIGHT = 40, ACTION_HEIGHT = 36, ICON_CONTAINER = 36, ICON = 20, HEADER_PADDING = 8, HEADER_GAP = 4;
    static final float TITLE = 14.0f, HEADER_TITLE = 14.0f, SUBTITLE = 12.0f, META = 11.0f, STROKE = 1.7f;
    static final int BUTTON_RADIUS = 10, CARD_RADIUS = 16;

    static final int CYAN = 0xFF00D9FF, BLUE = 0xFF0878FF;
    static final int GREEN = 0xFF20C978, ORANGE = 0xFFFF9A00;
    static final int TEXT = 0xFF17233D, SUB = 0xFF66748F, DIVIDER = 0xFFDCE8F5;

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 16 dp at density 2.75 gives
     * 44.5, so 44 px.
     */
    static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
    static GradientDrawable card(Context context, boolean night, boolean active) {
        GradientDrawable card = new GradientDrawable();
        card.setColor(active ? (night ? 0xFF163B5B : 0xFFEAF4FF) : (night ? 0xFF182838 : 0xFFFFFFFF));
        card.setCornerRadius(dp(context, CARD_RADIUS * ThemeStudio.cornerK));
        // The border is at least 1 px so it never vanishes at low density; only an active card
        // takes the theme family's readable accent.
        card.setStroke(Math.max(1, dp(context, 0.7f)), active ? FeatureTheme.readableAccent(context, FeatureTheme.family(context)) : night ? 0xFF2A4055 : 0xFFDCE8F5);
        return card;
    }
}
