package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.graphics.PDXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Compresses PDFs by re-encoding embedded images as JPEG or, when allowed,
 * by re-rendering whole pages as images. Also exports pages as images and
 * extracts text.
 *
 * All heavy work runs against temporary files; the original is never
 * modified. Outputs are written to a temp file next to the destination and
 * then renamed (or copied) into place, and a wall-clock budget stops long
 * jobs.
 */
final class PdfOptimizeEngine {

    // Safety limits.
    static final long MAX_INPUT_BYTES = 200L * 1024 * 1024;
    static final long MIN_TARGET_BYTES = 5L * 1024;  // 5 KB is the smallest sensible target

    /** Fixed steps for the named presets: longest image side in pixels and JPEG quality. */
    private static final Step LOW_STEP = new Step(2400, 0.85f);
    private static final Step RECOMMENDED_STEP = new Step(1700, 0.72f);
    private static final Step EXTREME_STEP = new Step(1150, 0.52f);

    static final int MAX_PAGES = 2000;
    static final int MAX_EXPORT_PAGES = 300;
    /** Upper bound on pixels for one rendered page. */
    static final long MAX_RENDER_PIXELS = 14_000_000L;

    /** Upper bound on decoded pixels per image; decoding is subsampled to stay under it. */
    private static final long MAX_DECODE_PIXELS = 24_000_000L;
    /** Hard cap on how many image XObjects we will enumerate, so malformed or
     *  enormous PDFs cannot force unbounded metadata walks. */
    private static final int MAX_IMAGES = 6000;
    /** Skip images whose encoded size is already this small. */
    private static final long MIN_IMAGE_BYTES = 6L * 1024;
    /** Skip images with fewer pixels than this in total. */
    private static final int MIN_IMAGE_PIXELS = 96 * 96;
    private static final Step EXTREME_RASTER = new Step(96, 0.50f);
    /** Image re-encoding ladder, mildest first: longest side in pixels and JPEG quality. */
    private static final Step[] IMAGE_LADDER = {
            new Step(2200, 0.80f), new Step(1800, 0.72f), new Step(1500, 0.64f),
            new Step(1250, 0.56f), new Step(1050, 0.48f), new Step(880, 0.42f),
            new Step(740, 0.36f), new Step(620, 0.31f), new Step(520, 0.27f),
            new Step(430, 0.23f), new Step(350, 0.19f), new Step(280, 0.15f),
            new Step(220, 0.12f)
    };
    /** Page re-render ladder, mildest first: dpi and JPEG quality. */
    private static final Step[] RASTER_LADDER = {
            new Step(150, 0.62f), new Step(130, 0.55f), new Step(110, 0.48f),
            new Step(96, 0.42f), new Step(84, 0.36f), new Step(72, 0.31f),
            new Step(62, 0.27f), new Step(54, 0.23f), new Step(46, 0.19f),
            new Step(40, 0.15f)
    };

    interface Progress { void onProgress(int done, int total, String message); }

    enum Preset { LOW, RECOMMENDED, EXTREME, CUSTOM }

    static final class CompressOptions {
        Preset preset = Preset.RECOMMENDED;
        /** CUSTOM only: the size to reach, in bytes. */
        long targetBytes = 0;
        /** Convert images to grayscale. Text stays vector, so it remains crisp. */
        boolean grayscale = false;
        /** Keep text crisp. When true we only shrink IMAGES and never
         *  rasterize pages. When false we may rasterize as a last resort,
         *  which turns the whole page into a picture. */
        boolean keepTextSharp = true;
        String password;
        boolean stripMetadata = true;
        /** Wall-clock budget for the whole job. */
        long timeBudgetMs = DEFAULT_TIME_BUDGET_MS;
        File tempDir;
        /** CUSTOM only: the user explicitly wants a size their pages cannot be
         *  readable at. */
        boolean forceBelowReadable = false;

        static CompressOptions preset(Preset p) { CompressOptions o = new CompressOptions(); o.preset = p; return o; }
        static CompressOptions custom(long target, boolean sharpText, boolean bw) {
            CompressOptions o = new CompressOptions(); o.preset = Preset.CUSTOM;
            o.targetBytes = target; o.keepTextSharp = sharpText;
            o.grayscale = bw; return o;
        }
    }

    /** Default time budget for a job. */
    static final long DEFAULT_TIME_BUDGET_MS = 180_000L;
    /** Default cap on extracted text length. */
    static final int DEFAULT_MAX_TEXT_CHARS = 2_000_000;

    static final class CompressResult {
        Preset preset;
        long inputBytes;
        long outputBytes;
        long targetBytes;            // CUSTOM only: what the user asked for
        int pages;
        int imagesFound;
        int imagesRecompressed;
        boolean alreadyOptimal;
        boolean targetMet;           // did we reach the size?
        boolean textPreserved = true;
        boolean rasterized;
        boolean signatureInvalidated;
        boolean protectionRemoved;
        boolean grayscale;           // was grayscale conversion requested
        boolean blackAndWhite;       // the output actually came out black and white
        boolean readable = true;     // pictures stay at readable quality
        boolean forced;              // user explicitly approved below-readable output
        boolean smallestNeedsRaster; // the undercut was reachable ONLY by rasterizing
        long smallestReadableBytes;  // smallest size reachable while pages stay readable
        long smallestAchievableBytes;// smallest size found
        long textAndVectorBytes;     // bytes not spent on pictures — the hard floor
        boolean inputAlreadyLowRes;
        int inputDpi;
        String plan = "";            // the downsampling that was found best
        boolean scanned;             // the input looks like scanned pages
        int detailLevel;
        int jpegQuality;
        int attempts;
        long elapsedMs;
        boolean timedOut;
        String note = "";
        File output;
        /**
         * Negative when the output is larger. An empty input gives 0.
         */
        int savedPercent() {
            if (inputBytes <= 0) return 0;
            return (int) Math.round(100.0 * (inputBytes - outputBytes) / inputBytes);
        }
    }

    private PdfOptimizeEngine() { }

    static CompressResult compress(Context ctx, File input, File output,
                                   CompressOptions opt, Progress progress)
            throws IOException {
        if (opt == null) opt = new CompressOptions();
        // Start time of the job. elapsedMs is measured from here.
        long deadline = System.currentTimeMillis();
        checkInput(input);
        checkTarget(input, output);
        File tmpRoot = scratchDir(opt.tempDir, output);
        checkSpace(tmpRoot, input.length());
        init(ctx);

        Guard guard = new Guard(opt.timeBudgetMs);
        Probe probe = probe(input, opt.password, tmpRoot);

        CompressResult r = new CompressResult();
        r.preset = opt.preset;
        r.inputBytes = input.length();
        r.pages = probe.pages;
        r.grayscale = opt.grayscale;
        r.signatureInvalidated = probe.signed;

        if (opt.preset == Preset.CUSTOM) {
            return compressToSize(input, output, opt, progress,
                    deadline, tmpRoot, guard, probe, r);
        }

        List<Attempt> attempts = new ArrayList<Attempt>();
        try {
            Attempt top;
            if (opt.preset == Preset.CUSTOM) {
                top = searchTarget(ctx, input, opt, tmpRoot, guard,
                        progress, r, attempts);
            } else {
                top = imageAttempt(input, opt, opt.preset == Preset.LOW ? LOW_STEP
                                : opt.preset == Preset.EXTREME ? EXTREME_STEP
                                : RECOMMENDED_STEP,
                        tmpRoot, guard, progress);
                attempts.add(top);
                r.attempts = 1;
                // The unchanged copy is always a fallback, so the reported floor never exceeds the
                // input size.
                r.smallestAchievableBytes = Math.min(top.bytes, r.inputBytes);
                r.smallestNeedsRaster = false;
                // Named presets have no size goal, so they always count as met.
                r.targetMet = true;
            }
            // The input is copied unchanged only when no attempt beat it. Grayscale requests and
            // encrypted inputs are always rewritten, even if larger, so the output is gray or
            // unprotected as promised.
            final boolean nothingFits = top == null || (top.bytes >= r.inputBytes
                    && !opt.grayscale && !probe.encrypted);
            final File dest = tempNear(output);
            try {
                if (nothingFits) {
                    copyFile(input, dest, guard);
                    r.alreadyOptimal = true;
                    r.textPreserved = true;
                    r.rasterized = false;
                    r.note = "This PDF is already as small as these settings can make it; saved an unchanged copy.";
                } else {
                    // The attempt's file is moved away here, so the cleanup in the outer finally
                    // finds nothing left to delete for it.
                    moveOrCopy(top.file, dest, guard);
                    r.rasterized = top.raster;
                    r.textPreserved = !top.raster;
                    r.imagesFound = top.imagesFound;
                    r.imagesRecompressed = top.imagesRecompressed;
                    r.detailLevel = top.step.value;
                    // Quality as a percentage, e.g. 0.72 becomes 72.
                    r.jpegQuality = Math.round(top.step.quality * 100f);
                }
                commit(dest, output);
            } finally {
                // Still present only if commit failed; otherwise it was renamed to output.
                if (dest.exists()) dest.delete();
            }
            r.output = output;
            r.outputBytes = output.length();
            // Protection is reported as removed only when a rewritten file was saved. An unchanged
            // copy keeps the input's encryption.
            r.protectionRemoved = probe.encrypted && !r.alreadyOptimal;
            if (opt.preset == Preset.CUSTOM) {
                r.targetBytes = opt.targetBytes;
                r.targetMet = r.outputBytes <= opt.targetBytes;
                r.smallestAchievableBytes = Math.min(
                        r.smallestAchievableBytes > 0 ? r.smallestAchievableBytes
                                : Long.MAX_VALUE, r.outputBytes);
                if (r.note.isEmpty() || r.alreadyOptimal) {
                    r.note = customNote(r, opt);
                }
            } else if (r.note.isEmpty()) {
                r.note = r.rasterized
                        ? "Pages were turned into images: text is no longer selectable."
                        : (r.imagesRecompressed == 0
                        ? "No images to shrink; text and drawings were kept as they are."
                        : "Text kept selectable; " + r.imagesRecompressed + " image(s) made smaller.");
            }
            r.elapsedMs = System.currentTimeMillis() - deadline;
            return r;
        } finally {
            for (Attempt a : attempts)
                if (a != null && a.file != null) a.file.delete();
        }
    }

