package com.privonex.ucturbo;

import java.util.ArrayDeque;

/** Web links handed in by other apps while Private Mode is in front; they open on return to Normal Mode. */
final class PendingWeb {
    /** Most links kept; the oldest goes when another arrives. */
    static final int MAX = 20;

    private final ArrayDeque<String> links = new ArrayDeque<>();

    void add(String url) {
        if (url == null || url.isEmpty()) return;
        links.remove(url);
        if (links.size() >= MAX) links.pollFirst();
        links.addLast(url);
    }

    /** The oldest waiting link, or null. */
    String first() { return links.peekFirst(); }

    /** Takes the oldest waiting link out, or null. */
    String take() { return links.pollFirst(); }
}
