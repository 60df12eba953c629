/*
 * Switches each WebView between mobile and desktop presentation for a host. apply keeps a
 * per-WebView State in a weak map and captures the original user-agent metadata on first sight. It
 * then swaps that metadata for a desktop profile and installs a document-start script made from
 * the template with the host substituted. finished reruns the script when a page ends, or calls
 * its stop hook when desktop is off, and forget drops the state and removes its script.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.UserAgentMetadata;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Owns desktop UA metadata plus one same-WebView document-start shim for the current URL. */
final class DesktopSiteController {
  static final class State {
    String host = "";
    boolean desktop;
    UserAgentMetadata mobile;
    ScriptHandler script;
  }

  private final String template;
  /**
   * Weak keys let a discarded WebView's State be collected even if forget is never called.
   */
  private final WeakHashMap<WebView, State> states = new WeakHashMap<>();

  DesktopSiteController(String template) {
    this.template = template;
  }

  void apply(WebView view, String host, boolean desktop) {
    State state = states.get(view);
    // Metadata is captured only on first sight, before any desktop override, so state.mobile stays
    // the original profile to restore.
    if (state == null) {
      state = new State();
      states.put(view, state);
      try {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
          state.mobile = WebSettingsCompat.getUserAgentMetadata(view.getSettings());
        }
      } catch (RuntimeException ignored) {}
    }
    // A repeat call with the same host and mode returns before touching the script, metadata or
    // scale.
    if (state.desktop == desktop && state.host.equals(host)) return;
    if (state.script != null) {
      // The old script is removed only while the WebView is live, but its handle is dropped either
      // way.
      if (WebViewLife445.live(view)) state.script.remove();
      state.script = null;
    }
    state.host = host;
    state.desktop = desktop;
    try {
      if (state.mobile != null) {
        // The desktop profile copies the captured metadata and overrides it to a non-mobile 64-bit
        // x86 Linux platform with empty model and version.
        WebSettingsCompat.setUserAgentMetadata(view.getSettings(), desktop
            ? new UserAgentMetadata.Builder(state.mobile)
                .setPlatform("Linux").setPlatformVersion("").setArchitecture("x86")
                .setBitness(64).setModel("").setMobile(false)
                .setWow64(false).build()
            : state.mobile);
      }
    } catch (RuntimeException ignored) {}
    if (desktop && !host.isEmpty()) {
      try {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
          state.script = WebViewCompat.addDocumentStartJavaScript(view, script(host), Collections.singleton("*"));
        }
      } catch (RuntimeException ignored) {}
    }
    // Reset the initial scale so the viewport is recomputed.
    view.setInitialScale(0);
  }

  void forget(WebView view) {
    State state = states.remove(view);
    if (state != null && state.script != null && WebViewLife445.live(view)) {
      try { state.script.remove(); } catch (RuntimeException ignored) {}
    }
  }

  String script(String host) {
    // JSONObject.quote turns the host into one quoted, escaped string literal before it replaces
    // the placeholder.
    return template.replace("%HOST%", JSONObject.quote(host));
  }

  void finished(WebView view, String host, boolean desktop) {
    if (desktop && !host.isEmpty()) view.evaluateJavascript(script(host), null);
    else view.evaluateJavascript("if(window.__rabexDesktopViewport)window.__rabexDesktopViewport.stop();", null);
  }
}
