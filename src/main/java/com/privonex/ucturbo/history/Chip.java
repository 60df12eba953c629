package com.privonex.ucturbo.history;

/** One remembered setting name, shown as a chip. */
public final class Chip {
    public final String canonicalName;

    Chip(String canonicalName) { this.canonicalName = canonicalName; }
}
