package com.privonex.ucturbo;

import java.net.IDN;
import java.net.URI;
import java.util.Locale;

/** Canonical HTTPS origin matching for autofill and suggestions. */
final class LoginOrigin {
  static String https(String url) {
    try {
      URI uri = new URI(url);
      if (!"https".equalsIgnoreCase(uri.getScheme())
          || uri.getRawUserInfo() != null || uri.getHost() == null) return "";
      String host = IDN.toASCII(uri.getHost(), IDN.USE_STD3_ASCII_RULES)
          .toLowerCase(Locale.ROOT);
      if (host.isEmpty() || host.endsWith(".") || host.indexOf(':') >= 0) return "";
      int port = uri.getPort();
      if (port != -1 && (port < 1 || port > 65535)) return "";
      return "https://" + host + (port == -1 || port == 443 ? "" : ":" + port);
    } catch (Exception ignored) { return ""; }
  }

  static boolean same(String saved, String page) {
    String a = https(saved);
    // An empty origin never matches, even against another empty one.
    return !a.isEmpty() && a.equals(https(page));
  }
}
