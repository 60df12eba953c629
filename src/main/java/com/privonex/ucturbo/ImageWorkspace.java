/*
 * A full-screen image viewer and editor shown in a Dialog. The constructor builds the views and
 * calls load(), which reads the source bytes on a single-thread worker, decodes a possibly
 * downsampled bitmap, applies EXIF orientation and posts the result to the UI thread. Rotate and
 * crop replace that working bitmap and set dirty. Exports, wallpaper and the final bitmap release
 * also run on the same worker, in queue order. Static fields link instances to activity results
 * and to the next constructor call, and dismissing the dialog always ends in close(), which stops
 * network reads and frees the bitmap.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Each instance owns one dialog and one worker thread. Moving to another gallery image or picking
 * a new collection creates a fresh instance and dismisses this one, so no instance is reused
 * across images.
 */
final class ImageWorkspace {
    /**
     * Request code passed to startActivityForResult in pickGallery and matched in result();
     * galleryPicker is the instance waiting for that result and is cleared by result() or close().
     */
    static final int PICK_GALLERY=7757;
    static ImageWorkspace galleryPicker;
    /**
     * Request code for the MediaStore delete confirmation on API 30+; deletePending names the
     * instance that result() should notify.
     */
    static final int DELETE_LOCAL=7758;
    static ImageWorkspace deletePending;
    /**
     * Handed to the next constructor, which reads both and sets them back to null, so a caller
     * must set them right before constructing and only that one instance sees them; a non-null
     * local also forces private mode.
     */
    static File pendingLocal,pendingTemp;
    final MainActivity a;final String url;final Dialog dialog;final FrameLayout root,canvas;final LinearLayout header,footer;final TextView state,counter;final Photo photo;final SessionRequest session;
    /**
     * advance moves one image forward. It is posted with a 4000 ms delay only while slideshow is
     * on, and menu, requestClose and close remove it.
     */
    final Handler slideshowHandler=new Handler(Looper.getMainLooper());final Runnable advance=()->next(1);
    /**
     * bytes keeps the raw source and bitmap the working copy, which may be sampled and edited.
     * originalW and originalH are the bounds before sampling, and sample is the inSampleSize used.
     */
    byte[] bytes;Bitmap bitmap;int originalW,originalH,sample,fg,sub,accent;String mime="",name="Image";ArrayList<String>gallery;int galleryIndex;boolean slideshow;File local,localTemp;boolean priv;
    /**
     * closed and connection are volatile because the worker reads closed inside its copy loops,
     * while close() on the UI thread sets it and disconnects the connection to unblock a pending
     * network read.
     */
    ImageInfoSheet.Info info;volatile boolean closed;volatile HttpURLConnection connection;final ExecutorService worker=java.util.concurrent.Executors.newSingleThreadExecutor();void toast(String message){RabexToast.show(a,message,1);}
    /**
     * busy is true while background work runs and blocks the header and footer buttons. dirty
     * marks unsaved rotate or crop edits so next and requestClose ask first. initialAction -1
     * means none; load() maps 0–3 to export modes, 4 to details, 5 to menu, 6 to OCR, 7 to
     * wallpaper and 8 to lens.
     */
    boolean controls=true,busy,dirty;int initialAction=-1;
    /**
     * The inset listener pads the header and footer for system bars. The layout-change listener
     * keeps the canvas margins equal to the bar heights while controls are shown, so the image is
     * not drawn under them. Back is consumed on both key actions but acts only on ACTION_UP,
     * giving one close request per press. The dismiss listener routes every way the dialog can go
     * away into close(). load() runs last, after the dialog is shown.
     */
    ImageWorkspace(MainActivity c,String u){a=c;url=u;local=pendingLocal;localTemp=pendingTemp;pendingLocal=null;pendingTemp=null;priv=local!=null||Img450.priv(c);session=new SessionRequest(c);fg=PopupGlass.text(c);sub=PopupGlass.muted(c);accent=FeatureTheme.accent(c,12);dialog=a.regAlert(new Dialog(c,android.R.style.Theme_Material_NoActionBar_Fullscreen));RabexMotion.page(dialog.getWindow());if(priv)MainActivity.secureWindow(dialog.getWindow());root=new FrameLayout(c);root.setBackgroundColor(Color.BLACK);canvas=new FrameLayout(c);root.addView(canvas,new FrameLayout.LayoutParams(-1,-1));photo=new Photo();canvas.addView(photo,new FrameLayout.LayoutParams(-1,-1));state=c.tv("Loading image...",13,Color.WHITE);state.setGravity(Gravity.CENTER);canvas.addView(state,new FrameLayout.LayoutParams(-1,-1));header=new LinearLayout(c);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(c.dp(6),c.dp(4),c.dp(6),c.dp(4));header.setBackgroundColor(FeatureTheme.dark(c)?0xff121d27:0xffffffff);icon(header,"back","Back",this::requestClose);counter=c.tv("1 / 1",14,fg);counter.setGravity(Gravity.CENTER);header.addView(counter,new LinearLayout.LayoutParams(0,c.dp(44),1));icon(header,"dots","More image actions",this::menu);root.addView(header,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));footer=new LinearLayout(c);footer.setPadding(c.dp(6),c.dp(6),c.dp(6),c.dp(6));footer.setBackgroundColor(FeatureTheme.dark(c)?0xff121d27:0xffffffff);action("share","Share",()->export(1));action("download","Save",()->export(0));if(ImageEditPolicy.http(url))action("web","Open",()->{dialog.dismiss();a.openInNewTab(url,priv);});action("info","Details",this::details);root.addView(footer,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));root.setOnApplyWindowInsetsListener((v,i)->{header.setPadding(c.dp(6)+i.getStableInsetLeft(),c.dp(4)+i.getStableInsetTop(),c.dp(6)+i.getStableInsetRight(),c.dp(4));footer.setPadding(c.dp(6)+i.getStableInsetLeft(),c.dp(6),c.dp(6)+i.getStableInsetRight(),c.dp(6)+i.getStableInsetBottom());return i;});View.OnLayoutChangeListener resize=(v,l,t,r,b,ol,ot,or,ob)->{FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)canvas.getLayoutParams();int top=controls?header.getHeight():0,bottom=controls?footer.getHeight():0;if(lp.topMargin!=top||lp.bottomMargin!=bottom){lp.topMargin=top;lp.bottomMargin=bottom;canvas.setLayoutParams(lp);}};header.addOnLayoutChangeListener(resize);footer.addOnLayoutChangeListener(resize);dialog.setContentView(root);Fix439e.keys(dialog,(d,k,e)->{if(k==KeyEvent.KEYCODE_BACK){if(e.getAction()==KeyEvent.ACTION_UP)requestClose();return true;}return false;});dialog.setOnDismissListener(d->close());dialog.show();root.requestApplyInsets();Img450.opened(c,priv);load();}
    /**
     * initialAction is assigned after the constructor returns. This still takes effect because
     * load() delivers its result through a.ui.post, which runs after the current UI task.
     */
    static void openAction(MainActivity c,String u,int action){new ImageWorkspace(c,u).initialAction=action;} static void open(MainActivity c,String u){new ImageWorkspace(c,u);}
    /**
     * Clicks are ignored while busy or closed, so header buttons cannot start a second operation
     * or act on a released bitmap.
     */
    IconView icon(LinearLayout p,String name,String label,Runnable r){IconView v=new IconView(a,name,accent);v.setPadding(a.dp(12),a.dp(12),a.dp(12),a.dp(12));v.setContentDescription(label);v.setOnClickListener(x->{if(!busy&&!closed){HeroMenu.tap(x);r.run();}});p.addView(v,new LinearLayout.LayoutParams(a.dp(44),a.dp(44)));return v;}
    /**
     * Footer entries share the width equally (weight 1) and use the same busy and closed guard as
     * the header icons.
     */
    void action(String icon,String label,Runnable r){LinearLayout c=new LinearLayout(a);c.setOrientation(LinearLayout.VERTICAL);c.setGravity(Gravity.CENTER);IconView v=new IconView(a,icon,accent);v.setPadding(a.dp(8),a.dp(8),a.dp(8),a.dp(8));c.addView(v,new LinearLayout.LayoutParams(a.dp(40),a.dp(36)));TextView text=a.tv(label,12,accent);text.setGravity(Gravity.CENTER);c.addView(text);c.setPadding(0,a.dp(4),0,a.dp(6));c.setContentDescription(label);c.setOnClickListener(x->{if(!busy&&!closed)r.run();});footer.addView(c,new LinearLayout.LayoutParams(0,-2,1));}
    /**
     * Decoding takes two passes. The bounds-only pass supplies width, height and MIME,
     * ImageEditPolicy.sample picks inSampleSize, and the second pass decodes. The EXIF Orientation
     * text is mapped to its code: "Rotated 90 clockwise" becomes 6, which rotates by 90. Codes 2,
     * 4, 5 and 7 also mirror, and "Code N" parses N directly. Metadata errors are swallowed so bad
     * EXIF still displays. If the viewer closed before the post runs, the decoded bitmap is
     * recycled. Any failure leaves a message and keeps Back and More usable.
     */
    void load(){busy=true;worker.execute(()->{try{byte[]raw=readSource();if(closed)return;BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(raw,0,raw.length,bounds);int w=bounds.outWidth,h=bounds.outHeight;String mime=bounds.outMimeType;int s=ImageEditPolicy.sample(w,h);BitmapFactory.Options o=new BitmapFactory.Options();o.inSampleSize=s;Bitmap decoded=BitmapFactory.decodeByteArray(raw,0,raw.length,o);if(decoded==null)throw new IOException("Unsupported image format");ImageInfoSheet.Info meta=new ImageInfoSheet.Info();meta.bytes=raw.length;meta.width=w;meta.height=h;meta.mime=mime==null?"":mime;meta.format=ImageInfoSheet.sniff(raw);try{ImageInfoSheet.parseExif(raw,meta);ImageInfoSheet.dominant(raw,meta,5);}catch(Throwable ignored){}String orientation=meta.exif.get("Orientation");int code="Normal".equals(orientation)?1:"Rotated 180".equals(orientation)?3:"Rotated 90 clockwise".equals(orientation)?6:"Rotated 90 counter-clockwise".equals(orientation)?8:orientation!=null&&orientation.startsWith("Code ")?Integer.parseInt(orientation.substring(5)):1;if(code>=2&&code<=8){Matrix matrix=new Matrix();switch(code){case 2:matrix.setScale(-1,1);break;case 3:matrix.setRotate(180);break;case 4:matrix.setScale(1,-1);break;case 5:matrix.setRotate(90);matrix.postScale(-1,1);break;case 6:matrix.setRotate(90);break;case 7:matrix.setRotate(90);matrix.postScale(1,-1);break;case 8:matrix.setRotate(270);break;}Bitmap oriented=Bitmap.createBitmap(decoded,0,0,decoded.getWidth(),decoded.getHeight(),matrix,true);if(oriented!=decoded)decoded.recycle();decoded=oriented;}Bitmap ready=decoded;a.ui.post(()->{busy=false;if(closed){ready.recycle();return;}bytes=raw;bitmap=ready;originalW=w;originalH=h;sample=s;this.mime=mime;info=meta;try{name=Uri.parse(url).getLastPathSegment();if(name==null||name.length()>100)name="Image";}catch(Exception ignored){}photo.set(bitmap);state.setVisibility(View.GONE);counter.setText((galleryIndex+1)+" / "+(gallery==null?1:gallery.size()));if(slideshow)slideshowHandler.postDelayed(advance,4000);if(initialAction==6){if(Img450.ocrOk(a,priv))a.ocr().bitmap(bitmap.copy(Bitmap.Config.ARGB_8888,false));} else if(initialAction==7)wallpaper();else if(initialAction==8)Img450.lensLocal(this);else if(initialAction==5)menu();else if(initialAction==4)details();else if(initialAction>=0&&initialAction<=3)export(initialAction);if(s>1)toast(UiText.f("Large image shown at %1$s \u00d7 %2$s. Edited copies are saved at this size.",String.valueOf(bitmap.getWidth()),String.valueOf(bitmap.getHeight())));});}catch(Throwable t){a.ui.post(()->{busy=false;if(!closed){state.setVisibility(View.VISIBLE);Log.w("RABEX","image open failed",t);state.setText(UiText.t("Couldn't open this image.")+UiText.t("\nUse Back or More to leave"));}});}});}

    /**
     * The finally block disconnects and clears the connection on every exit, whether the read
     * succeeds, fails or is cancelled.
     */
    byte[] readSource()throws Exception{try{return readSource0();}finally{HttpURLConnection c=connection;if(c!=null)c.disconnect();connection=null;}}
    /**
     * HTTP redirects are followed by hand, with at most six requests (i from 0 to 5). Cookie and
     * Referer go only to the original host, and cookies are skipped in private mode. A redirect to
     * a non-HTTP target, or from https to http, is refused. The 40,000,000-byte cap is checked
     * against Content-Length and again in the copy loop for streams without a length. File paths
     * are canonicalised first, so ".." cannot reach the app data tree. Data URIs are capped at
     * 56,000,000 characters; a 40,000,000-byte image is about 53.3 million base64 characters. In
     * non-base64 payloads, '+' becomes %2B so it survives URL decoding, and ISO-8859-1 maps each
     * character to one byte.
     */
    byte[] readSource0()throws Exception{if(local!=null)return Img450.readLocal(local);InputStream in=null;if(ImageEditPolicy.http(url)){URL u=new URL(url);String authority=u.getHost();for(int i=0;i<=5;i++){HttpURLConnection c=(HttpURLConnection)u.openConnection();connection=c;c.setInstanceFollowRedirects(false);c.setUseCaches(!priv);c.setConnectTimeout(10000);c.setReadTimeout(15000);c.setRequestProperty("User-Agent",session.ua);if(u.getHost().equalsIgnoreCase(authority)){String cookie=priv?null:session.cookie(u.toString());if(cookie!=null)c.setRequestProperty("Cookie",cookie);if(!session.referer.isEmpty())c.setRequestProperty("Referer",session.referer);}int code=c.getResponseCode();if(code>=300&&code<400){String next=c.getHeaderField("Location");if(next==null)throw new IOException("Redirect missing address");URL target=new URL(u,next);if(!ImageEditPolicy.http(target.toString())||("https".equalsIgnoreCase(u.getProtocol())&&!"https".equalsIgnoreCase(target.getProtocol())))throw new IOException("Unsafe redirect blocked");c.disconnect();u=target;continue;}if(code<200||code>=300)throw new IOException("Server returned "+code);if(c.getContentLengthLong()>40_000_000L)throw new IOException("Image exceeds 40MB");in=c.getInputStream();break;}if(in==null)throw new IOException("Too many redirects");}else if(url.startsWith("content:")){Uri uri=Uri.parse(url);if(!a.safeDocumentUri(uri))throw new IOException("This document source is not allowed");in=a.getContentResolver().openInputStream(uri);}else if(url.startsWith("file:")){File f=new File(Uri.parse(url).getPath()).getCanonicalFile();String path=f.getPath();if(path.startsWith(a.getFilesDir().getParentFile().getCanonicalPath()+"/")||path.startsWith("/proc/")||path.startsWith("/sys/"))throw new IOException("Private app files are not image sources");in=new FileInputStream(f);}else if(url.startsWith("data:")){if(url.length()>56_000_000)throw new IOException("Embedded image exceeds limit");int comma=url.indexOf(',');if(comma<0)throw new IOException("Bad embedded image");byte[]decoded=url.substring(0,comma).contains(";base64")?Base64.decode(url.substring(comma+1),Base64.DEFAULT):URLDecoder.decode(url.substring(comma+1).replace("+","%2B"),"ISO-8859-1").getBytes("ISO-8859-1");if(decoded.length>40_000_000)throw new IOException("Image exceeds 40MB");return decoded;}else throw new IOException("Unsupported image address");try(InputStream source=in;ByteArrayOutputStream out=new ByteArrayOutputStream()){if(source!=null){byte[]b=new byte[16384];int n;while((n=source.read(b))!=-1){if(closed)throw new IOException("Cancelled");if(out.size()+n>40_000_000)throw new IOException("Image exceeds 40MB");out.write(b,0,n);}}else throw new IOException("Permission denied");return out.toByteArray();}}

    /**
     * Ignored during crop, where single taps must not hide the crop banner. Margins are set here
     * directly and corrected again by the layout listener after the next layout.
     */
    void toggle(){if(photo.cropping||closed)return;controls=!controls;header.setVisibility(controls?View.VISIBLE:View.GONE);footer.setVisibility(controls?View.VISIBLE:View.GONE);FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)canvas.getLayoutParams();lp.topMargin=controls?header.getHeight():0;lp.bottomMargin=controls?footer.getHeight():0;canvas.setLayoutParams(lp);}
    /**
     * labels and actions are parallel lists, so every entry must add exactly one of each in the
     * same order. The local collection picker is offered only outside private mode. Edit and
     * export items appear only once a bitmap is loaded. The Lens entry sends only the public
     * http(s) address, and only after confirmation. The HeroMenu path wraps each action so it does
     * nothing once the viewer has closed; if HeroMenu.open returns null, a plain list dialog with
     * the same labels is shown.
     */
    void menu(){slideshow=false;slideshowHandler.removeCallbacks(advance);ArrayList<String>labels=new ArrayList<>();ArrayList<Runnable>actions=new ArrayList<>();if(!priv){labels.add("Choose local image collection");actions.add(this::pickGallery);}if(gallery!=null&&gallery.size()>1){labels.add(slideshow?"Stop slideshow":"Start slideshow (4 seconds)");actions.add(()->{slideshow=!slideshow;if(slideshow)slideshowHandler.postDelayed(advance,4000);});labels.add("Previous image");actions.add(()->next(-1));labels.add("Next image");actions.add(()->next(1));}if(bitmap!=null){labels.add("Rotate 90°");actions.add(this::rotate);labels.add("Crop");actions.add(this::crop);labels.add("Text from image (offline)");actions.add(()->{if(!Img450.ocrOk(a,priv))return;Bitmap b=bitmap.copy(Bitmap.Config.ARGB_8888,false);if(b==null){toast("Not enough memory for OCR");return;}a.ocr().bitmap(b);});labels.add("Image to PDF");actions.add(()->export(3));labels.add("Print image");actions.add(this::print);labels.add("Set as wallpaper");actions.add(this::wallpaper);if(url.startsWith("content:")||url.startsWith("file:")){labels.add("Delete local image");actions.add(this::deleteLocal);}labels.add("Copy image");actions.add(()->export(2));labels.add("Image details");actions.add(this::details);}if(local==null){labels.add("Image address");actions.add(()->PlainPopupCard.present(a,a.ab(),"Image address",url.length()>4000?url.substring(0,4000)+"…":url).setPositiveButton(UiText.t("Close"),null).setNeutralButton(UiText.t("Copy"),(d,x)->((android.content.ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("Image address",url))).show());}if(ImageEditPolicy.http(url)){labels.add("Download ORIGINAL image");actions.add(()->a.download(url,session.ua,null,null));if(ImageInfoSheet.searchImageUrl(url)!=null){labels.add("Google Lens (online)");actions.add(()->PlainPopupCard.present(a,a.ab(),"Search with Google Lens?","The image address will be sent to Google. Private, local and embedded images are not sent. Continue only if this is a public image.").setPositiveButton(UiText.t("Open Lens"),(d,x)->{dialog.dismiss();a.openInNewTab(ImageInfoSheet.searchImageUrl(url),priv);}).setNegativeButton(UiText.t("Cancel"),null).show());}}Img450.extra(this,labels,actions);ArrayList<Runnable>guardedActions=new ArrayList<>();for(Runnable runnable:actions)guardedActions.add(()->{if(!closed)runnable.run();});if(HeroMenu.open(a,HeroMenu.tapped(),-1,labels,guardedActions)!=null)return;a.ab().setTitle(UiText.t("Image actions")).setItems(UiText.t(labels.toArray(new String[0])),(d,w)->actions.get(w).run()).show();}
    /**
     * Item 0 targets the home screen (FLAG_SYSTEM) and item 1 the lock screen (FLAG_LOCK). The
     * call runs on the worker so the UI stays responsive, and busy is cleared through a post in
     * finally whether or not it succeeds.
     */
    void wallpaper(){a.ab().setTitle(UiText.t("Set as wallpaper?")).setView(Ui451.note(a,UiText.t("Uses the current edited image. Android may crop it to fit your screen."))).setItems(UiText.t(new String[]{"Home screen","Lock screen"}),(d,w)->{busy=true;worker.execute(()->{try{WallpaperManager.getInstance(a).setBitmap(bitmap,null,true,w==1?WallpaperManager.FLAG_LOCK:WallpaperManager.FLAG_SYSTEM);a.ui.post(()->toast("Wallpaper set"));}catch(Throwable t){a.ui.post(()->toast("Wallpaper is not allowed on this device"));}finally{a.ui.post(()->busy=false);}});}).setNegativeButton(UiText.t("Cancel"),null).show();}
    /**
     * The framework calls the adapter asynchronously, so it prints a private copy that rotate,
     * crop or close cannot recycle mid-print; onFinish or a failed start releases it. The image is
     * fitted and centred: a 1000×500 copy in a 500×700 content area gets scale min(0.5, 1.4) =
     * 0.5, so it is drawn 500×250 with 225 px above and below.
     */
    void print(){Bitmap copy;try{copy=bitmap.copy(Bitmap.Config.ARGB_8888,false);}catch(Throwable t){toast("Not enough memory to print");return;}PrintManager manager=(PrintManager)a.getSystemService(Context.PRINT_SERVICE);if(manager==null){copy.recycle();toast("Printing unavailable on this device");return;}try{manager.print("Rabex Browser image",new PrintDocumentAdapter(){PrintAttributes attrs;@Override public void onFinish(){copy.recycle();}@Override public void onLayout(PrintAttributes oldInfo,PrintAttributes newInfo,android.os.CancellationSignal cancel,LayoutResultCallback callback,android.os.Bundle metadata){attrs=newInfo;if(cancel.isCanceled())callback.onLayoutCancelled();else callback.onLayoutFinished(new PrintDocumentInfo.Builder("Rabex-image.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(1).build(),true);}@Override public void onWrite(PageRange[]pages,android.os.ParcelFileDescriptor destination,android.os.CancellationSignal cancel,WriteResultCallback callback){PrintedPdfDocument doc=new PrintedPdfDocument(a,attrs);try(OutputStream out=new FileOutputStream(destination.getFileDescriptor())){if(cancel.isCanceled()){callback.onWriteCancelled();return;}PdfDocument.Page page=doc.startPage(0);Rect area=doc.getPageContentRect();float scale=Math.min((float)area.width()/copy.getWidth(),(float)area.height()/copy.getHeight());float w=copy.getWidth()*scale,h=copy.getHeight()*scale;RectF target=new RectF(area.left+(area.width()-w)/2,area.top+(area.height()-h)/2,area.left+(area.width()+w)/2,area.top+(area.height()+h)/2);page.getCanvas().drawBitmap(copy,null,target,null);doc.finishPage(page);doc.writeTo(out);callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});}catch(Throwable t){callback.onWriteFailed("Could not prepare image print");}finally{doc.close();}}},null);}catch(Throwable t){copy.recycle();toast("Printing unavailable on this device");}}
    /**
     * On API 30+, media-authority content URIs go through MediaStore.createDeleteRequest; the
     * user's answer arrives later in result() via DELETE_LOCAL, so the dialog stays open for now.
     * Other content URIs must report at least one deleted row. File URIs are canonicalised and
     * refused if inside the app data tree or not a regular file. Any failure lands in one toast.
     */
    void deleteLocal(){PlainPopupCard.present(a,a.ab(),"Delete original local image?","This deletes the source file, not only the preview. This cannot be undone here. Web images cannot be deleted.").setPositiveButton(UiText.t("Delete"),(d,w)->{try{Uri uri=Uri.parse(url);if(("content".equals(uri.getScheme())&&!a.safeDocumentUri(uri)))throw new IOException("Unsafe document source");if("content".equals(uri.getScheme())){if(android.os.Build.VERSION.SDK_INT>=30&&"media".equals(uri.getAuthority())){deletePending=this;android.app.PendingIntent pending=MediaStore.createDeleteRequest(a.getContentResolver(),java.util.Collections.singletonList(uri));a.startIntentSenderForResult(pending.getIntentSender(),DELETE_LOCAL,null,0,0,0);toast("Android will ask you to confirm deletion. Close and reopen the source to check.");return;}if(Pdf450Image.delete(a,uri)<1)throw new IOException("Not deleted");}else{if(!"file".equals(uri.getScheme()))throw new IOException("Not local");File f=new File(uri.getPath()).getCanonicalFile();if(f.getPath().startsWith(a.getFilesDir().getParentFile().getCanonicalPath()+"/")||!f.isFile()||!f.delete())throw new IOException("Deletion not allowed");}toast("Local source deleted");dialog.dismiss();}catch(Throwable t){toast("Could not delete. The source may need permission or its Files app.");}}).setNegativeButton(UiText.t("Cancel"),null).show();}
    /**
     * galleryPicker is set before launching so result() can find this instance, and cleared again
     * if no picker activity exists.
     */
    void pickGallery(){galleryPicker=this;try{a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true),PICK_GALLERY);}catch(Exception e){galleryPicker=null;toast("No image picker found");}}

    /**
     * Returns true when the request code belongs to this class, even if the result is then
     * dropped. The delete branch only notifies an instance that is still open. A pick is ignored
     * if the requesting viewer closed or a private or incognito context became active meanwhile.
     * At most 50 clip items are taken, and each must pass safeDocumentUri. The current viewer is
     * dismissed and a new one opens at index 0. gallery is assigned after construction, which
     * load()'s posted callback sees when it sets the counter.
     */
    static boolean result(int request,int result,Intent data){if(request==DELETE_LOCAL){ImageWorkspace token=deletePending;deletePending=null;if(token!=null&&!token.closed){if(result==android.app.Activity.RESULT_OK){token.toast("Android confirmed local deletion");token.dialog.dismiss();}else token.toast("Deletion cancelled; source unchanged");}return true;}if(request!=PICK_GALLERY)return false;ImageWorkspace token=galleryPicker;galleryPicker=null;if(token==null||token.closed||!token.normalNow())return true;if(result!=android.app.Activity.RESULT_OK||data==null)return true;ArrayList<String>images=new ArrayList<>();if(data.getClipData()!=null){for(int i=0;i<data.getClipData().getItemCount()&&i<50;i++){Uri candidate=data.getClipData().getItemAt(i).getUri();if(token.a.safeDocumentUri(candidate))images.add(candidate.toString());}}else if(token.a.safeDocumentUri(data.getData()))images.add(data.getData().toString());if(images.isEmpty()){token.toast("No supported image sources selected");return true;}token.dialog.dismiss();ImageWorkspace next=new ImageWorkspace(token.a,images.get(0));next.gallery=images;return true;}
    /**
     * With unsaved edits, confirming clears dirty and retries after 150 ms, giving the
     * confirmation popup time to go away so the window-focus check can pass. Without focus
     * (another popup on top), busy, cropping, or fewer than two images, nothing happens. The index
     * wraps both ways: index 0, direction -1, size 5 gives (0-1+5)%5 = 4. The next viewer is
     * created before this one is dismissed and inherits the gallery and slideshow state.
     */
    void next(int direction){if(dirty){slideshow=false;PlainPopupCard.present(a,a.ab(),"Move to another image?","Unsaved crop/rotation changes will be lost. Saved copies stay unchanged.").setPositiveButton(UiText.t("Move"),(d,w)->{dirty=false;a.ui.postDelayed(()->next(direction),150);}).setNegativeButton(UiText.t("Keep editing"),null).show();return;}if(!normalNow()||!dialog.getWindow().getDecorView().hasWindowFocus()||closed||busy||photo.cropping||gallery==null||gallery.size()<2)return;int i=(galleryIndex+direction+gallery.size())%gallery.size();ImageWorkspace next=new ImageWorkspace(a,gallery.get(i));next.gallery=gallery;next.galleryIndex=i;next.slideshow=slideshow;dialog.dismiss();}
    /**
     * info is set only by a successful load, so it also guards the bytes and bitmap reads below.
     * The GPS entry is left out of the EXIF rows. Colours print as six hex digits with alpha
     * masked off.
     */
    void details(){if(info==null){toast("Image details unavailable until loading finishes");return;}LinearLayout body=a.mbody();body.addView(ImageInfoSheet.row(a,"Name",name));body.addView(ImageInfoSheet.row(a,"Image",originalW+" × "+originalH+" · "+bytes.length+UiText.t(" bytes · ")+mime));body.addView(ImageInfoSheet.row(a,"Working copy",bitmap.getWidth()+" × "+bitmap.getHeight()+UiText.t(" pixels. Exports are metadata-free PNG. Animated images become a still frame.")));body.addView(ImageInfoSheet.row(a,"Source",url.length()>1000?url.substring(0,1000)+"…":url));for(java.util.Map.Entry<String,String>e:info.exif.entrySet()){if(!e.getKey().equals("GPS"))body.addView(ImageInfoSheet.row(a,e.getKey(),e.getValue()));}if(info.hasGps())body.addView(ImageInfoSheet.row(a,"Privacy","Original carries GPS. It is not included in edited copies."));if(info.colors.length>0){StringBuilder colors=new StringBuilder();for(int color:info.colors)colors.append(String.format(java.util.Locale.US,"#%06X  ",0xffffff&color));body.addView(ImageInfoSheet.row(a,"Dominant colors",colors.toString()));}a.mpage("Image details",body).show();}
    /**
     * Gestures run only outside crop mode. A single tap toggles the bars and a double tap refits.
     * A mostly horizontal fling longer than 80 dp, made while scale is at most 1.02 (not zoomed
     * in), changes image. Swiping left (end x below start x) goes to the next image, and swiping
     * right goes to the previous one.
     */
    final class Photo extends Tools10.Zoom{RectF selection;boolean cropping;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final GestureDetector gestures=new GestureDetector(ImageWorkspace.this.a,new GestureDetector.SimpleOnGestureListener(){@Override public boolean onDown(MotionEvent e){return true;}@Override public boolean onSingleTapConfirmed(MotionEvent e){toggle();return true;}@Override public boolean onDoubleTap(MotionEvent e){fit();return true;}@Override public boolean onFling(MotionEvent start,MotionEvent end,float vx,float vy){if(start!=null&&scale<=1.02f&&Math.abs(end.getX()-start.getX())>ImageWorkspace.this.a.dp(80)&&Math.abs(vx)>Math.abs(vy)){next(end.getX()<start.getX()?1:-1);return true;}return false;}});Photo(){super(ImageWorkspace.this.a);}
        /**
         * The selection is kept as fractions of the bitmap size. min and max normalise a rectangle
         * dragged in any direction before it is scaled to bitmap pixels and mapped to the screen
         * through the view matrix m.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);if(selection==null||bmp==null)return;RectF r=new RectF(Math.min(selection.left,selection.right)*bmp.getWidth(),Math.min(selection.top,selection.bottom)*bmp.getHeight(),Math.max(selection.left,selection.right)*bmp.getWidth(),Math.max(selection.top,selection.bottom)*bmp.getHeight());m.mapRect(r);p.setColor(Color.WHITE);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(ImageWorkspace.this.a.dp(1.5f));c.drawRect(r,p);} 
        /**
         * While busy or unloaded, every touch is consumed so nothing zooms or crops. In crop mode
         * the inverted view matrix maps the touch into bitmap pixels, which are divided by the
         * bitmap size and clamped to 0–1: a touch mapping to x = 250 on a 1000-px-wide bitmap
         * gives 0.25. DOWN starts a zero-size rectangle and MOVE drags its opposite corner.
         */
        @Override public boolean onTouchEvent(MotionEvent e){if(busy||bitmap==null)return true;if(!cropping){gestures.onTouchEvent(e);return super.onTouchEvent(e);}Matrix inv=new Matrix();if(!m.invert(inv))return true;float[]pt={e.getX(),e.getY()};inv.mapPoints(pt);float x=Math.max(0,Math.min(1,pt[0]/bmp.getWidth())),y=Math.max(0,Math.min(1,pt[1]/bmp.getHeight()));if(e.getAction()==MotionEvent.ACTION_DOWN)selection=new RectF(x,y,x,y);else if(e.getAction()==MotionEvent.ACTION_MOVE&&selection!=null){selection.right=x;selection.bottom=y;}invalidate();return true;}}
    /**
     * Each call rotates the pixels 90° clockwise and resets the view's own rot so the rotation is
     * not applied twice. The old bitmap is recycled only after the view holds the new one. Running
     * out of memory leaves the image unchanged.
     */
    void rotate(){Matrix m=new Matrix();m.postRotate(90);try{Bitmap r=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),m,true);Bitmap old=bitmap;bitmap=r;dirty=true;photo.rot=0;photo.set(bitmap);if(old!=r)old.recycle();}catch(Throwable t){toast("Not enough memory to rotate");}}
    /**
     * The state label is reused as a 48 dp banner at the top; tapping it applies the crop. The
     * view is fitted first so the whole image can be selected.
     */
    void crop(){photo.cropping=true;photo.fit();photo.selection=null;state.setVisibility(View.VISIBLE);state.setText(UiText.t("Drag a crop rectangle, then tap here to apply\nTap Back to cancel crop"));state.setTextSize(11);FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(-1,a.dp(48),Gravity.TOP);state.setLayoutParams(p);state.setBackgroundColor(0xCC000000);state.setOnClickListener(v->applyCrop());}
    /**
     * ImageEditPolicy.crop turns the fractional corners into the x, y, width and height that
     * createBitmap takes, in that order. If createBitmap fails, the bitmap and crop mode stay as
     * they were.
     */
    void applyCrop(){if(photo.selection==null){toast("Drag a rectangle on the picture first");return;}RectF r=photo.selection;int[]b=ImageEditPolicy.crop(r.left,r.top,r.right,r.bottom,bitmap.getWidth(),bitmap.getHeight());try{Bitmap result=Bitmap.createBitmap(bitmap,b[0],b[1],b[2],b[3]);Bitmap old=bitmap;bitmap=result;dirty=true;photo.cropping=false;photo.selection=null;state.setVisibility(View.GONE);state.setOnClickListener(null);photo.set(bitmap);if(old!=result)old.recycle();}catch(Throwable t){toast("Crop failed. Original unchanged.");}}
    /**
     * False while the private world is active or the current tab is incognito; with no tabs open,
     * it counts as normal.
     */
    boolean normalNow(){return !a.privateWorldActive&&(a.tabs.isEmpty()||!a.tab().incognito);}
    /**
     * Modes: 0 saves a PNG, 1 shares, 2 copies to the clipboard and 3 saves a PDF. Before each
     * export, files older than 1,800,000 ms (30 minutes) are purged from the share directory. A
     * PDF page is sized to the bitmap's pixels. Share and clipboard keep the temp file because the
     * provider URI points at it, while save modes delete it after copying. Any failure deletes the
     * partial file, and the message shows only if the viewer is still open.
     */
    void export(int mode){if(bitmap==null){toast("Image is not loaded");return;}String warning=UiText.f("A new %1$d × %2$d copy is used. EXIF/GPS is stripped.",bitmap.getWidth(),bitmap.getHeight())+" "+(sample>1?UiText.t("This is a sampled preview, not original resolution.")+" ":"")+UiText.t("Animated images export as a still frame.");PlainPopupCard.present(a,a.ab(),mode==0?"Save edited PNG copy?":mode==1?"Share edited copy?":mode==2?"Copy image to clipboard?":"Create image PDF?",warning+(mode==2?UiText.t(" Other apps may read the clipboard. Temporary URI expires after 30 minutes."):mode==1?UiText.t(" Temporary sharing URI expires after 30 minutes."):"")).setPositiveButton(UiText.t("Continue"),(dd,w)->{busy=true;worker.execute(()->{File out=null;try{File dir=Img450.shareDir(a,priv);dir.mkdirs();File[]stale=dir.listFiles();if(stale!=null)for(File f:stale)if(System.currentTimeMillis()-f.lastModified()>1800000)f.delete();out=File.createTempFile("image-",mode==3?".pdf":".png",dir);try(OutputStream stream=new FileOutputStream(out)){if(mode==3){PdfDocument doc=new PdfDocument();try{PdfDocument.Page page=doc.startPage(new PdfDocument.PageInfo.Builder(bitmap.getWidth(),bitmap.getHeight(),1).create());page.getCanvas().drawBitmap(bitmap,0,0,null);doc.finishPage(page);doc.writeTo(stream);}finally{doc.close();}}else if(!bitmap.compress(Bitmap.CompressFormat.PNG,100,stream)){throw new IOException("Could not encode image");}}if(closed)throw new IOException("Cancelled");Uri shared=mode==1||mode==2?ImageShareProvider.add(a,out):priv?Img450.savePrivate(a,out,mode==3):publish(out,mode==3);if(mode!=1&&mode!=2)out.delete();a.ui.post(()->{busy=false;if(closed)return;try{if(mode==1){Intent send=new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM,shared).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);send.setClipData(android.content.ClipData.newRawUri("Image",shared));a.startActivity(Intent.createChooser(send,UiText.t("Share edited image")));}else if(mode==2){((android.content.ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newUri(a.getContentResolver(),"Image",shared));toast("Image copied");}else toast(priv?"Saved to Private Space":mode==3?"Saved new PDF copy. Original untouched.":"Saved new PNG copy. Original untouched.");}catch(Exception e){toast("No compatible app for this action");}});}catch(Throwable t){if(out!=null)out.delete();a.ui.post(()->{busy=false;if(!closed)toast("Export failed. Original unchanged.");});}});}).setNegativeButton(UiText.t("Cancel"),null).show();}

    /**
     * Below API 29 the legacy helper handles the write. Otherwise the entry stays IS_PENDING while
     * bytes are copied and is published by clearing the flag. Any failure or cancellation deletes
     * the inserted entry and rethrows, so no half-written item remains.
     */
    Uri publish(File source,boolean pdf)throws Exception{if(Build.VERSION.SDK_INT<29)return Pdf450Image.publishLegacy(a,source,pdf,()->closed);Uri save=null;try{ContentValues values=new ContentValues();values.put(MediaStore.MediaColumns.DISPLAY_NAME,"Rabex-image-"+System.currentTimeMillis()+(pdf?".pdf":".png"));values.put(MediaStore.MediaColumns.MIME_TYPE,pdf?"application/pdf":"image/png");values.put(MediaStore.MediaColumns.RELATIVE_PATH,pdf?"Download/Rabex Browser/Documents-PDF":"Pictures/Rabex Browser");values.put(MediaStore.MediaColumns.IS_PENDING,1);save=a.getContentResolver().insert(pdf?MediaStore.Downloads.EXTERNAL_CONTENT_URI:MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);if(save==null)throw new IOException("No output");try(InputStream in=new FileInputStream(source);OutputStream out=a.getContentResolver().openOutputStream(save)){if(out==null)throw new IOException("No output");byte[]b=new byte[16384];int n;while((n=in.read(b))!=-1){if(closed)throw new IOException("Cancelled");out.write(b,0,n);}}values.clear();values.put(MediaStore.MediaColumns.IS_PENDING,0);a.getContentResolver().update(save,values,null,null);return save;}catch(Throwable t){if(save!=null)a.getContentResolver().delete(save,null,null);throw t;}}

    /**
     * The order matters. A first Back only leaves crop mode, a running operation blocks closing,
     * and unsaved edits need confirmation; only then is the dialog dismissed, which runs close().
     */
    void requestClose(){slideshow=false;slideshowHandler.removeCallbacks(advance);if(photo.cropping){photo.cropping=false;photo.selection=null;state.setVisibility(View.GONE);state.setOnClickListener(null);photo.invalidate();return;}if(busy){toast("Wait for image operation");return;}if(dirty){PlainPopupCard.present(a,a.ab(),"Close image viewer?","Unsaved crop/rotation changes will be lost. The original stays unchanged.").setPositiveButton(UiText.t("Close"),(d,w)->dialog.dismiss()).setNegativeButton(UiText.t("Keep editing"),null).show();return;}dialog.dismiss();}
    /**
     * The closed check makes repeated calls harmless. The bitmap release is queued on the worker
     * and then posted to the UI, so any export or wallpaper task already queued on the
     * single-thread worker finishes using the bitmap first. shutdown lets those queued tasks run
     * but accepts no new ones.
     */
    void close(){if(closed)return;closed=true;Img450.closed(this);slideshowHandler.removeCallbacksAndMessages(null);if(galleryPicker==this)galleryPicker=null;if(deletePending==this)deletePending=null;HttpURLConnection c=connection;if(c!=null)c.disconnect();worker.execute(()->a.ui.post(()->{photo.setImageDrawable(null);if(bitmap!=null){bitmap.recycle();bitmap=null;}bytes=null;}));worker.shutdown();}
}
