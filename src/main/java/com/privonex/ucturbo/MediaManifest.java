/*
 * Reads a manifest's text and returns quality descriptions without fetching media. hls and dash
 * both reject text over 1,048,576 characters and encrypted or protected streams by throwing
 * IOException. Each keeps at most 80 entries. hls pairs each #EXT-X-STREAM-INF attribute line with
 * the URI line after it. dash reads Representation attributes, falling back to the parent element.
 * attrs, number, rate, resolve and value are the shared parsing helpers.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Bounded, read-only DASH/HLS metadata parser. It never downloads a rendition. */
final class MediaManifest {
  static final class Quality {
    /**
     * height 0 means the resolution is unknown and bandwidth −1 means the bitrate is unknown;
     * label omits those parts.
     */
    String master = "", url = "", codec = "", audio = "unknown", kind = "";
    int width, height; long bandwidth = -1; String fps = "";
    /**
     * For example, height 720, kind "HLS segmented", bandwidth 2500000, fps "30" and codec "avc1"
     * join as "720p | HLS segmented | 2500000 bit/s | 30 fps | avc1 | Audio: …", with translated
     * parts.
     */
    String label() {
      String size = height > 0 ? height + "p" : UiText.t("Resolution unknown");
      String bw = bandwidth > 0 ? " | " + bandwidth + " bit/s" : "";
      String frame = fps.isEmpty() ? "" : " | " + fps + " fps";
      String codecs = codec.isEmpty() ? "" : " | " + codec;
      return size + " | " + UiText.t(kind) + bw + frame + codecs
          + " | " + UiText.t("Audio: ") + UiText.t(audio);
    }
  }

  /**
   * Quoted values may contain commas and lose their surrounding quotes.
   * BANDWIDTH=800000,CODECS="avc1,mp4a" gives BANDWIDTH→800000 and CODECS→avc1,mp4a. A repeated
   * key keeps its later value.
   */
  static Map<String,String> attrs(String s) {
    Map<String,String> out = new LinkedHashMap<>();
    Matcher m = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)").matcher(s);
    while (m.find()) out.put(m.group(1), m.group(2).replaceAll("^\"|\"$", ""));
    return out;
  }
  /**
   * Bad or null input becomes 0 here and −1 in rate, matching the unknown defaults in Quality.
   */
  static int number(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }
  static long rate(String s) { try { return Long.parseLong(s); } catch (Exception e) { return -1; } }
  /**
   * Resolves relative variant paths against the manifest URL. Unparsable results and those
   * rejected by DetectedMedia.safe become "", which hls then drops.
   */
  static String resolve(String base, String value) {
    try { String u = new URI(base).resolve(value).toString(); return DetectedMedia.safe(u) ? u : ""; }
    catch (Exception e) { return ""; }
  }

  static List<Quality> hls(String master, String text) throws IOException {
    if (text.length() > 1_048_576 || !text.trim().startsWith("#EXTM3U"))
      throw new IOException("Not a supported HLS manifest");
    List<Quality> out = new ArrayList<>();
    Map<String,String> pending = null;
    for (String raw : text.split("\\r?\\n")) {
      String line = raw.trim();
      // A key without METHOD also throws, because null never equals "NONE".
      if (line.startsWith("#EXT-X-KEY:")
          && !"NONE".equals(attrs(line.substring(line.indexOf(':') + 1)).get("METHOD")))
        throw new IOException("Encrypted HLS is not analyzed");
      if (line.startsWith("#EXT-X-SESSION-KEY:")
          && Pl450.protectedSessionKey(attrs(line.substring(line.indexOf(':') + 1))))
        throw new IOException("Protected HLS is not analyzed");
      // The attributes wait as pending until the next non-empty, non-# line, which is taken as
      // that variant's URI. URI lines with nothing pending are ignored.
      if (line.startsWith("#EXT-X-STREAM-INF:")) pending =
          attrs(line.substring(line.indexOf(':') + 1));
      else if (!line.isEmpty() && !line.startsWith("#") && pending != null) {
        Quality q = new Quality(); q.master = master; q.url = resolve(master, line);
        q.kind = "HLS segmented"; q.codec = pending.getOrDefault("CODECS", "");
        q.fps = pending.getOrDefault("FRAME-RATE", "");
        q.bandwidth = rate(pending.get("BANDWIDTH"));
        // "1920x1080" sets width 1920 and height 1080. Any other shape leaves both at 0.
        String[] wh = pending.getOrDefault("RESOLUTION", "").split("x");
        if (wh.length == 2) { q.width = number(wh[0]); q.height = number(wh[1]); }
        q.audio = pending.containsKey("AUDIO") ? "separate audio group " + pending.get("AUDIO")
            : "not declared";
        // pending is cleared even when the variant is dropped for an empty URL or the 80-entry
        // cap.
        if (!q.url.isEmpty() && out.size() < 80) out.add(q);
        pending = null;
      }
    }
    // When no variant was kept, a single entry pointing at the manifest itself is returned, so hls
    // returns a non-empty list whenever it does not throw.
    if (out.isEmpty()) { Quality fallback = new Quality(); fallback.url = master;
      fallback.kind = "HLS segmented"; fallback.audio = "unknown"; out.add(fallback); }
    return out;
  }

  static List<Quality> dash(String url, String text) throws Exception {
    // The textual DOCTYPE and ENTITY checks run before parsing, in addition to the parser features
    // set below.
    if (text.length() > 1_048_576 || text.contains("<!DOCTYPE") || text.contains("<!ENTITY"))
      throw new IOException("Unsafe or oversized DASH manifest");
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true); f.setXIncludeAware(false);
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
    if (!"MPD".equals(d.getDocumentElement().getLocalName()))
      throw new IOException("Not DASH");
    // A ContentProtection element anywhere in the document, in any namespace, rejects the whole
    // manifest.
    if (d.getElementsByTagNameNS("*", "ContentProtection").getLength() > 0)
      throw new IOException("Protected DASH is not analyzed");
    List<Quality> out = new ArrayList<>(); NodeList reps = d.getElementsByTagNameNS("*", "Representation");
    for (int i = 0; i < Math.min(reps.getLength(), 80); i++) {
      // When the parent is not an Element, the Representation serves as its own fallback.
      Element r = (Element) reps.item(i); Element parent = r.getParentNode() instanceof Element
          ? (Element) r.getParentNode() : r;
      Quality q = new Quality(); q.kind = "DASH representation";
      q.width = number(value(r, parent, "width")); q.height = number(value(r, parent, "height"));
      q.codec = value(r, parent, "codecs"); q.fps = value(r, parent, "frameRate");
      // Bandwidth is read only from the Representation, while the other attributes may come from
      // the parent.
      q.bandwidth = rate(r.getAttribute("bandwidth"));
      String type = value(r, parent, "contentType"), mime = value(r, parent, "mimeType");
      q.audio = type.equals("audio") || mime.startsWith("audio/") ? "audio-only"
          : type.equals("video") || mime.startsWith("video/")
          ? "video track; audio separate or unknown" : "unknown"; q.url = url;
      out.add(q);
    }
    // Unlike hls, an empty result throws instead of returning a fallback.
    if (out.isEmpty()) throw new IOException("No DASH representations found");
    return out;
  }
  /**
   * The element's own attribute wins over the parent's. getAttribute returns "" when the attribute
   * is absent, so the result is never null.
   */
  static String value(Element r, Element p, String name) {
    return r.hasAttribute(name) ? r.getAttribute(name) : p.getAttribute(name);
  }
}
