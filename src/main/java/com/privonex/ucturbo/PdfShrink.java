/*
 * Shrinks a PDF toward a byte target. It first cleans up objects without loss, then re-encodes its
 * larger raster images. run drives the whole process. cleanup strips metadata, deflates unfiltered
 * streams and merges identical font files. A Scan then walks each page's content to record images,
 * their displayed sizes and the resource names actually used, after which unused font and XObject
 * entries are pruned and identical images merged. A Search estimates the file size for each
 * candidate Plan by encoding every eligible image, and choose picks the most detailed plan that
 * fits. apply swaps those encodings into the resource dictionaries before saving, and restore
 * undoes the swap when run retries with a lower ceiling.
 */
package com.privonex.ucturbo;

import com.tom_roush.pdfbox.contentstream.PDFStreamEngine;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.contentstream.operator.state.Concatenate;
import com.tom_roush.pdfbox.contentstream.operator.state.Restore;
import com.tom_roush.pdfbox.contentstream.operator.state.Save;
import com.tom_roush.pdfbox.contentstream.operator.state.SetMatrix;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSObject;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.filter.FilterFactory;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.PDXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** PDF size reduction.
 *
 *  Text and vector content is left as it is; only embedded images are
 *  re-encoded.
 *
 *  Strategy
 *    1. Lossless object cleanup:
 *       remove unreferenced resources, strip metadata, compress the
 *       uncompressed streams and merge duplicate fonts and images.
 *    2. Search a ladder of JPEG (and, for scans, bi-level) settings for
 *       the most detailed one whose estimated size fits the target.
 *    3. Only when forced, go below the readable floor.
 */
final class PdfShrink {

    /** Lowest dpi of a readable plan. */
    static final int FLOOR_DPI = 100;

    /** Lowest JPEG quality of a readable plan. */
    static final float FLOOR_Q = 0.50f;

    /**
     * Upper bound, in approximate bytes, on decoded pixel buffers kept in Search.pixCache. A
     * single buffer larger than this is never cached, and least recently used entries are evicted
     * once the running total passes it. For example, one 2000 x 3000 ARGB buffer (24,000,000
     * bytes) fits under 24 MiB, but two do not.
     */
    private static final long CACHE_BUDGET = 24L * 1024 * 1024;

    /** Images smaller than this are left as they are. */
    private static final int MIN_IMAGE_BYTES = 3000;

    /**
     * MODE_JPEG re-encodes pixels through Px.jpeg at the plan's quality. MODE_BILEVEL thresholds
     * gray pixels and writes CCITT fax data, and the plan's quality is ignored.
     */
    private static final int MODE_JPEG = 0;
    private static final int MODE_BILEVEL = 1;

    /** Resolution ladder for images in documents that are not scans. */
    private static final int[] JPEG_DPI = {220, 180, 150, 130, 115, 100};

    /** Higher qualities tried when the first rung already fits. */
    private static final float[] Q_UP = {0.78f, 0.85f};

    /** Quality ladder at the floor resolution. */
    private static final float[] Q_DOWN = {0.64f, 0.58f, 0.54f, 0.50f};

    /** Bi-level resolution ladder for scans. */
    private static final int[] BILEVEL_DPI = {300, 240, 200, 170, 150, 125, 100};

    /** Forced {dpi, quality percent} rungs below the readable floor. */
    private static final int[][] FORCE = {
            {90, 45}, {80, 40}, {72, 35}, {60, 30}, {50, 25}, {40, 20}
    };


    private PdfShrink() {}

    /** Outcome of one shrink run. */
    static final class Report {
        /**
         * inputBytes is the caller's figure. cleanBytes is the size after cleanup, pruning and
         * image merging, as counted by sizeOf. outputBytes is the length of the file actually
         * written.
         */
        long inputBytes;
        long cleanBytes;
        long outputBytes;
        long targetBytes;
        /**
         * cleanBytes minus the original lengths of the eligible images, clamped at zero. run stops
         * retrying once its ceiling falls to this value or below.
         */
        long textAndVectorBytes;
        /**
         * Size of the smallest readable result. choose stores an estimate, or -1 when the floor
         * plan was never evaluated. run then substitutes the saved length when the result is
         * readable and either no figure was known or the output is smaller.
         */
        long smallestReadableBytes;
        boolean onlyCleanup;
        boolean targetMet;
        /**
         * Starts true. It is cleared when the chosen plan lies below the readable floor, or when a
         * scan was already below 90 dpi.
         */
        boolean readable = true;

        /**
         * Copied from run's forceBilevel argument. choose receives the same flag as its forced
         * parameter, which allows plans below the readable floor.
         */
        boolean forced;
        boolean noImages;
        boolean scanned;
        boolean gray;
        boolean bilevel;
        /**
         * True only for a scanned document whose lowest native image resolution is known and below
         * 90 dpi.
         */
        boolean inputAlreadyLowRes;

        int pages;
        int images;
        int imagesChanged;
        /**
         * Counts both font files merged in cleanup and duplicate image streams merged in
         * mergeDuplicateImages.
         */
        int duplicatesMerged;
        int fontsRemoved;
        int xobjectsRemoved;
        int streamsCompressed;
        boolean metadataStripped;

        /** Number of plans encoded during the search. */
        int attempts;

        /**
         * dpi and quality describe the chosen plan, with quality as q times 100, rounded.
         * effectiveDpi is the lower of the plan dpi and the native input dpi when that is known,
         * because Img.size never upsamples.
         */
        int dpi;
        int quality;
        int inputDpi;
        int effectiveDpi;

        /**
         * Human-readable summary of the result, filled in on every return path of run.
         */
        String plan = "";
    }

    /** Platform hooks for decoding, JPEG encoding, progress and cancellation. */
    interface Px {
        /** ARGB pixels scaled to the given size, or {@code null}. */
        int[] decode(PDImageXObject image, int width, int height)
                throws IOException;

        /** Encodes opaque ARGB pixels as JPEG. */
        byte[] jpeg(int[] argb, int width, int height, float quality)
                throws IOException;

        /**
         * Called with a status text and a percentage. run passes 2, 8 and 92, and Search.eval
         * passes values between 16 and 90.
         */
        void progress(String status, int pct);

        /** @throws IOException if cancelled. */
        void check() throws IOException;
    }

