package com.privonex.ucturbo;

import android.app.Dialog;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/** Lock dismisses the app's tracked dialogs without adding another window. */
final class Lock451 {
 /** Dialogs to close on lock, held weakly. */
 static final Set<Dialog> OPEN = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

 private Lock451() {}

 /** Tracks a dialog so it is closed on lock. */
 static void track(Dialog dialog) { if (dialog != null) OPEN.add(dialog); }

 /** Close when dialogs are tracked, no hold is active, and the session is not both inside and valid. Pure. */
 static boolean shouldClose(boolean inside, boolean valid, boolean ownerHeld, int surfaces) {
  // For example, (inside=true, valid=false, held=false, 1) closes, while (true, true, false, 1)
  // does not. No tracked dialogs, or an active hold, never closes.
  return surfaces > 0 && !ownerHeld && (!inside || !valid);
 }

 /** Index of the first element of ordered that is in open, or -1. */
 static int lowest(List<?> ordered, Collection<?> open) {
  if (ordered == null || open == null) return -1;
  for (int i = 0; i < ordered.size(); i++) if (open.contains(ordered.get(i))) return i;
  return -1;
 }

 /** Dismisses untracked dialogs stacked above the lowest tracked one (top first), then the tracked ones,
  *  each failure isolated, and evicts the cache. */
 static void close(MainActivity h) {
  ArrayList<Dialog> open;
  // The set is snapshotted and cleared under its lock, and dismissing happens outside it. Dialogs
  // tracked after this point survive until the next close.
  synchronized (Lock451.OPEN) { open = new ArrayList<>(Lock451.OPEN); Lock451.OPEN.clear(); }
  ArrayList<Dialog> unowned = new ArrayList<>();
  try {
   ArrayList<Dialog> stack = new ArrayList<>(h.pageStack);
   int boundary = Lock451.lowest(stack, open);
   // Dialogs above the lowest tracked entry are walked from the top down, so untracked ones are
   // dismissed before the ones beneath them.
   if (boundary >= 0) for (int i = stack.size() - 1; i > boundary; i--) {
    Dialog visible = stack.get(i);
    if (visible != null && !open.contains(visible)) unowned.add(visible);
   }
  } catch (Throwable ignored) {}
  for (Dialog dialog : unowned) {
   try { if (dialog.isShowing()) dialog.dismiss(); } catch (Throwable ignored) {}
  }
  for (Dialog dialog : open) {
   try { if (dialog.isShowing()) dialog.dismiss(); } catch (Throwable ignored) {}
  }
  evict();
 }

 /** Evicts the private-space cache. */
 static void evict() { try { PrivateSpaceUi.CACHE.evictAll(); } catch (Throwable ignored) {} }

 static void screenOff(MainActivity h) {
  // An active hold keeps the dialogs open when the screen turns off.
  try { if (!PsHold448.held()) close(h); } catch (Throwable ignored) {}
 }

 static void resumed(MainActivity h) {
  try {
   boolean open;
   // The explicit lock matches the one close() takes on the same set.
   synchronized (OPEN) { open = !OPEN.isEmpty(); }
   if (shouldClose(h.privateSpaceSession437.inside(),
    h.privateSpaceSession437.valid(SystemClock.elapsedRealtime()), PsHold448.held(), open ? 1 : 0)) close(h);
  } catch (Throwable ignored) {}
 }
}
