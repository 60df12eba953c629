package com.privonex.ucturbo;

import static com.privonex.ucturbo.PdfPhone.seen;
import static com.privonex.ucturbo.PdfPhone.tap;
import static com.privonex.ucturbo.PdfPhone.until;
import static com.privonex.ucturbo.StartTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Private Space from the app's start: add, browse, open, restore, delete, old plain files and relock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = {PdfPhone.Renderer.class, PdfPhone.Writer.class})
public class PrivateSpaceTest {
    // The activity under test; each test assigns it from enter() or StartTest.start().
    MainActivity a;

    /** The phone's media index: rows with their values and one file each; Android deletes on a confirmed request. */
    public static final class Phone extends ContentProvider {
        /**
         * Keyed by row id in a TreeMap, so queries return rows in id order and firstEntry() is the
         * lowest id; phone() clears it but never resets next, so ids keep counting up.
         */
        static final Map<Long, ContentValues> ROWS = new TreeMap<>();
        /**
         * Holds each row's content as a file named by the decimal id; phone() points it at a new
         * temporary directory.
         */
        static File dir;
        static long next;

        static Uri add(String collection, String name, String mime, byte[] bytes) throws Exception {
            ContentValues v = new ContentValues();
            v.put("_display_name", name);
            v.put("mime_type", mime);
            v.put("relative_path", "DCIM/Camera/");
            long id = ++next;
            ROWS.put(id, v);
            Files.write(file(id).toPath(), bytes);
            return Uri.parse("content://media/external/" + collection + "/media/" + id);
        }

        static File file(long id) { return new File(dir, String.valueOf(id)); }

        static long id(Uri u) {
            String l = u.getLastPathSegment();
            return l != null && l.matches("\\d+") ? Long.parseLong(l) : -1;
        }

        @Override public boolean onCreate() { return true; }

        /** One row by its id, or the rows of a name (and size) search. */
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(p);
            long want = id(uri);
            for (Map.Entry<Long, ContentValues> e : ROWS.entrySet()) {
                long id = e.getKey(), size = file(id).length();
                // With an id, only that row passes; in a search, a row passes only when args[0]
                // equals its display name and, if args[1] is given, its file length as text, e.g.
                // {"cat.png","1234"} needs a 1234-byte file.
                if (want >= 0 ? want != id : args == null || !args[0].equals(e.getValue().getAsString("_display_name"))
                        || args.length > 1 && !args[1].equals(String.valueOf(size))) continue;
                Object[] row = new Object[p.length];
                for (int i = 0; i < p.length; i++)
                    row[i] = p[i].equals("_id") ? (Object) id : p[i].equals("_size") ? (Object) size : e.getValue().get(p[i]);
                c.addRow(row);
            }
            return c;
        }

        /**
         * Answers with the row's stored mime type, or null when the id is unknown.
         */
        @Override public String getType(Uri uri) {
            ContentValues v = ROWS.get(id(uri));
            return v == null ? null : v.getAsString("mime_type");
        }

        /**
         * Stores a copy of the values under a new id; no file exists until openFile creates it.
         */
        @Override public Uri insert(Uri uri, ContentValues v) {
            long id = ++next;
            ROWS.put(id, new ContentValues(v));
            return ContentUris.withAppendedId(uri, id);
        }

