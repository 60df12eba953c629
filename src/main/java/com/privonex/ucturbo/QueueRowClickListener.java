/*
 * Click handler for one queue row. It keeps every value captured when the row was set up and, on
 * click, passes them with the clicked view to PlayerActivity.playQueueRow. The values are final,
 * so a click uses the player, resume position and snapshot list from when the listener was made.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

public final class QueueRowClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    public final AlertDialog dialog;
    public final ExoPlayer player;
    public final long resume;
    public final MediaItem item;
    public final int index;
    public final String name;
    public final List snapshot;
    public final int count;

    public QueueRowClickListener(PlayerActivity activity, AlertDialog dialog, ExoPlayer player, long resume, MediaItem item, int index, String name, List snapshot, int count) {
        this.activity = activity;
        this.dialog = dialog;
        this.player = player;
        this.resume = resume;
        this.item = item;
        this.index = index;
        this.name = name;
        this.snapshot = snapshot;
        this.count = count;
    }

    public final void onClick(View view) {
        // The clicked view goes last, after the nine stored values in constructor order.
        PlayerActivity.playQueueRow(this.activity, this.dialog, this.player, this.resume, this.item, this.index, this.name, this.snapshot, this.count, view);
    }
}
