package com.privonex.ucturbo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Keeps download progress, start notices, and notification labels aligned with current UI state. */
final class Dl452r3 {
    static final long SLOW = 250, FAST = 33;

    private Dl452r3(){}

    static long frameDelay(boolean onScreen, boolean moving){
        return onScreen && moving ? FAST : SLOW;
    }

    /**
     * One shared scratch rect, created on first use and overwritten by every call.
     */
    static Rect vis;
    /** Whether {@code view} is on screen now. Errs visible (fast) from any trouble. */
    static boolean onScreen(View view){
        try{
            if(vis == null) vis = new Rect();
            return view.getLocalVisibleRect(vis);
        }catch(Throwable ignored){
            return true;
        }
    }

    /** The view hosting {@code notice}, else {@code screen}. */
    static View host(View screen, Drawable notice){
        Drawable.Callback cb = notice == null ? null : notice.getCallback();
        return cb instanceof View ? (View) cb : screen;
    }

    /** Whether the view is on screen and its count is moving, i.e. whether frames run fast. */
    static boolean fast(View screen, Count452.Smooth smooth){
        return frameDelay(onScreen(screen), smooth.moving(System.currentTimeMillis())) == FAST;
    }

    /** Per-item smooth state; weak keys let it go with the item. */
    static final Map<DlCore.Item, Count452.Smooth> SMOOTH =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Shared smooth state of one item, keyed by the item rather than by a drawable, so a new
     *  drawable for the same item continues from the shown position. */
    static Count452.Smooth smooth(DlCore.Item item, long target, long now){
        // Locks the map itself, the same mutex synchronizedMap uses, so get, put and jump in keep
        // happen as one step.
        synchronized(SMOOTH){ return keep(SMOOTH, item, target, now); }
    }

    /** How far past the last target a state may be reused; beyond it the state jumps. */
    static final long REUSE = 3000;

    static <K> Count452.Smooth keep(Map<K, Count452.Smooth> store,
                                    K key, long target, long now){
        Count452.Smooth st = store.get(key);
        if(st == null){ st = new Count452.Smooth(); store.put(key, st); }
        if(!reusable(st, target, now)) st.jump(target, now);
        return st;
    }

    static boolean reusable(Count452.Smooth st, long target, long now){
        // Example: lastTarget 10000, shown 40.7; at now 12500 target 41 is reused, target 39 jumps
        // (below 40), now 13001 jumps, and a now before lastTarget jumps.
        return st.init && now >= st.lastTarget && now - st.lastTarget <= REUSE && target >= (long) Math.floor(st.shown);
    }

    static final String SLOT_WAIT = "Will start when a download slot frees up";

    static boolean slotsFull(int active, int max){
        // A max below 1 counts as 1, so one active download fills the slots.
        return active >= Math.max(1, max);
    }

    /** Only items not yet running get the slot-wait note, and only when all slots are busy. */
    static void startNowNote(DlUi ui, DlCore.Item item){
        int active = 0;
        // The running check and the count use the engine lock; the toast is shown outside it.
        synchronized(ui.e){
            if(item.running) return;
            for(DlCore.Item it : ui.e.items) if(it.running) active++;
        }
        if(slotsFull(active, ui.e.maxActive()))
            RabexToast.show(ui.a, UiText.t(SLOT_WAIT), Toast.LENGTH_LONG);
    }

    /**
     * Language the channel names were last set for; null forces a rename on the next call.
     */
    static volatile String chLang;

    static boolean needRename(String have, String now){
        // A null current language never renames; a null previous one always does.
        return now != null && !now.equals(have);
    }

    /** Channel names are set at creation, so they are renamed when the app language changes. */
    static void renameChannels(NotificationManager nm){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || nm == null) return;
        String now;
        try{ now = UiText.code(); }catch(Throwable th){ return; }
        if(!needRename(chLang, now)) return;
        chLang = now;
        try{
            rename(nm, "uct_dl", "Downloads in progress");
            rename(nm, "uct_dl_done", "Download finished");
            rename(nm, "uct_dl_fail", "Download failed");
            rename(nm, "app_updates_high", "App updates");
            rename(nm, "page_monitor", "Page monitor");
        }catch(Throwable th){ chLang = null; }
    }

    static void rename(NotificationManager nm, String id, String en){
        NotificationChannel ch = nm.getNotificationChannel(id);
        if(ch == null) return;
        String name = UiText.t(en);
        if(name.equals(String.valueOf(ch.getName()))) return;
        ch.setName(name);
        // Recreating an existing channel id updates its name.
        nm.createNotificationChannel(ch);
    }

    static void hi(Map<String, String> m){
        m.put(SLOT_WAIT, "जैसे ही कोई डाउनलोड रुकेगा या पूरा होगा, यह शुरू हो जाएगा");
    }
}
