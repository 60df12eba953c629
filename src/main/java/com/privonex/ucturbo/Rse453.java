/*
 * Launches the consent prompt carried by a RecoverableSecurityException, so the caller gets a
 * result under its request code.
 */
package com.privonex.ucturbo;

import android.app.RecoverableSecurityException;
import android.content.IntentSender;

/**
 * Bridge for MediaStore ownership prompts raised as RecoverableSecurityException.
 */
final class Rse453 {
    private Rse453() {}

    static boolean is(Throwable t) { return t instanceof RecoverableSecurityException; }

    /**
     * Casts without checking, so callers must test is first, as ask does.
     */
    static void send(MainActivity a, Throwable t, int request) throws IntentSender.SendIntentException {
        a.startIntentSenderForResult(((RecoverableSecurityException) t).getUserAction()
                .getActionIntent().getIntentSender(), request, null, 0, 0, 0);
    }

    static boolean ask(MainActivity a, Throwable t, int request) {
        if (!is(t)) return false;
        // True only when the prompt was launched; a failure is logged and reported as false.
        try { send(a, t, request); return true; } catch (Throwable failure) {
            RingLog439.note(a, "ps.hide.delete-ask", failure); return false;
        }
    }
}
