package com.privonex.ucturbo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

final class PlayerHistorySheet extends FrameLayout {
    final PlayerActivity activity;
    final LinearLayout panel;
    final LinearLayout rows;
    ScrollView historyScroll;
    final TextView hint;
    boolean audio;
    float fraction;
    boolean hintUp = true;
    float down;
    float start;
    boolean dragging;
    ValueAnimator animation;
    static final HashMap<String, Boolean> kindCache = new HashMap<>();

    PlayerHistorySheet(PlayerActivity activity) {
        super(activity);
        this.activity = activity;
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(18), dp(5), dp(18), dp(48));
        panel.setBackground(FeatureTheme.popupSurface(activity, 2));
        addView(panel, new LayoutParams(-1, -1));
        View handle = new View(activity);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF9CB5CB);
        shape.setCornerRadius(dp(3));
        handle.setBackground(shape);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(44), dp(4));
        handleParams.gravity = Gravity.CENTER;
        handleParams.bottomMargin = dp(6);
        panel.addView(handle, handleParams);
        LinearLayout header = new LinearLayout(activity);
        TextView title = text("History", 18, true);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(32), 1f));
        TextView close = text("↓ Close", 12, false);
        header.addView(close);
        close.setOnClickListener(v -> snap(0f));
        panel.addView(header);
        TextView hintText = text("Scroll up/down · recent media", 11, false);
        hintText.setMinHeight(dp(16));
        hintText.setPadding(0, dp(2), 0, dp(2));
        panel.addView(hintText);
        historyScroll = new ScrollView(activity);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        historyScroll.addView(rows);
        panel.addView(historyScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        hint = text("History ↑ swipe up from bottom bar", 12, true);
        hint.setGravity(Gravity.CENTER);
        hint.setBackgroundColor(PopupGlass.dark(activity)
                ? 0xFF15232F : 0xFFF7FBFD);
        addView(hint, new LayoutParams(-1, dp(40), Gravity.BOTTOM));
        OnTouchListener drag = (v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (animation != null) animation.cancel();
                down = e.getRawY();
                start = fraction;
                return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float range = Math.max(1, getHeight() - dp(40));
                setFraction(start + (down - e.getRawY()) / range);
                return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                if (Math.abs(e.getRawY() - down) < dp(6)) {
                    snap(fraction > .5f ? 0f : 1f);
                    return true;
                }
                snap(e.getRawY() - down > dp(24)
                        ? 0f : down - e.getRawY() > dp(24)
                        || fraction > .5f ? 1f : 0f);
                return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                snap(fraction > .5f ? 1f : 0f);
                return true;
            }
            return false;
        };
        hint.setOnTouchListener(drag);
        handle.setOnTouchListener(drag);
        header.setOnTouchListener(drag);
        title.setOnTouchListener(drag);
        addOnLayoutChangeListener(
                (v, l, t, r, b, ol, ot, rr, ob) -> setFraction(fraction));
    }

    int dp(float value) {
        return activity.dp(value);
    }

    TextView text(String value, int size, boolean accent) {
        TextView view = new TextView(activity);
        view.setText(UiText.t(value));
        view.setTextSize(size);
        view.setTextColor(accent ? FeatureTheme.accent(activity,
                activity.audioMode ? 2 : 1) : PopupGlass.text(activity));
        if (accent) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(4), 0, dp(4));
        view.setMinHeight(dp(24));
        return view;
    }

    void refresh(boolean requestedAudio) {
        audio = requestedAudio;
        panel.setBackground(FeatureTheme.popupSurface(activity,
                audio ? 2 : 1));
        rows.removeAllViews();
        for (JSONObject item : new PlayHist(activity).list()) {
            String key = item.optString("key"), name = item.optString("name");
            if ((key.startsWith("file:") || key.startsWith("content:")
                    || key.startsWith("http")) && audioItem(key, name) == audio) {
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(4), dp(5), 0, dp(5));
                View icon;
                LinearLayout.LayoutParams iconParams;
                if (audio) {
                    ImageView artwork = new ImageView(activity);
                    icon = artwork;
                    artwork.setImageDrawable(
                            FeatureTheme.audioArtwork(activity, true));
                    iconParams = new LinearLayout.LayoutParams(dp(40), dp(36));
                } else {
                    TextView thumb = text("▶", 20, false);
                    icon = thumb;
                    thumb.setGravity(Gravity.CENTER);
                    thumb.setBackgroundColor(0xFF111917);
                    iconParams = new LinearLayout.LayoutParams(dp(46), dp(40));
                }
                row.addView(icon, iconParams);
                LinearLayout labels = new LinearLayout(activity);
                labels.setOrientation(LinearLayout.VERTICAL);
                labels.setPadding(dp(10), 0, 0, 0);
                TextView title = text(PlayerActivity.displayName(name), 13, false);
                title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                labels.addView(title);
                TextView meta = text(UiText.t("Recent · ")
                        + PlayHist.time(item.optLong("dur")), 11, false);
                meta.setTextColor(PopupGlass.muted(activity));
                labels.addView(meta);
                row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
                row.setOnClickListener(v -> {
                    if (activity.privateSource || activity.locked) return;
                    Intent intent = PlayerGate447.mark(new Intent(activity, PlayerActivity.class))
                            .putExtra("uris", new String[]{key})
                            .putExtra("names", new String[]{name})
                            .putExtra("index", 0)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                    activity.finish();
                });
                rows.addView(row);
                View divider = new View(activity);
                divider.setBackgroundColor(PopupGlass.dark(activity)
                        ? 0xFF314251 : 0xFFE5EDF4);
                rows.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
            }
        }
        if (rows.getChildCount() == 0) {
            rows.addView(text(audio ? "No recent audio" : "No recent videos", 13, false));
        }
    }

    boolean audioItem(String key, String name) {
        String cacheKey = key + "\u0001" + name;
        Boolean cached = kindCache.get(cacheKey);
        if (cached != null) return cached;
        boolean audio = audioItemUncached(key, name);
        kindCache.put(cacheKey, audio);
        return audio;
    }

    boolean audioItemUncached(String key, String name) {
        Boolean hint = Pl450.kindFromKey(key, name);
        if (hint != null) return hint;
        Uri uri = Uri.parse(key);
        String type = null;
        try {
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                type = activity.getContentResolver().getType(uri);
            }
        } catch (RuntimeException ignored) {}
        if (type != null) {
            if (type.startsWith("audio/")) return true;
            if (type.startsWith("video/")) return false;
        }
        if (AudiusCatalog.isStream(key)) return true;
        String path = uri.getPath();
        String evidence = ((path == null ? "" : path) + " " + name)
                .toLowerCase(Locale.ROOT);
        return evidence.matches(
                ".*\\.(mp3|m4a|aac|flac|wav|ogg|opus)(?:$|[ ?#].*)");
    }

    boolean collapse() {
        if (fraction > 0f) { snap(0f); return true; }
        return false;
    }

    void setFraction(float value) {
        fraction = Math.max(0f, Math.min(1f, value));
        panel.setTranslationY((1f - fraction)
                * Math.max(0, getHeight() - dp(40)));
        boolean up = fraction > .5f;
        if (up != hintUp) {
            hintUp = up;
            hint.setText(UiText.t(up
                    ? "History ↓ swipe down to close"
                    : "History ↑ swipe up from bottom bar"));
        }
        activity.onHistoryFraction(fraction);
    }

    void snap(float target) {
        if (animation != null) animation.cancel();
        animation = ValueAnimator.ofFloat(fraction, target);
        animation.setDuration(220);
        animation.addUpdateListener(a
                -> setFraction((Float) a.getAnimatedValue()));
        animation.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animator) {
                if (target > 0f) refresh(activity.audioMode);
            }
        });
        animation.start();
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            down = e.getRawY();
            start = fraction;
            dragging = false;
            if (animation != null) animation.cancel();
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && fraction > 0f
                && e.getRawY() - down > dp(8)
                && historyScroll.getScrollY() == 0) {
            dragging = true;
            if (animation != null) animation.cancel();
            return true;
        }
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!dragging) return super.onTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            setFraction(start + (down - e.getRawY())
                    / Math.max(1, getHeight() - dp(40)));
            return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_UP
                || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            snap(e.getRawY() - down > dp(24) || fraction <= .5f
                    ? 0f : 1f);
            dragging = false;
        }
        return true;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN
                && e.getY() < panel.getTranslationY()
                && e.getY() < getHeight() - dp(40)) {
            return false;
        }
        return super.dispatchTouchEvent(e);
    }
}
