/*
 * Decides which home sections start enabled and when the personal ones are hidden, and builds
 * home-row labels from visited URLs. A search-engine results URL is labelled with its decoded
 * query behind a magnifier prefix instead of the page title. row goes through label, which calls
 * searchQuery, and dup rejects a label already in the rows, ignoring case.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Locale;

/** Home section rules and search-aware labels.*/
final class Home450 {
    static final String MAG="🔍 ";
    private Home450(){}

    /**
     * Only "continue" and "recent" start enabled.
     */
    static boolean defOn(String key){ return "continue".equals(key)||"recent".equals(key); }

    /**
     * The same two keys count as personal and are the only ones hiddenFor can hide.
     */
    static boolean personal(String key){ return "continue".equals(key)||"recent".equals(key); }

    static boolean hiddenFor(String key, boolean privateWorld, boolean incognito, boolean locked){
        return personal(key)&&(privateWorld||incognito||locked);
    }

    /**
     * The current tab is read only when the tab list is non-empty. On any failure, personal
     * sections are hidden.
     */
    static boolean hidden(MainActivity a, String key){
        try{
            MainActivity.Tab t=a.tabs==null||a.tabs.isEmpty()?null:a.tab();
            return hiddenFor(key,a.privateWorldActive,t!=null&&t.incognito,a.sp.getBoolean("appLock",false));
        }catch(Throwable ignored){ return personal(key); }
    }

    static void onboard(MainActivity a, boolean opt){
        try{
            // One opt-in choice sets both the continue opt-in flag and the recent-section flag,
            // and apply writes them in the background.
            a.sp.edit().putBoolean("homeContinueOptInV2",opt)
                    .putBoolean("homeSec_recent",opt).apply();
        }catch(Throwable ignored){}
    }

    static String searchQuery(String url){
        try{
            // Only strings starting with "http" are examined, which covers http and https.
            if(url==null||!url.startsWith("http")) return null;
            int schemeIdx=url.indexOf("://");
            if(schemeIdx<0) return null;
            String rest=url.substring(schemeIdx+3);
            // The fragment is removed first, so a '?' after '#' is not taken as the start of the
            // query.
            int hashIdx=rest.indexOf('#');
            String withoutFragment=hashIdx>=0?rest.substring(0,hashIdx):rest;
            int qIdx=withoutFragment.indexOf('?');
            String hostAndPath=qIdx>=0?withoutFragment.substring(0,qIdx):withoutFragment;
            String query=qIdx>=0?withoutFragment.substring(qIdx+1):"";
            int slashIdx=hostAndPath.indexOf('/');
            String authority=slashIdx>=0?hostAndPath.substring(0,slashIdx):hostAndPath;
            String host=authority.toLowerCase(Locale.ROOT);
            String path=slashIdx>=0?hostAndPath.substring(slashIdx).toLowerCase(Locale.ROOT):"/";
            int atIdx=host.lastIndexOf('@');
            if(atIdx>=0) host=host.substring(atIdx+1);
            int portIdx=host.indexOf(':');
            if(portIdx>=0) host=host.substring(0,portIdx);
            String key=null;
            // Each branch gives the parameter that holds the search terms. The duckduckgo and
            // startpage branches accept any path.
            if(host.contains("google.")&&path.startsWith("/search")) key="q";
            else if(host.endsWith("bing.com")&&path.startsWith("/search")) key="q";
            else if(host.endsWith("duckduckgo.com")) key="q";
            else if(host.endsWith("ecosia.org")&&path.startsWith("/search")) key="q";
            else if(host.contains("search.yahoo.")&&path.startsWith("/search")) key="p";
            else if(host.contains("yandex.")&&path.contains("search")) key="text";
            else if(host.endsWith("search.brave.com")&&path.startsWith("/search")) key="q";
            else if(host.endsWith("startpage.com")) key="query";
            else if(host.endsWith("youtube.com")&&path.startsWith("/results")) key="search_query";
            if(key==null||query.isEmpty()) return null;
            for(String pair:query.split("&")){
                int idx=pair.indexOf('=');
                // Pairs with no '=' or an empty name are skipped, and the first pair whose name
                // matches wins.
                if(idx<=0) continue;
                if(pair.substring(0,idx).equals(key)){
                    // URLDecoder turns '+' into a space, so "a+%20b" decodes to "a  b" and the
                    // next line collapses it to "a b".
                    String decoded=java.net.URLDecoder.decode(pair.substring(idx+1),"UTF-8");
                    decoded=decoded.trim().replaceAll("\\s+"," ");
                    return decoded.isEmpty()?null:decoded;
                }
            }
            return null;
        }catch(Throwable ignored){ return null; }
    }

    static String label(String url, String pageTitle, String host){
        String query=searchQuery(url);
        if(query!=null) return MAG+query;
        // Without a query, a non-empty title is used, otherwise the host.
        return pageTitle!=null&&!pageTitle.isEmpty()?pageTitle:host;
    }

    static boolean dup(ArrayList<String[]> rows, String label){
        for(String[] r:rows)
            if(r!=null&&r.length>0&&label.equalsIgnoreCase(r[0])) return true;
        return false;
    }

    static String[] row(MainActivity a, String url, String title, ArrayList<String[]> rows){
        String host=a.hostOf(url);
        String label=label(url,title,host);
        // An empty or duplicate label gives null, otherwise the row holds the label and the host.
        if(label==null||label.isEmpty()||dup(rows,label)) return null;
        return new String[]{label,host};
    }
}
