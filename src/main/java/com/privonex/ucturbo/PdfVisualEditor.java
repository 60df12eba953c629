/*
 * Lets the user cover rectangles of a PDF page with an opaque fill and one line of sans-serif
 * text, then writes a new PDF made only of page images. The static open method copies the chosen
 * file into the cache on a background thread, and the constructor shows that private copy through
 * PdfRenderer in a fullscreen dialog. All page rendering and saving runs on one single-thread
 * worker. The UI thread and the worker share renderEpoch, busy and the volatile closed flag.
 * Dismissing the dialog runs cleanup, which stops the worker before it closes the renderer and
 * deletes the private copy.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Each instance owns one PdfRenderer, one worker, one temporary source file and one dialog, and
 * cleanup releases all four.
 */
final class PdfVisualEditor{
    final MainActivity activity;final Tools7 owner;final PdfRenderer renderer;
    final File source;final Dialog dialog;final PageCanvas canvas;final TextView status;
    final ExecutorService worker=Executors.newSingleThreadExecutor();final PdfVisualEdits edits=new PdfVisualEdits();
    /**
     * Each load and each cleanup increments renderEpoch, and a render whose epoch no longer
     * matches is recycled instead of shown. The worker reads closed, so it is volatile.
     */
    final ArrayList<View>controls=new ArrayList<>();int page,pages,pageWidth,pageHeight;long renderEpoch;boolean busy;volatile boolean closed;
    /**
     * If the PdfRenderer constructor throws, the descriptor is closed here; once it succeeds, the
     * renderer owns the descriptor. Page counts outside 1 to 10 close the renderer and throw, and
     * the caller in open then deletes the file.
     */
    PdfVisualEditor(Tools7 owner,File source)throws Exception{this.owner=owner;activity=owner.a;this.source=source;ParcelFileDescriptor descriptor=ParcelFileDescriptor.open(source,ParcelFileDescriptor.MODE_READ_ONLY);PdfRenderer opened;try{opened=new PdfRenderer(descriptor);}catch(Throwable t){descriptor.close();throw t;}renderer=opened;pages=renderer.getPageCount();if(pages<1||pages>10){renderer.close();throw new IOException("Visual copy limited to 10 pages");}
dialog=new Dialog(activity,android.R.style.Theme_Material_NoActionBar_Fullscreen);RabexMotion.page(dialog.getWindow());if(Pdf450Visual.secure(activity))MainActivity.secureWindow(dialog.getWindow());
LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(activity.cBg());
TextView title=activity.tv("Visual text replace",17,activity.cText());title.setPadding(activity.dp(16),activity.dp(10),activity.dp(16),activity.dp(6));root.addView(title);
TextView note=activity.tv("Max 10 pages. Drag a box over text. Preview, then save a NEW lower-resolution image-based PDF. Original unchanged. No automatic find, same-font guarantee or reflow. Searchable text, forms, links and signatures are lost in the copy.",12,activity.cSub());note.setPadding(activity.dp(16),0,activity.dp(16),activity.dp(6));root.addView(note);
status=activity.tv("Loading...",12,activity.cSub());status.setPadding(activity.dp(16),0,activity.dp(16),activity.dp(4));root.addView(status);
// A height of 0 with weight 1 gives the page view all the vertical space the title, note, status
// and button bar leave.
canvas=new PageCanvas();root.addView(canvas,new LinearLayout.LayoutParams(-1,0,1));
LinearLayout bar=new LinearLayout(activity);bar.setPadding(activity.dp(8),activity.dp(4),activity.dp(8),activity.dp(8));HorizontalScrollView scroll=new HorizontalScrollView(activity);scroll.addView(bar);root.addView(scroll);
// Undo also clears the current selection, so a stale rectangle is not offered to the next Replace.
button(bar,"Previous",()->load(page-1));button(bar,"Next",()->load(page+1));button(bar,"Replace",this::replace);button(bar,"Undo",()->{edits.undo();canvas.selection=null;canvas.invalidate();update();});button(bar,"Save copy",this::confirmSave);TextView close=activity.pbtn("Close");close.setPadding(activity.dp(10),activity.dp(10),activity.dp(10),activity.dp(10));bar.addView(close);close.setOnClickListener(view->dialog.dismiss());
// The dismiss listener is the single route to cleanup. If show or the first load throws, cleanup
// runs here before the error reaches the caller.
dialog.setContentView(root);dialog.setOnDismissListener(view->cleanup());owner.pdfDialogs.add(dialog);try{dialog.show();load(0);}catch(Throwable t){cleanup();throw t;}}
/**
 * Copies the source on a plain thread so the editor works on a private cache file. presentExternal
 * gets two actions: one builds the editor, the other only deletes the copy. Every failure path
 * deletes the copy. If the copy cannot be made, a toast is posted only while the activity is still
 * alive.
 */
static void open(Tools7 owner,File source){MainActivity activity=owner.a;new Thread(()->{File copy=null;try{copy=File.createTempFile("rabex_pdf_",".pdf",activity.getCacheDir());PdfInput.copy(new FileInputStream(source),copy);File owned=copy;activity.presentExternal(()->{try{new PdfVisualEditor(owner,owned);}catch(Throwable t){owned.delete();RabexToast.show(activity,UiText.t(Pdf450Visual.openFailText(t)),1);}},()->{owned.delete();});}catch(Throwable t){if(copy!=null)copy.delete();activity.ui.post(()->{if(!activity.isDestroyed())RabexToast.show(activity,"PDF no longer available",0);});}}).start();}
/**
 * Clicks are also dropped while busy or closed, because a click can already be queued before
 * setEnabled takes effect.
 */
void button(LinearLayout parent,String text,Runnable action){TextView view=activity.pbtn(text);view.setPadding(activity.dp(12),activity.dp(10),activity.dp(12),activity.dp(10));parent.addView(view);controls.add(view);view.setOnClickListener(next->{if(!busy&&!closed)action.run();});}
/**
 * Only views added through button are in controls, so Close stays usable while a render or a save
 * runs.
 */
void setBusy(boolean value){busy=value;for(View view:controls)view.setEnabled(!value);canvas.setEnabled(!value);}void update(){status.setText(UiText.f("Page %1$d / %2$d · %3$d replacements · max 10 pages / 100 edits",page+1,pages,edits.edits.size()));}
/**
 * Out-of-range requests, such as Previous on page 0, return without changing anything. page,
 * pageWidth and pageHeight change only after a successful render, so a failed render leaves the
 * previous page and its edits on screen. A render that fails is recycled on the worker and
 * reported only as a toast.
 */
void load(int next){if(next<0||next>=pages||closed||busy)return;setBusy(true);canvas.selection=null;long epoch=++renderEpoch;worker.execute(()->{Bitmap bitmap=null;int width=0,height=0;try(PdfRenderer.Page pageRef=renderer.openPage(next)){width=pageRef.getWidth();height=pageRef.getHeight();int[]dims=PdfInput.raster(width,height,activity.getResources().getDisplayMetrics().widthPixels);bitmap=Bitmap.createBitmap(dims[0],dims[1],Bitmap.Config.ARGB_8888);bitmap.eraseColor(Color.WHITE);pageRef.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);}catch(Throwable ignored){if(bitmap!=null)bitmap.recycle();bitmap=null;}final Bitmap rendered=bitmap;int finalWidth=width,finalHeight=height;activity.ui.post(()->{if(closed||epoch!=renderEpoch){if(rendered!=null)rendered.recycle();return;}setBusy(false);if(rendered==null){RabexToast.show(activity,"Could not render page",1);return;}canvas.replaceBitmap(rendered);page=next;pageWidth=finalWidth;pageHeight=finalHeight;update();});});}
/**
 * Edit coordinates are fractions of the page, and size is a fraction of the page width. Example:
 * 12 points on a 612-point page gives a size of about 0.0196; on a 1224-pixel bitmap that is a
 * text size of about 24 pixels. Subtracting metrics.top, which is negative, puts the top of the
 * text at the top of the box. The clip keeps glyphs inside the cover.
 */