    /** Shrink {@code doc} to {@code targetBytes}. */
    static Report run(PDDocument doc, long inputBytes, File outFile,
                             long targetBytes, boolean forceGray,
                             boolean forceBilevel, Px px) throws IOException {
        // The steps run in a fixed order: cleanup, per-page scanning, pruning, image merging, size
        // measurement, then the plan search. Later steps rely on the objects the earlier ones
        // rewrote.
        Report r = new Report();
        r.inputBytes = inputBytes;
        r.targetBytes = targetBytes;
        r.pages = doc.getNumberOfPages();
        r.forced = forceBilevel;

        px.progress(UiText.t("Cleaning up"), 2);
        cleanup(doc, r);
        px.check();

        px.progress(UiText.t("Reading pages"), 8);
        Scan scan = new Scan();
        int scanPages = 0;
        // Every page gets beginPage first, which resets the per-page counters and registers the
        // page's Font and XObject subdictionaries. Only then does processPage mark the names the
        // content actually uses.
        for (int i = 0; i < r.pages; i++) {
            px.check();
            PDPage p = doc.getPage(i);
            scan.beginPage(p);
            try {
                scan.processPage(p);
            } catch (IOException | RuntimeException | StackOverflowError e) {
                scan.pruneUnsafe = true;  // unread content may still use resources; don't prune.
            }
            if (scan.pageLooksScanned()) {
                scanPages++;
            }
        }

        // Pruning and merging happen before cleanBytes is measured, so the baseline size already
        // reflects them. pruneUnused returns immediately if any page failed to parse.
        pruneUnused(doc, scan, r);

        mergeDuplicateImages(scan, r);

        // At least 60% of the pages look like scans.
        r.scanned = r.pages > 0 && scanPages * 10 >= r.pages * 6;
        r.gray = forceGray;
        // sizeOf serialises the whole document into a byte counter, so this costs a full save.
        r.cleanBytes = sizeOf(doc);

        List<Img> images = new ArrayList<>();
        long imageBytes = 0;
        // Every recorded image counts toward images. Only eligible ones are re-encoded, and only
        // their original lengths are subtracted to give the fixed, non-image part of the size.
        for (Img im : scan.images.values()) {
            r.images++;
            if (im.eligible()) {
                images.add(im);
                imageBytes += im.origLen;
            }
        }
        r.textAndVectorBytes = Math.max(0, r.cleanBytes - imageBytes);
        r.noImages = images.isEmpty();
        r.inputDpi = minNativeDpi(images);
        // The scan test uses the lowest native dpi across all eligible images, so a single
        // low-resolution image is enough to mark the input as low resolution.
        r.inputAlreadyLowRes = !images.isEmpty() && r.scanned
                && r.inputDpi > 0 && r.inputDpi < 90;

        // Cleanup alone already fits and no gray output was asked for.
        if (r.cleanBytes <= targetBytes && !forceGray) {
            // Even here the cleaned document is written, and targetMet is judged from the saved
            // file length, not from the counted size.
            r.onlyCleanup = true;
            r.readable = !r.inputAlreadyLowRes;
            r.plan = "cleanup only";
            r.smallestReadableBytes = r.cleanBytes;
            doc.save(outFile);
            r.outputBytes = outFile.length();
            r.targetMet = r.outputBytes <= targetBytes;
            return r;
        }

        if (images.isEmpty()) {
            // No image worth re-encoding.
            r.onlyCleanup = true;
            r.readable = !r.inputAlreadyLowRes;
            r.plan = "cleanup only (no images to shrink)";
            doc.save(outFile);
            r.outputBytes = outFile.length();
            r.smallestReadableBytes = r.outputBytes;
            r.targetMet = r.outputBytes <= targetBytes;
            return r;
        }

        // The local gray is true only for scans, either when gray was forced or when
        // Cq451.scanLooksGray agrees. For documents that are not scans, forceGray alone sets
        // r.gray.
        boolean gray = r.scanned
                && (forceGray || Cq451.scanLooksGray(images, px));
        r.gray = forceGray || gray;

        // fixed is cleanBytes minus the eligible images' original lengths. The local gray is
        // passed as Search's scanned argument, so a colour scan is searched with the non-scan
        // ladders, and flat-field and levels processing apply only to gray scans.
        Search search = new Search(doc, images, r.cleanBytes - imageBytes,
                r.gray, gray, px);
        long ceiling = targetBytes;
        Plan chosen = null;
        // Up to three save attempts are made, because the estimate only sums stream lengths plus a
        // 160-byte allowance per replaced image. When the saved file overshoots, the ceiling drops
        // by the overshoot plus 512. For example, target 1,000,000 with 1,020,000 saved gives a
        // new ceiling of 979,488.
        for (int attempt = 0; attempt < 3; attempt++) {
            chosen = choose(search, ceiling, r, forceBilevel);
            px.check();
            px.progress(UiText.t("Saving"), 92);
            apply(doc, search, chosen, r);
            doc.save(outFile);
            r.outputBytes = outFile.length();
            r.targetMet = r.outputBytes <= targetBytes;
            // A plan that choose already reported as not fitting ends the loop, since a tighter
            // ceiling cannot change that outcome.
            if (r.targetMet || !chosen.fits) {
                break;
            }
            // The saved file overshot the estimate: tighten the ceiling and retry.
            ceiling -= r.outputBytes - targetBytes + 512;
            // The holders are pointed back at the original streams before the next choose and
            // apply. This keeps the cached totals, which were measured against the originals,
            // valid.
            restore(doc, search);
            // A ceiling at or below the non-image bytes cannot be met by any image setting, so the
            // loop stops there.
            if (ceiling <= r.textAndVectorBytes) {
                break;
            }
        }
        // chosen is non-null here because the loop body always runs at least once.
        r.attempts = search.evals;
        r.dpi = chosen.dpi;
        r.quality = Math.round(chosen.q * 100);
        r.bilevel = chosen.mode == MODE_BILEVEL;
        r.readable = chosen.readable;
        r.effectiveDpi = Math.min(chosen.dpi,
                r.inputDpi > 0 ? r.inputDpi : chosen.dpi);
        r.plan = chosen.mode == MODE_BILEVEL
                ? "black & white " + r.effectiveDpi + " dpi"
                : (chosen.gray ? "gray " : "colour ") + r.effectiveDpi
                + " dpi, quality " + Math.round(chosen.q * 100);

        // A scan that was low resolution to begin with does not become readable by re-encoding.
        if (r.inputAlreadyLowRes) {
            r.readable = false;
        }
        // A known floor figure is replaced only by a readable output that is smaller. An
        // unreadable output never becomes the smallest readable size.
        if (r.smallestReadableBytes <= 0
                || r.readable && r.outputBytes < r.smallestReadableBytes) {
            r.smallestReadableBytes = r.readable ? r.outputBytes
                    : r.smallestReadableBytes;
        }
        return r;
    }


    /** One candidate image setting we will try. */
    static final class Plan {
        /**
         * The target dpi is applied through Img.size. q is a JPEG quality from 0 to 1; bi-level
         * plans carry 1.0, which is not used. gray selects single-channel encoding.
         */
        final int mode;
        final int dpi;
        final float q;
        final boolean gray;
        /**
         * choose sets fits when the plan's estimate is within the ceiling. readable is false only
         * for the forced rungs below the floor.
         */
        boolean fits;
        boolean readable;

        Plan(int mode, int dpi, float q, boolean gray, boolean readable) {
            this.mode = mode;
            this.dpi = dpi;
            this.q = q;
            this.gray = gray;
            this.readable = readable;
        }

        /**
         * Key for Search.totals and Search.encoded. Quality is rounded to whole percent, so mode
         * 0, 150 dpi, q 0.70 and gray gives "0:150:70:true", and plans built separately with equal
         * settings share one cache entry.
         */
        String key() {
            return mode + ":" + dpi + ":" + Math.round(q * 100) + ":" + gray;
        }

        /**
         * Text shown in progress messages while the plan is being evaluated.
         */
        String label() {
            return mode == MODE_BILEVEL
                    ? "black & white " + dpi + " dpi"
                    : (gray ? "gray " : "colour ") + dpi + " dpi, quality "
                    + Math.round(q * 100);
        }
    }


    /** An image XObject and the resource entries that point to it. */
    static final class Img {
        /**
         * stream is the original image stream, kept unchanged so restore can point holders back at
         * it. x is its PDFBox wrapper, which is used for decoding.
         */
        COSStream stream;
        PDImageXObject x;
        /**
         * Parallel lists in which holders[k] maps names[k] to this image. apply, restore and
         * mergeDuplicateImages rewrite every pair.
         */
        final List<COSDictionary> holders = new ArrayList<>();
        final List<COSName> names = new ArrayList<>();

        /**
         * origLen is the stored stream length at the time the image was recorded. pxW and pxH are
         * the image's pixel width and height.
         */
        long origLen;
        int pxW;
        int pxH;

