/*
 * Parses a JSON list of media found on a page into Items with Options and builds the text shown
 * for each option. parse caps the input size, the item count and the option count. It drops an
 * option whose URL is too long, contains control or format characters, is not http or https with a
 * host, carries user info, or already appeared earlier in any item. Every text field is clipped,
 * items left with no options are skipped, and an untitled item gets a numbered default title.
 */
package com.privonex.ucturbo;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DetectedMedia {
  static final int MAX_ITEMS = 80;
  static final int MAX_OPTIONS = 40;

  static final class Option {
    String url;
    String mime;
    String label;
    String kind;
    boolean loaded;
    String pairPlan = "";
    long reportedSize = -1L;
    String reportedMime = "";
    int width;
    int height;

    String description() {
      // With no MIME the format comes from the URL's extension. Example: height 720, empty MIME
      // and a path ending .mp4 start the text with the 720p resolution followed by MP4.
      String format = mime.isEmpty() ? format(url) : mime;
      String resolution = height > 0 ? height + UiText.t("p (loaded media)") : UiText.t("Resolution unknown");
      String text = resolution + (format.isEmpty() ? "" : " | " + format);
      if (!label.isEmpty()) text += UiText.t(" | Page label: ") + label;
      text += "\n" + UiText.t(kind.equals("audio") ? "Audio source" : "Audio presence unknown");
      text +=
          reportedSize >= 0
              ? UiText.t(" | Server size: ") + DlEngine.size(reportedSize)
              : UiText.t(" | Size unknown");
      if (!reportedMime.isEmpty()) text += UiText.t(" | Server format: ") + reportedMime;
      return text + UiText.t(" | Codec / frame rate unknown");
    }

    boolean stream() {
      // Treats HLS or DASH as a stream, detected either by path extension or by the page or server
      // MIME.
      String u = path(url);
      return u.endsWith(".m3u8")
          || u.endsWith(".mpd")
          || mime.contains("mpegurl")
          || mime.contains("dash+xml")
          || reportedMime.contains("mpegurl")
          || reportedMime.contains("dash+xml");
    }
  }

  static final class Item {
    String title;
    String poster;
    String downloadName = "";
    final List<Option> options = new ArrayList<>();
  }

  static boolean safe(String raw) {
    try {
      // A malformed URI throws and is rejected; user info such as user@host is rejected even when
      // the scheme and host are fine.
      URI u = new URI(raw);
      String scheme = u.getScheme();
      return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
          && u.getHost() != null
          && u.getRawUserInfo() == null;
    } catch (Exception ignored) {
      return false;
    }
  }

  static String path(String raw) {
    try {
      // getPath is null for opaque URIs such as mailto:x; the resulting exception is caught and
      // yields "".
      return new URI(raw).getPath().toLowerCase(Locale.ROOT);
    } catch (Exception ignored) {
      return "";
    }
  }

  static String format(String url) {
    String value = path(url);
    int dot = value.lastIndexOf('.');
    // Only the listed extensions count. Example: the path /v/clip.WebM lowercases to webm and
    // returns WEBM.
    return dot >= 0 && value.substring(dot + 1).matches("mp4|webm|m4v|mov|mp3|m3u8|mpd|mkv|m4a|ogg|aac|wav")
        ? value.substring(dot + 1).toUpperCase(Locale.ROOT)
        : "";
  }

  static String mimeToken(String value) {
    if (value == null || value.length() > 256) return "";
    // Keeps the type/subtype before any parameters. Example: "Video/MP4; codecs=x" becomes
    // "video/mp4", and anything not matching the pattern becomes "".
    String token = value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    return token.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+") ? token : "";
  }

  static String text(JSONObject value, String key, int max) {
    // Control and format characters become spaces before the text is clipped to max characters.
    String result = value.optString(key, "").replaceAll("[\\p{Cntrl}\\p{Cf}]", " ");
    return result.length() > max ? result.substring(0, max) : result;
  }

  static List<Item> parse(String json) throws JSONException {
    // A null input or one over 300,000 characters is rejected as a JSONException.
    if (json == null || json.length() > 300_000) throw new JSONException("Media list too large");
    JSONArray source = new JSONArray(json);
    List<Item> result = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (int ii = 0; ii < Math.min(source.length(), MAX_ITEMS); ii++) {
      JSONObject raw = source.optJSONObject(ii);
      if (raw == null) continue;
      Item item = new Item();
      item.title = text(raw, "title", 160);
      item.poster = text(raw, "poster", 4096);
      JSONArray options = raw.optJSONArray("options");
      if (options == null) continue;
      for (int oi = 0; oi < Math.min(options.length(), MAX_OPTIONS); oi++) {
        JSONObject rawOption = options.optJSONObject(oi);
        if (rawOption == null) continue;
        String url = rawOption.optString("url", "");
        // The url must be unchanged by stripping control and format characters. seen spans all
        // items, so a repeated URL keeps only its first occurrence.
        if (url.length() > 8192
            || !url.equals(url.replaceAll("[\\p{Cntrl}\\p{Cf}]", ""))
            || !safe(url)
            || !seen.add(url)) continue;
        Option option = new Option();
        option.url = url;
        option.mime = text(rawOption, "mime", 100).toLowerCase(Locale.ROOT);
        option.label = text(rawOption, "label", 80);
        option.kind = text(rawOption, "kind", 10);
        option.loaded = rawOption.optBoolean("loaded", false);
        // Sizes are trusted only for loaded options and clamped to 0..32768; an image without a
        // loaded width falls back to the w and h fields.
        option.width = option.loaded ? Math.max(0, Math.min(32768, rawOption.optInt("width", 0))) : 0;
        option.height = option.loaded ? Math.max(0, Math.min(32768, rawOption.optInt("height", 0))) : 0;
        if ("image".equals(option.kind) && option.width == 0) {
          option.width = Math.max(0, Math.min(32768, rawOption.optInt("w", 0)));
          option.height = Math.max(0, Math.min(32768, rawOption.optInt("h", 0)));
        }
        item.options.add(option);
      }
      if (!item.options.isEmpty()) {
        // The number is the count of items kept so far plus one, so default titles run 1, 2, 3
        // over the results.
        if (item.title.isEmpty()) item.title = UiText.t("Detected media ") + (result.size() + 1);
        result.add(item);
      }
    }
    return result;
  }
}
