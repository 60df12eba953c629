package com.privonex.ucturbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

/** The media player screen: video or music, its controls layer and its dialogs. */
public class PlayerActivity extends Activity {
    /** Playing a Private Space file: windows are secure and dialogs are tracked in privateDialogs. */
    boolean privateSource;
    final ArrayList<Dialog> privateDialogs = new ArrayList<>();
    /** Music without a picture, rather than video. */
    boolean audioMode;
    /** Open menus and panels; the controls stay up while any is open. */
    int openMenus;
    final Handler h = new Handler(Looper.getMainLooper());
    /** The controls layer that kick() shows and hide takes away after a pause. */
    View controls;
    final Runnable hide = () -> {
        if (openMenus == 0 && controls != null) controls.setVisibility(View.GONE);
    };

    /** Shows the controls and restarts their auto-hide timer (none while a menu is open). */
    void kick() {
        if (controls != null) controls.setVisibility(View.VISIBLE);
        h.removeCallbacks(hide);
        if (openMenus == 0) h.postDelayed(hide, 3500);
    }

    /** Player dialogs wear the media glass. */
    void themePlayerDialog(AlertDialog d) { MediaGlass.themeDialog(d); }
}