        /**
         * Largest displayed width and height in points across all placements, taken from the
         * transformation matrix when the image was drawn.
         */
        float dispWpt;
        float dispHpt;

        /**
         * Set by record for stencil or 1-bit images, images with a Mask, SMaskInData, or JPX,
         * JBIG2 or CCITT filters. Such images are never re-encoded.
         */
        boolean skip;

        /**
         * Example: a 2,500-byte image, or one only 10 px wide, is left alone. An image never drawn
         * with a nonzero size is also left alone.
         */
        boolean eligible() {
            return !skip && origLen >= MIN_IMAGE_BYTES && pxW >= 16 && pxH >= 16
                    && dispWpt > 0 && dispHpt > 0;
        }

        /**
         * The scale makes the larger displayed extent reach the requested dpi. Any scale of 0.97
         * or more keeps the native size, so an image is never upsampled. Example: 2000x1000 px
         * shown at 288x144 pt at 150 dpi gives 288*150/72/2000 = 0.3, which is 600x300 px.
         */
        int[] size(int dpi) {
            double scale = Math.max(dispWpt * dpi / 72.0 / pxW,
                    dispHpt * dpi / 72.0 / pxH);
            if (scale >= 0.97) {
                scale = 1.0;
            }
            return new int[] {Math.max(1, (int) Math.round(pxW * scale)),
                    Math.max(1, (int) Math.round(pxH * scale))};
        }
    }


    /** Estimates output sizes by encoding all images per plan, with caches. */
    private static final class Search {
        final PDDocument doc;
        final List<Img> imgs;
        /**
         * Bytes that do not depend on the plan: the cleaned size minus the eligible images'
         * original lengths.
         */
        final long fixed;
        final boolean gray;
        /**
         * Enables flat-field and levels processing in gray mode and selects the scan schedule in
         * choose. run sets it only for gray scans.
         */
        final boolean scanned;
        final Px px;

        /**
         * True only when every image's native resolution is known and the lowest is at least 120
         * dpi.
         */
        final boolean allowBilevel;

        /**
         * Estimated total file size for each plan key. Entries are never evicted, so repeated
         * evaluations of a plan are free.
         */
        final Map<String, Long> totals = new HashMap<>();
        /**
         * Encoded bytes for each plan, index-aligned with imgs, with null where the original is
         * kept. Above 6 entries, eval removes whichever key the HashMap iterates first, so apply
         * must handle a missing entry.
         */
        final Map<String, byte[][]> encoded = new HashMap<>();
        /**
         * The access-ordered LinkedHashMap (third argument true) iterates least recently used
         * entries first, which put relies on for eviction. Values are gray byte[] or ARGB int[]
         * buffers.
         */
        final LinkedHashMap<String, Object> pixCache
                = new LinkedHashMap<>(16, 0.75f, true);
        /**
         * Approximate bytes held in pixCache: one byte per gray pixel and four per ARGB pixel.
         */
        long cacheBytes;
        /**
         * Number of distinct plans actually encoded. It is reported as Report.attempts and drives
         * the progress percentage.
         */
        int evals;

        Search(PDDocument doc, List<Img> imgs, long fixed, boolean gray,
               boolean scanned, Px px) {
            this.doc = doc;
            this.imgs = imgs;
            this.fixed = fixed;
            this.gray = gray;
            this.scanned = scanned;
            this.px = px;

            this.allowBilevel = minNativeDpi(imgs) >= 120;
        }

        /**
         * Lookup that never encodes. It returns -1 when the plan has not been evaluated.
         */
        long evalIfCached(Plan p) {
            Long hit = totals.get(p.key());
            return hit == null ? -1 : hit;
        }

        /** Total file size for a whole image setting. */
        long eval(Plan p) throws IOException {
            Long hit = totals.get(p.key());
            if (hit != null) {
                return hit;
            }
            evals++;
            long total = fixed;
            byte[][] bytes = new byte[imgs.size()][];
            for (int i = 0; i < imgs.size(); i++) {
                px.check();
                px.progress(UiText.t("Trying ") + p.label(),
                        Math.min(80, evals * 6) + 10);
                Img img = imgs.get(i);
                byte[] enc = null;
                try {
                    enc = encode(i, img, p);
                } catch (IOException e) {
                    if (e instanceof InterruptedIOException) {
                        throw e;
                    }
                    // keep the original image
                } catch (RuntimeException | OutOfMemoryError e) {
                    // Image could not be re-encoded; keep the original.
                }
                // A replacement must beat the original by more than the 160-byte allowance added
                // per replaced image. For example, with origLen 10,000 the encoding must be at
                // most 9,839 bytes.
                if (enc != null && enc.length + 160 < img.origLen) {
                    bytes[i] = enc;
                    total += enc.length + 160;
                } else {
                    total += img.origLen;
                }
            }
            // The total is cached before the encodings, so a total can survive after its byte
            // arrays have been evicted from encoded.
            totals.put(p.key(), total);
            if (encoded.size() > 6) {
                encoded.remove(encoded.keySet().iterator().next());
            }
            encoded.put(p.key(), bytes);
            return total;
        }

        private byte[] encode(int idx, Img img, Plan p) throws IOException {
            // Bi-level replacements are built without any mask, and apply copies SMask only for
            // JPEG. Images with SMask or Mask are therefore kept as originals under bi-level
            // plans.
            if (p.mode == MODE_BILEVEL && (img.x.getSoftMask() != null
                    || img.x.getCOSObject().containsKey(COSName.MASK))) {
                return null;
            }
            int[] size = img.size(p.dpi);
            int w = size[0];
            int h = size[1];
            boolean grayMode = p.gray || p.mode == MODE_BILEVEL;
            // The key is the image index, target size and g/c, so gray and colour buffers of one
            // image at one size are cached separately. For scans, gray buffers are cached after
            // flat-field and levels processing.
            String pixKey = idx + "@" + w + "x" + h + (grayMode ? "g" : "c");

            byte[] gray8 = null;
            int[] argb = null;
            Object cached = pixCache.get(pixKey);
            if (cached instanceof byte[]) {
                gray8 = (byte[]) cached;
            } else if (cached instanceof int[]) {
                argb = (int[]) cached;
            } else if (cached == null) {
                // Decoding happens straight at the target size, and a null result keeps the
                // original image.
                int[] pix = px.decode(img.x, w, h);
                if (pix == null) {
                    return null;
                }
                // Transparency is flattened onto white before gray conversion or JPEG encoding,
                // since neither keeps alpha.
                flattenOnWhite(pix);
                if (grayMode) {
                    gray8 = toGray(pix);
                    if (scanned) {
                        flatField(gray8, w, h);
                        levels(gray8);
                    }
                    put(pixKey, gray8, gray8.length);
                } else {
                    argb = pix;
                    put(pixKey, argb, argb.length * 4L);
                }
            }

            // gray8 is set here because bi-level plans always use gray mode.
            if (p.mode == MODE_BILEVEL) {
                boolean[] black = threshold(gray8, w, h, p.dpi);
                return ccitt(black, w, h);
            }
            // Gray samples are expanded to opaque ARGB with equal channels, because Px.jpeg takes
            // ARGB input.
            if (gray8 != null) {
                int[] ints = new int[gray8.length];
                for (int i = 0; i < ints.length; i++) {
                    int g = gray8[i] & 0xFF;
                    ints[i] = 0xFF000000 | (g << 16) | (g << 8) | g;
                }
                return px.jpeg(ints, w, h, p.q);
            }
            return px.jpeg(argb, w, h, p.q);
        }

