/*
 * Keeps a local SQLite full-text table of pages keyed by kind and URL, plus a small key/value meta
 * table. One shared instance is reached through get, and its reads and writes are synchronized on
 * that instance; indexAsync queues writes on a single background thread. Any schema version change
 * drops both tables, recreates them and sets a needsReindex flag that callers poll and later
 * clear. Which FTS engine is used is probed once and cached in preferences, and search turns free
 * text into a prefix MATCH expression filtered by the kIndexOn and kEx_* preference switches.
 */
package com.privonex.ucturbo;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A local full-text index of saved bookmarks and browse history.
 *
 * Storage uses the platform SQLite FTS engine: fts5 when the platform
 * has it, fts4 otherwise. Indexing via indexAsync runs on a background
 * executor and every failure is swallowed, so the index never disturbs
 * browsing.
 */
final class KnowledgeDb extends SQLiteOpenHelper {

    static final String DB_NAME = "knowledge.db";
    static final int DB_VERSION = 2;
    static final String KIND_BOOKMARK = "bookmark";
    static final String KIND_HISTORY = "history";

    private static final String TABLE = "knowledge_fts";

    private static KnowledgeDb instance;

    /**
     * Lazily creates the single instance from the application context, so it never holds an
     * Activity that was passed in.
     */
    static synchronized KnowledgeDb get(Context c) {
        if (instance == null) instance = new KnowledgeDb(c.getApplicationContext());
        return instance;
    }

    /**
     * A single thread runs queued index calls one at a time, in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private final SharedPreferences p;

    private KnowledgeDb(Context c) {
        super(c, DB_NAME, null, DB_VERSION);
        this.p = c.getSharedPreferences("uct", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSchema(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        dropSchema(db);
        createSchema(db);
        // The flag is written after createSchema because dropSchema also removed knowledge_meta,
        // which held any earlier flag.
        markNeedsReindex(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
        dropSchema(db);
        createSchema(db);
        markNeedsReindex(db);
    }

    /** Flags that the index was rebuilt empty and must be refilled. */
    private static void markNeedsReindex(SQLiteDatabase db) {
        try {
            db.execSQL("INSERT OR REPLACE INTO knowledge_meta(k,v) VALUES('needsReindex','1')");
        } catch (SQLiteException ignored) {}
    }

    /** True if a reindex is flagged, or if the flag can't be read. */
    synchronized boolean needsReindex() {
        try {
            Cursor c = getReadableDatabase().rawQuery(
                    "SELECT v FROM knowledge_meta WHERE k='needsReindex'", null);
            try {
                return c.moveToFirst() && "1".equals(c.getString(0));
            } finally { c.close(); }
        } catch (Exception e) {
            // A missing table or any read error counts as needing a reindex, so a broken index
            // gets refilled rather than left empty.
            return true;
        }
    }

    synchronized void clearNeedsReindex() {
        try {
            getWritableDatabase().execSQL(
                    "INSERT OR REPLACE INTO knowledge_meta(k,v) VALUES('needsReindex','0')");
        } catch (Exception ignored) {}
    }

    /** True if THIS platform supports FTS5 (cached). */
    private boolean fts5Available() {
        // Once cached, the probe result is reused and never re-checked.
        if (p.contains("kFts5")) return p.getBoolean("kFts5", false);
        boolean ok = false;
        SQLiteDatabase d = null;
        try {
            // The probe runs on a throwaway in-memory database, so the real file is untouched
            // whether creating the table succeeds or fails.
            d = SQLiteDatabase.create(null);
            if (!Fix453r5.fts5Built(d)) throw new SQLiteException("fts5 not built in");
            d.execSQL("CREATE VIRTUAL TABLE p USING fts5(x)");
            ok = true;
        } catch (Exception e) {
            ok = false;
        } finally {
            if (d != null) try { d.close(); } catch (Exception ignored) {}
        }
        // apply writes the cached result in the background; the value returned here does not wait
        // for it.
        p.edit().putBoolean("kFts5", ok).apply();
        return ok;
    }

    private static void dropSchema(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        db.execSQL("DROP TABLE IF EXISTS knowledge_meta");
    }

    private void createSchema(SQLiteDatabase db) {
        // Called from onCreate, onUpgrade and onDowngrade, so the engine is chosen whenever the
        // table is rebuilt.
        final boolean fts5 = fts5Available();
        final String engine = fts5 ? "fts5" : "fts4";
        db.execSQL("CREATE VIRTUAL TABLE " + TABLE + " USING " + engine
                + "(kind, title, url, body, saved_at)");
        db.execSQL("CREATE TABLE IF NOT EXISTS knowledge_meta(k TEXT PRIMARY KEY, v TEXT)");
        db.execSQL("INSERT OR REPLACE INTO knowledge_meta(k,v) VALUES('fts','"
                + (fts5 ? "5" : "4") + "')");
    }

    // ---------------------------------------------------------- writes