    /** A measurement for one preset, kept as a temporary file so the user can
     *  download exactly the PDF that was measured instead of compressing twice. */
    static final class PresetMeasurement {
        Preset preset;
        CompressResult result;
        File scratch;
        String error;
    }

    /** Compresses with each named preset (LOW, RECOMMENDED, EXTREME) into the
     *  given scratch folder, so the sizes can be compared. The caller cleans up
     *  with {@link #discard} or keeps one with {@link #commitMeasurement}. */
    static List<PresetMeasurement> measurePresets(Context ctx, File input,
            CompressOptions source, File parent, Progress progress)
            throws IOException {
        checkInput(input);
        if (parent == null) throw new IOException("No scratch folder");
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot create scratch folder");
        // Up to three scratch PDFs are kept at once. checkSpace also doubles this figure and adds
        // headroom.
        checkSpace(parent, input.length() * 3);

        List<PresetMeasurement> out = new ArrayList<PresetMeasurement>();
        Preset[] presets = { Preset.LOW, Preset.RECOMMENDED, Preset.EXTREME };
        try {
            for (int i = 0; i < presets.length; i++) {
                checkCancel();
                PresetMeasurement m = new PresetMeasurement();
                m.preset = presets[i];
                CompressOptions opts = new CompressOptions();
                opts.preset = presets[i];
                opts.grayscale = source != null && source.grayscale;
                opts.keepTextSharp = true; // measurements never rasterize
                opts.password = source == null ? null : source.password;
                opts.stripMetadata = source == null || source.stripMetadata;
                opts.timeBudgetMs = source == null ? DEFAULT_TIME_BUDGET_MS : source.timeBudgetMs;
                opts.tempDir = parent;
                File dest = uniqueFile(parent, "rabex-measure-" + presets[i].name()
                        .toLowerCase(Locale.ROOT), ".pdf");
                // Each preset gets its own 100-unit slice of a 300-unit bar. Example: RECOMMENDED
                // (i = 1) at 5 of 10 pages reports 150 of 300. base / 100 recovers the index
                // inside the lambda.
                final int base = i * 100;
                Progress scoped = progress == null ? null
                        : (done, total, msg) -> progress.onProgress(base
                        + (total > 0 ? done * 100 / total : 0), presets.length * 100,
                        presets[base / 100].name() + ": " + msg);
                try {
                    m.result = compress(ctx, input, dest, opts, scoped);
                    m.scratch = dest;
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (InvalidPasswordException e) {
                    throw e;
                } catch (IOException e) {
                    dest.delete();
                    m.error = e.getMessage() == null ? "Could not compress" : e.getMessage();
                }
                out.add(m);
            }
            return out;
        } catch (RuntimeException e) {
            discard(out);
            throw e;
        } catch (Error e) {
            discard(out);
            throw e;
        } catch (IOException e) {
            discard(out);
            throw e;
        }
    }

    /** Moves a measured scratch output to the caller's destination without
     *  running another rewrite, so the downloaded size is the displayed size. */
    static CompressResult commitMeasurement(PresetMeasurement measurement,
            File input, File output) throws IOException {
        if (measurement == null || measurement.result == null
                || measurement.scratch == null || !measurement.scratch.isFile())
            throw new IOException("That size is no longer available; compress again");
        checkTarget(input, output);
        File dest = tempNear(output);
        try {
            moveOrCopy(measurement.scratch, dest, new Guard(DEFAULT_TIME_BUDGET_MS));
            commit(dest, output);
        } finally {
            if (dest.exists()) dest.delete();
        }
        // The scratch file has been moved to the user's output. Clearing it stops a later
        // discard() from deleting anything at that path.
        measurement.scratch = null; // ownership transferred to the user
        measurement.result.output = output;
        measurement.result.outputBytes = output.length();
        return measurement.result;
    }

    static void discard(List<PresetMeasurement> measurements) {
        if (measurements == null) return;
        for (PresetMeasurement m : measurements)
            if (m != null && m.scratch != null) { m.scratch.delete(); m.scratch = null; }
    }

    /**
     * Reaches a FILE SIZE the user asked for, using {@link PdfShrink} to shrink
     * images while text stays vector. If only cleanup was possible and the
     * result is not smaller, an unchanged copy of the input is saved instead.
     */
    private static CompressResult compressToSize(File input, File output,
            CompressOptions opt, Progress progress, long deadline, File tmpRoot, Guard guard,
            Probe probe, CompressResult r) throws IOException {
        long target = opt.targetBytes;
        if (target < MIN_TARGET_BYTES)
            throw new IOException("Target too small: the minimum is "
                    + human(MIN_TARGET_BYTES));
        r.targetBytes = target;
        File dest = tempNear(output);
        try (PDDocument doc = load(input, opt.password, tmpRoot)) {
            prepareForWrite(doc, opt.stripMetadata);
            PdfShrink.Report report = PdfShrink.run(doc, r.inputBytes, dest, target,
                    opt.grayscale, opt.forceBelowReadable, new AndroidPx(guard, progress));

            // The input is copied unchanged only when nothing beyond cleanup was done and the
            // rewrite is not smaller. Encrypted inputs keep the rewrite so protection is still
            // removed.
            boolean copy = report.onlyCleanup
                    && !probe.encrypted && input.length() <= dest.length();
            if (copy) {
                dest.delete();
                copyFile(input, dest, guard);
                r.alreadyOptimal = true;
            }
            commit(dest, output);
            r.output = output;
            r.outputBytes = output.length();
            r.targetMet = r.outputBytes <= target;
            r.rasterized = false;
            r.textPreserved = true;
            r.grayscale = report.gray;
            r.imagesFound = report.images;
            r.imagesRecompressed = report.imagesChanged;
            r.attempts = report.attempts;
            r.detailLevel = report.effectiveDpi;
            r.jpegQuality = report.quality;
            r.readable = report.readable;
            r.smallestReadableBytes = report.smallestReadableBytes > 0
                    ? report.smallestReadableBytes : r.outputBytes;
            r.smallestAchievableBytes = Math.min(r.outputBytes, r.smallestReadableBytes);
            r.smallestNeedsRaster = false; // text is never rasterized in this mode
            r.textAndVectorBytes = report.textAndVectorBytes;
            r.inputAlreadyLowRes = report.inputAlreadyLowRes;
            r.inputDpi = report.inputDpi;
            r.scanned = report.scanned;
            r.blackAndWhite = report.bilevel;
            r.forced = opt.forceBelowReadable;
            r.plan = report.plan;
            r.protectionRemoved = probe.encrypted && !r.alreadyOptimal;
            r.note = sizeNote(r);
            r.elapsedMs = System.currentTimeMillis() - deadline;
            return r;
        } catch (TimeUp u) {
            throw new IOException("Took too long to find the best size. Try a bigger size or fewer pages.");
        } finally {
            if (dest.exists()) dest.delete();
        }
    }

    /** Explains the outcome of a size-targeted compression. */
    private static String sizeNote(CompressResult r) {
        if (r.inputAlreadyLowRes)
            return "This PDF's pages are already very blurry pictures (about "
                    + r.inputDpi + " dpi). Compress the ORIGINAL PDF instead for readable text.";
        if (r.targetMet && r.readable) {
            if (r.imagesRecompressed == 0)
                return "Reached " + human(r.outputBytes)
                        + " by cleaning up the file. Text, drawings and images untouched.";
            return "Reached " + human(r.outputBytes) + " (target " + human(r.targetBytes)
                    + "). Text stays sharp; pictures: " + r.plan + ".";
        }
        if (r.targetMet)
            return "Reached " + human(r.outputBytes) + " but pictures are below readable quality ("
                    + r.plan + "). Check the preview.";
        if (r.textAndVectorBytes > r.targetBytes)
            return "Text, fonts and drawings alone are " + human(r.textAndVectorBytes)
                    + ", so " + human(r.targetBytes)
                    + " is not possible without ruining the text. Smallest readable: "
                    + human(r.smallestReadableBytes) + ".";
        return "Smallest readable size is about " + human(r.smallestReadableBytes) + "; "
                + human(r.targetBytes) + " would make the pages unreadable.";
    }

    /** Explains the outcome of a ladder search against a target size. */
    private static String customNote(CompressResult r, CompressOptions opt) {
        if (r.targetMet) {
            String reached = "Reached " + human(r.outputBytes) + " (target " + human(r.targetBytes) + ").";
            return reached + (r.rasterized
                    ? " Pages were turned into images: text is no longer selectable."
                    : " Text kept selectable.");
        }
        StringBuilder sb = new StringBuilder("Could not reach ").append(human(r.targetBytes))
                .append(". Smallest possible here: ").append(human(r.smallestAchievableBytes)).append('.');
        if (opt.keepTextSharp)
            sb.append(" Turning off Keep text sharp may go smaller (text will not be selectable).");
        else if (!opt.grayscale)
            sb.append(" Grayscale may go a little smaller.");
        if (r.timedOut) sb.append(" Stopped early: time limit.");
        return sb.toString();
    }

    // ---- target search -------------------------------------------------------

    /**
     * Finds the mildest optimization that fits under the target: first along
     * the image ladder, then, if nothing fits and sharp text is not required,
     * along the page re-render ladder. Returns the best fit, otherwise the
     * smallest result, otherwise null.
     */
    private static Attempt searchTarget(Context ctx, File input, CompressOptions opt,
                                        File tmpRoot, Guard guard, Progress progress,
                                        CompressResult r, List<Attempt> attempts) throws IOException {
        long target = opt.targetBytes;
        if (target < MIN_TARGET_BYTES)
            throw new IOException("Target too small: the minimum is " + human(MIN_TARGET_BYTES));
        long inputBytes = input.length();
        r.smallestAchievableBytes = inputBytes;

        // Returning null makes the caller save an unchanged copy. Grayscale requests still run the
        // search because the output must change.
        if (inputBytes <= target && !opt.grayscale) {
            // The untouched file already fits the request.
            r.note = "Already within the size you asked for.";
            return null;
        }

        Search s = new Search(target);

        // Pass 1 — image downsampling + re-encoding. Text stays vector,
        // fonts/links/outlines untouched.
        s.run(IMAGE_LADDER, false, input, opt, tmpRoot, guard, progress, r, attempts);
        // Taken from the harshest image rung, which always runs unless time is already up.
        boolean noImages = s.lastImagesFound == 0;

        // Pass 2 — re-render pages as JPEGs, discarding the text layer; only
        // when images alone cannot get there AND the user did not insist on
        // crisp text.
        if ((s.best == null && !opt.keepTextSharp && !guard.expired())) {
            s.run(RASTER_LADDER, true, input, opt, tmpRoot, guard, progress, r, attempts);
        }

        r.attempts = s.attempts;
        r.timedOut = s.timedOut;
        // Capped at the input size because an unchanged copy is always possible.
        r.smallestAchievableBytes = Math.min(inputBytes,
                s.smallest == null ? Long.MAX_VALUE : s.smallest.bytes);
        r.smallestNeedsRaster = s.smallest != null && s.smallest.raster
                && s.smallest.bytes < inputBytes;
        if (noImages && opt.keepTextSharp)
            r.note = "This PDF has no large images to shrink; with Keep text sharp on, "
                    + "its text and drawings stay as they are.";

        // A fitting attempt is preferred. Otherwise the smallest one is returned so the user still
        // gets the closest result.
        Attempt chosen = s.best != null ? s.best : s.smallest;
        if (chosen == null && s.timedOut)
            throw new IOException("Ran out of time before any attempt finished. "
                    + "Try a smaller PDF or a named preset.");
        return chosen;
    }

    /** Stateful ladder search: binary search for the mildest rung under target. */
    private static final class Search {
        final long target;
        Attempt best;       // mildest result at or under target
        Attempt smallest;   // smallest result regardless (fallback if none fit)
        int attempts;
        boolean timedOut;
        int lastImagesFound = -1;

        Search(long target) { this.target = target; }

        /**
         * Walks one ladder. Attempts are ordered mild → aggressive, so "does it
         * fit?" flips from false to true once — a binary search finds the
         * boundary without trying every rung.
         */
        void run(Step[] ladder, boolean raster, File input, CompressOptions opt,
                 File tmpRoot, Guard guard, Progress progress, CompressResult r,
                 List<Attempt> attempts) throws IOException {
            int total = r.pages;
            // Try the most aggressive rung first: if even that misses, nothing on this ladder fits.
            Attempt top = tryStep(ladder, ladder.length - 1, raster, input, opt, tmpRoot,
                    guard, progress, total, attempts);
            if (top == null) return; // stopped (timeout)
            if (!raster) lastImagesFound = top.imagesFound;
            if (top.bytes > target) return;                       // nothing fits
            // With no images, every rung of the image ladder writes the same file, so searching
            // further is wasted time.
            if (!raster && top.imagesFound == 0) return;          // image pass is futile

            // Invariant: ladder[hi] fits; binary-search the boundary in [0, hi).
            int lo = 0, hi = ladder.length - 1;
            while (lo < hi && !guard.expired()) {
                int mid = (lo + hi) / 2;
                Attempt a = tryStep(ladder, mid, raster, input, opt, tmpRoot,
                        guard, progress, total, attempts);
                if (a == null) break;                              // timed out mid-search
                if (a.bytes <= target) hi = mid; else lo = mid + 1;
            }
            // The budget ran out before lo and hi met. best still holds the mildest fit found so
            // far.
            if (lo < hi) timedOut = true; // budget cut the search short (best kept)
        }

        /** Runs one step, records it, returns it (null only on a stop). */
        private Attempt tryStep(Step[] ladder, int idx, boolean raster, File input,
                                CompressOptions opt, File tmpRoot, Guard guard,
                                Progress progress, int total, List<Attempt> attempts)
                throws IOException {
            if (guard.expired()) { timedOut = true; return null; }
            Attempt a;
            try {
                a = raster ? rasterAttempt(input, opt, ladder[idx], tmpRoot, guard, progress, total)
                        : imageAttempt(input, opt, ladder[idx], tmpRoot, guard, progress);
            } catch (TimeUp u) { timedOut = true; return null; }
            this.attempts++;
            keep(a, attempts);
            return a;
        }

        /**
         * Keeps at most two live files: the mildest fit and the overall smallest, which may be the
         * same attempt. A displaced one is deleted unless it still fills the other role. Survivors
         * go into the shared list so the caller's finally removes them. An attempt that is neither
         * is deleted at once.
         */
        private void keep(Attempt a, List<Attempt> all) {
            boolean fits = a.bytes <= target;
            // A fitting result that keeps text always beats a fitting raster result. Between two
            // of the same kind, the lower ladder index (milder) wins.
            boolean betterThanBest = fits && (best == null
                    || (best.raster == a.raster && rank(a) < rank(best))
                    || (best.raster && !a.raster)); // prefer non-rasterized when it fits
            if (betterThanBest) {
                if (best != null && best != smallest) best.file.delete();
                best = a;
            }
            boolean smaller = smallest == null || a.bytes < smallest.bytes;
            if (smaller) {
                if (smallest != null && smallest != best) smallest.file.delete();
                smallest = a;
            }
            if (!betterThanBest && !smaller) a.file.delete();
            else all.add(a);
        }

        /**
         * Matches by identity, so only Step instances taken from the ladders get a real rank. Any
         * other Step ranks after every rung.
         */
        private static int rank(Attempt a) {
            Step[] ladder = a.raster ? RASTER_LADDER : IMAGE_LADDER;
            for (int i = 0; i < ladder.length; i++)
                if (ladder[i] == a.step) return i;
            return ladder.length;
        }

    }

    // ---- attempts -----------------------------------------------------------

    /** Streaming, faithful pass: re-encode large embedded images only. */
    private static Attempt imageAttempt(File input, CompressOptions opt, Step step,
                                        File tmpRoot, Guard guard, Progress progress)
            throws IOException {
        // Every attempt reloads the input from disk, so rungs never compound on each other's
        // output.
        File tmp = File.createTempFile("rabex-opt-", ".pdf", tmpRoot);
        boolean ok = false;
        try (PDDocument doc = load(input, opt.password, tmpRoot)) {
            prepareForWrite(doc, opt.stripMetadata);
            ImagePass pass = new ImagePass(doc, step, opt.grayscale, guard);
            int total = doc.getNumberOfPages();
            for (int i = 0; i < total; i++) {
                guard.check();
                if (progress != null) progress.onProgress(i, total, "Shrinking images");
                PDPage page = doc.getPage(i);
                // Embedded page thumbnails would still show the old images and add bytes.
                if (opt.stripMetadata) page.getCOSObject().removeItem(COSName.THUMB);
                pass.walk(page.getResources(), 0);
            }
            if (progress != null) progress.onProgress(total, total, UiText.t("Saving"));
            // Saving a large document can take a while, so the budget is checked once more first.
            guard.check();
            doc.save(tmp);
            ok = true;
            Attempt a = new Attempt();
            a.file = tmp;
            a.bytes = tmp.length();
            a.raster = false;
            a.step = step;
            a.imagesFound = pass.found;
            a.imagesRecompressed = pass.replaced;
            return a;
        } finally {
            if (!ok) tmp.delete();
        }
    }

    /** Full fallback: re-render each page as a JPEG. Keeps page shapes, kills text. */
    private static Attempt rasterAttempt(File input, CompressOptions opt, Step step,
                                         File tmpRoot, Guard guard, Progress progress,
                                         int pageCount) throws IOException {
        File tmp = File.createTempFile("rabex-ras-", ".pdf", tmpRoot);
        boolean ok = false;
        try (PageSource src = PageSource.open(input, opt.password, tmpRoot);
             PDDocument out = new PDDocument(
                     MemoryUsageSetting.setupTempFileOnly().setTempDir(tmpRoot))) {
            int total = src.count();
            for (int i = 0; i < total; i++) {
                guard.check();
                if (progress != null) progress.onProgress(i, total, "Redrawing pages");
                float[] sizePt = src.sizePt(i);
                // The pixel cap can lower the effective dpi for very large pages.
                Bitmap bmp = src.render(i, step.value, MAX_RENDER_PIXELS);
                try {
                    // toGray recycles its input and returns a new bitmap.
                    if (opt.grayscale) bmp = toGray(bmp);
                    bmp.setHasAlpha(false);
                    PDImageXObject img = JPEGFactory.createFromImage(out, bmp, step.quality);
                    // The page keeps its displayed size in points, and the image is stretched to
                    // fill it exactly.
                    PDPage page = new PDPage(new PDRectangle(sizePt[0], sizePt[1]));
                    out.addPage(page);
                    try (PDPageContentStream cs = new PDPageContentStream(out, page)) {
                        cs.drawImage(img, 0, 0, sizePt[0], sizePt[1]);
                    }
                } finally {
                    // Recycled only after the JPEG has been created from it.
                    bmp.recycle();
                }
            }
            if (progress != null) progress.onProgress(total, total, UiText.t("Saving"));
            guard.check();
            out.save(tmp);
            ok = true;
            Attempt a = new Attempt();
            a.file = tmp;
            a.bytes = tmp.length();
            a.raster = true;
            a.step = step;
            return a;
        } finally {
            if (!ok) tmp.delete();
        }
    }

    /** Renders pages with Android's PdfRenderer when it can open the file, otherwise with PDFBox. */
    private static final class PageSource implements Closeable {
        PdfRenderer androidRenderer;
        PDFRenderer box;
        PDDocument doc;
        ParcelFileDescriptor pfd;

        static PageSource open(File input, String password, File tmpRoot) throws IOException {
            PageSource src = new PageSource();
            // Android's renderer is opened without a password, so it is only tried when none is
            // given.
            if (password == null || password.isEmpty()) {
                try {
                    src.pfd = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
                    src.androidRenderer = new PdfRenderer(src.pfd);
                    return src;
                } catch (IOException | RuntimeException e) {
                    // Android's renderer cannot open it: fall back to PDFBox.
                    src.close();
                    src = new PageSource();
                }
            }
            src.doc = load(input, password, tmpRoot);
            src.box = new PDFRenderer(src.doc);
            src.box.setSubsamplingAllowed(true);
            return src;
        }

        int count() {
            return androidRenderer != null ? androidRenderer.getPageCount() : doc.getNumberOfPages();
        }

        /** Page size in points, as displayed (rotation applied). */
        float[] sizePt(int index) {
            if (androidRenderer != null) {
                PdfRenderer.Page page = androidRenderer.openPage(index);
                try {
                    // Clamped to 1 point so a degenerate page still yields a non-empty bitmap.
                    return new float[] { Math.max(1, page.getWidth()), Math.max(1, page.getHeight()) };
                } finally {
                    page.close();
                }
            }
            PDPage page = doc.getPage(index);
            PDRectangle crop = page.getCropBox();
            // Normalises negative or over-360 rotations, e.g. -90 becomes 270, which swaps width
            // and height.
            int rotation = (page.getRotation() % 360 + 360) % 360;
            boolean sideways = rotation == 90 || rotation == 270;
            return new float[] { sideways ? crop.getHeight() : crop.getWidth(),
                    sideways ? crop.getWidth() : crop.getHeight() };
        }

        /** Renders one page on white at [dpi], scaled down to stay within [maxPixels]. */
        Bitmap render(int index, float dpi, long maxPixels) throws IOException {
            float[] size = sizePt(index);
            // 72 points per inch. Example: a 2000x3000 pt page at 150 dpi is 4167x6250, about 26
            // MP, over the 14 MP cap. The scale shrinks by sqrt(14/26.04) ≈ 0.733, giving about
            // 3055x4583.
            float scale = dpi / 72f;
            double pixels = (double) size[0] * scale * size[1] * scale;
            if (pixels > maxPixels) scale *= (float) Math.sqrt(maxPixels / pixels);
            int w = Math.max(1, Math.round(size[0] * scale));
            int h = Math.max(1, Math.round(size[1] * scale));
            if (androidRenderer != null) {
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // The renderer draws onto a transparent bitmap, so it is pre-filled with white.
                // The null clip and transform make the page fill the whole bitmap.
                bmp.eraseColor(Color.WHITE);
                PdfRenderer.Page page = androidRenderer.openPage(index);
                try {
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } finally {
                    page.close();
                }
                return bmp;
            }
            Bitmap bmp = box.renderImage(index, scale, ImageType.RGB);
            // Anything other than an opaque ARGB_8888 bitmap is flattened onto white, so callers
            // always get the same opaque format.
            if (bmp.getConfig() == Bitmap.Config.ARGB_8888 && !bmp.hasAlpha()) return bmp;
            Bitmap flat = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(flat);
            c.drawColor(Color.WHITE);
            c.drawBitmap(bmp, 0f, 0f, null);
            bmp.recycle();
            return flat;
        }

        @Override
        public void close() {
            try {
                if (androidRenderer != null) androidRenderer.close();
            } catch (RuntimeException ignored) { }
            try {
                if (pfd != null) pfd.close();
            } catch (IOException ignored) { }
            try {
                if (doc != null) doc.close();
            } catch (IOException ignored) { }
            androidRenderer = null;
            pfd = null;
            doc = null;
            box = null;
        }
    }

    // ---- streaming image pass -----------------------------------------------

    /** Walks resources, replacing oversized image XObjects in place. */
    private static final class ImagePass {
        final PDDocument doc;
        final Step step;
        final boolean gray;
        final Guard guard;
        final IdentityHashMap<COSBase, PDImageXObject> done = new IdentityHashMap<>();
        final IdentityHashMap<COSBase, Boolean> visitedForms = new IdentityHashMap<>();
        int found, replaced;

        ImagePass(PDDocument doc, Step step, boolean gray, Guard guard) {
            this.doc = doc;
            this.step = step;
            this.gray = gray;
            this.guard = guard;
        }

        /** Images already judged not worth replacing. */
        final IdentityHashMap<COSBase, Boolean> skipped = new IdentityHashMap<>();

        void walk(PDResources res, int formDepth) throws IOException {
            // The depth limit also bounds recursion on deeply nested form chains.
            if (res == null || formDepth > 12) return; // bound form-chain depth
            // Copy the names first: entries are replaced during the loop.
            List<COSName> names = new ArrayList<>();
            for (COSName n : res.getXObjectNames()) names.add(n);
            for (COSName name : names) {
                guard.check();
                PDXObject xo;
                // An XObject that cannot be read is left in place and skipped.
                try { xo = res.getXObject(name); } catch (IOException e) { continue; }
                if (xo instanceof PDImageXObject) {
                    COSBase base = xo.getCOSObject();
                    // A key with a null value is a replacement this pass created itself, so it is
                    // left alone. A non-null value is the replacement for a shared original; it is
                    // reused rather than re-encoded.
                    if (done.containsKey(base)) {
                        PDImageXObject alt = done.get(base);
                        if (alt != null) res.put(name, alt); // shared image seen before
                        continue;
                    }
                    if (skipped.containsKey(base)) continue; // decided already
                    // Counts distinct images only, since shared ones were handled above. Exceeding
                    // the limit ends the whole attempt.
                    if (++found > MAX_IMAGES)
                        throw new IOException("Too many images in this PDF (over " + MAX_IMAGES + ")");
                    // Never abort the whole job on one bad image: skip it.
                    PDImageXObject replacement;
                    try {
                        replacement = shrink((PDImageXObject) xo);
                    } catch (OutOfMemoryError oom) {
                        replacement = null; // keep original image
                    } catch (IOException | RuntimeException e) {
                        replacement = null; // keep original on any single-image failure
                    }
                    if (replacement != null) {
                        done.put(base, replacement);
                        // Mark the new image so it is not shrunk again if met later.
                        done.put(replacement.getCOSObject(), null);
                        res.put(name, replacement);
                        replaced++;
                    } else {
                        skipped.put(base, Boolean.TRUE);
                    }
                } else if (xo instanceof PDFormXObject) {
                    COSBase fb = xo.getCOSObject();
                    // Each form is walked once, which also stops cycles between forms.
                    if (visitedForms.put(fb, Boolean.TRUE) != null) continue;
                    walk(((PDFormXObject) xo).getResources(), formDepth + 1);
                }
            }
        }

        /**
         * Re-encodes one image, or returns null to keep the original. Conservative
         * by design: anything that cannot be decoded/encoded safely is skipped.
         */
        private PDImageXObject shrink(PDImageXObject xo) throws IOException {
            int w0 = xo.getWidth(), h0 = xo.getHeight();
            // MIN_IMAGE_PIXELS is 9216 (96x96). An image with a zero or negative dimension is also
            // skipped.
            if (w0 <= 0 || h0 <= 0 || (long) w0 * h0 < MIN_IMAGE_PIXELS) return null; // too small to gain
            if (xo.isStencil() || xo.getBitsPerComponent() == 1) return null; // 1-bit art: skip
            COSStream raw = xo.getCOSObject();
            // Masked images and bilevel codecs (JBIG2/CCITT) are left as they are.
            if (raw.containsKey(COSName.MASK)) return null;
            if (raw.containsKey(COSName.IMAGE_MASK)) return null;
            COSBase flt = raw.getDictionaryObject(COSName.FILTER);
            // toString covers both a single filter name and a filter array.
            if (flt != null && (flt.toString().contains("JBIG2") || flt.toString().contains("CCITT")))
                return null;

            // This is the encoded stream length, not the decoded pixel size.
            long before = raw.getLength();
            // Count the soft mask as part of the image's size.
            PDImageXObject mask0 = null;
            try { mask0 = xo.getSoftMask(); } catch (IOException ignored) { }
            if (mask0 != null) before += mask0.getCOSObject().getLength();
            if (before < MIN_IMAGE_BYTES) return null; // already small: not worth the time

            boolean oversized = Math.max(w0, h0) > step.value;
            // Decode at the coarsest power-of-two subsample whose long side stays at
            // or above the step size, and coarser still while the decode would
            // exceed MAX_DECODE_PIXELS.
            int sub = 1;
            // Picks the power-of-two decode subsample. It doubles while the next halving still
            // leaves the long side at or above step.value, and keeps doubling while the current
            // decode would exceed MAX_DECODE_PIXELS. It stops early if the next halving would
            // leave no pixels. Example: 6000x4000 at step 1700. Sub 1 is 24 MP and 3000 ≥ 1700, so
            // it moves to sub 2. Sub 2 decodes 3000x2000, and 1500 < 1700 ends the loop. The
            // bitmap is then scaled to 1700x1133.
            while (true) {
                int next = sub * 2;
                if ((long) (w0 / next) * (h0 / next) < 1
                        || (long) (w0 / sub) * (h0 / sub) <= MAX_DECODE_PIXELS
                        && Math.max(w0, h0) / next < step.value) break;
                sub = next;
            }

            Bitmap bmp = sub > 1 ? xo.getImage(null, sub) : xo.getImage();
            if (bmp == null) return null; // undecodable: keep original
            try {
                // The decoder returned an opaque bitmap for an image that has a soft mask.
                // Re-encoding it would lose the transparency, so the original is kept.
                if (mask0 != null && !bmp.hasAlpha()) {
                    // Alpha mask present but the decoder did not give us alpha:
                    // re-encoding would drop the transparency. Keep the original.
                    return null;
                }
                int bw = bmp.getWidth(), bh = bmp.getHeight();
                int longSide = Math.max(bw, bh);
                if (longSide > step.value) {
                    float scale = step.value / (float) longSide;
                    int nw = Math.max(1, Math.round(bw * scale));
                    int nh = Math.max(1, Math.round(bh * scale));
                    Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
                    // createScaledBitmap may return the same bitmap when the size is unchanged, so
                    // only a distinct copy triggers a recycle.
                    if (scaled != bmp) { bmp.recycle(); bmp = scaled; }
                }
                if (gray) bmp = toGray(bmp);
                // With a soft mask, alpha is kept so it can be carried into the JPEG's soft mask,
                // whose length is counted below.
                if (mask0 == null) bmp.setHasAlpha(false); // JPEG has no alpha channel
                guard.check(); // encoding a large bitmap can take seconds
                PDImageXObject jpeg = JPEGFactory.createFromImage(doc, bmp, step.quality);
                long after = jpeg.getCOSObject().getLength();
                PDImageXObject jmask = null;
                try { jmask = jpeg.getSoftMask(); } catch (IOException ignored) { }
                if (jmask != null) after += jmask.getCOSObject().getLength();
                // Keep the replacement only if it is at least 5 % smaller, or not
                // larger when converting to grayscale, or smaller after downscaling
                // an oversized image.
                if (!(after < before * 0.95)
                        && (!(gray) || after > before)
                        && (!oversized || after >= before)) return null;
                copyImageAttributes(xo, jpeg);
                return jpeg;
            } finally {
                // Also recycles the final bitmap after encoding, including one produced by scaling
                // or toGray.
                bmp.recycle();
            }
        }
    }

    /** Carries interpolation, optional content and structure parent over to the replacement image. */
    private static void copyImageAttributes(PDImageXObject source,
            PDImageXObject target) {
        // Each attribute is copied separately, so one failure does not block the others.
        try {
            target.setInterpolate(source.getInterpolate());
        } catch (RuntimeException ignored) { }
        try {
            if (source.getOptionalContent() != null)
                target.setOptionalContent(source.getOptionalContent());
        } catch (RuntimeException ignored) { }
        try {
            int structParent = source.getStructParent();
            // A negative value means no structure parent and is not copied.
            if (structParent >= 0)
                target.setStructParent(structParent);
        } catch (RuntimeException ignored) { }
    }

    // ---- PDF to images ------------------------------------------------------

    enum ImageFormat { PNG, JPG }

    static final class ImageExportResult {
        final List<File> files = new ArrayList<File>();
        long totalBytes;
        int pageCount;
        int dpiUsed;
        ImageFormat format;
        boolean timedOut;
        String note = "";
    }

    /** Extracts the text of a page range (1-based, inclusive; lastPage &lt;= 0
     *  means the last page) into one string, pages joined by the separator.
     *  A "%d" in the separator is replaced by the page number. */
    static TextResult pdfToText(Context ctx, File input, String password,
            int firstPage, int lastPage, int maxChars, String pageSeparator,
            long budgetMs, Progress progress) throws IOException {
        checkInput(input);
        init(ctx);
        if (maxChars <= 0) maxChars = DEFAULT_MAX_TEXT_CHARS;
        String separator = pageSeparator == null ? "\n\n" : pageSeparator;
        Guard guard = new Guard(budgetMs <= 0 ? DEFAULT_TIME_BUDGET_MS : budgetMs);
        File tempDir = input.getAbsoluteFile().getParentFile();
        TextResult r = new TextResult();
        try (PDDocument doc = load(input, password, tempDir)) {
            if (doc.isEncrypted()) {
                AccessPermission ap = doc.getCurrentAccessPermission();
                if (!ap.isOwnerPermission() && !ap.canExtractContent())
                    throw new IOException("This PDF's owner does not allow copying its text");
            }
            int total = doc.getNumberOfPages();
            if (total > MAX_PAGES)
                throw new IOException("Over " + MAX_PAGES + " pages");
            // A first page of 0 or below starts at 1. A first page past the end leaves the range
            // empty, which throws.
            int first = Math.max(1, firstPage);
            int last = lastPage <= 0 ? total : Math.min(total, lastPage);
            if (first > last) throw new IOException("Page range is empty");
            r.pageCount = total;
            r.firstPage = first;
            // Stays first - 1 if no page is read, so the scanned-page average below divides by at
            // least 1.
            r.lastPage = first - 1;
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true); // reading order, not draw order
            stripper.setSuppressDuplicateOverlappingText(true);
            stripper.setLineSeparator("\n");
            StringBuilder sb = new StringBuilder();
            int chars = 0;
            for (int p = first; p <= last; p++) {
                if (guard.expired()) { r.timedOut = true; break; }
                checkCancel();
                if (progress != null)
                    progress.onProgress(p - first, last - first + 1, UiText.t("Page ") + p);
                // One page per call, so the separator can go between pages and time is checked per
                // page.
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                String page = stripper.getText(doc);
                if (page == null) page = "";
                page = page.replace("\r\n", "\n").replace('\r', '\n');
                // Counted before any truncation, so the scanned check sees the real amount of
                // text.
                chars += page.trim().length();
                // The separator goes before every page except the first. A "%d" takes the number
                // of the page that follows, e.g. "--- %d ---" before page 3.
                if (p > first) sb.append(separator.contains("%d")
                        ? String.format(Locale.ROOT, separator, p) : separator);
                sb.append(page.trim());
                r.lastPage = p;
                // Cuts to exactly maxChars. lastPage still names the page that was cut.
                if (sb.length() >= maxChars) { sb.setLength(maxChars); r.truncated = true; break; }
            }
            r.text = sb.toString();
            r.charCount = r.text.length();
            // A scanned PDF renders fine but extracts almost nothing.
            int pages = Math.max(1, r.lastPage - first + 1);
            // Fewer than 25 characters per page on average, e.g. 180 characters over 10 pages,
            // counts as scanned.
            r.likelyScanned = chars / pages < 25;
            return r;
        }
    }

