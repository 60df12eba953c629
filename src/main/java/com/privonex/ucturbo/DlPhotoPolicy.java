/*
 * Decides whether a URL is an Instagram page and whether a photo URL may be fetched. Hosts are
 * compared case-insensitively against exact domains or dot-prefixed subdomains, and any URL that
 * fails to parse is rejected.
 */
package com.privonex.ucturbo;

import java.net.URI;
import java.util.Locale;

/** Host checks for Instagram pages and the image CDNs that photos may be fetched from. */
final class DlPhotoPolicy {
    static boolean instagramPage(String url){
        try{
            String host=new URI(url).getHost();
            // The ".instagram.com" suffix matches subdomains but not a host like
            // "notinstagram.com".
            return host!=null&&(host.equalsIgnoreCase("instagram.com")||
                    host.toLowerCase(Locale.ROOT).endsWith(".instagram.com"));
        }catch(Exception ignored){return false;}
    }

    static boolean allowed(String rawUrl){
        try{
            URI uri=new URI(rawUrl);
            String rawHost=uri.getHost();
            // Only https without user info and on the default port or 443 is accepted.
            if(rawHost==null||!"https".equalsIgnoreCase(uri.getScheme())||
                    uri.getRawUserInfo()!=null||(uri.getPort()!=-1&&uri.getPort()!=443))
                return false;
            String host=rawHost.toLowerCase(Locale.ROOT);
            return host.equals("cdninstagram.com")||host.endsWith(".cdninstagram.com")||
                    host.equals("fbcdn.net")||host.endsWith(".fbcdn.net");
        }catch(Exception ignored){return false;}
    }
}