    /** Async index entry point — never blocks or throws onto the caller. */
    void indexAsync(final String kind, final String title, final String url,
                    final String body, final long savedAt) {
        io.execute(() -> {
            try { index(kind, title, url, body, savedAt); } catch (Throwable ignored) {}
        });
    }

    synchronized void index(String kind, String title, String url,
                            String body, long savedAt) {
        // Rows need a kind and a non-empty URL because (kind, url) is the key used for dedup and
        // removal.
        if (kind == null || url == null || url.isEmpty()) return;
        // Indexing stays on unless kIndexOn is explicitly false.
        if (!p.getBoolean("kIndexOn", true)) return;
        // Any kind other than history is checked against the kEx_Bookmark switch.
        if (p.getBoolean("kEx_" + (KIND_HISTORY.equals(kind) ? "History" : "Bookmark"), false)) return;

        SQLiteDatabase db = getWritableDatabase();
        // If the insert throws, endTransaction runs without setTransactionSuccessful and rolls
        // back the delete, so the old row is kept.
        db.beginTransaction();
        try {
            // Dedup by (kind,url) then insert — keeps the index idempotent.
            db.execSQL("DELETE FROM " + TABLE + " WHERE kind=? AND url=?",
                    new Object[]{kind, url});
            ContentValues v = new ContentValues();
            v.put("kind", kind);
            v.put("title", title == null ? "" : title);
            v.put("url", url);
            v.put("body", body == null ? "" : body);
            // Stored as text and cast back to an integer when sorting in search.
            v.put("saved_at", Long.toString(savedAt));
            db.insert(TABLE, null, v);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized void remove(String kind, String url) {
        if (kind == null || url == null) return;
        getWritableDatabase().execSQL("DELETE FROM " + TABLE + " WHERE kind=? AND url=?",
                new Object[]{kind, url});
    }

    synchronized void clearKind(String kind) {
        getWritableDatabase().execSQL("DELETE FROM " + TABLE + " WHERE kind=?",
                new Object[]{kind});
    }

    synchronized void clearAll() {
        getWritableDatabase().execSQL("DELETE FROM " + TABLE);
    }

    /**
     * Counts rows of every kind, without applying the preference switches.
     */
    synchronized int count() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally { c.close(); }
    }

    // ---------------------------------------------------------- search

    static final class Result {
        String kind, title, url;
        long savedAt;
    }

    /** Keyword search, newest first, honoring suppressions. */
    synchronized List<Result> search(String query, int limit) {
        List<Result> out = new ArrayList<>();
        // Searching is disabled by the same kIndexOn switch that stops indexing.
        if (!p.getBoolean("kIndexOn", true)) return out;
        String match = buildMatch(query);
        // A null query, or one with no letters or digits, returns an empty list without touching
        // the database.
        if (match == null) return out;
        String kindFilter = "";
        List<String> args = new ArrayList<>();
        args.add(match);
        if (p.getBoolean("kEx_History", false)) { kindFilter += " AND kind<>?"; args.add(KIND_HISTORY); }
        if (p.getBoolean("kEx_Bookmark", false)) { kindFilter += " AND kind=?"; args.add(KIND_HISTORY); }
        // A limit of zero or below becomes 1.
        args.add(Integer.toString(Math.max(1, limit)));
        Cursor c;
        try {
            // Sorting on CAST(saved_at AS INTEGER) orders the stored text numerically: as text "9"
            // would sort after "10", as integers 10 comes first.
            c = getReadableDatabase().rawQuery(
                    "SELECT kind, title, url, saved_at FROM " + TABLE
                            + " WHERE " + TABLE + " MATCH ?" + kindFilter
                            + " ORDER BY CAST(saved_at AS INTEGER) DESC LIMIT ?",
                    args.toArray(new String[0]));
        } catch (SQLiteException e) {
            // This catch covers errors raised while the statement is prepared.
            return out;   // bad query syntax shouldn't blow up the UI
        }
        // Errors can also surface on the first moveToNext; that catch discards any rows already
        // read and returns a new empty list.
        try {
            while (c.moveToNext()) {
                Result r = new Result();
                r.kind = c.getString(0);
                // Excluded kinds are already filtered in the query; this check skips any that
                // remain.
                if (p.getBoolean("kEx_" + (KIND_HISTORY.equals(r.kind) ? "History" : "Bookmark"), false)) continue;
                r.title = c.getString(1);
                r.url = c.getString(2);
                // A saved_at that does not parse as a long becomes 0.
                try { r.savedAt = Long.parseLong(c.getString(3)); } catch (Exception ignore) { r.savedAt = 0; }
                out.add(r);
            }
        } catch (SQLiteException e) {
            return new ArrayList<>();   // bad query syntax shouldn't blow up the UI
        } finally { c.close(); }
        return out;
    }

    /** Tokenise to a prefix match of the form "token*" for MATCH.
     *  Strips non-alphanumerics so user input can't inject MATCH syntax. */
    static String buildMatch(String query) {
        if (query == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String raw : query.trim().split("\\s+")) {
            String clean = raw.replaceAll("[^\\p{L}\\p{N}_]", "");
            if (clean.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(clean).append('*');
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