    static final class TextResult {
        String text = "";
        int charCount;
        int pageCount;
        int firstPage;
        int lastPage;
        boolean likelyScanned;
        boolean truncated;
        boolean timedOut;
    }

    /** Writes [text] to a new .txt file in [outDir], going through a temp file
     *  so a failure never leaves a half-written document behind. */
    static File writeText(String text, File outDir, String baseName)
            throws IOException {
        if (outDir == null) throw new IOException("No output folder");
        if (!outDir.isDirectory() && !outDir.mkdirs())
            throw new IOException("Cannot create output folder");
        checkSpace(outDir, (text == null ? "" : text).getBytes("UTF-8").length);
        // The temp file sits in the output folder so the final rename stays on one filesystem. The
        // leading dot hides it while it is being written.
        File tmp = File.createTempFile(".rabex-txt-", ".tmp", outDir);
        File dest;
        try {
            try (Writer w = new OutputStreamWriter(
                    new FileOutputStream(tmp), "UTF-8")) {
                w.write(text == null ? "" : text);
            }
            // The name is chosen only after writing, just before the rename.
            dest = uniqueFile(outDir,
                    baseName == null || baseName.trim().isEmpty()
                            ? "PDF_text" : sanitize(baseName), ".txt");
            commit(tmp, dest);
        } finally {
            if (tmp.exists()) tmp.delete();
        }
        return dest;
    }