        /**
         * A buffer larger than the whole budget is not stored, so that plan decodes it again next
         * time. After insertion, entries are evicted from the least recently used end until the
         * total fits, always skipping the entry just added.
         */
        private void put(String key, Object pixels, long approxBytes) {
            if (approxBytes > CACHE_BUDGET) {
                return;
            }
            pixCache.put(key, pixels);
            cacheBytes += approxBytes;
            Iterator<Map.Entry<String, Object>> it =
                    pixCache.entrySet().iterator();
            while (cacheBytes > CACHE_BUDGET && it.hasNext()) {
                Map.Entry<String, Object> e = it.next();
                if (e.getKey().equals(key)) {
                    continue;
                }
                Object v = e.getValue();
                cacheBytes -= v instanceof byte[]
                        ? ((byte[]) v).length : ((int[]) v).length * 4L;
                it.remove();
            }
        }
    }

    /** Picks the most detailed plan whose estimated size fits the ceiling. */
    private static Plan choose(Search s, long ceiling, Report r, boolean forced)
            throws IOException {
        // Groups are ordered from most to least detailed. Within a group, plans must get smaller
        // along the ladder for firstFit's binary search to hold. Scan plans are always gray, and
        // bi-level groups appear only when allowBilevel is set.
        List<Plan[]> schedule = new ArrayList<>();
        Plan floor;
        if (s.scanned) {
            schedule.add(jpegs(new int[] {220, 180, 150}, 0.70f, true));
            schedule.add(qualities(150, new float[] {0.64f, 0.58f}, true));
            if (s.allowBilevel) {
                schedule.add(bilevels(new int[] {300, 240, 200}));
            }
            schedule.add(jpegs(new int[] {130, 115, 100}, 0.60f, true));
            schedule.add(qualities(100, new float[] {0.55f, 0.50f}, true));
            if (s.allowBilevel) {
                schedule.add(bilevels(new int[] {170, 150, 125, 100}));
            }
            // The readable floor is JPEG at FLOOR_DPI and FLOOR_Q. For scans it is always gray;
            // otherwise it follows the Search's gray flag.
            floor = new Plan(MODE_JPEG, FLOOR_DPI, FLOOR_Q, true, true);
        } else {
            schedule.add(jpegs(JPEG_DPI, 0.70f, s.gray));
            schedule.add(qualities(100, Q_DOWN, s.gray));
            floor = new Plan(MODE_JPEG, FLOOR_DPI, FLOOR_Q, s.gray, true);
        }

        // The first group with a fitting plan wins.
        for (Plan[] group : schedule) {
            int fit = firstFit(s, group, ceiling);
            if (fit < 0) {
                continue;
            }
            Plan best = group[fit];
            // Only a fit in the first, most detailed group earns a try at the higher Q_UP
            // qualities at the same dpi.
            if (schedule.indexOf(group) == 0) {
                // The most detailed group fits: try higher qualities at the same dpi.
                for (float q : Q_UP) {
                    Plan higher = new Plan(MODE_JPEG, best.dpi, q, best.gray,
                            true);
                    if (s.eval(higher) > ceiling) {
                        break;
                    }
                    best = higher;
                }
            }
            best.fits = true;
            // Size of the readable floor, if it was already evaluated.
            long floorSize = s.evalIfCached(floor);
            r.smallestReadableBytes = floorSize > 0 ? floorSize : -1;
            return best;
        }

        // No readable plan fits.
        long floorSize = s.eval(floor);
        if (s.scanned && s.allowBilevel) {
            // Bi-level at the floor dpi, if that is smaller.
            Plan bw = new Plan(MODE_BILEVEL, FLOOR_DPI, 1.0f, true, true);
            long bwSize = s.eval(bw);
            if (bwSize < floorSize) {
                floor = bw;
                floorSize = bwSize;
            }
        }
        r.smallestReadableBytes = floorSize;

        // Without the forced flag, the floor is returned marked as not fitting. run saves it once
        // and stops retrying.
        if (!forced) {
            floor.fits = false;
            return floor;
        }

        // Under the forced flag, scans try bi-level at 90 down to 64 dpi before the JPEG rungs.
        // All of these are marked unreadable.
        if (s.scanned && s.allowBilevel) {
            // Forced: bi-level below the readable floor first.
            Plan[] mono = bilevels(new int[] {90, 80, 72, 64});
            for (Plan p : mono) {
                p.readable = false;
            }
            int fit = firstFit(s, mono, ceiling);
            if (fit >= 0) {
                mono[fit].fits = true;
                return mono[fit];
            }
        }

        // Forced: JPEG below the readable floor.
        Plan[] rungs = new Plan[FORCE.length];
        for (int i = 0; i < FORCE.length; i++) {
            rungs[i] = new Plan(MODE_JPEG, FORCE[i][0], FORCE[i][1] / 100f,
                    s.gray, false);
        }
        int fit = firstFit(s, rungs, ceiling);
        if (fit >= 0) {
            rungs[fit].fits = true;
            return rungs[fit];
        }
        // When nothing fits, the smaller of the last JPEG rung and a 64 dpi bi-level plan is
        // taken. It is returned only if it is smaller than the floor, otherwise the floor is.
        Plan tried = rungs[rungs.length - 1];
        if (s.scanned && s.allowBilevel) {
            Plan bw = new Plan(MODE_BILEVEL, 64, 1.0f, true, false);
            if (s.eval(bw) < s.eval(tried)) {
                tried = bw;
            }
        }
        tried.fits = false;
        return s.eval(tried) < floorSize ? tried : floor;
    }


    /** Index of the most detailed fitting plan in the ladder, by binary search; {@code -1} if none fits. */
    private static int firstFit(Search s, Plan[] ladder, long ceiling)
            throws IOException {
        // The least detailed rung is checked first: if even that overshoots, no rung fits and the
        // rest are never encoded.
        if (s.eval(ladder[ladder.length - 1]) > ceiling) {
            return -1;
        }
        // Invariant of the bisection: lo never fits and hi always fits. For a 6-rung ladder with
        // rung 0 failing, mid = 2 is tried next, and so on until the two are adjacent.
        int lo = 0;
        int hi = ladder.length - 1;
        if (s.eval(ladder[0]) <= ceiling) {
            return 0;
        }
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (s.eval(ladder[mid]) <= ceiling) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return hi;
    }

    /** Lowest native dpi among the images, 0 if unknown. */
    static int minNativeDpi(List<Img> imgs) {
        // Native dpi is pixels per displayed inch, taking the lower of the two axes. For example,
        // 1200 px shown across 576 pt is 72*1200/576 = 150 dpi. Images with no display size are
        // ignored.
        double min = Double.MAX_VALUE;
        for (Img img : imgs) {
            if (img.dispWpt <= 0 || img.dispHpt <= 0) {
                continue;
            }
            min = Math.min(min, Math.min(72.0 * img.pxW / img.dispWpt,
                    72.0 * img.pxH / img.dispHpt));
        }
        return min == Double.MAX_VALUE ? 0 : (int) Math.round(min);
    }

    /**
     * Builds readable JPEG plans at one quality across several resolutions.
     */
    private static Plan[] jpegs(int[] dpis, float quality, boolean gray) {
        Plan[] plans = new Plan[dpis.length];
        for (int i = 0; i < dpis.length; i++) {
            plans[i] = new Plan(MODE_JPEG, dpis[i], quality, gray, true);
        }
        return plans;
    }

    /** Qualities for fixed dpi. */
    private static Plan[] qualities(int dpi, float[] qualities, boolean gray) {
        Plan[] plans = new Plan[qualities.length];
        for (int i = 0; i < qualities.length; i++) {
            plans[i] = new Plan(MODE_JPEG, dpi, qualities[i], gray, true);
        }
        return plans;
    }

