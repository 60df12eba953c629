/*
 * Passes download notification actions to the engine: only the four uct.dl actions are accepted,
 * with the item id from the extra.
 */
package com.privonex.ucturbo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles download notification actions. */
public class DlReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent in) {
        UiText.use(c);
        if (in == null) return;
        String act = in.getAction();
        if (!"uct.dl.PAUSE".equals(act) && !"uct.dl.RESUME".equals(act)
                && !"uct.dl.CANCEL".equals(act)
                && !"uct.dl.PAUSEALL".equals(act)) return;
        final android.content.BroadcastReceiver.PendingResult pr = goAsync();
        try {
            // goAsync keeps the broadcast open until the engine calls pr::finish; if the hand-off
            // throws, finish runs here instead.
            DlEngine.get(c.getApplicationContext()).notificationAction(act,
                    in.getLongExtra("id", -1L), pr::finish);
        } catch (RuntimeException e) { pr.finish(); }
    }
}
