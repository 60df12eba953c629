/*
 * Validates a page URL, derives an Instagram key from it, and decides whether a later tab URL
 * still points at the same target. Instagram targets match on the same key over https. Other URLs
 * must share scheme, host, port, raw path and raw query, so only the fragment may differ.
 */
package com.privonex.ucturbo;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VdPageTarget {
final String original;
final URI uri;
final String instagramCode;
/**
 * Throws IllegalArgumentException when checked() rejects the URL.
 */
VdPageTarget(String url) { original = url; uri = checked(url); instagramCode = code(uri); }
/**
 * Accepts only http(s) with a host, no user info, at most 8192 characters and no control or format
 * characters; every failure, including URI syntax errors, becomes the same
 * IllegalArgumentException.
 */
static URI checked(String value) {
try {
URI next = new URI(value);
String scheme = next.getScheme();
if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))
|| next.getHost() == null || next.getRawUserInfo() != null
|| value.length() > 8192
|| !value.equals(value.replaceAll("[\\p{Cntrl}\\p{Cf}]", "")))
throw new IllegalArgumentException("Unsupported page URL");
return next;
} catch (Exception e) {
throw new IllegalArgumentException("Unsupported page URL");
}
}
/**
 * Returns a post shortcode, "highlight:<digits>", "story:<digits>", or "" for other hosts or
 * paths; for example /alice/reel/AbC_1/ gives "AbC_1" and /stories/alice/1234567 gives
 * "story:1234567". The resolver routes keys containing ':' to its JSON-walking story script.
 */
static String code(URI next) {
String host = next.getHost().toLowerCase(Locale.ROOT);
if (!host.equals("instagram.com") && !host.endsWith(".instagram.com"))
return "";
String path = next.getPath() == null ? "" : next.getPath();
Matcher post = Pattern.compile(
"^(?:/[A-Za-z0-9._]{1,30})?/(?:p|reel|reels|tv)/([A-Za-z0-9_-]+)/?$")
.matcher(path);
if (post.matches())
return post.group(1);
Matcher highlight = Pattern.compile("^/stories/highlights/([0-9]{5,30})/?$")
.matcher(path);
if (highlight.matches())
return "highlight:" + highlight.group(1);
Matcher story = Pattern.compile("^/stories/[A-Za-z0-9._]{1,30}/([0-9]{5,30})/?$")
.matcher(path);
return story.matches() ? "story:" + story.group(1) : "";
}
/**
 * Any URL that checked() rejects yields false instead of an exception.
 */
boolean matches(String value) {
try {
URI next = checked(value);
if (!instagramCode.isEmpty())
return instagramCode.equals(code(next))
&& "https".equalsIgnoreCase(next.getScheme());
return Objects.equals(uri.getScheme(), next.getScheme())
&& Objects.equals(uri.getHost(), next.getHost())
&& uri.getPort() == next.getPort()
&& Objects.equals(uri.getRawPath(), next.getRawPath())
&& Objects.equals(uri.getRawQuery(), next.getRawQuery());
} catch (Exception e) { return false; }
}
}