    /**
     * Renders [pages] (zero-based; null = all) to PNG/JPG files named
     * [&lt;base&gt;_p001.png] … A selected subset keeps the ORIGINAL page
     * numbers in the names.
     */
    static ImageExportResult pdfToImages(Context ctx, File input, String password,
            int[] pages, ImageFormat format, int dpi, int jpgQuality, boolean gray,
            File outDir, String baseName, long budgetMs, Progress progress)
            throws IOException {
        checkInput(input);
        if (outDir == null) throw new IOException("No output folder");
        if (!outDir.isDirectory() && !outDir.mkdirs())
            throw new IOException("Cannot create output folder");
        ImageFormat fmt = format == null ? ImageFormat.PNG : format;
        // dpi is clamped to 36..300, defaulting to 150. Quality is clamped to 1..100, defaulting
        // to 90, and is used only for JPG.
        int renderDpi = Math.max(36, Math.min(300, dpi <= 0 ? 150 : dpi));
        int imgQuality = Math.max(1, Math.min(100, jpgQuality <= 0 ? 90 : jpgQuality));
        String base = safeBase(baseName, input);

        init(ctx);
        Guard guard = new Guard(budgetMs <= 0 ? DEFAULT_TIME_BUDGET_MS : budgetMs);
        ImageExportResult r = new ImageExportResult();
        r.format = fmt;
        r.dpiUsed = renderDpi;
        boolean ok = false;
        try (PageSource src = PageSource.open(input, password, outDir)) {
            int total = src.count();
            r.pageCount = total;
            if (total > MAX_PAGES) throw new IOException("Over " + MAX_PAGES + " pages");
            int[] which = pages == null ? all(total) : pages;
            if (which.length == 0) throw new IOException("No pages selected");
            if (which.length > MAX_EXPORT_PAGES)
                throw new IOException("Export up to " + MAX_EXPORT_PAGES
                        + " pages at once");
            // Every index is checked before any rendering, so a bad selection produces no files.
            for (int p : which) if (p < 0 || p >= total)
                throw new IOException("Page " + (p + 1) + " does not exist (PDF has " + total + ")");

            // Only the fixed headroom is checked up front; the per-file commit
            // below still fails cleanly if the disk fills during the batch.
            checkSpace(outDir, 0);

            String ext = fmt == ImageFormat.PNG ? ".png" : ".jpg";
            // Zero-padding is at least 3 digits and grows with the page count, e.g. p0001 for a
            // 1200-page PDF, so names sort in page order.
            int pad = Math.max(3, String.valueOf(total).length());
            for (int i = 0; i < which.length; i++) {
                if (guard.expired()) { r.timedOut = true; break; }
                checkCancel();
                if (progress != null)
                    progress.onProgress(i, which.length, UiText.t("Page ") + (which[i] + 1));
                Bitmap bmp = src.render(which[i], renderDpi, MAX_RENDER_PIXELS);
                try {
                    if (gray) bmp = toGray(bmp);
                    File tmp = File.createTempFile(".rabex-img-", ".tmp", outDir);
                    try {
                        try (OutputStream os = new java.io.FileOutputStream(tmp)) {
                            boolean wrote = fmt == ImageFormat.PNG
                                    ? bmp.compress(Bitmap.CompressFormat.PNG, 100, os)
                                    : bmp.compress(Bitmap.CompressFormat.JPEG, imgQuality, os);
                            if (!wrote) throw new IOException("Could not encode page "
                                    + (which[i] + 1));
                        }
                        // Names use the original 1-based page number. A repeated index gets a "
                        // (2)" suffix from uniqueFile.
                        File dest = uniqueFile(outDir, base + "_p"
                                + String.format(Locale.ROOT, "%0" + pad + "d",
                                which[i] + 1), ext);
                        commit(tmp, dest);
                        r.files.add(dest);
                        r.totalBytes += dest.length();
                    } finally {
                        if (tmp.exists()) tmp.delete();
                    }
                } finally {
                    bmp.recycle();
                }
            }
            if (progress != null) progress.onProgress(r.files.size(), which.length, UiText.t("Done"));
            r.note = r.timedOut
                    ? "Stopped at the time limit after " + r.files.size() + " page(s)."
                    : r.files.size() + " image(s) saved.";
            ok = true;
            return r;
        } finally {
            // Any failure removes images already written. A time-out still returns normally and
            // keeps them.
            if (!ok) for (File f : r.files) f.delete();
        }
    }

