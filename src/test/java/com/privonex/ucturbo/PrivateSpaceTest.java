package com.privonex.ucturbo;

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
public class PrivateSpaceTest {
    MainActivity a;

    /** The phone's media index: rows with their values and one file each; Android deletes on a confirmed request. */
    public static final class Phone extends ContentProvider {
        static final Map<Long, ContentValues> ROWS = new TreeMap<>();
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

        static File file(long id) { return new File(dir, "m" + id); }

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
                if (want >= 0 ? want != id : args == null || !args[0].equals(e.getValue().getAsString("_display_name"))
                        || args.length > 1 && !args[1].equals(String.valueOf(size))) continue;
                Object[] row = new Object[p.length];
                for (int i = 0; i < p.length; i++)
                    row[i] = p[i].equals("_id") ? (Object) id : p[i].equals("_size") ? (Object) size : e.getValue().get(p[i]);
                c.addRow(row);
            }
            return c;
        }

        @Override public String getType(Uri uri) {
            ContentValues v = ROWS.get(id(uri));
            return v == null ? null : v.getAsString("mime_type");
        }

        @Override public Uri insert(Uri uri, ContentValues v) {
            long id = ++next;
            ROWS.put(id, new ContentValues(v));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override public int update(Uri uri, ContentValues v, String s, String[] args) {
            ContentValues row = ROWS.get(id(uri));
            if (row == null) return 0;
            row.putAll(v);
            return 1;
        }

        @Override public int delete(Uri uri, String s, String[] args) {
            file(id(uri)).delete();
            return ROWS.remove(id(uri)) == null ? 0 : 1;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!ROWS.containsKey(id(uri))) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        /** MediaStore.createDeleteRequest: Android's confirmation screen, as a PendingIntent. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable("result", android.app.PendingIntent.getActivity(getContext(), 0,
                    new Intent(method).putExtra("uris", (ClipData) extras.getParcelable("clip_data")),
                    android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT));
            return b;
        }
    }

    @Before public void phone() throws Exception {
        HostKeyStore.install();
        PrivateFileCipher.wipe();
        Phone.ROWS.clear();
        Phone.dir = Files.createTempDirectory("media").toFile();
        Robolectric.setupContentProvider(Phone.class, "media");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
    }

    static byte[] bytes(int n, int seed) { byte[] b = new byte[n]; new Random(seed).nextBytes(b); return b; }

    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static byte[] sha(byte[] b) throws Exception { return MessageDigest.getInstance("SHA-256").digest(b); }

    /** The topmost showing dialog. */
    static Dialog top() {
        Dialog t = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) t = d;
        return t;
    }

    static View in(String label) { return find(top().getWindow().getDecorView(), label); }

    /** Taps the view, or the row it sits in, as a finger does. */
    static void tap(View v) {
        assertNotNull(v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tap(String label) { tap(in(label)); }

    /** Lets the app's worker threads finish, running what they post, until done holds. */
    static void idle(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(5); }
        ShadowLooper.idleMainLooper();
        if (!done.getAsBoolean()) { for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) StartApp.print(d.getWindow().getDecorView(), " "); System.out.println(RingLog439.recent()); }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The app's own message line (RabexToast) in any window shows this text. */
    static boolean says(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return true;
        return false;
    }

    /** Types digits on the open PIN keypad, then its OK key. */
    static void pin(String digits) {
        View pad = top().getWindow().getDecorView();
        for (char c : digits.toCharArray()) tap(pad.findViewWithTag(String.valueOf(c)));
        tap(pad.findViewWithTag("ok"));
    }

    /** The window regains focus, as after a picker or another screen. */
    static void focus(Dialog d) {
        ReflectionHelpers.callInstanceMethod(d.getWindow().getDecorView().getViewTreeObserver(),
                "dispatchOnWindowFocusChange", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ShadowLooper.idleMainLooper();
    }

    /** My Tools > Private Space; a first visit sets the PIN. */
    static MainActivity enter() {
        MainActivity a = StartTest.start();
        tap(find(a.rabexNav, "My Tools"));
        tap("Private Space");
        pin("2468");
        pin("2468");
        return a;
    }

    /** + > choice, the picker returns the files, the import runs; Android's delete request is confirmed. */
    static void add(MainActivity a, String choice, Uri... picked) throws Exception {
        tap("Add to Private Space");
        tap(choice);
        ShadowActivity shadow = Shadows.shadowOf(a);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        ClipData clip = ClipData.newRawUri(null, picked[0]);
        for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
        Intent got = new Intent();
        got.setClipData(clip);
        shadow.receiveResult(pick, Activity.RESULT_OK, got);
        idle(() -> says(picked.length + " added to Private Space."));
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals("create_delete_request", ask.intent.getAction());
        ClipData asked = ask.intent.getParcelableExtra("uris");
        for (int i = 0; i < asked.getItemCount(); i++) Phone.ROWS.remove(Phone.id(asked.getItemAt(i).getUri()));
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
        idle(() -> says(picked.length + " removed from your Gallery. Private Space now holds the only copy."));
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
        Dialog home = top();
        add(a, "Photo, Gallery & files", photos);
        add(a, "Video, Gallery & files", video);
        add(a, "Document, PDF, Word, Excel", doc);
        assertTrue(Phone.ROWS.isEmpty());

        File[] kept = a.privDir().listFiles();
        assertEquals(4, kept.length);
        for (File f : kept) {
            assertTrue(f.getName(), f.getName().endsWith(".rpf"));
            String raw = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
            for (byte[] plain : new byte[][]{beach, cat, clip, pdf})
                assertFalse(raw.contains(new String(plain, plain.length - 40, 32, "ISO-8859-1")));
        }
        focus(home);
        for (String tile : new String[]{"Photos, 2 private files", "Videos, 1 private files", "Documents, 1 private files"})
            assertNotNull(tile, in(tile));

        tap("Photos, 2 private files");
        View page = top().getWindow().getDecorView();
        assertNotNull(find(page, "Today, 2 photos"));
        View first = find(page, "cat.png");
        idle(() -> picture(first) != null);
        first.performLongClick();
        assertNotNull(find(page, "1 selected"));
        tap(find(page, "beach.png, not selected"));
        assertNotNull(find(page, "beach.png, selected"));
        assertNotNull(find(page, "2 selected"));
    }
}