    /**
     * Builds readable bi-level plans. They are gray, and their 1.0 quality is never used.
     */
    private static Plan[] bilevels(int[] dpis) {
        Plan[] plans = new Plan[dpis.length];
        for (int i = 0; i < dpis.length; i++) {
            plans[i] = new Plan(MODE_BILEVEL, dpis[i], 1.0f, true, true);
        }
        return plans;
    }

    /** Replaces every eligible image with its encoding under {@code plan}. */
    private static void apply(PDDocument doc, Search search, Plan plan, Report r)
            throws IOException {
        // eval returns a cached total without re-encoding, so the encoded bytes may already have
        // been evicted. In that case both caches are cleared for the key to force a real encode.
        search.eval(plan);
        byte[][] bytes = search.encoded.get(plan.key());
        if (bytes == null) {
            // Encodings were evicted; encode again.
            search.encoded.remove(plan.key());
            search.totals.remove(plan.key());
            search.eval(plan);
            bytes = search.encoded.get(plan.key());
        }
        // Reset on every call because run may call apply up to three times.
        r.imagesChanged = 0;
        for (int i = 0; i < search.imgs.size(); i++) {
            Img img = search.imgs.get(i);
            byte[] data = bytes[i];
            if (data == null) {
                continue;
            }
            int[] size = img.size(plan.dpi);
            PDImageXObject replacement;
            // K = -1 declares pure two-dimensional (Group 4) CCITT data. Columns and Rows must
            // match the size that ccitt encoded, which is why Img.size is recomputed from the same
            // dpi.
            if (plan.mode == MODE_BILEVEL) {
                replacement = new PDImageXObject(doc, new ByteArrayInputStream(data),
                        COSName.CCITTFAX_DECODE, size[0], size[1], 1,
                        PDDeviceGray.INSTANCE);
                COSDictionary parms = new COSDictionary();
                parms.setInt(COSName.K, -1);
                parms.setInt(COSName.COLUMNS, size[0]);
                parms.setInt(COSName.ROWS, size[1]);
                replacement.getCOSObject().setItem(COSName.DECODE_PARMS, parms);
            } else {
                // The original SMask stream is reused as it is, so transparency carries over to
                // the JPEG. Images with a Mask were excluded as skip when they were recorded.
                replacement = JPEGFactory.createFromByteArray(doc, data);
                COSBase smask = img.stream.getDictionaryObject(COSName.SMASK);
                if (smask instanceof COSStream) {
                    replacement.getCOSObject().setItem(COSName.SMASK, smask);
                }
            }
            // Carry over entries that affect how the image is shown.
            COSStream original = img.stream;
            COSName[] carried = {COSName.getPDFName("OC"), COSName.INTERPOLATE,
                    COSName.getPDFName("Intent"), COSName.STRUCT_PARENT};
            for (COSName key : carried) {
                COSBase value = original.getItem(key);
                if (value != null) {
                    replacement.getCOSObject().setItem(key, value);
                }
            }
            // Every resource entry that named the image is pointed at the new stream. img.stream
            // still holds the original, which restore relies on.
            for (int k = 0; k < img.holders.size(); k++) {
                img.holders.get(k).setItem(img.names.get(k), replacement.getCOSObject());
            }
            r.imagesChanged++;
        }
    }

    /** Points every holder back at the original image streams. */
    private static void restore(PDDocument doc, Search search) {
        // Undoes apply by pointing each holder entry back at its original stream. The replacement
        // streams are left unreferenced.
        for (Img img : search.imgs) {
            for (int i = 0; i < img.holders.size(); i++) {
                img.holders.get(i).setItem(img.names.get(i), img.stream);
            }
        }
    }


