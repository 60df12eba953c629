/*
 * Performs PDF jobs with PDFBox for Android: inspecting a file, opening it for viewing, removing
 * or adding passwords, watermarking, page numbering, merging, reordering, extracting and
 * splitting. Each public entry point calls init, loads its inputs through open, which enforces
 * size and page limits and maps password failures to error codes, then checks edit rights and
 * signatures in requireEditable. The result document is routed through finishAndSave, which
 * decorates pages, replaces the marked stamp on the last page, sets metadata, applies or strips
 * encryption and writes through a temporary file. Failures surface as PdfEngineException carrying
 * a string code, and every progress tick also checks thread interruption so a job can be
 * cancelled.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDPageTree;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static-only helper: the private constructor prevents instances, and all state passes through the
 * option objects handed to each call.
 */
final class PdfAdvancedEngine {
    /**
     * Machine-readable codes stored in PdfEngineException.code, so callers can branch on the
     * failure without parsing the message text.
     */
    static final String E_BAD_INPUT = "BAD_INPUT";
    static final String E_BAD_RANGE = "BAD_RANGE";
    static final String E_WRONG_PASSWORD = "WRONG_PASSWORD";
    static final String E_NEED_PASSWORD = "NEED_PASSWORD";
    static final String E_NEED_OWNER_PASSWORD = "NEED_OWNER_PASSWORD";
    static final String E_NOT_ENCRYPTED = "NOT_ENCRYPTED";
    static final String E_NOT_PDF = "NOT_PDF";
    static final String E_UNSUPPORTED_SECURITY = "UNSUPPORTED_SECURITY";
    static final String E_SIGNED = "SIGNED";
    static final String E_TOO_LARGE = "TOO_LARGE";
    static final String E_TARGET = "TARGET";
    static final String E_CANCELLED = "CANCELLED";

    /**
     * Positions form a 3×3 grid read row by row; anchor derives column = position % 3 and row =
     * position / 3, so POS_BOTTOM_RIGHT (8) gives column 2, row 2.
     */
    static final int POS_TOP_LEFT = 0;
    static final int POS_TOP_CENTER = 1;
    static final int POS_TOP_RIGHT = 2;
    static final int POS_MIDDLE_LEFT = 3;
    static final int POS_CENTER = 4;
    static final int POS_MIDDLE_RIGHT = 5;
    static final int POS_BOTTOM_LEFT = 6;
    static final int POS_BOTTOM_CENTER = 7;
    static final int POS_BOTTOM_RIGHT = 8;

    /**
     * Layouts pick the default angle and automatic size in drawWatermark; LAYOUT_TILED also
     * switches to the repeated grid drawing.
     */
    static final int LAYOUT_STRAIGHT = 0;
    static final int LAYOUT_DIAGONAL = 1;
    static final int LAYOUT_TILED = 2;

    /**
     * Styles are read by numberText; a value outside these falls through to the plain number.
     */
    static final int STYLE_NUMBER = 0;
    static final int STYLE_PAGE = 1;
    static final int STYLE_PAGE_OF = 2;
    static final int STYLE_SLASH = 3;
    static final int STYLE_DASH = 4;
    static final int STYLE_ROMAN = 5;
    static final int STYLE_ROMAN_UPPER = 6;
    static final int STYLE_CUSTOM = 7;

    /**
     * MAX_PAGES is checked when a file is opened, while ranges are parsed, while pages are
     * collected and again on the finished result.
     */
    static final int MAX_PAGES = 3000;
    static final int MAX_SOURCES = 100;
    static final int MAX_SPLIT_OUTPUTS = 500;
    /**
     * Checked against the input file length in open, before PDFBox reads anything.
     */
    static final long MAX_INPUT_BYTES = 300L * 1024L * 1024L;
    static final long MAX_IMAGE_BYTES = 20L * 1024L * 1024L;
    /**
     * Enforced while saving by the Limited stream, which aborts the write as soon as the byte
     * count passes it.
     */
    static final long MAX_OUTPUT_BYTES = 1024L * 1024L * 1024L;
    /**
     * Caps the number of labels one tiled watermark draws on a page, however small the label is.
     */
    static final int MAX_TILES = 300;

    /**
     * Marks the content streams and form that make up the stamp, so stripStamps and hasStamp can
     * find them on later runs.
     */
    private static final COSName STAMP_KEY = COSName.getPDFName("RABEXStamp");
    /**
     * Supplies the random hex in temporary file names and the characters of generated owner
     * passwords.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Used to write raw content-stream operators, which are plain ASCII.
     */
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private PdfAdvancedEngine() { }

    /**
     * Called from tick; any RuntimeException thrown by an implementation is swallowed so a faulty
     * listener cannot stop a job.
     */
    interface Progress {
        void update(int done, int total, String message);
    }

    /**
     * One input: the file, an optional password, a page selection in parseRanges syntax and an
     * optional display name.
     */
    static final class Source {
        File file;
        String password;
        String ranges;
        String name;
        Source(File file) { this.file = file; }
        Source(File file, String password) { this.file = file; this.password = password; }
        Source ranges(String value) { ranges = value; return this; }
        Source name(String value) { name = value; return this; }
        /**
         * Uses the trimmed name when one is given, else the file name, else "PDF", then drops a
         * trailing ".pdf" in any case, so "Report.PDF" becomes "Report".
         */
        String label() {
            String value = name == null || name.trim().isEmpty()
                    ? (file == null ? "PDF" : file.getName())
                    : name.trim();
            return value.toLowerCase(Locale.ROOT).endsWith(".pdf") ? value.substring(0, value.length() - 4) : value;
        }
    }

    /**
     * Mapped one to one onto PDFBox permissions in protect; an empty owner password there makes
     * protect generate one.
     */
    static final class LockOptions {
        String userPassword;
        String ownerPassword;
        boolean allowPrint = true;
        boolean highQualityPrint = true;
        boolean allowCopy = true;
        boolean allowEdit = false;
        boolean allowAnnotate = true;
        boolean allowFillForms = true;
        boolean allowAssemble = false;
        /**
         * protect keeps only 128 as 128; every other value becomes 256.
         */
        int keyBits = 256;
    }

    /**
     * Either text or an image; when image is set the text is ignored, and pages follows
     * parseRanges syntax where null means every page.
     */
    static final class Watermark {
        String text = "CONFIDENTIAL";
        File image;
        String pages;
        int color = 0xFF757575;
        float opacity = 0.30f;
        /**
         * Zero or less lets drawWatermark size the text from the page and layout.
         */
        float fontSize = 0f;
        boolean bold = true;
        float imageWidth = 0.40f;   // fraction of page width when image is set
        int position = POS_CENTER;
        int layout = LAYOUT_DIAGONAL;
        /**
         * An explicit angle in degrees overrides the layout default, including for tiled
         * watermarks.
         */
        float angle = Float.NaN;    // NaN = layout default
        /**
         * True draws under the existing page content by prepending a stream; false draws on top.
         */
        boolean behind = false;
    }

    /**
     * Settings for numbering; pages and skipFirstPage choose which pages get a number, and only
     * those pages advance the count.
     */
    static final class PageNumbers {
        String pages;
        int style = STYLE_NUMBER;
        /**
         * Only read for STYLE_CUSTOM, where {n} and {total} are substituted.
         */
        String format = "{n}";
        int position = POS_BOTTOM_CENTER;
        int startAt = 1;
        boolean skipFirstPage = false;
        float fontSize = 10f;
        int color = 0xFF424242;
        float opacity = 1f;
        boolean bold = false;
        float margin = 24f;
    }

    /**
     * A positive everyN takes precedence over ranges in split.
     */
    static final class SplitOptions {
        String ranges;
        int everyN;
    }

    static final class MergeOptions {
        boolean bookmarks = true;
        boolean startEachOnOddPage = false;
    }

    /**
     * Addresses a page by source index and zero-based page index; rotate is added to the page's
     * existing rotation.
     */
    static final class PageRef {
        int source;
        int page;
        int rotate;
        boolean blank;
        float blankWidth;
        float blankHeight;

        static PageRef of(int source, int page) { PageRef p = new PageRef(); p.source = source; p.page = page; return p; }
        static PageRef of(int source, int page, int rotate) { PageRef p = of(source, page); p.rotate = rotate; return p; }
        /**
         * A blank size of zero or less makes assemble and reorderInPlace reuse the visible size of
         * the page before it.
         */
        static PageRef blank(float width, float height) {
            PageRef p = new PageRef();
            p.blank = true; p.blankWidth = width; p.blankHeight = height;
            return p;
        }
    }

    /**
     * Per-job settings read by finishAndSave; the wrapper methods write their options into this
     * object before calling edit.
     */
    static final class Output {
        File tempDir;
        boolean rabexStamp = true;
        /**
         * Overrides the verb the operation would otherwise pass into the stamp text.
         */
        String stampVerb;
        Date stampDate;
        boolean acceptSignatureLoss = false;
        /**
         * When false, both checkTarget and writeAtomically refuse to overwrite an existing target.
         */
        boolean replaceExisting = false;
        LockOptions lock;
        Watermark watermark;
        PageNumbers pageNumbers;
        Progress progress;
        String title;
    }

    /**
     * Filled by fillInfo from an open document, or left mostly empty by inspect when a password is
     * needed.
     */
    static final class Info {
        boolean encrypted;
        boolean canPrint;
        boolean canCopy;
        boolean canModify;
        boolean canAssemble;
        boolean canAnnotate;
        boolean canFillForms;
        boolean ownerAccess;
        boolean signed;
        boolean needsPassword;
        long bytes;
        /**
         * Stays -1 when inspect returns early because the file needs a password.
         */
        int pages = -1;
        int encryptionBits;
        String title;
        String producer;
        float firstPageWidth;
        float firstPageHeight;
        boolean rabexStamped;
    }

