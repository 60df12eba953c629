/*
 * Drives the player end to end under Robolectric, starting it from the app's media library, from
 * another app's view intent or from a live download. A fake media-store provider supplies two
 * videos and two songs, and static helpers tap views, pick dialog items, drag the position bar and
 * advance the main looper, with until also giving worker threads real time to run. Each test walks
 * a user's path and then checks the engine, the saved preferences, or the next activity or service
 * the app started. Shadows of the audio-effect classes let the equalizer, bass and virtualizer be
 * switched on under the test runner. PlayerRulesTest reuses the player and view helpers.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The player's jobs, from the app's start or the player's own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** The phone's media store as the library reads it: two videos in Camera, two songs in Music. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /** Rows by column name: id, display name, duration, artist or bucket, path or bucket id, size. */
        static final Object[][] VIDEOS = {{1L, "Beach_day.mp4", 120_000L, "Camera", "11", 50_000L},
                {2L, "Party.mp4", 60_000L, "Camera", "11", 30_000L}};
        static final Object[][] SONGS = {{3L, "Morning.mp3", 200_000L, "Ana", "Music/", 40_000L},
                {4L, "Evening.mp3", 180_000L, "Ana", "Music/", 40_000L}};

        /**
         * Builds a cursor with exactly the requested columns, each looked up in a fixed name list
         * where audio rows use artist and relative path and video rows use bucket name and bucket
         * id.
         */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            boolean audio = uri.getPath().contains("/audio/");
            java.util.List<String> names = java.util.Arrays.asList("_id", "_display_name", "duration",
                    audio ? "artist" : "bucket_display_name", audio ? "relative_path" : "bucket_id", "_size");
            // Audio paths get the songs, video paths the videos, and any other path an empty
            // cursor.
            for (Object[] row : audio ? SONGS : uri.getPath().contains("/video/") ? VIDEOS : new Object[0][]) {
                Object[] out = new Object[cols.length];
                // A column not in the name list is null: asking a video URI for _display_name and
                // title gives Party.mp4 and null for the second row.
                for (int i = 0; i < cols.length; i++) out[i] = names.indexOf(cols[i]) < 0 ? null : row[names.indexOf(cols[i])];
                c.addRow(out);
            }
            return c;
        }

        /** Each file has its listed size; the two songs hold the same bytes. */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The last path segment is the row id: 1 and 2 pick the videos, 3 and 4 the songs, so
            // id 4 reads SONGS[1].
            int id = Integer.parseInt(uri.getLastPathSegment());
            Object[] row = id <= 2 ? VIDEOS[id - 1] : SONGS[id - 3];
            // The byte count is column 5 of the row; videos are filled with their own id and songs
            // with 3, and the file is rewritten on each open.
            return ParcelFileDescriptor.open(file("media-" + id + ".bin", (int) (long) (Long) row[5], id <= 2 ? id : 3),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return uri.getPath().contains("/audio/") ? "audio/mpeg" : "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static File file(String name, int n) { return file(name, n, 0); }

    /** A file of n bytes, each fill, in the test's cache. */
    static File file(String name, int n, int fill) {
        // Files land in the external cache directory, the same place the view-intent tests point
        // to.
        File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            byte[] b = new byte[n];
            java.util.Arrays.fill(b, (byte) fill);
            o.write(b);
        } catch (java.io.IOException e) {
            // A write failure fails the test at once.
            throw new AssertionError(e);
        }
        return f;
    }

    /** The app with the phone's media store and media access granted, past its intro. */
    static MainActivity startWithMedia() {
        return startWithMedia(null);
    }

    /** The same, started as a returning user through a controller the test keeps (lifecycle steps). */
    static MainActivity startWithMedia(org.robolectric.android.controller.ActivityController<MainActivity>[] keep) {
        // Registers the fake provider under the media store authority and grants both media-read
        // permissions so the library can query it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_AUDIO);
        // Without a keeper StartTest.start does the whole start; with one, the intro flags are
        // stored first.
        if (keep == null) return StartTest.start();
        // commit writes synchronously, so the activity built next already reads the user as
        // onboarded.
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", android.content.Context.MODE_PRIVATE).edit()
                .putBoolean("onboarded", true).putBoolean("welcomed", true).putBoolean(IntroOnce440.KEY, true).commit();
        // setup runs create, start and resume; the controller stays in keep[0] so the test can
        // drive later lifecycle steps.
        keep[0] = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return keep[0].get();
    }

    /** Taps the view or its nearest clickable parent (a row whose label was found). */
    static void tap(View v) {
        assertNotNull(v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static View in(Dialog d, String label) { return StartTest.find(d.getWindow().getDecorView(), label); }

    /** Picks the list item of the latest dialog whose text is label. */
    static void pick(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Items match by their String.valueOf text, which must equal label exactly; the looper is
        // idled so the click's effects run before returning.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no item " + label);
    }

    /**
     * Clicks the given button of the latest dialog and lets its handler run.
     */
    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper and the app's worker threads run until done holds. */
    static void until(String what, BooleanSupplier done) {
        // Gives up after 20 s of wall time; each turn runs 5 ms of main-looper work and sleeps 5
        // ms so background threads can progress.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); ) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Starts the activity the app just asked for, and lets its engine load. */
    static PlayerActivity player(Intent intent) {
        // setup runs create through resume; a player that refused its intent has no engine and is
        // returned without waiting.
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Waits until the engine leaves buffering, whether ready, ended or idle.
        if (p.player != null) until("the engine", () -> p.player.getPlaybackState() != Player.STATE_BUFFERING);
        return p;
    }

    /** The user drags the position bar to a fraction of its width. */
    static void drag(SeekBar bar, float fraction) {
        // The touch x lies inside the padding: on a 200-px bar with 10 px each side, 0.5 gives 10
        // + 0.5 × 180 = 100.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same spot, 50 ms apart, make a tap on the track at that point.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A finger down and up in place on the view. */
    static void press(View v) {
        long t = SystemClock.uptimeMillis();
        // The point (5, 5) falls inside any view at least that large.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Moves the main looper's clock forward by ms and runs what falls due, so timers and A-B loops
     * progress.
     */
    static void later(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /** My Tools, Media Player, a folder, a row: the player the library opens. */
    static PlayerActivity fromLibrary(MainActivity a, String folder, String row) {
        // Opens My Tools, chooses Media Player, waits for the library to show the folder, then
        // opens it and taps the row; the activity the app then started is built and loaded.
        tap(StartTest.find(a.rabexNav, "My Tools"));
        tap(StartTest.inLatestDialog("Media Player"));
        until("the library", () -> StartTest.inLatestDialog(folder) != null);
        tap(StartTest.inLatestDialog(folder));
        tap(StartTest.inLatestDialog(row));
        return player(shadowOf(a).getNextStartedActivity());
    }

    @Test public void libraryVideoPlaysWithTransportPanelsAndMarks() {
        MainActivity a = startWithMedia();
        PlayerActivity p = fromLibrary(a, "Camera", "Party");
        ExoPlayer x = p.player;
        // The whole Camera folder is queued, with the tapped Party as item 1.
        assertEquals(2, x.getMediaItemCount());
        assertEquals(1, x.getCurrentMediaItemIndex());
        assertEquals("Party", p.title.getText().toString());
        assertTrue(x.isPlaying());

        tap(StartTest.find(p.root, "Pause"));
        assertFalse(x.isPlaying());
        tap(StartTest.find(p.root, "Play"));
        assertTrue(x.isPlaying());
        drag(p.seek, 0.5f);
        // Half of Party's 60 s is 30 000 ms, allowed 600 ms either way.
        assertEquals(30_000, x.getCurrentPosition(), 600);

        tap(StartTest.find(p.root, "Playback speed"));
        tap(StartTest.find(p.root, "1.5x"));
        assertEquals(1.5f, x.getPlaybackParameters().speed, 0.001f);
        // The chosen speed is also stored under plSpeed.
        assertEquals(1.5f, p.sp.getFloat("plSpeed", 1f), 0.001f);

        // A-B repeat from the extended panel: A now, B five seconds of media later, then it loops.
        tap(StartTest.find(p.root, "More controls"));
        tap(in(ShadowDialog.getLatestDialog(), "A-B repeat"));
        // 3 400 ms of clock at 1.5x is 5 100 ms of media, the A-B gap asserted below.
        later(3400);
        tap(in(ShadowDialog.getLatestDialog(), "Set B"));
        long a0 = p.ui6.abA, b0 = p.ui6.abB;
        assertEquals(5100, b0 - a0, 100);
        // Six seconds later the position has passed B and wrapped, so it lies between A and B plus
        // 400 ms of slack.
        later(6000);
        assertTrue(x.getCurrentPosition() >= a0 && x.getCurrentPosition() <= b0 + 400);
        tap(in(ShadowDialog.getLatestDialog(), "Mute"));
        assertEquals(0f, x.getVolume(), 0f);
        tap(in(ShadowDialog.getLatestDialog(), "Night mode"));
        assertTrue(p.sp.getBoolean("pl6Night", false));
        assertEquals(View.VISIBLE, p.ui6.nightLayer.getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // A bookmark from the quick panel, then the aspect ratio.
        tap(StartTest.find(p.root, "Quick settings"));
        tap(in(ShadowDialog.getLatestDialog(), "Bookmark"));
        // The add item's label holds the current position in PlayerMarks.time form, so the test
        // builds it the same way.
        pick(UiText.t("+ Add bookmark at") + " " + PlayerMarks.time(x.getCurrentPosition()));
        // Marks are stored as text under a key built from the current item's key.
        assertEquals(1, PlayerMarks.parse(p.sp.getString(PlayerMarks.key(p.curKey), "")).length);
        tap(StartTest.find(p.root, "Aspect ratio"));
        pick("Zoom");
        // Zoom is aspect mode 2, both live and saved under plAspect.
        assertEquals(2, p.aspect);
        assertEquals(2, p.sp.getInt("plAspect", 0));
    }

    /** Another app's VIEW intent for a file, as Android hands it to the player. */
    static Intent view(File f, String type) {
        // The explicit class name lets Robolectric build PlayerActivity from this intent; the file
        // URI and type are what another app would send.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), type)
                .setClassName(RuntimeEnvironment.getApplication(), PlayerActivity.class.getName());
    }

    /** The phone grants this app control of its audio effects, as it does for a playing app. */
    @Implements(AudioEffect.class)
    public static class EffectControl extends ShadowAudioEffect {
        @Implementation protected boolean native_hasControl() { return true; }
    }

    /** A five-band equalizer of -15..15 dB, every band at 0 until set. */
    @Implements(Equalizer.class)
    public static class EqControl extends EffectControl {
        /**
         * Answers the equalizer's default-parameter queries by the first int of the key; for one
         * of them the second int indexes the band list, and other ids return empty.
         */
        @Override protected java.util.Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            java.nio.IntBuffer k = key.duplicate().order(ByteOrder.nativeOrder()).asIntBuffer();
            ByteBuffer v = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            int param = k.get(0);
            if (param == 0) v.putShort((short) 5);
            else if (param == 1) v.putShort((short) -1500).putShort((short) 1500);
            else if (param == 2 || param == 7) v.putShort((short) 0);
            else if (param == 3) v.putInt(new int[]{60_000, 230_000, 910_000, 3_600_000, 14_000_000}[k.get(1)]);
            else return java.util.Optional.empty();
            // flip sets the limit at the bytes written and the position at 0, so the reader sees
            // only what was put.
            v.flip();
            return java.util.Optional.of(v);
        }
    }

    /**
     * Both shadows are listed so the equalizer and its parent effect class both report control.
     */
    @Config(shadows = {EffectControl.class, EqControl.class})
    @Test public void tracksSubtitlesSpeedAndSoundEffects() throws Exception {
        // An 8 192-byte file of zeros holds no real tracks, hence the empty audio-track sheet.
        File clip = file("Holiday_clip.mp4", 8192);
        PlayerActivity p = player(view(clip, "video/mp4"));
        // The title drops the extension and turns the underscore into a space.
        assertEquals("Holiday clip", p.curName);
        tap(StartTest.find(p.root, "Audio track"));
        assertNotNull(StartTest.find(p.trackSheetOverlay, "No selectable audio tracks"));
        tap(StartTest.find(p.trackSheetOverlay, "Subtitle"));
        tap(StartTest.find(p.trackSheetOverlay, "Off"));
        // Off for subtitles puts the text track type among the engine's disabled types.
        assertTrue(p.player.getTrackSelectionParameters().disabledTrackTypes.contains(androidx.media3.common.C.TRACK_TYPE_TEXT));

        // A subtitle file from the picker shows its line at its time.
        File srt = new File(clip.getParent(), "clip.srt");
        java.nio.file.Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:04,000\nHello there\n\n2\n00:00:05,000 --> 00:00:06,000\nBye\n".getBytes());
        tap(StartTest.find(p.root, "Subtitles"));
        tap(StartTest.find(p.trackSheetOverlay, "Load subtitle file (SRT / VTT / ASS)"));
        Intent picker = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker's result comes straight back with the SRT's file URI, and both of its cues
        // load.
        shadowOf(p).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));
        assertEquals(2, p.ext.size());
        // 2 s falls inside the first cue, 1 to 4 s, so that line shows after 300 ms of looper
        // time.
        p.player.seekTo(2000);
        later(300);
        assertEquals("Hello there", p.sub.getText().toString());

        tap(StartTest.find(p.root, "Playback speed"));
        tap(StartTest.find(p.trackSheetOverlay, "0.75x"));
        assertEquals(0.75f, p.player.getPlaybackParameters().speed, 0.001f);

        // Bass and virtualizer from the equalizer, then the loudness boost.
        tap(StartTest.find(p.root, "Equalizer"));
        Dialog eq = ShadowDialog.getLatestDialog();
        View band = in(eq, "60 Hz gain in dB");
        long t = SystemClock.uptimeMillis();
        // A touch near the band's start sets band 0 to 1500, the top of the range the shadow
        // reports.
        band.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        band.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 0, 0));
        assertEquals(1500, PlayerAudioEffects.equalizer.getBandLevel((short) 0));
        ((AlertDialog) eq).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pick("Enable equalizer");
        assertTrue(PlayerAudioEffects.equalizer.getEnabled());
        // Bass and virtualizer each open a confirm dialog whose positive button turns the effect
        // on.
        tap(in(eq, "Bass strength. Fixed strength"));
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(PlayerActivity.optionalEffects.bass.getEnabled());
        tap(in(eq, "Virtualizer strength. Fixed strength"));
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(PlayerActivity.optionalEffects.virtualizer.getEnabled());
        eq.dismiss();
        tap(StartTest.find(p.root, "Sound output"));
        // The first positive button leads on to the boost dialog, whose slider is then set to 6.
        button(AlertDialog.BUTTON_POSITIVE);
        ((SeekBar) ShieldTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class)).setProgress(6);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(6, p.boostDb);
        // 6 dB shows as a target gain of 600, the gain being counted in hundredths of a decibel.
        assertEquals(600f, p.boost.getTargetGain(), 0f);
    }

    @Test public void sleepTimerPipButtonsAndBackgroundPlayWithItsNotification() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The shadow package manager reports picture-in-picture support before the player starts.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        PlayerActivity p = fromLibrary(startWithMedia(), "Camera", "Beach day");
        ExoPlayer x = p.player;
        tap(StartTest.find(p.root, "More controls"));
        tap(in(ShadowDialog.getLatestDialog(), "Sleep timer"));
        // Five steps down, then OK; the asserts below show the timer stopped playback between 4
        // min and 5 min 1 s later.
        for (int i = 0; i < 5; i++) tap(in(ShadowDialog.getLatestDialog(), "-5 minutes"));
        button(AlertDialog.BUTTON_POSITIVE);
        later(4 * 60_000);
        assertTrue(x.isPlaying());
        later(61_000);
        assertFalse(x.isPlaying());

        // Picture in picture: the window's buttons pause and skip.
        tap(StartTest.find(p.root, "Play"));
        tap(StartTest.find(p.root, "Picture in picture"));
        assertTrue(p.isInPictureInPictureMode());
        // The mode change is delivered by hand, after which pipButton can find the window's
        // broadcasts.
        p.onPictureInPictureModeChanged(true, p.getResources().getConfiguration());
        // Command 2 toggles play and pause, so playing stops; command 3 moves on to the next
        // video, item 1.
        pipButton(p, 2).send();
        ShadowLooper.idleMainLooper();
        assertFalse(x.isPlaying());
        pipButton(p, 3).send();
        ShadowLooper.idleMainLooper();
        until("the next video", () -> x.getPlaybackState() == Player.STATE_READY);
        assertEquals(1, x.getCurrentMediaItemIndex());
        p.onPictureInPictureModeChanged(false, p.getResources().getConfiguration());

        // Back while playing: the engine plays on in PlayService, whose notification controls it.
        tap(StartTest.find(p.root, "Play"));
        // Back while playing finishes the activity and starts the playback service.
        p.onBackPressed();
        assertTrue(p.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PlayService.class.getName(), start.getComponent().getClassName());
        // create then startCommand hands the service its start intent; the engine is shared
        // through PlayerActivity.held.
        PlayService service = Robolectric.buildService(PlayService.class, start).create().startCommand(0, 1).get();
        assertEquals(x, PlayerActivity.held);
        android.app.Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification follows the current item, Party.mp4 after the skip, and its action 1
        // toggles play and pause.
        assertEquals("Party.mp4", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Pause", n.actions[1].title.toString());
        n.actions[1].actionIntent.send();
        // The action's intent reaches the service as a new start command, delivered here by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertFalse(x.isPlaying());
        // The notification is posted again under its id, its action now reading Play.
        assertEquals("Play", shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(7002).actions[1].title.toString());
    }

    @Test public void historyResumeLastPlayedAndPlaylists() {
        MainActivity a = startWithMedia();
        PlayerActivity p = fromLibrary(a, "Camera", "Beach day");
        String beach = p.curKey;
        // Half of Beach day's two minutes is 60 000 ms.
        drag(p.seek, 0.5f);
        tap(StartTest.find(p.root, "Pause"));
        // A playlist made from the player.
        tap(StartTest.find(p.root, "Quick settings"));
        tap(in(ShadowDialog.getLatestDialog(), "More"));
        pick("Add to playlist");
        pick(UiText.t("+ New playlist"));
        ((android.widget.EditText) ShieldTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class)).setText("Trip");
        button(AlertDialog.BUTTON_POSITIVE);
        // Leaving the player records the history entry: last key and a position near 60 s.
        p.onBackPressed();
        assertEquals(beach, a.ph().lastKey(false));
        assertEquals(60_000, a.ph().find(beach).optLong("pos"), 600);

        // Continue watching lists it half watched; a tap resumes at the saved position.
        tap(in(MediaLibrary.current.dialog, "Recent"));
        // The row reads 1:00 of 2:00, 50% watched.
        assertNotNull(StartTest.inLatestDialog("1:00 / 2:00 \u00b7 50% watched"));
        tap(StartTest.inLatestDialog("Beach day"));
        PlayerActivity again = player(shadowOf(a).getNextStartedActivity());
        assertEquals(60_000, again.player.getCurrentPosition(), 600);
        // The history sheet of the video player offers it again.
        press(StartTest.find(again.history, "History \u2191 swipe up from bottom bar"));
        later(300);
        tap(StartTest.find(again.history, "Beach day"));
        // A history row restarts the player with that item's key as the first uri.
        assertEquals(beach, shadowOf(again).getNextStartedActivity().getStringArrayExtra("uris")[0]);

        tap(in(MediaLibrary.current.dialog, "Playlists"));
        tap(StartTest.inLatestDialog("Trip"));
        // The positive button plays the playlist, which starts with Beach day.
        button(AlertDialog.BUTTON_POSITIVE);
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(beach, list.getStringArrayExtra("uris")[0]);

        // A song plays with the player's library sheet, whose rows play other songs.
        Dialog library = MediaLibrary.current.dialog;
        tap(in(library, "Music"));
        until("songs", () -> in(library, "Morning") != null);
        tap(in(library, "Morning"));
        PlayerActivity song = player(shadowOf(a).getNextStartedActivity());
        // A song opens the player in audio mode with its library sheet.
        assertTrue(song.audioMode);
        tap(StartTest.find(song.library, "Expand Library"));
        // Both songs load into the sheet; clicking position 1 switches the engine to Evening.mp3.
        until("the sheet's songs", () -> song.library.rows.size() == 2);
        song.library.list.performItemClick(null, 1, 1);
        assertEquals("Evening.mp3", song.curName);
    }

    @Test public void downloadPlaysWhileStillDownloading() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        // A Wi-Fi network with internet is set as active before the engine starts downloading.
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        okhttp3.mockwebserver.MockWebServer server = new okhttp3.mockwebserver.MockWebServer();
        byte[] song = new byte[1_000_000];
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override public okhttp3.mockwebserver.MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest r) {
                okhttp3.mockwebserver.MockResponse m = new okhttp3.mockwebserver.MockResponse()
                        .setHeader("Content-Type", "audio/mpeg").setHeader("ETag", "\"s1\"");
                // With no Range the whole file goes out as 200; bytes=from- or bytes=from-to is
                // capped at the file end and sent as 206, so bytes=500000- gives bytes
                // 500000-999999/1000000.
                int from = 0, to = song.length - 1;
                String range = r.getHeader("Range");
                if (range != null) {
                    // substring(6) drops the bytes= prefix.
                    String[] part = range.substring(6).split("-");
                    from = Integer.parseInt(part[0]);
                    if (part.length > 1 && !part[1].isEmpty()) to = Math.min(to, Integer.parseInt(part[1]));
                    m.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + song.length);
                }
                // 32 KB per 250 ms, about 128 KB a second, keeps the 1 MB download running for
                // several seconds, past the moment playback starts.
                return m.setBody(new okio.Buffer().write(song, from, to - from + 1)).throttleBody(32 * 1024, 250, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
        // Clears the engine singleton so this test gets a fresh engine.
        DlEngine.instance = null;
        DlEngine e = DlEngine.get(app);
        try {
            MainActivity a = StartTest.start();
            DlCore.Item item = new DlCore.Item();
            item.url = server.url("/song.mp3").toString();
            item.name = "song.mp3";
            item.mime = "audio/mpeg";
            e.add(item, true);
            // The wait ends past 128 KB on disk or on failure; the next assert then shows the
            // item's error as its message.
            until("a playable part", () -> item.done.get() > 128 * 1024 || item.status == DlCore.FAILED);
            assertEquals(item.error, DlCore.DOWNLOADING, item.status);
            tap(StartTest.find(a.rabexNav, "Menu"));
            tap(StartTest.inLatestDialog("Downloads"));
            Dialog page = ShadowDialog.getLatestDialog();
            // The card's tile takes taps once enough of the song is there to play.
            until("the play tile", () -> tile((View) in(page, "song.mp3").getParent().getParent()) != null);
            tap(tile((View) in(page, "song.mp3").getParent().getParent()));
            Intent play = shadowOf(a).getNextStartedActivity();
            // The player gets the live-download address, not the server URL.
            assertEquals(DlLivePlay.uri(item), play.getStringArrayExtra("uris")[0]);
            PlayerActivity p = player(play);
            assertEquals(Player.STATE_READY, p.player.getPlaybackState());
            assertTrue(p.player.isPlaying());
            // Playback is running while the download still is.
            assertEquals(DlCore.DOWNLOADING, item.status);
        } finally {
            // Pausing and quitting the background looper end the engine's work before the server
            // stops.
            e.pauseAll();
            e.bg.getLooper().quitSafely();
            server.shutdown();
        }
    }

    @Test public void basicPlayerTakesOverWhenTheSettingIsOn() {
        MainActivity a = startWithMedia();
        tap(StartTest.find(a.rabexNav, "Menu"));
        tap(StartTest.inLatestDialog("Settings"));
        tap(StartTest.inLatestDialog("Media & Smart Tools"));
        tap(StartTest.inLatestDialog("Use basic video player"));
        // The switch is stored as plSafe.
        assertTrue(a.sp.getBoolean("plSafe", false));
        tap(StartTest.inLatestDialog("Media Player"));
        Dialog library = MediaLibrary.current.dialog;
        until("the library", () -> in(library, "Camera") != null);
        tap(in(library, "Camera"));
        tap(in(library, "Beach day"));
        Intent basic = shadowOf(a).getNextStartedActivity();
        // With the setting on, the library starts the basic player instead of PlayerActivity.
        assertEquals(BasicPlayerActivity.class.getName(), basic.getComponent().getClassName());
        BasicPlayerActivity b = Robolectric.buildActivity(BasicPlayerActivity.class, basic).setup().get();
        org.robolectric.shadows.ShadowVideoView video = shadowOf(b.videoView);
        // The first of the two videos reaches the VideoView by its media store URI and is started.
        assertEquals("content://media/external/video/media/1", video.getVideoURIString());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, video.getCurrentVideoState());
        // The first video ends: the next of the queue plays.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals("content://media/external/video/media/2", video.getVideoURIString());
        // A file the built-in player can't decode: it says so, and Close leaves.
        video.getOnErrorListener().onError(null, 1, -1004);
        ShadowLooper.idleMainLooper();
        assertNotNull(StartTest.inLatestDialog("Can't play this video"));
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(b.isFinishing());
    }

    /** The broadcast a button of the picture-in-picture window sends (1 previous, 2 play/pause, 3 next). */
    static android.app.PendingIntent pipButton(PlayerActivity p, int command) {
        // Rebuilds the same request code, 4500 + command, and intent; with FLAG_NO_CREATE this
        // returns the PendingIntent the player registered, or null if there is none.
        return android.app.PendingIntent.getBroadcast(p, 4500 + command, new Intent(Pl450Ui.PIP_ACTION)
                .setPackage(p.getPackageName()).putExtra("c", command),
                android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_IMMUTABLE);
    }

    /** The download card's play tile: an icon without a label that takes taps. */
    static View tile(View root) {
        // Depth first, returns the first IconView that has no content description and a click
        // listener, or null when none is found.
        if (root instanceof IconView && root.getContentDescription() == null && root.hasOnClickListeners()) return root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View hit = tile(((android.view.ViewGroup) root).getChildAt(i));
                if (hit != null) return hit;
            }
        return null;
    }
}