    /** Flatten a transparent pixel onto white. */
    private static void flattenOnWhite(int[] argb) {
        // Each channel is blended with white in proportion to its alpha. For example, red 200 at
        // alpha 128 gives (200*128 + 255*127)/255 = 227.
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            int a = p >>> 24;
            if (a == 255) {
                continue;
            }
            int inv = 255 - a;
            int r = ((p >> 16) & 0xFF) * a + 255 * inv;
            int g = ((p >> 8) & 0xFF) * a + 255 * inv;
            int b = (p & 0xFF) * a + 255 * inv;
            argb[i] = 0xFF000000 | ((r / 255) << 16) | ((g / 255) << 8) | (b / 255);
        }
    }

    /**
     * The weights 77, 150 and 29 sum to 256, so shifting right by 8 keeps white at 255 and black
     * at 0.
     */
    static byte[] toGray(int[] argb) {
        byte[] g = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            g[i] = (byte) ((((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 150
                    + (p & 0xFF) * 29) >> 8);
        }
        return g;
    }


    /** Evens out an uneven scan background by dividing by a blockwise background estimate. */
    static void flatField(byte[] gray, int w, int h) {
        // Block size is at least 8, or one thirty-second of the shorter side. A 2480x3508 page
        // gets 77-pixel blocks in a 33 x 46 grid.
        int block = Math.max(8, Math.min(w, h) / 32);
        int bw = (w + block - 1) / block;
        int bh = (h + block - 1) / block;
        float[] back = new float[bw * bh];

        int[] hist = new int[256];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                Arrays.fill(hist, 0);
                int count = 0;
                for (int y = by * block;
                     y < Math.min(h, (by + 1) * block); y++) {
                    for (int x = bx * block;
                         x < Math.min(w, (bx + 1) * block); x++) {
                        hist[gray[y * w + x] & 0xFF]++;
                        count++;
                    }
                }
                // Each block's background is its 90th-percentile brightness: the level at which
                // 10% of its pixels are as bright or brighter.
                int acc = 0;
                int level = 255;
                for (int v = 255; v >= 0; v--) {
                    acc += hist[v];
                    if (acc >= count * 0.10) {
                        level = v;
                        break;
                    }
                }
                back[by * bw + bx] = level;
            }
        }

        // A 3x3 maximum lets blocks that are mostly ink take the paper level of a neighbouring
        // block.
        float[] pass = new float[back.length];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                float m = 0;
                for (int oy = -1; oy <= 1; oy++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        int ny = by + oy;
                        int nx = bx + ox;
                        if (ny < 0 || ny >= bh || nx < 0 || nx >= bw) {
                            continue;
                        }
                        m = Math.max(m, back[ny * bw + nx]);
                    }
                }
                pass[by * bw + bx] = m;
            }
        }
        // A 3x3 mean smooths the estimate. The floor of 60 keeps the later division from
        // over-brightening very dark regions.
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                float sum = 0;
                int n = 0;
                for (int oy = -1; oy <= 1; oy++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        int ny = by + oy;
                        int nx = bx + ox;
                        if (ny < 0 || ny >= bh || nx < 0 || nx >= bw) {
                            continue;
                        }
                        sum += pass[ny * bw + nx];
                        n++;
                    }
                }
                // Neighbourhood average, never below 60.
                back[by * bw + bx] = Math.max(60f, sum / n);
            }
        }

        // The background is bilinearly interpolated between block centres, and each pixel is
        // divided by it. For example, a pixel of 180 on a background of 200 becomes 230, and
        // results above 255 are clamped.
        for (int y = 0; y < h; y++) {
            float fy = (y + 0.5f) / block - 0.5f;
            fy = Math.max(0, Math.min(bh - 1f, fy));
            int y0 = (int) fy;
            int y1 = Math.min(bh - 1, y0 + 1);
            float ty = fy - y0;
            for (int x = 0; x < w; x++) {
                float fx = (x + 0.5f) / block - 0.5f;
                fx = Math.max(0, Math.min(bw - 1f, fx));
                int x0 = (int) fx;
                int x1 = Math.min(bw - 1, x0 + 1);
                float tx = fx - x0;

                float b = (back[y0 * bw + x0] * (1 - tx)
                        + back[y0 * bw + x1] * tx) * (1 - ty)
                        + (back[y1 * bw + x0] * (1 - tx)
                        + back[y1 * bw + x1] * tx) * ty;

                int value = (int) ((gray[y * w + x] & 0xFF) * 255f / b + 0.5f);
                gray[y * w + x] = (byte) (value > 255 ? 255 : value);
            }
        }
    }


    /** Stretches contrast: the darkest tail to black, the background to white. */
    static void levels(byte[] gray) {
        // lo is the 1st-percentile brightness, capped at 70. hi is the 55th percentile minus 12,
        // on the basis that most of a page is background. Spans under 60 leave the image
        // unchanged.
        int[] hist = new int[256];
        int total = gray.length;
        for (int i = 0; i < total; i++) {
            hist[gray[i] & 0xFF]++;
        }

        int lo = 0;
        int acc = 0;
        for (; lo < 256; lo++) {
            acc += hist[lo];
            if (acc >= total * 0.010) {
                break;
            }
        }
        int hi = 0;
        acc = 0;
        for (; hi < 256; hi++) {
            acc += hist[hi];
            if (acc >= total * 0.55) {
                break;
            }
        }
        hi = Math.max(hi - 12, 0);
        lo = Math.min(lo, 70);
        int span = hi - lo;
        if (span < 60) {
            return;
        }
        int[] curve = new int[256];
        for (int v = 0; v < 256; v++) {
            if (v <= lo) {
                curve[v] = 0;
            } else if (v >= hi) {
                curve[v] = 255;
            } else {
                // Linear stretch between the two points. With lo 40 and hi 230, a value of 135
                // maps to 95*255/190 = 127.
                curve[v] = (v - lo) * 255 / span;
            }
        }
        for (int i = 0; i < total; i++) {
            gray[i] = (byte) curve[gray[i] & 0xFF];
        }
    }


    /**
     * An integral image of (w+1) x (h+1) sums gives each pixel's local mean in constant time. The
     * window half-width is dpi/8, at least 6, so 300 dpi uses a 75 x 75 window.
     */
    static boolean[] threshold(byte[] gray, int w, int h, int dpi) {
        long[] integral = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            long row = 0;
            for (int x = 0; x < w; x++) {
                row += gray[y * w + x] & 0xFF;
                integral[(y + 1) * (w + 1) + x + 1] = integral[y * (w + 1) + x + 1] + row;
            }
        }
        int half = Math.max(6, dpi / 8);
        boolean[] black = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            int y0 = Math.max(0, y - half);
            int y1 = Math.min(h, y + half + 1);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - half);
                int x1 = Math.min(w, x + half + 1);
                long sum = integral[y1 * (w + 1) + x1] - integral[y0 * (w + 1) + x1]
                        - integral[y1 * (w + 1) + x0] + integral[y0 * (w + 1) + x0];
                int area = (x1 - x0) * (y1 - y0);
                int v = gray[y * w + x] & 0xFF;
                // Pixels under 80 are always black and pixels of 200 or more always white. In
                // between, a pixel is black when it is below 85% of its local mean, and the long
                // arithmetic keeps area*v*100 from overflowing.
                boolean well = v >= 200 || area * v * 100L >= sum * 85L;
                black[y * w + x] = v < 80 || !well;
            }
        }
        return black;
    }

    /**
     * Rows are packed most significant bit first, each padded to whole bytes (100 px gives 13
     * bytes), with set bits for black pixels. The packed data goes to PDFBox's CCITT fax encoder
     * with matching Columns and Rows.
     */
    static byte[] ccitt(boolean[] black, int w, int h) throws IOException {
        int rowBytes = (w + 7) / 8;
        byte[] raw = new byte[rowBytes * h];
        for (int y = 0; y < h; y++) {
            int base = y * rowBytes;
            for (int x = 0; x < w; x++) {
                if (black[y * w + x]) {
                    raw[base + (x >> 3)] |= (byte) (0x80 >> (x & 7));
                }
            }
        }
        COSDictionary parms = new COSDictionary();
        parms.setInt(COSName.COLUMNS, w);
        parms.setInt(COSName.ROWS, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                Math.max(1024, raw.length / 8));
        FilterFactory.INSTANCE.getFilter(COSName.CCITTFAX_DECODE)
                .encode(new ByteArrayInputStream(raw), out, parms, 0);
        return out.toByteArray();
    }


    /**
     * Removes XMP metadata, PieceInfo and tagging (structure tree, MarkInfo and per-page
     * StructParents) along with page thumbnails. Then, in one pass over all objects, it deflates
     * unfiltered streams and merges byte-identical font files.
     */
    private static void cleanup(PDDocument doc, Report r) {
        COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
        catalog.removeItem(COSName.METADATA);
        catalog.removeItem(COSName.PIECE_INFO);
        catalog.removeItem(COSName.getPDFName("StructTreeRoot"));
        catalog.removeItem(COSName.getPDFName("MarkInfo"));
        r.metadataStripped = true;

        for (PDPage page : doc.getPages()) {
            COSDictionary d = page.getCOSObject();
            d.removeItem(COSName.METADATA);
            d.removeItem(COSName.PIECE_INFO);
            d.removeItem(COSName.THUMB);
            d.removeItem(COSName.getPDFName("StructParents"));
        }

        Map<String, COSStream> fonts = new HashMap<>();
        List<COSObject> all;
        try {
            // If the object list cannot be read, the per-object pass is skipped and only the
            // catalog and page edits remain.
            all = doc.getDocument().getObjects();
        } catch (RuntimeException e) {
            return;
        }
        COSName[] fontFileKeys = {COSName.FONT_FILE, COSName.FONT_FILE2,
                COSName.FONT_FILE3};
        for (COSObject wrapper : all) {
            COSBase base = wrapper.getObject();
            if (!(base instanceof COSDictionary)) {
                continue;
            }
            COSDictionary d = (COSDictionary) base;
            if (base instanceof COSStream) {
                COSStream s = (COSStream) base;
                // Metadata streams themselves are kept; only references from other streams are
                // dropped.
                if (s.containsKey(COSName.METADATA)
                        && !COSName.METADATA.equals(s.getCOSName(COSName.TYPE))) {
                    s.removeItem(COSName.METADATA);
                }
                s.removeItem(COSName.PIECE_INFO);

                // Only streams without any Filter are compressed. Metadata and cross-reference
                // streams are excluded, and a failure leaves the stream unchanged.
                if (s.getItem(COSName.FILTER) == null
                        && !COSName.METADATA.equals(s.getCOSName(COSName.TYPE))
                        && !COSName.XREF.equals(s.getCOSName(COSName.TYPE))) {
                    try {
                        if (flate(s)) {
                            r.streamsCompressed++;
                        }
                    } catch (IOException | RuntimeException e) {
                    }
                }
            } else if (COSName.FONT_DESC.equals(d.getCOSName(COSName.TYPE))) {
                for (COSName key : fontFileKeys) {
                    COSBase ref = d.getDictionaryObject(key);
                    if (!(ref instanceof COSStream)) {
                        continue;
                    }
                    COSStream data = (COSStream) ref;
                    String h = hash(data);
                    if (h == null) {
                        continue;
                    }
                    // The key includes the FontFile key name, so equal bytes under FontFile2 and
                    // FontFile3 are not merged with each other. A repointed descriptor leaves its
                    // duplicate stream unreferenced.
                    COSStream prev = fonts.get(key.getName() + h);
                    if (prev == null) {
                        fonts.put(key.getName() + h, data);
                    } else if (prev != ref) {
                        d.setItem(key, prev);
                        r.duplicatesMerged++;
                    }
                }
            }
        }
    }

    /**
     * Streams under 200 bytes are skipped. The data is deflated once in memory only to measure the
     * gain, then written through createOutputStream with FlateDecode, which stores it filtered.
     */
    private static boolean flate(COSStream s) throws IOException {
        if (s.getLength() < 200) {
            return false;
        }
        byte[] raw;
        try (InputStream in = s.createRawInputStream()) {
            raw = readAll(in);
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // end() releases the Deflater's native memory even if the write fails.
        Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
        try (DeflaterOutputStream o = new DeflaterOutputStream(packed, def)) {
            o.write(raw);
        } finally {
            def.end();
        }
        // Only worth it if the deflated data is clearly smaller.
        if (packed.size() + 32 >= raw.length) {
            return false;
        }
        try (OutputStream out = s.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(raw);
        }
        return true;
    }

    /**
     * Reads until read returns zero or less.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[16384];
        int n;
        while ((n = in.read(tmp)) > 0) {
            buf.write(tmp, 0, n);
        }
        return buf.toByteArray();
    }

    /**
     * The digest covers the raw, still-encoded bytes, prefixed by their length. OR-ing with 0x100
     * keeps a leading zero, so 0x0a becomes "10a" and then "0a". Any failure returns null, and
     * callers then skip merging.
     */
    private static String hash(COSStream s) {
        try (InputStream in = s.createRawInputStream()) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] tmp = new byte[16384];
            int n;
            long size = 0;
            while ((n = in.read(tmp)) > 0) {
                md.update(tmp, 0, n);
                size += n;
            }
            StringBuilder sb = new StringBuilder().append(size).append(':');
            for (byte b : md.digest()) {
                sb.append(Integer.toHexString(0x100 | (b & 0xFF)).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Deletes names that the content never used from each Font and XObject subdictionary the scan
     * registered. Subdictionaries reachable from annotation appearances or the AcroForm's default
     * resources are spared, and if those cannot be fully collected, nothing is pruned.
     */
    private static void pruneUnused(PDDocument doc, Scan scan, Report r) {
        if (scan.pruneUnsafe) {
            return;
        }
        // An identity set, because equal-looking dictionaries must not count as the same object.
        Set<COSDictionary> live = Collections.newSetFromMap(new IdentityHashMap<>());

        try {
            for (PDPage page : doc.getPages()) {
                for (PDAnnotation annot : page.getAnnotations()) {
                    COSBase ap = annot.getCOSObject().getDictionaryObject(COSName.AP);
                    if (ap != null && !collectApResources(ap, live, 0)) {
                        return;
                    }
                }
            }
            // form fields default-resource (/DR) dictionary shared by all field appearances
            COSDictionary acro = doc.getDocumentCatalog().getCOSObject()
                    .getCOSDictionary(COSName.ACRO_FORM);
            if (acro != null) {
                COSDictionary dr = acro.getCOSDictionary(COSName.DR);
                if (dr != null) addSubs(dr, live);
            }
        } catch (IOException | RuntimeException e) {
            return;
        }

        // Each removed name counts toward fonts or XObjects depending on whether the scan saw the
        // subdictionary as a Font entry.
        for (Map.Entry<COSDictionary, Set<String>> e : scan.visitedSubs.entrySet()) {
            COSDictionary sub = e.getKey();
            if (live.contains(sub)) {
                continue;
            }
            Set<String> kept = e.getValue();
            List<COSName> dead = new ArrayList<>();
            for (COSName k : sub.keySet()) {
                if (!kept.contains(k.getName())) {
                    dead.add(k);
                }
            }
            boolean isFonts = scan.fontSubs.contains(sub);
            for (COSName k : dead) {
                sub.removeItem(k);
                if (isFonts) {
                    r.fontsRemoved++;
                } else {
                    r.xobjectsRemoved++;
                }
            }
        }
    }

    /**
     * An appearance entry is either a stream or a dictionary of state streams, so this recurses
     * through dictionaries. An appearance stream without Resources returns false, which stops all
     * pruning; nesting beyond depth 4 is not examined.
     */
    private static boolean collectApResources(COSBase ap, Set<COSDictionary> live,
                                              int depth) {
        if (depth > 4) {
            // Nested too deep to look further; stop here.
            return true;
        }
        if (ap instanceof COSObject) {
            ap = ((COSObject) ap).getObject();
        }
        if (ap instanceof COSStream) {
            COSDictionary res = ((COSStream) ap).getCOSDictionary(COSName.RESOURCES);
            if (res == null) {
                return false;
            }
            addSubs(res, live);
            return true;
        }
        if (ap instanceof COSDictionary) {
            COSDictionary d = (COSDictionary) ap;
            for (COSName key : d.keySet()) {
                if (!collectApResources(d.getDictionaryObject(key), live, depth + 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Marks a resource dictionary's Font and XObject subdictionaries as live.
     */
    private static void addSubs(COSDictionary res, Set<COSDictionary> live) {
        COSDictionary f = res.getCOSDictionary(COSName.FONT);
        COSDictionary x = res.getCOSDictionary(COSName.XOBJECT);
        if (f != null) {
            live.add(f);
        }
        if (x != null) {
            live.add(x);
        }
    }

    /**
     * Images are merged when their raw bytes and key dictionary entries agree. The duplicate's
     * holders are repointed to the kept stream and appended to its lists, so later apply and
     * restore cover them too.
     */
    private static void mergeDuplicateImages(Scan scan, Report r) {
        Map<String, Img> seen = new HashMap<>();
        List<COSStream> dropped = new ArrayList<>();
        for (Img img : scan.images.values()) {
            String h = hash(img.stream);
            if (h == null) {
                continue;
            }
            // The key combines the length-prefixed hash, pixel size, Filter, ColorSpace,
            // BitsPerComponent, Decode, Mask and the identity hash of SMask. Images therefore
            // merge only when they share the same SMask object or both have none.
            String key = h + "|" + img.pxW + "x" + img.pxH
                    + "|" + img.stream.getDictionaryObject(COSName.FILTER)
                    + "|" + img.stream.getDictionaryObject(COSName.COLORSPACE)
                    + "|" + img.stream.getInt(COSName.BITS_PER_COMPONENT)
                    + "|" + System.identityHashCode(
                    img.stream.getDictionaryObject(COSName.SMASK))
                    + "|" + img.stream.getDictionaryObject(COSName.DECODE)
                    + "|" + img.stream.getDictionaryObject(COSName.MASK);
            if (key.length() > 600) {
                continue;
            }
            Img keep = seen.get(key);
            if (keep == null) {
                seen.put(key, img);
                continue;
            }
            for (int i = 0; i < img.holders.size(); i++) {
                img.holders.get(i).setItem(img.names.get(i), keep.stream);
                keep.holders.add(img.holders.get(i));
                keep.names.add(img.names.get(i));
            }
            // The kept image takes the largest displayed size of the pair, so Img.size reserves
            // detail for its biggest placement.
            keep.dispWpt = Math.max(keep.dispWpt, img.dispWpt);
            keep.dispHpt = Math.max(keep.dispHpt, img.dispHpt);
            dropped.add(img.stream);
            r.duplicatesMerged++;
        }
        // Merged duplicates are no longer images of their own.
        for (COSStream s : dropped) {
            scan.images.remove(s);
        }
    }


    /** Content stream walker that records images and used resources. */
    static final class Scan extends PDFStreamEngine {
        // Keyed by stream identity.
        final Map<COSStream, Img> images = new IdentityHashMap<>();

        /**
         * Maps each Font or XObject subdictionary to the names actually used from it. A
         * subdictionary that was registered but never used keeps an empty set, so all of its
         * entries get pruned.
         */
        final Map<COSDictionary, Set<String>> visitedSubs = new IdentityHashMap<>();
        final Set<COSDictionary> fontSubs
                = Collections.newSetFromMap(new IdentityHashMap<>());

        /**
         * Set when any page's content failed to parse, since unread content may use names that
         * were never marked.
         */
        boolean pruneUnsafe;

        /**
         * Current form XObject nesting depth; recursion stops at 12.
         */
        int depth;

        // Reset per page.
        int textOps;
        /**
         * imageCover is the largest fraction of the crop box covered by any single image on the
         * page, capped at 1.
         */
        double imageCover;
        float pageArea;

        /**
         * Registers only the cm, q, Q and Tm handlers, so the transformation matrix and graphics
         * state stack are tracked, which record needs for displayed image sizes.
         */
        Scan() {
            addOperator(new Concatenate());
            addOperator(new Save());
            addOperator(new Restore());
            addOperator(new SetMatrix());
        }

        void beginPage(PDPage page) {
            textOps = 0;
            imageCover = 0;
            depth = 0;
            // A missing crop box gives an area of 0, and such a page is never counted as scanned.
            PDRectangle cb = page.getCropBox();
            pageArea = cb == null ? 0 : Math.abs(cb.getWidth() * cb.getHeight());
            visit(page.getResources());
        }

        /** Mostly covered by one image, with almost no text. */
        boolean pageLooksScanned() {
            // For example, a page whose largest image covers 70% of the crop box and that has 10
            // text-showing operators counts as scanned; the same page with 13 does not.
            return pageArea > 0 && imageCover >= 0.60 && textOps <= 12;
        }

        /**
         * Registers a resource dictionary's subdictionaries with empty name sets, without
         * overwriting sets that earlier pages already filled.
         */
        private void visit(PDResources res) {
            if (res == null) {
                return;
            }
            COSDictionary d = res.getCOSObject();
            COSDictionary f = d.getCOSDictionary(COSName.FONT);
            COSDictionary x = d.getCOSDictionary(COSName.XOBJECT);
            if (f != null) {
                if (!visitedSubs.containsKey(f)) {
                    visitedSubs.put(f, new HashSet<>());
                }
                fontSubs.add(f);
            }
            if (x != null && !visitedSubs.containsKey(x)) {
                visitedSubs.put(x, new HashSet<>());
            }
        }

        /**
         * Looks the name up in the resources currently in effect, which are the form's own while
         * inside showForm. A subdictionary that was not registered yet is added on the spot.
         */
        private void mark(COSName category, COSName name) {
            PDResources res = getResources();
            if (res == null) {
                return;
            }
            COSDictionary sub = res.getCOSObject().getCOSDictionary(category);
            if (sub == null) {
                return;
            }
            Set<String> names = visitedSubs.get(sub);
            if (names == null) {
                names = new HashSet<>();
                visitedSubs.put(sub, names);
                if (category == COSName.FONT) {
                    fontSubs.add(sub);
                }
            }
            names.add(name.getName());
        }

        @Override
        protected void processOperator(Operator op,
                                       List<COSBase> operands) throws IOException {
            String name = op.getName();
            // Do marks the XObject name as used, then either records an image or descends into a
            // form. The form's resources are registered before it is shown so its unused names can
            // be pruned as well.
            if ("Do".equals(name)) {
                if (operands.isEmpty() || !(operands.get(0) instanceof COSName)) {
                    return;
                }
                COSName xname = (COSName) operands.get(0);
                mark(COSName.XOBJECT, xname);
                PDResources res = getResources();
                if (res == null) {
                    return;
                }
                PDXObject xo;
                try {
                    xo = res.getXObject(xname);
                } catch (IOException e) {
                    return;
                }
                if (xo instanceof PDImageXObject) {
                    record((PDImageXObject) xo, res, xname);
                } else if (xo instanceof PDFormXObject && depth < 12) {
                    PDFormXObject form = (PDFormXObject) xo;
                    visit(form.getResources());
                    depth++;
                    try {
                        showForm(form);
                    } finally {
                        depth--;
                    }
                }
            } else if ("Tf".equals(name)) {
                if (!operands.isEmpty() && operands.get(0) instanceof COSName) {
                    mark(COSName.FONT, (COSName) operands.get(0));
                }
            } else if ("Tj".equals(name) || "TJ".equals(name)
                    || "'".equals(name) || "\"".equals(name)) {
                // Text-showing operators only count toward the scan test; they need no handler of
                // their own.
                textOps++;
            } else {
                super.processOperator(op, operands);
            }
        }

        private void record(PDImageXObject x, PDResources res, COSName xname) {
            // An image is drawn into the unit square, so the matrix's scaling factors give its
            // displayed width and height in points.
            Matrix m = getGraphicsState().getCurrentTransformationMatrix();
            float dw = Math.abs(m.getScalingFactorX());
            float dh = Math.abs(m.getScalingFactorY());
            if (pageArea > 0) {
                imageCover = Math.max(imageCover,
                        Math.min(1.0, (double) dw * dh / pageArea));
            }

            COSStream cos = x.getCOSObject();
            Img img = images.get(cos);
            if (img == null) {
                img = new Img();
                img.x = x;
                img.stream = cos;
                img.pxW = x.getWidth();
                img.pxH = x.getHeight();
                img.origLen = cos.getLength();
                boolean stencil = false;
                try {
                    stencil = x.isStencil();
                } catch (RuntimeException e) {
                }
                COSBase filter = cos.getDictionaryObject(COSName.FILTER);
                String filterStr = filter == null ? "" : filter.toString();
                // Formats and mask types that are not re-encoded. A failing stencil check counts
                // the image as not a stencil.
                img.skip = stencil
                        || x.getBitsPerComponent() == 1
                        || cos.containsKey(COSName.MASK)
                        || filterStr.contains("JPXDecode")
                        || filterStr.contains("JBIG2Decode")
                        || filterStr.contains("CCITTFax")
                        || cos.containsKey(COSName.getPDFName("SMaskInData"));
                images.put(cos, img);
            }
            // The same subdictionary and name pair is stored only once, even when the image is
            // drawn many times.
            COSDictionary xobjects = res.getCOSObject().getCOSDictionary(COSName.XOBJECT);
            if (xobjects != null) {
                boolean known = false;
                for (int i = 0; i < img.holders.size(); i++) {
                    if (img.holders.get(i) == xobjects
                            && img.names.get(i).equals(xname)) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    img.holders.add(xobjects);
                    img.names.add(xname);
                }
            }
            img.dispWpt = Math.max(img.dispWpt, dw);
            img.dispHpt = Math.max(img.dispHpt, dh);
        }
    }

    /** Bytes the doc required to write */
    static long sizeOf(PDDocument doc) throws IOException {
        // Saving into a byte-counting stream measures the serialised size without writing a file.
        Counter counter = new Counter();
        doc.save(counter);
        return counter.count;
    }

    /** Counts bytes written and discards them. */
    private static final class Counter extends OutputStream {
        /**
         * Counts the bytes passed to either write method and keeps none of them.
         */
        long count;

        @Override
        public void write(int b) {
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) {
            count += len;
        }

        /**
         * Does nothing, so the count can still be read after save is done with the stream.
         */
        @Override
        public void close() {
        }
    }
}
