package com.privonex.ucturbo;

import android.view.Window;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps a window's pixel format while the card-open animation changes it, and puts it back afterwards.
 */
final class CardOpen450Zero {
  // Weak keys, so a window that is never given back can still be collected.
  private static final Map<Window, Integer> OLD = new WeakHashMap<>();

  private CardOpen450Zero() {
  }

  /** Records the window's current format, unless one is already kept. */
  static void keep(@Nullable android.view.Window w) {
    if (w == null) {
      return;
    }
    try {
      synchronized (OLD) {
        // The first kept value wins. Calling keep again before back never records the translucent
        // format as the original.
        if (!OLD.containsKey(w)) {
          OLD.put(w, w.getAttributes().format);
        }
      }
    } catch (Throwable ignore) {
    }
  }

  /** Restores the kept format if it differs from the current one. */
  static void back(@Nullable android.view.Window w) {
    if (w == null) {
      return;
    }
    try {
      int old;
      synchronized (OLD) {
        if (!OLD.containsKey(w)) {
          return;
        }
        // Removed as it is read, so each kept format is given back at most once.
        old = OLD.remove(w);
      }
      if (shouldRestore(old, w.getAttributes().format)) {
        w.setFormat(old);
      }
    } catch (Throwable ignore) {
    }
  }

  // Restore only when a format was kept and it differs from the current one.
  @VisibleForTesting
  static boolean shouldRestore(@Nullable Integer oldFormat, int curFormat) {
    // Integer against int unboxes, so this compares values, not identity.
    return oldFormat != null && oldFormat != curFormat;
  }
}
