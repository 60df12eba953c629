package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

/**
 * Click listener holding the dialog, engine and other values captured at creation. On a click it
 * passes them, in constructor order followed by the clicked view, to the static PlayerActivity
 * method it calls.
 */
public final /* synthetic */ class PlayerActivity$$ExternalSyntheticLambda10 implements View.OnClickListener {
    public final /* synthetic */ PlayerActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ ExoPlayer f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ MediaItem f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ List f$7;
    public final /* synthetic */ int f$8;

    public /* synthetic */ PlayerActivity$$ExternalSyntheticLambda10(PlayerActivity playerActivity, AlertDialog alertDialog, ExoPlayer exoPlayer, long j, MediaItem mediaItem, int i, String str, List list, int i2) {
        this.f$0 = playerActivity;
        this.f$1 = alertDialog;
        this.f$2 = exoPlayer;
        this.f$3 = j;
        this.f$4 = mediaItem;
        this.f$5 = i;
        this.f$6 = str;
        this.f$7 = list;
        this.f$8 = i2;
    }

    public final void onClick(View view) {
        PlayerActivity.$r8$lambda$2rKFbQI1_7i9y5iob_57KmYsPyo(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, view);
    }
}
