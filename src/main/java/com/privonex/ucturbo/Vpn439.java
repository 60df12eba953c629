/*
 * Keeps process-wide VPN state in static volatile fields and stores imported WireGuard configs as
 * AES-GCM encrypted files. Those files are listed in a JSON index in private preferences. The
 * WireGuard GoBackend tunnel is driven from a single worker thread. connect and disconnect set
 * state and fire the listener on the caller's thread, then queue the engine work, while tunnel
 * callbacks update the same fields. init must run before anything that touches app, such as prefs,
 * dir, key storage or notice. While connected, an ongoing notification offers a Turn off action
 * that returns through a package-only broadcast into disconnect.
 */
package com.privonex.ucturbo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.crypto.Key;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

// VPN state, profile storage, engine lifecycle and notification controls for Rabex VPN.
final class Vpn439 {

    /**
     * Connection states held in state. STOPPING is only set by disconnect and lasts until its
     * worker task finishes.
     */
    static final int OFF = 0;
    static final int CONNECTING = 1;
    static final int ON = 2;
    static final int STOPPING = 3;

    /**
     * MODE_RABEX asks Vpn439Conf.build to limit the tunnel to this app's package; MODE_PHONE does
     * not.
     */
    static final int MODE_RABEX = 0;
    static final int MODE_PHONE = 1;

    static final boolean VPN_ENABLED = true;

    /**
     * Volatile because the worker thread and the tunnel callback write these fields while the UI
     * reads them.
     */
    static volatile int state = OFF;
    static volatile String lastError = "";
    static volatile String upProfile = "";
    static volatile long upSince = 0;

    /**
     * Set by disconnect and cleared by connect. While set, a late engine success or UP callback
     * cannot move state back to ON, and a DOWN is not reported as an outside shutdown.
     */
    static volatile boolean userStop = false;
    /**
     * One thread runs engine calls in submit order, so a disconnect queued after a connect always
     * runs after it finishes.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();

    static GoBackend backend;
    /**
     * Application context captured by init; most methods dereference it without a null check.
     */
    static Context app;

    static final String TUNNEL = "rabex";
    static final String DIR = "vpn439";
    static final String PREFS = "rabex_vpn439";
    static final String ALIAS = "rabex_vpn439_key";

    static final String ACTION_OFF = "com.privonex.ucturbo.VPN439_OFF";
    static final String CHANNEL = "rabex_vpn";
    static final int NOTIF_ID = 373817;

    private static BroadcastReceiver offReceiver;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Runnable listener;

    private static String engineError;

    // Engine state callbacks: a DOWN while still connecting is ignored; an unexpected DOWN while on is reported.
    static final Tunnel tunnel = new Tunnel() {
        @Override
        public String getName() {
            return TUNNEL;
        }

        // Every processed DOWN clears the uptime and the notification. An UP only moves to ON when
        // the user has not asked to stop. The listener fires for both, but not for the ignored
        // DOWN during connecting.
        @Override
        public void onStateChange(Tunnel.State newState) {
            boolean down = newState == Tunnel.State.DOWN;
            if (down && state == CONNECTING) {
                return;
            }
            if (down && state == ON && !userStop) {
                lastError = "VPN turned off by Android or another VPN app. Browsing is not going through the VPN now.";
            }
            if (down) {
                state = OFF;
                upSince = 0;
                cancelNotice();
            } else if (!userStop) {
                state = ON;
            }
            fire();
        }
    };

    private Vpn439() {
    }

    /**
     * Only the first call stores a context; later calls keep the existing application context.
     */
    static void init(Context c) {
        if (app == null) {
            app = c.getApplicationContext();
        }
    }

    /**
     * With no engine loaded in this process and state OFF, no tunnel can be running here, so any
     * notification still showing is removed.
     */
    static void clearStale(Context c) {
        if (c == null) {
            return;
        }
        init(c);
        if (backend == null && state == OFF) {
            cancelNotice();
        }
    }

    static void setListener(Runnable r) {
        listener = r;
    }

    /**
     * Reads the field once so a concurrent setListener(null) cannot null it between the check and
     * the post. Posting to the main looper runs the UI callback on the main thread whatever thread
     * changed state.
     */
    static void fire() {
        Runnable r = listener;
        if (r != null) {
            main.post(r);
        }
    }