    private static int[] all(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = i;
        return a;
    }

    /**
     * Parses a page selection like "1-3,5,8-" into zero-based indices, sorted
     * and de-duplicated. Throws IllegalArgumentException with a user-friendly
     * message on bad input rather than silently selecting the wrong pages.
     */
    static int[] parsePageRange(String spec, int pageCount) {
        if (pageCount <= 0)
            throw new IllegalArgumentException("Empty PDF");
        if (spec == null || spec.trim().isEmpty() || spec.trim()
                .equalsIgnoreCase("all"))
            return all(pageCount);
        TreeSet<Integer> set = new TreeSet<Integer>();
        // Parts may be split by commas, semicolons or whitespace. In a part, "-3" means 1-3 and
        // "8-" means 8 to the end. Example: "1-3,5,8-" on 10 pages gives 0,1,2,4,7,8,9.
        for (String part : spec.split("[,;\\s]+")) {
            if (part.isEmpty()) continue;
            int a, b;
            try {
                int dash = part.indexOf('-');
                if (dash < 0) {
                    a = b = Integer.parseInt(part);
                } else {
                    String left = part.substring(0, dash).trim();
                    String right = part.substring(dash + 1).trim();
                    a = left.isEmpty() ? 1 : Integer.parseInt(left);
                    b = right.isEmpty() ? pageCount : Integer.parseInt(right);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Cannot read \"" + part + "\"");
            }
            if (a < 1 || b < 1)
                throw new IllegalArgumentException("Pages start at 1");
            if (a > pageCount || b > pageCount)
                throw new IllegalArgumentException("This PDF has " + pageCount + " pages");
            // Reversed ranges are accepted: "5-2" selects pages 2 to 5.
            if (a > b) { int t = a; a = b; b = t; }
            for (int p = a; p <= b; p++) set.add(p - 1);
        }
        if (set.isEmpty())
            throw new IllegalArgumentException("No pages selected");
        int[] out = new int[set.size()];
        int i = 0;
        for (int p : set) out[i++] = p;
        return out;
    }

