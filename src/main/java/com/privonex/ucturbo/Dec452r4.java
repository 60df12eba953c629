/*
 * Groups the static helpers the main activity calls for several features: reconciling a five-flag
 * set of shield switches, choosing dark-mode and notification subtitle text, prompting once for
 * storage permission before a PDF save, and removing blank incognito tabs after a used incognito
 * tab closes. afterClose posts drop onto the activity's ui handler. drop removes every blank
 * incognito shell, picks the new current index through keep, and ends the private session when no
 * incognito tab is left. notifRow captures the notification row's subtitle once, and notifRefresh
 * later repaints it through a weak reference, restoring the saved original text when needed.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

final class Dec452r4 {
  private Dec452r4() {}

  /** Adds the Hindi texts for the dark theme and notification subtitles when missing. */
  static void hi(Map<String, String> target) {
    // putIfAbsent leaves any text already stored under a key, so existing entries win over these;
    // the English strings below serve as the keys.
    target.putIfAbsent(DARK_SUB_THEME, "डार्क थीम के साथ चालू · पेज डार्क हैं");
    target.putIfAbsent(NOTIF_ACTION, "नोटिफ़िकेशन बंद हैं · सेटिंग्स में चालू करें");
  }

  static final int RQ_STORAGE = 7752;

  /**
   * The same English strings are the lookup keys in hi and are passed through a.tr before display.
   */
  static final String DARK_SUB_THEME = "On with the Dark theme \u00b7 pages are dark";
  static final String DARK_SUB = "Force dark mode on websites";
  static final String NOTIF_ACTION =
      "Notifications are off \u00b7 Turn on in Settings";

  /** Reconciles the shield switches after the given key changed. */
  static boolean[] shieldNext(String key, boolean[] io) {
    // The flag order in both io and the result is master, popLegacy, cos, runtimePop, tr. io is
    // only read, and a new array is returned.
    boolean master = io[0];
    boolean popLegacy = io[1];
    boolean cos = io[2];
    boolean runtimePop = io[3];
    boolean tr = io[4];
    // Example for adblock with master on, cos off, tr on, popLegacy off and runtimePop on: cos
    // becomes true from tr, popLegacy is forced on because runtimePop was on, and runtimePop then
    // mirrors popLegacy as true.
    if ("adblock".equals(key)) {
      if (master) {
        if (!cos) cos = tr;
        if (!popLegacy && runtimePop) popLegacy = true;
        runtimePop = popLegacy;
      } else {
        cos = false;
      }
    } else if ("blockPopups".equals(key)) {
      runtimePop = popLegacy;
    } else if ("trackers".equals(key)) {
      // Turning cos on while master is off switches master back on, after which runtimePop follows
      // popLegacy and tr follows cos.
      if (!master && cos) master = true;
      if (master) {
        runtimePop = popLegacy;
        tr = cos;
      }
    }
    return new boolean[] {master, popLegacy, cos, runtimePop, tr};
  }

  /**
   * Only master and cos decide the result: the set is inconsistent exactly when cos is on while
   * master is off.
   */
  static boolean consistent(boolean master, boolean popLegacy, boolean cos) {
    return master || !cos;
  }

  static boolean legacyPopOff(boolean[] w) {
    return !w[0] && !w[1] && w[3];
  }

  /**
   * Normalizes a stored flag set: an inconsistent set is rerun through the adblock rule, which
   * clears cos when master is off, and a set with master and popLegacy off but runtimePop on gets
   * popLegacy and runtimePop both forced on.
   */
  static boolean[] installState(boolean[] w) {
    if (!consistent(w[0], w[1], w[2])) w = shieldNext("adblock", w);
    if (legacyPopOff(w)) return new boolean[] {w[0], true, w[2], true, w[4]};
    return w;
  }

  static boolean guardOn(boolean master, boolean legacy) {
    return master || legacy;
  }

  static boolean pagesDark(boolean alwaysDark, boolean ds, boolean legacy) {
    return alwaysDark || ds || legacy;
  }

  static String darkSub(boolean pagesDark) {
    return pagesDark ? DARK_SUB_THEME : DARK_SUB;
  }

  static String darkSub(MainActivity a) {
    boolean pagesDark;
    try {
      pagesDark = a.dark();
    } catch (Throwable t) {
      pagesDark = false;
    }
    return a.tr(darkSub(pagesDark));
  }

  /** Storage permission is asked only once, and only on API 23 to 28. */
  static boolean askStorage(int sdk, boolean granted, boolean asked) {
    // Example: sdk 28, not granted and not yet asked gives true; sdk 29 or 22 gives false whatever
    // the other flags are.
    return sdk >= 23 && sdk < 29 && !granted && !asked;
  }

  /**
   * Static and volatile, so once set it holds for the rest of the process and later PDF saves skip
   * the prompt, even after a denial.
   */
  static volatile boolean storageAsked;

  static void pdfStorage(MainActivity a) {
    try {
      int sdk = Build.VERSION.SDK_INT;
      boolean granted =
          a.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
              == PackageManager.PERMISSION_GRANTED;
      if (!askStorage(sdk, granted, storageAsked)) return;
      storageAsked = true;
      // begin runs before the request, and end runs here only if requestPermissions throws.
      PsHold448.begin();
      try {
        a.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, RQ_STORAGE);
      } catch (Throwable t) {
        PsHold448.end();
      }
    } catch (Throwable ignored) {}
  }

  /** Fresh new-tab incognito shell (no real navigation). */
  static boolean emptyHome(MainActivity.Tab t) {
    // Only a plain incognito tab can qualify: private-world, hidden-popup, local-document, pinned
    // or grouped tabs are never shells, and any non-empty url marks a real page.
    if (t == null || !t.incognito) return false;
    if (t.privateWorld) return false;
    if (t.hiddenPopup || t.localDocument || t.pinned) return false;
    if (t.group != null && !t.group.isEmpty()) return false;
    String u = t.url;
    return u == null || u.isEmpty();
  }

  static boolean pageLeft(List<MainActivity.Tab> tabs) {
    for (MainActivity.Tab t : tabs) {
      // Normal and private-world tabs are skipped; the first plain incognito tab holding a real
      // page returns true.
      if (!t.incognito || t.privateWorld) continue;
      if (!emptyHome(t)) return true;
    }
    return false;
  }

  /** True when a used incognito page was closed and no other used incognito page remains. */
  static boolean dropHomes(boolean incognito, boolean privateWorld, boolean emptyHome,
      boolean pageLeftOther) {
    return incognito && !privateWorld && !emptyHome && !pageLeftOther;
  }

  /** Index of the next active tab after removing every keep[i] == true entry. */
  static int keep(int size, int cur, boolean[] keep) {
    // keep[i] true marks an entry for removal. The pick is the first survivor at or after cur, or
    // else the nearest one before it, and counting the survivors before the pick turns its old
    // index into a new one. Example: size 4, cur 1, keep {false,true,true,false} picks index 3,
    // with one survivor before it, so the result is 1.
    int nKeep = 0;
    for (boolean k : keep) if (!k) nKeep++;
    // When every entry is removed the result is 0, and drop then adds a fresh tab at that index;
    // cur is clamped into 0..size-1 before searching.
    if (nKeep == 0) return 0;
    int c = Math.min(Math.max(cur, 0), size - 1);
    int pick = -1;
    for (int i = c; i < size && pick < 0; i++) if (!keep[i]) pick = i;
    for (int i = c; i >= 0 && pick < 0; i--) if (!keep[i]) pick = i;
    int shift = 0;
    for (int i = 0; i < pick; i++) if (!keep[i]) shift++;
    return shift;
  }

  static void afterClose(MainActivity a, MainActivity.Tab t, int priorCur) {
    try {
      boolean emptyShell = emptyHome(t);
      if (!dropHomes(t.incognito, t.privateWorld, emptyShell, pageLeft(a.tabs))) return;
      // Posting defers the removal to a later run on the ui handler instead of running it inside
      // the caller's close handling.
      a.ui.post(() -> drop(a));
    } catch (Throwable ignored) {}
  }

  static void drop(MainActivity a) {
    try {
      // By the time the posted run executes, the activity may be finishing or a page may have
      // reappeared, so both conditions are checked again.
      if (a.isFinishing() || a.isDestroyed()) return;
      java.util.List<MainActivity.Tab> tabs = a.tabs;
      if (pageLeft(tabs)) return;
      int n = tabs.size();
      boolean[] keep = new boolean[n];
      boolean any = false;
      for (int i = 0; i < n; i++) {
        MainActivity.Tab t = tabs.get(i);
        if (emptyHome(t)) {
          keep[i] = true;
          any = true;
        }
      }
      if (!any) return;
      // The prior current tab is kept so showTab runs only when the tab now at the chosen index is
      // a different one.
      MainActivity.Tab curTab =
          a.cur >= 0 && a.cur < tabs.size() ? tabs.get(a.cur) : null;
      int nextCur = keep(tabs.size(), a.cur, keep);
      // Removing from the end backward keeps the lower keep indices aligned with the list. Each
      // removed tab's WebView is destroyed, and any tab whose opener pointed at it is cleared.
      for (int i = n - 1; i >= 0; i--) {
        if (!keep[i]) continue;
        MainActivity.Tab t = tabs.remove(i);
        try {
          Home450Keep.leave(a, t);
        } catch (Throwable ignored) {}
        if (t.wv != null) {
          try {
            a.privateSession.destroy(t.wv);
          } catch (Throwable ignored) {}
          try {
            WebViewLife445.destroy(t, t.wv);
          } catch (Throwable ignored) {}
        }
        for (MainActivity.Tab x : tabs) if (x.opener == t) x.opener = null;
      }
      // If every tab was a blank shell, one fresh tab is added, with incognito and privateWorld
      // both taken from privateWorldActive.
      if (tabs.isEmpty()) {
        MainActivity.Tab tab = new MainActivity.Tab();
        tab.incognito = a.privateWorldActive;
        tab.privateWorld = a.privateWorldActive;
        tabs.add(tab);
        nextCur = 0;
      }
      a.cur = Math.max(0, Math.min(nextCur, tabs.size() - 1));
      boolean anyIncog = false;
      for (MainActivity.Tab x : tabs) if (x.incognito) anyIncog = true;
      // When no incognito tab remains, the private session is finished and Priv450.incogEnded
      // runs, each guarded separately so one failure does not skip the other.
      if (!anyIncog) {
        try {
          a.privateSession.finish();
        } catch (Throwable ignored) {}
        try {
          Priv450.incogEnded(a);
        } catch (Throwable ignored) {}
      }
      if (tabs.get(a.cur) != curTab) a.showTab(a.cur);
      try {
        a.persistTabs();
      } catch (Throwable ignored) {}
      // An open tab switcher dialog is redrawn so the removed tabs vanish from it.
      if (a.tabMotionDialog != null && a.tabMotionDialog.isShowing()) a.showTabsNow();
    } catch (Throwable ignored) {}
  }

  /**
   * The weak reference does not keep a discarded settings row alive; notifSubText holds the
   * subtitle's text as captured, for restoring later.
   */
  static WeakReference<TextView> notifSub = new WeakReference<>(null);
  static CharSequence notifSubText;

  static boolean notifAction(int sdk, boolean osAllowed) {
    // Below API 26 the action text is never shown.
    return sdk >= 26 && !osAllowed;
  }

  static TextView sub(View v) {
    // Depth-first search that returns the first TextView tagged "rabexSettingsInk", or null.
    if (v instanceof TextView && "rabexSettingsInk".equals(v.getTag())) return (TextView) v;
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        TextView sub = sub(g.getChildAt(i));
        if (sub != null) return sub;
      }
    }
    return null;
  }

  static void notifRow(MainActivity a, View row) {
    try {
      TextView sub = sub(row);
      if (sub == null) return;
      notifSub = new WeakReference<>(sub);
      notifSubText = sub.getText();
      notifRefresh(a);
    } catch (Throwable ignored) {}
  }

  static void notifRefresh(MainActivity a) {
    try {
      TextView sub = notifSub.get();
      if (sub == null) return;
      // While the OS blocks notifications, the subtitle becomes clickable accent-colored text that
      // opens settings. Otherwise the saved text, the subtitle color and the non-clickable state
      // are restored.
      if (notifAction(Build.VERSION.SDK_INT, Dec451.osAllowed(a))) {
        sub.setText(a.tr(NOTIF_ACTION));
        sub.setTextColor(ThemeStudio.accent);
        sub.setOnClickListener(v -> Dec451.openNotifSettings(a));
        sub.setClickable(true);
      } else {
        if (notifSubText != null) sub.setText(notifSubText);
        sub.setTextColor(a.cSub());
        sub.setOnClickListener(null);
        sub.setClickable(false);
      }
    } catch (Throwable ignored) {}
  }
}
