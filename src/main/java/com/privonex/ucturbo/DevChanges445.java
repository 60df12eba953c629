/*
 * Filters change-log entries by id and shortens status strings for display. hide drops ids found
 * in the fixed HIDDEN set unless all is requested. shortState either cuts a value before its " · "
 * separator or, for values starting with "On", counts how many of three named filter lists appear.
 */
package com.privonex.ucturbo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Hides internal change entries unless all entries are requested. */
final class DevChanges445 {
  private DevChanges445() {}

  static final Set<String> HIDDEN =
      new HashSet<>(
          Arrays.asList(
              "probe-gate-298",
              "codecs-stage-299",
              "security-297",
              "unified-media-test239",
              "owner-corrections-test240",
              "player-feedback-test241",
              "login-crash-diagnostics",
              "bounded-login-fill",
              "password-vault-phase1",
              "sanitized-beta-flavor",
              "public-flavor-neutral",
              "manual-beta-updates",
              "download-glass-trial",
              "optional-nsa-evidence",
              "live-network-access",
              "local-crash-retention",
              "full-report-theme"));

  static boolean hide(String id, boolean all) {
    return !all && id != null && HIDDEN.contains(id);
  }

  /**
   * Example: "Off · nothing" gives "Off", and "On · EasyList, EasyPrivacy" gives "2 on"; a
   * separator at position 0 is not cut.
   */
  static String shortState(String value, boolean hindi) {
    if (value == null) return "";
    if (!value.startsWith("On")) {
      int sep = value.indexOf(" \u00b7 ");
      return sep > 0 ? value.substring(0, sep) : value;
    }
    String[] labels = {"EasyList", "EasyPrivacy", "IndianList"};
    int enabled = 0;
    for (String label : labels) {
      if (value.contains(label)) enabled++;
    }
    if (enabled == 0) return hindi ? "चालू" : "On";
    return enabled + (hindi ? " चालू" : " on");
  }

  static String shortState(String value) {
    boolean hindi = false;
    // If reading the language code throws, the English labels are used.
    try { hindi = "hi".equals(UiText.code()); } catch (Throwable ignored) {}
    return shortState(value, hindi);
  }
}
