package com.privonex.ucturbo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

// Tracks open notification permission prompts per host and the channels a host was denied.
// Weak keys let entries die with their hosts.
final class Notif453 {
    // Per-host remembered denials.
    static final Map<Object, HashSet<String>> NO =
            Collections.synchronizedMap(new WeakHashMap<Object, HashSet<String>>());
    // Hosts with an open prompt, mapped to its channel ("" when none).
    static final Map<Object, String> OPEN =
            Collections.synchronizedMap(new WeakHashMap<Object, String>());
    private Notif453() {}
    /**
     * False for an unknown host or a null channel.
     */
    static boolean denied(Object host, String channel) {
        HashSet<String> s = NO.get(host);
        return s != null && channel != null && s.contains(channel);
    }
    static boolean open(Object host) { return host != null && OPEN.containsKey(host); }
    /**
     * A null channel is stored as "", so the host still counts as open.
     */
    static void opened(Object host, String channel) {
        if (host != null) OPEN.put(host, channel == null ? "" : channel);
    }
    /**
     * Always ends the open prompt. A denial is remembered only when the prompt was not granted and
     * a channel was named.
     */
    static void closed(Object host, String channel, boolean granted) {
        if (host == null) return;
        OPEN.remove(host);
        if (granted || channel == null) return;
        HashSet<String> s = NO.get(host);
        if (s == null) { s = new HashSet<>(); NO.put(host, s); }
        s.add(channel);
    }
}
