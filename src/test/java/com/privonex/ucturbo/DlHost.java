/*
 * Serves as the host side of the download tests: a MockWebServer dispatcher, a "media" content
 * provider and a MediaExtractor shadow. The dispatcher serves byte arrays by path, answers ranged
 * requests, and can throttle a body or cut one large response once. The provider keeps rows in an
 * in-memory SQLite table and keeps each row's bytes in a file named by its row id. await polls a
 * condition while idling Robolectric's main looper, so work posted to the main thread runs while a
 * test waits. The server logs every Range header it receives, and tests read that log through
 * ranges and transfers().
 */
package com.privonex.ucturbo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** The host's side of the download tests: a local file server and Android's MediaStore. */
final class DlHost {
    /**
     * Holds only static helpers and nested types, so no instance is made.
     */
    private DlHost() {}

    static byte[] bytes(int size, int seed) {
        // The same size and seed always give the same bytes, because java.util.Random is
        // deterministic for a seed, so a saved file can be compared with the one served.
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** Waits (idling the main looper) until done holds; the engine works on its own threads. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each pass and polls every 40 ms against a 30-second
        // deadline; a condition that already holds returns after one final idle.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(40)) {
            // The main looper's clock moves with the wall clock, so delayed posts run too.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The deadline is checked after the idle, and an AssertionError naming what is thrown
            // once 30 seconds have passed.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
        // A last full idle runs whatever is still queued on the main looper, so callers see the UI
        // updates that followed the state they waited for.
        ShadowLooper.idleMainLooper();
    }

    /** Files by path with ranges (206) when rangesOn; /moved redirects to /file.bin. */
    static final class Server extends Dispatcher {
        /**
         * Bodies keyed by path without the query string; the map is synchronized because
         * MockWebServer dispatches on its own threads while tests add files.
         */
        final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
        /**
         * Each served request's Range header in arrival order, or "none" when it has none; 302 and
         * 404 answers are not recorded.
         */
        final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        final MockWebServer web = new MockWebServer();
        /**
         * With rangesOn false, every request gets the full body as a 200 whatever its Range says.
         * slow throttles bodies, and dropOnce cuts one large mid-file response.
         */
        volatile boolean rangesOn = true, slow, dropOnce;
        /** Bytes a slow response sends every 100 ms. */
        volatile int slowBytes = 32 * 1024;
        /**
         * Sent as ETag on every served body; changing it makes the file look different on the
         * server.
         */
        volatile String etag = "\"v1\"";
        /** Runs first on every request with its path (the host's side of a test may act then). */
        volatile java.util.function.Consumer<String> onRequest = path -> {};

        /**
         * The given bytes are served as /file.bin, and the dispatcher is set before start so the
         * first request already reaches dispatch.
         */
        Server(byte[] file) throws Exception {
            files.put("/file.bin", file);
            web.setDispatcher(this);
            web.start();
        }

        String url(String path) { return web.url(path).toString(); }

        /** Transfers made, the one-byte range probes left out. */
        int transfers() {
            int n = 0;
            // Iterates over a copy so that dispatch threads adding entries do not disturb the
            // loop. Example: [bytes=0-0, bytes=0-749999, bytes=750000-] counts 2.
            for (String r : new ArrayList<>(ranges)) if (!r.equals("bytes=0-0")) n++;
            return n;
        }

