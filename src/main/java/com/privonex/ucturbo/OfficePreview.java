/*
 * Shows a dialog with an offline preview of an Office file or ZIP and fills it from a worker
 * thread. The worker copies content URIs to a cache temp file, or uses the path directly for other
 * schemes, then runs OfficeContent.Reader. It posts the text back only while the dialog is still
 * showing. Dismissing the dialog clears the active flag and interrupts the worker, which stops
 * copy() and the Reader's checks.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

final class OfficePreview {
    static void open(MainActivity c, Uri uri, String mime) {
        String kind = DownloadPreviewPolicy.officeKind(uri.getScheme(), mime);
        // Returns silently for an unrecognised kind and while a private world, an incognito tab or
        // the lock screen is active.
        if(kind.isEmpty()||c.privateWorldActive||c.tab().incognito||c.lockShowing)return;
        if("content".equalsIgnoreCase(uri.getScheme())&&!c.safeDocumentUri(uri))return;
        LinearLayout b=c.mbody();Dialog d=c.mpage("zip".equals(kind)?"ZIP contents":"Office content",b,7);
        b.addView(c.tv("zip".equals(kind)?"Read-only list. Files are not extracted or run.":"Text and stored values only. Layout, images and page breaks are not reproduced.",14,c.cSub()));
        TextView body=c.tv("Reading file...",14,c.cText());body.setTypeface(Typeface.MONOSPACE);body.setTextIsSelectable(true);body.setPadding(c.dp(4),c.dp(16),c.dp(4),c.dp(16));b.addView(body);
        b.addView(c.tv("Offline preview. 32 MB input limit; bounded text/XML. No macros, formula calculation or external links are run. Password-protected files and older Office formats are not supported.",12,c.cSub()));
        TextView close=c.tv("Close",15,FeatureTheme.accent(c,7));close.setGravity(Gravity.CENTER);close.setMinHeight(c.dp(48));close.setOnClickListener(v->d.dismiss());b.addView(close);
        // active guards against a late result writing into a dismissed dialog.
        AtomicBoolean active=new AtomicBoolean(true);c.protectWorldDialog(d);Thread t=new Thread(()->{File tmp=null;
            // ZipFile needs a real file, so content URIs are copied first. Only that temp copy is
            // deleted in finally; a file URI's own file is left alone.
            try{if("content".equalsIgnoreCase(uri.getScheme())){tmp=File.createTempFile("rabex_content_",".zip",c.getCacheDir());copy(c.getContentResolver().openInputStream(uri),tmp);}else tmp=new File(uri.getPath());
                // Every failure, including limits and timeouts, shows the same generic message.
                String text;try(OfficeContent.Reader reader=new OfficeContent.Reader(tmp)){text="zip".equals(kind)?reader.listing():reader.preview(kind);}c.presentExternal(()->{if(active.get()&&d.isShowing())body.setText(UiText.t(text));},()->{}); }catch(Exception e){c.ui.post(()->{if(active.get()&&d.isShowing()&&!c.isDestroyed())body.setText(UiText.t("Could not preview this file. It may be unsupported, damaged, password-protected, too large or over the preview limits."));});}finally{if(tmp!=null&&("content".equalsIgnoreCase(uri.getScheme())))tmp.delete();}
        },"rabex-content-preview");d.setOnDismissListener(x->{active.set(false);t.interrupt();c.pageStack.remove(d);});d.show();t.start();
    }
    /**
     * The 32 MiB cap matches OfficeContent.MAX_FILE. The five-second deadline here is separate
     * from the Reader's own. A null stream is reported only after the output file has been
     * created.
     */
    static void copy(InputStream in,File out)throws IOException{try(InputStream source=in;OutputStream o=new FileOutputStream(out)){if(in==null)throw new IOException("No file data");byte[]b=new byte[8192];long total=0,deadline=System.nanoTime()+5_000_000_000L;int r;while((r=in.read(b))!=-1){if(Thread.currentThread().isInterrupted()||System.nanoTime()>deadline)throw new IOException("Copy stopped");total+=r;if(total>32L*1024*1024)throw new IOException("Input limit");o.write(b,0,r);}}}
}
