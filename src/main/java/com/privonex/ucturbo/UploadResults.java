/*
 * Turns a file chooser's activity result into the URI array for a WebView by merging the platform
 * parser's result with the intent's ClipData items. parse reads the shared multi flag to decide
 * whether several URIs or only one may be returned.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.Arrays;

final class UploadResults {
  static volatile boolean multi;

  private UploadResults() {}

  static boolean isMulti(WebChromeClient.FileChooserParams p) {
    try { return p != null && p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE; }
    catch (Throwable ignored) { return false; }
  }

  static Uri[] parse(int resultCode, Intent data) {
    Uri[] parsed = null, clip = null;
    try { parsed = WebChromeClient.FileChooserParams.parseResult(resultCode, data); }
    catch (Throwable ignored) {}
    // On a cancelled result or a missing intent, only the platform result is returned, and it may
    // be null.
    if (resultCode != Activity.RESULT_OK || data == null) return parsed;
    try { clip = clip(data.getClipData()); }
    catch (Throwable ignored) {}
    return pick(parsed, clip, multi);
  }

  static Uri[] clip(ClipData d) {
    if (d == null) return null;
    ArrayList<Uri> u = new ArrayList<>();
    for (int i = 0; i < d.getItemCount(); i++) {
      Uri uri = d.getItemAt(i).getUri();
      // Drops null URIs and repeats while keeping first-seen order.
      if (uri != null && !u.contains(uri)) u.add(uri);
    }
    return u.isEmpty() ? null : u.toArray(new Uri[0]);
  }

  static <T> T[] pick(T[] canonical, T[] clip, boolean multi) {
    if (clip == null || clip.length == 0) return canonical;
    // Example: canonical holds 1 URI and clip holds 3. With multi true the clip is returned, and
    // with multi false the canonical is. When canonical is empty and multi is false, only the
    // first clip URI is returned.
    if (canonical != null && canonical.length > 0 && (!multi || clip.length <= canonical.length))
      return canonical;
    return multi ? clip : Arrays.copyOf(clip, 1);
  }
}