    /** Page count via PDFBox; also fails on a wrong password. */
    static int pageCount(Context context, File input, String password) throws IOException {
        checkInput(input);
        init(context);
        File tmpDir = input.getAbsoluteFile().getParentFile();
        try (PDDocument doc = load(input, password, tmpDir)) {
            return doc.getNumberOfPages();
        }
    }

    // ---- shared helpers -----------------------------------------------------

    private static void init(Context ctx) {
        // The application context is used when available, so the loader does not hold an Activity.
        if (ctx != null && !PDFBoxResourceLoader.isReady())
            PDFBoxResourceLoader.init(ctx.getApplicationContext() != null
                    ? ctx.getApplicationContext() : ctx);
    }

    private static PDDocument load(File f, String password, File tmpRoot) throws IOException {
        // PDFBox scratch buffers go to temp files rather than the heap.
        MemoryUsageSetting mem = MemoryUsageSetting.setupTempFileOnly();
        // A null password is passed as empty. PDFBox temp files go to tmpRoot only when it is an
        // existing folder.
        PDDocument doc = PDDocument.load(f, password == null ? "" : password,
                tmpRoot != null && tmpRoot.isDirectory() ? mem.setTempDir(tmpRoot) : mem);
        // The document is closed before each throw so no file handle or temp buffer is left open.
        if (doc.getNumberOfPages() > MAX_PAGES) {
            doc.close();
            throw new IOException("Over " + MAX_PAGES + " pages");
        }
        if (doc.getNumberOfPages() < 1) {
            doc.close();
            throw new IOException("This PDF has no pages");
        }
        return doc;
    }

