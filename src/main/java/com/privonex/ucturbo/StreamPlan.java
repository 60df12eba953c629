/*
 * Turns one manifest into a download plan and saves or reloads that plan. hlsMedia reads a media
 * playlist into a whole plan with a single track, and dashTracks returns every representation of
 * the first MPD period as a track. Every segment address goes through url for resolution. Every
 * segment goes through add, which enforces the per-track segment cap and the range rule. json
 * writes the plan out, and parse rebuilds it through the same add checks, so a saved plan cannot
 * exceed the bounds a parsed manifest could.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What SegmentedMediaJob fetches for one finite HLS or DASH stream: its tracks (one video, at most
 * one audio) and each track's segments in play order, an initialization segment first. Built from
 * a media playlist or an MPD, saved as JSON with the download (Item.streamPlan) and read back
 * exactly. Live, encrypted or protected streams are refused.
 */
final class StreamPlan {
    /**
     * parse refuses any saved plan whose "schema" string differs from this constant.
     */
    static final String SCHEMA = "rabex-stream-plan-1";
    /** Bounds on what one plan may hold. */
    static final int MAX_TRACKS = 4, MAX_SEGMENTS = 20000, MAX_TEXT = 1_048_576;

    /** One piece to fetch: the whole resource when start is negative, else length bytes from start. */
    static final class Segment {
        final String url;
        /**
         * start is negative (-1) for a whole-resource fetch. A ranged segment has start >= 0 and
         * length > 0, which add enforces.
         */
        final long start, length;

        Segment(String url, long start, long length) {
            this.url = url;
            this.start = start;
            this.length = length;
        }
    }

    /**
     * kind is "video" or "audio" (parse refuses anything else). height is set only from DASH, so
     * an HLS track keeps 0.
     */
    static final class Track {
        String kind = "video", mime = "", codec = "", id = "";
        int height;
        final List<Segment> segments = new ArrayList<>();
    }

    /** The manifest address the plan was made from. */
    String source = "";
    /**
     * hlsMedia adds exactly one track; parse accepts 1 to MAX_TRACKS.
     */
    final List<Track> tracks = new ArrayList<>();

    /** A segment address resolved against its manifest; only http and https are accepted. */
    static String url(String base, String ref) throws IOException {
        // A null ref becomes "" and is refused. So is an empty result from MediaManifest.resolve,
        // which is how unsupported schemes reach the IOException.
        String u = ref == null ? "" : MediaManifest.resolve(base, ref.trim());
        if (u.isEmpty()) throw new IOException("Unsupported segment address");
        return u;
    }

    // ---- HLS ----------------------------------------------------------------------------------

    static final Pattern BYTERANGE = Pattern.compile("(\\d+)(?:@(\\d+))?");