        /**
         * Merges the new values over the existing row and reports 0 when the id is unknown.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] args) {
            ContentValues row = ROWS.get(id(uri));
            if (row == null) return 0;
            row.putAll(v);
            return 1;
        }

        /**
         * Removes the file, then the row, and counts 1 only when a row existed.
         */
        @Override public int delete(Uri uri, String s, String[] args) {
            file(id(uri)).delete();
            return ROWS.remove(id(uri)) == null ? 0 : 1;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!ROWS.containsKey(id(uri))) throw new FileNotFoundException(uri.toString());
            // MODE_CREATE is added so that a row made by insert(), which has no file yet, can be
            // opened for writing.
            return ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        /** MediaStore.createDeleteRequest: Android's confirmation screen, as a PendingIntent. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // The ClipData passed as "clip_data" rides on an Intent whose action is the method
            // name, which is how add() reads the action "create_delete_request" and the extra
            // "uris".
            Bundle b = new Bundle();
            b.putParcelable("result", android.app.PendingIntent.getActivity(getContext(), 0,
                    new Intent(method).putExtra("uris", (ClipData) extras.getParcelable("clip_data")),
                    android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT));
            return b;
        }
    }

    // Runs before each test so no rows, keys or files leak between tests.
    @Before public void start() throws Exception { phone(); }

    /** A fresh phone: its key store, media index and the gallery permissions granted. */
    static void phone() throws Exception {
        HostKeyStore.install();
        PrivateFileCipher.wipe();
        Phone.ROWS.clear();
        Phone.dir = Files.createTempDirectory("media").toFile();
        Robolectric.setupContentProvider(Phone.class, "media");
        // Both permissions are granted up front so that the gallery is readable without a prompt.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
    }

    // The same n and seed always give the same bytes, so a test can rebuild the expected plaintext
    // later instead of keeping it.
    static byte[] bytes(int n, int seed) { byte[] b = new byte[n]; new Random(seed).nextBytes(b); return b; }

    // A solid 64×48 picture, so the viewer test can expect a width of 64, and of 48 after a
    // quarter turn.
    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static byte[] sha(byte[] b) throws Exception { return MessageDigest.getInstance("SHA-256").digest(b); }