    private static final class Probe { int pages; boolean encrypted; boolean signed; }

    private static Probe probe(File input, String password, File tmpRoot) throws IOException {
        try (PDDocument doc = load(input, password, tmpRoot)) {
            Probe p = new Probe();
            p.pages = doc.getNumberOfPages();
            p.encrypted = doc.isEncrypted();
            if (p.encrypted) {
                // cannot remove protection without being allowed to modify
                AccessPermission ap = doc.getCurrentAccessPermission();
                // Saving without protection is refused unless the open password grants owner
                // rights or modify permission.
                if (!ap.isOwnerPermission() && !ap.canModify()) {
                    throw new IOException("This PDF's owner does not allow changing it, so it cannot be compressed");
                }
            }
            try {
                // The result only feeds the signatureInvalidated flag. It does not block the job.
                p.signed = !doc.getSignatureDictionaries().isEmpty();
            } catch (IOException | RuntimeException e) { /* unreadable signatures: treat as unsigned */ }
            return p;
        }
    }

    /** Removes protection (the open password is necessarily already known) and
     * drops stale metadata. */
    private static void prepareForWrite(PDDocument doc, boolean stripMetadata) {
        // The saved file is written without encryption.
        if (doc.isEncrypted()) doc.setAllSecurityToBeRemoved(true);
        if (stripMetadata) {
            try { doc.getDocumentCatalog().setMetadata(null); } catch (RuntimeException ignored) { }
            try { doc.getDocumentCatalog().getCOSObject().removeItem(COSName.PIECE_INFO); } catch (RuntimeException ignored) { }
        }
    }