    static SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the engine is ready, otherwise a user message. Synchronized so only one
     * GoBackend is created. On failure backend stays null, so the next call tries again. The
     * always-on callback is a no-op.
     */
    static synchronized String engine() {
        if (backend != null) {
            return null;
        }
        if (engineError != null) {
            return engineError;
        }
        try {
            backend = new GoBackend(app);
            GoBackend.setAlwaysOnCallback(() -> {
            });
            return null;
        } catch (Throwable t) {
            return "The VPN engine couldn't load on this phone. Close Rabex Browser fully and try again.";
        }
    }

    static final class Profile {
        String id;
        String name;
        String host;
        long added;
    }

    /**
     * Rebuilds profiles from the JSON index. Entries with an empty id, or whose encrypted file no
     * longer exists, are dropped. A parse error stops the loop but keeps the profiles already
     * read. Display names pass through WarpFree446.shown before use.
     */
    static List<Profile> profiles() {
        List<Profile> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs().getString("profiles", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Profile p = new Profile();
                p.id = o.optString("id");
                p.name = o.optString("name");
                p.host = o.optString("host");
                p.added = o.optLong("added");
                p.name = WarpFree446.shown(p.id, p.name);
                if (!p.id.isEmpty() && file(p.id).exists()) {
                    out.add(p);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Overwrites the whole index. If a JSON put fails, the remaining entries are skipped, but
     * those already added are still saved.
     */
    static void saveIndex(List<Profile> list) {
        JSONArray a = new JSONArray();
        try {
            for (Profile p : list) {
                a.put(new JSONObject()
                        .put("id", p.id)
                        .put("name", p.name)
                        .put("host", p.host)
                        .put("added", p.added));
            }
        } catch (Exception ignored) {
        }
        prefs().edit().putString("profiles", a.toString()).apply();
    }

    /**
     * Falls back to the first profile when the stored id is missing or stale; returns null only
     * when there are no profiles.
     */
    static Profile selected() {
        String id = prefs().getString("sel", "");
        List<Profile> all = profiles();
        for (Profile p : all) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return all.isEmpty() ? null : all.get(0);
    }

    static void select(String id) {
        prefs().edit().putString("sel", id).apply();
    }

    /**
     * Any stored int other than MODE_PHONE reads as MODE_RABEX, and setMode stores values the same
     * way.
     */
    static int mode() {
        return prefs().getInt("mode", MODE_RABEX) == MODE_PHONE ? MODE_PHONE : MODE_RABEX;
    }

    static void setMode(int m) {
        prefs().edit().putInt("mode", m == MODE_PHONE ? MODE_PHONE : MODE_RABEX).apply();
    }

    /**
     * Uses the no-backup files area, so the encrypted configs are excluded from automatic backup.
     */
    static File dir() {
        File d = new File(app.getNoBackupFilesDir(), DIR);
        if (!d.isDirectory()) {
            d.mkdirs();
        }
        return d;
    }

    /**
     * Strips the id to lowercase letters and digits so it cannot form a path. Ids made by add are
     * base-36 and lowercase, so they pass through unchanged.
     */
    static File file(String id) {
        return new File(dir(), id.replaceAll("[^a-z0-9]", "") + ".wgc");
    }

    /**
     * Returns null on success or a user message. The id is the current time in base 36 plus a
     * random value from 0 to 1295, which is at most two base-36 digits. The encrypted file is
     * written before the index, so a failed write leaves the index untouched. A new profile
     * becomes the selection.
     */
    static String add(String fileName, Vpn439Conf.Summary s) {
        if (s == null || !s.ok) {
            return s == null ? "Not a WireGuard config." : s.error;
        }
        List<Profile> all = profiles();
        if (all.size() >= 20) {
            return "You can keep up to 20 servers. Remove one first.";
        }
        Profile p = new Profile();
        p.id = Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString((int) (Math.random() * 1296), 36);
        p.name = Vpn439Conf.cleanName(fileName);
        if (p.name.isEmpty()) {
            p.name = s.suggestedName;
        }
        p.host = s.endpointHost;
        p.added = System.currentTimeMillis();
        try {
            writeEncrypted(file(p.id), s.clean.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return "Couldn't save the config securely on this phone, so it was not saved.";
        }
        all.add(p);
        saveIndex(all);
        select(p.id);
        return null;
    }

    /**
     * A name that cleans to empty is ignored; an unknown id just rewrites the index unchanged.
     */
    static void rename(String id, String newName) {
        String name = Vpn439Conf.cleanName(newName);
        if (name.isEmpty()) {
            return;
        }
        List<Profile> all = profiles();
        for (Profile p : all) {
            if (p.id.equals(id)) {
                p.name = name;
            }
        }
        saveIndex(all);
    }

    /**
     * When the removed profile was selected, the selection moves to the first remaining profile,
     * or to "" when none remain.
     */
    static void remove(String id) {
        List<Profile> all = profiles();
        List<Profile> left = new ArrayList<>();
        for (Profile p : all) {
            if (!p.id.equals(id)) {
                left.add(p);
            }
        }
        saveIndex(left);
        file(id).delete();
        if (id.equals(prefs().getString("sel", ""))) {
            prefs().edit().putString("sel", left.isEmpty() ? "" : left.get(0).id).apply();
        }
    }

    static String read(String id) throws Exception {
        return new String(readEncrypted(file(id)), StandardCharsets.UTF_8);
    }

    /**
     * Loads the AES key from the Android Keystore, creating a 256-bit GCM key under ALIAS on first
     * use. If that key is lost, existing files fail to decrypt, and explain reports that case.
     */
    static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            return (SecretKey) ks.getKey(ALIAS, null);
        }
        KeyGenerator g = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return g.generateKey();
    }

    /**
     * File layout: version byte 1, IV length byte, the IV the cipher generated on init, then the
     * ciphertext with its GCM tag. AtomicFile keeps the previous file when a write fails.
     */
    static void writeEncrypted(File f, byte[] plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(plain);
        AtomicFile a = new AtomicFile(f);
        FileOutputStream o = a.startWrite();
        try {
            o.write(1);
            o.write(iv.length);
            o.write(iv);
            o.write(ct);
            a.finishWrite(o);
        } catch (Exception e) {
            a.failWrite(o);
            throw e;
        }
    }

    /**
     * Rejects files shorter than 3 bytes or with a version other than 1. With a 12-byte IV, the IV
     * sits at offsets 2–13 and the ciphertext starts at 14. The tag length is 128 bits.
     */
    static byte[] readEncrypted(File f) throws Exception {
        byte[] all = new AtomicFile(f).readFully();
        if (all.length < 3 || all[0] != 1) {
            throw new IOException("bad file");
        }
        int ivLen = all[1] & 0xff;
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, all, 2, ivLen));
        return c.doFinal(all, 2 + ivLen, all.length - 2 - ivLen);
    }