static void paint(Canvas canvas,PdfVisualEdits.Edit edit,int width,int height){Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);RectF rect=new RectF(edit.left*width,edit.top*height,edit.right*width,edit.bottom*height);paint.setColor(edit.background);canvas.drawRect(rect,paint);paint.setColor(edit.ink);paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));paint.setTextSize(edit.size*width);Paint.FontMetrics metrics=paint.getFontMetrics();canvas.save();canvas.clipRect(rect);canvas.drawText(edit.text,rect.left,rect.top-metrics.top,paint);canvas.restore();}
/**
 * Measures in PDF points. Example: a 12-point line is accepted only if its advance fits within
 * (right-left)*pageWidth, and its top-to-bottom line height fits within (bottom-top)*pageHeight.
 */
boolean fits(PdfVisualEdits.Edit edit){Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));paint.setTextSize(edit.size*pageWidth);Paint.FontMetrics metrics=paint.getFontMetrics();return paint.measureText(edit.text)<=(edit.right-edit.left)*pageWidth&&(metrics.bottom-metrics.top)<=(edit.bottom-edit.top)*pageHeight;}
/**
 * The selection is copied so a later drag cannot reshape a pending edit. Preview is wired in
 * onShow so that a failure keeps the dialog open. Any exception message, including a parse failure
 * or an error from edits.add, appears on the text field. Empty text gives a cover-only edit.
 * colors runs parallel to names, and the fill starts at White.
 */
