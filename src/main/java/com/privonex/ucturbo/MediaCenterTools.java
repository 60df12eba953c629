/*
 * Runs a read-only inventory of the public video and audio rows that MediaStore exposes, either as
 * size totals or as a duplicate check. open shows a confirmation card and its Inspect button calls
 * scan. scan resets the shared fields, shows a progress dialog and starts a worker thread. The
 * worker runs read for video and then audio, and hands the collected entries to MediaInventory.
 * The result is posted back to the UI thread for show. The worker checks cancel and gate
 * throughout, and they share the cancelled flag and the CancellationSignal. favorites is separate
 * and lists saved favorite URIs from preferences.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class MediaCenterTools {
  final MainActivity activity;
  final MediaLibrary library;
  /**
   * Filled by read with video rows first and then audio rows. Each scan clears it, and it never
   * grows past 10,000 entries.
   */
  final ArrayList<MediaInventory.Entry> entries = new ArrayList<>();
  boolean limited;
  /**
   * Counts media categories skipped because of a missing permission, a null cursor or a
   * SecurityException. There is at most one per read call, so it ranges from 0 to 2.
   */
  int unavailable;
  /**
   * Written on the UI thread by cancel and read on the worker thread in gate, which is why both
   * flags are volatile.
   */
  volatile boolean cancelled;
  volatile boolean completed;

  MediaCenterTools(MediaLibrary library) {
    this.library = library;
    this.activity = library.a;
  }

  /**
   * Returns without showing anything unless the library is in its normal state. The duplicates
   * flag picks the wording, and the positive button starts scan with the same flag.
   */
  void open(boolean duplicates) {
    if (!library.normal()) return;
    PlainPopupCard card = new PlainPopupCard(activity,
        duplicates ? "Inspect media duplicates?" : "Read media storage usage?",
        library.newChildBuilder());
    if (duplicates)
      card.row("file", "SHA-256 checked candidates",
              "Same-size permitted public audio/video only. Never Vault or Private Space.")
          .note("This can read up to 2 GB and use battery. No deletion. Results are partial if cancelled, "
              + "permission-limited or budget-limited.");
    else
      card.row("archive", "Permitted public audio/video only",
              "Never Vault or Private Space.")
          .note("Totals are provider-reported file bytes, not free disk space or app storage. "
              + "Missing permissions and unknown sizes are excluded.");
    card.builder.setPositiveButton(UiText.t("Inspect"), (d, w) -> scan(duplicates))
        .setNegativeButton(UiText.t("Cancel"), null);
    card.show();
  }

  void scan(boolean duplicates) {
    cancelled = false;
    completed = false;
    entries.clear();
    unavailable = 0;
    limited = false;
    // A CancellationSignal stays cancelled once cancelled, so each scan needs a fresh one.
    signal = new CancellationSignal();
    PlainPopupCard card = new PlainPopupCard(activity,
        duplicates ? "Checking media content" : "Reading media sizes", library.newChildBuilder());
    card.row("clock", "Read-only", "No files will be deleted or changed.");
    AlertDialog dialog = card.builder
        .setNegativeButton(UiText.t("Cancel"), (d, w) -> cancel()).create();
    card.dialog = dialog;
    dialog.setOnCancelListener(d -> cancel());
    // The success path sets completed before calling dismiss. Any other dismissal therefore
    // cancels the worker.
    dialog.setOnDismissListener(d -> {
      library.children.remove(dialog);
      if (!completed) cancel();
    });
    dialog.show();
    new Thread(() -> {
      try {
        // Video is read before audio, so when the 10,000-entry cap is reached the audio rows are
        // the ones cut.
        read(false);
        read(true);
        gate();
        MediaInventory.Result result = duplicates
            ? MediaInventory.inspect(entries,
                  uri -> activity.getContentResolver().openInputStream(Uri.parse(uri)),
                        this::gate, 2L * 1024L * 1024L * 1024L)
            : MediaInventory.totals(entries);
        gate();
        activity.ui.post(() -> {
          // The state is checked again on the UI thread because the library can leave its normal
          // state while the post is queued.
          if (cancelled || !library.alive || !library.normal() || activity.motionPaused) {
            dialog.dismiss();
            return;
          }
          completed = true;
          dialog.dismiss();
          show(result, duplicates);
        });
      } catch (Exception e) {
        activity.ui.post(() -> {
          completed = true;
          dialog.dismiss();
          if (!cancelled && library.alive && library.normal()
              && !activity.motionPaused)
            RabexToast.show(activity, "Media inspection stopped; files unchanged", Toast.LENGTH_LONG);
        });
      }
    }, "media-inventory").start();
  }

  /**
   * Passed to the cursor query so that cancel can abort a query already in flight.
   */
  CancellationSignal signal;

  void cancel() {
    cancelled = true;
    if (signal != null) signal.cancel();
  }

  /**
   * Throws instead of returning a flag. MediaInventory.inspect takes it as a callback, so a
   * cancellation unwinds the hashing work through the same catch in scan.
   */
  void gate() throws IOException {
    if (cancelled || !library.alive || activity.motionPaused
        || !library.normal() || library.playerAway)
      throw new IOException("Scan cancelled");
  }

  /**
   * Appends one row per MediaStore item, ordered by _ID ascending, for the chosen category.
   */
  void read(boolean audio) throws Exception {
    gate();
    if (!library.hasMediaPermission(audio)) {
      unavailable++;
      return;
    }
    Uri base = audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    try (Cursor cursor = activity.getContentResolver().query(base,
        new String[]{MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE}, null, null,
        MediaStore.MediaColumns._ID + " ASC", signal)) {
      if (cursor == null) {
        unavailable++;
        return;
      }
      while (cursor.moveToNext()) {
        gate();
        // The cap is checked before each add and spans both calls. For example, 9,000 videos leave
        // room for only 1,000 audio rows, after which limited is set.
        if (entries.size() >= 10_000) {
          limited = true;
          return;
        }
        String name = cursor.getString(1);
        entries.add(new MediaInventory.Entry(ContentUris.withAppendedId(base,
            cursor.getLong(0)).toString(),
            name == null ? "Media" : name, audio ? "Audio" : "Video",
            cursor.isNull(2) ? -1 : cursor.getLong(2)));
      }
    } catch (OperationCanceledException e) {
      throw e;
    } catch (SecurityException e) {
      unavailable++;
    }
  }

  /**
   * The totals case shows a card of counters. The duplicates case builds a scrollable page of
   * groups under the shared summary text.
   */
  void show(MediaInventory.Result result, boolean duplicates) {
    String state = Zero450Ui.mediaSummary(result.files, DlEngine.size(result.videoBytes),
        DlEngine.size(result.audioBytes), DlEngine.size(result.knownBytes),
        result.unknown, unavailable, limited);
    if (!duplicates) {
      PlainPopupCard card = new PlainPopupCard(activity,
          "Media storage (visible files)", library.newChildBuilder());
      card.row("file", "Visible files", String.valueOf(result.files))
          .row("videosLibrary", UiText.t("Video bytes"), DlEngine.size(result.videoBytes))
          .row("music", UiText.t("Audio bytes"), DlEngine.size(result.audioBytes))
          .row("archive", UiText.t("Known bytes"), DlEngine.size(result.knownBytes))
          .row("info", UiText.t("Unknown-size entries"), String.valueOf(result.unknown))
          .row("lock", UiText.t("Unavailable media categories"), String.valueOf(unavailable));
      if (limited) card.note("10000-entry limit reached; partial inventory");
      card.note("Private Space/Vault, inaccessible and non-media files are not included. "
          + "Provider-reported file bytes, not free disk space or app storage. "
          + "Missing permissions and unknown sizes are excluded.");
      card.builder.setPositiveButton(UiText.t("Close"), null);
      card.show();
      return;
    }
    LinearLayout page = activity.mbody();
    page.addView(activity.tv(state + UiText.t("\nBytes read for hashes: ")
            + DlEngine.size(result.readBytes) + UiText.t("\nUnreadable/changed: ")
            + result.unreadable + (result.budgetReached
            ? UiText.t("\n2 GB budget reached. Results are partial.") : ""),
        12, activity.cSub()));
    int groups = 0;
    for (List<MediaInventory.Entry> group : result.duplicates) {
      // Groups with indexes 0 to 99 are rendered. The 101st group adds the "More groups" note and
      // stops the loop.
      if (groups++ >= 100) {
        page.addView(activity.tv("More groups found. Showing first 100 groups only.", 12,
            activity.cSub()));
        break;
      }
      // The header uses the first entry's size, so this relies on every group being non-empty.
      StringBuilder text = new StringBuilder(Zero450Ui.sameBytes(
          DlEngine.size(group.get(0).size)));
      int shown = 0;
      for (MediaInventory.Entry item : group) {
        // Up to 20 names are listed per group. A group of 25 shows 20 names and then "More
        // identical files: 5".
        if (shown++ >= 20) {
          text.append("\n").append(UiText.t("More identical files: ")).append(group.size() - 20);
          break;
        }
        // Names longer than 200 characters are cut to 200 and given an ellipsis.
        String label = item.name.length() > 200 ? item.name.substring(0, 200) + "..." : item.name;
        text.append("\n").append(label);
      }
      page.addView(activity.tv(text.toString(), 13, activity.cText()));
    }
    if (result.duplicates.isEmpty())
      page.addView(activity.tv("No confirmed duplicates among the files fully checked. "
          + "This does not prove the whole device has none.", 13, activity.cText()));
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(page);
    PlainPopupCard.viewer(activity, library.newChildBuilder(),
        "Read-only duplicate results", scroll)
        .setPositiveButton(UiText.t("Close"), null).show();
  }


  static void favorites(MediaLibrary library) {
    if (!library.normal()) return;
    MainActivity activity = library.a;
    ArrayList<String> ids = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();
    for (Map.Entry<String, ?> entry : activity.sp.getAll().entrySet())
      if (entry.getKey().startsWith("mediaFavorite:")
          && Boolean.TRUE.equals(entry.getValue())) {
        String uri = entry.getKey().substring("mediaFavorite:".length());
        if (!uri.startsWith("content://media/")) continue;
        String name = null;
        // No break is used, so the last matching item's name wins.
        for (MediaLibrary.Item item : library.items) if (item.uri.toString().equals(uri)) name = item.name;
        JSONObject saved = activity.ph().find(uri);
        if (name == null && saved != null) name = saved.optString("name", null);
        ids.add(uri);
        labels.add(name == null ? "Saved media (name unavailable)" : name);
      }
    if (ids.isEmpty()) {
      PlainPopupCard card = new PlainPopupCard(activity,
          "Favorites (local normal media)", library.newChildBuilder());
      card.row("file", "No saved local favorites",
              "Use Favorite in normal audio playback.")
          .note("Online favorites are not included in this local view.");
      card.builder.setPositiveButton(UiText.t("Close"), null);
      card.show();
      return;
    }
    // ids and labels are parallel lists, so the tapped index i selects both the URI and its label
    // for playMedia.
    library.newChildBuilder().setTitle(UiText.t("Local favorites (normal media)"))
        .setItems(UiText.t(labels.toArray(new String[0])), (d, i) -> {
          if (library.normal()) activity.playMedia(
              new String[]{ids.get(i)}, new String[]{labels.get(i)}, 0, null, null);
        }).setNegativeButton(UiText.t("Close"), null).show();
  }
}
