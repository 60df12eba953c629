package com.privonex.ucturbo.history;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent setting names, newest first and at most {@link #MAX}. Only names in {@link Allowlist}
 * are kept. In private browsing nothing is read or written; when the privacy state can't be read
 * the search field is wiped as well, and the next {@link #consumeWipe()} reports it.
 */
public final class SettingsSearchHistory {
    static final int MAX = 8;
    final PrefsHistoryStore store;
    final PrivacySource privacy;
    boolean wipePending;

    public SettingsSearchHistory(PrefsHistoryStore store, PrivacySource privacy) {
        this.store = store;
        this.privacy = privacy;
    }

    PrivacyState state() {
        try {
            PrivacyState s = privacy.state();
            return s == null ? PrivacyState.UNKNOWN : s;
        } catch (RuntimeException e) {
            return PrivacyState.UNKNOWN;
        }
    }

    /** The stored names that are still allowed, without repeats. */
    List<String> names() {
        ArrayList<String> out = new ArrayList<>();
        for (String n : store.load()) {
            String c = Allowlist.canonical(n);
            if (Allowlist.NAMES.contains(c) && !out.contains(c)) out.add(c);
        }
        return out;
    }

    /** A refusal for a state other than NORMAL, or null when the call may go on. */
    SearchResult refuse() {
        PrivacyState s = state();
        if (s == PrivacyState.NORMAL) return null;
        if (s == PrivacyState.PRIVATE) return new SearchResult(Status.REJECTED_PRIVATE, false, null);
        wipePending = true;
        return new SearchResult(Status.REJECTED_UNKNOWN, true, null);
    }

    /** Puts an allowed name first; anything else is refused and nothing is stored. */
    public SearchResult submit(String text) {
        SearchResult no = refuse();
        if (no != null) return no;
        String name = Allowlist.canonical(text);
        if (!Allowlist.NAMES.contains(name)) return new SearchResult(Status.REJECTED_NOT_ALLOWED, false, null);
        List<String> list = names();
        list.remove(name);
        list.add(0, name);
        while (list.size() > MAX) list.remove(list.size() - 1);
        store.save(list);
        return new SearchResult(Status.ACCEPTED, false, name);
    }

    /** The chips to show; none outside normal browsing. */
    public List<Chip> chips() {
        ArrayList<Chip> out = new ArrayList<>();
        if (state() != PrivacyState.NORMAL) return out;
        for (String n : names()) out.add(new Chip(n));
        return out;
    }

    /** The tapped chip's name for the search field, if the chip at that place still has it. */
    public SearchResult tapChip(int position, String name) {
        SearchResult no = refuse();
        if (no != null) return no;
        if (!at(position, name)) return new SearchResult(Status.STALE, false, null);
        return new SearchResult(Status.ACCEPTED, false, names().get(position));
    }

    /** Removes the chip at that place if it still has that name; the field is emptied. */
    public SearchResult removeChip(int position, String name) {
        SearchResult no = refuse();
        if (no != null) return no;
        if (!at(position, name)) return new SearchResult(Status.STALE, false, null);
        List<String> list = names();
        list.remove(position);
        store.save(list);
        return new SearchResult(Status.ACCEPTED, true, null);
    }

    /** Forgets every name; the field is emptied. */
    public SearchResult clearAll() {
        SearchResult no = refuse();
        if (no != null) return no;
        store.save(new ArrayList<>());
        return new SearchResult(Status.ACCEPTED, true, null);
    }

    /** True once after a call found the privacy state unreadable, and while it stays so. */
    public boolean consumeWipe() {
        boolean wipe = wipePending || state() == PrivacyState.UNKNOWN;
        wipePending = false;
        return wipe;
    }

    boolean at(int position, String name) {
        List<String> list = names();
        return position >= 0 && position < list.size() && list.get(position).equals(Allowlist.canonical(name));
    }
}