void replace(){if(canvas.selection==null||pageWidth<1){RabexToast.show(activity,"Drag a rectangle first",0);return;}RectF rect=new RectF(canvas.selection);LinearLayout form=new LinearLayout(activity);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(activity.dp(20),0,activity.dp(20),0);EditText text=new EditText(activity);text.setSingleLine(true);text.setHint(UiText.t("Replacement text (empty covers only)"));text.setTextColor(activity.cText());text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});form.addView(text);EditText size=new EditText(activity);size.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);size.setText("12");size.setHint(UiText.t("Text size in PDF points (4-96)"));size.setTextColor(activity.cText());form.addView(size);Spinner ink=new Spinner(activity);Spinner fill=new Spinner(activity);String[]names={"Black","White","Blue","Red","Cream"};ArrayAdapter<String>adapter=new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,names);ink.setAdapter(adapter);fill.setAdapter(adapter);fill.setSelection(1);form.addView(activity.tv("Text color",12,activity.cSub()));form.addView(ink);form.addView(activity.tv("Cover background (opaque)",12,activity.cSub()));form.addView(fill);int[]colors={Color.BLACK,Color.WHITE,0xff0878ff,0xffd8434c,0xfffff4d6};AlertDialog box=activity.ab().setTitle(UiText.t("Preview replacement")).setMessage(UiText.t("Approximate sans-serif only. One line must fit inside your box. Cover may hide graphics behind text. Preview is not committed until Save copy.")).setView(form).setPositiveButton(UiText.t("Preview"),null).setNegativeButton(UiText.t("Cancel"),null).create();box.setOnShowListener(view->box.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(next->{try{float points=Float.parseFloat(size.getText().toString());if(points<4||points>96)throw new IllegalArgumentException("Size must be 4-96 points");PdfVisualEdits.Edit edit=new PdfVisualEdits.Edit(page,rect.left,rect.top,rect.right,rect.bottom,text.getText().toString(),points/pageWidth,colors[ink.getSelectedItemPosition()],colors[fill.getSelectedItemPosition()]);if(!fits(edit))throw new IllegalArgumentException("Text does not fit. Shorten text, reduce size or draw a larger box.");edits.add(edit);canvas.selection=null;canvas.invalidate();update();box.dismiss();}catch(Exception error){text.setError(UiText.t(error.getMessage()));}}));box.show();}
/**
 * At least one edit is needed, and save only starts from the positive button.
 */
void confirmSave(){if(edits.edits.isEmpty()){RabexToast.show(activity,"Add a replacement first",0);return;}PlainPopupCard card=new PlainPopupCard(activity,"Save image-based copy?",activity.ab());card.row("image","All pages become images","Original file untouched").note("Searchable text, forms, links and digital signatures are not preserved. This is visual replacement, not true text editing or a guarantee of secure redaction.").note(UiText.t("Lower-resolution image copy: quality decreases as page count grows (8MP total, max 10 pages). About ")+PdfEditRaster.a4Dpi(pages)+" dpi on A4 at this page count; larger/tall pages may be lower. Review every page before sharing.");card.builder.setPositiveButton(UiText.t("Save new copy"),(dialog,ignored)->save()).setNegativeButton(UiText.t("Keep editing"),null);card.show();}
/**
 * The edits are snapshotted so changes made during the save cannot reach the output. Each page is
 * rendered at PdfEditRaster.size for the whole page count. The page's edits are painted at bitmap
 * pixel size, and the bitmap is then scaled into a page with the source's point size. Cancellation
 * is checked before each page and after writing. Only the two size-limit IOExceptions get their
 * own message. The temporary file is deleted after Pdf450Visual.save returns or fails.
 */
