package com.privonex.ucturbo;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;

/** Keeps a tab's WebView alive while the tab shows the app Home; BACK restores it.*/
final class Home450Keep {
    private Home450Keep(){}

    static final String PAUSE_JS =
            "(function(){try{var m=document.querySelectorAll('video,audio');"
            + "for(var i=0;i<m.length;i++){try{m[i].pause();}catch(e){}}}catch(e){}})();";

    static final int BACK_DEFAULT=0;
    static final int BACK_RESTORE=1;
    /** @return BACK_* action for a Back press while Home may be showing.*/
    static int backAction(boolean home, boolean hasKept){
        // Back restores only when Home is showing and a kept view exists.
        return home&&hasKept?BACK_RESTORE:BACK_DEFAULT;
    }
    static String persistUrl(String tabUrl, String kept, boolean home, boolean incognito){
        // While Home covers the tab, the kept URL is saved instead. Incognito tabs, or a blank
        // kept URL, save the tab URL.
        return kept!=null&&!kept.isEmpty()&&home&&!incognito?kept:tabUrl;
    }

    /** Keep only a real remote document, never an app document or hidden popup.*/
    static boolean keepFor(boolean hasWv, String url, boolean local, boolean hiddenPopup){
        // about: pages, local documents and hidden popups are never kept.
        return hasWv&&url!=null&&!url.isEmpty()&&!url.startsWith("about:")&&!local&&!hiddenPopup;
    }

    /** A kept view exists but the tab's live view is a different one.*/
    static boolean orphan(boolean hasKept, boolean liveIsNotKept){
        return hasKept&&liveIsNotKept;
    }

    static final class Kept {
        final WebView wv; final String url,title; final boolean completed,dropHist;
        Kept(WebView wv,String url,String title,boolean completed,boolean dropHist){
            this.wv=wv;this.url=url;this.title=title;this.completed=completed;this.dropHist=dropHist;
        }
    }

    /** A tab with no view and no URL is showing the app Home.*/
    static boolean homeShowing(MainActivity.Tab t){
        return t!=null&&t.wv==null&&(t.url==null||t.url.isEmpty());
    }

    static Kept kept(MainActivity.Tab t){
        return t!=null&&(t.keep450 instanceof Kept)?(Kept)t.keep450:null;
    }

    static boolean keeps(MainActivity a, MainActivity.Tab t){
        try{return t!=null&&keepFor(t.wv!=null,t.url,t.localDocument,t.hiddenPopup);}
        catch(Throwable ignored){return false;}
    }

    static boolean stash(MainActivity a, MainActivity.Tab t, WebView wv){
        if(t==null||wv==null) return false;
        try{
            if(!keepFor(true,t.url,t.localDocument,t.hiddenPopup)) return false;
            // Drop comes first, so any earlier kept view is destroyed before this one replaces it.
            drop(a,t); // one kept view per tab
            // The view is detached from its parent so that it is no longer shown and can be
            // attached again on restore.
            try{ if(wv.getParent() instanceof ViewGroup) ((ViewGroup)wv.getParent()).removeView(wv); }catch(Throwable ignored){}
            // Page media is paused by script before the WebView itself is paused.
            try{ wv.evaluateJavascript(PAUSE_JS,null); }catch(Throwable ignored){}
            try{ wv.onPause(); }catch(Throwable ignored){}
            String u=null;
            try{ u=wv.getUrl(); }catch(Throwable ignored){}
            // The WebView's current URL is preferred. A blank or about: URL falls back to the tab
            // URL.
            if(u==null||u.isEmpty()||u.startsWith("about:")) u=t.url;
            t.keep450=new Kept(wv,u,t.title,t.pageCompleted,t.dropHist);
            return true;
        }catch(Throwable e){ t.keep450=null; return false; }
    }

    /** Take the kept view out of its container and resume it; optionally restore the page state.*/
    private static WebView unstash(MainActivity.Tab t, boolean restoreUrl){
        // The slot is cleared first, so each kept view is handed out at most once.
        Kept k=kept(t); t.keep450=null;
        if(k==null||k.wv==null) return null;
        try{ k.wv.onResume(); }catch(Throwable ignored){}
        if(restoreUrl){
            // A null title is restored as "".
            t.url=k.url; t.title=k.title==null?"":k.title;
            t.pageCompleted=k.completed; t.dropHist=k.dropHist;
        }
        return k.wv;
    }

