package com.privonex.ucturbo;

import static com.privonex.ucturbo.PlayerTest.in;
import static com.privonex.ucturbo.PlayerTest.pick;
import static com.privonex.ucturbo.PlayerTest.tap;
import static com.privonex.ucturbo.PlayerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The media library and the online music home, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    /** Taps a row of the anchored menu, whose action runs once the menu has closed. */
    static void popup(String label) {
        android.widget.ListView list = (android.widget.ListView) PlayerTest.find(
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), android.widget.ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (StartTest.find(row, UiText.t(label)) == null) continue;
            list.performItemClick(row, i, i);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            return;
        }
        throw new AssertionError("no menu row " + label);
    }

    @SuppressWarnings("unchecked")
    @Test public void foldersCategoryFavoriteMiniPlayerResumeRowAndStorageTools() {
        ActivityController<MainActivity>[] c = new ActivityController[1];
        MainActivity a = PlayerTest.startWithMedia(c);
        tap(StartTest.find(a.rabexNav, "My Tools"));
        tap(StartTest.inLatestDialog("Media Player"));
        Dialog lib = MediaLibrary.current.dialog;
        until("folders", () -> in(lib, "Camera") != null);
        assertNotNull(in(lib, "2 videos"));
        tap(in(lib, "Folder options for Camera"));
        popup("Set category");
        pick("Movies");
        assertEquals("Movies", a.sp.getString("mediaCat:video:11", ""));

        tap(in(lib, "Camera"));
        tap(in(lib, "Options for Party.mp4"));
        popup("Favorite");
        String party = "content://media/external/video/media/2";
        assertTrue(a.sp.getBoolean("mediaFavorite:" + party, false));
        tap(in(lib, "Feature menu"));
        popup("Favorites");
        pick("Party.mp4");
        c[0].pause().stop();
        PlayerActivity p = PlayerTest.player(shadowOf(a).getNextStartedActivity());
        PlayerTest.drag(p.seek, 0.5f);
        p.onBackPressed();
        assertTrue(p.player.isPlaying());

        // Back in the app: the library returns with the mini player and the item's resume line.
        c[0].restart().start().resume();
        PlayerTest.later(1000);
        assertTrue(lib.isShowing());
        assertEquals("Party", MediaLibrary.current.miniOpen.getText().toString());
        assertNotNull(in(lib, "0:30 / 1:00 - 50% watched"));
        tap(MediaLibrary.current.miniToggle);
        assertTrue(!PlayerActivity.held.isPlaying());

        tap(in(lib, "Feature menu"));
        popup("Media storage");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the storage card", () -> StartTest.inLatestDialog("Visible files") != null);
        assertNotNull(StartTest.inLatestDialog("4"));
        ShadowDialog.getLatestDialog().dismiss();
        tap(in(lib, "Feature menu"));
        popup("Inspect duplicates");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the duplicates", () -> StartTest.inLatestDialog("Read-only duplicate results") != null);
        String found = PlayerTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(found, found.contains("Confirmed identical bytes (SHA-256), 39.1 KB each:\nMorning.mp3\nEvening.mp3"));
    }
}