void save(){if(busy||closed)return;setBusy(true);status.setText(UiText.t("Saving image-based copy..."));List<PdfVisualEdits.Edit>snapshot=edits.snapshot();worker.execute(()->{Uri result=null;String message="Could not save copy. Original is unchanged.";File copy=null;try{copy=File.createTempFile("rabex_pdf_",".pdf",activity.getCacheDir());PdfDocument document=new PdfDocument();try{for(int index=0;index<pages;index++){if(closed||Thread.currentThread().isInterrupted())throw new IOException("Cancelled");Bitmap bitmap=null;try(PdfRenderer.Page source=renderer.openPage(index)){int[]dimensions=PdfEditRaster.size(source.getWidth(),source.getHeight(),pages);bitmap=Bitmap.createBitmap(dimensions[0],dimensions[1],Bitmap.Config.ARGB_8888);bitmap.eraseColor(Color.WHITE);source.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_PRINT);Canvas raster=new Canvas(bitmap);for(PdfVisualEdits.Edit edit:snapshot)if(edit.page==index)paint(raster,edit,bitmap.getWidth(),bitmap.getHeight());PdfDocument.Page out=document.startPage(new PdfDocument.PageInfo.Builder(source.getWidth(),source.getHeight(),index+1).create());out.getCanvas().drawBitmap(bitmap,null,new RectF(0,0,source.getWidth(),source.getHeight()),null);document.finishPage(out);}finally{if(bitmap!=null)bitmap.recycle();}}try(OutputStream output=new LimitedOutput(new FileOutputStream(copy))){document.writeTo(output);}}finally{document.close();}if(closed)throw new IOException("Cancelled");result=Pdf450Visual.save(activity,copy);}catch(Throwable error){if(error instanceof IOException&&("Copy raster budget".equals(error.getMessage())||"Copy exceeds 64MB".equals(error.getMessage())))message="Copy too large (8MP total pages / 64MB output). Try a shorter PDF. Original unchanged.";}finally{if(copy!=null)copy.delete();}Uri finalResult=result;String finalMessage=message;activity.ui.post(()->{if(closed)return;setBusy(false);update();if(finalResult==null){RabexToast.show(activity,finalMessage,1);return;}activity.presentExternal(()->{if(closed)return;PlainPopupCard card=new PlainPopupCard(activity,"New visual copy saved",activity.ab());card.row("folderVideo",PdfUi.where(),"Original untouched").note("Review the copy before sharing.");card.builder.setPositiveButton(UiText.t("OK"),null);card.show();},()->{});});});}
/**
 * Inserts a Downloads row marked IS_PENDING=1, streams the file into it, and then clears the
 * pending flag. Any failure or cancellation deletes the row, so no partial file remains listed.
 */
Uri publish(File source)throws Exception{Uri uri=null;try{ContentValues values=new ContentValues();values.put(MediaStore.Downloads.DISPLAY_NAME,"Rabex-visual-copy-"+System.currentTimeMillis()+".pdf");values.put(MediaStore.Downloads.MIME_TYPE,"application/pdf");values.put(MediaStore.Downloads.RELATIVE_PATH,"Download/Rabex Browser/Documents-PDF");values.put(MediaStore.Downloads.IS_PENDING,1);uri=activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,values);if(uri==null)throw new IOException("Output");try(FileInputStream input=new FileInputStream(source);OutputStream output=activity.getContentResolver().openOutputStream(uri)){if(output==null)throw new IOException("Output");byte[]buffer=new byte[16384];int count;while((count=input.read(buffer))!=-1){if(closed)throw new IOException("Cancelled");output.write(buffer,0,count);}}if(closed)throw new IOException("Cancelled");values.clear();values.put(MediaStore.Downloads.IS_PENDING,0);activity.getContentResolver().update(uri,values,null,null);return uri;}catch(Throwable error){if(uri!=null)activity.getContentResolver().delete(uri,null,null);throw error;}}
/**
 * The closed check makes repeated calls harmless. Incrementing renderEpoch discards render results
 * still in flight. shutdownNow interrupts the worker, and the renderer is closed only after the
 * worker has terminated, so an open page is never closed beneath a running task. The interrupt
 * flag is restored after waiting.
 */
void cleanup(){if(closed)return;closed=true;renderEpoch++;owner.pdfDialogs.remove(dialog);canvas.replaceBitmap(null);worker.shutdownNow();new Thread(()->{boolean interrupted=false;while(!worker.isTerminated()){try{worker.awaitTermination(30,TimeUnit.SECONDS);}catch(InterruptedException error){interrupted=true;}}if(interrupted)Thread.currentThread().interrupt();try{renderer.close();}catch(Throwable ignored){}source.delete();}).start();}
/**
 * Holds the current page bitmap and a selection in 0 to 1 page coordinates, with startX and startY
 * as the drag anchor.
 */
