/*
 * Issues one-time random tokens that bind a set of media URLs to the tab and page that exposed
 * them, and later redeems a token to open MediaQualityUi for one of those URLs. bind refuses
 * incognito tabs, pages on denied hosts and pages that are no longer the tab's current URL. open
 * rejects a token that expired, a URL not bound to it, or an activity, tab, page or permission
 * epoch changed since binding. Both methods lock the class because they share the entries map.
 */
package com.privonex.ucturbo;

import android.os.SystemClock;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Short-lived tokens that tie player sources to the page and tab they came from. */
final class PlayerDownloadBridge {
    /**
     * Weak references stop a stored entry from keeping the activity or tab alive; epoch is the
     * tab's permission epoch at binding.
     */
    static final class Entry {
        WeakReference<MainActivity> owner;
        WeakReference<MainActivity.Tab> tab;
        long epoch;
        long expires;
        String page;
        String ua;
        Set<String> sources;
    }

    /**
     * Insertion-ordered, so the first key is the oldest entry and is evicted first once the cap is
     * passed.
     */
    static final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    /**
     * Unparsable URLs and URLs without a host count as restricted; a host matches a denied domain
     * exactly or as a subdomain, so m.youtube.com matches but notyoutube.com does not.
     */
    static boolean restricted(String url) {
        try {
            String host = new URI(url).getHost();
            if (host == null) return true;
            host = host.toLowerCase(Locale.ROOT);
            for (String denied : new String[]{"youtube.com", "youtu.be",
                    "youtube-nocookie.com", "googlevideo.com", "ytimg.com"})
                if (host.equals(denied) || host.endsWith("." + denied)) return true;
            return false;
        } catch (Exception e) { return true; }
    }

    static synchronized String bind(MainActivity activity, MainActivity.Tab tab,
            String page, String ua, String[] urls) {
        // An empty string means no token was issued.
        if (tab == null || tab.incognito || page == null || restricted(page)
                || !page.equals(tab.url)) return "";
        Entry entry = new Entry();
        entry.owner = new WeakReference<>(activity);
        entry.tab = new WeakReference<>(tab);
        entry.epoch = tab.permissionEpoch;
        entry.page = page;
        entry.ua = ua == null ? "" : ua;
        entry.sources = new HashSet<>(Arrays.asList(urls));
        // Tokens live 15 minutes, 900000 ms of elapsedRealtime.
        entry.expires = SystemClock.elapsedRealtime() + 15L * 60_000L;
        String nonce = UUID.randomUUID().toString();
        entries.put(nonce, entry);
        // Binding a 25th token evicts the oldest, leaving 24.
        while (entries.size() > 24)
            entries.remove(entries.keySet().iterator().next());
        return nonce;
    }

    /** Opens the quality sheet for a bound source if its page and tab are unchanged. */
    static synchronized void open(MainActivity activity, String nonce,
            String url, String title) {
        // Removed before checking, so a token is spent even when it is rejected.
        Entry entry = entries.remove(nonce);
        if (entry == null || entry.owner.get() != activity
                || entry.expires < SystemClock.elapsedRealtime()
                || !entry.sources.contains(url) || !DetectedMedia.safe(url)
                || restricted(url) || restricted(entry.page) || activity.isDestroyed()
                || activity.isFinishing() || activity.lockShowing || activity.motionPaused
                || activity.tabs.isEmpty() || activity.tab() != entry.tab.get()
                || !activity.tabs.contains(entry.tab.get())
                || entry.tab.get().incognito || entry.tab.get().permissionEpoch != entry.epoch
                || !Objects.equals(entry.tab.get().url, entry.page)
                || entry.tab.get().wv == null) {
            RabexToast.show(activity,
                    "Source changed or expired. Reopen media on its original page.",
                    Toast.LENGTH_LONG);
            return;
        }
        DetectedMedia.Item item = new DetectedMedia.Item();
        item.title = title == null ? "Current media" : title;
        DetectedMedia.Option option = new DetectedMedia.Option();
        option.url = url; option.mime = ""; option.label = "Current player source";
        option.kind = "link"; item.options.add(option);
        MainActivity.Tab tab = entry.tab.get();
        if (tab == null) return;
        new MediaQualityUi(activity).show(item, tab, tab.wv, entry.epoch,
                entry.page, entry.ua, false);
    }
}