    /**
     * What a job produced; files holds every written file, and split fills it with one entry per
     * part.
     */
    static final class Result {
        File file;
        final List<File> files = new ArrayList<>();
        int pages;
        long bytes;
        boolean passwordProtected;
        boolean stamped;
        boolean sourceWasProtected;
        boolean signatureDropped;
        /**
         * Set only when protect had to generate the owner password, so the caller can show it.
         */
        String generatedOwnerPassword;
        final List<String> notes = new ArrayList<>();
    }

    /**
     * temporary is true only when a decrypted copy was written, and the caller then owns that
     * file.
     */
    static final class ViewCopy {
        File file;
        boolean temporary;
        Info info;
    }

    /**
     * An IOException subtype so it travels through the same throws clauses as PDFBox errors.
     */
    static final class PdfEngineException extends IOException {
        final String code;
        PdfEngineException(String code, String message) { super(message); this.code = code; }
        PdfEngineException(String code, String message, Throwable cause) { super(message, cause); this.code = code; }
    }

    /**
     * Prefers the application context so PDFBox does not keep a reference to a shorter-lived one.
     */
    static void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Context required");
        Context app = context.getApplicationContext();
        PDFBoxResourceLoader.init(app != null ? app : context);
    }

    /**
     * Reports metadata and permissions without changing the file; a missing password yields an
     * Info with needsPassword set instead of an error, while a wrong password is still thrown.
     */
    static Info inspect(Context context, File file, String password) throws IOException {
        init(context);
        Info info = new Info();
        info.bytes = file == null ? 0L : file.length();
        PDDocument document;
        try {
            // A null Output makes open put PDFBox's temporary files in the app cache folder.
            document = open(context, new Source(file, password), null);
        } catch (PdfEngineException error) {
            if (E_NEED_PASSWORD.equals(error.code)) {
                info.encrypted = true;
                info.needsPassword = true;
                return info;
            }
            throw error;
        }
        try {
            fillInfo(document, info);
        } finally {
            closeQuietly(document);
        }
        return info;
    }

    /**
     * Gives the caller a file a viewer can open without a password: an unencrypted source is
     * returned as is, an encrypted one is decrypted into privateTemp under a random name.
     */
    static ViewCopy openOnce(Context context, Source source, File privateTemp) throws IOException {
        init(context);
        Output output = new Output();
        output.tempDir = privateTemp;
        PDDocument document = open(context, source, output);
        try {
            ViewCopy result = new ViewCopy();
            result.info = new Info();
            result.info.bytes = source.file.length();
            fillInfo(document, result.info);
            if (!document.isEncrypted()) {
                result.file = source.file;
                result.temporary = false;
                return result;
            }
            // The decrypted copy must land in the private folder; without one the job stops rather
            // than writing elsewhere.
            if (privateTemp == null || (!privateTemp.isDirectory() && !privateTemp.mkdirs())) {
                throw err(E_TARGET, "No private cache folder");
            }
            File temp = new File(privateTemp,
                    "rabex-view-" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + ".pdf");
            // Must be set before writing, or the copy would be saved with its encryption again.
            document.setAllSecurityToBeRemoved(true);
            writeAtomically(document, temp, output);
            result.file = temp;
            result.temporary = true;
            return result;
        } catch (OutOfMemoryError error) {
            throw err(E_TOO_LARGE, "Not enough memory for this PDF");
        } finally {
            closeQuietly(document);
        }
    }

    /**
     * Passing decrypt=true makes edit refuse files that have no password; with lock left null,
     * finishAndSave then removes the security.
     */
    static Result removePassword(Context context, Source source, File target, Output output) throws IOException {
        if (output == null) output = new Output();
        if (output.lock != null) throw err(E_BAD_INPUT, "removePassword cannot also lock");
        return edit(context, source, target, output, true);
    }

    static Result lock(Context context, Source source, LockOptions options, File target, Output output) throws IOException {
        if (output == null) output = new Output();
        if (options == null) throw err(E_BAD_INPUT, "Lock options missing");
        // Stores the options on the caller's Output object, so reusing that object later keeps the
        // lock.
        output.lock = options;
        return edit(context, source, target, output, false);
    }

    static Result watermark(Context context, Source source, Watermark options, File target, Output output) throws IOException {
        if (output == null) output = new Output();
        if (options == null) throw err(E_BAD_INPUT, "Watermark options missing");
        output.watermark = options;
        return edit(context, source, target, output, false);
    }

    static Result pageNumbers(Context context, Source source, PageNumbers options, File target, Output output) throws IOException {
        if (output == null) output = new Output();
        if (options == null) throw err(E_BAD_INPUT, "Page number options missing");
        output.pageNumbers = options;
        return edit(context, source, target, output, false);
    }

    /**
     * Runs whatever watermark, numbering or lock the caller already set on Output, without the
     * not-encrypted check.
     */
    static Result edit(Context context, Source source, File target, Output output) throws IOException {
        return edit(context, source, target, output == null ? new Output() : output, false);
    }

    /**
     * Opens each source in order, gathers page references from each one's ranges, copies them into
     * a new document, then optionally adds one bookmark per source pointing at its first page.
     */
    static Result merge(Context context, List<Source> sources, File target, MergeOptions options, Output output) throws IOException {
        init(context);
        if (output == null) output = new Output();
        if (options == null) options = new MergeOptions();
        if (sources == null || sources.isEmpty()) throw err(E_BAD_INPUT, "Add PDF files to merge");
        if (sources.size() > MAX_SOURCES) throw err(E_TOO_LARGE, "Merge up to " + MAX_SOURCES + " files at once");
        checkTarget(target, sources, output);
        List<PDDocument> open = new ArrayList<>();
        Result result = new Result();
        PDDocument merged = null;
        try {
            List<PageRef> refs = new ArrayList<>();
            // Index in refs where each source's pages begin, used later to aim its bookmark.
            int[] boundary = new int[sources.size()];
            for (int i = 0; i < sources.size(); i++) {
                tick(output, i, sources.size(), UiText.t("Opening"));
                PDDocument document = open(context, sources.get(i), output);
                open.add(document);
                result.sourceWasProtected |= document.isEncrypted();
                result.signatureDropped |= requireEditable(document, sources.get(i), output);
                int[] pages = parseRanges(sources.get(i).ranges, document.getNumberOfPages());
                boundary[i] = refs.size();
                // If the pages so far are odd in number, a blank goes in first so the next source
                // starts on an odd page: after a 3-page source, a blank is added and the next
                // starts at index 4, page 5. Its zero size takes the previous page's size.
                if (options.startEachOnOddPage && refs.size() % 2 == 1) refs.add(PageRef.blank(0, 0));
                boundary[i] = refs.size();
                for (int page : pages) refs.add(PageRef.of(i, page));
                // Checked after every source so an oversized merge stops before the remaining
                // files are opened.
                if (refs.size() > MAX_PAGES) throw err(E_TOO_LARGE, "Merged PDF would exceed " + MAX_PAGES + UiText.t(" pages"));
            }
            // The merged document buffers in temporary files rather than memory, using the same
            // folder as the sources.
            merged = new PDDocument(mem(context, output));
            List<PDPage> assembled = assemble(merged, open, refs, output);
            if (options.bookmarks) {
                PDDocumentOutline outline = new PDDocumentOutline();
                for (int i = 0; i < sources.size(); i++) {
                    // Skips a source whose first index lies past the assembled pages, so no
                    // bookmark points outside the document.
                    if (boundary[i] >= assembled.size()) continue;
                    if (parseRanges(sources.get(i).ranges, open.get(i).getNumberOfPages()).length == 0) continue;
                    PDOutlineItem item = new PDOutlineItem();
                    item.setTitle(sources.get(i).label());
                    PDPageFitDestination destination = new PDPageFitDestination();
                    // Points at the first copied page of that source, which follows any blank
                    // inserted for odd-page starts.
                    destination.setPage(assembled.get(boundary[i]));
                    item.setDestination(destination);
                    outline.addLast(item);
                }
                merged.getDocumentCatalog().setDocumentOutline(outline);
            }
            finishAndSave(merged, target, output, "Created", result);
            return result;
        } catch (OutOfMemoryError error) {
            throw err(E_TOO_LARGE, "Not enough memory to merge these files");
        } finally {
            // Runs on success and failure; the merged document is closed before its sources
            // because its pages were copied from them.
            closeQuietly(merged);
            for (PDDocument document : open) closeQuietly(document);
        }
    }

    /**
     * Builds a document from page references across one or more sources; a single source without
     * repeated pages is rearranged in place, every other case is copied into a new document.
     */
    static Result organize(Context context, List<Source> sources, List<PageRef> refs, File target, Output output) throws IOException {
        init(context);
        if (output == null) output = new Output();
        if (sources == null || sources.isEmpty()) throw err(E_BAD_INPUT, "No PDF");
        if (refs == null || refs.isEmpty()) throw err(E_BAD_INPUT, "Keep at least one page");
        if (refs.size() > MAX_PAGES) throw err(E_TOO_LARGE, UiText.t("Up to ") + MAX_PAGES + UiText.t(" pages"));
        checkTarget(target, sources, output);
        List<PDDocument> open = new ArrayList<>();
        Result result = new Result();
        PDDocument next = null;
        try {
            for (Source source : sources) {
                PDDocument document = open(context, source, output);
                open.add(document);
                result.sourceWasProtected |= document.isEncrypted();
                result.signatureDropped |= requireEditable(document, source, output);
            }
            boolean reordered = false;
            // Each non-blank page is packed into one long, source in the upper 32 bits and page in
            // the lower 32; a failed add means the same page appears twice, which sets reordered.
            Set<Long> seen = new HashSet<>();
            for (PageRef ref : refs) {
                if (ref == null) throw err(E_BAD_INPUT, "Empty page reference");
                // Blank pages need no validation and never collide.
                if (ref.blank) continue;
                if (ref.source < 0 || ref.source >= open.size()) throw err(E_BAD_RANGE, "Page reference to a missing file");
                if (ref.page < 0 || ref.page >= open.get(ref.source).getNumberOfPages()) {
                    throw err(E_BAD_RANGE, UiText.t("Page ") + (ref.page + 1) + " does not exist");
                }
                if (!seen.add(((long) ref.source << 32) | (ref.page & 0xFFFFFFFFL))) reordered = true;
            }
            // Rearranging the source keeps its document-level data; a repeated page cannot go in
            // place because the same page object would be inserted into the tree twice.
            if (open.size() == 1 && !reordered) {
                PDDocument source = open.get(0);
                reorderInPlace(source, refs, output);
                finishAndSave(source, target, output, "Edited", result);
                return result;
            }
            // Copying path: pages are imported into a fresh temp-file-backed document.
            next = new PDDocument(mem(context, output));
            assemble(next, open, refs, output);
            finishAndSave(next, target, output, "Edited", result);
            return result;
        } catch (OutOfMemoryError error) {
            throw err(E_TOO_LARGE, "Not enough memory for this PDF");
        } finally {
            closeQuietly(next);
            for (PDDocument document : open) closeQuietly(document);
        }
    }

    static Result organize(Context context, Source source, List<PageRef> refs, File target, Output output) throws IOException {
        return organize(context, Collections.singletonList(source), refs, target, output);
    }

    /**
     * Opens the source once to count pages so the ranges can be checked, then organize opens it
     * again to copy them.
     */
    static Result extract(Context context, Source source, String ranges, File target, Output output) throws IOException {
        init(context);
        int pages = pageCount(context, source, output);
        List<PageRef> refs = new ArrayList<>();
        for (int page : parseRanges(ranges, pages)) refs.add(PageRef.of(0, page));
        return organize(context, source, refs, target, output);
    }

    /**
     * Cuts one source into several files, either every N pages or one file per range group, each
     * written next to the others with a unique name; on any failure the files already written are
     * deleted.
     */
    static Result split(Context context, Source source, SplitOptions options, File folder, String baseName, Output output) throws IOException {
        init(context);
        if (output == null) output = new Output();
        if (options == null) throw err(E_BAD_INPUT, "Split options missing");
        if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) throw err(E_TARGET, "Cannot create the output folder");
        // The base name comes from baseName or the source label, made file-safe; a trailing ".pdf"
        // is removed because the suffix and extension are added later.
        String name = safeName(baseName == null || baseName.trim().isEmpty() ? source.label() : baseName);
        if (name.toLowerCase(Locale.ROOT).endsWith(".pdf")) name = name.substring(0, name.length() - 4);
        Result result = new Result();
        PDDocument document = null;
        try {
            try {
                document = open(context, source, output);
                result.sourceWasProtected = document.isEncrypted();
                result.signatureDropped = requireEditable(document, source, output);
                int count = document.getNumberOfPages();
                List<int[]> groups = new ArrayList<>();
                // Fixed-size chunks: 10 pages with everyN 4 give [0-3], [4-7] and [8-9].
                if (options.everyN > 0) {
                    for (int start = 0; start < count; start += options.everyN) {
                        int end = Math.min(count, start + options.everyN);
                        int[] pages = new int[end - start];
                        for (int i = 0; i < pages.length; i++) pages[i] = start + i;
                        groups.add(pages);
                    }
                } else if (options.ranges != null && !options.ranges.trim().isEmpty()) {
                    // Groups are split on ";", "|" or a newline, so "1-3; 4-6" makes two files,
                    // each group going through parseRanges.
                    for (String part : options.ranges.split("[;|\\n]")) {
                        if (!part.trim().isEmpty()) groups.add(parseRanges(part, count));
                    }
                } else {
                    throw err(E_BAD_RANGE, "Enter page ranges, e.g. 1-3; 4-6");
                }
                if (groups.isEmpty()) throw err(E_BAD_RANGE, "No pages to split");
                if (groups.size() > MAX_SPLIT_OUTPUTS) throw err(E_TOO_LARGE, "Split makes at most " + MAX_SPLIT_OUTPUTS + UiText.t(" files"));
                List<PDDocument> sources = Collections.singletonList(document);
                for (int i = 0; i < groups.size(); i++) {
                    int[] pages = groups.get(i);
                    tick(output, i, groups.size(), UiText.t("Splitting"));
                    List<PageRef> refs = new ArrayList<>();
                    for (int page : pages) refs.add(PageRef.of(0, page));
                    // The suffix uses the group's first and last entry, one-based: [4] gives "p5",
                    // [0,1,2] gives "p1-3".
                    String suffix = pages.length == 1
                            ? "p" + (pages[0] + 1)
                            : "p" + (pages[0] + 1) + "-" + (pages[pages.length - 1] + 1);
                    File target = uniqueFile(folder, name + "_" + suffix + ".pdf");
                    // Each part gets its own Output copy without progress, so the per-page ticks
                    // inside the part do not overwrite the split's own progress.
                    Output pageOutput = copyForPart(output);
                    // Parts after the first are locked with the owner password generated for it.
                    if (result.generatedOwnerPassword != null) pageOutput.lock = withOwner(output.lock, result.generatedOwnerPassword);
                    Result part = new Result();
                    // A new document per part, closed as soon as its file is saved so only the
                    // source stays open across parts.
                    try (PDDocument next = new PDDocument(mem(context, output))) {
                        assemble(next, sources, refs, pageOutput);
                        finishAndSave(next, target, pageOutput, "Created", part);
                    }
                    result.files.add(target);
                    result.pages += part.pages;
                    result.bytes += part.bytes;
                    result.stamped |= part.stamped;
                    result.passwordProtected |= part.passwordProtected;
                    // Kept so the caller learns the owner password that the later parts reused.
                    if (part.generatedOwnerPassword != null) result.generatedOwnerPassword = part.generatedOwnerPassword;
                }
                return result;
            } catch (OutOfMemoryError error) {
                throw err(E_TOO_LARGE, "Not enough memory for this PDF");
            }
        } catch (Throwable error) {
            closeQuietly(document);
            for (File file : result.files) file.delete();
            result.files.clear();
            throw error;
        } finally {
            closeQuietly(document);
        }
    }

    /**
     * Opens the source only to read its page count, then closes it.
     */
    static int pageCount(Context context, Source source, Output output) throws IOException {
        init(context);
        PDDocument document = open(context, source, output);
        try { return document.getNumberOfPages(); } finally { closeQuietly(document); }
    }

    /**
     * Builds the stamp line from the verb (default "Edited") and the date formatted as day, short
     * English month and year, using now when no date is given.
     */
    static String stampText(String verb, Date when) {
        return "Rabex PDF Tool · " + (verb == null ? "Edited" : verb) + " "
                + new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(when == null ? new Date() : when);
    }

    /**
     * Returns a name not yet present in folder: if "a.pdf" exists it tries "a (2).pdf", "a
     * (3).pdf" and so on up to 9999, after which the last candidate is returned as is.
     */
    static File uniqueFile(File folder, String name) {
        String safe = safeName(name == null || name.trim().isEmpty() ? "RABEX.pdf" : name.trim());
        if (!safe.toLowerCase(Locale.ROOT).endsWith(".pdf")) safe += ".pdf";
        File result = new File(folder, safe);
        String stem = safe.substring(0, safe.length() - 4);
        for (int i = 2; result.exists() && i < 10000; i++) result = new File(folder, stem + " (" + i + ").pdf");
        return result;
    }

    /**
     * Turns a page selection into zero-based indexes in the order written, keeping repeats. With
     * 10 pages, "2-4, 7" gives [1,2,3,6], "5-3" gives [4,3,2], "odd" gives [0,2,4,6,8] and "8-"
     * gives [7,8,9]. An empty result is an error rather than an empty array.
     */
    static int[] parseRanges(String value, int pageCount) throws PdfEngineException {
        List<Integer> out = new ArrayList<>();
        if (pageCount < 1) throw err(E_BAD_RANGE, "No pages");
        // En dash, em dash and "to" become "-", and spaces around a dash go, so "3–5", "3to5" and
        // "3 to 5" all read as "3-5".
        String text = value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replace('–', '-').replace('—', '-').replace("to", "-").replaceAll("\\s*-\\s*", "-");
        // An empty, "all" or "*" selection means every page in order.
        if (text.isEmpty() || text.equals("all") || text.equals("*")) {
            int[] all = new int[pageCount];
            for (int i = 0; i < all.length; i++) all[i] = i;
            return all;
        }
        // Chunks are separated by commas or whitespace; dashes were already joined to their
        // numbers, so "3 - 5" stays one chunk.
        for (String chunk : text.split("[,\\s]+")) {
            if (chunk.isEmpty()) continue;
            if (chunk.equals("odd") || chunk.equals("even")) {
                int begin = chunk.equals("odd") ? 1 : 2;
                for (int page = begin; page <= pageCount; page += 2) out.add(page - 1);
                continue;
            }
            // Searching from index 1 keeps a leading dash from being read as the range separator.
            int dash = chunk.indexOf('-', 1);
            // An open start such as "-5" means from the first page
            if (chunk.startsWith("-")) { chunk = "1" + chunk; dash = 1; }
            int start;
            int end;
            if (dash < 0) {
                start = end = pageNo(chunk, pageCount);
            } else {
                start = pageNo(chunk.substring(0, dash), pageCount);
                String right = chunk.substring(dash + 1);
                // An empty right side means up to the last page, so "4-" on 10 pages covers 4 to
                // 10.
                end = right.isEmpty() ? pageCount : pageNo(right, pageCount);
            }
            // A start above the end counts downward, giving the pages in reverse order.
            if (start <= end) for (int page = start; page <= end; page++) out.add(page - 1);
            else for (int page = start; page >= end; page--) out.add(page - 1);
            // Checked after each chunk so repeated large ranges fail before the list grows without
            // bound.
            if (out.size() > MAX_PAGES) throw err(E_TOO_LARGE, "Too many pages selected");
        }
        if (out.isEmpty()) throw err(E_BAD_RANGE, "No pages selected");
        int[] result = new int[out.size()];
        for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        return result;
    }

    /**
     * Reads one one-based page number, where "last", "end", "l" and "z" all mean the final page;
     * anything else must parse and lie between 1 and pageCount.
     */
    private static int pageNo(String value, int pageCount) throws PdfEngineException {
        if (value.equals("last") || value.equals("end") || value.equals("l") || value.equals("z")) return pageCount;
        try {
            int page = Integer.parseInt(value.trim());
            if (page < 1 || page > pageCount) throw err(E_BAD_RANGE, UiText.t("Page ") + page + " does not exist (this PDF has " + pageCount + ")");
            return page;
        } catch (NumberFormatException error) {
            throw err(E_BAD_RANGE, "Cannot read page range \"" + value + "\"");
        }
    }

    /**
     * Shared body of removePassword, lock, watermark, pageNumbers and edit: opens the single
     * source, checks it, and saves it with the verb "Edited".
     */
    private static Result edit(Context context, Source source, File target, Output output, boolean decrypt) throws IOException {
        init(context);
        checkTarget(target, Collections.singletonList(source), output);
        Result result = new Result();
        PDDocument document = open(context, source, output);
        try {
            result.sourceWasProtected = document.isEncrypted();
            if (decrypt && !document.isEncrypted()) throw err(E_NOT_ENCRYPTED, source.label() + " has no password");
            result.signatureDropped = requireEditable(document, source, output);
            finishAndSave(document, target, output, "Edited", result);
        } catch (OutOfMemoryError error) {
            throw err(E_TOO_LARGE, "Not enough memory for this PDF");
        } finally {
            closeQuietly(document);
        }
        return result;
    }

    /**
     * Applies every finishing step in order: decorations first, then the stamp, so the stamp wraps
     * the watermark and numbers too; metadata next; encryption last, so it covers everything
     * written before it.
     */
    private static void finishAndSave(PDDocument document, File target, Output output, String verb, Result result) throws IOException {
        int pages = document.getNumberOfPages();
        if (pages < 1) throw err(E_BAD_INPUT, "The result has no pages");
        if (pages > MAX_PAGES) throw err(E_TOO_LARGE, "Result exceeds " + MAX_PAGES + UiText.t(" pages"));
        decorate(document, output);
        if (output.rabexStamp) {
            // Old stamps are removed from every page, so re-processing a stamped file leaves only
            // the new one on the last page.
            for (PDPage page : document.getPages()) stripStamps(page);
            stampLastPage(document, output.stampVerb != null ? output.stampVerb : verb,
                    output.stampDate, output.pageNumbers);
            result.stamped = true;
        }
        PDDocumentInformation info = document.getDocumentInformation();
        info.setProducer("Rabex PDF Tool");
        info.setModificationDate(Calendar.getInstance());
        // An existing creation date is kept; only a missing one is filled in.
        if (info.getCreationDate() == null) info.setCreationDate(Calendar.getInstance());
        if (output.title != null) info.setTitle(output.title);
        if (output.lock != null) {
            result.generatedOwnerPassword = protect(document, output.lock);
            result.passwordProtected = true;
        } else if (document.isEncrypted()) {
            document.setAllSecurityToBeRemoved(true);
        }
        // A final tick with done equal to total, which also gives a last chance to cancel before
        // the write.
        tick(output, pages, pages, UiText.t("Saving"));
        writeAtomically(document, target, output);
        result.file = target;
        if (!result.files.contains(target)) result.files.add(target);
        result.pages = pages;
        // The size is read back from disk after the rename.
        result.bytes = target.length();
        if (result.sourceWasProtected && output.lock == null) {
            result.notes.add("The source was password-protected; this copy has no password.");
        }
        if (result.signatureDropped) {
            result.notes.add("The source was digitally signed; this copy carries no valid signature.");
        }
    }

    /**
     * Imports the referenced pages into target in order and returns them; each source's page list
     * is cached by identity so repeated references do not walk the page tree again.
     */
    private static List<PDPage> assemble(PDDocument target, List<PDDocument> sources, List<PageRef> refs, Output output) throws IOException {
        List<PDPage> result = new ArrayList<>();
        Map<PDDocument, List<PDPage>> catalogs = new IdentityHashMap<>();
        float blankWidth = 595.28f;
        float blankHeight = 841.89f;
        for (int i = 0; i < refs.size(); i++) {
            tick(output, i, refs.size(), UiText.t("Copying pages"));
            PageRef ref = refs.get(i);
            PDPage page;
            if (ref.blank) {
                // A blank page takes its own positive size, otherwise the size the previous page
                // shows to the reader.
                if (ref.blankWidth > 0) blankWidth = ref.blankWidth;
                if (ref.blankHeight > 0) blankHeight = ref.blankHeight;
                // clampSize keeps each side between 36 and 14400 points.
                page = new PDPage(new PDRectangle(clampSize(blankWidth), clampSize(blankHeight)));
                target.addPage(page);
            } else {
                if (ref.source < 0 || ref.source >= sources.size()) throw err(E_BAD_RANGE, "Page reference to a missing file");
                PDDocument source = sources.get(ref.source);
                List<PDPage> catalog = catalogs.get(source);
                if (catalog == null) {
                    catalog = new ArrayList<>(source.getNumberOfPages());
                    for (PDPage sourcePage : source.getPages()) catalog.add(sourcePage);
                    catalogs.put(source, catalog);
                }
                if (ref.page < 0 || ref.page >= catalog.size()) throw err(E_BAD_RANGE, UiText.t("Page ") + (ref.page + 1) + " does not exist");
                page = importPage(target, catalog.get(ref.page));
                // The extra rotation is added and normalised, so a page at 270 turned by 180 ends
                // at 90.
                page.setRotation(norm(page.getRotation() + ref.rotate));
            }
            // The visible size after rotation is remembered, so a blank following a rotated page
            // matches what the reader saw.
            Geo geo = geo(page);
            blankWidth = geo.w;
            blankHeight = geo.h;
            result.add(page);
        }
        return result;
    }

    /**
     * Copies a page into target as a new dictionary sharing the source's content and resource
     * objects. Parent, StructParents and B are dropped because they refer into the source
     * document's tree and structure, and the boxes and rotation are written explicitly so values
     * the page inherited from its old tree survive the move.
     */
    private static PDPage importPage(PDDocument target, PDPage source) throws IOException {
        COSDictionary dictionary = new COSDictionary(source.getCOSObject());
        dictionary.removeItem(COSName.PARENT);
        dictionary.removeItem(COSName.getPDFName("StructParents"));
        dictionary.removeItem(COSName.getPDFName("B"));
        COSBase contents = source.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        // A fresh Contents array on the copy means streams added to the new page go into its own
        // list, not the source page's.
        if (contents instanceof COSArray) {
            COSArray old = (COSArray) contents;
            COSArray copy = new COSArray();
            for (int i = 0; i < old.size(); i++) copy.add(old.get(i));
            dictionary.setItem(COSName.CONTENTS, copy);
        }
        PDPage page = new PDPage(dictionary);
        page.setMediaBox(copyRect(source.getMediaBox()));
        page.setCropBox(copyRect(source.getCropBox()));
        page.setRotation(norm(source.getRotation()));
        // Resources are copied one level deep by ownResources so resources added to this page do
        // not land in dictionaries other pages share.
        page.setResources(ownResources(source.getResources()));
        target.addPage(page);
        return page;
    }

    /**
     * Replaces the document's page tree with the pages named in refs, in that order, under the
     * root node; unreferenced pages are dropped and repeated ones cannot occur here because
     * organize sends those to the copying path.
     */
    private static void reorderInPlace(PDDocument document, List<PageRef> refs, Output output) throws IOException {
        List<PDPage> pages = new ArrayList<>(document.getNumberOfPages());
        for (PDPage page : document.getPages()) pages.add(page);
        // Inherited attributes are first written onto each page, because the rebuilt tree has no
        // intermediate nodes left to inherit them from.
        for (PDPage page : pages) {
            COSDictionary dictionary = page.getCOSObject();
            // getResources may return resources inherited from a parent node; setting them pins
            // them on the page itself.
            if (!dictionary.containsKey(COSName.RESOURCES)) {
                PDResources resources = page.getResources(); if (resources == null) resources = new PDResources(); page.setResources(resources);
            }
            if (!dictionary.containsKey(COSName.MEDIA_BOX)) page.setMediaBox(copyRect(page.getMediaBox()));
            // A crop box is pinned only when one is inherited; without one the crop box defaults
            // to the media box.
            if (!dictionary.containsKey(COSName.CROP_BOX) && PDPageTree.getInheritableAttribute(dictionary, COSName.CROP_BOX) != null) {
                page.setCropBox(copyRect(page.getCropBox()));
            }
            page.setRotation(norm(page.getRotation()));
        }
        List<PDPage> kids = new ArrayList<>(refs.size());
        float blankWidth = 595.28f;
        float blankHeight = 841.89f;
        for (int i = 0; i < refs.size(); i++) {
            tick(output, i, refs.size(), UiText.t("Arranging pages"));
            PageRef ref = refs.get(i);
            PDPage page;
            if (ref.blank) {
                if (ref.blankWidth > 0) blankWidth = ref.blankWidth;
                if (ref.blankHeight > 0) blankHeight = ref.blankHeight;
                page = new PDPage(new PDRectangle(clampSize(blankWidth), clampSize(blankHeight)));
            } else {
                // ref.page was already checked against this document's page count in organize.
                page = pages.get(ref.page);
                page.setRotation(norm(page.getRotation() + ref.rotate));
            }
            Geo geo = geo(page);
            blankWidth = geo.w;
            blankHeight = geo.h;
            kids.add(page);
        }
        COSDictionary pageTree = document.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PAGES);
        if (pageTree == null) throw err(E_NOT_PDF, "Damaged page tree");
        // Emptying Kids and Count before re-adding lets PDPageTree rebuild the list and count from
        // the ordered pages.
        pageTree.setItem(COSName.KIDS, new COSArray());
        pageTree.setInt(COSName.COUNT, 0);
        PDPageTree tree = new PDPageTree(pageTree);
        for (PDPage page : kids) tree.add(page);
    }

    /**
     * Draws the watermark and page numbers onto the selected pages. The watermark label is built
     * once for all pages; number labels are cached by their text. Only numbered pages advance the
     * counter, so with 10 pages, skipFirstPage and startAt 1, the second page shows 1 and total is
     * 9.
     */
    private static void decorate(PDDocument document, Output output) throws IOException {
        Watermark watermark = output.watermark;
        PageNumbers numbers = output.pageNumbers;
        if (watermark == null && numbers == null) return;
        int pageCount = document.getNumberOfPages();
        boolean[] watermarkPages = watermark == null ? null : select(watermark.pages, pageCount, false);
        boolean[] numberPages = numbers == null ? null : select(numbers.pages, pageCount, numbers.skipFirstPage);
        Label watermarkLabel = null;
        PDExtendedGraphicsState watermarkGs = null;
        if (watermark != null) {
            watermarkLabel = watermark.image != null
                    ? imageLabel(document, watermark.image)
                    : textLabel(document, clean(watermark.text), watermark.bold, watermark.color);
            // Opacity is kept between 0.05 and 1, so the watermark cannot become invisible.
            watermarkGs = alpha(clamp(watermark.opacity, 0.05f, 1f));
        }
        PDExtendedGraphicsState numberGs = null;
        int counted = 0;
        if (numbers != null) {
            for (boolean page : numberPages) if (page) counted++;
            // A transparency state is added only when numbers are meant to be translucent.
            if (numbers.opacity < 0.999f) numberGs = alpha(clamp(numbers.opacity, 0.05f, 1f));
        }
        // The last number shown, used by the "of total" styles: startAt 5 with 3 numbered pages
        // gives 7.
        int total = numbers == null ? 0 : numbers.startAt + counted - 1;
        Map<String, Label> numberLabels = new HashMap<>();
        int index = 0;
        int numberIndex = 0;
        for (PDPage page : document.getPages()) {
            tick(output, index, pageCount, UiText.t("Decorating pages"));
            boolean hasWatermark = watermark != null && watermarkPages[index];
            boolean hasNumber = numbers != null && numberPages[index];
            Geo geo = geo(page);
            // A behind watermark goes into a prepended stream so the page content paints over it.
            if (hasWatermark && watermark.behind) {
                try (PDPageContentStream stream = new PDPageContentStream(
                        document, page, PDPageContentStream.AppendMode.PREPEND, true, false)) {
                    stream.saveGraphicsState();
                    // geo.matrix maps an upright system with its origin at the visible lower-left
                    // corner into page space, so all positions below are as the reader sees the
                    // page after rotation.
                    stream.transform(geo.matrix());
                    drawWatermark(stream, watermark, watermarkLabel, watermarkGs, geo);
                    stream.restoreGraphicsState();
                }
            }
            if ((hasWatermark && !watermark.behind) || hasNumber) {
                // The appended stream resets the graphics state, so whatever state the page's own
                // content leaves does not shift or recolour the overlay.
                try (PDPageContentStream stream = new PDPageContentStream(
                        document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    stream.saveGraphicsState();
                    stream.transform(geo.matrix());
                    if (hasWatermark && !watermark.behind) {
                        drawWatermark(stream, watermark, watermarkLabel, watermarkGs, geo);
                    }
                    if (hasNumber) {
                        String text = numberText(numbers, numbers.startAt + numberIndex, total);
                        Label label = numberLabels.get(text);
                        if (label == null) {
                            label = textLabel(document, text, numbers.bold, numbers.color);
                            // The cache stops growing at 4000 entries; later texts are built each
                            // time.
                            if (numberLabels.size() < 4000) numberLabels.put(text, label);
                        }
                        // The size defaults to 10 when unset and is kept between 4 and 72 points.
                        float size = clamp(numbers.fontSize <= 0 ? 10f : numbers.fontSize, 4f, 72f);
                        float width = label.w1 * size, height = label.h1 * size;
                        // The margin is capped at a third of the shorter side: on a 595 × 842 page
                        // at most about 198 points.
                        float margin = clamp(numbers.margin, 4f, Math.min(geo.w, geo.h) / 3f);
                        float[] anchor = anchor(numbers.position, geo.w, geo.h, width, height, margin, margin);
                        if (numberGs != null) stream.setGraphicsStateParameters(numberGs);
                        drawLabel(stream, label, size, anchor[0], anchor[1], 0, numbers.color);
                    }
                    stream.restoreGraphicsState();
                }
            }
            if (hasNumber) numberIndex++;
            index++;
        }
    }

    /**
     * Draws one watermark, or a grid of them when tiled, inside its own saved graphics state so
     * the opacity setting does not leak to the page numbers drawn after it.
     */
    private static void drawWatermark(PDPageContentStream stream, Watermark watermark,
                                      Label label,
                                      PDExtendedGraphicsState graphics, Geo geo) throws IOException {
        stream.saveGraphicsState();
        stream.setGraphicsStateParameters(graphics);
        boolean isImage = watermark.image != null;
        // The angle of the page diagonal: about 54.8 degrees on a 595 × 842 page.
        double diagonal = Math.toDegrees(Math.atan2(geo.h, geo.w));
        double angle = !Float.isNaN(watermark.angle) ? watermark.angle
                : watermark.layout == LAYOUT_DIAGONAL ? diagonal
                : watermark.layout == LAYOUT_TILED ? 45.0 : 0.0;
        float size;
        // For an image, size is the drawn width, since its label width per unit is 1: 40% of a
        // 595-wide page is 238 points, halved when tiled.
        if (isImage) {
            size = geo.w * clamp(watermark.imageWidth <= 0 ? 0.40f : watermark.imageWidth, 0.05f, 1f);
            if (watermark.layout == LAYOUT_TILED) size *= 0.5f;
        } else if (watermark.fontSize > 0) {
            size = clamp(watermark.fontSize, 4f, 400f);
        } else if (watermark.layout == LAYOUT_DIAGONAL) {
            // Automatic diagonal text spans 62% of the page diagonal: about 1031 × 0.62 / 5.0 ≈
            // 127.8 points for a label 5 units wide on a 595 × 842 page.
            size = clamp((float) (Math.hypot(geo.w, geo.h) * 0.62 / label.w1), 8f, 220f);
        } else if (watermark.layout == LAYOUT_TILED) {
            size = clamp(geo.w * 0.30f / label.w1, 8f, 48f);
        } else {
            size = clamp(geo.w * 0.55f / label.w1, 8f, 96f);
        }
        float width = label.w1 * size, height = label.h1 * size;
        double radians = Math.toRadians(angle);
        float cos = (float) Math.cos(radians), sin = (float) Math.sin(radians);
        // Tiles sit on a lattice in rotated coordinates (u, v) around the page centre, wide enough
        // to cover the page at any angle; odd rows are shifted half a step, and drawing stops at
        // MAX_TILES.
        if (watermark.layout == LAYOUT_TILED) {
            // Horizontal step is the label width plus a gap of at least 36 points: a 100-wide
            // label gives 145.
            float stepX = width + Math.max(36f, width * 0.45f);
            // Vertical step is the larger of 3.2 heights or height plus 48: a 20-high label gives
            // 68.
            float stepY = Math.max(height * 3.2f, height + 48f);
            float centerX = geo.w / 2f, centerY = geo.h / 2f;
            float reach = (float) Math.hypot(geo.w, geo.h) / 2f + Math.max(width, height);
            int drawn = 0;
            int row = 0;
            for (float v = -reach; v <= reach && drawn < MAX_TILES; v += stepY, row++) {
                float offset = row % 2 == 0 ? 0 : stepX / 2f;
                for (float u = -reach + offset; u <= reach && drawn < MAX_TILES; u += stepX) {
                    // Rotates the lattice point by the watermark angle about the page centre.
                    float x = centerX + cos * u - sin * v;
                    float y = centerY + sin * u + cos * v;
                    // Points more than half a label width off any edge are skipped, since nothing
                    // of them would show.
                    if (x < -width / 2 || x > geo.w + width / 2
                            || y < -width / 2 || y > geo.h + width / 2) continue;
                    drawLabel(stream, label, size, x, y, angle, watermark.color);
                    drawn++;
                }
            }
        } else {
            // The bounding box of the rotated label, used so anchoring keeps its corners inside
            // the margin: 200 × 40 at 45 degrees gives about 169.7 each way.
            float boundsWidth = Math.abs(width * cos) + Math.abs(height * sin);
            float boundsHeight = Math.abs(width * sin) + Math.abs(height * cos);
            // The margin is 6% of the shorter page side.
            float margin = Math.min(geo.w, geo.h) * 0.06f;
            // The default diagonal watermark is centred exactly, ignoring its bounding box.
            float[] anchor = watermark.layout == LAYOUT_DIAGONAL && watermark.position == POS_CENTER
                    ? new float[] { geo.w / 2f, geo.h / 2f }
                    : anchor(watermark.position, geo.w, geo.h, boundsWidth, boundsHeight, margin, margin);
            drawLabel(stream, label, size, anchor[0], anchor[1], angle, watermark.color);
        }
        stream.restoreGraphicsState();
    }

    /**
     * Formats one page number: STYLE_PAGE_OF with 3 and 10 gives "Page 3 of 10", STYLE_ROMAN gives
     * "iii", and a custom "{n}/{total}" gives "3/10" after control characters are cleaned.
     */
    static String numberText(PageNumbers options, int number, int total) {
        switch (options.style) {
            case STYLE_PAGE: return "Page " + number;
            case STYLE_PAGE_OF: return "Page " + number + " of " + total;
            case STYLE_SLASH: return number + " / " + total;
            case STYLE_DASH: return "— " + number + " —";
            case STYLE_ROMAN: return roman(number).toLowerCase(Locale.ROOT);
            case STYLE_ROMAN_UPPER: return roman(number);
            case STYLE_CUSTOM: {
                String format = options.format == null || options.format.isEmpty() ? "{n}" : options.format;
                return clean(format.replace("{n}", String.valueOf(number))
                        .replace("{total}", String.valueOf(total)));
            }
            default: return String.valueOf(number);
        }
    }

    /**
     * Greedy conversion from the largest value down: 1994 gives M, CM, XC, IV, "MCMXCIV". Values
     * outside 1 to 3999 stay decimal.
     */
    private static String roman(int value) {
        if (value <= 0 || value > 3999) return String.valueOf(value);
        int[] numbers = new int[] { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
        String[] symbols = new String[] { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
        StringBuilder result = new StringBuilder();
        int left = value;
        for (int i = 0; i < numbers.length; i++) {
            while (left >= numbers[i]) { result.append(symbols[i]); left -= numbers[i]; }
        }
        return result.toString();
    }

    /**
     * Removes flagged stamp streams from a page's Contents array and returns how many went; a
     * single-stream Contents is left alone because stampLastPage always writes an array.
     */
    private static int stripStamps(PDPage page) {
        COSDictionary dictionary = page.getCOSObject();
        COSBase base = dictionary.getDictionaryObject(COSName.CONTENTS);
        if (!(base instanceof COSArray)) return 0;
        COSArray old = (COSArray) base;
        COSArray kept = new COSArray();
        int removed = 0;
        for (int i = 0; i < old.size(); i++) {
            // The resolved object is tested, but the original entry is kept, so indirect
            // references in the array stay references.
            COSBase object = old.getObject(i);
            if (object instanceof COSStream && ((COSStream) object).getBoolean(STAMP_KEY, false)) removed++;
            else kept.add(old.get(i));
        }
        // The array is replaced only when something was removed, leaving unstamped pages
        // untouched.
        if (removed > 0) dictionary.setItem(COSName.CONTENTS, kept);
        return removed;
    }

    /**
     * Used only by fillInfo; true as soon as any page's Contents array holds a flagged stream.
     */
    private static boolean hasStamp(PDDocument document) {
        for (PDPage page : document.getPages()) {
            COSBase base = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
            if (!(base instanceof COSArray)) continue;
            COSArray contents = (COSArray) base;
            for (int i = 0; i < contents.size(); i++) {
                COSBase object = contents.getObject(i);
                if (object instanceof COSStream && ((COSStream) object).getBoolean(STAMP_KEY, false)) return true;
            }
        }
        return false;
    }

    /**
     * Adds the stamp line at the bottom right of the last page. The text is drawn into a small
     * form object; the page content is then wrapped between a stream holding "q" and one that
     * closes that state and draws the form, so the page's own graphics state cannot move or
     * recolour the stamp.
     */
    private static void stampLastPage(PDDocument document, String verb, Date when, PageNumbers numbers) throws IOException {
        int lastIndex = document.getNumberOfPages() - 1;
        PDPage page = document.getPage(lastIndex);
        Geo geo = geo(page);
        String text = stampText(verb, when);
        PDType1Font font = PDType1Font.HELVETICA;
        float fontSize = 6.5f;
        // The width is the Helvetica text width at 6.5 points plus 2 points of padding, which also
        // sizes the form's bounding box.
        float width = 2f + font.getStringWidth(text) / 1000f * fontSize;
        float height = 9.5f;
        PDFormXObject form = new PDFormXObject(document);
        form.setResources(new PDResources());
        form.setBBox(new PDRectangle(0, 0, width, height));
        form.getCOSObject().setBoolean(STAMP_KEY, true);
        try (PDPageContentStream stream = new PDPageContentStream(
                document, form, form.getCOSObject().createOutputStream(COSName.FLATE_DECODE))) {
            stream.setGraphicsStateParameters(alpha(0.72f));
            stream.setNonStrokingColor(0.40f, 0.40f, 0.40f);
            stream.beginText();
            stream.setFont(font, fontSize);
            stream.newLineAtOffset(1f, 2.1f);
            stream.showText(text);
            stream.endText();
        }
        // Scales with the shorter page side relative to 595 points, between 0.6 and 4: 1.0 on a
        // 595 × 842 page, 2.0 at 1190 × 1684.
        float scale = clamp(Math.min(geo.w, geo.h) / 595f, 0.60f, 4.0f);
        float margin = 10f * scale;
        float baseline = 7f * scale;
        // If a number sits at the bottom right of the last page, the stamp moves above it: margin
        // 24 and font 10 raise the baseline from 7 to 45 at scale 1.
        if (numbers != null && numbers.position == POS_BOTTOM_RIGHT
                && select(numbers.pages, document.getNumberOfPages(), numbers.skipFirstPage)[lastIndex]) {
            baseline += clamp(numbers.margin, 4f, 200f) + clamp(numbers.fontSize, 4f, 72f) + 4f;
        }
        float x = geo.w - margin - width * scale;
        float y = baseline;
        // The scale is folded into the page's rotation matrix, and (e, f) is the visible point (x,
        // y) mapped into page space, so the form appears at the visible bottom right on rotated
        // pages too.
        float a = geo.m[0] * scale, b = geo.m[1] * scale, c = geo.m[2] * scale, d = geo.m[3] * scale;
        float e = geo.m[0] * x + geo.m[2] * y + geo.m[4];
        float f = geo.m[1] * x + geo.m[3] * y + geo.m[5];
        PDResources resources = page.getResources();
        if (resources == null) { resources = new PDResources(); page.setResources(resources); }
        // Adding the form returns the resource name the Do operator must use.
        COSName formName = resources.add(form);
        COSStream before = document.getDocument().createCOSStream();
        before.setBoolean(STAMP_KEY, true);
        try (OutputStream output = before.createOutputStream()) { output.write("q\n".getBytes(ASCII)); }
        COSStream after = document.getDocument().createCOSStream();
        after.setBoolean(STAMP_KEY, true);
        // The leading Q ends the state opened by the "q" stream, then a fresh state draws the form
        // with its own matrix.
        String operation = "Q\nq\n"
                + num(a) + " " + num(b) + " " + num(c) + " " + num(d) + " "
                + num(e) + " " + num(f) + " cm\n/" + formName.getName() + " Do\nQ\n";
        try (OutputStream output = after.createOutputStream()) { output.write(operation.getBytes(ASCII)); }
        COSDictionary pageDictionary = page.getCOSObject();
        COSBase old = pageDictionary.getDictionaryObject(COSName.CONTENTS);
        COSArray items = new COSArray();
        items.add(before);
        // Existing contents keep their order between the two stamp streams; a single entry is kept
        // through getItem so an indirect reference stays one.
        if (old instanceof COSArray) {
            COSArray oldArray = (COSArray) old;
            for (int i = 0; i < oldArray.size(); i++) items.add(oldArray.get(i));
        } else if (old != null) items.add(pageDictionary.getItem(COSName.CONTENTS));
        items.add(after);
        pageDictionary.setItem(COSName.CONTENTS, items);
    }

    /**
     * Encrypts the document and returns the generated owner password, or null when the caller gave
     * one. Without an owner password, 24 characters are drawn from a 57-character alphabet that
     * leaves out I, O, l, 0 and 1; a given one must differ from the user password.
     */
    private static String protect(PDDocument document, LockOptions lock) throws IOException {
        String user = lock.userPassword == null ? "" : lock.userPassword;
        String owner = lock.ownerPassword == null ? "" : lock.ownerPassword;
        if (user.isEmpty()) throw err(E_BAD_INPUT, "Enter a password");
        if (user.length() > 127) throw err(E_BAD_INPUT, "Password is too long (127 characters max)");
        String generated = null;
        if (owner.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
            for (int i = 0; i < 24; i++) builder.append(letters.charAt(RANDOM.nextInt(letters.length())));
            generated = owner = builder.toString();
        } else if (owner.equals(user)) {
            throw err(E_BAD_INPUT, "The permissions password must be different from the open password");
        } else if (owner.length() > 127) {
            throw err(E_BAD_INPUT, "Permissions password is too long");
        }
        AccessPermission permissions = new AccessPermission();
        permissions.setCanPrint(lock.allowPrint);
        permissions.setCanPrintFaithful(lock.allowPrint && lock.highQualityPrint);
        permissions.setCanExtractContent(lock.allowCopy);
        // Extraction for accessibility stays allowed whatever the copy setting is.
        permissions.setCanExtractForAccessibility(true);
        permissions.setCanModify(lock.allowEdit);
        permissions.setCanModifyAnnotations(lock.allowAnnotate);
        permissions.setCanFillInForm(lock.allowFillForms);
        permissions.setCanAssembleDocument(lock.allowAssemble);
        StandardProtectionPolicy policy = new StandardProtectionPolicy(owner, user, permissions);
        policy.setEncryptionKeyLength(lock.keyBits == 128 ? 128 : 256);
        policy.setPreferAES(true);
        // For an already encrypted source, the removal flag and old encryption dictionary are
        // cleared so protect installs the new policy on its own.
        if (document.isEncrypted()) {
            document.setAllSecurityToBeRemoved(false);
            document.setEncryptionDictionary(null);
        }
        document.protect(policy);
        return generated;
    }

    /**
     * Refuses edits the source's permissions do not allow and, unless accepted, files carrying
     * signatures; returns whether a signature was present so the result can report it as dropped.
     */
    private static boolean requireEditable(PDDocument document, Source source, Output output) throws IOException {
        boolean secured = document.isEncrypted();
        if (secured) {
            AccessPermission access = document.getCurrentAccessPermission();
            // Owner access suffices; otherwise all four of modify, copy, assemble and print must
            // be granted.
            boolean enough = access.isOwnerPermission() || (access.canModify() && access.canExtractContent()
                    && access.canAssembleDocument() && access.canPrint());
            if (!enough) {
                throw err(E_NEED_OWNER_PASSWORD, source.label()
                        + " is restricted by its owner. Enter its permissions (owner) password to change it.");
            }
        }
        boolean signed = false;
        // A failure while reading signatures is treated as unsigned.
        try { signed = !document.getSignatureDictionaries().isEmpty(); } catch (RuntimeException ignored) { }
        if (signed && !output.acceptSignatureLoss) {
            throw err(E_SIGNED, source.label() + " is digitally signed. A changed copy will not keep a valid signature.");
        }
        return signed;
    }

    /**
     * Loads a source after cheap file checks, mapping PDFBox failures to codes, and returns an
     * open document with 1 to MAX_PAGES pages that the caller must close.
     */
    private static PDDocument open(Context context, Source source, Output output) throws IOException {
        if (source == null || source.file == null) throw err(E_BAD_INPUT, "No file");
        File file = source.file;
        if (!file.isFile() || !file.canRead()) throw err(E_BAD_INPUT, "Cannot read " + source.label());
        if (file.length() > MAX_INPUT_BYTES) throw err(E_TOO_LARGE, source.label() + " is larger than 300 MB");
        // Anything under 16 bytes is rejected before parsing as empty or not a PDF.
        if (file.length() < 16) throw err(E_NOT_PDF, source.label() + " is empty or not a PDF");
        String password = source.password == null ? "" : source.password;
        PDDocument document;
        try {
            document = PDDocument.load(file, password, mem(context, output));
        } catch (InvalidPasswordException error) {
            // No password means the file needs one; a given password that fails means it was
            // wrong.
            String code = password.isEmpty() ? E_NEED_PASSWORD : E_WRONG_PASSWORD;
            throw err(code, (password.isEmpty() ? source.label() + " needs a password"
                    : "Wrong password for " + source.label()), error);
        } catch (OutOfMemoryError error) {
            throw err(E_TOO_LARGE, "Not enough memory to open " + source.label());
        } catch (IOException error) {
            // Certificate-based security is recognised only by words in the exception message; any
            // other load failure is reported as a damaged or non-PDF file.
            String message = String.valueOf(error.getMessage()).toLowerCase(Locale.ROOT);
            if (message.contains("decryptionmaterial") || message.contains("keystore")
                    || message.contains("public key") || message.contains("security handler")) {
                throw err(E_UNSUPPORTED_SECURITY, source.label() + " uses certificate security, which is not supported", error);
            }
            throw err(E_NOT_PDF, source.label() + " is not a valid PDF or is damaged", error);
        }
        try {
            int pages = document.getNumberOfPages();
            if (pages < 1) throw err(E_NOT_PDF, source.label() + " has no pages");
            if (pages > MAX_PAGES) throw err(E_TOO_LARGE, source.label() + " has more than " + MAX_PAGES + UiText.t(" pages"));
            return document;
        } catch (IOException | RuntimeException error) {
            closeQuietly(document);
            throw error;
        }
    }

    /**
     * PDFBox buffers in temporary files only, in output.tempDir if set and otherwise the app
     * cache; if that folder cannot be created, the library's own temporary folder is used.
     */
    private static MemoryUsageSetting mem(Context context, Output output) {
        MemoryUsageSetting setting = MemoryUsageSetting.setupTempFileOnly();
        File folder = output == null || output.tempDir == null ? cacheDir(context) : output.tempDir;
        if (folder != null && (folder.isDirectory() || folder.mkdirs())) setting.setTempDir(folder);
        return setting;
    }

    private static File cacheDir(Context context) {
        return context != null ? context.getCacheDir() : null;
    }

    /**
     * Rejects a target that is missing, is a folder, is one of the inputs (compared by canonical
     * path), or already exists without replaceExisting, and creates the parent folder.
     */
    private static void checkTarget(File target, List<Source> sources, Output output) throws IOException {
        if (target == null) throw err(E_TARGET, "No output file");
        File canonical = target.getCanonicalFile();
        for (Source source : sources) {
            if (source != null && source.file != null && source.file.getCanonicalFile().equals(canonical)) {
                throw err(E_TARGET, "The output would overwrite an input file. Choose another name.");
            }
        }
        if (canonical.isDirectory()) throw err(E_TARGET, "The output name is a folder");
        if (canonical.exists() && (output == null || !output.replaceExisting)) {
            throw err(E_TARGET, "A file named " + canonical.getName() + " already exists");
        }
        File parent = canonical.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) throw err(E_TARGET, "Cannot create the output folder");
    }

    /**
     * Saves into a hidden ".name.random.part" file beside the target and renames it into place, so
     * a failed or cancelled save never leaves a half-written target.
     */
    private static void writeAtomically(PDDocument document, File target, Output output) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        File temporary = new File(parent, "." + target.getName()
                + "." + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + ".part");
        try {
            try (OutputStream stream = new Limited(
                    new BufferedOutputStream(new FileOutputStream(temporary), 65536), MAX_OUTPUT_BYTES)) {
                document.save(stream);
            }
            // An existing target is deleted only when replacement is allowed; otherwise the job
            // fails here.
            if (target.exists() && (output == null || !output.replaceExisting || !target.delete())) {
                throw err(E_TARGET, "Cannot replace " + target.getName());
            }
            if (!temporary.renameTo(target)) throw err(E_TARGET, "Cannot write " + target.getName());
        } catch (OutOfMemoryError error) {
            throw err(E_TOO_LARGE, "Not enough memory to save");
        } finally {
            // Removes the partial file after any failure; after a successful rename it no longer
            // exists.
            temporary.delete();
        }
    }

    /**
     * Counts bytes as they pass and fails once the limit is exceeded, checking thread interruption
     * on each write so a long save can be cancelled. The one-argument write of FilterOutputStream
     * routes through the counted three-argument form.
     */
    private static final class Limited extends FilterOutputStream {
        private final long limit;
        private long written;
        Limited(OutputStream stream, long limit) { super(stream); this.limit = limit; }
        @Override public void write(int value) throws IOException { count(1); out.write(value); }
        @Override public void write(byte[] value, int off, int len) throws IOException {
            count(len); out.write(value, off, len);
        }
        private void count(long length) throws IOException {
            written += length;
            // limit >> 20 gives whole megabytes, 1024 for the one-gigabyte output limit.
            if (written > limit) throw err(E_TOO_LARGE, "Output larger than " + (limit >> 20) + " MB");
            if (Thread.currentThread().isInterrupted()) throw err(E_CANCELLED, "Cancelled");
        }
    }

    /**
     * Cancellation is checked even when no progress listener is set.
     */
    private static void tick(Output output, int done, int total, String message) throws PdfEngineException {
        if (Thread.currentThread().isInterrupted()) throw err(E_CANCELLED, "Cancelled");
        if (output != null && output.progress != null) try { output.progress.update(done, total, message); } catch (RuntimeException ignored) { }
    }

    /**
     * Copies permissions, page count, first-page size, metadata and stamp state into info;
     * optional lookups that fail simply leave their fields at defaults.
     */
    private static void fillInfo(PDDocument document, Info info) {
        info.encrypted = document.isEncrypted();
        AccessPermission permissions = document.getCurrentAccessPermission();
        info.ownerAccess = permissions.isOwnerPermission();
        info.canPrint = permissions.canPrint();
        info.canCopy = permissions.canExtractContent();
        info.canModify = permissions.canModify();
        info.canAssemble = permissions.canAssembleDocument();
        info.canAnnotate = permissions.canModifyAnnotations();
        info.canFillForms = permissions.canFillInForm();
        try { info.signed = !document.getSignatureDictionaries().isEmpty(); } catch (Exception ignored) { }
        try { if (document.getEncryption() != null) info.encryptionBits = document.getEncryption().getLength(); } catch (Exception ignored) { }
        info.pages = document.getNumberOfPages();
        if (info.pages > 0) {
            Geo geo = geo(document.getPage(0));
            info.firstPageWidth = geo.w;
            info.firstPageHeight = geo.h;
        }
        try {
            PDDocumentInformation metadata = document.getDocumentInformation();
            info.title = metadata.getTitle();
            info.producer = metadata.getProducer();
        } catch (Exception ignored) { }
        try { info.rabexStamped = hasStamp(document); } catch (Exception ignored) { }
    }

    /**
     * w and h are the page size as the reader sees it after rotation; m maps that upright system
     * into page space as a PDF matrix.
     */
    private static final class Geo {
        float w, h; float[] m;
        Matrix matrix() { return new Matrix(m[0], m[1], m[2], m[3], m[4], m[5]); }
    }
    /**
     * Builds the view for the crop box and normalised rotation. At 90 degrees with crop box
     * 0,0,612,792, w is 792 and h 612, and the visible origin maps to (612, 0), the box's
     * lower-right corner.
     */
    private static Geo geo(PDPage page) {
        PDRectangle box = page.getCropBox();
        float x = box.getLowerLeftX(), y = box.getLowerLeftY();
        float width = box.getWidth(), height = box.getHeight();
        Geo result = new Geo();
        switch (norm(page.getRotation())) {
            case 90:
                result.w = height; result.h = width;
                result.m = new float[] { 0, 1, -1, 0, x + width, y }; break;
            case 180:
                result.w = width; result.h = height;
                result.m = new float[] { -1, 0, 0, -1, x + width, y + height }; break;
            case 270:
                result.w = height; result.h = width;
                result.m = new float[] { 0, -1, 1, 0, x, y + height }; break;
            default:
                result.w = width; result.h = height;
                result.m = new float[] { 1, 0, 0, 1, x, y }; break;
        }
        return result;
    }

    /**
     * w1 and h1 are width and height per unit of size; for text the size is the font size, for a
     * picture it is the drawn width.
     */
    private static final class Label {
        PDType1Font font; String text; PDImageXObject image; float w1, h1, ascentShift;
    }
    /**
     * Uses built-in Helvetica when it can encode the text, and a rendered bitmap otherwise; the
     * text must be 1 to 200 characters.
     */
    private static Label textLabel(PDDocument document, String text, boolean bold, int rgb) throws IOException {
        if (text == null || text.trim().isEmpty()) throw err(E_BAD_INPUT, "Enter watermark text");
        if (text.length() > 200) throw err(E_BAD_INPUT, "Text is too long (200 characters max)");
        PDType1Font font = bold ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
        if (canEncode(font, text)) {
            Label label = new Label();
            label.font = font;
            label.text = text;
            label.w1 = font.getStringWidth(text) / 1000f;
            // A fixed height per unit of font size, used for anchoring text labels.
            label.h1 = 0.718f;
            return label;
        }
        return unicodeLabel(document, text, bold, rgb);
    }
    /**
     * True only when Helvetica can both encode and measure every character of the text.
     */
    private static boolean canEncode(PDType1Font font, String text) {
        try { font.encode(text); font.getStringWidth(text); return true; }
        catch (IllegalArgumentException | IOException error) { return false; }
    }
    /**
     * Renders text that Helvetica cannot encode into a bitmap with Android's default typeface at
     * 160 pixels, with 4 pixels of padding; w1 and h1 are relative to that pixel size, so sizing
     * works like a font size. Text 800 pixels wide gives width 808 and w1 5.05.
     */
    private static Label unicodeLabel(PDDocument document, String text, boolean bold, int rgb) throws IOException {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setColor(0xFF000000 | (rgb & 0xFFFFFF));
        float px = 160f;
        paint.setTextSize(px);
        float textWidth = paint.measureText(text);
        // Very wide text is rendered smaller to cap the bitmap near 6000 pixels: 12000 pixels at
        // 160 becomes 80.
        if (textWidth > 6000f) { px = px * 6000f / textWidth; paint.setTextSize(px); textWidth = paint.measureText(text); }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = (int) Math.ceil(textWidth) + 8;
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 8;
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        try {
            // The baseline sits 4 pixels below the top plus the ascent, so the tallest glyphs
            // start just inside the padding.
            new Canvas(bitmap).drawText(text, 4, 4 - metrics.ascent, paint);
            Label label = new Label();
            label.image = LosslessFactory.createFromImage(document, bitmap);
            label.w1 = width / px;
            label.h1 = height / px;
            label.ascentShift = 0.0f;
            return label;
        } finally { bitmap.recycle(); }
    }
    /**
     * Loads the watermark picture through Pdf451.wmPicture after size checks; w1 is 1 and h1 the
     * height to width ratio, so a 400 × 200 picture drawn 238 wide is 119 high.
     */
    private static Label imageLabel(PDDocument document, File file) throws IOException {
        if (!file.isFile() || !file.canRead()) throw err(E_BAD_INPUT, "Cannot read the watermark picture");
        if (file.length() > MAX_IMAGE_BYTES) throw err(E_TOO_LARGE, "Watermark picture is larger than 20 MB");
        PDImageXObject image;
        try { image = Pdf451.wmPicture(file, document); }
        catch (IllegalArgumentException | NullPointerException error) {
            throw err(E_BAD_INPUT, "Use a PNG or JPG picture", error);
        } catch (OutOfMemoryError error) {
            throw err(E_TOO_LARGE, "Watermark picture is too large");
        }
        if (image.getWidth() < 1 || image.getHeight() < 1) throw err(E_BAD_INPUT, "Empty picture");
        Label label = new Label();
        label.image = image;
        label.w1 = 1f;
        label.h1 = image.getHeight() / (float) image.getWidth();
        return label;
    }
    /**
     * Draws a label centred on (cx, cy) and rotated by angle: the lower-left corner offset (-w/2,
     * -h/2) is rotated and added to the centre, then text is placed with a text matrix or the
     * image's unit square is scaled and rotated into place.
     */
    private static void drawLabel(PDPageContentStream stream, Label text, float size, float cx, float cy,
                                  double angle, int rgb) throws IOException {
        float width = text.w1 * size, height = text.h1 * size;
        double radians = Math.toRadians(angle);
        float cos = (float) Math.cos(radians), sin = (float) Math.sin(radians);
        float localX = -width / 2f;
        float localY = -height / 2f;
        float x = cx + cos * localX - sin * localY;
        float y = cy + localX * sin + localY * cos;
        if (text.font != null) {
            stream.beginText();
            stream.setFont(text.font, size);
            // The colour's red, green and blue bytes become fractions; the alpha byte is ignored,
            // opacity coming from the graphics state.
            stream.setNonStrokingColor(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f);
            stream.setTextMatrix(new Matrix(cos, sin, -sin, cos, x, y));
            stream.showText(text.text);
            stream.endText();
        } else {
            stream.drawImage(text.image, new Matrix(cos * width, width * sin, -sin * height, height * cos, x, y));
        }
    }
    /**
     * Returns the centre point for an item in one of the nine grid cells, invalid positions
     * becoming the centre. With POS_BOTTOM_RIGHT, page width 595, item 40 × 12 and margin 24, the
     * centre is (551, 30).
     */
    private static float[] anchor(int position, float pageWidth, float pageHeight,
                                  float itemWidth, float itemHeight, float horizontal, float vertical) {
        if (position < 0 || position > 8) position = POS_CENTER;
        int column = position % 3, row = position / 3;
        float x = column == 0 ? horizontal + itemWidth / 2f
                : column == 1 ? pageWidth / 2f : pageWidth - horizontal - itemWidth / 2f;
        float y = row == 0 ? pageHeight - vertical - itemHeight / 2f
                : row == 1 ? pageHeight / 2f : vertical + itemHeight / 2f;
        return new float[] { x, y };
    }

    /**
     * One graphics state applying the same constant opacity to fill and stroke.
     */
    private static PDExtendedGraphicsState alpha(float value) {
        PDExtendedGraphicsState state = new PDExtendedGraphicsState();
        state.setNonStrokingAlphaConstant(value);
        state.setStrokingAlphaConstant(value);
        return state;
    }
    /**
     * Marks the pages chosen by a range string; skipFirst clears page 1 even when the range picked
     * it.
     */
    private static boolean[] select(String ranges, int pageCount, boolean skipFirst) throws PdfEngineException {
        boolean[] result = new boolean[pageCount];
        for (int page : parseRanges(ranges, pageCount)) result[page] = true;
        if (skipFirst && pageCount > 0) result[0] = false;
        return result;
    }
    /**
     * Copies the resource dictionary and each of its subdictionaries, such as fonts and images, so
     * adding a resource to this page does not add it to dictionaries other pages share; streams
     * and deeper objects stay shared.
     */
    private static PDResources ownResources(PDResources source) {
        if (source == null) return new PDResources();
        COSDictionary old = source.getCOSObject();
        COSDictionary copy = new COSDictionary(old);
        for (COSName name : old.keySet()) {
            COSBase value = old.getDictionaryObject(name);
            if (value instanceof COSDictionary && !(value instanceof COSStream)) {
                copy.setItem(name, new COSDictionary((COSDictionary) value));
            }
        }
        return new PDResources(copy);
    }
    /**
     * A per-part copy for split: replaceExisting is forced off because uniqueFile picks new names,
     * and progress is dropped.
     */
    private static Output copyForPart(Output source) {
        Output output = new Output();
        output.rabexStamp = source.rabexStamp; output.stampVerb = source.stampVerb;
        output.stampDate = source.stampDate; output.acceptSignatureLoss = source.acceptSignatureLoss;
        output.replaceExisting = false; output.lock = source.lock; output.watermark = source.watermark;
        output.pageNumbers = source.pageNumbers; output.title = source.title; output.tempDir = source.tempDir;
        output.progress = null;
        return output;
    }
    /** A copy of the lock with the given owner password. */
    private static LockOptions withOwner(LockOptions source, String owner) {
        LockOptions lock = new LockOptions();
        lock.userPassword = source.userPassword; lock.ownerPassword = owner; lock.allowPrint = source.allowPrint;
        lock.highQualityPrint = source.highQualityPrint; lock.allowCopy = source.allowCopy; lock.allowEdit = source.allowEdit;
        lock.allowAnnotate = source.allowAnnotate; lock.allowFillForms = source.allowFillForms;
        lock.allowAssemble = source.allowAssemble; lock.keyBits = source.keyBits;
        return lock;
    }
    /**
     * Brings any angle into 0 to 359 and rounds down to a quarter turn: -90 gives 270, 100 gives
     * 90.
     */
    private static int norm(int value) { int result = value % 360; if (result < 0) result += 360; return result / 90 * 90; }
    private static float clamp(float value, float low, float high) { return value < low ? low : value > high ? high : value; }
    private static float clampSize(float value) { return clamp(value, 36f, 14400f); }
    private static PDRectangle copyRect(PDRectangle source) {
        return new PDRectangle(source.getLowerLeftX(), source.getLowerLeftY(), source.getWidth(), source.getHeight());
    }
    /**
     * Formats a number for a content stream with a dot decimal separator and no trailing zeros:
     * 0.5 gives "0.5", 2 gives "2", and tiny values become "0".
     */
    private static String num(float value) {
        if (Math.abs(value) < 0.00001f) value = 0;
        String result = String.format(Locale.US, "%.5f", value);
        while (result.contains(".") && (result.endsWith("0") || result.endsWith("."))) result = result.substring(0, result.length() - 1);
        return result;
    }
    /**
     * Replaces control characters such as tabs and line breaks with spaces and trims, so text
     * stays on one line.
     */
    private static String clean(String value) {
        if (value == null) return "";
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            result.append(Character.isISOControl(current) ? ' ' : current);
        }
        return result.toString().trim();
    }
    /**
     * Replaces path separators, characters reserved in file names and control characters with "_",
     * keeps a leading dot from hiding the file, cuts to 120 characters, and falls back to "RABEX"
     * when nothing is left.
     */
    private static String safeName(String value) {
        String name = value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (name.startsWith(".")) name = "_" + name.substring(1);
        if (name.length() > 120) name = name.substring(0, 120);
        return name.isEmpty() ? "RABEX" : name;
    }
    /**
     * Close failures are ignored so cleanup in finally blocks cannot hide the original error.
     */
    private static void closeQuietly(PDDocument document) { if (document != null) try { document.close(); } catch (Exception ignored) { } }
    private static PdfEngineException err(String code, String message) { return new PdfEngineException(code, message); }
    private static PdfEngineException err(String code, String message, Throwable cause) { return new PdfEngineException(code, message, cause); }
}
