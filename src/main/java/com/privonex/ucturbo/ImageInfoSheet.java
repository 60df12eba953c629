/*
 * Gathers the facts shown on an image's Details page. sniff names the file format from its leading
 * bytes. parseExif and dominant each fill a shared Info, one with camera rows in insertion order
 * and the other with a palette from a small decode. searchImageUrl builds a reverse image search
 * address for web images, and row lays out one label and value pair.
 */
package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** What the image viewer's Details page lists: size, format, camera facts and dominant colours. */
final class ImageInfoSheet {
    private ImageInfoSheet() {}

    /** Facts of one loaded image. exif keeps its labels in reading order; "GPS" marks a location. */
    static final class Info {
        long bytes;
        int width, height;
        String mime = "", format = "";
        final Map<String, String> exif = new LinkedHashMap<>();
        int[] colors = new int[0];

        /**
         * True only when parseExif read a latitude and longitude.
         */
        boolean hasGps() { return exif.containsKey("GPS"); }
    }

    /** The container named by the first bytes, or "" when unknown. */
    static String sniff(byte[] b) {
        if (b == null) return "";
        // Each test checks the array length before indexing, so short input falls through to "".
        // The first match wins.
        int n = b.length;
        if (n >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) return "JPEG";
        if (n >= 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "PNG";
        if (n >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return "GIF";
        if (n >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "WebP";
        if (n >= 2 && b[0] == 'B' && b[1] == 'M') return "BMP";
        if (n >= 4 && ((b[0] == 'I' && b[1] == 'I' && b[2] == 42 && b[3] == 0)
                || (b[0] == 'M' && b[1] == 'M' && b[2] == 0 && b[3] == 42))) return "TIFF";
        // Here the "ftyp" box sits at offset 4, and the four brand bytes at 8 to 11 choose AVIF or
        // HEIF. Other brands fall through to the later checks.
        if (n >= 12 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') {
            String brand = new String(b, 8, 4, java.nio.charset.StandardCharsets.US_ASCII);
            if (brand.startsWith("avi")) return "AVIF";
            if (brand.startsWith("hei") || brand.startsWith("mif") || brand.startsWith("hev")) return "HEIF";
        }
        if (n >= 4 && b[0] == 0 && b[1] == 0 && b[2] == 1 && b[3] == 0) return "ICO";
        return "";
    }

    /** Reads the EXIF block: orientation, camera, time, exposure and, when present, the location. */
    static void parseExif(byte[] raw, Info info) throws Exception {
        // The constructor can throw on bytes it cannot read, which reaches the caller through the
        // throws clause.
        ExifInterface x = new ExifInterface(new ByteArrayInputStream(raw));
        // A missing tag reads as 0 and adds no row. Codes without a name show as "Code N".
        int o = x.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        if (o != 0) info.exif.put("Orientation", o == 1 ? "Normal" : o == 3 ? "Rotated 180"
                : o == 6 ? "Rotated 90 clockwise" : o == 8 ? "Rotated 90 counter-clockwise" : "Code " + o);
        String make = x.getAttribute(ExifInterface.TAG_MAKE), model = x.getAttribute(ExifInterface.TAG_MODEL);
        // Make and model are joined and trimmed, so a missing make leaves just the model and both
        // missing adds no row.
        String camera = ((make == null ? "" : make.trim()) + " " + (model == null ? "" : model.trim())).trim();
        if (!camera.isEmpty()) info.exif.put("Camera", camera);
        // The original capture time is preferred, and the general DateTime is used only when it is
        // absent.
        put(info, "Taken", x.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) != null
                ? x.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) : x.getAttribute(ExifInterface.TAG_DATETIME));
        String exposure = x.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
        if (exposure != null) {
            try {
                double s = Double.parseDouble(exposure);
                // Fractions of a second become a reciprocal, so "0.004" shows "1/250 s" while "2"
                // shows "2 s". Text that does not parse is shown raw.
                info.exif.put("Exposure", s > 0 && s < 1 ? "1/" + Math.round(1 / s) + " s" : exposure + " s");
            } catch (NumberFormatException e) { info.exif.put("Exposure", exposure); }
        }
        String f = x.getAttribute(ExifInterface.TAG_F_NUMBER);
        if (f != null) info.exif.put("Aperture", "f/" + f);
        put(info, "ISO", x.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
        // The -1 default marks a missing tag, and non-positive lengths are skipped.
        double focal = x.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, -1);
        if (focal > 0) info.exif.put("Focal length", String.format(Locale.US, "%.1f mm", focal));
        put(info, "Software", x.getAttribute(ExifInterface.TAG_SOFTWARE));
        float[] at = new float[2];
        if (x.getLatLong(at)) info.exif.put("GPS", String.format(Locale.US, "%.5f, %.5f", at[0], at[1]));
    }

    private static void put(Info info, String label, String value) {
        // Blank values add no row, and kept values are trimmed.
        if (value != null && !value.trim().isEmpty()) info.exif.put(label, value.trim());
    }

    /**
     * Up to max colours covering most of the picture, most common first: a small decode, pixels
     * grouped by their top four bits per channel, each group's average colour. Transparent pixels
     * do not count.
     */
    static void dominant(byte[] raw, Info info, int max) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass reads only the dimensions, with no pixels. Unreadable data leaves them
        // non-positive and ends here.
        BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (o.inSampleSize * 2) >= 64) o.inSampleSize *= 2;
        Bitmap small = BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
        if (small == null) return;
        int w = small.getWidth(), h = small.getHeight();
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        // The pixels were already copied into px, so the bitmap can be released before grouping.
        small.recycle();
        Map<Integer, long[]> groups = new HashMap<>();
        for (int c : px) {
            // Pixels with alpha below 128 are left out of every group.
            if ((c >>> 24) < 128) continue;
            // The key packs the top four bits of red, green and blue into 12 bits. For example,
            // 0xFF3A7BC2 gives 0x37C.
            int key = ((c >> 20) & 0xF) << 8 | ((c >> 12) & 0xF) << 4 | ((c >> 4) & 0xF);
            long[] g = groups.get(key);
            if (g == null) groups.put(key, g = new long[4]);
            // Slot 0 counts pixels, and slots 1 to 3 sum red, green and blue for the average.
            g[0]++; g[1] += (c >> 16) & 0xFF; g[2] += (c >> 8) & 0xFF; g[3] += c & 0xFF;
        }
        List<long[]> order = new ArrayList<>(groups.values());
        order.sort((a, b) -> Long.compare(b[0], a[0]));
        // A negative max gives no colours. Fewer groups than max give fewer colours.
        int n = Math.min(Math.max(0, max), order.size());
        int[] colors = new int[n];
        for (int i = 0; i < n; i++) {
            long[] g = order.get(i);
            // Each colour is its group's per-channel average, with alpha forced opaque.
            colors[i] = 0xFF000000 | (int) (g[1] / g[0]) << 16 | (int) (g[2] / g[0]) << 8 | (int) (g[3] / g[0]);
        }
        // The early returns leave info.colors as it was, empty by default.
        info.colors = colors;
    }

    /** Google Lens search of a public web image address; null for any other address. */
    static String searchImageUrl(String url) {
        // Only http or https addresses with a host, of at most 2000 characters, are searchable.
        if (!ImageEditPolicy.http(url) || url.length() > 2000) return null;
        // Uri.encode escapes the address's own ?, & and =, so it stays one query value.
        return "https://lens.google.com/uploadbyurl?url=" + Uri.encode(url.trim());
    }

    /** A Details row: the label above its value, the value selectable. */
    static View row(MainActivity a, String label, String value) {
        LinearLayout r = new LinearLayout(a);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(a.dp(4), a.dp(8), a.dp(4), a.dp(8));
        r.addView(a.tv(label, 12.5f, a.cSub()));
        TextView v = new TextView(a);
        // A null value shows as an empty line rather than the text "null".
        v.setText(value == null ? "" : value);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        v.setTextColor(a.cText());
        // Selectable text lets the user copy a value such as the GPS position.
        v.setTextIsSelectable(true);
        r.addView(v);
        return r;
    }
}