    private static Bitmap toGray(Bitmap src) {
        Bitmap g = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(g);
        // Opaque sources get a white background. Sources with alpha keep a transparent background.
        if (!src.hasAlpha()) c.drawColor(Color.WHITE);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0f);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(src, 0f, 0f, p);
        g.setHasAlpha(src.hasAlpha());
        // The source is recycled, so callers must use only the returned bitmap.
        src.recycle();
        return g;
    }

    private static String sanitize(String name) {
        // Path separators, reserved characters and control characters become "_". A leading dot is
        // replaced so the file is not hidden. Example: "../a:b" becomes "_._a_b".
        String s = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (s.startsWith(".")) s = "_" + s.substring(1);
        if (s.length() > 80) s = s.substring(0, 80);
        return s.isEmpty() ? "RABEX_PDF" : s;
    }

    private static String safeBase(String baseName, File input) {
        if (baseName == null || baseName.trim().isEmpty()) {
            baseName = input.getName();
            if (baseName.toLowerCase(Locale.ROOT).endsWith(".pdf"))
                baseName = baseName.substring(0, baseName.length() - 4);
        }
        return sanitize(baseName);
    }

    /** Returns a file in [dir] that does not exist yet, appending " (2)" etc.
     * on collision. */
    static File uniqueFile(File dir, String base, String ext) {
        String b = sanitize(base);
        File f = new File(dir, b + ext);
        int n = 2;
        // Tries " (2)" up to " (9999)". After that the last candidate is returned, and commit
        // still refuses a name that exists.
        while (f.exists() && n < 10000) {
            f = new File(dir, b + " (" + (n++) + ")" + ext);
        }
        return f;
    }

    static String human(long b) {
        if (b < 1024) return b + " B";
        // Example: 1536 B shows as "2 KB". From 1 MiB on it shows one decimal with a dot, whatever
        // the device locale.
        if (b < 1024 * 1024) return Math.round(b / 1024.0) + " KB";
        return String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024));
    }

    private static void checkInput(File input) throws IOException {
        if (input == null || !input.isFile() || !input.canRead())
            throw new IOException("PDF not found or not readable");
        long len = input.length();
        // Anything under 8 bytes cannot hold a PDF header.
        if (len < 8) throw new IOException("Empty PDF");
        if (len > MAX_INPUT_BYTES)
            throw new IOException("PDF is larger than " + human(MAX_INPUT_BYTES));
        // The %PDF- header may follow some leading bytes; look in the first 1 KiB.
        byte[] head = new byte[1024];
        int n;
        try (java.io.InputStream is = new java.io.FileInputStream(input)) {
            n = is.read(head);
        }
        // ISO-8859-1 maps each byte to one char, so the header search works on raw bytes.
        if (n <= 0 || !new String(head, 0, n, "ISO-8859-1").contains("%PDF-"))
            throw new IOException("Not a PDF file");
    }

    private static void checkTarget(File input, File output) throws IOException {
        if (output == null) throw new IOException("No output file");
        // Canonical paths catch the same file reached through different paths or links.
        if (output.getCanonicalFile().equals(input.getCanonicalFile()))
            throw new IOException("Cannot overwrite the original PDF");
        if (output.exists()) throw new IOException("A file with that name already exists");
        File parent = output.getAbsoluteFile().getParentFile();
        if (parent == null) throw new IOException("No output folder");
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot create output folder");
    }

    private static File scratchDir(File preferred, File output) throws IOException {
        File dir = preferred != null ? preferred : output.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create scratch folder");
        return dir;
    }

    private static void checkSpace(File dir, long neededBytes) throws IOException {
        // Twice the estimate plus 16 MB headroom, so near-full storage fails
        // fast instead of mid-write.
        long need = neededBytes * 2 + 16 * 1024 * 1024;
        long avail = dir.getUsableSpace();
        // A usable space of 0 is treated as unknown and not checked.
        if (avail > 0 && avail < need)
            throw new IOException("Not enough free storage (need about " + human(need) + ")");
    }

    private static File tempNear(File output) throws IOException {
        // The temp file sits beside the output so the final rename normally stays on one
        // filesystem.
        return File.createTempFile(".rabex-out-", ".tmp", output.getAbsoluteFile().getParentFile());
    }

    /** Renames the temp file into place, never replacing an existing file. */
    private static void commit(File tmp, File dest) throws IOException {
        if (dest.exists()) throw new IOException("A file with that name already exists");
        if (!tmp.renameTo(dest)) {
            // Cross-filesystem fallback: copy then remove the temp.
            copyFile(tmp, dest, new Guard(DEFAULT_TIME_BUDGET_MS));
            tmp.delete();
        }
    }

    private static void moveOrCopy(File from, File to, Guard guard) throws IOException {
        // Removes the empty placeholder created by tempNear so the rename can land.
        to.delete();
        if (!from.renameTo(to)) { copyFile(from, to, guard); from.delete(); }
    }

    private static void copyFile(File from, File to, Guard guard) throws IOException {
        boolean ok = false;
        try (java.io.InputStream is = new java.io.FileInputStream(from);
             java.io.OutputStream os = new java.io.FileOutputStream(to)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) != -1) {
                // Checked per 64 KiB chunk so a cancel stops long copies. A partial copy is
                // deleted.
                checkCancel();
                os.write(buf, 0, n);
            }
            ok = true;
        } finally {
            if (!ok) to.delete();
        }
    }

    private static void checkCancel() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Cancelled");
    }

    /** Thrown when the wall-clock budget is exhausted. */
    private static final class TimeUp extends IOException {
        private static final long serialVersionUID = 1L;
        /**
         * Being an IOException, it passes through methods that only declare IOException. Callers
         * that treat it differently must catch it first.
         */
        TimeUp() { super("Took too long. Try a smaller PDF or fewer pages."); }
    }

    private static final class Guard {
        final long deadline;
        Guard(long budgetMs) {
            // Budgets under 5 seconds are raised to 5 seconds.
            deadline = System.currentTimeMillis() + Math.max(5000, budgetMs);
        }
        boolean expired() { return System.currentTimeMillis() > deadline; }
        void check() throws IOException {
            checkCancel();
            if (expired()) throw new TimeUp();
        }
    }

    private static final class Attempt {
        File file;
        long bytes;
        boolean raster;
        Step step;
        int imagesFound;
        int imagesRecompressed;
    }

    /**
     * Android bitmap decoding and JPEG encoding for {@link PdfShrink}, with
     * time-limit checks and progress reported as a percentage.
     */
    private static final class AndroidPx implements PdfShrink.Px {
        final Guard guard;
        final Progress progress;
        AndroidPx(Guard g, Progress p) { guard = g; progress = p; }

        @Override
        public int[] decode(PDImageXObject img, int targetW, int targetH) throws IOException {
            int w = img.getWidth(), h = img.getHeight();
            // Subsample while the decode stays at least twice the target size,
            // then further while it exceeds MAX_DECODE_PIXELS.
            int sub = 1;
            while (w / (sub * 2) >= targetW * 2 && h / (sub * 2) >= targetH * 2) sub *= 2;
            while ((long) (w / sub) * (h / sub) > MAX_DECODE_PIXELS
                    && w / (sub * 2) >= targetW && h / (sub * 2) >= targetH) sub *= 2;
            Bitmap bmp = img.getImage(new Rect(0, 0, w, h), sub);
            if (bmp == null) return null;
            try {
                // Halve step by step before the final resize to the exact target.
                while (bmp.getWidth() / 2 >= targetW && bmp.getHeight() / 2 >= targetH) {
                    guard.check();
                    Bitmap h2 = Bitmap.createScaledBitmap(bmp,
                            Math.max(1, bmp.getWidth() / 2),
                            Math.max(1, bmp.getHeight() / 2),
                            true);
                    if (h2 != bmp) { bmp.recycle(); bmp = h2; }
                }
                if (bmp.getWidth() != targetW || bmp.getHeight() != targetH) {
                    Bitmap scaled = Bitmap.createScaledBitmap(bmp, targetW, targetH, true);
                    if (scaled != bmp) { bmp.recycle(); bmp = scaled; }
                }
                // The bitmap now has exactly the target size, so targetW is the row stride.
                int[] out = new int[targetW * targetH];
                bmp.getPixels(out, 0, targetW, 0, 0, targetW, targetH);
                return out;
            } finally {
                bmp.recycle();
            }
        }

        @Override
        public byte[] jpeg(int[] argb, int w, int h, float quality) throws IOException {
            Bitmap bmp = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
            try {
                bmp.setHasAlpha(false); // JPEG has no alpha channel
                ByteArrayOutputStream bos = new ByteArrayOutputStream(
                        Math.max(4096, w * h / 8));
                // Quality 0..1 maps to 1..100, e.g. 0.72 becomes 72.
                int q = Math.max(1, Math.min(100, Math.round(quality * 100f)));
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, q, bos))
                    throw new IOException("JPEG encode failed");
                return bos.toByteArray();
            } finally {
                bmp.recycle();
            }
        }

        @Override public void check() throws IOException { guard.check(); }

        @Override
        public void progress(String stage, int percent) {
            if (progress != null)
                progress.onProgress(Math.max(0, Math.min(100, percent)), 100, stage);
        }
    }

    private static final class Step {
        /**
         * Longest image side in pixels on the image ladders and presets, or dpi on the page
         * ladder.
         */
        final int value;
        final float quality;
        Step(int v, float q) { value = v; quality = q; }
    }
}