    static Config build(String cleanConf, int mode, String ownPackage) throws Exception {
        return Vpn439Conf.build(cleanConf, mode == MODE_RABEX, ownPackage);
    }

    /**
     * Sets CONNECTING synchronously, then queues the engine work. A tunnel that is already up is
     * taken down first, so switching profiles restarts with the new config. Failures go through
     * Vpn450Net.recover. Only a non-null result resets state, forces the tunnel down and clears
     * the notification.
     */
    static void connect(final Profile p) {
        if (p == null) {
            return;
        }
        userStop = false;
        lastError = "";
        state = CONNECTING;
        upProfile = p.name;
        Misc452r3.upId = p.id;
        fire();
        worker.execute(() -> {
            String err = engine();
            if (err == null) {
                try {
                    Config cfg = build(Vpn450Net.pre(p, read(p.id)),
                            mode(), app.getPackageName());
                    if (backend.getState(tunnel) == Tunnel.State.UP) {
                        backend.setState(tunnel, Tunnel.State.DOWN, null);
                    }
                    backend.setState(tunnel, Tunnel.State.UP, cfg);
                    upSince = System.currentTimeMillis();
                    // If disconnect ran during setState, its STOPPING or OFF state is kept and no
                    // notification or watcher starts.
                    if (!userStop) {
                        state = ON;
                        notice(p.name);
                        WarpWatch447.up(p);
                        Vpn450Net.up(p);
                    }
                } catch (Throwable t) {
                    err = Vpn450Net.recover(p, t);
                }
            }
            if (err != null) {
                lastError = err;
                state = OFF;
                upSince = 0;
                try {
                    if (backend != null) {
                        backend.setState(tunnel, Tunnel.State.DOWN, null);
                    }
                } catch (Throwable ignored) {
                }
                cancelNotice();
            }
            fire();
        });
    }

