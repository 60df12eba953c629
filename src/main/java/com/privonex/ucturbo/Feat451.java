/*
 * Static helpers: an array shape check, URL extraction from pasted text, a skip note for merged
 * PDFs, and clearing the WebView disk cache across all tabs.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

final class Feat451 {
  private Feat451() {}
  /**
   * True only for a non-empty array whose first element is neither the array itself nor another
   * array, and which Pdf450Share.savedAnyway accepts.
   */
  static boolean savedArray(Object value) {
    if (!(value instanceof Object[])) return false;
    Object[] v = (Object[]) value;
    return v.length > 0 && v[0] != value && !(v[0] instanceof Object[])
        && Pdf450Share.savedAnyway(v[0]);
  }

static String pasteUrl(CharSequence cs) {
    if (cs == null) return "";
    // A URL found in the whole text wins; otherwise it is taken from the bounded text.
    String u = ExternalUrl.valid(cs.toString());
    if (!u.isEmpty()) return u;
    String text = SharedText.bounded(cs);
    return SharedText.url(text);
}

static String mergeSkip(String name, String error) {
    if (error != null && error.contains("32 MB"))
        return UiText.f("Skipped %s: larger than 32 MB", name == null ? "PDF" : name);
    return Pdf450Merge.skipNote(name);
}

static void webCache(MainActivity a) {
    boolean hasNormalTab = false;
    for (MainActivity.Tab t : a.tabs) {
      if (t.wv == null) continue;
      // hasNormalTab is set only after a clear succeeds, so a failing normal tab still leads to
      // the spare-WebView path.
      try { t.wv.clearCache(true); if (!t.incognito) hasNormalTab = true; } catch (Throwable ignored) {}
    }
    // Only incognito tabs (or none): clear through a spare WebView instead.
    WebView probe = null;
    boolean recycled = false;
    if (!hasNormalTab) {
      try {
        if (a.prewarmedWeb != null) { probe = a.prewarmedWeb; recycled = true; }
        else probe = new WebView(a);
        probe.clearCache(true);
      } catch (Throwable ignored) {}
    }
    // Only a WebView created here is destroyed; the prewarmed one is left in place for the
    // activity.
    if (probe != null && !recycled) { try { WebViewLife445.destroy(null, probe); } catch (Throwable ignored) {} }
  }
}
