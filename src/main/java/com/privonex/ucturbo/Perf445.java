package com.privonex.ucturbo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.function.Supplier;

/**
 * Small performance helpers that skip redundant view updates and bitmap decodes.
 */
final class Perf445 {
  private static final HashMap<String, Object[]> memo = new HashMap<>();
  static final HashMap<String, Long> fileDurations = new HashMap<>();
  static final int BYTE_MS = 200;
  static final boolean ENABLED = true;
  static final int SCROLL_QUIET_MS = 350;
  static final int FILE_BATCH = 30;

  private Perf445() {}

  /** Sets text only when the rendered value changes, preventing unnecessary measure/draw. */
  static boolean text(TextView view, CharSequence value) {
    if (view == null || same(view.getText(), value)) return false;
    view.setText(value);
    return true;
  }

  /** Sets a content description only when it changes, avoiding accessibility-tree churn. */
  static void desc(View view, CharSequence value) {
    if (view == null || same(view.getContentDescription(), value)) return;
    view.setContentDescription(value);
  }

  /** Null-safe content comparison of two CharSequences. */
  static boolean same(CharSequence left, CharSequence right) {
    if (left == right) return true;
    if (left == null || right == null) return false;
    return left.toString().contentEquals(right);
  }

  static boolean quiet(boolean ignoreScroll, long lastScrollAt) {
    return quiet(ignoreScroll, lastScrollAt, SystemClock.uptimeMillis());
  }

  /** True when forced, or when the last scroll happened within the quiet window. */
  static boolean quiet(boolean ignoreScroll, long lastScrollAt, long now) {
    return ignoreScroll || lastScrollAt > 0L && now - lastScrollAt < SCROLL_QUIET_MS;
  }

  static int byteMs(int total) { return 200; }

  static int fileBatch(int total) { return FILE_BATCH; }

  /** Generic time-scoped memoizer: returns cached value while it is fresh, else computes once. */
  static String memo(String key, long maxAgeMs, Supplier<String> compute) {
    long now = SystemClock.uptimeMillis();
    Object[] hit = memo.get(key);
    if (hit != null && now - (long) hit[0] < maxAgeMs) return (String) hit[1];
    String fresh = compute.get();
    memo.put(key, new Object[]{now, fresh});
    return fresh;
  }

  static int cacheBytes(int configuredMb) {
    long cap = (long) configuredMb * 1024L * 1024L;
    long adaptive = Runtime.getRuntime().maxMemory() / 24L;
    return (int) Math.max(2L * 1024L * 1024L, Math.min(cap, adaptive));
  }

  static LruCache<String, Bitmap> bytesCache(int configuredMb) {
    return new LruCache<String, Bitmap>(cacheBytes(configuredMb)) {
      @Override protected int sizeOf(String key, Bitmap value) {
        return value == null ? 1 : Math.max(1, value.getByteCount());
      }
    };
  }

  /** Bounded list/grid preview cache. */
  static LruCache<String, Bitmap> thumbCache() { return bytesCache(8); }
  static final class Files { static final LruCache<String, Bitmap> thumbs = thumbCache(); }

  static Bitmap fileThumb(String key) {
    if (key == null) return null;
    Bitmap cached = Files.thumbs.get(key);
    return cached != null && !cached.isRecycled() ? cached : null;
  }

  static void fileThumb(String key, Bitmap value, long durationMs) {
    if (key == null) return;
    if (value != null && !value.isRecycled()) Files.thumbs.put(key, value);
    if (durationMs >= 0L) fileDurations.put(key, durationMs);
  }

  static long fileDuration(String key, long fallback) {
    if (key == null) return fallback;
    Long cached = fileDurations.get(key);
    return cached != null ? cached : fallback;
  }

  /**
   * Bounded decode cache for UI chrome/icon assets and resources.
   */
  static final class Art {
    static final LruCache<String, Bitmap> cache = bytesCache(10);
  }

  static Bitmap asset(Context context, String path) {
    if (context == null || path == null) return null;
    Bitmap cached = Art.cache.get(path);
    if (cached != null && !cached.isRecycled()) return cached;
    Bitmap decoded = null;
    try (InputStream in = context.getAssets().open(path)) {
      decoded = BitmapFactory.decodeStream(in);
    } catch (Exception | OutOfMemoryError ignored) {}
    if (decoded != null) Art.cache.put(path, decoded);
    return decoded;
  }

  static Bitmap res(Context context, int id) {
    if (context == null) return null;
    String key = "res:" + id + ":" + context.getResources().getDisplayMetrics().densityDpi;
    Bitmap cached = Art.cache.get(key);
    if (cached != null && !cached.isRecycled()) return cached;
    Bitmap decoded = null;
    try { decoded = BitmapFactory.decodeResource(context.getResources(), id); }
    catch (Exception | OutOfMemoryError ignored) {}
    if (decoded != null) Art.cache.put(key, decoded);
    return decoded;
  }

  /** Coalesces hot UI work to one run on the next animation frame. */
  static final class Frame {
    private final Runnable action;
    private boolean pending;

    Frame(Runnable action) { this.action = action; }

    void post(View target) {
      if (target == null) { action.run(); return; }
      if (pending) return;
      pending = true;
      target.postOnAnimation(() -> {
        pending = false;
        action.run();
      });
    }
  }

  /** Returns -1 above, 0 inside, and 1 below (or not inside the scroll) the viewport plus slack. */
  static int near(View target, ScrollView scroll, int slack) {
    if (target == null || scroll == null) return 1;
    int top = 0;
    View walk = target;
    while (walk != null && walk != scroll) {
      top += walk.getTop();
      ViewParent parent = walk.getParent();
      if (parent == scroll) break;
      walk = parent instanceof View ? (View) parent : null;
    }
    if (walk == null) return 1;
    int viewportTop = scroll.getScrollY() - slack;
    int viewportBottom = scroll.getScrollY() + scroll.getHeight() + slack;
    if (top + target.getHeight() < viewportTop) return -1;
    if (top > viewportBottom) return 1;
    return 0;
  }

  static boolean debuggable(Context context) {
    try { return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; }
    catch (Throwable ignored) { return false; }
  }

  /** Enables framework policies only for debug builds. */
  static void strictDebug(Context context) {
    if (context == null || !debuggable(context)) return;
    try {
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
          .detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
          .detectLeakedClosableObjects().penaltyLog().build());
    } catch (Throwable ignored) {}
  }

  /** ImageView subclass that suppresses only its redundant parent layout notification. */
  static final class Thumb extends ImageView {
    private boolean quietLayout;
    Thumb(Context context) { super(context); }

    @Override public void setImageBitmap(Bitmap bitmap) {
      ViewGroup.LayoutParams params = getLayoutParams();
      boolean fixed = params != null && params.width > 0 && params.height > 0 && isLaidOut();
      quietLayout = fixed;
      try { super.setImageBitmap(bitmap); }
      finally { quietLayout = false; }
      if (fixed) invalidate();
    }

    @Override public void requestLayout() {
      if (quietLayout) return;
      super.requestLayout();
    }
  }
}
