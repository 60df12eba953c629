package com.privonex.ucturbo;

/** Which update channel this build follows. */
final class UpdateChannelPolicy {
    private UpdateChannelPolicy() {}

    /**
     * True for a beta build that is not an owner build: only then does the app check, download
     * and install releases from the public beta channel. Every update path asks this first.
     */
    static boolean publicBeta() { return BuildFlavor.BETA && !BuildFlavor.OWNER; }
}