    /** BACK分岐から呼ぶ。Home が見えている時だけ復帰。*/
    static boolean back(MainActivity a, MainActivity.Tab t){
        try{
            Kept k=kept(t); if(k==null) return false;
            // The tab has another live view; the kept one is stale.
            if(orphan(true,t.wv!=null&&t.wv!=k.wv)){ drop(a,t); return false; }
            if(backAction(homeShowing(t),k.wv!=null)!=BACK_RESTORE) return false;
            // Only the visible tab is restored.
            if(a.tab()!=t) return false; // only for the visible tab
            WebView back=unstash(t,true); if(back==null) return false;
            t.wv=back;
            // showTab re-attaches the restored view.
            a.showTab(a.cur);
        }catch(Throwable e){ return false; }
        // If persisting fails, the view has still been restored, and the method still returns
        // true.
        try{a.persistTabs();}catch(Throwable ignored){}
        return true;
    }

    /** Hands the kept view to a tab without a view, without restoring its page state.*/
    static WebView take(MainActivity a, MainActivity.Tab t){
        try{
            // Only a tab with no live view can receive the kept view.
            if(t==null||t.wv!=null||kept(t)==null) return null;
            return unstash(t,false);
        }catch(Throwable ignored){ return null; }
    }

    /** Drops the kept view unless Home is showing; otherwise puts it back on the tab.*/
    static void leave(MainActivity a, MainActivity.Tab t){
        try{
            if(kept(t)==null) return;
            // Once the tab has left Home, the kept page is no longer needed.
            if(!homeShowing(t)){ drop(a,t); return; }
            WebView back=unstash(t,true);
            if(back!=null) t.wv=back;
        }catch(Throwable ignored){}
    }

    /** 不要になった kept view を確実に壊す。*/
    static void drop(MainActivity a, MainActivity.Tab t){
        // The slot is cleared even when nothing is destroyed.
        Kept k=kept(t); if(t!=null) t.keep450=null;
        // Never destroys the view that the tab is currently showing.
        if(k==null||k.wv==null||(t!=null&&t.wv==k.wv)) return;
        WebView wv=k.wv;
        try{ if(wv.getParent() instanceof ViewGroup) ((ViewGroup)wv.getParent()).removeView(wv); }catch(Throwable ignored){}
        // Incognito views lose their history and form data before they are destroyed.
        if(t!=null&&t.incognito) try{ wv.clearHistory(); wv.clearFormData(); }catch(Throwable ignored){}
        try{ a.privateSession.destroy(wv); }catch(Throwable ignored){}
        try{ wv.stopLoading(); WebViewLife445.destroy(t,wv); }catch(Throwable ignored){}
    }

    /** Drops the kept views of all tabs, including the normal-world ones.*/
    static void dropAll(MainActivity a){
        // Each list has its own try, so a failure in the first still lets the normal-world views
        // be dropped.
        try{for(MainActivity.Tab t:new ArrayList<>(a.tabs))drop(a,t);}catch(Throwable ignored){}
        try{if(a.normalWorldTabs!=null)for(MainActivity.Tab t:new ArrayList<>(a.normalWorldTabs))drop(a,t);}catch(Throwable ignored){}
    }

    static String url(MainActivity.Tab t,String fallback){
        try{
            Kept k=kept(t);
            return persistUrl(fallback,k==null?null:k.url,homeShowing(t),t.incognito);
        }catch(Throwable ignored){return fallback;}
    }

    static String title(MainActivity.Tab t,String fallback){
        try{
            Kept k=kept(t);
            // The kept title is used only while Home shows, outside incognito, and when the title
            // is non-empty.
            return k!=null&&homeShowing(t)&&!t.incognito&&k.title!=null&&!k.title.isEmpty()?k.title:fallback;
        }catch(Throwable ignored){return fallback;}
    }
}
