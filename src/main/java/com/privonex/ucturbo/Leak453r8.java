/*
 * Releases per-Activity handlers, animations, pickers and views when a MainActivity is destroyed,
 * and supplies a preference-backed undo store. The owned() overloads decide whether a view or
 * context belongs to an activity; destroyed() and scanViews() use them so that only state tied to
 * that activity is dropped.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.view.View;

final class Leak453r8 {
    private Leak453r8(){}

    /**
     * Undo state is one JSON string under dlUndo437, read as "{}" when absent and written
     * synchronously with commit().
     */
    static Logic437.PendingDeletes.Store undoStore(SharedPreferences sp){ return new Logic437.PendingDeletes.Store(){
        @Override public String read(){ return sp.getString("dlUndo437","{}"); }
        @Override public void write(String json){ sp.edit().putString("dlUndo437",json).commit(); }
    }; }

    /** True when the view's window or context chain belongs to the passed Activity. */
    static boolean owned(View view, Activity owner){
        if(view==null || owner==null) return false;
        // A view whose root is the owner's decor view matches directly; if that fails or throws,
        // the view's context chain is checked instead.
        try{ if(owner.getWindow()!=null && view.getRootView()==owner.getWindow().getDecorView()) return true; }
        catch(Throwable ignored){}
        return owned(view.getContext(),owner);
    }

    static boolean owned(Context context, Activity owner){
        // Walks base contexts through ContextWrapper layers for at most eight hops; for example, a
        // theme wrapper around the activity matches on the second hop, and any non-wrapper that is
        // not the owner stops with false.
        int hops=0;
        while(context!=null && hops++<8){
            if(context==owner) return true;
            if(!(context instanceof ContextWrapper)) return false;
            context=((ContextWrapper)context).getBaseContext();
        }
        return false;
    }

    /** Releases handlers, views and pickers held for this Activity. */
    static void destroyed(MainActivity a){
        if(a==null) return;
        try{a.stopParallax();}catch(Throwable ignored){}
        try{if(a.t11!=null) a.t11.stop();}catch(Throwable ignored){}
        try{ if(a.t13!=null){a.t13.loop=false; if(a.t13.hd!=null)a.t13.hd.removeCallbacksAndMessages(null);}}catch(Throwable ignored){}
        try{if(a.ptrSpinAnim!=null){a.ptrSpinAnim.cancel();a.ptrSpinAnim=null;}}catch(Throwable ignored){}
        try{PopupSnackbar.forget(a);}catch(Throwable ignored){}
        try{NightFade.forget(a);}catch(Throwable ignored){}
        try{ IntroV2 v=IntroOnce440.showing; if(v!=null&&v.a==a) IntroOnce440.showing=null; }catch(Throwable ignored){}
        // The pending entry is also dropped when its weakly held view has already been collected.
        try{ View p=SettingsSearch443.pendingOn.get(); if(p==null||owned(p,a)) SettingsSearch443.pending=null; }catch(Throwable ignored){}
        try{ if(DownloadFileList.pickerOwner!=null&&DownloadFileList.pickerOwner.a==a) DownloadFileList.pickerOwner=null; }catch(Throwable ignored){}
        try{ if(ImageWorkspace.galleryPicker!=null&&ImageWorkspace.galleryPicker.a==a) ImageWorkspace.galleryPicker=null; if(ImageWorkspace.deletePending!=null&&ImageWorkspace.deletePending.a==a) ImageWorkspace.deletePending=null; }catch(Throwable ignored){}
        try{ if(PdfWorkspace.pendingMerge!=null&&PdfWorkspace.pendingMerge.a==a) PdfWorkspace.pendingMerge=null; }catch(Throwable ignored){}
        // The same rule applies here: a collected or matching owner clears the pending PDF action.
        try{ MainActivity owner=PdfUi.pendingFor.get(); if(owner==null||owner==a) PdfUi.pending=null; }catch(Throwable ignored){}
        try{ scanViews(a); }catch(Throwable ignored){}
        try{ PsHold448.unlisten(a); }catch(Throwable ignored){}
    }

    private static void scanViews(MainActivity a){
        PdfScan.Session s=PdfScan.currentSession;
        if(s==null) return;
        // The session belongs to this activity if its preview, tray or review root is owned by it.
        boolean same=owned(s.preview,a) || owned(s.tray,a) || (s.review!=null&&s.review.root!=null&&owned(s.review.root,a));
        if(!same) return;
        // The camera is detached from the session before release, so a release that throws still
        // leaves it unreachable from the session.
        PdfScanCamera c=s.cam; s.cam=null; if(c!=null) try{c.release();}catch(Throwable ignored){}
        s.review=null; s.preview=null; s.counter=null; s.spin=null; s.tray=null; s.filterRow=null; s.emptyBox=null; s.editBox=null; s.previewBox=null;
    }
}
