/*
 * Captures what one clicked view needs and, on each click, passes all of it along with that view
 * to MainActivity.removeClosedEntry; the listener holds no logic of its own, so changes in
 * behaviour belong in that static method.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class RemoveClosedClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * state and render are arrays, so removeClosedEntry works on the very objects the creator
     * holds, and any value it stores in them is seen by every other holder.
     */
    public final int[] state;
    public final Dialog dialog;
    public final String url;
    public final String title;
    public final int index;
    public final Runnable[] render;
    public final String host;
    public final JSONObject entry;
    public final LinearLayout row;
    public final IconView icon;

    public RemoveClosedClickListener(MainActivity activity, int[] state, Dialog dialog, String url,
            String title, int index, Runnable[] render, String host, JSONObject entry, LinearLayout row,
            IconView icon) {
        this.activity = activity;
        this.state = state;
        this.dialog = dialog;
        this.url = url;
        this.title = title;
        this.index = index;
        this.render = render;
        this.host = host;
        this.entry = entry;
        this.row = row;
        this.icon = icon;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.removeClosedEntry(this.activity, this.state, this.dialog, this.url, this.title, this.index, this.render, this.host, this.entry, this.row, this.icon, view);
    }
}
