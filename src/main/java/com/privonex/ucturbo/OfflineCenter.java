/*
 * Offline files page that lists completed normal downloads and checks whether a chosen file can
 * still be read locally. normal() is re-tested by show(), by each list refill, by inspect() and by
 * the UI step after the check. Entering a private world, incognito tab, lock screen or motion
 * pause therefore stops any further work.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Date;
import java.util.Locale;

final class OfflineCenter {
    static boolean normal(MainActivity c){return !c.privateWorldActive&&!c.tab().incognito&&!c.lockShowing&&!c.motionPaused;}
    static void show(MainActivity c){if(!normal(c))return;LinearLayout b=c.mbody();Dialog d=c.mpage("Offline files",b);
        b.addView(c.tv("Existing completed normal downloads only. Completed metadata is not proof a file still exists. Local PDFs/media can work without internet; DRM, remote embeds and dynamic pages may not. Saved web pages and the Read later list are below; there is no automatic refresh/expiry/delete.",12,c.cSub()));
        // Keeps non-private items with status 3 whose names contain the query, ignoring case; an
        // empty query matches everything. The break fires when count reaches 200, so at most 200
        // rows are shown. Rows capture only the id, so inspect() looks the item up again.
        EditText q=c.searchBox("Search saved download names");b.addView(q);LinearLayout list=new LinearLayout(c);list.setOrientation(LinearLayout.VERTICAL);Runnable fill=()->{if(!normal(c))return;list.removeAllViews();String f=q.getText().toString().trim().toLowerCase(Locale.ROOT);int count=0;for(DlCore.Item x:DlEngine.get(c).all()){if(x.priv||x.status!=3||!x.name.toLowerCase(Locale.ROOT).contains(f))continue;if(count++>=200)break;long id=x.id;list.addView(c.mrow(x.name,UiText.t("Recorded ")+DlEngine.size(x.total)+UiText.t(" | completed ")+(x.completedAt<=0?UiText.t("Unavailable"):new Date(x.completedAt))+UiText.t(" | tap to verify local availability"),()->inspect(c,id)));}
            if(count==0)list.addView(c.tv("No matching completed normal download records",12,c.cSub()));};
        // The list fills once after show() and again whenever the refresh row is tapped.
        b.addView(c.mrow("Search / refresh records",null,fill));b.addView(c.mrow("Download manager","Open/remove/update through owning manager only",()->{if(normal(c)){d.dismiss();c.showHub(0);}}));b.addView(c.mrow("Local media library","Provider-visible local files; no automatic network fetch",()->{if(normal(c)){d.dismiss();c.showVideos();}}));b.addView(list);OfflinePages435.section(c,d,b);d.show();fill.run();}
    /**
     * file URIs are checked with isFile and canRead, and content URIs by opening a read-only
     * descriptor, where a stat size of -1 prints "unknown". Other schemes are never fetched. Any
     * exception keeps the default "Unavailable" text. The popup appears only if the record is
     * still the same object, is still non-private and has the same finalUri.
     */
    static void inspect(MainActivity c,long id){if(!normal(c))return;DlCore.Item x=DlEngine.get(c).get(id);if(x==null||x.priv||x.status!=3)return;String uri=x.finalUri;RabexToast.show(c,"Checking local access, not downloading",Toast.LENGTH_SHORT);new Thread(()->{String result="Unavailable: missing file or permission/provider access denied";try{Uri u=Uri.parse(uri);if("file".equals(u.getScheme())){File f=new File(u.getPath());result=f.isFile()&&f.canRead()?"Readable local file, "+DlEngine.size(f.length()):"Missing or unreadable local file";}else if("content".equals(u.getScheme()))try(ParcelFileDescriptor pfd=c.getContentResolver().openFileDescriptor(u,"r")){result=pfd==null?"Provider unavailable":"Local provider readable; size "+(pfd.getStatSize()<0?"unknown":DlEngine.size(pfd.getStatSize()));}else result="Not verified: nonlocal URI, no network fetch made";}catch(Exception ignored){}String text=result;c.ui.post(()->{DlCore.Item cur=DlEngine.get(c).get(id);if(!normal(c)||cur!=x||x.priv||!uri.equals(x.finalUri))return;PlainPopupCard popup=new PlainPopupCard(c,"Local availability",c.ab());popup.row("file",x.name,null).row("archive",UiText.t("Local access"),text).note("Readability does not prove content freshness or offline playback. No bytes fetched from a website.");popup.builder.setPositiveButton(UiText.t("Close"),null);popup.show();});},"offline-local-check").start();}
}
