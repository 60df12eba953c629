/*
 * Detects when a pooled row view has been reused. A row is stale unless it still sits in the given
 * recycler and its tag equals the key for the expected generation and position.
 */
package com.privonex.ucturbo;

/** Guards pooled rows against stale reuse: rows are tagged by generation and position. */
final class Ptr452 {
  private Ptr452() {}

  /**
   * Example: generation 26 at position 3 gives 1a/3.
   */
  static String key(int generation, int pos) {
    return Integer.toHexString(generation) + '/' + Integer.toHexString(pos);
  }

  static boolean stale(Object current, String expected, boolean sameRecycler) {
    return !sameRecycler || current == null || !expected.equals(current);
  }

  static boolean stale(android.view.View row, int generation, int pos, android.view.View recycler) {
    return row != null && stale(row.getTag(), key(generation, pos), row.getParent() == recycler);
  }

  static void drop(android.view.View row) {
    try {
      row.animate().cancel();
      if (row.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) row.getParent()).removeView(row);
    } catch (Throwable ignored) {}
  }
}