        @Override public MockResponse dispatch(RecordedRequest r) {
            String path = r.getPath();
            onRequest.accept(path);
            // The redirect is checked before the lookup, so /moved answers 302 although no body is
            // stored under it.
            if (path.equals("/moved")) return new MockResponse().setResponseCode(302).setHeader("Location", "/file.bin");
            // The query is stripped, so /file.bin?x=1 serves the same body as /file.bin.
            byte[] body = files.get(path.replaceFirst("\\?.*", ""));
            if (body == null) return new MockResponse().setResponseCode(404);
            String range = r.getHeader("Range");
            ranges.add(range == null ? "none" : range);
            MockResponse m = new MockResponse().setHeader("ETag", etag).setHeader("Content-Type", "application/octet-stream");
            // Without a handled range the whole body goes out as a 200, from 0 to length-1.
            int from = 0, to = body.length - 1;
            if (rangesOn && range != null) {
                // Drops the "bytes=" prefix and splits on '-'. For "bytes=750000-" on the
                // 1,500,000-byte body, p is [750000], so to stays 1,499,999 and the reply is a 206
                // with Content-Range bytes 750000-1499999/1500000. An end past the body is clamped
                // to its last byte.
                String[] p = range.substring(6).split("-");
                from = Integer.parseInt(p[0]);
                if (p.length > 1 && !p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1]));
                m.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            // Sends to-from+1 bytes, so bytes=0-0 gets exactly one byte.
            m.setBody(new Buffer().write(body, from, to - from + 1));
            // Sends slowBytes and then pauses 100 ms; at the default 32 KiB, the 1.5 MB body takes
            // about 46 chunks, roughly 4.6 seconds.
            if (slow) m.throttleBody(slowBytes, 100, TimeUnit.MILLISECONDS);
            // Only a response that starts past byte 0 and spans more than 100,000 bytes is cut.
            // The flag is cleared first, so just one response fails.
            if (dropOnce && from > 0 && to - from > 100_000) { dropOnce = false; m.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY); }
            return m;
        }
    }

    /** Android's MediaStore as the app uses it: rows with a name, folder, type and size, and their bytes. */
    public static final class MediaStoreHost extends ContentProvider {
        /**
         * Only these keys are copied from inserted or updated values; any other key is dropped.
         */
        static final String[] COLUMNS = {"_display_name", "relative_path", "mime_type", "is_pending", "_size", "date_modified", "_data"};
        /**
         * Created in memory by onCreate, so rows last only as long as this provider instance.
         */
        SQLiteDatabase db;
        /**
         * Holds each row's bytes in a file named by its _id.
         */
        File dir;

        /**
         * Registers the provider for the "media" authority that MediaStore content URIs use, so
         * the app's resolver calls land here.
         */
        static void install() { Robolectric.setupContentProvider(MediaStoreHost.class, "media"); }

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY, _display_name TEXT, relative_path TEXT, mime_type TEXT,"
                    + " is_pending INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, date_modified INTEGER, _data TEXT)");
            dir = new File(getContext().getCacheDir(), "media-store");
            dir.mkdirs();
            return true;
        }

        static long id(Uri uri) {
            // A URI with no numeric last segment, such as a collection URI, gives -1 instead of
            // throwing.
            try { return ContentUris.parseId(uri); } catch (RuntimeException e) { return -1; }
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues();
            // Values are stored as strings, and SQLite column affinity turns numeric ones such as
            // is_pending back into integers.
            for (String c : COLUMNS) if (values.containsKey(c)) row.put(c, values.getAsString(c));
            // MediaStore keeps a folder with its closing slash.
            String folder = row.getAsString("relative_path");
            if (folder != null && !folder.endsWith("/")) row.put("relative_path", folder + "/");
            // date_modified is set in seconds on every insert, whatever the caller passed.
            row.put("date_modified", System.currentTimeMillis() / 1000);
            // Appends the new row id to the URI it was inserted under, which gives the item URI
            // that callers later open and update.
            return ContentUris.withAppendedId(uri, db.insert("files", null, row));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            long id = id(uri);
            // An item URI selects its row whatever its is_pending value; a collection query lists
            // only rows with is_pending 0, so pending rows stay out of listings.
            String where = id >= 0 ? "_id=" + id : "is_pending=0";
            // The caller's selection is ANDed in parentheses, so an OR inside it cannot widen past
            // the base filter.
            if (selection != null) where += " AND (" + selection + ")";
            return db.query("files", projection, where, args, null, null, order);
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            ContentValues row = new ContentValues();
            for (String c : COLUMNS) if (values.containsKey(c)) row.put(c, values.getAsString(c));
            // _size always comes from the length of the bytes file, not from the values, so it
            // reflects what was written through openFile; a missing file gives 0.
            row.put("_size", new File(dir, String.valueOf(id(uri))).length());
            return db.update("files", row, "_id=" + id(uri), null);
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            // Removes the bytes file, then the row. The selection is ignored, so a collection URI
            // (id -1) deletes nothing.
            new File(dir, String.valueOf(id(uri))).delete();
            return db.delete("files", "_id=" + id(uri), null);
        }

        @Override public String getType(Uri uri) {
            try (Cursor c = db.query("files", new String[]{"mime_type"}, "_id=" + id(uri), null, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the row's bytes file with flags from ParcelFileDescriptor.parseMode; write
            // modes such as "w" create the file when it is missing.
            return ParcelFileDescriptor.open(new File(dir, String.valueOf(id(uri))), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** Android's MediaExtractor ignores unselecting a track that is not selected; Robolectric's shadow throws. */
    @org.robolectric.annotation.Implements(android.media.MediaExtractor.class)
    public static final class Extractor extends org.robolectric.shadows.ShadowMediaExtractor {
        /**
         * Delegates to Robolectric's shadow and swallows the IllegalStateException it raises for a
         * track that is not selected.
         */
        @org.robolectric.annotation.Implementation @Override protected void unselectTrack(int index) {
            try { super.unselectTrack(index); } catch (IllegalStateException notSelected) { /* as on a phone */ }
        }
    }
}