    /** Types digits on the open PIN keypad, then its OK key. */
    static void pin(String digits) {
        View pad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Each key is found by its tag, the digit character itself; "ok" is the tag of the confirm
        // key.
        for (char c : digits.toCharArray()) pad.findViewWithTag(String.valueOf(c)).performClick();
        pad.findViewWithTag("ok").performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The window regains focus, as after a picker or another screen. */
    static void focus(Dialog d) {
        // Calls the observer's focus dispatch by reflection so that window-focus listeners run,
        // then drains the main looper.
        ReflectionHelpers.callInstanceMethod(d.getWindow().getDecorView().getViewTreeObserver(),
                "dispatchOnWindowFocusChange", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ShadowLooper.idleMainLooper();
    }

    /** My Tools > Private Space; a first visit sets the PIN. */
    static MainActivity enter() {
        MainActivity a = StartTest.start();
        find(a.rabexNav, "My Tools").performClick();
        tap("Private Space");
        // The same PIN is typed twice on a first visit; later visits, as in the relock test, type
        // it once.
        pin("2468");
        pin("2468");
        return a;
    }

    static void add(MainActivity a, String choice, Uri... picked) throws Exception { add(a, choice, true, picked); }

    /** + > choice, the picker returns the files, the import runs; Android asks to delete the gallery originals. */
    static void add(MainActivity a, String choice, boolean confirm, Uri... picked) throws Exception {
        tap("Add to Private Space");
        tap(choice);
        ShadowActivity shadow = Shadows.shadowOf(a);
        // The choice must start ACTION_OPEN_DOCUMENT; the ClipData built below carries every
        // picked URI, first item included.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        ClipData clip = ClipData.newRawUri(null, picked[0]);
        for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
        Intent got = new Intent();
        got.setClipData(clip);
        shadow.receiveResult(pick, Activity.RESULT_OK, got);
        // The import runs off the click, so the helper waits for the count message, e.g. "3 added
        // to Private Space.", before expecting the delete request.
        until(() -> seen(picked.length + " added to Private Space.") != null);
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals("create_delete_request", ask.intent.getAction());
        ClipData asked = ask.intent.getParcelableExtra("uris");
        // On a confirm, the test removes the asked rows itself, standing in for the system delete
        // screen; on a cancel the rows stay in the gallery.
        for (int i = 0; confirm && i < asked.getItemCount(); i++) Phone.ROWS.remove(Phone.id(asked.getItemAt(i).getUri()));
        shadow.receiveResult(ask.intent, confirm ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        until(() -> seen(confirm ? picked.length + " removed from your Gallery. Private Space now holds the only copy."
                : "The gallery originals were kept.") != null);
    }

    /** The first picture shown inside v. */
    static android.graphics.drawable.Drawable picture(View v) {
        if (v instanceof android.widget.ImageView) return ((android.widget.ImageView) v).getDrawable();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.graphics.drawable.Drawable d = picture(((ViewGroup) v).getChildAt(i));
            if (d != null) return d;
        }
        return null;
    }

    @Test public void photosVideosAndDocumentsAreEncryptedHiddenAndBrowsedByDay() throws Exception {
        byte[] beach = png(0xFF2060A0), cat = png(0xFFA06020), clip = bytes(40_000, 1), pdf = bytes(30_000, 2);
        Uri[] photos = {Phone.add("images", "beach.png", "image/png", beach), Phone.add("images", "cat.png", "image/png", cat)};
        Uri video = Phone.add("video", "trip.mp4", "video/mp4", clip);
        Uri doc = Phone.add("file", "report.pdf", "application/pdf", pdf);
        a = enter();
        Dialog home = ShadowDialog.getLatestDialog();
        add(a, "Photo, Gallery & files", photos);
        add(a, "Video, Gallery & files", video);
        add(a, "Document, PDF, Word, Excel", doc);
        // Every import was confirmed, so no gallery row is left.
        assertTrue(Phone.ROWS.isEmpty());

        File[] kept = a.privDir().listFiles();
        assertEquals(4, kept.length);
        for (File f : kept) {
            // Each private copy is an .rpf file, one per imported item, so four in all.
            assertTrue(f.getName(), f.getName().endsWith(".rpf"));
            // ISO-8859-1 maps each byte to one char, so contains() tests for a raw byte run: 32
            // bytes taken from 40 before the end, e.g. bytes 29960 to 29991 of the PDF, must not
            // show in any file.
            String raw = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
            for (byte[] plain : new byte[][]{beach, cat, clip, pdf})
                assertFalse(raw.contains(new String(plain, plain.length - 40, 32, "ISO-8859-1")));
        }
        // Focus goes back to the home dialog, after which the tiles are expected to show the new
        // counts.
        focus(home);
        for (String tile : new String[]{"Photos, 2 private files", "Videos, 1 private files", "Documents, 1 private files"})
            assertNotNull(tile, seen(tile));

        tap("Photos, 2 private files");
        View page = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(page, "Today, 2 photos"));
        View first = find(page, "cat.png");
        // The thumbnail must have loaded before the long press that starts selection mode with one
        // item.
        until(() -> picture(first) != null);
        first.performLongClick();
        assertNotNull(find(page, "1 selected"));
        tap("beach.png, not selected");
        assertNotNull(find(page, "beach.png, selected"));
        assertNotNull(find(page, "2 selected"));
    }

    @Test public void restoredToTheGalleryProvenByShaAndDatedToday() throws Exception {
        byte[][] plain = {png(0xFF2060A0), png(0xFFA06020), png(0xFF20A060)};
        Uri[] photos = new Uri[3];
        for (int i = 0; i < 3; i++) photos[i] = Phone.add("images", "p" + i + ".png", "image/png", plain[i]);
        a = enter();
        Dialog home = ShadowDialog.getLatestDialog();
        add(a, "Photo, Gallery & files", photos);
        focus(home);
        tap("Photos, 3 private files");
        tap("p0.png");
        until(() -> seen("Restore to Gallery") != null);
        // Taken before the restore, so datetaken can be checked against it.
        long before = System.currentTimeMillis();
        tap("Restore to Gallery");
        until(() -> seen("1 moved back to your Gallery and removed from Private Space.\nFolder: DCIM/Camera/") != null);
        assertEquals(2, privateFiles(a));
        // The imported rows were removed on confirm, so the lowest remaining id is the row the
        // restore inserted.
        Map.Entry<Long, ContentValues> row = ((TreeMap<Long, ContentValues>) Phone.ROWS).firstEntry();
        assertArrayEquals(sha(plain[0]), sha(Files.readAllBytes(Phone.file(row.getKey()).toPath())));
        // The restored row must be finished, not left pending, and kept in the original folder.
        assertEquals(0, (int) row.getValue().getAsInteger("is_pending"));
        assertEquals("DCIM/Camera/", row.getValue().getAsString("relative_path"));
        assertTrue(row.getValue().getAsLong("datetaken") >= before);

        // Closes the viewer so the grid underneath takes the next taps.
        ShadowDialog.getLatestDialog().dismiss();
        ((View) seen("p1.png")).performLongClick();
        tap("p2.png, not selected");
        tap("Restore selected to gallery");
        until(() -> seen("2 moved back to your Gallery and removed from Private Space.\nFolder: DCIM/Camera/") != null);
        assertEquals(0, privateFiles(a));
        for (Map.Entry<Long, ContentValues> r : Phone.ROWS.entrySet())
            assertArrayEquals(sha(plain[r.getValue().getAsString("_display_name").charAt(1) - '0']), sha(Files.readAllBytes(Phone.file(r.getKey()).toPath())));

        tap("Feature menu");
        tap("Restore self-test");
        until(() -> seen("Restore self-test: PASS") != null);
    }

    @Test public void deleteWarnsWhenThePrivateCopyIsTheOnlyOne() throws Exception {
        Uri[] hidden = {Phone.add("images", "p0.png", "image/png", png(1)), Phone.add("images", "p1.png", "image/png", png(2))};
        Uri kept = Phone.add("images", "k.png", "image/png", png(3));
        a = enter();
        Dialog home = ShadowDialog.getLatestDialog();
        add(a, "Photo, Gallery & files", hidden);
        // Its delete request is cancelled, so k.png stays in the gallery, and its private copy is
        // not the only copy.
        add(a, "Photo, Gallery & files", false, kept);
        focus(home);
        tap("Photos, 3 private files");
        PdfPhone.hold("p0.png");
        tap("p1.png, not selected");
        tap("Delete selected");
        // Only p0 and p1 lost their gallery rows, so the warning counts 2 only-copies out of the 2
        // selected.
        assertNotNull(seen("2 files will be permanently deleted from Private Space.\n\n2 of them are the only copy (the gallery original"
                + " was removed when it was hidden).\n\nThis cannot be undone. To keep a file, use Restore instead."));
        tap("Delete 2");
        assertNotNull(seen("2 private copies deleted."));
        assertEquals(1, privateFiles(a));

        tap("k.png");
        until(() -> seen("More") != null);
        tap("More");
        tap("Delete");
        // A single delete of k.png gives the milder notice, and its gallery row must survive.
        assertNotNull(seen("This removes the private copy. The gallery original is unaffected."));
        tap("Delete permanently");
        assertEquals(0, privateFiles(a));
        assertTrue(Phone.ROWS.containsKey(Phone.id(kept)));
    }

    /** Another app's screen (a picker) covers the app, then hands back its result. */
    static void answer(MainActivity a, Intent asked, int result, Intent data) {
        // Pause, stop, restart and start run before the result arrives, and resume runs after it,
        // in the order a returning picker brings.
        android.app.Instrumentation host = new android.app.Instrumentation();
        host.callActivityOnPause(a);
        host.callActivityOnStop(a);
        host.callActivityOnRestart(a);
        host.callActivityOnStart(a);
        Shadows.shadowOf(a).receiveResult(asked, result, data);
        host.callActivityOnResume(a);
        ShadowLooper.idleMainLooper();
    }

    /** The app goes to the background for ms, then comes back to the front. */
    static void away(MainActivity a, long ms) {
        android.app.Instrumentation host = new android.app.Instrumentation();
        host.callActivityOnPause(a);
        host.callActivityOnStop(a);
        // Moves the main looper clock on by ms while the activity is stopped, so time-based work
        // runs as it would in the background.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.callActivityOnRestart(a);
        host.callActivityOnStart(a);
        host.callActivityOnResume(a);
        ShadowLooper.idleMainLooper();
    }

    @Test public void privateSpaceRelocksAfterLeavingButNotForItsOwnPicker() throws Exception {
        a = enter();
        Dialog home = ShadowDialog.getLatestDialog();
        tap("Add to Private Space");
        tap("Photo, Gallery & files");
        Intent pick = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        // The Private Space's own picker is outstanding, so 30 seconds away must not close the
        // home dialog.
        away(a, 30_000);
        Shadows.shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(home.isShowing());
        // Without a picker, 9 seconds away keeps it open and 11 seconds closes it, so the relock
        // limit lies between the two.
        away(a, 9_000);
        assertTrue(home.isShowing());
        away(a, 11_000);
        assertFalse(home.isShowing());

        tap("Private Space");
        pin("2468");
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        // A screen-off broadcast must close the space at once, with no wait.
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(again.isShowing());
    }

    // Being an Error, it passes through any catch of Exception, and the test catches only this
    // type.
    static final class Crash extends Error {}

    /** Waits for the app's migration thread (PrivateMigrate.start) to end. */
    static void migrated() throws InterruptedException {
        // Joins every live thread with that name; if none is running, it returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("private-migrate")) t.join();
    }

    static void encrypted(MainActivity a, File dir, byte[] plain) throws Exception {
        // Only the encrypted file may remain: no plaintext, stage or other leftover.
        assertArrayEquals(new String[]{"note.pdf.rpf"}, dir.list());
        // The cipher's state is wiped first, so decryption starts from the stored key and not from
        // anything already held.
        PrivateFileCipher.wipe();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrivateFileCipher.decryptTo(a, new File(dir, "note.pdf.rpf"), out, null);
        assertArrayEquals(plain, out.toByteArray());
        // The index entry must now name the encrypted file, and the old plain name must find
        // nothing.
        assertNotNull(PrivateHide.find(a, "note.pdf.rpf"));
        assertNull(PrivateHide.find(a, "note.pdf"));
    }

    /** Old plain files are encrypted at the app's start; a crash at any step leaves a state the next start finishes. */
    @Test public void oldPlainFilesAreEncryptedCrashSafely() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "private");
        dir.mkdirs();
        byte[] first = bytes(90_000, 7);
        Files.write(new File(dir, "note.pdf").toPath(), first);
        PrivateHide.Entry e = new PrivateHide.Entry();
        e.privateName = "note.pdf";
        e.displayName = "note.pdf";
        PrivateHide.put(RuntimeEnvironment.getApplication(), e);
        // The plain file and its index entry exist before the start, so the app's own migration
        // picks them up.
        a = StartTest.start();
        migrated();
        encrypted(a, dir, first);

