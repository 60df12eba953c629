package com.privonex.ucturbo;

import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Home button handling: opens the home in its own card when the current tab
 * holds a real page, and remembers which tab the card was opened from.
 */
final class Home451Tab {

    /* Home actions: show the home in the current tab, or in a separate card. */
    static final int IN_PLACE = 0;
    static final int OWN_CARD = 1;

    /** Tab count at which, in Private Space, no separate home card is opened. */
    static final int PRIVATE_LIMIT = 200;

    private Home451Tab() {}

    /**
     * Decides the home action for a tab. A real page gets its own card,
     * unless Private Space is active and the tab count reached PRIVATE_LIMIT.
     */
    static int action(boolean realPage, boolean privateActive, int tabCount) {
        if (!realPage) return IN_PLACE;
        // In Private Space the limit is inclusive: 199 tabs still get a card, 200 or more keep the
        // home in place.
        if (privateActive && tabCount >= PRIVATE_LIMIT) return IN_PLACE;
        return OWN_CARD;
    }

    /**
     * Whether a tab can be reused as the home card: not the current tab, not
     * loaded, pinned or grouped, no URL, not kept, same incognito and Private
     * Space state, not a hidden popup and not a local document.
     */
    static boolean reusable(boolean current, boolean active, String url,
                            boolean keptTab, boolean sameIncognito,
                            boolean samePrivateSpace, boolean popup,
                            boolean localDocument) {
        return !current && !active && (url == null || url.isEmpty()) && !keptTab
            && sameIncognito && samePrivateSpace && !popup && !localDocument;
    }

    /** Index of the last reusable tab, or -1. */
    static int pick(boolean[] reusable) {
        if (reusable == null) return -1;
        // Scanning from the end returns the highest matching index; an empty array gives -1.
        for (int i = reusable.length - 1; i >= 0; i--)
            if (reusable[i]) return i;
        return -1;
    }

    /**
     * Back returns to the origin tab only while the card shows the home, is
     * not kept, and the origin is still open and is another tab.
     */
    static boolean backToOrigin(boolean hasOrigin, boolean homeOwner,
                                boolean keptTab, boolean openTab,
                                boolean sameAsHome) {
        return hasOrigin && homeOwner && !keptTab && openTab && !sameAsHome;
    }

    /**
     * Null for a null tab, a card with no link, or an origin that has already been collected.
     */
    static MainActivity.Tab origin(MainActivity.Tab tab) {
        try {
            WeakReference<MainActivity.Tab> reference = tab == null ? null : ORIGIN.get(tab);
            return reference == null ? null : reference.get();
        } catch (Throwable ignored) { return null; }
    }

    /** Home card -> tab it was opened from. */
    static final Map<MainActivity.Tab, WeakReference<MainActivity.Tab>> ORIGIN =
        new WeakHashMap<>();