    /**
     * The one track of an HLS media playlist. #EXT-X-MAP becomes the first segment and
     * #EXT-X-BYTERANGE sub-ranges (offset taken from the previous range when left out) become
     * ranged segments. A playlist without #EXT-X-ENDLIST is live and refused.
     */
    static StreamPlan hlsMedia(String url, String text) throws IOException {
        // Leading whitespace before #EXTM3U is tolerated because of trim. Text longer than
        // MAX_TEXT characters is refused before it is split.
        if (text == null || text.length() > MAX_TEXT || !text.trim().startsWith("#EXTM3U"))
            throw new IOException("Not a supported HLS playlist");
        // A master playlist (variant entries) is refused, so the caller must pass one variant's
        // media playlist.
        if (text.contains("#EXT-X-STREAM-INF:")) throw new IOException("Choose one quality of this stream first");
        StreamPlan plan = new StreamPlan();
        plan.source = url;
        Track track = new Track();
        // The pending #EXT-X-BYTERANGE as [length, offset or -1]; the next URI line consumes it
        // and resets it to null.
        long[] range = null;
        // Together with lastRangedUrl, records where the previous ranged segment ended, for ranges
        // given without an offset.
        long nextOffset = 0;
        String lastRangedUrl = null;
        // ts becomes true if any segment path ends in .ts, and it decides the track's mime type.
        boolean ended = false, ts = false;
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-KEY:")) {
                String method = MediaManifest.attrs(line.substring(line.indexOf(':') + 1)).get("METHOD");
                // A key tag without METHOD is also refused, since null is not "NONE".
                if (!"NONE".equals(method)) throw new IOException("Encrypted HLS can't be downloaded");
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            } else if (line.startsWith("#EXT-X-MAP:")) {
                Map<String, String> a = MediaManifest.attrs(line.substring(line.indexOf(':') + 1));
                String init = url(url, a.get("URI"));
                // byteRange returns [length, offset] with offset 0 when omitted, while Segment
                // takes (start, length), hence the swapped indices. "1000" gives Segment(init, 0,
                // 1000).
                long[] r = a.containsKey("BYTERANGE") ? byteRange(a.get("BYTERANGE"), 0) : null;
                add(track, new Segment(init, r == null ? -1 : r[1], r == null ? -1 : r[0]));
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                range = new long[]{-1, -1};
                String v = line.substring(line.indexOf(':') + 1).trim();
                Matcher m = BYTERANGE.matcher(v);
                if (!m.matches()) throw new IOException("Invalid HLS byte range");
                range[0] = Long.parseLong(m.group(1));
                range[1] = m.group(2) == null ? -1 : Long.parseLong(m.group(2));
            } else if (!line.startsWith("#")) {
                String seg = url(url, line);
                // The query and fragment are cut before the suffix test, so "a.TS?t=1" counts as
                // .ts.
                ts |= seg.toLowerCase(Locale.ROOT).replaceAll("[?#].*$", "").endsWith(".ts");
                if (range != null) {
                    // A range without an offset continues where the last range of the same file ended.
                    long start = range[1] >= 0 ? range[1] : seg.equals(lastRangedUrl) ? nextOffset : -2;
                    if (start < 0) throw new IOException("HLS byte range without an offset");
                    add(track, new Segment(seg, start, range[0]));
                    // Example: "500@0" then seg.mp4 gives start 0, next offset 500. A following
                    // "300" on seg.mp4 gives start 500, length 300, next offset 800. The same
                    // "300" on another file hits the -2 case and throws.
                    nextOffset = start + range[0];
                    lastRangedUrl = seg;
                    range = null;
                } else add(track, new Segment(seg, -1, -1));
            }
        }
        // ENDLIST may appear anywhere in the text, so liveness is judged only after the whole
        // loop.
        if (!ended) throw new IOException("Live streams can't be downloaded");
        if (track.segments.isEmpty()) throw new IOException("No segments in this playlist");
        // A single .ts segment makes the whole track video/mp2t; otherwise it is video/mp4.
        track.mime = ts ? "video/mp2t" : "video/mp4";
        plan.tracks.add(track);
        return plan;
    }

    /** "n@o" of EXT-X-MAP: [length, offset]; a missing offset is fallback. */
    static long[] byteRange(String value, long fallback) throws IOException {
        // A null value becomes "", fails the match and throws.
        Matcher m = BYTERANGE.matcher(value == null ? "" : value.trim());
        if (!m.matches()) throw new IOException("Invalid HLS byte range");
        return new long[]{Long.parseLong(m.group(1)), m.group(2) == null ? fallback : Long.parseLong(m.group(2))};
    }

    static void add(Track track, Segment s) throws IOException {
        // The check comes before the insert, so a track holds at most MAX_SEGMENTS segments.
        if (track.segments.size() >= MAX_SEGMENTS) throw new IOException("Stream has too many segments");
        // Whole-resource segments (negative start) are not length-checked; ranged ones need a
        // positive length.
        if (s.start >= 0 && s.length <= 0) throw new IOException("Invalid segment range");
        track.segments.add(s);
    }

    // ---- DASH ---------------------------------------------------------------------------------

    static final Pattern TEMPLATE = Pattern.compile("\\$(RepresentationID|Number|Bandwidth|Time)(?:%0(\\d+)d)?\\$|\\$\\$");

    /**
     * Every representation of a static MPD as a track with its segments: SegmentTemplate (with a
     * SegmentTimeline, or a fixed duration over the presentation), SegmentList, or one BaseURL
     * file. Dynamic (live) and protected MPDs are refused.
     */
    static List<Track> dashTracks(String url, String text) throws Exception {
        // These plain-text checks run before parsing. The parser below is additionally set to
        // reject DOCTYPE declarations and not to load external entities.
        if (text == null || text.length() > MAX_TEXT || text.contains("<!DOCTYPE") || text.contains("<!ENTITY"))
            throw new IOException("Unsafe or oversized DASH manifest");
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getLocalName return element names, which the MPD check and
        // children() rely on.
        f.setNamespaceAware(true);
        f.setXIncludeAware(false);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        Element mpd = d.getDocumentElement();
        if (!"MPD".equals(mpd.getLocalName())) throw new IOException("Not DASH");
        if ("dynamic".equals(mpd.getAttribute("type"))) throw new IOException("Live streams can't be downloaded");
        // Any ContentProtection element in any namespace, anywhere in the document, refuses the
        // whole manifest.
        if (d.getElementsByTagNameNS("*", "ContentProtection").getLength() > 0)
            throw new IOException("Protected DASH can't be downloaded");
        // A missing or unreadable duration gives 0. A period without its own duration then has
        // length 0, and duration-based templates fail with "segment count unknown".
        double total = seconds(mpd.getAttribute("mediaPresentationDuration"));
        // BaseURLs chain downwards: each level resolves its first BaseURL child against its
        // parent's result (MPD, Period, AdaptationSet, Representation).
        String mpdBase = base(url, mpd);
        List<Track> out = new ArrayList<>();
        for (Element period : children(mpd, "Period")) {
            String periodBase = base(mpdBase, period);
            double periodSeconds = period.hasAttribute("duration") ? seconds(period.getAttribute("duration")) : total;
            for (Element set : children(period, "AdaptationSet")) {
                String setBase = base(periodBase, set);
                for (Element rep : children(set, "Representation")) {
                    // Once 80 tracks are collected, every remaining representation is skipped.
                    if (out.size() >= 80) break;
                    Track t = new Track();
                    // attr falls back to the AdaptationSet, where these attributes are often
                    // declared once for all representations.
                    String type = attr(rep, set, "contentType"), mime = attr(rep, set, "mimeType");
                    // Example: contentType absent and mimeType "audio/mp4" gives audio. Any other
                    // combination without an explicit audio or video contentType gives video.
                    if (!type.equals("audio") && !type.equals("video")) type = mime.startsWith("audio/") ? "audio" : "video";
                    t.kind = type;
                    t.mime = mime.isEmpty() ? (type.equals("audio") ? "audio/mp4" : "video/mp4") : mime;
                    t.codec = attr(rep, set, "codecs");
                    t.id = rep.getAttribute("id");
                    t.height = MediaManifest.number(attr(rep, set, "height"));
                    String repBase = base(setBase, rep);
                    // A SegmentTemplate may be inherited from the AdaptationSet, but a SegmentList
                    // is read only from the representation.
                    Element template = first(rep, "SegmentTemplate");
                    if (template == null) template = first(set, "SegmentTemplate");
                    Element list = first(rep, "SegmentList");
                    // Chosen in order: template, then list, then a lone BaseURL as one whole-file
                    // segment.
                    if (template != null) template(t, repBase, template, rep.getAttribute("bandwidth"), periodSeconds);
                    else if (list != null) list(t, repBase, list);
                    else if (first(rep, "BaseURL") != null) add(t, new Segment(repBase, -1, -1));
                    else throw new IOException("DASH representation without segments");
                    out.add(t);
                }
            }
            // Only the first period: later ones are usually ads or a different programme.
            break;
        }
        if (out.isEmpty()) throw new IOException("No DASH representations found");
        return out;
    }

    static void template(Track t, String base, Element tpl, String bandwidth, double periodSeconds) throws IOException {
        String media = tpl.getAttribute("media"), init = tpl.getAttribute("initialization");
        // Both default to 1 when absent; a non-numeric value throws NumberFormatException to the
        // caller.
        long timescale = tpl.hasAttribute("timescale") ? Long.parseLong(tpl.getAttribute("timescale")) : 1;
        long number = tpl.hasAttribute("startNumber") ? Long.parseLong(tpl.getAttribute("startNumber")) : 1;
        // The initialization address is filled with number and time 0, and it is always the
        // track's first segment.
        if (!init.isEmpty()) add(t, new Segment(url(base, fill(init, t.id, bandwidth, 0, 0)), -1, -1));
        if (media.isEmpty()) throw new IOException("DASH template without media");
        Element timeline = first(tpl, "SegmentTimeline");
        if (timeline != null) {
            // time restarts only where an S carries t. number keeps counting across all S entries.
            long time = 0;
            for (Element s : children(timeline, "S")) {
                if (s.hasAttribute("t")) time = Long.parseLong(s.getAttribute("t"));
                long dur = Long.parseLong(s.getAttribute("d"));
                // r is the number of extra repeats. Example: t=0 d=90000 r=2 gives times 0, 90000,
                // 180000 with numbers 1, 2, 3.
                int repeat = s.hasAttribute("r") ? Integer.parseInt(s.getAttribute("r")) : 0;
                if (repeat < 0) throw new IOException("Open-ended DASH timeline unsupported");
                for (int i = 0; i <= repeat; i++) {
                    add(t, new Segment(url(base, fill(media, t.id, bandwidth, number, time)), -1, -1));
                    number++;
                    time += dur;
                }
            }
            return;
        }
        // Without a timeline the count comes from period length over segment duration, so both
        // must be known.
        if (!tpl.hasAttribute("duration") || periodSeconds <= 0) throw new IOException("DASH segment count unknown");
        double segSeconds = Long.parseLong(tpl.getAttribute("duration")) / (double) timescale;
        if (segSeconds <= 0) throw new IOException("Invalid DASH segment duration");
        // The small epsilon keeps rounding noise from adding a segment. A 600 s period with 4 s
        // segments gives 150, and a 601 s period gives ceil(150.25) = 151.
        long count = (long) Math.ceil(periodSeconds / segSeconds - 1e-9);
        // Checked before looping so a huge count is refused without building segments.
        if (count > MAX_SEGMENTS) throw new IOException("Stream has too many segments");
        for (long i = 0; i < count; i++) {
            // Times are in timescale units. With timescale 90000 and duration 360000 (4 s),
            // segment i=2 starts at 720000.
            long time = Math.round(i * segSeconds * timescale);
            add(t, new Segment(url(base, fill(media, t.id, bandwidth, number + i, time)), -1, -1));
        }
    }

    static void list(Track t, String base, Element list) throws IOException {
        Element init = first(list, "Initialization");
        // The Initialization segment comes first, then the SegmentURLs in document order.
        if (init != null) add(t, ranged(url(base, init.getAttribute("sourceURL")), init.getAttribute("range")));
        for (Element s : children(list, "SegmentURL"))
            add(t, ranged(url(base, s.getAttribute("media")), s.getAttribute("mediaRange")));
    }

    /** A segment of a DASH "first-last" byte range (inclusive), or the whole file without one. */
    static Segment ranged(String u, String range) throws IOException {
        if (range == null || range.isEmpty()) return new Segment(u, -1, -1);
        // "100-199" gives start 100, length 100. A missing end or a non-number raises a
        // RuntimeException, which is reported as an IOException.
        String[] p = range.split("-");
        try {
            long first = Long.parseLong(p[0].trim()), last = Long.parseLong(p[1].trim());
            if (last < first) throw new IOException("Invalid DASH byte range");
            return new Segment(u, first, last - first + 1);
        } catch (RuntimeException e) {
            throw new IOException("Invalid DASH byte range");
        }
    }

    /** Fills $RepresentationID$, $Number$, $Bandwidth$ and $Time$ (with %0Nd widths) and $$. */
    static String fill(String template, String id, String bandwidth, long number, long time) {
        Matcher m = TEMPLATE.matcher(template);
        // Matcher.appendReplacement takes a StringBuffer here. quoteReplacement keeps any $ or \
        // in values literal.
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1), value;
            // group(1) is null only when "$$" matched, which becomes a single "$".
            if (name == null) value = "$";
            else if (name.equals("RepresentationID")) value = id;
            else if (name.equals("Bandwidth")) value = bandwidth;
            else {
                // Every numeric placeholder other than Number is Time. "$Number%05d$" with 42
                // gives "00042".
                long n = name.equals("Number") ? number : time;
                value = m.group(2) == null ? String.valueOf(n) : String.format(Locale.ROOT, "%0" + m.group(2) + "d", n);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** An ISO 8601 duration such as "PT1H2M3.5S" in seconds; 0 when absent or unreadable. */
    static double seconds(String iso) {
        // "P1DT30M" gives 86400 + 1800 = 88200. Year and month parts don't match and give 0.
        Matcher m = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?").matcher(iso == null ? "" : iso.trim());
        if (!m.matches()) return 0;
        double s = 0;
        if (m.group(1) != null) s += Long.parseLong(m.group(1)) * 86400;
        if (m.group(2) != null) s += Long.parseLong(m.group(2)) * 3600;
        if (m.group(3) != null) s += Long.parseLong(m.group(3)) * 60;
        if (m.group(4) != null) s += Double.parseDouble(m.group(4));
        return s;
    }

    static String base(String parent, Element e) throws IOException {
        Element b = first(e, "BaseURL");
        // Only the first BaseURL child is used, resolved against the parent's base.
        return b == null ? parent : url(parent, b.getTextContent());
    }

    static String attr(Element r, Element parent, String name) {
        // getAttribute yields "" when neither element has the attribute.
        return r.hasAttribute(name) ? r.getAttribute(name) : parent.getAttribute(name);
    }

    /**
     * Direct children only, matched by local name in any namespace.
     */
    static List<Element> children(Element e, String local) {
        List<Element> out = new ArrayList<>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && local.equals(n.getLocalName())) out.add((Element) n);
        }
        return out;
    }

    static Element first(Element e, String local) {
        List<Element> c = children(e, local);
        return c.isEmpty() ? null : c.get(0);
    }

    // ---- saved form ---------------------------------------------------------------------------

    String json() throws JSONException {
        JSONArray ts = new JSONArray();
        for (Track t : tracks) {
            JSONArray segs = new JSONArray();
            // Each segment is stored as a compact [url, start, length] array; parse reads it back
            // by position.
            for (Segment s : t.segments) segs.put(new JSONArray().put(s.url).put(s.start).put(s.length));
            ts.put(new JSONObject().put("kind", t.kind).put("mime", t.mime).put("codec", t.codec)
                    .put("id", t.id).put("height", t.height).put("segments", segs));
        }
        return new JSONObject().put("schema", SCHEMA).put("source", source).put("tracks", ts).toString();
    }

    /** The plan json() wrote; anything else, or a plan breaking the bounds, is refused. */
    static StreamPlan parse(String json) throws JSONException, IOException {
        // getString and getJSONArray throw JSONException when a required field is missing.
        JSONObject o = new JSONObject(json);
        if (!SCHEMA.equals(o.getString("schema"))) throw new JSONException("Unknown stream plan");
        StreamPlan plan = new StreamPlan();
        plan.source = o.getString("source");
        JSONArray ts = o.getJSONArray("tracks");
        // The track count must be between 1 and MAX_TRACKS.
        if (ts.length() == 0 || ts.length() > MAX_TRACKS) throw new IOException("Invalid stream plan tracks");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject jt = ts.getJSONObject(i);
            Track t = new Track();
            t.kind = jt.getString("kind");
            if (!t.kind.equals("video") && !t.kind.equals("audio")) throw new IOException("Invalid stream plan track");
            t.mime = jt.getString("mime");
            // optString gives "" and optInt gives 0 for absent fields, matching Track's defaults
            // for HLS plans.
            t.codec = jt.optString("codec");
            t.id = jt.optString("id");
            t.height = jt.optInt("height");
            JSONArray segs = jt.getJSONArray("segments");
            if (segs.length() == 0) throw new IOException("Stream plan track has no segments");
            for (int s = 0; s < segs.length(); s++) {
                JSONArray row = segs.getJSONArray(s);
                String u = row.getString(0);
                // Each stored address must pass DetectedMedia.safe. Rebuilding through add
                // reapplies the segment cap and the range rule.
                if (!DetectedMedia.safe(u)) throw new IOException("Unsupported segment address");
                add(t, new Segment(u, row.getLong(1), row.getLong(2)));
            }
            plan.tracks.add(t);
        }
        return plan;
    }
}