        File journal = new File(a.getNoBackupFilesDir(), "private-migrate-journal.txt");
        // Each pass crashes the migration at one checkpoint and then checks that a normal start
        // finishes the job.
        for (String step : new String[]{"after-stage-written", "before-rename", "after-rename", "before-delete-plain"}) {
            for (File f : dir.listFiles()) f.delete();
            // The seed is the step's length, e.g. "before-rename" gives 13 and "after-rename" 12.
            byte[] plain = bytes(90_000, step.length());
            File old = new File(dir, "note.pdf");
            Files.write(old.toPath(), plain);
            PrivateHide.put(a, e);
            try {
                // The host never asks to stop, renames with File.renameTo, and throws Crash at the
                // chosen checkpoint.
                PrivateMigrate.runIn(dir, journal, PrivateFileCipher.master(a), new PrivateMigrate.Host() {
                    public boolean stop() { return false; }
                    public boolean rename(File from, File to) { return from.renameTo(to); }
                    public void renamed(String p, String r) {}
                    public void checkpoint(String at, String p) { if (at.equals(step)) throw new Crash(); }
                });
                // Reached only if the step name never came up as a checkpoint.
                fail("no crash at " + step);
            } catch (Crash died) {}
            // A stage torn by a crash mid-write is dropped while the plaintext is kept.
            if (step.equals("after-stage-written")) Files.write(new File(dir, "note.pdf.migrating").toPath(), Arrays.copyOf(plain, 100));
            // At every crash point the data must still exist, either as plaintext or as the
            // encrypted file.
            assertTrue(step, old.exists() || new File(dir, "note.pdf.rpf").exists());
            PrivateMigrate.start(a);
            migrated();
            encrypted(a, dir, plain);
            // A finished recovery leaves the journal with no entries.
            assertTrue(step, PrivateMigrate.journalEntries(journal).isEmpty());
        }
    }

    // The zoom view currently shown, or null when there is none.
    static Tools10.Zoom picture() { return PdfPhone.shown(Tools10.Zoom.class, null); }

    /** The image viewer's work (a save, share or copy) is done. */
    static boolean idleViewer() { return !((ImageWorkspace) ReflectionHelpers.getField(picture(), "this$0")).busy; }

    // Counts the files in the private folder, so it grows by one for each new private copy.
    static int privateFiles(MainActivity a) { return a.privDir().listFiles().length; }

    @Test public void privateFilesOpenReadOnlyAndTheViewerEditsCopies() throws Exception {
        Uri photo = Phone.add("images", "beach.png", "image/png", png(0xFF2060A0));
        Uri clip = Phone.add("video", "trip.mp4", "video/mp4", bytes(40_000, 1));
        Uri doc = Phone.add("file", "report.pdf", "application/pdf",
                Files.readAllBytes(PdfPhone.pdf(RuntimeEnvironment.getApplication(), "report", 2).toPath()));
        a = enter();
        Dialog home = ShadowDialog.getLatestDialog();
        // All three files come from one pick, so one import gives three private files.
        add(a, "Any file, All types", photo, clip, doc);
        focus(home);

        tap("Photos, 1 private files");
        tap("beach.png");
        until(() -> seen("Restore to Gallery") != null && picture().bmp != null);
        Dialog viewer = ShadowDialog.getLatestDialog();
        // The viewer window is marked FLAG_SECURE.
        assertTrue((viewer.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(64, picture().bmp.getWidth());
        tap("More");
        tap("Edit image");
        until(() -> seen("More image actions") != null && picture().bmp != null);
        tap("More image actions");
        tap("Rotate 90°");
        // A quarter turn of the 64×48 picture gives a width of 48, and the crop then brings it
        // below 48.
        assertEquals(48, picture().bmp.getWidth());
        tap("More image actions");
        tap("Crop");
        PdfPhone.drag(picture(), 0.2f, 0.2f, 0.5f, 0.5f, 0.8f, 0.8f);
        tap("Drag a crop rectangle, then tap here to apply\nTap Back to cancel crop");
        assertTrue(picture().bmp.getWidth() < 48);
        tap("Save");
        tap("Continue");
        // Saving adds an edited copy as a new private file, so there are 4; Image to PDF adds a
        // fifth.
        until(() -> privateFiles(a) == 4 && idleViewer());
        tap("More image actions");
        tap("Image to PDF");
        tap("Continue");
        until(() -> privateFiles(a) == 5 && idleViewer());
        // Clears earlier starts, so the next started activity is the share.
        Shadows.shadowOf(a).clearNextStartedActivities();
        tap("Share");
        tap("Continue");
        until(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
        // The started intent wraps the share, which is read from EXTRA_INTENT.
        Intent share = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        tap("More image actions");
        tap("Copy image");
        tap("Continue");
        android.content.ClipboardManager board = a.getSystemService(android.content.ClipboardManager.class);
        until(() -> board.hasPrimaryClip());
        // The copied image is served by the same authority as the shared stream.
        assertEquals(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority(), board.getPrimaryClip().getItemAt(0).getUri().getAuthority());

        // A video plays from a plain copy in the private player; the copy goes when the app is back.
        tap("Videos, 1 private files");
        tap("trip.mp4");
        until(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
        Intent play = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("privateSource", false));
        // The player gets a file URI to the decrypted copy, whose bytes must match the original
        // clip.
        File plain = new File(Uri.parse(play.getStringArrayExtra("uris")[0]).getPath());
        assertArrayEquals(bytes(40_000, 1), Files.readAllBytes(plain.toPath()));
        // A resume stands for coming back from the player, and it must delete the plain copy.
        new android.app.Instrumentation().callActivityOnResume(a);
        assertFalse(plain.exists());

        // A PDF shows page by page in a secure window.
        tap("Documents, 1 private files");
        tap("report.pdf");
        until(() -> seen("Page 1 of 2") != null);
        assertTrue((ShadowDialog.getLatestDialog().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
