/*
 * Small checks for opening saved web pages: whether a non-empty saved copy exists, and whether a
 * page may be handed off to the network.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.util.Locale;

final class OfflineOpen437 {
    private OfflineOpen437(){}
    /**
     * The stored name must pass PageStore435.safeName before it is joined to the directory. A
     * zero-length file counts as absent.
     */
    static boolean opensCopy(PageStore435.Entry entry,File directory){
        if(entry==null||directory==null||entry.file==null||!PageStore435.safeName(entry.file))return false;
        File saved=new File(directory,entry.file);return saved.isFile()&&saved.length()>0;
    }
    static boolean handOff(boolean local,boolean network,boolean privacy,String url){
        return local&&network&&!privacy&&web(url);
    }
    static boolean web(String url){
        if(url==null)return false;String value=url.toLowerCase(Locale.ROOT);
        return value.startsWith("http://")||value.startsWith("https://");
    }
}
