/*
 * Turns a JSON body with a "mediaDetails" array into groups of MP4 variants, one group per media
 * entry that yields any, and then into detected-media items with one option per variant.
 * videoGroups does the parsing and filtering, and ranks each group by bitrate. multi reports
 * whether more than one group was found. addItems turns the groups into items in the same order.
 * ua returns the WebView's user-agent string, or the fixed OLD_UA string when none can be read.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Vd450Tw {
    static final String OLD_UA = "RABEX Browser/384";

    private Vd450Tw() {}

    /**
     * A null view, a RuntimeException while reading settings, or a blank string all give OLD_UA.
     */
    static String ua(WebView v) {
        String ua;
        try {
            ua = v == null ? null : v.getSettings().getUserAgentString();
        } catch (RuntimeException e) {
            ua = null;
        }
        return ua == null || ua.trim().isEmpty() ? OLD_UA : ua;
    }

    /**
     * Returns null for a null body, a body over 1,000,000 chars, a body without mediaDetails, or
     * any exception while parsing. Otherwise it returns a list, which may be empty. Scanning stops
     * once ten non-empty groups exist. Entries without video_info or without kept variants add no
     * group, so a group's index need not match its mediaDetails index.
     */
    static List<List<VdTwitterSource.Variant>> videoGroups(String body) {
        try {
            if (body == null || body.length() > 1_000_000) return null;
            JSONArray media = new JSONObject(body).optJSONArray("mediaDetails");
            if (media == null) return null;
            List<List<VdTwitterSource.Variant>> groups = new ArrayList<>();
            for (int i = 0; i < media.length() && groups.size() < 10; i++) {
                JSONObject m = media.optJSONObject(i);
                if (m == null) continue;
                JSONObject info = m.optJSONObject("video_info");
                if (info == null) continue;
                JSONArray variants = info.optJSONArray("variants");
                List<VdTwitterSource.Variant> group = new ArrayList<>();
                if (variants != null) for (int j = 0; j < variants.length(); j++) {
                    JSONObject v = variants.optJSONObject(j);
                    if (v == null) continue;
                    String type = v.optString("content_type", "").toLowerCase(Locale.ROOT);
                    String url = v.optString("url", "");
                    // Only variants whose content_type is video/mp4 (case-insensitive) and whose
                    // URL passes VdTwitterSource.admitMedia are kept.
                    if (!type.equals("video/mp4") || !VdTwitterSource.admitMedia(url)) continue;
                    VdTwitterSource.Variant variant = new VdTwitterSource.Variant();
                    variant.url = url;
                    variant.bitrate = v.optLong("bitrate", 0L);
                    // Size is read from the URL path, e.g. ".../vid/1280x720/a.mp4" gives width
                    // 1280 and height 720; without that segment both keep their defaults. A digit
                    // run too large for int makes parseInt throw, which lands in the catch and
                    // nulls the whole result.
                    Matcher size = Pattern.compile("/vid/(\\d+)x(\\d+)/").matcher(url);
                    if (size.find()) {
                        variant.width = Integer.parseInt(size.group(1));
                        variant.height = Integer.parseInt(size.group(2));
                    }
                    group.add(variant);
                }
                if (!group.isEmpty()) {
                    // Sorts by descending bitrate, so each item's first option has the highest
                    // bitrate; variants with no bitrate count as 0 and sort last.
                    Collections.sort(group, (a, b) -> Long.compare(b.bitrate, a.bitrate));
                    groups.add(group);
                }
            }
            return groups;
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * False for null, for no groups and for a single group.
     */
    static boolean multi(List<List<VdTwitterSource.Variant>> groups) {
        return groups != null && groups.size() > 1;
    }

    /**
     * groups must be non-null. With 3 groups and title "Clip", the second item is titled "Clip ·
     * video 2 of 3". Only the first item gets the poster; the rest get "". A variant with height
     * 720 is labelled "720p", and one with unknown height is labelled "MP4".
     */
    static void addItems(List<DetectedMedia.Item> out, String title, String poster,
            List<List<VdTwitterSource.Variant>> groups) {
        for (int k = 0; k < groups.size(); k++) {
            DetectedMedia.Item item = new DetectedMedia.Item();
            item.title = UiText.f("%1$s · video %2$d of %3$d", title, k + 1, groups.size());
            item.poster = k == 0 ? poster : "";
            for (VdTwitterSource.Variant v : groups.get(k)) {
                DetectedMedia.Option option = new DetectedMedia.Option();
                option.url = v.url;
                option.mime = "video/mp4";
                option.kind = "video";
                option.width = v.width;
                option.height = v.height;
                option.label = v.height > 0 ? v.height + "p" : "MP4";
                item.options.add(option);
            }
            out.add(item);
        }
    }
}
