/*
 * Keeps a private-world session held for up to two minutes after begin, timed on the
 * elapsed-realtime clock so wall-clock changes don't affect it. While the session is held, listen
 * registers a single receiver for system-dialog-close broadcasts. A home, recents or assistant
 * reason ends the hold and leaves the private world. On return, expiredOnReturn decides whether
 * the session lapsed, and both paths unregister the receiver.
 */
package com.privonex.ucturbo;

/** Private-world session guard. */
final class PsHold448 {
  private PsHold448() {}
  static final long MAX_MS = 2L * 60L * 1000L;
  static volatile long since;
  static volatile boolean homeSeen;
  private static android.content.BroadcastReceiver rx;
  private static android.content.Context rxCtx;
  private static java.lang.ref.WeakReference<MainActivity> rxFor = new java.lang.ref.WeakReference<>(null);

  static void begin() { since = android.os.SystemClock.elapsedRealtime(); homeSeen = false; }
  static void end() { since = 0L; }
  static boolean held() { return heldNow(since, homeSeen, android.os.SystemClock.elapsedRealtime()); }
  static boolean heldNow(long t, boolean home, long now) { return !home && heldAt(t, now); }
  static boolean held(MainActivity a) { boolean h = held(); if (h) listen(a); return h; }
  /**
   * Example: a session begun at 10,000 ms is held through 129,999 ms and not at 130,000. A zero
   * start, or a clock reading earlier than the start, never counts as held.
   */
  static boolean heldAt(long t, long now) { return t > 0L && now - t >= 0L && now - t < MAX_MS; }

  static boolean expiredOnReturn() {
    boolean home = homeSeen;
    homeSeen = false;
    unlisten();
    long t = since, now = android.os.SystemClock.elapsedRealtime();
    // A return within 1.5 s of begin with no home press is treated as a leftover event. It reports
    // not expired and leaves since untouched, so the hold keeps running.
    boolean staleBurst = !home && t > 0L && now - t >= 0L && now - t < 1500L;
    if (staleBurst) return false;
    since = 0L;
    return home || (t > 0L && !heldAt(t, now));
  }

  static boolean homeReason(String r) {
    return "homekey".equals(r) || "recentapps".equals(r) || "assist".equals(r) || "voiceinteraction".equals(r);
  }

  static synchronized void listen(final MainActivity a) {
    // Only one receiver exists at a time; later calls do nothing until unlisten clears it.
    if (rx != null) return;
    try {
      rx = new android.content.BroadcastReceiver() {
        @Override public void onReceive(android.content.Context c, android.content.Intent i) {
          if (since == 0L) return;
          String r = i == null ? null : i.getStringExtra("reason");
          if (!homeReason(r)) return;
          homeSeen = true;
          since = 0L;
          try {
            if (a.privateWorldActive && !a.isDestroyed()) {
              Upload448.answer(a, null);
              a.leavePrivateWorld(false);
            }
          } catch (Throwable ignored) {}
          unlisten();
        }
      };
      rxCtx = a.getApplicationContext();
      rxFor = new java.lang.ref.WeakReference<>(a);
      android.content.IntentFilter f = new android.content.IntentFilter(android.content.Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
      if (android.os.Build.VERSION.SDK_INT >= 33) rxCtx.registerReceiver(rx, f, android.content.Context.RECEIVER_EXPORTED);
      else rxCtx.registerReceiver(rx, f);
    } catch (Throwable ignored) { rx = null; rxCtx = null; }
  }

  static synchronized void unlisten() {
    android.content.BroadcastReceiver r = rx;
    android.content.Context c = rxCtx;
    rx = null; rxCtx = null;
    if (r != null && c != null) {
      try { c.unregisterReceiver(r); } catch (Throwable ignored) {}
    }
  }

  static synchronized void unlisten(MainActivity a) {
    MainActivity owner = rxFor.get();
    // A receiver registered for a different, still-live activity is left alone.
    if (rx != null && (owner == null || owner == a)) unlisten();
  }
}
