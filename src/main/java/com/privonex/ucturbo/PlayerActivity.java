/*
 * The media player screen, plus the static state that lets one playback engine outlive it.
 * onCreate passes the intent through PlayerGate447, reads the queue and builds the views, then
 * either reattaches to the held engine or releases it and builds a new one, which attachEngine
 * holds only for non-private media. Engine events (item change, ready, end, error, video size)
 * arrive through Player.Listener and drive itemChanged, applyMode and fit. A 250 ms tick on the
 * main handler refreshes the seek bar, subtitles, sleep timer and periodic history saves. Back,
 * stop and destroy each choose between handing a playing engine to PlayService, pausing it, or
 * saving history and releasing it.
 */
package com.privonex.ucturbo;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Rational;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The media player screen: video or music, its controls layer and its dialogs. It plays the queue
 * of its intent (the library, a download, Audius, or a VIEW intent let in by PlayerGate447) on one
 * engine. A normal engine is also the held engine: it may play on in the background (PlayService
 * shows its notification) after the screen is gone, and a later screen reattaches to it.
 */
public class PlayerActivity extends Activity implements Player.Listener {
    /** Playing a Private Space file: windows are secure and dialogs are tracked in privateDialogs. */
    boolean privateSource;
    /**
     * onDestroy dismisses every dialog in a copy of this list, ignoring failures, then empties it,
     * so no tracked dialog outlives the screen.
     */
    final ArrayList<Dialog> privateDialogs = new ArrayList<>();
    /** Music without a picture, rather than video. */
    boolean audioMode;
    /** Open menus and panels; the controls stay up while any is open. */
    int openMenus;
    /**
     * Every timer of the screen (hide, unflash, hideUnlock, tick) is posted here on the main
     * thread; onDestroy removes all callbacks and messages at once, so none of them runs after the
     * screen is gone.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    /** The controls layer that kick() shows and hide takes away after a pause. */
    View controls;
    /**
     * The check runs when the timer fires, not when it is posted, so a menu opened during the 3.5
     * s wait still keeps the controls up.
     */
    final Runnable hide = () -> {
        if (openMenus == 0 && controls != null) controls.setVisibility(View.GONE);
    };

    /** Shows the controls and restarts their auto-hide timer (none while a menu is open or in music). */
    void kick() {
        // Locked or in picture-in-picture, the controls are not shown, but the hide timer below is
        // still reset.
        if (controls != null && !locked && !inPip) controls.setVisibility(View.VISIBLE);
        // Removing before reposting leaves at most one pending hide, so each kick extends the 3.5
        // s window instead of stacking hides.
        h.removeCallbacks(hide);
        // With no timer posted in music mode, and single taps in music mode only calling kick, the
        // controls there stay up once shown.
        if (openMenus == 0 && !audioMode) h.postDelayed(hide, 3500);
    }

    /** Player dialogs wear the media glass. */
    void themePlayerDialog(AlertDialog d) { MediaGlass.themeDialog(d); }

    // ---- the held engine: the one engine that may outlive its screen ----

    static ExoPlayer held;
    /**
     * Whether the held engine plays private media; attachEngine reattaches only when this is
     * false, and hold always sets it false.
     */
    static boolean heldPrivate;
    /**
     * Title and fingerprint of the held queue; hold sets both and clearHeld resets them to empty
     * strings, never null.
     */
    static String heldTitle = "", heldFingerprint = "";
    /**
     * The held queue's addresses and names, shared by reference with the screen that held it, not
     * copied.
     */
    static String[] heldUris, heldNames;
    /**
     * Set by hold; clearHeld leaves it unchanged.
     */
    static int heldStartIndex;
    /**
     * Request headers and source token of the held queue, kept so a later screen can use the same
     * values after the first is gone.
     */
    static String heldUa = "", heldReferer = "", heldSourceToken = "";
    /** The player screen in front, if any. */
    static PlayerActivity front;

    /**
     * Speeds from a quarter to three times; three is also the cap that attachEngine and the
     * long-press gesture apply.
     */
    static final float[] SPEEDS = {0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f, 2.5f, 3f};
    /** Bass, virtualizer and PRE, bound to one engine and session at a time. */
    static final PlayerOptionalEffects optionalEffects = new PlayerOptionalEffects();

    /** The engine the media notification controls: the front screen's, unless private, else the held one. */
    static ExoPlayer notificationEngine() {
        // Reads the static once so the null check and the use below see the same screen even if
        // front is changed between them.
        PlayerActivity f = front;
        // A private front screen is never offered to the notification; the lookup falls through to
        // the held engine.
        if (f != null && f.player != null && !f.privateSource) return f.player;
        // Null when neither qualifies, for example a private front screen with no held engine.
        return held != null && !heldPrivate ? held : null;
    }

    /** Drops every reference the app keeps to an engine about to be released. */
    static void forgetEngine(ExoPlayer p) {
        // A null engine is a no-op, so callers need not check first.
        if (p == null) return;
        // Clears the per-engine entries keyed by this engine and detaches the effect sets, so no
        // registry keeps a released engine.
        PlayerUi6.decoders.remove(p);
        PlayerUi6.bound.remove(p);
        Boost453.release(Boost453.drop(p));
        PlayerAudioEffects.detach(p);
        optionalEffects.unbind(p);
        // Local copy of front for the same reason as in notificationEngine.
        PlayerActivity f = front;
        // Only the front screen that owns this engine is touched; another screen's engine is left
        // alone.
        if (f != null && f.player == p) {
            // With player null and progressActive false, the tick returns on its next run without
            // reposting, which stops the loop.
            f.player = null;
            f.progressActive = false;
        }
    }

    /**
     * Resets every held field except heldStartIndex; strings go back to empty and the two arrays
     * to null.
     */
    static void clearHeld() {
        held = null;
        heldPrivate = false;
        heldTitle = "";
        heldFingerprint = "";
        heldUris = null;
        heldNames = null;
        heldUa = "";
        heldReferer = "";
        heldSourceToken = "";
    }

    // ---- this screen's state ----

    SharedPreferences sp;
    /**
     * Null before attachEngine and after forgetEngine or onDestroy; nearly every method returns
     * early on null.
     */
    ExoPlayer player;
    /**
     * Parallel arrays of equal length: readQueue rebuilds names to match uris whenever the lengths
     * differ.
     */
    String[] uris, names;
    /**
     * Always within 0 to uris.length - 1 once readQueue succeeds.
     */
    int startIdx;
    /**
     * Kept as empty strings rather than null (nz), so isEmpty checks need no null test.
     */
    String ua = "", referer = "", mediaSourceToken = "";
    /** "library", "direct" or null; decides whether leaving returns to the Library. */
    String playOrigin;
    /** The progress tick runs (seek bar, times, subtitles, sleep timer). */
    boolean progressActive;
    /**
     * inPip is set only in onPictureInPictureModeChanged; historyOpen mirrors the history sheet so
     * its open state is counted once in openMenus.
     */
    boolean inPip, locked, historyOpen;
    /** Index into PlayerUi6.ASPECTS. */
    int aspect;
    /** Video size, 0 while unknown. */
    int vw, vh;
    /** Key (address) and shown name of the current item. */
    String curKey = "", curName = "";
    /**
     * May stay null; every use in this class is guarded by a null check.
     */
    PlayerUi6 ui6;

    /**
     * trackSheetOverlay is non-null while the track sheet is open, which is how onBackPressed
     * knows to close it first.
     */
    FrameLayout root, vbox, trackSheetOverlay;
    /**
     * The video surface; fit resizes it and setZoom scales it, independently of each other.
     */
    SurfaceView sv;
    ImageView art;
    TextView sub, title, posText, durText, flashView;
    SeekBar seek;
    LinearLayout pill, topBar, bottomBar, centerRow;
    View audioButton, aspectButton;
    PlayerIconView playButton, unlockButton;
    PlayerHistorySheet history;
    PlayerLibrarySheet library;
    /**
     * The running marquee animation; titleMarquee cancels the previous one before starting
     * another.
     */
    ValueAnimator titleAnim;

    /** One timed line of an external subtitle file. */
    static final class Cue {
        /**
         * Times in milliseconds; showCue treats start as inclusive and end as exclusive.
         */
        final long start, end;
        final String text;

        /**
         * Cues are built only by parseSubs, which drops any whose end is not after its start.
         */
        Cue(long start, long end, String text) { this.start = start; this.end = end; this.text = text; }
    }

    /** External subtitle cues, the file's bytes and their decoded text; the embedded track's line. */
    ArrayList<Cue> ext = new ArrayList<>();
    /**
     * The raw file is kept so a different text encoding can be applied later without reading the
     * file again.
     */
    byte[] extBytes;
    /**
     * The decoded text, with a leading byte-order mark removed by decodeSubs.
     */
    String extRaw;
    /**
     * Shown only when no external cues are loaded; showCue prefers the external list whenever it
     * is non-empty.
     */
    String embeddedCue = "";

    /** Loudness boost on the engine's session, in dB (0 = off). */
    LoudnessEnhancer boost;
    /**
     * boostSession and boostOwner record which session and engine the enhancer was made for;
     * applyBoost builds a new one when either differs.
     */
    int boostDb, boostSession;
    /**
     * Compared by identity, so a new engine on a reused session number still gets a fresh
     * enhancer.
     */
    ExoPlayer boostOwner;

    /**
     * Elapsed-realtime of the last save attempt, set even when nothing is written, so the tick's
     * 15 s interval counts from any attempt.
     */
    long histSavedAt;
    /** Position to seek to once the current item is ready; -1 for none. */
    long pendingResume = -1;

    // ---- small shared helpers ----

    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Delegates to the float version, so both round the same way.
     */
    int dp(int v) { return dp((float) v); }

