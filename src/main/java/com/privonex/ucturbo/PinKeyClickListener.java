/*
 * Carries the PIN dialog's state into a click handler. Each click passes every captured field,
 * plus the clicked view, to MainActivity.pressPinKey, which does the work.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

public final class PinKeyClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * busy and firstPin are one-element arrays and entered is a builder, so changes made through
     * them are shared with every other holder of the same objects.
     */
    public final boolean[] busy;
    public final StringBuilder entered;
    public final boolean set;
    public final String key;
    public final TextView title;
    public final TextView msg;
    public final Dialog dialog;
    public final Runnable ok;
    public final Runnable refresh;
    public final Runnable bio;
    public final String[] firstPin;
    public final TextView okKey;

    public PinKeyClickListener(MainActivity activity, boolean[] busy, StringBuilder entered,
            boolean set, String key, TextView title, TextView msg, Dialog dialog, Runnable ok,
            Runnable refresh, Runnable bio, String[] firstPin, TextView okKey) {
        this.activity = activity;
        this.busy = busy;
        this.entered = entered;
        this.set = set;
        this.key = key;
        this.title = title;
        this.msg = msg;
        this.dialog = dialog;
        this.ok = ok;
        this.refresh = refresh;
        this.bio = bio;
        this.firstPin = firstPin;
        this.okKey = okKey;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Nothing is read or changed here; set and key stay as given at construction, while the
        // shared holders are read afresh on each click.
        MainActivity.pressPinKey(this.activity, this.busy, this.entered, this.set, this.key, this.title, this.msg, this.dialog, this.ok, this.refresh, this.bio, this.firstPin, this.okKey, view);
    }
}
