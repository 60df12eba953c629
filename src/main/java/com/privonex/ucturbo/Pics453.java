package com.privonex.ucturbo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

/** MediaStore policy for the user's common photo gallery, separate from downloaded files. */
final class Pics453 {
  static final String REL = "Pictures/Rabex Browser";
  static final String SAVED = "Saved to Pictures/Rabex Browser";

  private Pics453() {}

  /** Returns an accepted image MIME even when the server used an imprecise value. */
  static String photoMime(String name, String mime) {
    String ext = Store451.ext(name);
    if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
    if (ext.equals("png")) return "image/png";
    if (ext.equals("webp")) return "image/webp";
    if (ext.equals("gif")) return "image/gif";
    if (ext.equals("heic")) return "image/heic";
    if (!ext.isEmpty()) return "";
    String value = mime == null ? "" : mime.toLowerCase(Locale.ROOT).trim();
    int parameter = value.indexOf(';');
    if (parameter >= 0) value = value.substring(0, parameter).trim();
    if (value.equals("image/jpg")) return "image/jpeg";
    return value.equals("image/jpeg") || value.equals("image/png") || value.equals("image/webp")
        || value.equals("image/gif") || value.equals("image/heic") ? value : "";
  }

  static boolean photo(String name, String mime) { return !photoMime(name, mime).isEmpty(); }

  /** SQL for rows whose final MediaStore path is exactly the app's Pictures album. */
  static String where(int sdk) {
    return sdk >= Build.VERSION_CODES.Q
        ? "relative_path LIKE '" + REL + "/%'"
        : "_data LIKE '%/Pictures/Rabex Browser/%'";
  }

  /** True when the key contains an "/images/" path segment. */
  static boolean inPictures(String key) { return key != null && key.contains("/images/"); }

  static File dir() {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        "Rabex Browser");
  }

  static File legacyDir(String name, String mime) {
    return photo(name, mime) ? dir() : Store451.publicDir(name, mime);
  }

  static Uri insert(ContentResolver resolver, ContentValues values, String name, String originalMime) {
    String mime = photoMime(name, originalMime);
    if (!mime.isEmpty()) {
      ContentValues image = new ContentValues(values);
      image.put(MediaStore.MediaColumns.RELATIVE_PATH, REL);
      image.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      try {
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        if (uri != null) return uri;
      } catch (RuntimeException ignored) { /* preserve the download even if Photos rejects it */ }
    }
    return resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
  }

  static int count(Context context) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
            new String[]{MediaStore.MediaColumns._ID}, where(Build.VERSION.SDK_INT), null, null)) {
          return cursor == null ? 0 : cursor.getCount();
        }
      }
      File[] files = dir().listFiles();
      int total = 0;
      if (files != null) for (File file : files) if (file.isFile()) ++total;
      return total;
    } catch (Throwable ignored) { return 0; }
  }

  /** One guarded local count read; the row remains clickable and readable on every failure. */
  static void row(MainActivity activity, TextView row) {
    try {
      row.setContentDescription(activity.tr("Photos and screenshots stay in Pictures/Rabex Browser"));
      RabexMotion.press(row);
      row.setOnClickListener(v -> activity.showFileList(activity.tr("Photos"), where(Build.VERSION.SDK_INT)));
      Context context = activity.getApplicationContext();
      new Thread(() -> {
        int total = count(context);
        row.post(() -> {
          try { row.setText(activity.tr("Photos and screenshots stay in Pictures/Rabex Browser") + " · " + total); }
          catch (Throwable ignored) {}
        });
      }, "rabex-folder-photos-453").start();
    } catch (Throwable ignored) {}
  }
}
