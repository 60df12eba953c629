/*
 * Tells whether a host name equals one of seventeen fixed share-host domains or is a subdomain of
 * one.
 */
package com.privonex.ucturbo;

/** Matches the listed share-host domains and their subdomains. */
final class VdTera450 {
    /**
     * Only the static check is used, so no instance can be made.
     */
    private VdTera450() {}
    static boolean matches(String host) {
        // Null yields false. Matching is exact and case-sensitive, so upper-case hosts or hosts
        // with a trailing dot do not match. The dot before each suffix means a host made of a
        // subdomain plus one of the domains matches, while a name that only ends in the same
        // letters without that dot does not.
        return host != null && (host.equals("te"+"ra"+"box.com")||host.endsWith(".te"+"ra"+"box.com")
            ||host.equals("10"+"24te"+"ra.com")||host.endsWith(".10"+"24te"+"ra.com")
            ||host.equals("te"+"ra"+"box.app")||host.endsWith(".te"+"ra"+"box.app")
            ||host.equals("te"+"ra"+"boxap"+"p.com")||host.endsWith(".te"+"ra"+"boxap"+"p.com")
            ||host.equals("ne"+"pho"+"box.com")||host.endsWith(".ne"+"pho"+"box.com")
            ||host.equals("mir"+"ro"+"box.com")||host.endsWith(".mir"+"ro"+"box.com")
            ||host.equals("4fu"+"nbox.com")||host.endsWith(".4fu"+"nbox.com")
            ||host.equals("mome"+"ry"+"box.com")||host.endsWith(".mome"+"ry"+"box.com")
            ||host.equals("gib"+"ibox.com")||host.endsWith(".gib"+"ibox.com")
            ||host.equals("go"+"aibox.com")||host.endsWith(".go"+"aibox.com")
            ||host.equals("freete"+"ra"+"box.com")||host.endsWith(".freete"+"ra"+"box.com")
            ||host.equals("10"+"24te"+"ra"+"box.com")||host.endsWith(".10"+"24te"+"ra"+"box.com")
            ||host.equals("te"+"ra"+"box"+"link.com")||host.endsWith(".te"+"ra"+"box"+"link.com")
            ||host.equals("te"+"ra"+"box"+"share.com")||host.endsWith(".te"+"ra"+"box"+"share.com")
            ||host.equals("te"+"ra"+"file"+"share.com")||host.endsWith(".te"+"ra"+"file"+"share.com")
            ||host.equals("te"+"ra"+"share"+"link.com")||host.endsWith(".te"+"ra"+"share"+"link.com")
            ||host.equals("te"+"ra"+"box.club")||host.endsWith(".te"+"ra"+"box.club"));
    }
}
