/*
 * Reads and writes dialer items under the pdial key while the private world is active, and
 * otherwise uses the regular dialer list and the dial key.
 */
package com.privonex.ucturbo;

import org.json.JSONArray;

/** Keeps private-world dialer items in their own store. */
final class PsDial449 {
  private PsDial449() {}
  static final String KEY = "pdial";
  static JSONArray of(MainActivity a) { return a.privateWorldActive ? a.arr(KEY) : a.dialItems(); }
  static void put(MainActivity a, JSONArray v) { a.save(keyFor(a.privateWorldActive), v); }
  static String keyFor(boolean priv) { return priv ? KEY : "dial"; }
}
