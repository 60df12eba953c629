/*
 * Static helpers used by the player and library screens: they clear side-loaded subtitles, save
 * history for a held background player, manage the playback notification channel, build and
 * dispatch picture-in-picture controls, share media, reopen a held player, query MediaStore under
 * the granted read permissions, keep favorite flags and a capped bookmark index in
 * SharedPreferences, and decode cover art off the main thread. Picture-in-picture state is shared
 * through pipOwner and the single pipRx receiver. pipActions records the owner and registers the
 * receiver before building the buttons. Their broadcasts reach pipCommand, which acts on the
 * owner's player and calls pipRefresh to rebuild the buttons. Artwork uses a single-entry cache
 * guarded by the class lock.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Pl450Ui {
    private Pl450Ui() { }

    /**
     * Resets every external-subtitle field on the activity. The byte buffer is zero-filled before
     * its reference is dropped, and ext gets a fresh list so any earlier list object is not
     * mutated. A failure while clearing the on-screen text is swallowed.
     */
    static void clearExternalSubs(PlayerActivity a) {
        if (a == null) return;
        a.ext = new ArrayList<>();
        if (a.extBytes != null) Arrays.fill(a.extBytes, (byte) 0);
        a.extBytes = null;
        a.extRaw = null;
        a.embeddedCue = "";
        try { if (a.sub != null) a.sub.setText(""); } catch (Throwable ignored) { }
    }

    /**
     * Records resume history for the held player only while no front activity is using it. It
     * returns when p is not PlayerActivity.held, when the held source is private, or when the
     * front activity's own player is p. Durations of zero or less are skipped. A complete position
     * removes the URI's entry; otherwise the entry is written only when save approves, so a
     * position judged neither leaves history untouched.
     */
    static void saveHeldHist(Context ctx, ExoPlayer p) {
        try {
            if (ctx == null || p == null || p != PlayerActivity.held
                    || PlayerActivity.heldPrivate) {
                return;
            }
            PlayerActivity front = PlayerActivity.front;
            if (front != null && front.player == p) return;
            MediaItem mediaItem = p.getCurrentMediaItem();
            if (mediaItem == null || mediaItem.localConfiguration == null) return;
            String uriText = mediaItem.localConfiguration.uri.toString();
            if (uriText.isEmpty()) return;
            long duration = p.getDuration();
            long position = p.getCurrentPosition();
            if (duration <= 0L) return;
            String itemTitle = mediaItem.mediaMetadata.title == null
                    ? ""
                    : mediaItem.mediaMetadata.title.toString();
            PlayHist hist = new PlayHist(ctx);
            if (PlayerPositionState.complete(position, duration)) {
                hist.remove(uriText);
            } else if (PlayerPositionState.save(position, duration)) {
                hist.put(uriText, itemTitle, position, duration);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Requires API 26, where channels exist. The channel is created only when it is missing or its
     * name differs from the current translated title. Calling createNotificationChannel on an
     * existing id updates its name, so a language change renames the channel while keeping its low
     * importance.
     */
    static void ensurePlayChannel(Context ctx, String id) {
        if (Build.VERSION.SDK_INT < 26 || ctx == null) return;
        try {
            NotificationManager manager = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            String title = UiText.t("Background playback");
            NotificationChannel existing = manager.getNotificationChannel(id);
            if (existing == null || existing.getName() == null
                    || !title.contentEquals(existing.getName())) {
                manager.createNotificationChannel(new NotificationChannel(
                        id,
                        title,
                        NotificationManager.IMPORTANCE_LOW));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the same builder it was given, with up to three actions: Previous (command 1), Play
     * or Pause (command 2) chosen from the current playing state, and Next (command 3) only when a
     * next item exists. Before building them it records a as the owner that pipCommand acts on and
     * registers the shared receiver. Outside PiP an open track sheet is dismissed first. Any
     * failure leaves the builder without new actions.
     */
    static PictureInPictureParams.Builder pipActions(
            PlayerActivity a, PictureInPictureParams.Builder builder) {
        if (Build.VERSION.SDK_INT < 26 || a == null || a.player == null || builder == null) {
            return builder;
        }
        try {
            pipOwner = new WeakReference<>(a);
            registerPip(a.getApplicationContext());
            if (!a.inPip && a.trackSheetOverlay != null) {
                PlayerTrackSheet.dismiss(a);
            }
            boolean playing = a.player.isPlaying();
            ArrayList<RemoteAction> actions = new ArrayList<>();
            actions.add(pipAction(a, android.R.drawable.ic_media_previous, "Previous", 1));
            actions.add(pipAction(
                    a,
                    playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                    playing ? "Pause" : "Play",
                    2));
            if (a.player.hasNextMediaItem()) {
                actions.add(pipAction(a, android.R.drawable.ic_media_next, "Next", 3));
            }
            builder.setActions(actions);
        } catch (Throwable ignored) {
        }
        return builder;
    }

    /**
     * Each command gets its own request code, 4500 plus the command (Pause/Play is 4502). Intents
     * that differ only in extras would otherwise share one PendingIntent, and FLAG_UPDATE_CURRENT
     * would overwrite the earlier command. The intent is limited to this package and is immutable.
     */
    static RemoteAction pipAction(
            PlayerActivity a, int iconRes, String labelSource, int command) {
        PendingIntent pending = PendingIntent.getBroadcast(
                a,
                4500 + command,
                new Intent(PIP_ACTION).setPackage(a.getPackageName()).putExtra("c", command),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        CharSequence label = UiText.t(labelSource);
        return new RemoteAction(
                Icon.createWithResource(a, iconRes),
                label,
                label,
                pending);
    }

    /**
     * Process-wide receiver for PiP broadcasts; it stays null until registerPip succeeds.
     */
    static BroadcastReceiver pipRx;
    /**
     * Held weakly so the static field does not keep a destroyed activity alive; pipCommand does
     * nothing once the reference is cleared.
     */
    static WeakReference<PlayerActivity> pipOwner = new WeakReference<>(null);

    /**
     * Registers at most one receiver, on the application context so it outlives individual
     * activities. Synchronized so concurrent calls cannot register twice. On API 33+ the receiver
     * is not exported. If registration throws, pipRx goes back to null so the next call retries.
     */
    static synchronized void registerPip(Context app) {
        if (pipRx != null || app == null) return;
        pipRx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // A missing intent maps to command 0, which matches no branch in pipCommand.
                pipCommand(i == null ? 0 : i.getIntExtra("c", 0));
            }
        };
        IntentFilter f = new IntentFilter(PIP_ACTION);
        try {
            if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(pipRx, f, Context.RECEIVER_NOT_EXPORTED);
            else app.registerReceiver(pipRx, f);
        } catch (Throwable t) {
            pipRx = null;
        }
    }

    /**
     * Command 2 toggles play and pause, resuming through Pl451.play so an ended or idle player
     * starts again. Command 1 moves to the previous item or, on the first item, restarts from
     * zero. Command 3 advances only when a next item exists. Every command, even an unknown one,
     * ends by refreshing the buttons so the Play/Pause icon matches the new state.
     */
    static void pipCommand(int c) {
        PlayerActivity a = pipOwner.get();
        if (a == null || a.player == null || a.isFinishing() || a.isDestroyed()) return;
        try {
            ExoPlayer p = a.player;
            if (c == 2) {
                if (p.isPlaying()) p.pause();
                else Pl451.play(p);
            } else if (c == 1) {
                if (p.hasPreviousMediaItem()) p.seekToPreviousMediaItem();
                else p.seekTo(0L);
            } else if (c == 3 && p.hasNextMediaItem()) {
                p.seekToNextMediaItem();
            }
            pipRefresh(a);
        } catch (Throwable ignored) { }
    }

    /**
     * Acts only while the activity is in PiP; outside it the params are rebuilt on the next
     * pipActions call instead.
     */
    static void pipRefresh(PlayerActivity a) {
        if (Build.VERSION.SDK_INT < 26 || a == null || !a.inPip) return;
        try {
            a.setPictureInPictureParams(
                    pipActions(a, new PictureInPictureParams.Builder()).build());
        } catch (Throwable ignored) { }
    }

    /**
     * Pl450.shareKind classifies the scheme. A result of 0 shares the URI as plain text, 1 shares
     * the content itself as a stream, and any other value shows a notice and sends nothing.
     */
    static void shareMedia(Activity activity, Uri media) {
        if (activity == null || media == null) return;
        try {
            Intent request = new Intent(Intent.ACTION_SEND);
            int transport = Pl450.shareKind(media.getScheme());
            if (transport == 0) {
                request.setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, media.toString());
            } else if (transport == 1) {
                String mime = null;
                try { mime = activity.getContentResolver().getType(media); }
                catch (Throwable ignored) { }
                request.setType(mime == null ? "*/*" : mime)
                        .putExtra(Intent.EXTRA_STREAM, media)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Attaching the URI as ClipData lets the read-grant flag carry through the chooser
                // to the receiving app.
                request.setClipData(ClipData.newRawUri("Media", media));
            } else {
                RabexToast.show(activity, UiText.t(
                        "This source cannot be shared safely"), Toast.LENGTH_SHORT);
                return;
            }
            activity.startActivity(Intent.createChooser(request, UiText.t("Share media")));
        } catch (Throwable ignored) {
            // Any failure, including no app able to handle the chooser, is reported as a notice.
            RabexToast.show(activity, UiText.t("No app can share this track"), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Restarts PlayerActivity on the held queue and returns true only when the start call went
     * through. It needs a held, non-private player with a non-empty URI array and a names array.
     * The rabexReattach451 extra makes Pl451.pickHeld keep the current item instead of seeking to
     * the start index. A missing user agent, referer or source token is sent as an empty string,
     * and requestedTool is added only when given.
     */
    static boolean reopenHeld(MainActivity activity, String requestedTool) {
        try {
            if (activity == null || PlayerActivity.held == null
                    || PlayerActivity.heldPrivate || PlayerActivity.heldUris == null
                    || PlayerActivity.heldUris.length == 0 || PlayerActivity.heldNames == null) {
                return false;
            }
            Intent player = PlayerGate447.mark(
                    new Intent(activity, PlayerActivity.class))
                    .putExtra("uris", PlayerActivity.heldUris)
                    .putExtra("names", PlayerActivity.heldNames)
                    .putExtra("index", PlayerActivity.heldStartIndex)
                    .putExtra("rabexReattach451", true)
                    .putExtra("ua", PlayerActivity.heldUa == null
                            ? "" : PlayerActivity.heldUa)
                    .putExtra("referer", PlayerActivity.heldReferer == null
                            ? "" : PlayerActivity.heldReferer)
                    .putExtra("mediaSourceToken", PlayerActivity.heldSourceToken == null
                            ? "" : PlayerActivity.heldSourceToken)
                    .putExtra("privateSource", false)
                    .putExtra("playOrigin", "library")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (requestedTool != null) player.putExtra("mediaTool", requestedTool);
            MediaLibrary.leavingForPlayer(activity);
            activity.startActivity(player);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any exception while checking counts as not granted.
     */
    static boolean granted(Context context, String permission) {
        try { return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Below API 33, one storage permission covers both media types. From API 33 on, the audio
     * model accepts either the audio or the video permission. Otherwise want selects audio and its
     * absence selects video. For example, with only READ_MEDIA_VIDEO granted, audioModel false and
     * want true returns false.
     */
    static boolean libraryAllowed(
            Context context, boolean want, boolean audioModel) {
        if (Build.VERSION.SDK_INT < 33) {
            return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        boolean audio = granted(context, Manifest.permission.READ_MEDIA_AUDIO);
        boolean video = granted(context, Manifest.permission.READ_MEDIA_VIDEO);
        if (audioModel) return audio || video;
        return want ? audio : video;
    }

    /**
     * Appends items to out, newest first, and returns null on success or an error message. With
     * audioModel, each collection is queried when its permission is held, and always below API 33.
     * Otherwise want picks exactly one collection: audio when true, video when false. For example,
     * audioModel on API 34 with only video access queries just the video collection. Cancellation
     * stops the row loop and skips later collections without producing an error.
     */
    static String loadLibrary(
            Context context, boolean want, boolean audioModel,
            CancellationSignal cancel, ArrayList<PlayerLibrarySheet.Item> out) {
        boolean partial = Build.VERSION.SDK_INT >= 33;
        boolean audio = audioModel
                ? !partial || granted(context, Manifest.permission.READ_MEDIA_AUDIO)
                : want;
        boolean video = audioModel
                ? !partial || granted(context, Manifest.permission.READ_MEDIA_VIDEO)
                : !want;
        String error = null;
        Uri[] collections = {
                audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null,
                video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : null};
        for (int index = 0; index < collections.length; index++) {
            Uri collection = collections[index];
            if (collection == null || cancel.isCanceled()) continue;
            // Column order matters because the loop reads id, name, duration and path by index 0
            // to 3. The path column is the relative path from API 29 and the absolute data path
            // before it, and the parent call is told which one it gets through its flag.
            try (android.database.Cursor cursor =
                         context.getContentResolver().query(
                                 collection,
                                 new String[]{
                                         MediaStore.MediaColumns._ID,
                                         MediaStore.MediaColumns.DISPLAY_NAME,
                                         MediaStore.MediaColumns.DURATION,
                                         Build.VERSION.SDK_INT >= 29
                                                 ? MediaStore.MediaColumns.RELATIVE_PATH
                                                 : MediaStore.MediaColumns.DATA},
                                 null, null,
                                 MediaStore.MediaColumns.DATE_ADDED + " DESC",
                                 cancel)) {
                // Sends a null cursor down the same failure path as a query exception.
                if (cursor == null) throw new IllegalStateException();
                while (cursor.moveToNext()
                        && !cancel.isCanceled()) {
                    PlayerLibrarySheet.Item item = new PlayerLibrarySheet.Item();
                    item.uri = ContentUris.withAppendedId(
                            collection, cursor.getLong(0));
                    item.name = cursor.getString(1);
                    // Rows with no display name get a fallback, so items never carry a null name.
                    if (item.name == null) item.name = "Media";
                    item.duration = cursor.getLong(2);
                    item.folder = MediaLibraryPolicy.parent(
                            cursor.getString(3),
                            Build.VERSION.SDK_INT < 29);
                    out.add(item);
                }
                // Skips the failure handling below after a successful read. On failure outside the
                // audio model, the clear below drops every item read so far rather than returning
                // a partial list.
                continue;
            } catch (Exception ignored) { }
            // A failed query (or a missing cursor) reports an error unless the load was cancelled.
            if (!audioModel) out.clear();
            if (!cancel.isCanceled()) error = "Could not read media. Check access in Library.";
        }
        return error;
    }

    /**
     * Shared by the PiP pending intents and the receiver's filter, so both must use this same
     * value.
     */
    static final String PIP_ACTION = "com.privonex.ucturbo.PIP450";

    /**
     * Must build the key the same way as toggleFavorite: "mediaFavorite:" plus the canonical form
     * from Pl450.favoriteKey. A null preferences object reads as not favorite.
     */
    static boolean isFavorite(SharedPreferences p, String key) {
        return p != null && p.getBoolean(
                "mediaFavorite:" + Pl450.favoriteKey(key), false);
    }

    /**
     * Returns the new state. A favorite is stored as true, and unfavoriting removes the key
     * instead of storing false, so only favorites occupy preferences. A null or empty id changes
     * nothing and returns false.
     */
    static boolean toggleFavorite(SharedPreferences wrapper, String id) {
        if (wrapper == null || id == null || id.isEmpty()) return false;
        String key = "mediaFavorite:" + Pl450.favoriteKey(id);
        boolean next = !wrapper.getBoolean(key, false);
        SharedPreferences.Editor edit = wrapper.edit();
        if (next) edit.putBoolean(key, true);
        else edit.remove(key);
        edit.apply();
        return next;
    }

    /**
     * One-time migration guarded by the fav450Pruned flag. It iterates a copy of getAll and
     * removes favorite entries whose value is not Boolean true. True entries whose suffix is not
     * canonical move to the canonical key. All changes and the flag go out in one apply, so if an
     * exception stops the loop nothing is written and the migration runs again on the next call.
     */
    static void pruneFavorites(SharedPreferences p) {
        if (p == null || p.getBoolean("fav450Pruned", false)) return;
        try {
            SharedPreferences.Editor edit = p.edit();
            final String m = "mediaFavorite:";
            HashMap<String, ?> all = new HashMap<>(p.getAll());
            for (Map.Entry<String, ?> e : all.entrySet()) {
                String k = e.getKey();
                if (k == null || !k.startsWith(m)) continue;
                String tail = k.substring(m.length());
                String canonical = Pl450.favoriteKey(tail);
                if (!Boolean.TRUE.equals(e.getValue())) {
                    edit.remove(k);
                } else if (!canonical.equals(tail)) {
                    edit.remove(k);
                    edit.putBoolean(m + canonical, true);
                }
            }
            edit.putBoolean("fav450Pruned", true).apply();
        } catch (Throwable ignored) { }
    }

    /**
     * The screen stays on only while a player is playing in video mode; pausing, stopping or audio
     * mode clears the flag.
     */
    static void keepScreen(PlayerActivity a) {
        if (a == null) return;
        try {
            boolean keep = a.player != null && a.player.isPlaying() && !a.audioMode;
            if (keep) a.getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else a.getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) { }
    }

    /**
     * One worker thread decodes artwork requests in submission order, off the main thread.
     */
    static final ExecutorService ART = Executors.newSingleThreadExecutor();
    /**
     * Single-entry cache compared by array identity, not content; artKey and artBitmap change
     * together under the class lock.
     */
    static byte[] artKey;
    static Bitmap artBitmap;

    /**
     * Shows cover art decoded from key in v. An empty array or one over 8 MiB clears the tag and
     * leaves the current image. A cache hit is shown at once; otherwise the tag is set to key and
     * decoding is queued. The tag marks which request the view awaits, so a result is shown only
     * if no later call retagged the view and the activity is still alive.
     */
    static void artwork(PlayerActivity a, ImageView v, byte[] key) {
        if (a == null || v == null) return;
        if (key == null || key.length == 0 || key.length > 8 * 1024 * 1024) {
            v.setTag(null);
            return;
        }
        synchronized (Pl450Ui.class) {
            if (key == artKey && artBitmap != null) {
                v.setTag(key);
                v.setImageBitmap(artBitmap);
                return;
            }
        }
        v.setTag(key);
        ART.execute(() -> {
            Bitmap decoded = null;
            try {
                android.graphics.BitmapFactory.Options bounds =
                        new android.graphics.BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // The first pass reads only the dimensions, so an array that yields no positive
                // width and height is dropped without allocating pixels.
                android.graphics.BitmapFactory.decodeByteArray(
                        key, 0, key.length, bounds);
                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    bounds.inJustDecodeBounds = false;
                    // Pl450.sampleSize picks the subsample factor from the dimensions and a
                    // 512-pixel target, shrinking large embedded covers as they decode.
                    bounds.inSampleSize = Pl450.sampleSize(
                            bounds.outWidth, bounds.outHeight, 512);
                    decoded = android.graphics.BitmapFactory.decodeByteArray(
                            key, 0, key.length, bounds);
                }
            } catch (RuntimeException ignored) {
            } catch (OutOfMemoryError ignored) {
            }
            // Only a successful decode replaces the cache; a failure, including running out of
            // memory, leaves the previous entry in place and shows nothing.
            if (decoded != null) {
                synchronized (Pl450Ui.class) {
                    artKey = key;
                    artBitmap = decoded;
                }
            }
            Bitmap result = decoded;
            a.runOnUiThread(() -> {
                if (!a.isFinishing() && !a.isDestroyed() && v.getTag() == key
                        && result != null) v.setImageBitmap(result);
            });
        });
    }

    /**
     * Stores or removes one bookmark value and keeps the comma-separated key list under
     * pl6bmIdx450 in step. When that list is absent, it is rebuilt from existing keys starting
     * with "pl6bm:". Pl450.touchIndex updates the list for this key with a limit of 200 and
     * reports keys to drop in expired, which are removed in the same apply. A null or empty value
     * counts as removal.
     */
    static void saveMarks(SharedPreferences prefs, String key, String value) {
        if (prefs == null || key == null) return;
        try {
            final String index = "pl6bmIdx450";
            String raw = prefs.getString(index, null);
            if (raw == null) {
                StringBuilder migrated = new StringBuilder();
                for (String item : prefs.getAll().keySet()) {
                    if (!item.startsWith("pl6bm:")) continue;
                    if (migrated.length() > 0) migrated.append(',');
                    migrated.append(item);
                }
                raw = migrated.toString();
            }
            boolean remove = value == null || value.isEmpty();
            ArrayList<String> expired = new ArrayList<>();
            List<String> keys = Pl450.touchIndex(
                    raw, key, remove, 200, expired);
            SharedPreferences.Editor edit = prefs.edit();
            if (remove) edit.remove(key);
            else edit.putString(key, value);
            for (String old : expired) edit.remove(old);
            edit.putString(index, TextUtils.join(",", keys)).apply();
        } catch (Throwable ignored) {
            // If index upkeep fails, the value itself is still written or removed, and the index
            // is left as it was.
            if (value == null || value.isEmpty()) prefs.edit().remove(key).apply();
            else prefs.edit().putString(key, value).apply();
        }
    }

    // Pads the view's bottom by the system bottom inset, if there is one.
    static void padNavBar(Activity a, View bar) {
        if (a == null || bar == null) return;
        try {
            WindowInsets insets = a.getWindow().getDecorView()
                    .getRootWindowInsets();
            int reserve = insets == null ? 0 : insets.getSystemWindowInsetBottom();
            if (reserve > 0) bar.setPadding(
                    bar.getPaddingLeft(), bar.getPaddingTop(),
                    bar.getPaddingRight(), reserve);
        } catch (Throwable ignored) { }
    }

}
