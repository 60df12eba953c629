/*
 * Forwards a plain-text share to MainActivity as a copy of the incoming intent marked with a
 * vdShare extra, records progress marks, and always finishes itself whether or not anything was
 * forwarded.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class VdShareActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        UiText.use(this);
        super.onCreate(b);
        try {
        ShareRouteFacts.mark(this, "relay_in");
        Intent i = getIntent();
        if (i != null && Intent.ACTION_SEND.equals(i.getAction())
                && "text/plain".equals(i.getType())) {
            // Copying the incoming intent keeps its text extras and type for MainActivity.
            Intent out = new Intent(i);
            out.setClass(this, MainActivity.class);
            out.putExtra("vdShare", true);
            ShareRouteFacts.mark(this, "relay_forward");
            startActivity(out);
        }
        } catch (Throwable t) { ShareRouteFacts.mark(this, "relay_failed"); }
        finish(); 
    }
}
