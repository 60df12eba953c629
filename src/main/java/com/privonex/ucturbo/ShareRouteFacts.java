/*
 * Route marking is switched off: ENABLED is false and mark does nothing.
 */
package com.privonex.ucturbo;

import android.content.Context;

final class ShareRouteFacts {
    static final boolean ENABLED = false;

    /** No-op. */
    static void mark(Context context, String route) {
    }
}
