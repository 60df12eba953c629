/*
 * Normalises domain rules, matches them against http(s) page hosts and decides whether injection
 * is allowed. It also builds a JavaScript wrapper that re-checks frame, protocol, host and a
 * once-per-window marker before running the source through Function. domain returns "" to mean
 * invalid, and every caller treats "" as rejection.
 */
package com.privonex.ucturbo;

/** Pure Local userscript policy, identity and wrapper generation. */
final class UserScriptPolicy {
  static final int MAX_SCRIPTS = 32, MAX_SCRIPT_CHARS = 64 * 1024;

  private UserScriptPolicy() {}

  static String domain(String raw) {
    // Rejects surrounding whitespace, paths, ports, user info, wildcards and a trailing dot before
    // IDN conversion.
    if (raw == null || raw.length() > 253 || !raw.equals(raw.trim()) || raw.isEmpty()
        || raw.indexOf('/') >= 0 || raw.indexOf(':') >= 0 || raw.indexOf('@') >= 0
        || raw.indexOf('*') >= 0 || raw.endsWith(".")) return "";
    try {
      String ascii = java.net.IDN.toASCII(raw,
          java.net.IDN.USE_STD3_ASCII_RULES).toLowerCase(java.util.Locale.ROOT);
      // Requires at least one dot and rejects all-digit hosts such as 192.168.0.1.
      if (ascii.length() > 253 || !ascii.contains(".") || ascii.matches("[0-9.]+")) return "";
      // The -1 limit keeps empty labels, so "a..b" is rejected.
      for (String part : ascii.split("\\.", -1)) {
        if (part.isEmpty() || part.length() > 63) return "";
      }
      return ascii;
    } catch (IllegalArgumentException e) { return ""; }
  }

  static String pageHost(String url) {
    try {
      java.net.URI u = new java.net.URI(url);
      // && binds tighter than ||, so a non-http(s) scheme or any user info yields "".
      if (!"https".equalsIgnoreCase(u.getScheme())
          && !"http".equalsIgnoreCase(u.getScheme())
          || u.getRawUserInfo() != null) return "";
      return domain(u.getHost());
    } catch (Exception e) { return ""; }
  }

  static boolean matches(String rule, boolean subdomains, String page) {
    String d = domain(rule), host = pageHost(page);
    return !d.isEmpty() && !host.isEmpty()
        && (host.equals(d) || subdomains && host.endsWith("." + d));
  }

  static boolean mayInject(boolean allowed, boolean privateWorld,
      boolean incognito, boolean motionPaused, boolean javascript,
      String rule, boolean subdomains, String page) {
    return allowed && !privateWorld && !incognito && !motionPaused && javascript
        && matches(rule, subdomains, page);
  }

  static void validate(String id, String rule, String source) {
    if (id == null || !id.matches("[a-zA-Z0-9_-]{1,64}") || domain(rule).isEmpty()
        || source == null || source.trim().isEmpty() || source.length() > MAX_SCRIPT_CHARS)
      throw new IllegalArgumentException("Invalid script id, domain or size");
  }

  static String quote(String value) {
    StringBuilder b = new StringBuilder("\"");
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '"' || c == '\\') b.append('\\').append(c);
      else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028'
          || c == '\u2029' || Character.isSurrogate(c)) {
        String hex = Integer.toHexString(c);
        b.append("\\u");
        for (int z = hex.length(); z < 4; z++) b.append('0');
        b.append(hex);
      } else b.append(c);
    }
    return b.append('"').toString();
  }

  static String wrapper(String id, String rule, boolean subdomains, String source) {
    validate(id, rule, source);
    String d = domain(rule);
    return "(function(){'use strict';if(window!==window.top)return;var h=location.hostname.toLowerCase();"
        + "if(location.protocol!=='https:'&&location.protocol!=='http:')return;"
        + "var r=" + quote(d) + ";if(!(h===r" + (subdomains ? "||h.endsWith('.'+r)" : "")
        + "))return;var k=" + quote("__rabex_script_" + id)
        + ";if(Object.prototype.hasOwnProperty.call(window,k))return;"
        + "Object.defineProperty(window,k,{value:true,configurable:false});"
        + "try{(new Function(" + quote(source) + "))();}catch(e){} })();";
  }

  static String wrapperForPage(String id, String rule, boolean subdomains, String source,
      String page) {
    if (!matches(rule, subdomains, page))
      throw new IllegalArgumentException("Script page does not match");
    // The outer check compares the full href to page, so the script does not run if the view has
    // moved on.
    return "(function(){if(location.href!==" + quote(page) + ")return;"
        + wrapper(id, rule, subdomains, source) + "})();";
  }
}