    static boolean realPage(MainActivity a, MainActivity.Tab tab) {
        try { return tab != null && Home450Keep.keepFor(tab.wv != null, tab.url,
            tab.localDocument, tab.hiddenPopup); }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Opens the home in its own card: pauses media in the current tab, reuses
     * an empty matching tab or adds a new one, and links it to the current tab
     * unless dropOrigin is set. Returns false when the home stays in place.
     */
    static boolean home(MainActivity a, MainActivity.Tab tab, boolean dropOrigin) {
        if (a == null || tab == null) return false;
        boolean changed = false;
        try {
            if (!a.tabs.contains(tab)) return false;
            // The tab count covers every tab in the list, whatever its incognito or Private Space
            // state.
            int action = action(realPage(a, tab), a.privateWorldActive, a.tabs.size());
            if (action != OWN_CARD) return false;
            try { a.hideKb(); a.hideTopSugg(); } catch (Throwable ignored) {}
            WebView w = tab.wv;
            if (w != null) try {
                // Each element is paused in its own try, so one failing element does not stop the
                // rest; no result is awaited.
                w.evaluateJavascript("(function(){try{var m=document.querySelectorAll('video,audio');"
                    + "for(var i=0;i<m.length;i++){try{m[i].pause();}catch(e){}}}catch(e){}})();", null);
            } catch (Throwable ignored) {}
            List<MainActivity.Tab> list = a.tabs;
            // One flag per tab, in list order, so the index from pick can be passed straight to
            // list.get.
            boolean[] ok = new boolean[list.size()];
            for (int i = 0; i < ok.length; i++) {
                MainActivity.Tab c = list.get(i);
                // A tab counts as in use when it has a WebView, is pinned or belongs to a
                // non-empty group.
                ok[i] = Home451Tab.reusable(c == tab,
                    c.wv != null || c.pinned || (c.group != null && !c.group.isEmpty()),
                    c.url, Home450Keep.kept(c) != null,
                    c.incognito == tab.incognito, c.privateWorld == tab.privateWorld,
                    c.hiddenPopup, c.localDocument);
            }
            int target = pick(ok);
            MainActivity.Tab card;
            boolean reused = target >= 0;
            if (reused) card = list.get(target);
            else {
                card = new MainActivity.Tab();
                // A new card is incognito when the current tab is, or when Private Space is
                // active.
                card.incognito = tab.incognito || a.privateWorldActive;
                card.privateWorld = a.privateWorldActive;
                list.add(card);
                target = list.size() - 1;
                changed = true;
            }
            // With dropOrigin, a reused card also loses any link left from an earlier opening, so
            // Back will not return there.
            if (dropOrigin) ORIGIN.remove(card);
            else ORIGIN.put(card, new WeakReference<>(tab));
            changed = true;
            a.cur = target;
            a.showTab(target);
        } catch (Throwable ignored) { return changed; }
        try { a.persistTabs(); } catch (Throwable ignored) {}
        return true;
    }

    static boolean back(MainActivity a, MainActivity.Tab card) {
        if (a == null || card == null) return false;
        try {
            WeakReference<MainActivity.Tab> reference = ORIGIN.get(card);
            MainActivity.Tab source = reference == null ? null : reference.get();
            boolean backToSource = backToOrigin(source != null, Home450Keep.homeShowing(card),
                Home450Keep.kept(card) != null, source != null && a.tabs.contains(source),
                source == card);
            if (!backToSource) {
                // The link is dropped only when the origin is gone or closed, or the card no
                // longer shows the home; a kept card keeps it.
                if (reference != null && (source == null || !Home450Keep.homeShowing(card)
                        || !a.tabs.contains(source))) ORIGIN.remove(card);
                return false;
            }
            // The link is removed before the card closes, so the map never points from a closed
            // card.
            ORIGIN.remove(card);
            int cardIndex = a.tabs.indexOf(card), origin = a.tabs.indexOf(source);
            if (cardIndex < 0 || origin < 0) return false;
            a.cur = origin;
            a.closeTab(cardIndex);
            // closeTab may select another tab, and removing the card can shift the origin down by
            // one, so its index is looked up again.
            if (a.tab() != source) {
                int selected = a.tabs.indexOf(source);
                if (selected >= 0) a.showTab(selected);
            }
            try { a.persistTabs(); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable ignored) { return false; }
    }

    static boolean clearHomeSearch(String tag, boolean openHome,
                                   boolean editing, int length) {
        // Empty text (length 0) needs no clearing.
        return "Home".equals(tag) && openHome && !editing && length > 0;
    }

    /**
     * Clears the home search field when the "Home" page is shown, the home
     * view is attached and the field holds text but is not being edited.
     */
    static void homeShown(MainActivity a, String tag) {
        try {
            if (a.homeSearch == null) return;
            // The home counts as open only when its view is attached directly to a.pageArea.
            if (Home451Tab.clearHomeSearch(tag, a.homeView != null
                        && a.homeView.getParent() == a.pageArea,
                    a.homeSearch.hasFocus(), a.homeSearch.length())) {
                a.homeSearch.setText("");
            }
        } catch (Throwable ignored) {}
    }

}