final class PageCanvas extends View{Bitmap bitmap;RectF selection;float startX,startY;PageCanvas(){super(activity);setBackgroundColor(0xff293442);}
/**
 * Fits the bitmap inside the view and centres it. Example: a 1000x1600 view with a 1224x1584
 * bitmap gives scale min(0.817, 1.01) = 0.817, an image of about 1000x1294, and a top offset of
 * about 153.
 */
RectF imageRect(){if(bitmap==null)return new RectF();float scale=Math.min((float)getWidth()/bitmap.getWidth(),(float)getHeight()/bitmap.getHeight());float width=bitmap.getWidth()*scale,height=bitmap.getHeight()*scale;return new RectF((getWidth()-width)/2,(getHeight()-height)/2,(getWidth()+width)/2,(getHeight()+height)/2);}
/**
 * Edits are drawn in bitmap pixel space using the same paint method as the save, so the preview
 * matches the saved copy. The selection is drawn in unit space stretched to the image. With this
 * non-uniform scale, a stroke of 2/rect.width() comes out 2 pixels wide on the left and right
 * edges only.
 */
@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);if(bitmap==null)return;RectF rect=imageRect();canvas.drawBitmap(bitmap,null,rect,null);canvas.save();canvas.translate(rect.left,rect.top);canvas.scale(rect.width()/bitmap.getWidth(),rect.height()/bitmap.getHeight());for(PdfVisualEdits.Edit edit:edits.edits)if(edit.page==page)paint(canvas,edit,bitmap.getWidth(),bitmap.getHeight());canvas.restore();canvas.save();canvas.translate(rect.left,rect.top);canvas.scale(rect.width(),rect.height());if(selection!=null){Paint paint=new Paint();int accent=FeatureTheme.readableAccent(activity,19);paint.setColor((accent&0x00ffffff)|0x55000000);canvas.drawRect(selection,paint);paint.setStyle(Paint.Style.STROKE);paint.setColor(accent);paint.setStrokeWidth(2f/rect.width());canvas.drawRect(selection,paint);}canvas.restore();}
/**
 * A touch must start inside the image, but later points are clamped to 0 to 1 so dragging past an
 * edge stops at the edge. On release, a box narrower or shorter than 0.005 of the page (5 pixels
 * on a 1000-pixel image) is discarded. Returning false while disabled lets busy states ignore
 * touches.
 */
@Override public boolean onTouchEvent(MotionEvent event){if(!isEnabled()||bitmap==null)return false;RectF rect=imageRect();float x=Math.max(0,Math.min(1,(event.getX()-rect.left)/rect.width())),y=Math.max(0,Math.min(1,(event.getY()-rect.top)/rect.height()));if(event.getAction()==MotionEvent.ACTION_DOWN){if(!rect.contains(event.getX(),event.getY()))return false;startX=x;startY=y;selection=new RectF(x,y,x,y);}else if(event.getAction()==MotionEvent.ACTION_MOVE||event.getAction()==MotionEvent.ACTION_UP){selection=new RectF(Math.min(startX,x),Math.min(startY,y),Math.max(startX,x),Math.max(startY,y));if(event.getAction()==MotionEvent.ACTION_UP&&(selection.width()<0.005||selection.height()<0.005))selection=null;}else if(event.getAction()==MotionEvent.ACTION_CANCEL)selection=null;invalidate();return true;}
/**
 * The new bitmap is installed before the old one is recycled, so onDraw never sees a recycled
 * bitmap. Passing null clears the view.
 */
void replaceBitmap(Bitmap next){Bitmap old=bitmap;bitmap=next;if(old!=null&&!old.isRecycled())old.recycle();invalidate();}}
// Caps the written copy at 64MB.
static final class LimitedOutput extends FilterOutputStream{long bytes;LimitedOutput(OutputStream output){super(output);}void check(int count)throws IOException{bytes+=count;if(bytes>67108864L)throw new IOException("Copy exceeds 64MB");}
/**
 * The count is checked before the bytes are forwarded, so a write that would pass 67108864 bytes
 * throws without reaching the file.
 */
@Override public void write(int value)throws IOException{check(1);out.write(value);}@Override public void write(byte[]buffer,int offset,int length)throws IOException{check(length);out.write(buffer,offset,length);}}
}
