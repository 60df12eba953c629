/*
 * Shows a full-screen dialog that lists files from the MediaStore external files collection,
 * filtered by the caller's selection and sorted newest-modified first. A single-thread worker runs
 * the query and posts the results to the main thread. Rows are then added in batches as the user
 * scrolls toward the end. Previews for video, audio and image rows load on a two-thread pool once
 * they come near the viewport. A permission failure offers the system document picker, and the
 * static result method routes the picked item back to the waiting instance. Dismissing the dialog
 * cancels queries, stops both executors and drops pending main-thread callbacks.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DownloadFileList {
    /**
     * pickerOwner records the one instance waiting for a picker result, and PICK is the request
     * code that result matches on.
     */
    static DownloadFileList pickerOwner; static final int PICK = 7796;
    /**
     * A duration of -1 means unknown. The category is the value returned by category(mime).
     */
    static final class Entry { Uri uri; String name; String mime; long size; long duration; int category; Entry(Uri u,String n,String m,long s,long d,int c){uri=u;name=n;mime=m;size=s;duration=d;category=c;} }
    final MainActivity a; final String title, selection; final ArrayList<Entry> entries = new ArrayList<>();
    /**
     * Preview views are kept in the order they were added, which is the order loadVisible scans
     * them.
     */
    final ArrayList<ImageView> previews = new ArrayList<>();
    final Dialog dialog; final ScrollView scroll; final LinearLayout body, card; final int ink,muted,accent;
    /**
     * Both executors are shut down on dismiss, so an instance cannot reload after it closes.
     */
    final ExecutorService worker=Executors.newSingleThreadExecutor(), artwork=Executors.newFixedThreadPool(2);
    /**
     * The cancel signal is shared by the list query and loadThumbnail, so dismissing aborts both.
     */
    final android.os.Handler ui=new android.os.Handler(android.os.Looper.getMainLooper()); final CancellationSignal cancel=new CancellationSignal();
    /**
     * Every posted callback checks alive, which turns false on dismiss. rendered is the index of
     * the next entry to draw. requested compares views by identity so each preview is requested at
     * most once.
     */
    boolean alive=true; int rendered=0; final Perf445.Frame visibleFrame=new Perf445.Frame(this::loadVisible); final Set<ImageView> requested=Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * The scroll listener calls append when the visible bottom is within a.dp(350) of the body's
     * end, then schedules a preview pass. The dismiss listener clears pickerOwner only when it
     * still points here. load runs after show, so the "Loading files..." text appears inside a
     * visible dialog.
     */
    DownloadFileList(MainActivity a,String title,String selection){this.a=a;this.title=title;this.selection=selection;ink=a.dark()?0xffe5eff6:0xff172c49;muted=a.dark()?0xffb4c9d9:0xff536f8b;accent=FeatureTheme.accent(a,7);dialog=new Dialog(a,android.R.style.Theme_Material_NoActionBar);LinearLayout page=new LinearLayout(a);page.setOrientation(LinearLayout.VERTICAL);page.setBackground(FeatureTheme.surface(a,7,false));FrameLayout header=a.compactHeader(dialog,title);header.setBackgroundColor(0);((TextView)header.getChildAt(1)).setTextColor(ink);page.addView(header,new LinearLayout.LayoutParams(-1,a.dp(48)));scroll=new ScrollView(a);scroll.setFillViewport(false);scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);body=new LinearLayout(a);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(a.dp(14),a.dp(12),a.dp(14),a.dp(24));scroll.addView(body);page.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));TextView crumb=text(UiText.t("Download Manager > Files > ")+title,10,muted);crumb.setPadding(a.dp(6),a.dp(4),0,a.dp(21));body.addView(crumb);card=new LinearLayout(a);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(a.dp(12),a.dp(4),a.dp(12),a.dp(4));card.setBackground(surface(false));body.addView(card,new LinearLayout.LayoutParams(-1,-2));dialog.setContentView(page);a.getWindowColors(dialog);RabexMotion.page(dialog.getWindow());a.regPage(dialog);FeatureTheme.pages.put(dialog,7);dialog.setOnDismissListener(d->{alive=false;cancel.cancel();worker.shutdownNow();artwork.shutdownNow();ui.removeCallbacksAndMessages(null);a.pageStack.remove(dialog);if(pickerOwner==this)pickerOwner=null;});scroll.getViewTreeObserver().addOnScrollChangedListener(()->{if(alive&&scroll.getScrollY()+scroll.getHeight()>=body.getHeight()-a.dp(350))append();visibleFrame.post(scroll);});dialog.show();load();}
    GradientDrawable surface(boolean alt){GradientDrawable d=new GradientDrawable();d.setColor(a.dark()?0xff182935:alt?0xfff7fbfd:0xfffcfeff);d.setCornerRadius(a.dp(17));d.setStroke(a.dp(1),a.dark()?0xff486173:0xffb8cedd);return d;}
    TextView text(String s,float sp,int c){TextView t=a.tv(s,sp,c);t.setIncludeFontPadding(false);return t;}
    // 0 video, 1 audio, 2 image, 3 apk, 4 archive, 5 other
    int category(String m){if(m==null)return 5;if(m.startsWith("video/"))return 0;if(m.startsWith("audio/"))return 1;if(m.startsWith("image/"))return 2;if(m.equals("application/vnd.android.package-archive"))return 3;if(m.contains("zip")||m.contains("rar")||m.contains("7z"))return 4;return 5;}
    /**
     * A state of 0 means success, 1 a SecurityException and 2 any other failure, including a null
     * cursor. Cancellation ends the loop early with a partial list. entries is replaced only on
     * the main thread, so append and loadVisible read it without locking. A successful but empty
     * result shows state(0).
     */
    void load(){card.removeAllViews();card.addView(text("Loading files...",13,muted));worker.execute(()->{ArrayList<Entry> values=new ArrayList<>();int state=0;try{Uri root=MediaStore.Files.getContentUri("external");try(Cursor c=a.getContentResolver().query(root,new String[]{BaseColumns._ID,MediaStore.Files.FileColumns.DISPLAY_NAME,MediaStore.Files.FileColumns.MIME_TYPE,MediaStore.Files.FileColumns.SIZE},selection,null,MediaStore.Files.FileColumns.DATE_MODIFIED+" DESC",cancel)){if(c==null)throw new IllegalStateException("No cursor");while(c.moveToNext()&&!cancel.isCanceled()){String mime=c.getString(2);values.add(new Entry(ContentUris.withAppendedId(root,c.getLong(0)),c.getString(1),mime,c.getLong(3),-1,category(mime)));}}}catch(SecurityException e){state=1;}catch(Exception e){state=2;}int ready=state;ui.post(()->{if(!alive)return;entries.clear();entries.addAll(values);card.removeAllViews();if(ready!=0)state(ready);else if(entries.isEmpty())state(0);else append();});});}
    /**
     * Mode 0 means nothing matched, 1 means access was denied and 2 means a read failure. Only
     * mode 1 gets the button. pickerOwner is set before the launch so result can find this
     * instance, and it is cleared if no picker activity exists.
     */
    void state(int mode){card.setBackground(surface(true));card.setPadding(a.dp(18),a.dp(20),a.dp(18),a.dp(26));String t=mode==0?"No accessible files":mode==1?"Some files need access":"Could not read files";card.addView(text(t,15,ink));TextView d=text(mode==0?"No matching files available to this app.\nThis does not mean your phone has none.":mode==1?"Android limits access to other apps' files.\nChoose files through the system picker.":"Try again.",12,muted);d.setPadding(0,a.dp(22),0,a.dp(22));card.addView(d);if(mode==1){TextView b=text("Choose files",12,accent);b.setPadding(a.dp(10),a.dp(8),a.dp(10),a.dp(8));b.setBackground(a.round(a.dark()?0xff213e49:0xffe8f5f8,8));card.addView(b,new LinearLayout.LayoutParams(-2,a.dp(48)));b.setOnClickListener(v->{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);try{pickerOwner=this;a.startActivityForResult(i,PICK);}catch(Exception e){pickerOwner=null;RabexToast.show(a,"No file picker found",0);}});}}
    /**
     * Adds up to Perf445.fileBatch(90) more rows, drawing dividers only between rows. With 200
     * entries and a batch of 90, calls render 0–89, 90–179, then 180–199. loadVisible is posted
     * rather than called so the new rows are laid out first.
     */
    void append(){if(!alive||rendered>=entries.size())return;int limit=Math.min(entries.size(),rendered+Perf445.fileBatch(90));while(rendered<limit){if(rendered>0){View line=new View(a);line.setBackgroundColor(a.dark()?0xff344a5a:0xffdce8f0);card.addView(line,new LinearLayout.LayoutParams(-1,a.dp(1)));}add(entries.get(rendered));rendered++;}ui.post(this::loadVisible);}
    /**
     * The row's children are the icon at index 0 and the info column at index 1, holding the name
     * at 0 and the meta text at 1. loadVisible relies on those indexes to rewrite the duration.
     * Only categories 0–2 get a Thumb tagged with its entry. Other categories get a static file
     * icon and are never scanned. The menu tries HeroMenu first and falls back to a sheet dialog
     * whose window background is made transparent after it shows.
     */
    void add(Entry e){LinearLayout r=new LinearLayout(a);r.setGravity(Gravity.CENTER_VERTICAL);r.setPadding(0,a.dp(4),0,a.dp(4));r.setMinimumHeight(a.dp(56));if(e.uri!=null)e.duration=Perf445.fileDuration(e.uri.toString(),e.duration);View icon;LinearLayout.LayoutParams ip;if(e.category==0||e.category==2||e.category==1){Perf445.Thumb t=new Perf445.Thumb(a);t.setScaleType(ImageView.ScaleType.CENTER_CROP);t.setBackground(a.round(a.dark()?0xff233f49:0xffe8f5f8,8));t.setClipToOutline(true);t.setOutlineProvider(new ViewOutlineProvider(){public void getOutline(View v,Outline o){o.setRoundRect(0,0,v.getWidth(),v.getHeight(),a.dp(8));}});t.setImageDrawable(e.category==1?audioArt():a.getDrawable(android.R.drawable.ic_menu_gallery));t.setTag(e);previews.add(t);icon=t;ip=new LinearLayout.LayoutParams(a.dp(e.category==1?40:44),a.dp(e.category==1?36:40));}else{icon=new RabexFileIcon(a,e.category);ip=new LinearLayout.LayoutParams(a.dp(40),a.dp(40));}r.addView(icon,ip);LinearLayout info=new LinearLayout(a);info.setOrientation(LinearLayout.VERTICAL);info.setPadding(a.dp(6),0,0,0);TextView n=text(e.name==null?"File":e.name,13.5f,ink);n.setSingleLine();n.setEllipsize(TextUtils.TruncateAt.END);info.addView(n);TextView meta=text(description(e),12,muted);meta.setSingleLine();meta.setEllipsize(TextUtils.TruncateAt.END);info.addView(meta,new LinearLayout.LayoutParams(-1,-2));info.setTag(e);r.addView(info,new LinearLayout.LayoutParams(0,-2,1));IconView more=new IconView(a,"dots",ink);more.setPadding(a.dp(13),a.dp(13),a.dp(13),a.dp(13));more.setContentDescription(UiText.f("More options for %s",e.name));r.addView(more,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));r.setOnClickListener(v->open(e));more.setOnClickListener(v->{AlertDialog[] menu=new AlertDialog[1];String[] actions=new String[]{"Open","Share"};if(HeroMenu.open(a,v,7,actions,new Runnable[]{()->open(e),()->share(e)})!=null)return;LinearLayout column=FeatureTheme.stripSheet(a,7,"Download Manager",e.name,actions,(dlg,w)->{if(w==0)open(e);else share(e);},menu);AlertDialog dialog=a.ab().setView(column).create();menu[0]=dialog;dialog.show();if(dialog.getWindow()!=null)dialog.getWindow().getDecorView().post(()->{if(dialog.isShowing()&&dialog.getWindow()!=null)dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));});});card.addView(r);}
    /**
     * Media rows show the duration only when it is known. Other rows show the text after the last
     * dot, uppercased, so "report.v2.pdf" becomes "PDF", and a name with no dot shows "FILE".
     */
    String description(Entry e){if(e.category==0||e.category==1)return (e.duration>=0?PlayHist.time(e.duration)+" · ":"")+MainActivity.mb(e.size);String ext=e.name!=null&&e.name.contains(".")?e.name.substring(e.name.lastIndexOf('.')+1).toUpperCase(Locale.ROOT):UiText.t("FILE");return ext+" · "+MainActivity.mb(e.size);}
    void open(Entry e){try{if(e.category==0||e.category==1){a.playMedia(new String[]{e.uri.toString()},new String[]{e.name==null||e.name.isEmpty()?"Media":e.name},0,null,null);return;}if(e.category==2){a.t10().viewImage(e.uri.toString());return;}a.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(e.uri,e.mime==null?"*/*":e.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));}catch(Exception x){RabexToast.show(a,"No app to open this",0);}}
    void share(Entry e){try{a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(e.mime==null?"*/*":e.mime).putExtra(Intent.EXTRA_STREAM,e.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),UiText.t("Share")));}catch(Exception x){RabexToast.show(a,"No app to share this",0);}}
    /**
     * Walks the previews in order. A view not yet laid out reschedules the pass, a positive near()
     * result stops the walk and a negative one skips the view. A cache hit is applied at once. A
     * miss builds the bitmap off-thread: a video frame or embedded audio art under 4<<20 bytes,
     * loadThumbnail on API 29+, or a sampled decode. Any result over 256 px is rescaled to
     * 160x120. On the main thread the result is cached even when null, and it is applied only if
     * the view's tag still holds this entry.
     */
    void loadVisible(){if(!alive)return;int ahead=a.dp(80);for(ImageView v:previews){if(requested.contains(v))continue;if(!v.isLaidOut()){visibleFrame.post(scroll);break;}int p=Perf445.near(v,scroll,ahead);if(p>0)break;if(p<0)continue;requested.add(v);Entry e=(Entry)v.getTag();String asset=e.uri==null?null:e.uri.toString();Bitmap hit=Perf445.fileThumb(asset);if(hit!=null){v.setImageBitmap(hit);continue;}final String key=asset;artwork.execute(()->{Bitmap made=null;long duration=-1;try{if(e.category==0||e.category==1){MediaMetadataRetriever m=new MediaMetadataRetriever();try{m.setDataSource(a,e.uri);String d=m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);if(d!=null)duration=Long.parseLong(d);if(e.category==0){if(Build.VERSION.SDK_INT>=27)made=m.getScaledFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC,160,120);else made=m.getFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);}else{byte[] art=m.getEmbeddedPicture();if(art!=null&&art.length<4<<20)made=sample(art);}}finally{m.release();}}else if(Build.VERSION.SDK_INT>=29){made=a.getContentResolver().loadThumbnail(e.uri,new Size(160,120),cancel);}else{BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;try(InputStream in1=a.getContentResolver().openInputStream(e.uri)){BitmapFactory.decodeStream(in1,null,o);}o.inSampleSize=1;while(o.outWidth/o.inSampleSize>256||o.outHeight/o.inSampleSize>256)o.inSampleSize*=2;o.inJustDecodeBounds=false;try(InputStream in2=a.getContentResolver().openInputStream(e.uri)){made=BitmapFactory.decodeStream(in2,null,o);}}if(made!=null&&(made.getWidth()>256||made.getHeight()>256)){Bitmap small=Bitmap.createScaledBitmap(made,160,120,true);if(made!=small)try{made.recycle();}catch(Exception|OutOfMemoryError ignored){}made=small;}}catch(Exception|OutOfMemoryError ignored){}final Bitmap thumb=made;final long time=duration;ui.post(()->{if(!alive){if(thumb!=null)thumb.recycle();return;}Perf445.fileThumb(key,thumb,time);if(thumb!=null&&e==v.getTag())v.setImageBitmap(thumb);if(time>=0){e.duration=time;LinearLayout meta=(LinearLayout)((LinearLayout)v.getParent()).getChildAt(1);Perf445.text((TextView)meta.getChildAt(1),UiText.t(description(e)));}});});}}
    /**
     * Falls back to drawn artwork when the bundled asset fails to load.
     */
    Drawable audioArt(){Bitmap b=Perf445.asset(a,"download-icons/audio-track-teal.png");return b!=null?new BitmapDrawable(a.getResources(),b):FeatureTheme.audioArtwork(a,true);}
    /**
     * Reads only the bounds first, then doubles the sample size until both sides are at most 256.
     * For a 1000x800 picture: 1→2→4, giving 250x200.
     */
    Bitmap sample(byte[] b){BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(b,0,b.length,o);int s=1;while(o.outWidth/s>256||o.outHeight/s>256)s*=2;o.inSampleSize=s;o.inJustDecodeBounds=false;return BitmapFactory.decodeByteArray(b,0,b.length,o);}
    /**
     * Returns true for any PICK result so the caller treats it as handled, and clears pickerOwner
     * before anything else. A null size becomes 0. When nothing could be read, the instance shows
     * state(2). Otherwise the list, rendered, previews and requested are reset and the card
     * styling from state() is restored, so the single entry renders as a fresh list.
     */
    static boolean result(int req,int result,Intent data){if(req!=PICK)return false;DownloadFileList p=pickerOwner;pickerOwner=null;if(p!=null&&p.alive&&result==MainActivity.RESULT_OK&&data!=null&&data.getData()!=null){Uri u=data.getData();p.worker.execute(()->{Entry e=null;try{Cursor c=p.a.getContentResolver().query(u,new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE},null,null,null);if(c!=null)try{if(c.moveToFirst()){String mime=p.a.getContentResolver().getType(u);e=new Entry(u,c.getString(0),mime,c.isNull(1)?0:c.getLong(1),-1,p.category(mime));}}finally{c.close();}}catch(Exception ignored){}Entry found=e;p.ui.post(()->{if(!p.alive)return;if(found==null){p.card.removeAllViews();p.state(2);return;}p.entries.clear();p.entries.add(found);p.rendered=0;p.previews.clear();p.requested.clear();p.card.removeAllViews();p.card.setBackground(p.surface(false));p.card.setPadding(p.a.dp(12),p.a.dp(4),p.a.dp(12),p.a.dp(4));p.append();});});}return true;}
}
