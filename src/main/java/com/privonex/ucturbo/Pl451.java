/*
 * Chooses which queue item a reopened player should jump to, and resumes playback from any state.
 * pickHeld reads the player's queue as URI strings and passes it to pickIndex with the requested
 * start URI. A reattach from the notification or from reopenHeld keeps the current item.
 */
package com.privonex.ucturbo;

import android.content.Intent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

final class Pl451 {
    private Pl451() { }
    /**
     * Returns -1, meaning stay put, on reattach, a null queue, an empty request, or a request that
     * is already current. Otherwise it returns the first matching index; for example, queue [a, b,
     * c] with current a and request c gives 2.
     */
    static int pickIndex(String[] queue, String current, String requested,
                         boolean reattachRequested) {
        if (reattachRequested || queue == null
                || requested == null || requested.isEmpty()) return -1;
        if (requested.equals(current)) return -1;
        for (int i = 0; i < queue.length; i++) {
            if (requested.equals(queue[i])) return i;
        }
        return -1;
    }
    static void pickHeld(PlayerActivity act, Intent notificationIntent) {
        try {
            if (act == null || act.player == null || act.uris == null
                    || act.startIdx < 0 || act.startIdx >= act.uris.length) return;
            boolean reattach = notificationIntent != null && (
                    notificationIntent.getBooleanExtra("notificationReturn", false)
                            || notificationIntent.getBooleanExtra("rabexReattach451", false));
            // Items without a local configuration become null entries, which never match a
            // request.
            String[] order = new String[act.player.getMediaItemCount()];
            for (int i = 0; i < order.length; i++) {
                MediaItem item = act.player.getMediaItemAt(i);
                order[i] = item.localConfiguration == null
                        ? null : item.localConfiguration.uri.toString();
            }
            MediaItem current = act.player.getCurrentMediaItem();
            String currentUri = current == null || current.localConfiguration == null
                    ? null : current.localConfiguration.uri.toString();
            int target = pickIndex(order, currentUri, act.uris[act.startIdx], reattach);
            if (target >= 0) {
                act.player.seekTo(target, 0L);
                act.player.play();
            }
        } catch (RuntimeException chooserFault) {
            RingLog439.note("pl451.pick", chooserFault);
        }
    }
    static void play(Player player) {
        if (player == null) return;
        int state = player.getPlaybackState();
        // An ended player restarts from zero and an idle one with items is prepared, so the play
        // call resumes playback.
        if (state == Player.STATE_ENDED) player.seekTo(0L);
        else if (state == Player.STATE_IDLE && player.getMediaItemCount() > 0) player.prepare();
        player.play();
    }
}