    /**
     * Cancels pending reconnects and the watcher before checking state. When already OFF it only
     * clears the notification; otherwise STOPPING is shown at once and the tunnel goes down on the
     * worker after any queued connect.
     */
    static void disconnect() {
        userStop = true;
        Vpn450Net.reconnectPending = false;
        Vpn450Net.stopWatch();
        if (state == OFF) {
            cancelNotice();
            return;
        }
        state = STOPPING;
        fire();
        worker.execute(() -> {
            try {
                if (backend != null) {
                    backend.setState(tunnel, Tunnel.State.DOWN, null);
                }
            } catch (Throwable ignored) {
            }
            state = OFF;
            upSince = 0;
            cancelNotice();
            fire();
        });
    }

    /**
     * Maps failures to user messages, checking BackendException reasons first. AEADBadTagException
     * is a GeneralSecurityException, so the second check alone already covers it.
     */
    static String explain(Throwable t) {
        if (t instanceof BackendException) {
            switch (((BackendException) t).getReason()) {
                case VPN_NOT_AUTHORIZED:
                    return "Android did not allow the VPN. Tap Turn on again and choose OK.";
                case UNABLE_TO_START_VPN:
                    return "Android couldn't start the VPN. If another VPN app is on, turn it off and try again.";
                case TUN_CREATION_ERROR:
                    return "Android couldn't create the VPN connection. Another VPN may be active, or Android blocked it.";
                case DNS_RESOLUTION_FAILURE:
                    return "Couldn't find the server address. Check your internet, or the server name in the config.";
                case GO_ACTIVATION_ERROR_CODE:
                    return "VPN couldn't start. Re-import the file from your VPN app.";
                default:
                    return "The VPN couldn't start. Try again.";
            }
        }
        if (t instanceof BadConfigException) {
            return "This config has a setting the VPN engine can't use. Import it again from your provider.";
        }
        if (t instanceof AEADBadTagException || t instanceof GeneralSecurityException) {
            return "The saved config can't be opened on this phone any more. Remove it and import it again.";
        }
        if (t instanceof UnsatisfiedLinkError) {
            return "VPN couldn't start. Re-import the file from your VPN app.";
        }
        return "The VPN couldn't start. Try again, or import the config again.";
    }

    /**
     * Returns {received bytes, sent bytes, newest handshake time in epoch millis across peers}, or
     * null when not ON or on any failure. The time stays 0 when no peer has stats.
     */
    static long[] stats() {
        if (backend == null || state != ON) {
            return null;
        }
        try {
            Statistics s = backend.getStatistics(tunnel);
            long rx = s.totalRx();
            long tx = s.totalTx();
            long last = 0;
            for (Key k : s.peers()) {
                Statistics.PeerStats ps = s.peer(k);
                if (ps != null) {
                    last = Math.max(last, ps.latestHandshakeEpochMillis());
                }
            }
            return new long[]{rx, tx, last};
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Creates the low-importance channel once on API 26+ and registers the off receiver before
     * building the action. The broadcast is limited to this package, and its data URI is needed
     * because the receiver's filter requires that data scheme. Distinct request codes keep the two
     * PendingIntents separate.
     */
    static void notice(String name) {
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, UiText.t("VPN status"),
                        NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            registerOff();
            // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent; FLAG_IMMUTABLE
            // stops other apps from altering it.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent off = PendingIntent.getBroadcast(app, 1081,
                    new Intent(ACTION_OFF).setPackage(app.getPackageName())
                            .setData(Uri.parse("rabex-vpn://off")),
                    flags);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            PendingIntent open = launch == null ? null
                    : PendingIntent.getActivity(app, 1082, launch, flags);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(app, CHANNEL)
                    : new Notification.Builder(app);
            b.setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentTitle(UiText.t("Rabex VPN is on"))
                    .setContentText(UiText.t(mode() == MODE_RABEX
                            ? "Only Rabex Browser" : "Whole phone") + " \u00b7 " + name)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .addAction(new Notification.Action.Builder(null, UiText.t("Turn off"), off).build());
            if (open != null) {
                b.setContentIntent(open);
            }
            nm.notify(NOTIF_ID, b.build());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Notification errors are swallowed, so these calls never interrupt state changes.
     */
    static void cancelNotice() {
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(NOTIF_ID);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Synchronized, one-time registration on the application context, so it lasts for the process.
     * On API 33+ it is marked not exported, so only this app's broadcasts reach disconnect.
     */
    static synchronized void registerOff() {
        if (offReceiver != null) {
            return;
        }
        offReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (ACTION_OFF.equals(i.getAction())) {
                    disconnect();
                }
            }
        };
        IntentFilter f = new IntentFilter(ACTION_OFF);
        f.addDataScheme("rabex-vpn");
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(offReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(offReceiver, f);
        }
    }
}
