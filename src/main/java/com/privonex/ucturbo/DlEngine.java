package com.privonex.ucturbo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The download queue of the app: its items and their file, the scheduling of queued items under
 * the download settings (simultaneous downloads, connections, speed caps, network, charging,
 * battery and start times), the transfers on DlCore, the publication of finished files, and the
 * foreground service with its notification. One engine per process (get).
 */
final class DlEngine implements DlCore.Env {
    /** Action of the intent that opens the downloads from a notification. */
    static final String ACTION_OPEN = "com.privonex.ucturbo.DOWNLOADS";
    static final int NOTE_ID = 7001;
    static final long TICK_MS = 1000;
    /** Run-time fields of an item that are not saved. */
    static final Set<String> TRANSIENT = new HashSet<>(Arrays.asList(
            "running", "stop", "writersQuiescent", "speed", "fatal", "lastDone"));

    static volatile DlEngine instance;

    final Context ctx;
    final SharedPreferences sp;
    final DlCore core;
    /** The list, in the user's order; safe to iterate from any thread. */
    final List<DlCore.Item> items = new CopyOnWriteArrayList<>();
    final Handler ui = new Handler(Looper.getMainLooper());
    final Handler bg;
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "dl-run");
        t.setDaemon(true);
        return t;
    });
    /** The saved list (written by Zero450Priv.dlPut). */
    final File store;
    final NsaMonitor nsa;
    /** Canonical paths of recovery sets being exported or deleted. */
    final Set<String> recoveryBusy = ConcurrentHashMap.newKeySet();
    volatile boolean dirty, svcUp;
    /** Time of the last tick that saw a running transfer; 0 when none ran. */
    volatile long lastActive;
    volatile Runnable listener;
    volatile DlService promotedService;
    volatile int netBits;
    volatile long netAt;
    long lastTick;

    final Runnable ticker = new Runnable() {
        @Override public void run() {
            try { tick(); } catch (Throwable t) { RingLog439.note(ctx, "dl.tick", t); }
            // An idle engine parks its ticker; kick and changed wake it.
            if (!Zero450Priv.park(DlEngine.this, this)) bg.postDelayed(this, TICK_MS);
        }
    };

    private DlEngine(Context context) {
        ctx = context;
        sp = ctx.getSharedPreferences("uct", Context.MODE_PRIVATE);
        core = new DlCore(this);
        HandlerThread thread = new HandlerThread("dl-engine");
        thread.start();
        bg = new Handler(thread.getLooper());
        store = new File(ctx.getFilesDir(), "downloads.json");
        nsa = new NsaMonitor(this);
        load();
        watchNetwork();
        if (resumable() > 0) { notifications(); Dl450.killNotice(this); }
        bg.post(ticker);
    }

    static DlEngine get(Context c) {
        DlEngine e = instance;
        if (e != null) return e;
        synchronized (DlEngine.class) {
            if (instance == null)
                instance = new DlEngine(c.getApplicationContext() != null ? c.getApplicationContext() : c);
            return instance;
        }
    }

    /** The engine when it is already loaded, else null; never loads it. */
    static DlEngine peek450() { return instance; }

    // ---- names and sizes ----------------------------------------------------------------------

    /** A file name safe on every storage: no path or reserved characters, no leading dot, clipped (Dl450.clip). */
    static String clean(String name) {
        String n = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (n.startsWith(".")) n = n.substring(1);
        n = n.replaceAll("[. ]+$", "").trim();
        return Dl450.clip(n.isEmpty() ? "download" : n, 240);
    }

    static String guessName(String url, String contentDisposition, String mime) {
        return clean(DownloadType.name(null, url, contentDisposition, mime, null));
    }

    /** 1023 B, 1.50 KB, 12.3 MB, 140 GB. */
    static String size(long bytes) {
        if (bytes < 1024) return Math.max(0, bytes) + " B";
        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unit = -1;
        do { value /= 1024; unit++; } while (value >= 1024 && unit < units.length - 1);
        return String.format(Locale.US, value < 10 ? "%.2f %s" : value < 100 ? "%.1f %s" : "%.0f %s", value, units[unit]);
    }

    /** The download category of a name and type: Video, Audio, Image, Document, App, Archive or Other. */
    static String category(String name, String mime) {
        String e = DownloadType.ext(name);
        for (DownloadType.Type type : DownloadType.MIME.values()) if (type.ext.equals(e)) return type.category;
        if (e.matches("m4v|flv|wmv|mpg|mpeg")) return "Video";
        if (e.matches("wma|oga|amr|mid|midi")) return "Audio";
        if (e.matches("jpeg|heif|svg|tif|tiff")) return "Image";
        if (e.matches("odt|ods|odp")) return "Document";
        if (e.matches("xapk|apks|apkm")) return "App";
        String m = DownloadType.mime(mime);
        DownloadType.Type type = DownloadType.MIME.get(m);
        if (type != null) return type.category;
        if (m.startsWith("video/")) return "Video";
        if (m.startsWith("audio/")) return "Audio";
        if (m.startsWith("image/")) return "Image";
        return "Other";
    }

    /** Connections reading a piece right now. */
    static int activeSegs(DlCore.Item item) { return item == null ? 0 : Chunk452.active(item); }

    // ---- DlCore.Env ---------------------------------------------------------------------------

    @Override public void changed(DlCore.Item item) {
        dirty = true;
        if (item != null) item.stateGeneration++;
        Runnable l = listener;
        if (l != null) ui.post(l);
        Zero450Priv.wake(this);
    }

    @Override public String cookie(String url) {
        try { return CookieManager.getInstance().getCookie(url); } catch (Throwable t) { return null; }
    }

    @Override public long freeSpace(File directory) {
        File dir = directory == null ? ctx.getFilesDir() : directory;
        while (dir != null && !dir.exists()) dir = dir.getParentFile();
        return dir == null ? 0 : dir.getUsableSpace();
    }

    @Override public boolean online() { return net() != 0; }

    /** The fallback to a single transfer continues only once its new state is saved. */
    @Override public boolean persistFallback(DlCore.Item item) { return save(); }

    /**
     * Empty when the item's network (DownloadNetworkPolicy) is the current one, else the reason it
     * waits.
     */
    @Override public String networkBlock(DlCore.Item item) {
        int policy = DownloadNetworkPolicy.effective(item.networkMode, item.videoDownloaderPolicy, item.wifiOnly,
                sp.getBoolean("wifiOnly", false), sp.getBoolean("dlPauseMobile", false));
        if (policy == 0) return "";
        if (policy == 1) return transport(NetworkCapabilities.TRANSPORT_WIFI)
                || transport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "" : "Waiting for Wi-Fi";
        if (!transport(NetworkCapabilities.TRANSPORT_CELLULAR))
            return policy == 3 ? "Waiting for 5G mobile data" : "Waiting for mobile data";
        return policy == 3 && !strictNR() ? nsa.waitReason() : "";
    }

    // ---- network, power and settings ----------------------------------------------------------

    /** Judged bits of the default network (Net447), read at most every half second. */
    int net() {
        long now = SystemClock.elapsedRealtime();
        if (netAt == 0 || now - netAt > 500) { netBits = Net447.now(ctx); netAt = now; }
        return netBits;
    }

    boolean transport(int which) {
        int bits = net();
        if (which == NetworkCapabilities.TRANSPORT_WIFI) return Net447.has(bits, Net447.WIFI);
        if (which == NetworkCapabilities.TRANSPORT_CELLULAR) return Net447.has(bits, Net447.CELL);
        if (which == NetworkCapabilities.TRANSPORT_ETHERNET) return Net447.has(bits, Net447.ETH);
        return false;
    }

    boolean metered() { return Net447.metered(ctx); }

    /** Standalone 5G as reported by Android, or NSA confirmed by a fresh NR cell report (NsaMonitor). */
    boolean strictNR() {
        if (Build.VERSION.SDK_INT < 29 || !transport(NetworkCapabilities.TRANSPORT_CELLULAR)) return false;
        try {
            if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null && tm.getDataNetworkType() == TelephonyManager.NETWORK_TYPE_NR) return true;
            }
        } catch (Throwable ignored) {}
        nsa.check();
        return nsa.confirmed();
    }

    String liveNetworkLabel() {
        int bits = net();
        if (bits == 0) return "Offline";
        if (Net447.has(bits, Net447.WIFI)) return "Wi-Fi";
        if (Net447.has(bits, Net447.ETH)) return "Ethernet";
        if (Net447.has(bits, Net447.CELL)) return strictNR() ? "5G" : "Mobile data";
        return "Connected";
    }

    Intent battery() {
        try { return ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); }
        catch (Throwable t) { return null; }
    }

    boolean charging() {
        Intent b = battery();
        if (b != null) return b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        try { return ((BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE)).isCharging(); }
        catch (Throwable t) { return false; }
    }

    /** Below the "Pause when battery is below" floor and not charging; an unknown level is not low. */
    boolean lowBattery() {
        int floor = sp.getInt("dlBatteryMin", 0);
        if (floor <= 0) return false;
        Intent b = battery();
        if (b == null || b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) return false;
        int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return level >= 0 && scale > 0 && level * 100 < floor * scale;
    }

    int maxActive() { return Math.max(1, sp.getInt("dlMaxActive", 3)); }

    int maxConn() { return Math.max(1, Math.min(32, sp.getInt("dlMaxConn", 16))); }

    /** The global cap, or the timed cap inside its window when that is lower or the only one. */
    void applyLimits(long now) {
        long global = Math.max(0, sp.getInt("dlLimitKBs", 0)) * 1024L;
        if (sp.getBoolean("dlBandwidthWindow", false)) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            long window = Math.max(0, sp.getInt("dlWindowKBs", 512)) * 1024L;
            if (window > 0 && DownloadReliability.inWindow(minute, sp.getInt("dlWindowStart", 22 * 60), sp.getInt("dlWindowEnd", 7 * 60)))
                global = global > 0 ? Math.min(global, window) : window;
        }
        DlCore.globalLimitBps = global;
    }

    void watchNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) { netAt = 0; NetSwitch452.seen(DlEngine.this, network); kick(); }
                @Override public void onLost(Network network) { netAt = 0; kick(); }
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) { netAt = 0; kick(); }
            }, bg);
        } catch (Throwable t) { RingLog439.note(ctx, "dl.net", t); }
    }

    // ---- the list -----------------------------------------------------------------------------

    void setListener(Runnable r) { listener = r; }

    List<DlCore.Item> all() { return new ArrayList<>(items); }

    DlCore.Item get(long id) {
        for (DlCore.Item item : items) if (item.id == id) return item;
        return null;
    }

    /** Items paused when the app was closed mid-transfer. */
    int resumable() {
        int n = 0;
        for (DlCore.Item item : items) if (item.status == DlCore.PAUSED && item.resumedAfterKill) n++;
        return n;
    }

    /**
     * The newest item of the same link (its URL or origin) or, once finished, of the same name,
     * among items of the same privacy: private and incognito requests see only private items.
     */
    DlCore.Item findDuplicate(String url, String name, boolean priv, boolean incognito) {
        boolean privateSide = priv || incognito;
        DlCore.Item best = null;
        for (DlCore.Item item : items) {
            if (item.priv != privateSide) continue;
            boolean sameLink = url != null && !url.isEmpty() && (url.equals(item.url) || url.equals(item.origin));
            boolean sameName = name != null && !name.isEmpty() && item.status == DlCore.COMPLETED && name.equalsIgnoreCase(item.name);
            if (!sameLink && !sameName) continue;
            // A live row wins over a cancelled one, then the newer one.
            int rank = item.status == DlCore.CANCELLED ? 0 : 1, bestRank = best == null ? -1 : best.status == DlCore.CANCELLED ? 0 : 1;
            if (rank > bestRank || rank == bestRank && item.created > best.created) best = item;
        }
        return best;
    }

    /** Queues an item filled in by a sheet; start puts it ahead of the queue (force). Returns its id. */
    long add(DlCore.Item item, boolean start) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            item.id = Dl450.nextId(items, now);
            item.created = now;
            if (item.mime == null) item.mime = "";
            if (item.origin.isEmpty()) item.origin = item.url;
            item.name = item.name == null || item.name.trim().isEmpty() ? guessName(item.url, null, item.mime) : clean(item.name);
            item.category = category(item.name, item.mime);
            if (item.expectedSha256.isEmpty() && DownloadReliability.sha256(item.hash))
                item.expectedSha256 = item.hash.toLowerCase(Locale.ROOT);
            item.maxConn = maxConn();
            item.tmp = new File(dir(), item.id + ".part").getAbsolutePath();
            item.status = DlCore.QUEUED;
            item.force = start && item.startAt <= now;
            items.add(item);
            save();
            changed(item);
        }
        kick();
        return item.id;
    }

    /** Queues a link with its sheet settings (batch and re-download rows). Returns the new item. */
    DlCore.Item add(String url, String ua, String referer, String pageUrl, String name, String mime, boolean priv,
                    boolean wifiOnly, boolean chargingOnly, int priority, long startAt, boolean start, boolean noNormalCookies) {
        DlCore.Item item = new DlCore.Item();
        item.url = url;
        item.ua = ua;
        item.referer = referer;
        item.pageUrl = pageUrl == null ? "" : pageUrl;
        item.name = name;
        item.mime = mime;
        item.priv = priv;
        item.wifiOnly = wifiOnly;
        item.chargingOnly = chargingOnly;
        item.priority = Math.max(0, Math.min(3, priority));
        item.startAt = startAt;
        item.noNormalCookies = noNormalCookies;
        add(item, start);
        return item;
    }

    File dir() {
        File d = new File(ctx.getFilesDir(), "dl");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    /** Where kept stream working sets live. */
    File recoveryRoot() { return new File(ctx.getFilesDir(), "stream-recovery"); }

    // ---- what the screens read ----------------------------------------------------------------

    /** Time left of a running item ("2m 5s"), or "" while it is not yet estimated (Eta452). */
    static String eta(DlCore.Item item) {
        Eta452 e = Eta452.peek(item);
        long left = e == null ? -1 : e.left(System.currentTimeMillis());
        return left > 0 ? Eta452.text(left) : "";
    }

    /** Bytes of the saved file: the MP3's size for a converted download, else the file's total. */
    static long savedBytes(DlCore.Item item) {
        if ("mp3".equals(item.desiredOutput) && item.conversionBytes > 0) return item.conversionBytes;
        return item.total > 0 ? item.total : item.done.get();
    }

    /** The cap in force for the item in bytes per second: the lower of its own and the active global cap; 0 when none. */
    static long effectiveLimit(DlCore.Item item) {
        long own = item.limitKBs > 0 ? item.limitKBs * 1024L : 0, global = DlCore.globalLimitBps;
        return own > 0 && global > 0 ? Math.min(own, global) : Math.max(own, global);
    }

    /** Name endings of downloadable files beyond the known types (DownloadType.MIME). */
    static final String FILE_ENDINGS = "exe|msi|dmg|pkg|deb|rpm|iso|img|bin|xapk|apks|apkm|obb|m4v|flv|wmv|mpg|mpeg|"
            + "jpeg|tif|tiff|odt|ods|odp|bz2|xz|zst|tgz|torrent|srt|vtt|mobi|azw3|ttf|otf";

    /** A link that answers with a file rather than a page: an attachment, a known file type, or a file name ending. */
    static boolean looksLikeFile(String url, String mime, String cd) {
        if (cd != null && cd.toLowerCase(Locale.ROOT).contains("attachment")) return true;
        if (DownloadType.MIME.containsKey(DownloadType.mime(mime))) return true;
        String ext = DownloadType.ext(DownloadType.fromUrl(url));
        if (ext.isEmpty()) return false;
        for (DownloadType.Type type : DownloadType.MIME.values()) if (type.ext.equals(ext)) return true;
        return ext.matches(FILE_ENDINGS);
    }

    /** The saved file; throws when the item has none. */
    Uri uriOf(DlCore.Item item) {
        if (item.finalUri == null || item.finalUri.isEmpty()) throw new IllegalStateException("No saved file");
        return Uri.parse(item.finalUri);
    }

    /**
     * The address other apps get for a public saved file: a MediaStore row as it is, a plain file
     * through VdSavedAudioProvider (its MP3 rows for converted audio). Private files are not handed out.
     */
    Uri outwardUri(DlCore.Item item) {
        if (item.priv) throw new IllegalStateException("Private files stay in the app");
        Uri u = uriOf(item);
        if (!"file".equals(u.getScheme())) return u;
        return "mp3".equals(item.desiredOutput) && "audio/mpeg".equals(item.mime)
                ? VdSavedAudioProvider.uri(item.id) : VdSavedAudioProvider.fileUri(item.id);
    }

    /** Where the saved file is, as the Files app shows it ("Download/Rabex Browser/Video Downloads/clip.mp4"). */
    String savedLocation(DlCore.Item item) {
        if (item.priv) return UiText.t("Private Space (inside Rabex Browser)");
        if (item.finalUri == null || item.finalUri.isEmpty()) return UiText.t("No saved location available");
        Uri u = Uri.parse(item.finalUri);
        if ("file".equals(u.getScheme())) return u.getPath();
        try (android.database.Cursor c = ctx.getContentResolver().query(u, new String[]{
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0) && !c.isNull(1)) {
                String rel = c.getString(0);
                return (rel.endsWith("/") ? rel : rel + "/") + c.getString(1);
            }
        } catch (Throwable ignored) {}
        return Store451.rel(item.name, DownloadType.mime(item.mime)) + "/" + item.name;
    }

    /**
     * Computes the SHA-256 of the saved file off the UI thread and records the result in
     * item.verify: the value, and whether it matches expected when one is given. done runs on
     * the UI thread.
     */
    void verify(DlCore.Item item, String expected, Runnable done) {
        pool.execute(() -> {
            String want = expected == null ? "" : expected.trim().toLowerCase(Locale.ROOT), result;
            try (InputStream in = savedStream(item)) {
                java.security.MessageDigest d = java.security.MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) d.update(buffer, 0, n);
                StringBuilder hex = new StringBuilder();
                for (byte b : d.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
                String got = hex.toString();
                if (want.isEmpty()) result = UiText.t("SHA-256: ") + got;
                else if (!DownloadReliability.sha256(want)) result = UiText.t("SHA-256: ") + got + UiText.t(". The pasted code is not a SHA-256 value.");
                else if (want.equals(got)) result = UiText.t("SHA-256 matches: ") + got;
                else result = UiText.t("SHA-256 does not match. File: ") + got + UiText.t(" Expected: ") + want;
            } catch (Exception e) {
                result = UiText.t("Could not read the saved file");
            }
            item.verify = result;
            dirty = true;
            changed(item);
            ui.post(done);
        });
    }

    /** The saved file's bytes, decrypted for a Private Space file. */
    InputStream savedStream(DlCore.Item item) throws IOException {
        Uri u = uriOf(item);
        if ("file".equals(u.getScheme())) return Dl450.plainIn(ctx, u.getPath());
        InputStream in = ctx.getContentResolver().openInputStream(u);
        if (in == null) throw new IOException("Saved file unavailable");
        return in;
    }

    /**
     * Queues a link with every setting of a download sheet: network (0 any, 1 Wi-Fi, 2 mobile, 3
     * 5G), stream plan, Video Downloader policy, expected SHA-256 and output (original or MP3).
     * Throws IllegalArgumentException for a link that is not http(s), an invalid SHA-256, or an
     * MP3 of a private or stream download. Returns the new item.
     */
    DlCore.Item addOutput(String url, String ua, String referer, String pageUrl, String name, String mime, boolean priv,
                          boolean wifiOnly, boolean chargingOnly, int priority, long startAt, boolean start,
                          boolean noNormalCookies, int networkMode, String streamPlan, boolean videoDownloaderPolicy,
                          String expectedSha256, VdOutputIntent output) {
        if (url == null || !DetectedMedia.safe(url)) throw new IllegalArgumentException("Only http and https links can be downloaded");
        String hash = expectedSha256 == null ? "" : expectedSha256.trim().toLowerCase(Locale.ROOT);
        if (!hash.isEmpty() && !DownloadReliability.sha256(hash)) throw new IllegalArgumentException("Invalid SHA-256");
        VdOutputIntent out = output == null ? VdOutputIntent.original() : output;
        String plan = streamPlan == null ? "" : streamPlan;
        if (out.kind.equals("mp3") && (priv || !plan.isEmpty())) throw new IllegalArgumentException("MP3 is unavailable for this download");
        DlCore.Item item = new DlCore.Item();
        item.url = url;
        item.ua = ua;
        item.referer = referer;
        item.pageUrl = pageUrl == null ? "" : pageUrl;
        item.name = name;
        item.mime = mime;
        item.priv = priv;
        item.networkMode = Math.max(0, Math.min(3, networkMode));
        item.wifiOnly = wifiOnly || item.networkMode == 1;
        item.chargingOnly = chargingOnly;
        item.priority = Math.max(0, Math.min(3, priority));
        item.startAt = startAt;
        item.noNormalCookies = noNormalCookies;
        item.streamPlan = plan;
        item.videoDownloaderPolicy = videoDownloaderPolicy;
        item.expectedSha256 = hash;
        item.desiredOutput = out.kind;
        item.mp3Kbps = out.kbps;
        add(item, start);
        return item;
    }

    // ---- stream recovery and publication checks -----------------------------------------------

    /** The stream's working files are still in the download folder. */
    boolean streamWork(DlCore.Item item) {
        return !item.tmp.isEmpty() && (new File(item.tmp + ".stream").exists() || new File(item.tmp).exists());
    }

    /**
     * Moves a stream item's working files into a stream recovery set for action; the row keeps
     * the set's path and starts its count over. False (bytes left in place, note set) when the
     * move failed.
     */
    boolean retainStream(DlCore.Item item, String action) {
        try {
            File set = StreamRecovery.retain(recoveryRoot(), dir(), item, action);
            if (set != null) item.streamRecoverySet = set.getPath();
            item.segs.clear();
            item.done.set(0);
            return true;
        } catch (Exception e) {
            item.note = "Stream work not moved; bytes kept in place";
            RingLog439.note(ctx, "dl.retain", e);
            return false;
        }
    }

    /** Finish Clear: a row marked "clear" moves its stream work to recovery and leaves the list. */
    String finishClear(long id) {
        synchronized (this) {
            DlCore.Item item = get(id);
            if (item == null) return "Download is no longer in the list";
            if (!"clear".equals(item.streamAction) || item.running) return "Nothing to clear for this download";
            if (streamWork(item) && !retainStream(item, "clear")) {
                save();
                changed(item);
                return "Not cleared: stream work could not be moved; bytes kept in place";
            }
            items.remove(item);
            save();
            changed(null);
        }
        return "Stream work kept in Stream recovery. Row cleared.";
    }

    /**
     * Moves a kept copy's working bytes back to its own download row, which must be idle, unfinished
     * and of the same stream plan, and have no working bytes of its own. The row then waits
     * paused.
     */
    String restoreRecovery(File set) {
        try {
            synchronized (this) {
                StreamRecovery.inside(recoveryRoot(), set);
                if (recoveryBusy.contains(set.getCanonicalPath())) return "Recovery export in progress; try again after it finishes";
                JSONObject ledger = StreamRecovery.detail(set);
                DlCore.Item item = get(ledger.optLong("job", -1));
                if (item == null) return "No matching download in the list; this copy is export-only";
                if (item.running || item.status == DlCore.COMPLETED) return "The matching download is active or finished; nothing restored";
                if (!item.streamPlan.equals(ledger.optString("plan"))) return "The matching download uses another stream plan; nothing restored";
                StreamRecovery.restore(set, item);
                item.status = DlCore.PAUSED;
                item.streamAction = "";
                item.streamRecoverySet = "";
                item.restartRequired = false;
                item.error = "";
                item.note = "Working bytes restored; resume to continue";
                save();
                changed(item);
            }
            return "Working bytes restored to the download. Resume it to continue.";
        } catch (Exception e) {
            return "Not restored; bytes kept: " + e.getMessage();
        }
    }

    /**
     * Finishes an interrupted retention (StreamRecovery.finish), then applies its queued action to
     * the row when that row is still idle: a cancel cancels it, a remove or clear takes it off the list.
     */
    String reconcileRecovery(File set) {
        try {
            synchronized (this) {
                StreamRecovery.inside(recoveryRoot(), set);
                if (recoveryBusy.contains(set.getCanonicalPath())) return "Recovery export in progress; try again after it finishes";
                JSONObject ledger = StreamRecovery.finish(set);
                String action = ledger.optString("action");
                DlCore.Item item = get(ledger.optLong("job", -1));
                if (item == null || item.running || !item.streamPlan.equals(ledger.optString("plan")))
                    return "Kept copy is complete. No idle download row to update.";
                item.streamRecoverySet = set.getPath();
                item.streamAction = "";
                if (action.equals("cancel")) item.status = DlCore.CANCELLED;
                else if (action.equals("remove") || action.equals("clear")) items.remove(item);
                save();
                changed(null);
                return "Kept copy is complete. Queued action applied: " + action;
            }
        } catch (Exception e) {
            return "Not finished; bytes kept: " + e.getMessage();
        }
    }

    /** Writes a zip copy of a kept stream set, or of an MP3 conversion's work (its journal), to dest. */
    String exportRecovery(File what, Uri dest) {
        String key = null;
        try {
            if (what.isDirectory()) {
                StreamRecovery.inside(recoveryRoot(), what);
                key = what.getCanonicalPath();
                synchronized (this) {
                    if (!recoveryBusy.add(key)) { key = null; return "Another recovery action is running; try again"; }
                }
            }
            try (OutputStream out = ctx.getContentResolver().openOutputStream(dest)) {
                if (out == null) throw new IOException("Export destination unavailable");
                if (key != null) StreamRecovery.export(what, out);
                else VdMp3Retention.export(ctx.getFilesDir(), what, out);
            }
            return "Copy exported. The kept files stay in app storage.";
        } catch (Exception e) {
            return "Export failed; kept files unchanged: " + e.getMessage();
        } finally {
            if (key != null) synchronized (this) { recoveryBusy.remove(key); }
        }
    }

    /** Keep outputs and recover: a new MP3 attempt from the kept source (DlMp3Finalize.recover); outputs stay. */
    String recoverUncertainPublication(long id) {
        synchronized (this) {
            DlCore.Item item = get(id);
            if (item == null) return "Download is no longer in the list";
            if (!"mp3".equals(item.desiredOutput)) return "No conversion to recover for this download";
            return DlMp3Finalize.recover(this, item);
        }
    }

    /**
     * Checks the recorded MP3 publication without deleting anything. When the output exists with
     * the journal's size and the journal says it was published there, an unfinished row is
     * marked complete.
     */
    String reconcilePublication(long id) {
        DlCore.Item item = get(id);
        if (item == null) return "Download is no longer in the list";
        if (item.running) return "Download is active; nothing checked";
        if (item.publication.isEmpty()) return "No publication recorded";
        VdConversionState state = null;
        File journal = new File((item.conversionAttempt.isEmpty() ? item.tmp : item.conversionAttempt) + VdMp3Retention.SUFFIX);
        try { if (journal.isFile()) state = VdMp3Retention.read(dir(), journal); } catch (Exception ignored) {}
        String recorded = !item.finalUri.isEmpty() ? item.finalUri : state != null ? state.publishedUri : "";
        if (recorded.isEmpty()) return "No output was recorded. Nothing was changed or deleted.";
        long size = sizeOf(Uri.parse(recorded)), expected = state != null && state.bytes > 0 ? state.bytes : item.conversionBytes;
        if (size < 0) return "Recorded output not found. Nothing was changed or deleted.";
        if (expected > 0 && size != expected)
            return "Recorded output is " + size(size) + ", expected " + size(expected) + ". Nothing was changed or deleted.";
        boolean published = state != null && state.stage == VdConversionState.Stage.COMPLETED && recorded.equals(state.publishedUri);
        synchronized (this) {
            if (published && !item.running && item.status != DlCore.COMPLETED) {
                StreamRowState old = new StreamRowState(item);
                String oldName = item.name, oldMime = item.mime, oldCategory = item.category;
                item.finalUri = recorded;
                item.conversionBytes = size;
                item.publication = "mp3-committed";
                item.name = VdOutputIntent.mp3(item.mp3Kbps).fileName(item.name);
                item.mime = "audio/mpeg";
                item.category = "Audio";
                item.status = DlCore.COMPLETED;
                item.completedAt = System.currentTimeMillis();
                item.error = "";
                item.note = "MP3 publication verified";
                if (!save()) {
                    old.restore(item);
                    item.name = oldName; item.mime = oldMime; item.category = oldCategory;
                    return "Verified, but the result could not be saved. Nothing was changed.";
                }
                changed(item);
                return "Recorded MP3 verified (" + size(size) + "); download marked complete. Nothing was deleted.";
            }
        }
        return "Recorded output present (" + size(size) + "). Nothing was changed or deleted.";
    }

    /** Size of a saved file or MediaStore row; -1 when it is not there. */
    long sizeOf(Uri u) {
        if ("file".equals(u.getScheme())) {
            File f = new File(u.getPath());
            return f.isFile() ? f.length() : -1;
        }
        try (android.database.Cursor c = ctx.getContentResolver().query(u, new String[]{MediaStore.MediaColumns.SIZE}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    // ---- queue actions ------------------------------------------------------------------------

    void pause(long id) {
        synchronized (this) {
            DlCore.Item item = get(id);
            if (item == null) return;
            item.autoPaused = false;
            if (item.running) DlCore.stopNow(item, DlCore.STOP_PAUSE);
            else if (item.status == DlCore.QUEUED || item.status == DlCore.RETRYING) item.status = DlCore.PAUSED;
            changed(item);
        }
        kick();
    }

    void resume(long id) {
        synchronized (this) {
            DlCore.Item item = get(id);
            if (item == null || item.running || item.status == DlCore.COMPLETED) return;
            item.status = DlCore.QUEUED;
            item.autoPaused = false;
            item.resumedAfterKill = false;
            item.error = "";
            changed(item);
        }
        kick();
    }

    /** A failed item goes back to the queue with its error cleared. */
    void retry(long id) {
        synchronized (this) {
            DlCore.Item item = get(id);
            if (item == null || item.running || item.status != DlCore.FAILED) return;
            item.retries = 0;
            item.errCode = 0;
            item.fatal = null;
            item.error = "";
            item.expired = false;
            item.status = DlCore.QUEUED;
            changed(item);
        }
        kick();
    }

    /** Stops the item and drops its working bytes. */
    void cancel(long id) {
        synchronized (this) {
            DlCore.Item item = get(id);
            if (item == null || item.status == DlCore.COMPLETED || item.status == DlCore.CANCELLED) return;
            if (item.running) DlCore.stopNow(item, DlCore.STOP_CANCEL);
            else { item.status = DlCore.CANCELLED; discard(item, "cancel"); }
            changed(item);
        }
        kick();
    }

    void pauseAll() {
        synchronized (this) {
            for (DlCore.Item item : items) {
                item.autoPaused = false;
                if (item.running) DlCore.stopNow(item, DlCore.STOP_PAUSE);
                else if (item.status == DlCore.QUEUED || item.status == DlCore.RETRYING) item.status = DlCore.PAUSED;
            }
            changed(null);
        }
        kick();
    }

    /** Takes the item off the list; its working bytes go, and with file also the saved file. */
    void remove(long id, boolean file) {
        synchronized (this) {
            DlCore.Item item = get(id);
            if (item == null) return;
            items.remove(item);
            if (item.running) DlCore.stopNow(item, DlCore.STOP_CANCEL);
            else discard(item, "remove");
            if (file && !item.finalUri.isEmpty()) deleteSaved(item);
            save();
            changed(null);
        }
        kick();
    }

    /**
     * Removes finished and cancelled items from the list; their files stay. A stream row whose
     * working files are still in the download folder stays, marked "clear", until Finish Clear
     * (finishClear) has moved them to stream recovery.
     */
    void clearCompleted() {
        synchronized (this) {
            for (DlCore.Item item : items) {
                // A completed item goes even while its run is still finishing its bookkeeping.
                if (item.status != DlCore.COMPLETED && (item.running || item.status != DlCore.CANCELLED)) continue;
                if (!item.streamPlan.isEmpty() && streamWork(item)) item.streamAction = "clear";
                else items.remove(item);
            }
            save();
            changed(null);
        }
    }

    void setPriority(long id, int priority) {
        DlCore.Item item = get(id);
        if (item == null) return;
        item.priority = Math.max(0, Math.min(3, priority));
        changed(item);
        kick();
    }

    /** Per-item speed limit in KB/s; 0 removes it. */
    void setLimit(long id, int kbs) {
        DlCore.Item item = get(id);
        if (item == null) return;
        item.limitKBs = Math.max(0, kbs);
        changed(item);
    }

    /** Moves a queued item one place up (-1) or down (1) in the list. */
    synchronized void move(long id, int by) {
        DlCore.Item item = get(id);
        if (item == null) return;
        int from = items.indexOf(item), to = Math.max(0, Math.min(items.size() - 1, from + by));
        if (from < 0 || from == to) return;
        items.remove(from);
        items.add(to, item);
        changed(item);
    }

    /**
     * The network for this item only. A running transfer takes it once it has stopped safely;
     * false when the item is finished or gone.
     */
    boolean changeNetwork(long id, int mode) {
        synchronized (this) {
            DlCore.Item item = get(id);
            if (item == null || item.status == DlCore.COMPLETED || item.status == DlCore.CANCELLED) return false;
            int m = Math.max(0, Math.min(3, mode));
            if (item.running) {
                item.pendingNetworkMode = m;
                DlCore.stopNow(item, DlCore.STOP_REQUEUE);
            } else {
                item.networkMode = m;
                item.wifiOnly = m == 1;
                item.pendingNetworkMode = -1;
            }
            changed(item);
        }
        kick();
        return true;
    }

    /** Starts over from byte zero on a new working file; the old partial stays listed for recovery. */
    void restartZero(long id) {
        synchronized (this) {
            DlCore.Item item = get(id);
            if (item == null || item.running || item.status == DlCore.COMPLETED) return;
            File old = new File(item.tmp);
            if (!item.streamPlan.isEmpty()) {
                if (streamWork(item) && !retainStream(item, "restart")) { changed(item); return; }
                item.streamAction = "";
            } else if (old.isFile() && old.length() > 0)
                item.retainedArtifacts = RetainedArtifacts.add(item.retainedArtifacts, "partial", old.getPath(), old.length());
            item.tmp = new File(dir(), item.id + "-" + System.currentTimeMillis() + ".part").getAbsolutePath();
            item.total = -1; item.done.set(0); item.etag = ""; item.lastMod = ""; item.ranges = false; item.probed = false;
            item.restartRequired = false; item.singleFallback = false; item.restartSingle = false; item.expired = false;
            item.url = item.origin.isEmpty() ? item.url : item.origin;
            item.note = ""; item.error = ""; item.retries = 0;
            item.segs.clear();
            item.status = DlCore.QUEUED;
            save();
            changed(item);
        }
        kick();
    }

    /** Binds a fresh link to paused saved bytes (DlCore.recheckResume); the message goes to done on the UI thread. */
    void recheckResume(long id, String freshUrl, Consumer<String> done) {
        pool.execute(() -> {
            DlCore.Item item = get(id);
            String message;
            try {
                if (item == null) throw new IOException("Download is no longer in the list");
                core.recheckResume(item, freshUrl);
                message = save() ? item.note : "Source checked, but the new link could not be saved";
                changed(item);
            } catch (Exception failure) {
                message = String.valueOf(failure.getMessage());
            }
            String text = message;
            ui.post(() -> done.accept(text));
        });
    }

    /** Wakes the scheduler; it runs on the engine thread. */
    void kick() {
        bg.post(this::schedule);
        Zero450Priv.wake(this);
    }

    // ---- scheduling ---------------------------------------------------------------------------

    /** Starts queued items, forced first, then by priority and age (Queue452), while slots are free. */
    synchronized void schedule() {
        long now = System.currentTimeMillis();
        applyLimits(now);
        boolean low = lowBattery(), online = online();
        int running = 0;
        for (DlCore.Item item : items) {
            if (!item.running) continue;
            running++;
            if (low && item.stop == DlCore.STOP_NONE) {
                item.autoPaused = true;
                item.blocked = "Paused: battery low";
                DlCore.stopNow(item, DlCore.STOP_PAUSE);
            }
        }
        List<DlCore.Item> queue = new ArrayList<>();
        for (DlCore.Item item : items) {
            if (item.running) continue;
            // Rows the battery floor paused come back once it is no longer low.
            if (!low && item.status == DlCore.PAUSED && item.autoPaused) {
                item.autoPaused = false;
                item.status = DlCore.QUEUED;
                dirty = true;
            }
            if (item.status == DlCore.QUEUED || item.status == DlCore.RETRYING) queue.add(item);
        }
        queue.sort(Queue452.ORDER);
        int free = Queue452.startable(queue, running, maxActive(), item -> {
            String why = blockReason(item, now, low, online);
            if (!why.equals(item.blocked)) { item.blocked = why; dirty = true; }
            return !why.isEmpty();
        });
        for (DlCore.Item item : queue) {
            if (free <= 0) break;
            if (!item.blocked.isEmpty()) continue;
            start(item);
            free--;
        }
        DlWait448.sync(ctx, this);
        if (dirty) changed(null);
    }

    String blockReason(DlCore.Item item, long now, boolean low, boolean online) {
        if (item.startAt > now && !item.force) return "Scheduled";
        if (item.chargingOnly && !charging()) return "Waiting for charging";
        if (low) return "Paused: battery low";
        if (!online) return "Waiting for network";
        return networkBlock(item);
    }

    void start(DlCore.Item item) {
        item.running = true;
        item.stop = DlCore.STOP_NONE;
        item.force = false;
        item.blocked = "";
        item.autoPaused = false;
        item.resumedAfterKill = false;
        item.maxConn = maxConn();
        if (item.tmp.isEmpty()) item.tmp = new File(dir(), item.id + ".part").getAbsolutePath();
        item.lastDone = item.done.get();
        lastActive = System.currentTimeMillis();
        dirty = true;
        pool.execute(() -> transfer(item));
        startService();
    }

    /** One run of an item on DlCore, then publication of a finished file. */
    void transfer(DlCore.Item item) {
        try {
            if (item.streamPlan.isEmpty()) core.run(item);
            else if (VdPairQueueJob.selected(item.streamPlan)) new VdPairQueueJob(this, dir()).run(item, item.streamPlan);
            else new SegmentedMediaJob(this).run(item, item.streamPlan);
            if (item.status == DlCore.DONE_TMP && item.stop == DlCore.STOP_NONE) complete(item);
        } catch (Throwable failure) {
            item.status = DlCore.FAILED;
            item.error = DlCore.human(failure);
        } finally {
            synchronized (this) {
                item.running = false;
                item.speed = 0;
                // A run that ended without a final state (a stopped back-off) waits in the queue again.
                if (item.status == DlCore.DOWNLOADING || item.status == DlCore.RETRYING || item.status == DlCore.DONE_TMP)
                    item.status = item.stop == DlCore.STOP_CANCEL ? DlCore.CANCELLED
                            : item.stop == DlCore.STOP_PAUSE ? DlCore.PAUSED : DlCore.QUEUED;
                if (item.status == DlCore.CANCELLED) discard(item, "cancel");
                if (item.pendingNetworkMode >= 0) {
                    item.networkMode = item.pendingNetworkMode;
                    item.wifiOnly = item.networkMode == 1;
                    item.pendingNetworkMode = -1;
                }
                item.stop = DlCore.STOP_NONE;
                Eta452 eta = Eta452.peek(item);
                if (eta != null) eta.pause();
                save();
                changed(item);
            }
            if (item.status == DlCore.COMPLETED) finished(item, true);
            else if (item.status == DlCore.FAILED) finished(item, false);
            kick();
        }
    }

    /**
     * Checks the expected SHA-256, then saves the file to Downloads or Private Space. An MP3
     * download converts its fetched source first (DlMp3Finalize), which checks the hash itself.
     */
    void complete(DlCore.Item item) throws Exception {
        File tmp = new File(item.tmp);
        if ("mp3".equals(item.desiredOutput)) {
            // The fetched source stays, marked ready, until the MP3 is committed.
            item.conversionSourceReady = true;
            if (!save()) throw new IOException("Cannot persist the fetched source; bytes kept");
            DlMp3Finalize.finish(this, item);
            Dl451.completed(this, item);
            return;
        }
        if (!item.expectedSha256.isEmpty()) {
            item.hashPending = true;
            item.note = "Checking SHA-256";
            changed(item);
            try {
                DownloadReliability.verifyExpected(tmp, item.expectedSha256, () -> item.stop != DlCore.STOP_NONE);
                item.verify = "SHA-256 matches the expected value";
            } catch (Exception mismatch) {
                // A pause or cancel during the check leaves the bytes for the next run.
                if (item.stop != DlCore.STOP_NONE) return;
                item.verify = "SHA-256 does not match";
                item.status = DlCore.FAILED;
                item.error = String.valueOf(mismatch.getMessage());
                item.note = "";
                return;
            } finally {
                item.hashPending = false;
            }
        }
        Uri saved = item.priv ? sealPrivate(item, tmp) : publish(item, tmp);
        item.finalUri = saved.toString();
        item.completedAt = System.currentTimeMillis();
        item.note = "";
        item.error = "";
        item.segs.clear();
        //noinspection ResultOfMethodCallIgnored
        tmp.delete();
        item.status = DlCore.COMPLETED;
        Dl451.completed(this, item);
    }

    Uri sealPrivate(DlCore.Item item, File tmp) throws IOException {
        File sealed = Dl450.sealPrivate(ctx, tmp, new File(ctx.getFilesDir(), "private"), item.name);
        if (sealed == null) throw new IOException("Couldn't save to Private Space; working bytes kept");
        return Uri.fromFile(sealed);
    }

    /** Android 10 and later: a MediaStore Downloads row under Download/Rabex Browser/<section>; older: that folder. */
    Uri publish(DlCore.Item item, File tmp) throws IOException {
        Dl450.publishSpace(this, tmp);
        String mime = DownloadType.mime(item.mime);
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver r = ctx.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, item.name);
            v.put(MediaStore.Downloads.RELATIVE_PATH, Store451.rel(item.name, mime));
            if (!DownloadType.genericMime(mime)) v.put(MediaStore.Downloads.MIME_TYPE, mime);
            // The row stays pending, hidden from other apps, until every byte is in.
            v.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri u = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (u == null) throw new IOException("Couldn't save to Downloads; working bytes kept");
            try (InputStream in = new FileInputStream(tmp); OutputStream out = r.openOutputStream(u)) {
                if (out == null) throw new IOException("Couldn't save to Downloads; working bytes kept");
                copy(in, out);
            } catch (IOException e) {
                try { r.delete(u, null, null); } catch (Throwable ignored) {}
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.Downloads.IS_PENDING, 0);
            if (r.update(u, done, null, null) != 1) {
                try { r.delete(u, null, null); } catch (Throwable ignored) {}
                throw new IOException("Couldn't save to Downloads; working bytes kept");
            }
            return u;
        }
        String section = Store451.section(item.name, mime);
        File fallback = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), Store451.known(section));
        File dir = Store451.legacyDir(ctx, section, fallback);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File out = new File(dir, item.name);
        // An existing file is never overwritten: "a.pdf", then "a (1).pdf", "a (2).pdf".
        for (int n = 1; out.exists(); n++) out = new File(dir, Dl450.numbered(item.name, n));
        try (InputStream in = new FileInputStream(tmp); OutputStream o = new FileOutputStream(out)) { copy(in, o); }
        catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            out.delete();
            throw e;
        }
        MediaScannerConnection.scanFile(ctx, new String[]{out.getPath()}, null, null);
        return Uri.fromFile(out);
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    /**
     * Working bytes of an unfinished item go; its segment map and count start over. A stream's
     * working files are kept in stream recovery instead, for action.
     */
    void discard(DlCore.Item item, String action) {
        if (!item.streamPlan.isEmpty()) { retainStream(item, action); return; }
        Dl450.dropPartial(new File(item.tmp));
        item.segs.clear();
        item.done.set(0);
    }

    void deleteSaved(DlCore.Item item) {
        try {
            Uri u = Uri.parse(item.finalUri);
            if ("file".equals(u.getScheme())) //noinspection ResultOfMethodCallIgnored
                new File(u.getPath()).delete();
            else if ("content".equals(u.getScheme())) ctx.getContentResolver().delete(u, null, null);
        } catch (Throwable t) { RingLog439.note(ctx, "dl.delete", t); }
    }

    // ---- the ticker: speed, saving, the service -----------------------------------------------

    void tick() {
        long now = System.currentTimeMillis();
        long elapsed = lastTick == 0 ? TICK_MS : Math.max(1, now - lastTick);
        lastTick = now;
        boolean any = false;
        for (DlCore.Item item : items) {
            if (!item.running) continue;
            any = true;
            long done = item.done.get();
            double instant = Math.max(0, done - item.lastDone) * 1000.0 / elapsed;
            item.lastDone = done;
            if (item.status == DlCore.DOWNLOADING) {
                item.speed = item.speed <= 0 ? instant : item.speed * 0.5 + instant * 0.5;
                item.peak = Math.max(item.peak, item.speed);
                item.activeMs += elapsed;
                Eta452.of(item).sample(now, done, item.total, item.speed);
            }
        }
        lastActive = any ? now : 0;
        if (any) {
            Runnable l = listener;
            if (l != null) ui.post(l);
            // Saved bytes of running ranged items are flushed to disk before the list that
            // describes them (Dl453Durable).
            dirty = true;
        }
        if (dirty) {
            dirty = false;
            Zero450Priv.dlPut(this, json(), true, Dl453Durable.running(items));
        }
        schedule();
        serviceTick(any);
    }

    // ---- saving -------------------------------------------------------------------------------

    /** Writes the list now; false when the file could not be written. */
    synchronized boolean save() {
        boolean ok = Zero450Priv.dlPut(this, json(), false);
        if (ok) dirty = false;
        return ok;
    }

    String json() {
        JSONArray list = new JSONArray();
        try {
            for (DlCore.Item item : items) {
                JSONObject o = new JSONObject();
                for (Field f : DlCore.Item.class.getFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || TRANSIENT.contains(f.getName())) continue;
                    Object v = f.get(item);
                    if (v instanceof AtomicLong) o.put(f.getName(), ((AtomicLong) v).get());
                    else if (v instanceof String || v instanceof Number || v instanceof Boolean) o.put(f.getName(), v);
                }
                JSONArray segs = new JSONArray();
                synchronized (item.segs) {
                    for (DlCore.Seg s : item.segs)
                        segs.put(new JSONArray().put(s.start).put(s.end).put(s.pos).put(s.finished ? 1 : 0));
                }
                o.put("segs", segs);
                list.put(o);
            }
        } catch (Exception e) { RingLog439.note(ctx, "dl.json", e); }
        return list.toString();
    }

    /**
     * Reads the saved list. Transfers the process lost go back to the queue or pause
     * (Dl450.killedStatus) and count as interrupted.
     */
    void load() {
        try {
            if (!store.isFile()) return;
            byte[] bytes = new byte[(int) store.length()];
            try (InputStream in = new FileInputStream(store)) {
                for (int at = 0, n; at < bytes.length && (n = in.read(bytes, at, bytes.length - at)) > 0; ) at += n;
            }
            JSONArray list = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                DlCore.Item item = new DlCore.Item();
                for (Field f : DlCore.Item.class.getFields()) {
                    String k = f.getName();
                    if (!o.has(k) || Modifier.isStatic(f.getModifiers()) || TRANSIENT.contains(k)) continue;
                    Class<?> t = f.getType();
                    if (t == AtomicLong.class) item.done.set(o.getLong(k));
                    else if (t == long.class) f.setLong(item, o.getLong(k));
                    else if (t == int.class) f.setInt(item, o.getInt(k));
                    else if (t == boolean.class) f.setBoolean(item, o.getBoolean(k));
                    else if (t == double.class) f.setDouble(item, o.getDouble(k));
                    else if (t == String.class) f.set(item, o.isNull(k) ? null : o.getString(k));
                }
                JSONArray segs = o.optJSONArray("segs");
                for (int s = 0; segs != null && s < segs.length(); s++) {
                    JSONArray row = segs.getJSONArray(s);
                    DlCore.Seg seg = new DlCore.Seg(row.getLong(0), row.getLong(1));
                    seg.pos = row.getLong(2);
                    seg.finished = row.getInt(3) == 1;
                    item.segs.add(seg);
                }
                if (item.status == DlCore.DOWNLOADING || item.status == DlCore.RETRYING) {
                    item.status = Dl450.killedStatus(item, sp);
                    item.resumedAfterKill = true;
                } else if (item.status == DlCore.DONE_TMP) item.status = DlCore.QUEUED;
                item.hashPending = false;
                items.add(item);
            }
        } catch (Exception e) { RingLog439.note(ctx, "dl.load", e); }
    }

    // ---- the foreground service and notifications ---------------------------------------------

    void startService() {
        if (svcUp) return;
        svcUp = true;
        try {
            Intent i = new Intent(ctx, DlService.class);
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i); else ctx.startService(i);
        } catch (Throwable t) {
            svcUp = false;
            RingLog439.note(ctx, "dl.service", t);
        }
    }

    void servicePromoted(DlService service, int startId) {
        promotedService = service;
        svcUp = true;
        kick();
    }

    /** Transfers go on without the service; it is not asked for again until it is gone. */
    void servicePromotionFailed439(DlService service) {
        if (promotedService == service) promotedService = null;
    }

    void serviceDestroyed(DlService service) {
        if (promotedService == service) promotedService = null;
        svcUp = false;
        Dl451.leftCard(this, notifications(), keptCard());
        // A transfer that started while the service was stopping asks for it again.
        for (DlCore.Item item : items) if (item.running) { startService(); break; }
    }

    /** Refreshes the progress notification; stops the service once nothing runs. */
    void serviceTick(boolean any) {
        DlService service = promotedService;
        // With the service gone, a kept card goes once its paused download no longer waits.
        if (service == null) { if (!any && !svcUp) Dl451.leftCard(this, notifications(), keptCard()); return; }
        NotificationManager nm = notifications();
        if (!any) {
            ui.post(() -> {
                if (promotedService != service) return;
                // A lone paused download keeps the card, with Resume, after the service stops.
                boolean keep = keptCard() >= 0;
                service.stopForeground(keep ? Service.STOP_FOREGROUND_DETACH : Service.STOP_FOREGROUND_REMOVE);
                if (keep && nm != null) nm.notify(NOTE_ID, serviceNotification());
                service.stopSelf();
            });
            return;
        }
        if (nm != null && sp.getBoolean("dlNotif", true)) nm.notify(NOTE_ID, serviceNotification());
    }

    NotificationManager notifications() {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("uct_dl") == null) {
            nm.createNotificationChannel(new NotificationChannel("uct_dl", UiText.t("Downloads in progress"), NotificationManager.IMPORTANCE_LOW));
            nm.createNotificationChannel(new NotificationChannel("uct_dl_done", UiText.t("Download finished"), NotificationManager.IMPORTANCE_DEFAULT));
            nm.createNotificationChannel(new NotificationChannel("uct_dl_fail", UiText.t("Download failed"), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Chan449.sync(ctx);
        return nm;
    }

    /** The download the card shows alone: the one running, else (nothing running) the one paused; null for none or several. */
    DlCore.Item cardItem() {
        List<DlCore.Item> running = new ArrayList<>(), paused = new ArrayList<>();
        for (DlCore.Item item : items) if (item.running) running.add(item); else if (item.status == DlCore.PAUSED) paused.add(item);
        return running.size() == 1 ? running.get(0) : running.isEmpty() && paused.size() == 1 ? paused.get(0) : null;
    }

    /** The id of a lone paused download whose card stays after the service (Dl451.leftCard); -1 when none. */
    long keptCard() {
        DlCore.Item item = cardItem();
        return item != null && !item.running && sp.getBoolean("dlNotif", true) ? item.id : -1;
    }

    /** The ongoing card: one download with Pause/Resume and Cancel, several with Pause all. */
    Notification serviceNotification() {
        notifications();
        List<DlCore.Item> running = new ArrayList<>();
        for (DlCore.Item item : items) if (item.running) running.add(item);
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, "uct_dl") : new Notification.Builder(ctx))
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(openApp());
        DlCore.Item alone = cardItem();
        if (alone != null) {
            DlCore.Item item = alone;
            boolean resume = !item.running || item.stop == DlCore.STOP_PAUSE;
            int pct = item.total > 0 ? (int) Math.min(100, item.done.get() * 100 / item.total) : 0;
            b.setContentTitle(item.priv ? UiText.t("Private file") : item.name)
                    .setContentText(size(item.done.get()) + (item.total > 0 ? " / " + size(item.total) : "") + "  " + size((long) item.speed) + "/s")
                    .setProgress(100, pct, item.total <= 0)
                    .addAction(new Notification.Action.Builder(null, UiText.t(resume ? "Resume" : "Pause"),
                            action(resume ? "uct.dl.RESUME" : "uct.dl.PAUSE", item.id)).build())
                    .addAction(new Notification.Action.Builder(null, UiText.t("Cancel"), action("uct.dl.CANCEL", item.id)).build());
        } else {
            double speed = 0;
            for (DlCore.Item item : running) speed += item.speed;
            b.setContentTitle(running.isEmpty() ? UiText.t("Downloads") : UiText.f("%s downloads in progress", String.valueOf(running.size())))
                    .setContentText(running.isEmpty() ? UiText.t("Waiting to start") : size((long) speed) + "/s");
            if (!running.isEmpty())
                b.addAction(new Notification.Action.Builder(null, UiText.t("Pause all"), action("uct.dl.PAUSEALL", -1)).build());
        }
        return b.build();
    }

    PendingIntent action(String act, long id) {
        Intent i = new Intent(ctx, DlReceiver.class).setAction(act).putExtra("id", id);
        return PendingIntent.getBroadcast(ctx, (act + id).hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Opens the downloads in the app. */
    PendingIntent openApp() {
        Intent i = new Intent(ctx, MainActivity.class).setAction(ACTION_OPEN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, 7003, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** A notification button pressed: the action runs on the engine thread, then done. */
    void notificationAction(String act, long id, Runnable done) {
        bg.post(() -> {
            try {
                if ("uct.dl.PAUSE".equals(act)) pause(id);
                else if ("uct.dl.RESUME".equals(act)) resume(id);
                else if ("uct.dl.CANCEL".equals(act)) cancel(id);
                else if ("uct.dl.PAUSEALL".equals(act)) pauseAll();
            } catch (Throwable t) {
                RingLog439.note(ctx, "dl.action", t);
            } finally {
                done.run();
            }
        });
    }

    /** "Download finished" or "Download failed", when download notifications are on and allowed. */
    void finished(DlCore.Item item, boolean ok) {
        try {
            // The notification centre's feed lists finished downloads; private files stay out of it.
            if (ok && !item.priv) EventLog.log(ctx, EventLog.DOWNLOAD, "Download finished", item.name);
            // "dlNotif" is the Download notifications switch (Dec451.K_NOTIF).
            if (!sp.getBoolean("dlNotif", true)) return;
            if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return;
            NotificationManager nm = notifications();
            if (nm == null) return;
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(ctx, ok ? "uct_dl_done" : "uct_dl_fail") : new Notification.Builder(ctx);
            b.setSmallIcon(ok ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
                    .setContentTitle(UiText.t(ok ? "Download finished" : "Download failed"))
                    .setContentText(item.priv ? UiText.t("Private file") : ok ? item.name : item.name + " · " + UiText.t(item.error))
                    .setAutoCancel(true).setContentIntent(openApp());
            nm.notify(ok ? "download-done" : "download-failed", (int) (item.id % Integer.MAX_VALUE), b.build());
        } catch (Throwable t) {
            RingLog439.note(ctx, "dl.notify", t);
        }
    }
}