    /**
     * The text is passed through UiText.t before it is set, so callers hand in untranslated
     * strings.
     */
    TextView tv(String text, float sizeSp, int color) {
        TextView t = new TextView(this);
        t.setText(UiText.t(text));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color);
        return t;
    }

    /** White text with a shadow, readable over video. */
    TextView overlayTv(String text, int sizeSp) {
        // The shadow (3 dp blur, 1 dp down, mostly opaque black) keeps white text readable over
        // bright video.
        TextView t = tv(text, sizeSp, Color.WHITE);
        t.setShadowLayer(dp(3), 0, dp(1), 0xCC000000);
        return t;
    }

    /**
     * Every dialog of this screen is built here with the player's dialog style.
     */
    AlertDialog.Builder ab() { return RabexFooter.builder(this, R.style.RabexPlayerDialog); }

    /** A round player button: the glyph, its size in dp and its action, which also restarts the auto-hide. */
    IconView ic(String glyph, int sizeDp, Runnable action) {
        // Always a PlayerIconView, which is why callers may cast the result, as buildScreen does
        // for the play and unlock buttons.
        PlayerIconView v = new PlayerIconView(this, glyph, Color.WHITE);
        v.stroke(2f).shadow(true);
        // A quarter of the side as padding: a 48 dp button gets 12 dp on each side, leaving 24 dp
        // for the glyph.
        int pad = dp(sizeDp) / 4;
        v.setPadding(pad, pad, pad, pad);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        // The action runs first and kick after it, so any button tap restarts the auto-hide after
        // the action has changed the state.
        v.setOnClickListener(x -> {
            action.run();
            kick();
        });
        // Adds the press motion to the button.
        RabexMotion.press(v);
        return v;
    }

    /** Swaps a player button's glyph with its turn animation; color -1 keeps the colour. */
    void iconState(View v, String key, String glyph, int color) {
        // Views that are not PlayerIconView, such as the EQ text, are left unchanged.
        if (v instanceof PlayerIconView) {
            PlayerIconView icon = (PlayerIconView) v;
            // The key passed to state lets the icon tell which glyph it shows; -1 reuses the
            // icon's current colour.
            icon.state(key, glyph, color == -1 ? icon.color : color);
        }
    }

    /** A short message over the video. */
    void flash(String message) {
        // Before buildScreen has made the overlay there is nowhere to draw, so the message goes to
        // a toast.
        if (flashView == null) {
            RabexToast.show(this, UiText.t(message), Toast.LENGTH_SHORT);
            return;
        }
        flashView.setText(UiText.t(message));
        flashView.setVisibility(View.VISIBLE);
        // Repeated flashes restart the 1.4 s timer, so the latest message always gets its full
        // time on screen.
        h.removeCallbacks(unflash);
        h.postDelayed(unflash, 1400);
    }

    /**
     * Checks for null because it may run after the view reference has been cleared.
     */
    final Runnable unflash = () -> { if (flashView != null) flashView.setVisibility(View.GONE); };

    /** Failures of optional UI are noted, never for private media. */
    void recordError(String where, RuntimeException e) {
        // Nothing is written to the error log while private media plays, so no failure detail
        // about it is kept.
        if (!privateSource) RingLog439.note(this, where, e);
    }

    /** The double-tap seek step in seconds. */
    int step() { return Math.max(1, sp.getInt("plStep", 10)); }

    /** "1", "1.25", "0.5": a speed without trailing zeros. */
    static String trim(float speed) {
        // Locale.US keeps the decimal point a dot whatever the device language, which the loop
        // below relies on.
        String s = String.format(Locale.US, "%.2f", speed);
        while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) s = s.substring(0, s.length() - 1);
        // The result is shown as a speed label with an "x" added by callers.
        return s;
    }

    /**
     * Case-insensitive and anchored at the end, so only one final extension is removed.
     */
    private static final Pattern MEDIA_EXT = Pattern.compile(
            "(?i)\\.(mp4|m4v|mkv|webm|3gp|3gpp|mov|avi|ts|flv|mpg|mpeg|wmv|mp3|m4a|aac|ogg|oga|opus|wav|flac|amr|wma)$");

    /**
     * A media name as shown: the last part of an address, decoded, without its media extension and
     * with underscores as spaces. "My_Clip.mp4" shows as "My Clip".
     */
    static String displayName(String raw) {
        // Null gives an empty string, so callers can use the result without a check.
        if (raw == null) return "";
        String s = raw.trim();
        // Only these schemes are reduced to their last path part; a plain name is kept whole.
        if (s.matches("(?i)^(file|content|https?|rabex-dl)://.*")) {
            String last = Uri.parse(s).getLastPathSegment();
            if (last != null && !last.isEmpty()) s = last;
        }
        // Percent-escapes are decoded; a malformed escape is ignored and the text kept as it was.
        if (s.contains("%")) try { s = Uri.decode(s); } catch (RuntimeException ignored) {}
        // "My_Clip.MP4" loses ".MP4", underscores become spaces and runs of space collapse, giving
        // "My Clip".
        String shown = MEDIA_EXT.matcher(s).replaceFirst("").replace('_', ' ').replaceAll("\\s+", " ").trim();
        // A name that is nothing but an extension, such as ".mp4", would come out empty, so the
        // undecorated text is returned instead.
        return shown.isEmpty() ? s : shown;
    }

    // ---- start ----

    @Override protected void onCreate(Bundle saved) {
        // UiText is set up before super.onCreate, so any text made during creation is already
        // translated.
        UiText.use(this);
        super.onCreate(saved);
        // The same preference file holds the player settings, aspect, speed, sleep minutes and the
        // plOpening flag.
        sp = getSharedPreferences("uct", MODE_PRIVATE);
        Crash.install(this);
        // Tells PlayerGate447 whether this creation restores a saved screen, read from the flag
        // that onSaveInstanceState stored.
        PlayerGate447.restored = saved != null && saved.getBoolean(PlayerGate447.SAVED, false);
        // A null result means the intent was refused; the screen shows why and closes before
        // anything is built.
        Intent in = PlayerGate447.gate(this, getIntent(), saved != null, this);
        if (in == null) {
            RabexToast.show(this, PlayerGate447.refused(Media446.hi()), Toast.LENGTH_LONG);
            finish();
            return;
        }
        // The gated intent replaces the original, so later getIntent calls (audioFor, for example)
        // see the one that passed the gate.
        setIntent(in);
        privateSource = in.getBooleanExtra("privateSource", false);
        // Private media gets a secure window and private crash handling before any content is
        // shown.
        if (privateSource) {
            Crash.privatePlayback(this);
            MainActivity.secureWindow(getWindow());
        } else ScreenshotPolicy.publicWindow(getWindow());
        // plOpening is cleared on this failure as on READY and on error, so it never stays set
        // when nothing opened.
        if (!readQueue(in)) {
            sp.edit().putBoolean("plOpening", false).apply();
            RabexToast.show(this, "Nothing to play", Toast.LENGTH_SHORT);
            finish();
            return;
        }
        // The basic player setting sends direct plays there too; private media needs this player.
        if (sp.getBoolean("plSafe", false) && !privateSource && !AudiusCatalog.isStream(uris[startIdx])) {
            startActivity(new Intent(this, BasicPlayerActivity.class).putExtra("uris", uris)
                    .putExtra("index", startIdx).putExtra("ua", ua).putExtra("referer", referer)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            finish();
            return;
        }
        // Set before the engine is attached, so notificationEngine can find this screen as soon as
        // playback starts.
        front = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // The saved aspect is clamped to 0 through 4, the values fit understands; a stored 9
        // becomes 4.
        aspect = Math.max(0, Math.min(4, sp.getInt("plAspect", 0)));
        // The screen is built before attachEngine, which needs sv for the video surface.
        setContentView(buildScreen());
        attachEngine(in);
        // A failure in the optional PlayerUi6 layer is recorded and playback still starts;
        // bindEngine below runs whether it succeeded or not.
        try {
            PlayerUi6.install(this);
        } catch (RuntimeException e) {
            recordError("player-ui6", e);
        }
        PlayerUi6.bindEngine(this);
        applyMode();
        startTick();
        kick();
        String tool = in.getStringExtra("mediaTool");
        // Posted, so the tool opens after onCreate has finished and the screen exists.
        if (tool != null) h.post(() -> openTool(tool));
    }

    /** Reads uris, names, index and headers from an internal intent, or the one address of a VIEW. */
    boolean readQueue(Intent in) {
        // An internal intent carries its queue as string arrays.
        uris = in.getStringArrayExtra("uris");
        names = in.getStringArrayExtra("names");
        // A VIEW intent carries one address in its data, which becomes a one-item queue.
        if ((uris == null || uris.length == 0) && in.getData() != null) {
            uris = new String[]{in.getData().toString()};
            names = new String[]{nameOf(in.getData())};
        }
        if (uris == null || uris.length == 0) return false;
        // Names are rebuilt to match uris: a missing or null entry is filled from displayName, so
        // the arrays stay parallel.
        if (names == null || names.length != uris.length) {
            String[] fixed = new String[uris.length];
            for (int i = 0; i < fixed.length; i++)
                fixed[i] = names != null && i < names.length && names[i] != null ? names[i] : displayName(uris[i]);
            names = fixed;
        }
        // The index is clamped into the queue: with three items, 7 becomes 2 and -1 becomes 0.
        startIdx = Math.max(0, Math.min(in.getIntExtra("index", 0), uris.length - 1));
        // Missing header extras become empty strings.
        ua = nz(in.getStringExtra("ua"));
        referer = nz(in.getStringExtra("referer"));
        mediaSourceToken = nz(in.getStringExtra("mediaSourceToken"));
        playOrigin = in.getStringExtra("playOrigin");
        return true;
    }

    /**
     * Maps null to an empty string.
     */
    static String nz(String s) { return s == null ? "" : s; }

    /** The display name a content provider gives, else the address's last part. */
    String nameOf(Uri uri) {
        // Only content addresses ask the provider; a failed query falls back to the address.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // The cursor is closed by try-with-resources even when the row has no name.
            try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
            } catch (RuntimeException ignored) {}
        }
        return displayName(uri.toString());
    }

    /**
     * Reattaches to the held engine when asked to (the mini player, the notification); otherwise
     * any other held engine is released and a fresh one plays this queue.
     */
    void attachEngine(Intent in) {
        // Either extra asks for reattachment; both name the same request.
        boolean reattach = in.getBooleanExtra("rabexReattach451", false)
                || in.getBooleanExtra("notificationReturn", false);
        // Reattachment needs a held engine and neither it nor this screen private; otherwise a
        // fresh engine is built.
        if (reattach && held != null && !heldPrivate && !privateSource) {
            player = held;
            // The held engine keeps playing from where it is; this screen only starts listening
            // and gives it its surface.
            player.addListener(this);
            player.setVideoSurfaceView(sv);
            // The boost is adopted for the engine's current audio session.
            Boost453.adopt(this, player, player.getAudioSessionId());
            Pl451.pickHeld(this, in);
            // false: a reattached engine keeps its position, so no saved resume point is applied.
            itemChanged(false);
            return;
        }
        // Any held engine not reattached is saved, dropped from the held fields, forgotten and
        // released, and its service stopped, before the new engine exists.
        if (held != null) {
            ExoPlayer old = held;
            Pl450Ui.saveHeldHist(this, old);
            clearHeld();
            forgetEngine(old);
            old.release();
            PlayService.stopIfStarted439(this);
        }
        // From here the screen owns a new engine built from this screen's headers and privacy.
        player = buildEngine();
        player.addListener(this);
        player.setVideoSurfaceView(sv);
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < uris.length; i++)
            items.add(new MediaItem.Builder().setUri(uris[i])
                    .setMediaMetadata(MediaLibrary.metadataFor(uris[i], names[i])).build());
        float speed = sp.getFloat("plSpeed", 1f);
        // A saved speed is used only within (0, 3]; anything else leaves the engine at normal
        // speed.
        if (speed > 0f && speed <= 3f) player.setPlaybackSpeed(speed);
        // The playlist change reports the first item (itemChanged), as every later item.
        player.setMediaItems(items, startIdx, 0L);
        // Held before prepare, so the notification and later screens can find the engine from the
        // start.
        if (!privateSource) hold();
        player.prepare();
        player.play();
    }

    /** A normal engine becomes the held engine, with its queue and request headers. */
    void hold() {
        // The queue arrays are stored by reference, so a later playLibraryItem must call hold
        // again to update them.
        held = player;
        heldPrivate = false;
        heldUris = uris;
        heldNames = names;
        heldStartIndex = startIdx;
        heldUa = ua;
        heldReferer = referer;
        heldSourceToken = mediaSourceToken;
        // curName at this moment; itemChanged keeps heldTitle current as items change.
        heldTitle = curName;
        // A hex hash of the addresses in order; the same addresses in another order give a
        // different value.
        heldFingerprint = Integer.toHexString(java.util.Arrays.hashCode(uris));
    }

    /** A new engine whose items load through the app's own data sources. */
    ExoPlayer buildEngine() {
        // Referer is sent only when known; the agent falls back to the browser's name.
        Map<String, String> headers = new HashMap<>();
        if (!referer.isEmpty()) headers.put("Referer", referer);
        String agent = ua.isEmpty() ? "Rabex Browser" : ua;
        boolean priv = privateSource;
        // Private playback gets no cookie source at all; a failed cookie lookup gives null.
        PlayerHttpCore.Cookies cookies = priv ? null : url -> {
            try { return CookieManager.getInstance().getCookie(url); } catch (RuntimeException e) { return null; }
        };
        // The factory captures this screen's values at build time, so later changes to ua or
        // referer do not reach an engine already built.
        DataSource.Factory http = () -> new HttpSource(new PlayerHttpCore(cookies, priv, agent, headers));
        // Items load through DlLiveMediaSourceFactory over a PrefixRoutingDataSource that is given
        // the http factory.
        return new ExoPlayer.Builder(this).setMediaSourceFactory(
                new DlLiveMediaSourceFactory(new PrefixRoutingDataSource.Factory(this, http))).build();
    }

    /** http(s) media through PlayerHttpCore: per-hop cookie and header rules, ranged reads. */
    static final class HttpSource implements DataSource {
        /**
         * One core per source; open and read both go through it.
         */
        final PlayerHttpCore core;
        final List<TransferListener> listeners = new ArrayList<>();
        /**
         * The address of the last open, used by getUri when the core reports no final address.
         */
        Uri uri;
        /**
         * Non-null only between open and close; read and close report to listeners only while it
         * is set.
         */
        DataSpec openSpec;

        HttpSource(PlayerHttpCore core) { this.core = core; }

        @Override public void addTransferListener(TransferListener listener) { listeners.add(listener); }

        /**
         * A GET from spec.position; an unset length is passed as -1.
         */
        @Override public long open(DataSpec spec) throws IOException {
            uri = spec.uri;
            // The headers map is empty; cookies and headers come from the core.
            long n = core.open(spec.uri.toString(), "GET", null, spec.position,
                    spec.length == C.LENGTH_UNSET ? -1 : spec.length, Collections.emptyMap());
            // Listeners hear the start after the core has opened, so a failed open reports
            // nothing.
            for (TransferListener l : listeners) l.onTransferStart(this, spec, true);
            openSpec = spec;
            // A negative count from the core means the length is unknown, which the engine expects
            // as LENGTH_UNSET.
            return n < 0 ? C.LENGTH_UNSET : n;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            // Only positive reads are reported as transferred bytes.
            int n = core.read(buffer, offset, length);
            if (n > 0 && openSpec != null) for (TransferListener l : listeners) l.onBytesTransferred(this, openSpec, true, n);
            // A negative read from the core becomes the engine's end-of-input marker.
            return n < 0 ? C.RESULT_END_OF_INPUT : n;
        }

        @Nullable @Override public Uri getUri() {
            // The core's final address wins when it has one, else the requested one.
            return core.finalUrl != null ? Uri.parse(core.finalUrl.toString()) : uri;
        }

        @Override public void close() throws IOException {
            // The core is closed first; the finally block still runs when that throws.
            try {
                core.close();
            } finally {
                DataSpec done = openSpec;
                // Cleared before reporting, so a second close reports no second end.
                openSpec = null;
                if (done != null) for (TransferListener l : listeners) l.onTransferEnd(this, done, true);
            }
        }
    }

    // ---- the screen ----

    View buildScreen() {
        // Views are stacked in the order added: video, controls, library sheet, unlock button and
        // flash, each drawn above the ones before.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        vbox = new FrameLayout(this);
        sv = new SurfaceView(this);
        // A private surface is secure, so its frames stay out of screenshots and screen recording.
        sv.setSecure(privateSource);
        vbox.addView(sv, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        art.setContentDescription(UiText.t("Artwork"));
        // Artwork is 260 dp square and raised 120 dp above centre to leave room for the controls
        // and library sheet.
        FrameLayout.LayoutParams artLp = new FrameLayout.LayoutParams(dp(260), dp(260), Gravity.CENTER);
        artLp.bottomMargin = dp(120);
        vbox.addView(art, artLp);
        sub = overlayTv("", 18);
        sub.setGravity(Gravity.CENTER);
        // The subtitle size comes from the saved setting, 18 sp by default.
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("plSubSize", 18));
        FrameLayout.LayoutParams subLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        subLp.setMargins(dp(24), 0, dp(24), dp(56));
        vbox.addView(sub, subLp);
        root.addView(vbox, new FrameLayout.LayoutParams(-1, -1));
        // The surface is fitted again whenever the screen's size changes (rotation, PiP).
        vbox.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) v.post(this::fit);
        });
        // Touch handling goes on the video area, beneath the controls layer.
        wireGestures();

        FrameLayout layer = new FrameLayout(this);
        // The whole layer is what kick shows and hide removes.
        controls = layer;
        layer.setBackgroundColor(0x33000000);

        topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(4), dp(8), dp(4), dp(4));
        topBar.setBackgroundColor(0x66000000);
        // Back here goes through the same onBackPressed path as the system key.
        topBar.addView(ic("back", 48, this::onBackPressed));
        title = overlayTv("", 16);
        title.setSingleLine(true);
        title.setHorizontallyScrolling(true);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        topBar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        audioButton = ic("music", 48, () -> PlayerTrackSheet.show(this, PlayerTrackSheet.TAB_AUDIO));
        audioButton.setContentDescription(UiText.t("Audio track"));
        topBar.addView(audioButton);
        // ui6 may be null if PlayerUi6 failed to install, in which case the button does nothing.
        aspectButton = ic("aspect", 48, () -> { if (ui6 != null) ui6.aspectDlg(); });
        aspectButton.setContentDescription(UiText.t("Aspect ratio"));
        topBar.addView(aspectButton);
        View lock = ic("lock", 48, this::lock);
        lock.setContentDescription(UiText.t("Lock controls"));
        topBar.addView(lock);
        View more = ic("dots", 48, () -> { if (ui6 != null) ui6.quickPanel(); });
        more.setContentDescription(UiText.t("Quick settings"));
        topBar.addView(more);
        layer.addView(topBar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        centerRow = new LinearLayout(this);
        centerRow.setGravity(Gravity.CENTER);
        View prev = ic("prev", 56, this::previous);
        prev.setContentDescription(UiText.t("Previous"));
        centerRow.addView(prev);
        // The cast holds because ic always builds a PlayerIconView.
        playButton = (PlayerIconView) ic("pause", 72, this::togglePlay);
        playButton.setContentDescription(UiText.t("Pause"));
        LinearLayout.LayoutParams playLp = new LinearLayout.LayoutParams(dp(72), dp(72));
        playLp.setMargins(dp(28), 0, dp(28), 0);
        centerRow.addView(playButton, playLp);
        View next = ic("next", 56, this::next);
        next.setContentDescription(UiText.t("Next"));
        centerRow.addView(next);
        layer.addView(centerRow, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));

        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setPadding(dp(12), dp(4), dp(12), dp(6));
        LinearLayout times = new LinearLayout(this);
        times.setGravity(Gravity.CENTER_VERTICAL);
        posText = overlayTv("0:00", 12);
        times.addView(posText);
        seek = new SeekBar(this);
        // Per-mille progress: with a 90 s duration, progress 500 means 45 s.
        seek.setMax(1000);
        seek.setContentDescription(UiText.t("Playback position"));
        times.addView(seek, new LinearLayout.LayoutParams(0, dp(40), 1));
        durText = overlayTv("0:00", 12);
        times.addView(durText);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                long d = duration();
                // While dragging, the time label follows the thumb; with an unknown duration it is
                // not changed.
                if (fromUser && d > 0) posText.setText(PlayHist.time(d * p / 1000));
            }
            // Counting the drag as an open menu stops the auto-hide while the finger is down.
            @Override public void onStartTrackingTouch(SeekBar s) { openMenus++; h.removeCallbacks(hide); }
            @Override public void onStopTrackingTouch(SeekBar s) {
                // Clamped so a stray stop event cannot push the count below zero.
                openMenus = Math.max(0, openMenus - 1);
                long d = duration();
                // The seek happens once, on release, and only on a seekable item with a known
                // duration.
                if (player != null && d > 0 && player.isCurrentMediaItemSeekable())
                    player.seekTo(PlayerPositionState.clampSeek(d * s.getProgress() / 1000, d));
                kick();
            }
        });
        bottomBar.addView(times);
        pill = new LinearLayout(this);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        TextView eq = overlayTv("EQ", 12);
        eq.setContentDescription(UiText.t("Equalizer"));
        eq.setOnClickListener(v -> { equalizerDlg(); kick(); });
        pill.addView(eq);
        View speed = ic("speed", 44, () -> PlayerTrackSheet.show(this, PlayerTrackSheet.TAB_SPEED));
        speed.setContentDescription(UiText.t("Playback speed"));
        pill.addView(speed);
        View shot = ic("screenshot", 44, this::captureFrame);
        shot.setContentDescription(UiText.t("Frame capture"));
        pill.addView(shot);
        View out = ic("headset", 44, this::soundDlg);
        out.setContentDescription(UiText.t("Sound output"));
        pill.addView(out);
        View rot = ic("rotate", 44, this::rotate);
        rot.setContentDescription(UiText.t("Rotate"));
        pill.addView(rot);
        android.widget.HorizontalScrollView pillScroll = new android.widget.HorizontalScrollView(this);
        pillScroll.setHorizontalScrollBarEnabled(false);
        // The tool buttons sit in a horizontal scroller so they stay reachable on narrow screens.
        pillScroll.addView(pill);
        bottomBar.addView(pillScroll);
        layer.addView(bottomBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // The history sheet is a child of the controls layer, so it hides and shows with the
        // controls.
        history = new PlayerHistorySheet(this);
        layer.addView(history, new FrameLayout.LayoutParams(-1, -1));
        root.addView(layer, new FrameLayout.LayoutParams(-1, -1));

        // The library sheet sits outside the controls layer, so it stays visible when the controls
        // hide.
        library = new PlayerLibrarySheet(this, new PlayerLibrarySheet.Owner() {
            @Override public void play(Uri u, String n) { playLibraryItem(u, n); }
            @Override public boolean privateMedia() { return privateSource; }
            @Override public void playlist() { addToPlaylist(); }
            @Override public void toggle() { togglePlay(); }
            @Override public void seek(long position) {
                // Seeks from the library sheet are clamped to the known duration like every other
                // seek.
                if (player != null && player.isCurrentMediaItemSeekable())
                    player.seekTo(PlayerPositionState.clampSeek(position, duration()));
            }
        });
        root.addView(library, new FrameLayout.LayoutParams(-1, -1));

        // Outside the controls layer, so it can be shown while the locked controls stay hidden.
        unlockButton = (PlayerIconView) ic("lock", 52, this::unlock);
        unlockButton.setContentDescription(UiText.t("Unlock controls"));
        unlockButton.setVisibility(View.GONE);
        FrameLayout.LayoutParams unlockLp = new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.START | Gravity.CENTER_VERTICAL);
        unlockLp.leftMargin = dp(16);
        root.addView(unlockButton, unlockLp);

        flashView = overlayTv("", 15);
        flashView.setGravity(Gravity.CENTER);
        flashView.setPadding(dp(16), dp(10), dp(16), dp(10));
        // Rounded translucent black behind the flash text.
        flashView.setBackground(PlayerUi6.round(0xB3000000, 0, 18, this));
        flashView.setVisibility(View.GONE);
        FrameLayout.LayoutParams flashLp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        flashLp.bottomMargin = dp(160);
        root.addView(flashView, flashLp);
        return root;
    }

    /**
     * Audio mode shows artwork and the library sheet; video shows the surface and the history
     * sheet. Everything that depends on the mode is applied here, for each new item.
     */
    void applyMode() {
        // Called before the screen exists, it returns and does nothing.
        if (sv == null) return;
        sv.setVisibility(audioMode ? View.GONE : View.VISIBLE);
        art.setVisibility(audioMode ? View.VISIBLE : View.GONE);
        if (audioMode) {
            MediaMetadata meta = player == null ? null : player.getMediaMetadata();
            // A fallback picture is set first; Pl450Ui.artwork is then given the item's embedded
            // artwork bytes, or null.
            android.graphics.drawable.Drawable fallback = FeatureTheme.audioArtwork(this, false);
            if (fallback != null) art.setImageDrawable(fallback);
            else art.setImageDrawable(new VideoPlate(this));
            Pl450Ui.artwork(this, art, meta == null ? null : meta.artworkData);
        }
        library.setVisibility(audioMode ? View.VISIBLE : View.GONE);
        // Collapsing the sheet that is being hidden keeps it from reopening half-open when the
        // mode returns.
        if (!audioMode) library.collapse();
        history.setVisibility(audioMode ? View.GONE : View.VISIBLE);
        if (audioMode) history.collapse();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
        // Music leaves 168 dp below the bar for the library sheet; video needs only 40 dp.
        lp.bottomMargin = dp(audioMode ? 168 : 40);
        bottomBar.setLayoutParams(lp);
        // Music drops the dark tint, since there is no video to dim.
        controls.setBackgroundColor(audioMode ? 0 : 0x33000000);
        if (ui6 != null) ui6.applyNight();
        Pl450Ui.keepScreen(this);
        // fit runs for each new item, so a new video size or mode is applied at once.
        fit();
        kick();
    }

    /** Lays the video surface out for the chosen aspect ratio. */
    void fit() {
        if (sv == null || vbox == null) return;
        // Before the first layout the view has no size, so the display size is used.
        int w = vbox.getWidth() > 0 ? vbox.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int hgt = vbox.getHeight() > 0 ? vbox.getHeight() : getResources().getDisplayMetrics().heightPixels;
        // With no known video size yet, 16:9 is assumed.
        float video = vw > 0 && vh > 0 ? vw / (float) vh : 16f / 9f;
        // Aspects 3 and 4 force 16:9 and 4:3; 0, 1 and 2 use the video's own ratio.
        float ratio = aspect == 3 ? 16f / 9f : aspect == 4 ? 4f / 3f : video;
        // -1 is MATCH_PARENT; aspect 1 keeps it in both directions, filling the area whatever the
        // ratio.
        int lw = -1, lh = -1;
        if (aspect != 1) {
            // True when the area is wider than the picture, for example a 2400x1080 landscape
            // screen (2.22) with 16:9 video (1.78).
            boolean wider = w / (float) hgt > ratio;
            // Fit letterboxes inside the screen, Zoom fills it and crops.
            if (aspect == 2 ? wider : !wider) { lw = w; lh = Math.round(w / ratio); }
            else { lh = hgt; lw = Math.round(hgt * ratio); }
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sv.getLayoutParams();
        // An unchanged size returns before relayout and before writing the preference.
        if (lp.width == lw && lp.height == lh) return;
        lp.width = lw;
        lp.height = lh;
        lp.gravity = Gravity.CENTER;
        sv.setLayoutParams(lp);
        // The aspect is saved only when the layout actually changed.
        sp.edit().putInt("plAspect", aspect).apply();
    }

    // ---- gestures: tap, double tap, swipes, long press, pinch ----

    float zoom = 1f;
    /**
     * The speed to restore when a hold ends; 0 means no hold is active.
     */
    float speedBeforeHold = 0f;

    void wireGestures() {
        // Double taps, long presses and swipes come from this detector; pinch comes from the scale
        // detector below.
        GestureDetector taps = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Start values are per gesture, kept in the listener and reset in onDown.
            float startBrightness = -1f;
            int startVolume = -1;

            @Override public boolean onDown(MotionEvent e) {
                // Each new touch resets brightness, volume and swipe target, so one gesture never
                // continues another.
                startBrightness = -1f;
                startVolume = -1;
                swipeTarget = -1;
                return true;
            }

            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                // While locked, a tap only shows the unlock button for a moment.
                if (locked) { showUnlock(); return true; }
                // In music mode a tap never hides the controls, it only restarts the timer.
                if (controls.getVisibility() == View.VISIBLE && openMenus == 0 && !audioMode) hide.run();
                else kick();
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent e) {
                if (locked || player == null) return false;
                // A double tap while zoomed first resets the zoom instead of seeking.
                if (zoom != 1f) { setZoom(1f); return true; }
                if (!sp.getBoolean("gDouble", true)) return false;
                // On a 1080 px wide area, taps left of 360 go back one step, right of 720 go
                // forward, and the middle toggles play.
                float third = vbox.getWidth() / 3f;
                if (e.getX() < third) seekBy(-step() * 1000L);
                else if (e.getX() > 2 * third) seekBy(step() * 1000L);
                else togglePlay();
                return true;
            }

            @Override public void onLongPress(MotionEvent e) {
                if (locked || player == null || !player.isPlaying() || !sp.getBoolean("gLong", true)) return;
                // The current speed is kept so the touch listener can restore it on lift.
                speedBeforeHold = player.getPlaybackParameters().speed;
                // Doubling is capped at 3: from 1x the hold plays at 2x, from 2x at 3x rather than
                // 4x.
                player.setPlaybackSpeed(Math.min(3f, speedBeforeHold * 2f));
                flash(trim(Math.min(3f, speedBeforeHold * 2f)) + "x");
            }

            @Override public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                // No swipe while locked, without an engine or during a pinch.
                if (locked || player == null || a == null || scale.isInProgress()) return false;
                float mx = b.getX() - a.getX(), my = b.getY() - a.getY();
                // Horizontal wins when the finger has moved further across than up or down since
                // the gesture began.
                if (Math.abs(mx) > Math.abs(my) && sp.getBoolean("gSeek", true)) {
                    long d = duration();
                    if (d <= 0 || !player.isCurrentMediaItemSeekable()) return false;
                    // The first scroll starts from the play position; later ones build on the
                    // target already set.
                    long base = swipeTarget < 0 ? player.getCurrentPosition() : swipeTarget;
                    // dx is the movement since the previous event, so the target adds up across
                    // events; a full-width swipe moves 90 s.
                    swipeTarget = PlayerPositionState.clampSeek(base - (long) (dx / Math.max(1, vbox.getWidth()) * 90_000L), d);
                    // Only a preview: the seek itself happens on lift, in the touch listener.
                    flash(PlayHist.time(swipeTarget) + " / " + PlayHist.time(d));
                    return true;
                }
                // Upward movement since the previous event as a fraction of the height; positive
                // when the finger goes up.
                float f = -dy / Math.max(1, vbox.getHeight());
                if (a.getX() < vbox.getWidth() / 2f && sp.getBoolean("gBri", true)) {
                    WindowManager.LayoutParams w = getWindow().getAttributes();
                    // A negative window brightness means the system default, taken as 50 %.
                    if (startBrightness < 0) startBrightness = w.screenBrightness < 0 ? 0.5f : w.screenBrightness;
                    // Brightness adds up event by event and stays within 2 % and 100 %, so the
                    // screen never goes fully dark.
                    startBrightness = Math.max(0.02f, Math.min(1f, startBrightness + f));
                    w.screenBrightness = startBrightness;
                    getWindow().setAttributes(w);
                    flash(UiText.t("Brightness ") + Math.round(startBrightness * 100) + "%");
                    return true;
                }
                if (a.getX() >= vbox.getWidth() / 2f && sp.getBoolean("gVol", true)) {
                    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    if (am == null) return false;
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Volume is measured from the gesture's start volume and total movement, not
                    // event by event.
                    if (startVolume < 0) startVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // With a maximum of 15, a swipe up half the height adds round(7.5) = 8 steps
                    // to the start volume.
                    int v = Math.max(0, Math.min(max, startVolume + Math.round(-(b.getY() - a.getY()) / Math.max(1, vbox.getHeight()) * max)));
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
                    flash(UiText.t("Volume ") + v + " / " + max);
                    return true;
                }
                return false;
            }

        });
        // Pinch changes zoom only for video and only while unlocked.
        scale = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                if (locked || audioMode) return false;
                setZoom(zoom * d.getScaleFactor());
                return true;
            }
        });
        // The video area takes every touch: the swipe seek lands and the held speed ends on lift.
        vbox.setOnTouchListener((v, e) -> {
            // The scale detector sees each event first, so onScroll can tell a pinch is in
            // progress.
            scale.onTouchEvent(e);
            taps.onTouchEvent(e);
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Lifting or cancelling ends a long-press hold and restores the speed from before
                // it.
                if (speedBeforeHold > 0f && player != null) {
                    player.setPlaybackSpeed(speedBeforeHold);
                    flash(trim(speedBeforeHold) + "x");
                }
                speedBeforeHold = 0f;
                // A swipe seek lands only on a real lift; a cancelled gesture drops the target.
                if (swipeTarget >= 0 && player != null && action == MotionEvent.ACTION_UP) player.seekTo(swipeTarget);
                swipeTarget = -1;
            }
            // Consumes every touch on the video area.
            return true;
        });
    }

    /**
     * Assigned in wireGestures before any touch can arrive, which onScroll relies on.
     */
    ScaleGestureDetector scale;
    /** Where a horizontal swipe will seek when the finger lifts; -1 for none. */
    long swipeTarget = -1;

    void setZoom(float z) {
        // Zoom stays between 1x and 4x.
        zoom = Math.max(1f, Math.min(4f, z));
        // Near-1 values snap to exactly 1, so the double-tap check for zoom != 1f does not see
        // tiny leftovers from a pinch.
        if (zoom < 1.02f) zoom = 1f;
        sv.setScaleX(zoom);
        sv.setScaleY(zoom);
    }

    // ---- transport ----

    void togglePlay() {
        if (player == null) return;
        // Playing is started through Pl451.play rather than the engine's own play.
        if (player.isPlaying()) player.pause();
        else Pl451.play(player);
    }

    void previous() {
        if (player == null) return;
        // More than 3 s in, or on the first item, previous restarts the item; at 2 s with an
        // earlier item it goes back one.
        if (player.getCurrentPosition() > 3000 || !player.hasPreviousMediaItem()) player.seekTo(0);
        else player.seekToPreviousMediaItem();
    }

    void next() {
        // At the end of the queue only the message is shown; nothing wraps around.
        if (player != null && player.hasNextMediaItem()) player.seekToNextMediaItem();
        else flash("End of queue");
    }

    void seekBy(long ms) {
        // Live or unseekable items ignore the step.
        if (player == null || !player.isCurrentMediaItemSeekable()) return;
        // Clamped to the known duration, so stepping 10 s past the end lands at the end.
        long to = PlayerPositionState.clampSeek(player.getCurrentPosition() + ms, duration());
        player.seekTo(to);
        // The label uses whole seconds: -10000 ms shows as "-10 s".
        flash((ms < 0 ? "-" : "+") + Math.abs(ms / 1000) + " s");
    }

    /** The engine's duration, or the one the library or catalog gave with the item; 0 when unknown. */
    long duration() {
        if (player == null) return 0;
        // A positive engine duration wins; unknown durations from the engine are not positive and
        // fall through to the metadata.
        long d = player.getDuration();
        if (d > 0) return d;
        MediaItem item = player.getCurrentMediaItem();
        Bundle extras = item == null ? null : item.mediaMetadata.extras;
        // A missing or negative durationMs gives 0, which callers treat as unknown or live.
        return extras == null ? 0 : Math.max(0, extras.getLong("durationMs", 0));
    }

    void lock() {
        locked = true;
        // The track sheet is closed so nothing stays operable behind the lock.
        PlayerTrackSheet.dismiss(this);
        // The controls are hidden directly; kick will not show them again while locked is true.
        controls.setVisibility(View.GONE);
        showUnlock();
        flash("Controls locked");
    }

    void unlock() {
        locked = false;
        unlockButton.setVisibility(View.GONE);
        flash("Controls unlocked");
        // kick brings the controls back now that locked is false.
        kick();
    }

    /**
     * Null-checked because it may run after the screen has been torn down.
     */
    final Runnable hideUnlock = () -> { if (unlockButton != null) unlockButton.setVisibility(View.GONE); };

    void showUnlock() {
        unlockButton.setVisibility(View.VISIBLE);
        // Each tap while locked restarts the 2.5 s window instead of stacking timers.
        h.removeCallbacks(hideUnlock);
        h.postDelayed(hideUnlock, 2500);
    }

    // ---- the progress tick ----

    final Runnable tick = new Runnable() {
        // Returning without reposting ends the loop; startTick starts it again.
        @Override public void run() {
            if (!progressActive || player == null) return;
            long now = SystemClock.elapsedRealtime();
            // The timer is told whether the item has ended, which matters for the end-of-media
            // setting.
            if (PlayerSleepTimer.expired(now, player.getPlaybackState() == Player.STATE_ENDED)) {
                player.pause();
                flash("Sleep timer: playback paused");
            }
            long d = duration(), p = player.getCurrentPosition();
            // A position past the duration is shown as the duration.
            if (d > 0 && p > d) p = d;
            // While the user holds the seek bar, its thumb and time label are left alone.
            if (!seek.isPressed()) {
                posText.setText(PlayHist.time(p));
                // Per-mille again: 30 s into a 2 min item gives progress 250.
                seek.setProgress(d > 0 ? (int) (p * 1000 / d) : 0);
            }
            // No known duration reads as Live, and the seek bar is disabled for it below.
            durText.setText(d > 0 ? PlayHist.time(d) : UiText.t("Live"));
            seek.setEnabled(d > 0 && player.isCurrentMediaItemSeekable());
            showCue(p);
            if (library != null && audioMode) library.update(player);
            // false: the tick is never an edge, so it saves only when 15 s have passed since the
            // last attempt.
            if (Pl450.dueHistSave(now, histSavedAt, false)) saveHist();
            // Four refreshes a second while active.
            h.postDelayed(this, 250);
        }
    };

    void startTick() {
        progressActive = true;
        // Removing first keeps a single tick loop even when started twice.
        h.removeCallbacks(tick);
        h.post(tick);
    }

    /** The external cue at this position (after the user's delay), else the embedded line. */
    void showCue(long position) {
        String text = embeddedCue;
        if (!ext.isEmpty()) {
            // The saved delay shifts the lookup: with a 500 ms delay, at 10.5 s the cue for 10.0 s
            // shows.
            long at = position - sp.getInt("plSubDelay", 0);
            text = "";
            // The first cue that covers the time wins, in start order; none covering clears the
            // line.
            for (Cue c : ext) if (c.start <= at && at < c.end) { text = c.text; break; }
        }
        // Text is set only when it differs, so a line that stays on screen is not reset four times
        // a second.
        if (!text.contentEquals(sub.getText())) sub.setText(text);
    }

    // ---- engine events ----

    @Override public void onIsPlayingChanged(boolean playing) {
        if (playButton != null) {
            // The icon shows what a press will do next: pause while playing, play while paused.
            iconState(playButton, playing ? "pause" : "play", playing ? "pause" : "play", -1);
            playButton.setContentDescription(UiText.t(playing ? "Pause" : "Play"));
        }
        Pl450Ui.keepScreen(this);
        Pl450Ui.pipRefresh(this);
        // A pause saves the position at once, not at the next 15 s interval.
        if (!playing) saveHist();
    }

    @Override public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_READY) {
            sp.edit().putBoolean("plOpening", false).apply();
            // Applies the resume point chosen in itemChanged once the item can seek.
            if (pendingResume > 0 && player != null && player.isCurrentMediaItemSeekable()) {
                player.seekTo(pendingResume);
                flash(UiText.t("Resumed at ") + PlayHist.time(pendingResume));
            }
            // Cleared after the first READY, so later READY states after buffering or seeking do
            // not seek back.
            pendingResume = -1;
        } else if (state == Player.STATE_ENDED) {
            saveHist();
            // true tells the sleep timer the media has ended, so an end-of-media timer fires here.
            if (PlayerSleepTimer.expired(SystemClock.elapsedRealtime(), true)) flash("Sleep timer: playback paused");
            kick();
        }
    }

    @Override public void onMediaItemTransition(@Nullable MediaItem item, int reason) {
        // Runs before itemChanged, while curKey still names the previous item.
        saveHist();
        Dec451.sleepNewSource(SystemClock.elapsedRealtime());
        // A-B repeat points belong to the previous item and are cleared.
        if (ui6 != null) ui6.clearAb(false);
        Pl450Ui.clearExternalSubs(this);
        // true: the new item may resume from its saved position.
        itemChanged(true);
        // The new item may be music where the last was video, so the mode is applied again.
        applyMode();
    }

    @Override public void onPlayerError(PlaybackException error) {
        // Cleared before the finishing check, so the flag is reset even when no dialog is shown.
        sp.edit().putBoolean("plOpening", false).apply();
        if (isFinishing() || isDestroyed()) return;
        String why = PlayerErrorText.message(error.errorCode);
        AlertDialog.Builder b = ab().setTitle(UiText.t("Can't play this media"))
                .setMessage(why + (privateSource || curName.isEmpty() ? "" : "\n\n" + curName))
                .setNegativeButton(UiText.t("Close"), (d, w) -> finish());
        if (player != null && player.hasNextMediaItem())
            b.setPositiveButton(UiText.t("Play next"), (d, w) -> {
                // Checked again because the engine may have gone while the dialog was open.
                if (player == null) return;
                player.seekToNextMediaItem();
                // After an error the engine is idle, so it is prepared again before playing.
                player.prepare();
                player.play();
            });
        b.show();
    }

    @Override public void onVideoSizeChanged(VideoSize size) {
        vw = size.width;
        vh = size.height;
        // The new size is applied to the surface first, then to the picture-in-picture shape.
        fit();
        Med452r3.pipShape(this);
    }

    /**
     * The current item changed: its key, name, kind and title; and, when asked, the saved position
     * to resume from once it is ready.
     */
    void itemChanged(boolean resume) {
        if (player == null) return;
        MediaItem item = player.getCurrentMediaItem();
        int i = player.getCurrentMediaItemIndex();
        // The key is the item's address as the engine knows it, or empty when it has none.
        curKey = item == null || item.localConfiguration == null ? "" : item.localConfiguration.uri.toString();
        CharSequence t = item == null ? null : item.mediaMetadata.title;
        // names[i] is used only when uris[i] is the address the engine reports at that index, so a
        // stale names array never labels the wrong item; otherwise the metadata title, else the
        // address.
        curName = names != null && i < names.length && uris != null && i < uris.length && uris[i].equals(curKey)
                ? names[i] : t == null ? displayName(curKey) : t.toString();
        // An unnamed private item gets a generic label rather than its address.
        if (privateSource && curName.isEmpty()) curName = UiText.t("Private file");
        // The kind is decided again for each item, since a queue can mix music and video.
        audioMode = audioFor(curKey, curName);
        title.setText(UiText.t(displayName(curName)));
        titleMarquee();
        // Keeps the notification title in step when this is the held engine.
        if (held == player) heldTitle = curName;
        // Resume needs the request, non-private media and the resume setting (on by default).
        pendingResume = resume && !privateSource && sp.getBoolean("plResume", true) ? resumeFor(curKey) : -1;
        // If the engine is already ready no READY event will follow, so the resume is applied now.
        if (pendingResume > 0 && player.getPlaybackState() == Player.STATE_READY) onPlaybackStateChanged(Player.STATE_READY);
        // Records the last played item for non-private media with a known key.
        if (!privateSource && !curKey.isEmpty()) new PlayHist(this).setLast(audioMode, curKey, curName);
    }

    /** The saved position of a key worth resuming, else -1. */
    long resumeFor(String key) {
        // An empty key never resumes.
        JSONObject saved = key.isEmpty() ? null : new PlayHist(this).find(key);
        if (saved == null) return -1;
        long pos = saved.optLong("pos"), dur = saved.optLong("dur");
        // The same save rule decides resume, so a position too early or too late to save is never
        // resumed.
        return PlayerPositionState.save(pos, dur) ? pos : -1;
    }

    /** Audio by name or address, by the provider's type, or by the intent's type. */
    boolean audioFor(String key, String name) {
        // The name or address settles it when it has a known extension or is an Audius stream.
        Boolean kind = Pl450.kindFromKey(key, name);
        if (kind != null) return kind;
        String type = null;
        try {
            // Only content addresses are asked for a type; a failing provider is ignored.
            if (key.startsWith("content:")) type = getContentResolver().getType(Uri.parse(key));
        } catch (RuntimeException ignored) {}
        // Next the gated intent's own type.
        if (type == null && getIntent() != null) type = getIntent().getType();
        if (type != null) return type.startsWith("audio/");
        // With no type at all, a MediaStore-style audio path still counts as music.
        return key.contains("/audio/media/");
    }

    /** Writes the position of the current item to watch history (never for private media). */
    void saveHist() {
        // The time is set before the checks, so even a skipped save restarts the tick's interval.
        histSavedAt = SystemClock.elapsedRealtime();
        if (player == null || privateSource || curKey.isEmpty()) return;
        long d = duration(), p = player.getCurrentPosition();
        // Items with no known duration, such as live streams, are never saved.
        if (d <= 0) return;
        PlayHist hist = new PlayHist(this);
        // A finished item leaves history; otherwise it is saved only when PlayerPositionState.save
        // allows.
        if (PlayerPositionState.complete(p, d)) hist.remove(curKey);
        else if (PlayerPositionState.save(p, d)) hist.put(curKey, curName, p, d);
    }

    /** The history sheet moved: the controls fade under it and stay up while it is open. */
    void onHistoryFraction(float fraction) {
        // Fully open (1) makes the bars invisible; closed (0) makes them opaque.
        if (topBar != null) topBar.setAlpha(1f - fraction);
        if (centerRow != null) centerRow.setAlpha(1f - fraction);
        if (bottomBar != null) bottomBar.setAlpha(1f - fraction);
        boolean open = fraction > 0f;
        // Only the edge between open and closed changes openMenus, so dragging the sheet counts it
        // once.
        if (open == historyOpen) return;
        historyOpen = open;
        if (open) {
            openMenus++;
            h.removeCallbacks(hide);
        } else {
            openMenus = Math.max(0, openMenus - 1);
            kick();
        }
    }

    // ---- the title marquee ----

    /**
     * Scrolls a title wider than its view: a pause, scroll to the end, a hold, scroll out, then it
     * slides back in from the right, and again.
     */
    void titleMarquee() {
        // A running marquee is cancelled and the title scrolled home before any new measure.
        if (titleAnim != null) { titleAnim.cancel(); titleAnim = null; }
        title.scrollTo(0, 0);
        // Posted so the view has its laid-out width.
        title.post(() -> {
            int width = title.getWidth();
            // A title not yet laid out gets no marquee.
            if (width <= 0) return;
            float textWidth = title.getPaint().measureText(title.getText().toString());
            // Short titles fit and do not scroll.
            if (textWidth <= width || title.getText().length() == 0) return;
            // Gap and speed in pixels: at density 1, a 20 px gap and 42 px per second.
            float gap = dp(20), speed = dp(42);
            // For a 500 px title in a 300 px view: scroll 220 px (to the end plus the gap) and
            // exit over 520 px.
            float scrollDistance = textWidth - width + gap;
            float exitDistance = textWidth + gap;
            // 1200 ms still, then 220/42 s of scroll: scrollEnd is about 6438 ms.
            long scrollEnd = (long) (scrollDistance / speed * 1000f) + 1200L;
            // Held still for 900 ms, to about 7338 ms.
            long holdEnd = scrollEnd + 900L;
            // The remaining 300 px of the exit take another 7142 ms, to about 14480 ms.
            long exitEnd = holdEnd + (long) ((exitDistance - scrollDistance) / speed * 1000f);
            // Sliding in across the view's width adds 7142 ms more, so one cycle lasts about 21622
            // ms.
            long total = exitEnd + (long) (width / speed * 1000f);
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(total);
            // -1 is an infinite repeat; the frame handler stops it when the title leaves the
            // window.
            animator.setRepeatCount(-1);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new TitleMarqueeUpdateListener(this, total, scrollEnd,
                    scrollDistance, holdEnd, exitEnd, exitDistance, width));
            titleAnim = animator;
            animator.start();
        });
    }

    /** One marquee frame: still for 1200 ms, scroll, hold 900 ms, scroll out, slide in from the right. */
    static void titleMarqueeFrame(PlayerActivity a, long total, long scrollEnd,
            float scrollDistance, long holdEnd, long exitEnd, float exitDistance, int width, ValueAnimator anim) {
        // A detached title cancels its own animation, so the loop does not outlive the view.
        if (a.title == null || !a.title.isAttachedToWindow()) { anim.cancel(); return; }
        // The animator runs 0 to 1 linearly, so value times total is elapsed milliseconds in the
        // cycle.
        long elapsed = (long) ((Float) anim.getAnimatedValue() * total);
        float offset = elapsed < 1200L ? 0f
                : elapsed < scrollEnd ? (float) (elapsed - 1200L) / (scrollEnd - 1200L) * scrollDistance
                : elapsed < holdEnd ? scrollDistance
                : elapsed < exitEnd ? (float) (elapsed - holdEnd) / (exitEnd - holdEnd) * (exitDistance - scrollDistance) + scrollDistance
                : (1f - (float) (elapsed - exitEnd) / (total - exitEnd)) * -width;
        // Only the text scrolls; the view itself stays put.
        a.title.scrollTo((int) offset, 0);
    }

    // ---- panels and dialogs ----

    void equalizerDlg() {
        if (player == null) return;
        // A failing equalizer is recorded and reported instead of closing the screen.
        try { PlayerEqualizerUi.show(this); } catch (RuntimeException e) {
            recordError("player-eq", e);
            flash("Equalizer is not available");
        }
    }

    void toggleShuffle() {
        if (player == null) return;
        // Flips the engine's own shuffle flag.
        boolean on = !player.getShuffleModeEnabled();
        player.setShuffleModeEnabled(on);
        flash(on ? "Shuffle on" : "Shuffle off");
    }

    /** Off, then loop all, then loop one. */
    void cycleRepeat() {
        if (player == null) return;
        int mode = player.getRepeatMode();
        // From off to all, from all to one, and from one back to off.
        int next = mode == Player.REPEAT_MODE_OFF ? Player.REPEAT_MODE_ALL
                : mode == Player.REPEAT_MODE_ALL ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF;
        player.setRepeatMode(next);
        flash(next == Player.REPEAT_MODE_ALL ? "Loop all" : next == Player.REPEAT_MODE_ONE ? "Loop one" : "Loop off");
    }

    void toggleBackground() {
        // Off by default only if stored; the default here is on.
        boolean on = !sp.getBoolean("plBg", true);
        sp.edit().putBoolean("plBg", on).apply();
        flash(on ? "Background play on" : "Background play off");
    }

    /** Landscape and portrait in turn. */
    void rotate() {
        // The current orientation decides the next request, so each press swaps.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The sensor variants still let the device flip within the chosen orientation.
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        flash(landscape ? "Portrait" : "Landscape");
    }

    void pip() {
        // Picture-in-picture needs API 26 and is never used for private media.
        if (Build.VERSION.SDK_INT < 26 || privateSource || player == null) return;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            flash("Picture in picture is not available");
            return;
        }
        // The ratio comes from the video size.
        int[] r = Med452r3.pipRatio(vw, vh);
        // Entering can still fail on some devices; the failure is shown rather than thrown.
        try {
            enterPictureInPictureMode(Pl450Ui.pipActions(this,
                    new PictureInPictureParams.Builder().setAspectRatio(new Rational(r[0], r[1]))).build());
        } catch (RuntimeException e) {
            flash("Picture in picture is not available");
        }
    }

    @Override public void onPictureInPictureModeChanged(boolean on, Configuration config) {
        super.onPictureInPictureModeChanged(on, config);
        // kick checks this flag, so the controls stay hidden for as long as the small window is
        // up.
        inPip = on;
        if (on) {
            // Everything interactive is cleared from the small window.
            PlayerTrackSheet.dismiss(this);
            controls.setVisibility(View.GONE);
            if (flashView != null) flashView.setVisibility(View.GONE);
        } else kick();
        Pl450Ui.pipRefresh(this);
    }

    /** Saves the current video frame as a picture in Pictures/Rabex Browser. */
    void captureFrame() {
        // No capture for private media, music or without an engine.
        if (privateSource || audioMode || player == null) return;
        // The save path used below needs Android 10 or newer.
        if (Build.VERSION.SDK_INT < 29) { flash("Frame capture needs Android 10 or newer"); return; }
        // The video's own size is preferred; before it is known, the surface's size is used.
        int w = vw > 0 ? vw : sv.getWidth(), hgt = vh > 0 ? vh : sv.getHeight();
        if (w <= 0 || hgt <= 0) { flash("Could not capture this frame"); return; }
        // The bitmap is recycled on each path below: failed copy, saved, or thrown request.
        Bitmap frame = Bitmap.createBitmap(w, hgt, Bitmap.Config.ARGB_8888);
        try {
            // The copy result is delivered on the main handler h.
            PixelCopy.request(sv, frame, result -> {
                if (result != PixelCopy.SUCCESS) { frame.recycle(); flash("Could not capture this frame"); return; }
                // Writing the picture happens off the main thread; the message goes back to it.
                new Thread(() -> {
                    boolean ok = saveFrame(frame);
                    frame.recycle();
                    runOnUiThread(() -> flash(ok ? Pics453.SAVED : "Could not capture this frame"));
                }, "rabex-frame").start();
            }, h);
        } catch (RuntimeException e) {
            frame.recycle();
            flash("Could not capture this frame");
        }
    }

    boolean saveFrame(Bitmap frame) {
        // The time in milliseconds makes each file name distinct.
        String name = "Rabex-frame-" + System.currentTimeMillis() + ".png";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        try {
            // A null address means the entry could not be created.
            Uri uri = Pics453.insert(getContentResolver(), values, name, "image/png");
            if (uri == null) return false;
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                // true only when the stream opened and the PNG was written.
                return out != null && frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            // Any failure, checked or not, is reported as false.
            return false;
        }
    }

    void shareSelected(ExoPlayer p, MediaItem item) {
        // Private media is never shared, nor an item without an address.
        if (privateSource || item.localConfiguration == null) return;
        AudiusCatalog.Track track = AudiusCatalog.lookup(item.localConfiguration.uri.toString());
        // An Audius track with a page is shared as the page's text instead of the stream address.
        if (track != null && !track.page.isEmpty()) {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, track.page), UiText.t("Share Audius track")));
            return;
        }
        Pl450Ui.shareMedia(this, item.localConfiguration.uri);
    }

    void infoDlg() {
        if (player == null) return;
        StringBuilder b = new StringBuilder();
        b.append(UiText.t("Title: ")).append(displayName(curName)).append('\n');
        // The source address is left out for private media and cut to 120 characters.
        if (!privateSource) b.append(UiText.t("Source: ")).append(PlainPopupCard.shortValue(curKey, 120)).append('\n');
        long d = duration();
        b.append(UiText.t("Position: ")).append(PlayHist.time(player.getCurrentPosition()))
                .append(" / ").append(d > 0 ? PlayHist.time(d) : UiText.t("unknown")).append('\n');
        // The queue position is shown from 1.
        b.append(UiText.t("Queue: ")).append(player.getCurrentMediaItemIndex() + 1).append(" / ")
                .append(player.getMediaItemCount()).append('\n');
        b.append(UiText.t("Speed: ")).append(trim(player.getPlaybackParameters().speed)).append("x\n");
        b.append(UiText.t("Kind: ")).append(UiText.t(audioMode ? "Audio" : "Video"));
        if (vw > 0 && vh > 0) b.append('\n').append(UiText.t("Resolution: ")).append(vw).append('x').append(vh);
        // The decoder name, when PlayerUi6 recorded one for this engine.
        String decoder = PlayerUi6.decoders.get(player);
        if (decoder != null && !decoder.isEmpty()) b.append('\n').append(UiText.t("Decoder: ")).append(decoder);
        ab().setTitle(UiText.t("Information")).setMessage(b.toString())
                .setPositiveButton(UiText.t("Close"), null).show();
    }

    /** The queue: tapping an item plays it, from its saved position. */
    void queueDlg() {
        // The engine is captured now; the rows compare against it when tapped.
        ExoPlayer p = player;
        if (p == null) return;
        int count = p.getMediaItemCount();
        // The items as they are now, so a tap can tell whether the queue changed meanwhile.
        List<MediaItem> snapshot = new ArrayList<>();
        for (int i = 0; i < count; i++) snapshot.add(p.getMediaItemAt(i));
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        AlertDialog d = ab().setTitle(UiText.f("Queue (%d)", count)).setView(scroll)
                .setNegativeButton(UiText.t("Close"), null).create();
        int current = p.getCurrentMediaItemIndex();
        for (int i = 0; i < count; i++) {
            MediaItem item = snapshot.get(i);
            String key = item.localConfiguration == null ? "" : item.localConfiguration.uri.toString();
            CharSequence t = item.mediaMetadata.title;
            // The names array is taken by index here, falling back to the item's title, then its
            // address.
            String name = displayName(names != null && i < names.length ? names[i] : t == null ? key : t.toString());
            // The playing row is marked with a triangle; others are numbered from 1.
            TextView row = tv((i == current ? "\u25B6 " : (i + 1) + ". ") + name, 15, PopupGlass.text(this));
            row.setSingleLine(true);
            row.setEllipsize(android.text.TextUtils.TruncateAt.END);
            row.setMinHeight(dp(48));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(20), 0, dp(20), 0);
            // No saved position is used for private media; resumeFor's -1 becomes 0, the start.
            long resume = privateSource ? 0 : Math.max(0, resumeFor(key));
            row.setOnClickListener(new QueueRowClickListener(this, d, p, resume, item, i, name, snapshot, count));
            list.addView(row);
        }
        d.show();
    }

    /** A queue row tapped: plays it if the queue is still the one shown. */
    static void playQueueRow(PlayerActivity a, AlertDialog d, ExoPlayer p, long resume,
            MediaItem item, int index, String name, List snapshot, int count, View v) {
        // The dialog closes first, whatever happens next.
        d.dismiss();
        // Same engine, same count and an index within it.
        boolean same = a.player == p && p.getMediaItemCount() == count && index < count;
        // Items are compared by identity, so any replaced item counts as a change even with the
        // same count.
        for (int k = 0; same && k < count; k++) same = p.getMediaItemAt(k) == snapshot.get(k);
        // A changed queue plays nothing; the user reopens it for a fresh list.
        if (!same || snapshot.get(index) != item) { a.flash("Queue changed. Open it again."); return; }
        if (index == p.getCurrentMediaItemIndex()) { a.flash("Already playing"); return; }
        // Jumps to the row's item at its saved position.
        p.seekTo(index, resume);
        Pl451.play(p);
        a.flash(UiText.t("Playing ") + name);
    }

    /** More tools, reached from the quick panel. */
    void moreDlg() {
        if (player == null) return;
        // Labels and actions are built as parallel lists; the tapped index picks the action at the
        // same place.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        // Bookmarks, playlists, favourites and download are only offered for non-private media.
        if (!privateSource) {
            labels.add("Bookmarks"); actions.add(() -> { if (ui6 != null) ui6.bookmarksDlg(); });
        }
        labels.add("A-B repeat"); actions.add(() -> { if (ui6 != null) ui6.abStep(); });
        labels.add("Sleep timer"); actions.add(this::sleepDlg);
        labels.add("Audio boost"); actions.add(this::boostDlg);
        labels.add("Sound output"); actions.add(this::soundDlg);
        if (!audioMode) { labels.add("Subtitles"); actions.add(() -> PlayerTrackSheet.show(this, PlayerTrackSheet.TAB_SUBTITLE)); }
        if (!privateSource) {
            labels.add("Add to playlist"); actions.add(this::addToPlaylist);
            // The favourite label reflects the state at opening; the action toggles and reports
            // the new state.
            labels.add(Pl450Ui.isFavorite(sp, curKey) ? "Remove favorite" : "Favorite");
            actions.add(() -> flash(Pl450Ui.toggleFavorite(sp, curKey) ? "Added to favorites" : "Removed from favorites"));
        }
        // Download needs a source token and a web address.
        if (!privateSource && !mediaSourceToken.isEmpty() && curKey.startsWith("http")) {
            labels.add("Download"); actions.add(this::downloadSource);
        }
        labels.add("Player settings"); actions.add(this::playerSettings);
        ab().setTitle(UiText.t("More"))
                .setItems(UiText.t(labels.toArray(new String[0])), (d, w) -> actions.get(w).run())
                .setNegativeButton(UiText.t("Close"), null).show();
    }

    /**
     * Parallel arrays: each key pairs with the name at the same index.
     */
    static final String[] GESTURE_KEYS = {"gDouble", "gSeek", "gBri", "gVol", "gLong", "plResume", "plBg", "plAutoPip"};
    /**
     * Every setting defaults to on except the picture-in-picture on Home, which playerSettings and
     * onUserLeaveHint both default to off.
     */
    static final String[] GESTURE_NAMES = {"Double-tap to seek and pause", "Swipe to seek",
            "Swipe left half for brightness", "Swipe right half for volume", "Hold to play faster",
            "Resume where I left off", "Keep playing in background", "Picture in picture on Home"};

    /**
     * The action MainActivity receives with the token, address and title.
     */
    static final String DOWNLOAD_ACTION = "com.privonex.ucturbo.PLAYER_DOWNLOAD";

    /**
     * Hands the web source back to the browser, whose page it came from, to be downloaded there;
     * playback goes on in the background when allowed.
     */
    void downloadSource() {
        // Needs a token; private media never leaves this way.
        if (privateSource || mediaSourceToken.isEmpty()) return;
        saveHist();
        // Playback either moves to the background or pauses before the browser takes over.
        if (player != null && player.isPlaying()) {
            if (mayPlayOn(true)) { hold(); startPlayService(); } else player.pause();
        }
        // The intent is marked through PlayerGate447 before it is sent.
        startActivity(PlayerGate447.mark(new Intent(this, MainActivity.class)).setAction(DOWNLOAD_ACTION)
                .putExtra("mediaSourceToken", mediaSourceToken).putExtra("url", curKey).putExtra("title", curName));
    }

    /** Playback and gestures. */
    void playerSettings() {
        boolean[] on = new boolean[GESTURE_KEYS.length];
        // Only plAutoPip defaults to off here.
        for (int i = 0; i < on.length; i++) on[i] = sp.getBoolean(GESTURE_KEYS[i], !"plAutoPip".equals(GESTURE_KEYS[i]));
        ab().setTitle(UiText.t("Playback and gestures"))
                .setMultiChoiceItems(UiText.t(GESTURE_NAMES), on, (d, i, c) -> on[i] = c)
                .setPositiveButton(UiText.t("Save"), (d, w) -> {
                    SharedPreferences.Editor e = sp.edit();
                    // Save writes every switch in one apply; Cancel discards the array.
                    for (int i = 0; i < on.length; i++) e.putBoolean(GESTURE_KEYS[i], on[i]);
                    e.apply();
                    flash("Saved");
                })
                .setNeutralButton(UiText.f("Seek step (%d s)", step()), (d, w) -> stepDlg())
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    void stepDlg() {
        int[] steps = {5, 10, 15, 30};
        String[] labels = {"5 s", "10 s", "15 s", "30 s"};
        // 10 s is pre-selected when the saved step is not one of the four.
        int checked = 1;
        for (int i = 0; i < steps.length; i++) if (steps[i] == step()) checked = i;
        ab().setTitle(UiText.t("Seek step")).setSingleChoiceItems(labels, checked, (d, w) -> {
            // The choice is stored and the dialog closes at once.
            sp.edit().putInt("plStep", steps[w]).apply();
            d.dismiss();
        }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** Opens the tool the library drawer asked for. */
    void openTool(String tool) {
        // A tool asked for after the engine is gone, or while finishing, is ignored.
        if (player == null || isFinishing()) return;
        if ("Equalizer".equals(tool)) equalizerDlg();
        else if ("Sleep timer".equals(tool)) sleepDlg();
        else if ("Playback and gestures".equals(tool)) playerSettings();
    }

    /** Off, a number of minutes, or the end of the current media. */
    void sleepDlg() {
        // Remaining time of a running timer, in milliseconds.
        long left = PlayerSleepTimer.remaining(SystemClock.elapsedRealtime());
        // A running timer opens on its minutes rounded up (61 s shows as 2 min); otherwise the
        // last used value, 30 by default.
        int[] minutes = {left > 0 ? (int) ((left + 59_999) / 60_000) : sp.getInt("plSleepMin", 30)};
        // One-element arrays let the listeners below change these values.
        boolean[] endOfMedia = {PlayerSleepTimer.endOfMedia};
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        TextView value = tv("", 16, PopupGlass.text(this));
        value.setGravity(Gravity.CENTER);
        box.addView(value);
        SeekBar bar = new SeekBar(this);
        // The bar runs from 0 to 180 minutes; 0 means off.
        bar.setMax(180);
        bar.setProgress(minutes[0]);
        bar.setContentDescription(UiText.t("Sleep timer minutes"));
        box.addView(bar, new LinearLayout.LayoutParams(-1, dp(48)));
        Runnable show = () -> value.setText(endOfMedia[0] ? UiText.t("At the end of this media")
                : minutes[0] == 0 ? UiText.t("Off") : UiText.f("%d min", minutes[0]));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Programmatic changes from the step buttons are skipped here; those buttons call
                // show themselves.
                if (!fromUser) return;
                minutes[0] = p;
                // Moving the bar leaves end-of-media mode.
                endOfMedia[0] = false;
                show.run();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        LinearLayout steps = new LinearLayout(this);
        steps.setGravity(Gravity.CENTER);
        // Three step buttons: five minutes down, five up and fifteen up.
        for (int delta : new int[]{-5, 5, 15}) {
            Runnable change = new SleepStepRunnable(minutes, delta, endOfMedia, bar, show);
            TextView b = tv((delta > 0 ? "+" : "") + delta, 15, PopupGlass.text(this));
            b.setGravity(Gravity.CENTER);
            b.setMinWidth(dp(56));
            b.setMinHeight(dp(48));
            b.setContentDescription(UiText.f("%d minutes", delta));
            b.setOnClickListener(v -> change.run());
            steps.addView(b);
        }
        TextView end = tv("End of media", 15, PopupGlass.text(this));
        end.setGravity(Gravity.CENTER);
        end.setMinHeight(dp(48));
        end.setPadding(dp(12), 0, dp(12), 0);
        // End of media toggles independently of the minute value.
        end.setOnClickListener(v -> { endOfMedia[0] = !endOfMedia[0]; show.run(); });
        steps.addView(end);
        box.addView(steps);
        show.run();
        ab().setTitle(UiText.t("Sleep timer")).setView(box)
                .setPositiveButton(UiText.t("Start"), (d, w) -> {
                    // End of media takes precedence over any minute count.
                    if (endOfMedia[0]) { PlayerSleepTimer.atEndOfMedia(); flash("Pauses at the end of this media"); }
                    else if (minutes[0] > 0) {
                        PlayerSleepTimer.start(SystemClock.elapsedRealtime(), minutes[0]);
                        // The chosen minutes become the default for the next time.
                        sp.edit().putInt("plSleepMin", minutes[0]).apply();
                        flash(UiText.f("Pauses in %d min", minutes[0]));
                    } else { PlayerSleepTimer.clear(); flash("Sleep timer off"); }
                })
                .setNeutralButton(UiText.t("Turn off"), (d, w) -> { PlayerSleepTimer.clear(); flash("Sleep timer off"); })
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** A step button of the sleep dialog: moves the minutes, within the bar, and leaves end-of-media. */
    static void stepSleepMinutes(int[] minutes, int delta, boolean[] endOfMedia, SeekBar bar, Runnable show) {
        // Clamped to the bar: 178 plus 15 gives 180, and 3 minus 5 gives 0.
        minutes[0] = Math.max(0, Math.min(bar.getMax(), minutes[0] + delta));
        endOfMedia[0] = false;
        // setProgress is not a user change, so the bar's listener ignores it.
        bar.setProgress(minutes[0]);
        show.run();
    }

    /** Loudness boost, 0 to 15 dB, on the engine's audio session. PRE and the installed panel exclude it. */
    void boostDlg() {
        if (player == null) return;
        // The session at opening is passed to applyBoost, which refuses if the engine's session
        // has changed meanwhile.
        int session = player.getAudioSessionId();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        TextView value = tv("", 16, PopupGlass.text(this));
        value.setGravity(Gravity.CENTER);
        box.addView(value);
        SeekBar bar = new SeekBar(this);
        // 0 to 15 dB in whole steps.
        bar.setMax(15);
        // The dialog opens on the current boost.
        bar.setProgress(boostDb);
        box.addView(bar, new LinearLayout.LayoutParams(-1, dp(48)));
        box.addView(tv("High boost can distort sound. Keep headphone volume low.", 13, PopupGlass.muted(this)));
        Runnable show = () -> value.setText(bar.getProgress() == 0 ? UiText.t("Off") : "+" + bar.getProgress() + " dB");
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) { show.run(); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        show.run();
        ab().setTitle(UiText.t("Audio boost")).setView(box)
                .setPositiveButton(UiText.t("Apply"), (d, w) -> flash(applyBoost(session, bar.getProgress())))
                .setNeutralButton(UiText.t("Off"), (d, w) -> flash(applyBoost(session, 0)))
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** Sets the boost and says what happened. */
    String applyBoost(int session, int db) {
        // A changed session or a missing engine applies nothing.
        if (player == null || player.getAudioSessionId() != session) return "Audio changed. Try again.";
        // When the installed panel is in charge of this session, no boost is applied.
        if (db > 0 && optionalEffects.state.current(player, session) && optionalEffects.state.external)
            return "Installed panel is in charge. In-app effects are bypassed.";
        // PRE and the boost do not run together; turning the boost off is still allowed.
        if (db > 0 && PlayerEqualizerUi.preEnabled(optionalEffects)) return "Turn PRE off before Audio boost";
        try {
            if (db == 0) {
                // Off disables the enhancer but keeps it for reuse.
                if (boost != null) boost.setEnabled(false);
                boostDb = 0;
                return "Audio boost off";
            }
            // A new enhancer is built when there is none, or the session or engine differs; the
            // old one is released first.
            if (boost == null || boostSession != session || boostOwner != player) {
                if (boost != null) Boost453.release(boost);
                boost = new LoudnessEnhancer(session);
                boostSession = session;
                boostOwner = player;
            }
            // LoudnessEnhancer takes millibels: 6 dB becomes 600.
            boost.setTargetGain(db * 100);
            boost.setEnabled(true);
            boostDb = db;
            return UiText.t("Audio boost +") + db + " dB";
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            // The failed enhancer is dropped and the boost recorded as off.
            boost = null;
            boostDb = 0;
            return "Audio boost is not available on this device";
        }
    }

    /** Where the sound goes now, with the ways to change it. */
    void soundDlg() {
        StringBuilder b = new StringBuilder();
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The device list needs API 23.
        if (am != null && Build.VERSION.SDK_INT >= 23) {
            for (AudioDeviceInfo dev : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                CharSequence n = dev.getProductName();
                // Only speaker, wired and A2DP outputs are listed; every other type is skipped.
                String kind = dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? "Speaker"
                        : dev.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || dev.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ? "Wired headphones"
                        : dev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ? "Bluetooth" : null;
                if (kind == null) continue;
                b.append("\u2022 ").append(UiText.t(kind));
                if (n != null && n.length() > 0) b.append(" (").append(n).append(')');
                b.append('\n');
            }
        }
        // When none of those is found, a generic line is shown instead of an empty message.
        if (b.length() == 0) b.append(UiText.t("The phone picks the output."));
        ab().setTitle(UiText.t("Sound output")).setMessage(b.toString().trim())
                .setPositiveButton(UiText.t("Audio boost"), (d, w) -> boostDlg())
                .setNeutralButton(UiText.t("Bluetooth"), (d, w) -> {
                    // Settings may be missing on some devices; that case is reported.
                    try { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); }
                    catch (RuntimeException e) { flash("Bluetooth settings are not available"); }
                })
                .setNegativeButton(UiText.t("Close"), null).show();
    }

    // ---- library, playlists ----

    /** A library row tapped in the player: it plays now, alone. */
    void playLibraryItem(Uri uri, String name) {
        // Private screens do not play library rows.
        if (privateSource || uri == null) return;
        saveHist();
        library.collapse();
        // The intent is rebuilt for the new single-item queue, so anything reading getIntent later
        // sees it.
        Intent again = PlayerGate447.mark(new Intent(this, PlayerActivity.class))
                .putExtra("uris", new String[]{uri.toString()}).putExtra("names", new String[]{name})
                .putExtra("index", 0).putExtra("playOrigin", playOrigin)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The screen's arrays follow the engine, so itemChanged's names lookup matches.
        uris = new String[]{uri.toString()};
        names = new String[]{name};
        startIdx = 0;
        setIntent(again);
        if (player == null) return;
        // The engine's whole queue is replaced by this one item, starting at 0.
        player.setMediaItems(Collections.singletonList(new MediaItem.Builder().setUri(uri)
                .setMediaMetadata(MediaLibrary.metadataFor(uri.toString(), name)).build()), 0, 0L);
        // A held engine's stored queue is updated by holding again.
        if (held == player) hold();
        Pl451.play(player);
    }

    /** Adds the current local media to a saved playlist, or to a new one. */
    void addToPlaylist() {
        // No playlists for private media.
        if (privateSource) { flash("Playlists are off for private media"); return; }
        // Only content and file addresses are accepted; web media is refused.
        if (!curKey.startsWith("content:") && !curKey.startsWith("file:")) {
            flash("Only local media can go in playlists");
            return;
        }
        PlayHist hist = new PlayHist(this);
        JSONArray lists = hist.playlists();
        // One label per saved list plus a last entry that creates a new one.
        String[] labels = new String[lists.length() + 1];
        for (int i = 0; i < lists.length(); i++) {
            JSONObject o = lists.optJSONObject(i);
            // A list without a name shows a generic label.
            labels[i] = o == null ? "Playlist" : o.optString("name", "Playlist");
        }
        labels[labels.length - 1] = UiText.t("+ New playlist");
        ab().setTitle(UiText.t("Add to playlist")).setItems(labels, (d, w) -> {
            // The last label opens the name prompt; any other index is an existing list.
            if (w == labels.length - 1) {
                android.widget.EditText input = new android.widget.EditText(this);
                input.setSingleLine(true);
                input.setHint(UiText.t("Playlist name"));
                ab().setTitle(UiText.t("New playlist")).setView(input)
                        .setPositiveButton(UiText.t("Create"), (d2, w2) -> {
                            String n = input.getText().toString().trim();
                            // An empty name becomes the generic name.
                            flash(addTo(hist, -1, n.isEmpty() ? UiText.t("Playlist") : n));
                        })
                        .setNegativeButton(UiText.t("Cancel"), null).show();
            } else flash(addTo(hist, w, null));
        }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** Adds the current item to playlist index (or a new one named newName); says what happened. */
    String addTo(PlayHist hist, int index, String newName) {
        try {
            JSONArray lists = hist.playlists();
            JSONObject list;
            // A negative index appends a new list with this name.
            if (index < 0) {
                list = new JSONObject().put("name", newName).put("items", new JSONArray());
                lists.put(list);
            } else list = lists.getJSONObject(index);
            JSONArray items = list.optJSONArray("items");
            // A list without an items array gets one.
            if (items == null) list.put("items", items = new JSONArray());
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                // The same address in a list is not added twice.
                if (it != null && curKey.equals(it.optString("uri"))) return "Already in this playlist";
            }
            items.put(new JSONObject().put("uri", curKey).put("name", curName));
            // Written back only after the item has been added.
            hist.savePlaylists(lists);
            return UiText.t("Added to ") + list.optString("name");
        } catch (Exception e) {
            // Any failure, including a bad index, is reported without changing the saved lists.
            return "Could not save the playlist";
        }
    }

    // ---- subtitles ----

    /** Subtitle options: size, timing and the text encoding of a loaded file. */
    void subDlg() {
        String[] options = {"Text size", "Timing (delay)", "Text encoding", "Remove external subtitle"};
        ab().setTitle(UiText.t("Subtitle options")).setItems(UiText.t(options), (d, w) -> {
            if (w == 0) {
                int[] sizes = {14, 16, 18, 22, 26, 32};
                String[] labels = new String[sizes.length];
                // 18 sp is pre-selected when the saved size is not in the list.
                int checked = 2;
                for (int i = 0; i < sizes.length; i++) {
                    labels[i] = sizes[i] + " sp";
                    if (sizes[i] == sp.getInt("plSubSize", 18)) checked = i;
                }
                ab().setTitle(UiText.t("Text size")).setSingleChoiceItems(labels, checked, (d2, i) -> {
                    sp.edit().putInt("plSubSize", sizes[i]).apply();
                    // The change shows on the subtitle line at once.
                    sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizes[i]);
                    d2.dismiss();
                }).setNegativeButton(UiText.t("Cancel"), null).show();
            } else if (w == 1) {
                // The delay is read once, when this dialog opens.
                int[] delay = {sp.getInt("plSubDelay", 0)};
                ab().setTitle(UiText.t("Subtitle timing"))
                        .setMessage(UiText.f("Subtitles show %d ms late. Earlier or later by half a second:", delay[0]))
                        .setPositiveButton(UiText.t("Later"), (d2, i) -> { sp.edit().putInt("plSubDelay", delay[0] + 500).apply(); flash(UiText.f("Delay %d ms", delay[0] + 500)); })
                        .setNeutralButton(UiText.t("Earlier"), (d2, i) -> { sp.edit().putInt("plSubDelay", delay[0] - 500).apply(); flash(UiText.f("Delay %d ms", delay[0] - 500)); })
                        .setNegativeButton(UiText.t("Reset"), (d2, i) -> { sp.edit().putInt("plSubDelay", 0).apply(); flash("Delay 0 ms"); })
                        .show();
            } else if (w == 2) {
                // Changing the encoding needs a loaded file's bytes.
                if (extBytes == null) { flash("Load a subtitle file first"); return; }
                String[] sets = {"UTF-8", "windows-1252", "ISO-8859-1", "UTF-16"};
                ab().setTitle(UiText.t("Text encoding")).setItems(sets, (d2, i) -> {
                    // The kept bytes are decoded again with the chosen charset, replacing the
                    // cues.
                    decodeSubs(sets[i]);
                    flash(UiText.f("%d subtitle lines", ext.size()));
                }).setNegativeButton(UiText.t("Cancel"), null).show();
            } else {
                Pl450Ui.clearExternalSubs(this);
                flash("External subtitle removed");
            }
        }).setNegativeButton(UiText.t("Close"), null).show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the subtitle file picker's result, request 91, with data, is handled here.
        if (request != 91 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The stream is closed by try-with-resources on every path.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                // Files over 4 MiB are refused before the rest is read.
                if (out.size() + n > 4 * 1024 * 1024) throw new IOException("too large");
                out.write(buf, 0, n);
            }
            // Any earlier external subtitle is cleared before the new bytes are stored.
            Pl450Ui.clearExternalSubs(this);
            extBytes = out.toByteArray();
            // UTF-8 first; the options dialog can pick another encoding later.
            decodeSubs("UTF-8");
            flash(ext.isEmpty() ? "No subtitle lines found in this file" : UiText.f("%d subtitle lines loaded", ext.size()));
        } catch (IOException | RuntimeException e) {
            flash("Could not read this subtitle file");
        }
    }

    /**
     * Does nothing without loaded bytes.
     */
    void decodeSubs(String charset) {
        if (extBytes == null) return;
        extRaw = new String(extBytes, Charset.forName(charset));
        // A leading byte-order mark is dropped so it does not end up in the first cue.
        if (extRaw.startsWith("\uFEFF")) extRaw = extRaw.substring(1);
        ext = parseSubs(extRaw);
    }

    /**
     * Optional hours, then minutes and seconds, a comma or a dot, and one to three fraction
     * digits; groups 1 to 4 are the start and 5 to 8 the end.
     */
    private static final Pattern SRT_TIME = Pattern.compile(
            "(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{1,3})\\s*-->\\s*(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{1,3})");

    /** SRT and WebVTT blocks, or ASS/SSA Dialogue lines, as cues in time order. */
    static ArrayList<Cue> parseSubs(String raw) {
        ArrayList<Cue> out = new ArrayList<>();
        if (raw == null) return out;
        // Windows and old Mac line endings become plain newlines before splitting.
        String text = raw.replace("\r\n", "\n").replace('\r', '\n');
        // An [Events] section marks an ASS or SSA file; anything else is read as SRT or WebVTT.
        if (text.contains("[Events]")) {
            for (String line : text.split("\n")) {
                if (!line.startsWith("Dialogue:")) continue;
                // The limit of 10 keeps commas inside the text, which is the last field.
                String[] f = line.substring(9).split(",", 10);
                if (f.length < 10) continue;
                // Fields 1 and 2 are the start and end; a malformed time gives -1 and the line is
                // skipped.
                long s = assTime(f[1]), e = assTime(f[2]);
                // Override tags in braces are removed, and both line-break codes become newlines.
                String t = f[9].replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n").replace("\\n", "\n").trim();
                if (s >= 0 && e > s && !t.isEmpty()) out.add(new Cue(s, e, t));
            }
        } else {
            // SRT and WebVTT blocks are separated by blank lines, including lines of only spaces.
            for (String block : text.split("\n\\s*\n")) {
                Matcher m = SRT_TIME.matcher(block);
                if (!m.find()) continue;
                long s = time(m, 1), e = time(m, 5);
                // The rest of the timing line (WebVTT cue settings, for example) is dropped, then
                // any markup tags.
                String t = block.substring(m.end()).replaceFirst("^[^\n]*\n?", "")
                        .replaceAll("<[^>]*>", "").trim();
                // A block without text or with an end not after its start is skipped.
                if (e > s && !t.isEmpty()) out.add(new Cue(s, e, t));
            }
        }
        // Sorted by start, so showCue's first match is the earliest cue.
        Collections.sort(out, (a, b) -> Long.compare(a.start, b.start));
        return out;
    }

    static long time(Matcher m, int g) {
        // A missing hour group counts as 0.
        long hours = m.group(g) == null ? 0 : Long.parseLong(m.group(g));
        // The fraction is padded to three digits: "4" becomes "400" ms and "05" becomes "050".
        String frac = (m.group(g + 3) + "00").substring(0, 3);
        // "01:02:03,4" gives (1 hour, 2 min, 3 s) 3723 s, so 3723400 ms.
        return ((hours * 60 + Long.parseLong(m.group(g + 1))) * 60 + Long.parseLong(m.group(g + 2))) * 1000
                + Long.parseLong(frac);
    }

    /** "0:01:02.50" as milliseconds, -1 when malformed. */
    static long assTime(String s) {
        // The pattern is compiled on each call.
        Matcher m = Pattern.compile("\\s*(\\d+):(\\d{2}):(\\d{2})[.](\\d{1,3})\\s*").matcher(s);
        if (!m.matches()) return -1;
        // "0:01:02.50" has fraction "50", padded to "500", giving 62500 ms.
        String frac = (m.group(4) + "00").substring(0, 3);
        return ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000
                + Long.parseLong(frac);
    }

    /** A track's label: its language, else its codec, else its number; audio adds its channels. */
    String lang(Format f, int index) {
        // Without a MIME type, a channel count marks the track as audio.
        boolean audio = f.sampleMimeType != null ? f.sampleMimeType.startsWith("audio/") : f.channelCount > 0;
        // The codec string is preferred to the MIME type for the label.
        return PlayerTrackLabel.label(f.codecs != null ? f.codecs : f.sampleMimeType, f.language, index, f.channelCount, audio);
    }

    // ---- leaving, background playback ----

    /** Playback may go on unseen: the setting allows it, and the source is normal. */
    boolean mayPlayOn(boolean surfaceAllows) {
        // Passes the setting (on by default), the surface, whether an engine exists, whether
        // destroyed and privacy; the last argument is fixed false here.
        return PlayerBackContract.backgroundHandoff(sp.getBoolean("plBg", true), surfaceAllows,
                player != null, isDestroyed(), privateSource, false);
    }

    void startPlayService() {
        Intent i = new Intent(this, PlayService.class);
        try {
            // From API 26 a service started in the background must be a foreground service.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i);
            else startService(i);
        } catch (RuntimeException e) {
            // A refused start is recorded; playback itself is not stopped here.
            recordError("player-service", e);
        }
    }

    @Override public void onBackPressed() {
        // Back closes the innermost thing first: track sheet, library sheet, history sheet, then
        // the lock hint.
        if (trackSheetOverlay != null) { PlayerTrackSheet.dismiss(this); return; }
        if (library != null && audioMode && (library.backOut() || library.collapse())) return;
        if (history != null && history.collapse()) return;
        // While locked, back only shows the unlock button.
        if (locked) { showUnlock(); return; }
        saveHist();
        if (player != null && player.isPlaying()) {
            // Playing media either moves to the background with the engine held, or pauses.
            if (mayPlayOn(true)) {
                hold();
                startPlayService();
            } else player.pause();
        }
        // Only the task's root returns to the main screen, and only when the origin asks for it
        // and the media is not private.
        if (isTaskRoot() && PlayerBackContract.returnToLibrary(playOrigin) && !privateSource)
            startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Auto picture-in-picture needs video playing and the setting on (off by default).
        if (!inPip && !audioMode && player != null && player.isPlaying() && sp.getBoolean("plAutoPip", false)) pip();
    }

    @Override protected void onResume() {
        super.onResume();
        // Set again on each resume, since another player screen may have taken it in between.
        front = this;
        RabexToast.attach(this);
        kick();
    }

    @Override protected void onPause() {
        RabexToast.detach(this);
        // Saves on every pause, so a screen left any way keeps its position.
        saveHist();
        super.onPause();
    }

    @Override protected void onStop() {
        super.onStop();
        // Rotation and finishing are left to onDestroy.
        if (player == null || isChangingConfigurations() || isFinishing()) return;
        if (!player.isPlaying()) return;
        // A playing engine either goes on with the service or pauses when the screen is no longer
        // visible.
        if (mayPlayOn(true)) startPlayService();
        else player.pause();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents that did not pass through PlayerGate447 are ignored and the current playback
        // stays.
        if (!PlayerGate447.internal(intent)) return;
        setIntent(intent);
        // Pl451.pickHeld is given the new intent, as on reattachment.
        Pl451.pickHeld(this, intent);
        kick();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // onCreate reads this back to set PlayerGate447.restored.
        PlayerGate447.save(this, state);
    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Posted so fit sees the new size after relayout.
        if (vbox != null) vbox.post(this::fit);
    }

    /**
     * A held engine that still plays stays alive (its boost is parked for the next screen); any
     * other engine is saved to history and released.
     */
    @Override protected void onDestroy() {
        // Cleared only if still this screen, so a newer front screen is kept.
        if (front == this) front = null;
        // No timer of this screen runs after this point.
        h.removeCallbacksAndMessages(null);
        progressActive = false;
        if (titleAnim != null) titleAnim.cancel();
        if (library != null) library.close();
        // A copy is iterated so dismiss callbacks cannot change the list being walked.
        for (Dialog d : new ArrayList<>(privateDialogs)) try { d.dismiss(); } catch (RuntimeException ignored) {}
        privateDialogs.clear();
        ExoPlayer p = player;
        if (p != null) {
            p.removeListener(this);
            // The surface is detached so a surviving engine does not render into a dead view.
            p.clearVideoSurfaceView(sv);
            // Only a held, non-private engine that is still playing survives; Boost453.keep
            // decides whether the boost goes with it, else the boost is released.
            if (held == p && !heldPrivate && p.isPlaying()) {
                if (!Boost453.keep(boost, p, held, boostSession, boostDb) && boost != null) Boost453.release(boost);
            } else {
                // Any other engine is saved, its boost released and held state cleared if it was
                // held, then forgotten and released.
                saveHist();
                if (boost != null) Boost453.release(boost);
                if (held == p) clearHeld();
                forgetEngine(p);
                p.release();
                // With no engine left playing, the service is stopped if it was started.
                PlayService.stopIfStarted439(this);
            }
            player = null;
        }
        // The reference is dropped either way; a kept boost now belongs to Boost453.
        boost = null;
        // Private crash handling ends only after the engine is handled.
        if (privateSource) Crash.endPrivatePlayback(this);
        super.onDestroy();
    }
}
