/*
 * Reads and writes a desktop-site flag in a JSON store keyed by host. A host can inherit the flag
 * from its site entry, and writes spread to the site entry and to every other stored host of the
 * same site. site reduces a host through Net450Host.site and falls back to the host itself. get
 * checks the exact host first and then the site. set works out whether the host comes from an
 * incognito tab and passes that to write, which calls Incog448.touch on each key before changing
 * it.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** Desktop-site preference shared across hosts of the same site. */
final class Desk450 {
  private Desk450() {}

  static final String KEY = "desktop";

  static String site(String host) {
    if (host == null) return "";
    try {
      String s = Net450Host.site(host);
      return s != null ? s : host;
    } catch (Throwable ignored) {
      return host;
    }
  }

  static boolean get(JSONObject store, String host, boolean incognito) {
    // incognito doubles as the default, returned when neither the exact host nor a distinct site
    // entry holds the key.
    if (store == null || host == null) return incognito;
    JSONObject exact = store.optJSONObject(host);
    if (exact != null && exact.has(KEY)) {
      return exact.optBoolean(KEY, incognito);
    }
    String root = site(host);
    if (root.isEmpty() || root.equals(host)) return incognito;
    JSONObject siteNode = store.optJSONObject(root);
    if (siteNode != null && siteNode.has(KEY)) {
      return siteNode.optBoolean(KEY, incognito);
    }
    return incognito;
  }

  static List<String> also(JSONObject store, String host, String field) {
    List<String> out = new ArrayList<>();
    if (store == null || host == null || host.isEmpty() || !KEY.equals(field)) return out;
    String root = site(host);
    if (root.isEmpty()) return out;
    if (!root.equals(host)) out.add(root);
    Iterator<String> keys = store.keys();
    while (keys.hasNext()) {
      String k = keys.next();
      if (k == null || k.equals(host) || out.contains(k)) continue;
      JSONObject o = store.optJSONObject(k);
      if (o == null || !o.has(KEY)) continue;
      if (root.equals(site(k))) out.add(k);
    }
    return out;
  }

  static void write(JSONObject store, String host, String field, Object value, boolean incognito) {
    try {
      // Because also excludes the host, only related keys are written here, and any exception
      // stops the loop silently.
      for (String k : also(store, host, field)) {
        Incog448.touch(incognito, store, k, field);
        JSONObject o = store.optJSONObject(k);
        if (o == null) {
          o = new JSONObject();
          store.put(k, o);
        }
        o.put(field, value);
      }
    } catch (Throwable ignored) {}
  }

  static void set(MainActivity a, JSONObject store, String host, String field, Object value) {
    // Only the desktop field is handled; any other field returns unchanged.
    if (!KEY.equals(field)) return;
    boolean incognito = false;
    try {
      incognito = Incog449.fromIncognitoTab(a, host);
    } catch (Throwable ignored) {}
    Desk450.write(store, host, field, value, incognito);
  }
}
