/*
 * Tracks Activity-bound listeners and static references so they can be released when a
 * MainActivity is destroyed, and keeps a small heap reserve for out-of-memory reporting. clipOn
 * and clipOff pair a clipboard listener with its manager in CLIP, keyed by activity. destroyed()
 * calls clipOff and then clears each other module's static field only when that field points at
 * the destroyed activity, each step guarded on its own. oom() drops the reserve before recording
 * the crash.
 */
package com.privonex.ucturbo;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/** Activity-owned references and flags cleared before destruction completes. */
final class Leak453r7 {
    private Leak453r7(){}

    // -- live clipboard-listener ownership -------------------
    static final Map<MainActivity,Object[]> CLIP=new HashMap<>();
    /** Activity that currently owns the download engine listener. */
    static volatile WeakReference<MainActivity> dlOwner=new WeakReference<>(null);

    /**
     * Registers at most one listener per activity on the application-context clipboard, storing
     * manager and listener so clipOff removes the same instances; any failure leaves no map entry.
     */
    static synchronized void clipOn(MainActivity a){
        try{
            if(CLIP.containsKey(a)) return;
            ClipboardManager cm=(ClipboardManager)a.getApplicationContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if(cm==null) return;
            ClipboardManager.OnPrimaryClipChangedListener l=a.clipShield().listener();
            cm.addPrimaryClipChangedListener(l);
            CLIP.put(a,new Object[]{cm,l});
        }catch(Throwable ignored){}
    }

    static synchronized void clipOff(MainActivity a){
        // The entry is removed before unregistering, so the activity leaves the map even if
        // removal throws.
        Object[] e=CLIP.remove(a);
        if(e==null) return;
        try{
            ((ClipboardManager)e[0]).removePrimaryClipChangedListener(
                    (ClipboardManager.OnPrimaryClipChangedListener)e[1]);
        }catch(Throwable ignored){}
    }

    /** Number of registered clipboard listeners. */
    static synchronized int clipCount(){ return CLIP.size(); }

    /**
     * Held weakly so ownership does not keep a destroyed activity alive; each call replaces the
     * previous owner.
     */
    static void dlOwner(MainActivity a){ dlOwner=new WeakReference<>(a); }

    /** Every clear is independently guarded; nothing throws. */
    static void destroyed(MainActivity a){
        clipOff(a);
        try{UpdGate453r7.detach(a);}catch(Throwable ignored){}
        try{Intro453r7.forget(a);}catch(Throwable ignored){}
        try{
            // Only the current owner detaches the download listener, so a newer activity's
            // listener stays in place.
            if(dlOwner.get()==a){
                dlOwner=new WeakReference<>(null);
                DlEngine e=DlEngine.peek450();
                if(e!=null) e.setListener(null);
            }
        }catch(Throwable ignored){}
        // Each VPN holder is cleared only when it belongs to this activity, and the Vpn439
        // listener is detached with it.
        try{ if(Vpn439Ui.act==a){Vpn439Ui.act=null;Vpn439Ui.page=null;Vpn439Ui.body=null;Vpn439Ui.statsLine=null;Vpn439.setListener(null);} }catch(Throwable ignored){}
        try{ VpnPage440.Host h=VpnPage440.host; if(h!=null&&h.a==a){VpnPage440.host=null;VpnPage440.body=null;VpnPage440.logo=null;VpnPage440.stats=null;Vpn439.setListener(null);} }catch(Throwable ignored){}
        try{ IntroV2 v=VersionIntro441.showing; if(v!=null&&v.a==a){VersionIntro441.showing=null;VersionIntro441.hidden.clear();} }catch(Throwable ignored){}
        try{ WeakReference w=OfflinePage436.waitingFor; if(w!=null&&w.get()==a) OfflinePage436.disarm((ConnectivityManager)a.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)); }catch(Throwable ignored){}
    }

    // -- optional OOM reserve ----------------------------
    /** Optional convenience allocation. A constrained heap is non-fatal. */
    static volatile byte[] reserve;
    /**
     * Allocates 128 KiB once; if allocation fails the field stays null and a later call tries
     * again.
     */
    static void reserve(){ if(reserve==null) try{reserve=new byte[128*1024];}catch(Throwable ignored){} }

    /** Recognises an OOM, releases the reserve and records the crash. */
    static boolean oom(Context c,Throwable t){
        if(!Fix453r7.isOom(t)) return false;
        reserve=null; // frees memory for the reporting below
        try{Log.e("RabexBrowser","OutOfMemoryError: Rabex Browser ran out of memory.");}catch(Throwable ignored){}
        // When Oom453r9.write() returns false, the message is saved to the "uct" preferences
        // instead; commit() writes synchronously, and crashAt and p08JavaAt get the same
        // timestamp.
        if(!Oom453r9.write()) try{
            SharedPreferences sp=c.getSharedPreferences("uct",Context.MODE_PRIVATE);
            long now=System.currentTimeMillis();
            sp.edit().putString("crashlog","OutOfMemoryError: Rabex Browser ran out of memory.")
              .putLong("crashAt",now).putLong("p08JavaAt",now).commit();
        }catch(Throwable ignored){}
        // Reports true for any recognised OOM, even when recording failed.
        return true;
    }
}
