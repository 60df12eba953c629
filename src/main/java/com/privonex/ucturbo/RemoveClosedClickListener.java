package com.privonex.ucturbo;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Click handler that keeps the values captured when it was built and passes them, with the clicked
 * view, to a static MainActivity method.
 */
public final /* synthetic */ class RemoveClosedClickListener implements View.OnClickListener {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ int[] state;
    public final /* synthetic */ Dialog dialog;
    public final /* synthetic */ String url;
    public final /* synthetic */ String title;
    public final /* synthetic */ int index;
    public final /* synthetic */ Runnable[] render;
    public final /* synthetic */ String host;
    public final /* synthetic */ JSONObject entry;
    public final /* synthetic */ LinearLayout row;
    public final /* synthetic */ IconView icon;

    public RemoveClosedClickListener(MainActivity activity, int[] ints, Dialog dialog, String text,
            String text2, int index, Runnable[] runnables, String text3, JSONObject json, LinearLayout layout,
            IconView icon) {
        this.activity = activity;
        this.state = ints;
        this.dialog = dialog;
        this.url = text;
        this.title = text2;
        this.index = index;
        this.render = runnables;
        this.host = text3;
        this.entry = json;
        this.row = layout;
        this.icon = icon;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Argument order must match that method's parameter list. The arrays are passed by
        // reference, so any changes the method makes to them are seen by every holder.
        MainActivity.removeClosedEntry(this.activity, this.state, this.dialog, this.url, this.title, this.index, this.render, this.host, this.entry, this.row, this.icon, view);
    }
}
