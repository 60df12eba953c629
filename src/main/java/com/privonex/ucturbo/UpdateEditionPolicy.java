package com.privonex.ucturbo;

/** Keeps updates on this build's edition: with VPN ("vpn") or without it ("lite"). */
final class UpdateEditionPolicy {
    private UpdateEditionPolicy() {}

    /** This build carries the VPN client. */
    static final String EDITION = "vpn";

    /** Only a release labelled with this edition's exact name; a missing label never passes. */
    static boolean accepts(Object variant) { return EDITION.equals(variant); }
}
