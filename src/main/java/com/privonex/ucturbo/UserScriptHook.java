/*
 * Injects each enabled userscript at most once per document when a page finishes loading.
 * beginNavigation records the document epoch and clears the attempted ids. finished proceeds only
 * for that epoch and when the gate accepts the view.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

final class UserScriptHook {
  interface Gate { boolean valid(WebView v, long epoch, String exact); }
  private final java.util.Set<String> attempted = new java.util.HashSet<>();
  private long documentEpoch;

  void beginNavigation(long epoch) { documentEpoch = epoch; attempted.clear(); }

  void finished(WebView v, long epoch, String exact, boolean allowed,
      boolean privateWorld, boolean incognito, boolean motionPaused,
      java.util.List<UserScriptStore.Script> scripts, Gate gate) {
    if (v == null || scripts == null || epoch != documentEpoch) return;
    if (!gate.valid(v, epoch, exact)) return;
    for (UserScriptStore.Script s : scripts) {
      if (s.enabled && !attempted.contains(s.id) && UserScriptPolicy.mayInject(
          allowed, privateWorld, incognito, motionPaused,
          v.getSettings().getJavaScriptEnabled(), s.domain, s.subdomains, exact)) {
        // Checked again before every injection, so a navigation or URL change mid-loop stops the
        // remaining scripts.
        if (epoch != documentEpoch || !exact.equals(v.getUrl())
            || !gate.valid(v, epoch, exact)) return;
        // The id is marked before evaluation, so a script is not retried in the same document even
        // if it fails.
        attempted.add(s.id);
        v.evaluateJavascript(UserScriptPolicy.wrapperForPage(
            s.id, s.domain, s.subdomains, s.source, exact), null);
      }
    }
  }
}
