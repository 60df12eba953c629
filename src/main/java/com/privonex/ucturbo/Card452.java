/*
 * Builds each download row card, its overflow-menu entries, the scheduling dialogs and the "Pieces
 * & speed" sheet, along with the color math these views use. row() puts together the header, the
 * optional progress bar and the action pills, then registers a Live452 binder in ui.liveRows and
 * starts or stops its frame loop as the card attaches or detaches. Live452.update reads the item's
 * counters and sets the percent, meta line and colors. Its paint() then feeds a smoothed byte
 * count to Bar452 and to the Fill452 background wash. schedule and startNow change the item while
 * holding ui.e's lock, then call kick() after releasing it.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Surface, fill and text primitives for the downloader rows. */
final class Card452 {
 private Card452(){}

/**
 * TILE minus ICON, halved, gives the tile's padding on each side: (36-24)/2 = 6dp. Half of PILL_H
 * sets the pill corner radius.
 */
static final int ICON=24,TILE=36,RADIUS=18,BAR=4,PILL_H=30,GAP=6;
static final boolean ON=true;
/**
 * The GLASS values carry low alpha (0x18 and 0x15), so pillBg composites them over a base surface
 * rather than drawing them as they are.
 */
static final int GREEN_LIGHT=0xFF0E7543,ORANGE_LIGHT=0xFFA86200,RED=0xFFD8434C,
 GLASS_LIGHT=0x18FFFFFF,GLASS_DARK=0x15182838;
static int green(boolean d){return d?0xFF20C978:GREEN_LIGHT;}
static int orange(boolean d){return d?0xFFFF9A00:ORANGE_LIGHT;}
/**
 * Clamps part to 0..1, then maps it to an alpha of 24..84 in dark mode or 16..56 in light mode;
 * for example, part 0.5 in dark mode gives 24+30 = 54.
 */
static int fillAlpha(boolean d,float part){
 part=Math.max(0f,Math.min(1f,part));
 return d?24+Math.round(part*60f):16+Math.round(part*40f);
}
/**
 * Source-over composite of rgb, using rgb's own alpha, onto bg, one channel at a time, with +127
 * for rounding. The result is always opaque and bg's alpha is ignored. For example, a channel of
 * 255 at alpha 128 over 0 gives (32640+127)/255 = 128.
 */
static int over(int rgb,int bg){
 int a=rgb>>>24&255,o=0xff000000;
 for(int s=16;s>=0;s-=8){int c=rgb>>s&255,b=bg>>s&255;o|=((c*a+b*(255-a)+127)/255)<<s;}
 return o;
}
/**
 * WCAG contrast target for text. readable() raises it to 5.5 in light mode.
 */
static final double MIN_TEXT=4.5;
static final int LIGHT_BASES[]={0xfff3faff,0xffe9f6ff,0xffdff4fa,0xfffff0de};
static final int DARK_BASES[]={0xff101a28,0xff18293a,0xff10243a,0xff302938};
/**
 * Relative luminance from sRGB channels. The shift parses as c>>(16-i*8), so i = 0, 1, 2 reads
 * red, green and blue.
 */
static double lum(int c){
 double[] w={.2126,.7152,.0722};double l=0;
 for(int i=0;i<3;i++){
  double s=(c>>16-i*8&255)/255.0;
  l+=w[i]*(s<=.03928?s/12.92:Math.pow((s+.055)/1.055,2.4));
 }
 return l;
}
/**
 * Ratio from 1 to 21 that does not depend on argument order; black against white gives
 * (1+.05)/(0+.05) = 21.
 */
static double contrast(int a,int b){
 double x=lum(a),y=lum(b);
 return (Math.max(x,y)+.05)/(Math.min(x,y)+.05);
}
/**
 * Per-channel linear blend from a toward b; the output alpha is forced opaque. With t = 0.08, each
 * call moves 8% of the remaining distance.
 */
static int mix(int a,int b,double t){
 int o=0xff000000;
 for(int s=16;s>=0;s-=8)o|=((int)Math.round((a>>s&255)+((b>>s&255)-(a>>s&255))*t))<<s;
 return o;
}
static double worst(int c,int s,boolean d){
 return Two452r5.worst(c,s,d);
}
/**
 * Nudges c toward white in dark mode or black in light mode until the worst-case contrast Two452r5
 * reports meets 4.5 (dark) or 5.5 (light). The loop stops after 24 steps, leaving about 0.92^24 ≈
 * 13.5% of the original distance, and then returns c even if the target is still unmet.
 */
static int readable(int c,int s,boolean d){
 for(int i=0;i<24&&worst(c,s,d)<(d?MIN_TEXT:5.5);i++)
  c=mix(c,d?0xffffffff:0xff000000,0.08);
 return c;
}
/**
 * Opaque pill fill: the glass is composited onto a fixed base, then the accent at alpha 51 (dark)
 * or 31 (light) is composited on top.
 */
static int pillBg(int c,boolean d){
 return over(tint(c,d?51:31),over(d?GLASS_DARK:GLASS_LIGHT,d?DARK_BASES[1]:LIGHT_BASES[0]));
}
/**
 * Same stepping as readable(), but measured directly against the pill's own fill, with 4.5 in both
 * modes.
 */
static int pillText(int c,boolean d){
 int bg=pillBg(c,d);
 for(int i=0;i<24&&contrast(c,bg)<MIN_TEXT;i++)c=mix(c,d?0xffffffff:0xff000000,.08);
 return c;
}
/**
 * Status 4 is red, 3 is green, 2 is orange, and every other status uses the theme teal.
 */
static int stateColor(DlUi ui,DlCore.Item it){
 return it.status==4?RED:it.status==3?green(ui.a.dark())
   :it.status==2?orange(ui.a.dark()):ui.teal();
}
/**
 * Only the low 8 bits of a survive the shift, so the result keeps rgb's color with a new alpha.
 */
static int tint(int rgb,int a){return (a<<24)|(rgb&0xffffff);}
/**
 * A row counts as live only while status is 1 and no stop has been requested.
 */
static boolean live(DlCore.Item it){return it.status==1&&it.stop==0;}
/** Whether the row shows a progress track for this state. */
static boolean showsBar(DlCore.Item it){
 // Statuses 3, 6 and 7 have no track; Live452 then passes a fill fraction of 0 unless the status
 // is 3.
 return it.status!=3&&it.status!=6&&it.status!=7;
}
/** Progress line: bytes, then speed and time left while live. */
static String speedLine(DlUi ui,DlCore.Item it,double shown,long now){
 // The first line is always the byte pair. The live branch adds a second line with the time left
 // and speed, or speed alone when no Eta452 exists or left is not positive.
 String progress=Count452.pair(shown,it.total);
 if(live(it)){
  String speed=Count452.fmt(Math.max(0,it.speed))+"/s";
  Eta452 eta=Eta452.peek(it);
  long left=eta==null?-1:eta.left(now);
  return progress+"\n"+(left>0?Dl450.eta(Eta452.text(left))
   +" "+UiText.t("left")+"  \u00b7  "+speed:speed);
 }
 // Statuses 0 and 5 show the resume-after-network-change text only while Net452 reports a recent
 // change; otherwise the localized status label is returned.
 if(Net452.recent(it,now)&&(it.status==0||it.status==5))
  return UiText.t("Network changed \u00b7 resuming from saved bytes")+"  \u00b7  "+progress;
 return UiText.t(ui.status(it));
}
/** Secondary line: category, failure, or threads/resume support plus network. */
static String metaLine(DlUi ui,DlCore.Item it){
 if(it.status==3)return UiText.t(it.category);
 if(it.status==4)return UiText.t("Download failed");
 return (it.status==1?DlEngine.activeSegs(it)+UiText.t(" Threads")
   :UiText.t(!it.probed?"Checking support":
    it.ranges&&!DlCore.validator(it).isEmpty()?"Resume Supported":
    it.ranges?"Safe resume unavailable":"Resume needs source check"))
   +" \u00b7 "+UiText.t(Perf445.memo("dlNet",1000,()->ui.e.liveNetworkLabel()));
}
/**
 * Builds a rounded action pill: single line, ellipsized at the end, at least 64dp wide, with text
 * contrast checked against its own fill.
 */
static TextView pill(DlUi ui,String s,int accent){
 MainActivity a=ui.a;
 TextView p=a.tv(s,12.5f,pillText(accent,a.dark()));
 p.setTypeface(Typeface.create("sans-serif-medium",0));p.setGravity(Gravity.CENTER);
 p.setSingleLine(true);p.setEllipsize(TextUtils.TruncateAt.END);
 p.setIncludeFontPadding(false);
 p.setPadding(a.dp(14),0,a.dp(14),0);p.setMinWidth(a.dp(64));
 p.setBackground(a.round(pillBg(accent,a.dark()),PILL_H/2f));
 RabexMotion.press(p);return p;
}
/**
 * Returns a fully wired card for one item. done is run after each tap that changes selection or
 * download state so the caller can refresh.
 */
static View row(DlUi ui,DlCore.Item it,Runnable done){
 MainActivity a=ui.a;boolean dark=a.dark();
 boolean selected=ui.sel.contains(it.id);
 int accent=stateColor(ui,it);
 LinearLayout card=new LinearLayout(a);card.setOrientation(LinearLayout.VERTICAL);
 card.setPadding(a.dp(10),a.dp(6),a.dp(4),a.dp(Two452r5.padBottom(it)));
 // Selected rows use RabexDesign's card surface instead of glass. Either one becomes the base that
 // Fill452 paints the progress wash over.
 Fill452 wash=new Fill452(a,it,selected?RabexDesign.card(a,dark,true)
   :new RabexGlass(dark,a.dp(18),Math.max(1,a.dp(.7f))),accent,a.dp(18));
 card.setBackground(wash);
 LinearLayout.LayoutParams cardP=new LinearLayout.LayoutParams(-1,-2);
 cardP.bottomMargin=a.dp(6);card.setLayoutParams(cardP);
  card.setElevation(a.dp(1));
/* Header: type tile or media thumbnail, name, progress text, percent and overflow. */
 LinearLayout main=new LinearLayout(a);main.setGravity(Gravity.CENTER_VERTICAL);
 card.addView(main,new LinearLayout.LayoutParams(-1,-2));
 // Private items show a lock icon and, further down, "Private file" instead of the real name.
 IconView tile=new IconView(a,it.priv?"lock":DlUi.icon(it.category),accent)
  .stroke(1.7f);
 // The tile is TILE dp square, so this padding centers an ICON-sized glyph.
 tile.setPadding((a.dp(TILE)-a.dp(ICON))/2,(a.dp(TILE)-a.dp(ICON))/2,
  (a.dp(TILE)-a.dp(ICON))/2,(a.dp(TILE)-a.dp(ICON))/2);tile.setBackground(a.round(
   dark?tint(accent,46):Fix453r5.dayTile(accent),11));
 // Thumbnail-capable items wrap the tile in a 40dp frame and hand that frame to bindThumb, with
 // the tile filling it.
 if(DlUi.thumbable(it)){
  FrameLayout face=new FrameLayout(a);
  face.addView(tile,new FrameLayout.LayoutParams(-1,-1));
  main.addView(face,new LinearLayout.LayoutParams(a.dp(40),a.dp(40)));
  ui.bindThumb(it,face);
 }else main.addView(tile,new LinearLayout.LayoutParams(a.dp(TILE),a.dp(TILE)));
 // The tile becomes a play button only with no stream plan, status 1 or 2, and a cached prefix.
 if(it.streamPlan.isEmpty()&&(it.status==1||it.status==2)
  &&Dl450.prefixCached(ui.e,it)){
  RabexMotion.press(tile);Zero450Ui.touch48(tile);
  tile.setOnClickListener(v->{
   RabexHaptics.tick(v);
   // Boolean.TRUE.equals treats a null result as not playable, which shows the toast instead of
   // throwing.
   if(!Boolean.TRUE.equals(DlPrefix.prefixPlayableV2(it))){
    RabexToast.show(a,"Not enough downloaded to play yet",
     1);return;
   }
   // With no live URI the tap does nothing.
   String uri=DlLivePlay.uri(it);if(uri==null)return;
   // The player gets single-element URI and name arrays starting at index 0, with "Private file"
   // as the name for private items.
   a.startActivity(PlayerGate447.mark(
    new Intent(a,PlayerActivity.class))
    .putExtra("uris",new String[]{uri})
    .putExtra("names",new String[]{it.priv?"Private file":it.name})
    .putExtra("index",0).putExtra("playOrigin","direct")
    .putExtra("privateSource",it.priv));});
 }
 LinearLayout body=new LinearLayout(a);body.setOrientation(LinearLayout.VERTICAL);
 body.setPadding(a.dp(10),0,a.dp(4),0);
 main.addView(body,new LinearLayout.LayoutParams(0,-2,1));
 TextView name=a.tv(it.priv?"Private file":it.name,13.5f,a.cText());
 name.setTypeface(Typeface.create("sans-serif-medium",0));
 name.setIncludeFontPadding(false);
 name.setSingleLine(true);name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
 body.addView(name);
 // Secondary text colors go through readable() against the accent, so they stay legible over the
 // tinted wash.
 TextView sub=a.tv("",12f,readable(a.cSub(),accent,dark));
 sub.setPadding(0,a.dp(4),0,0);sub.setSingleLine(false);sub.setMaxLines(2);
 sub.setEllipsize(TextUtils.TruncateAt.END);sub.setIncludeFontPadding(false);
 sub.setFontFeatureSettings("tnum");body.addView(sub);
 TextView pct=a.tv("",13f,readable(accent,accent,dark));
 pct.setTypeface(Typeface.create("sans-serif-medium",1));
 pct.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);pct.setSingleLine(true);
 pct.setFontFeatureSettings("tnum");
 main.addView(pct,new LinearLayout.LayoutParams(-2,-2));
/* Overflow menu button. */
 IconView ov=new IconView(a,"dots",readable(a.cSub(),accent,dark)).stroke(1.7f);
 ov.setPadding(a.dp(14),a.dp(14),a.dp(14),a.dp(14));
 ov.setContentDescription(UiText.t("More download actions"));
 LinearLayout.LayoutParams oLp=new LinearLayout.LayoutParams(a.dp(48),a.dp(48));
 oLp.topMargin=oLp.bottomMargin=-a.dp(5);RabexMotion.press(ov);main.addView(ov,oLp);
 ov.setOnClickListener(v->{HeroMenu.tap(v);ui.menu(it,done);});
 Bar452 bar=new Bar452(a,it,accent);
 // The thin track is attached only while the total is unknown, where it shows the indeterminate
 // sweep; known totals show progress through the Fill452 wash instead. Live452 drives bar either
 // way.
 if(showsBar(it)&&it.total<=0){
  LinearLayout.LayoutParams barP=new LinearLayout.LayoutParams(-1,a.dp(8));
  barP.rightMargin=a.dp(8);card.addView(bar,barP);
 }
 /* Action row height scales with the font size. */
 LinearLayout actions=new LinearLayout(a);actions.setGravity(Gravity.CENTER_VERTICAL);
 // Height is 36dp times fontScale, never below 36dp.
 card.addView(actions,new LinearLayout.LayoutParams(-1,a.dp(36*
  Math.max(1f,a.getResources().getConfiguration().fontScale))));
 TextView netLine=a.tv("",11f,readable(a.cSub(),accent,dark));
 netLine.setSingleLine(true);netLine.setEllipsize(TextUtils.TruncateAt.END);
 netLine.setIncludeFontPadding(false);
 netLine.setPadding(a.dp(2),0,a.dp(8),0);
 // Without READ_PHONE_STATE (0 is PERMISSION_GRANTED), the tap asks for network type access;
 // otherwise it goes to nsaAccess.
 netLine.setOnClickListener(v->{
  if(a.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!=0)
   ui.networkTypeAccess();else ui.nsaAccess();});
 actions.addView(netLine,new LinearLayout.LayoutParams(0,-2,1));
 // Labels: 3 is Open, 2 is Resume, 4 is Retry, otherwise Pause. A "clear" stream action overrides
 // this with Finish, and statuses 6 and 7 hide the pill unless clearing.
 String actionText=it.status==3?"Open":it.status==2?"Resume"
  :it.status==4?"Retry":"Pause";
 boolean muted=it.status==6||it.status==7;
 TextView primary=pill(ui,it.streamAction.equals("clear")?"Finish":
  actionText,it.status==3?green(a.dark()):ui.teal());
 // Pill height is PILL_H times fontScale clamped to 1..1.25, which gives 30 to 37.5dp.
 LinearLayout.LayoutParams pLp=new LinearLayout.LayoutParams(-2,
  a.dp(PILL_H*Math.min(1.25f,Math.max(1f,a.getResources()
   .getConfiguration().fontScale))));
 pLp.rightMargin=a.dp(6);
 if(!muted||it.streamAction.equals("clear"))actions.addView(primary,pLp);
 primary.setOnClickListener(v->{
  if(it.streamAction.equals("clear")){
   // finishClear runs on a named background thread. Its message is posted back through a.ui to
   // show the sheet and run done.
   new Thread(()->{String message=ui.e.finishClear(it.id);
    a.ui.post(()->{a.infoSheet("download",0xff0878ff,"Clear recovery",message);
     done.run();});},"clear-recovery").start();
   return;
  }
  if(it.status==3)ui.open(it);
  else{
   // A running item that already has a stop pending ignores the tap, so pause is not sent twice.
   if(it.stop!=0&&it.running)return;
   // done.run() follows both branches, after the resume choice opens and after the pause call.
   if(it.status==2||it.status==4)ui.resumeChoice(it,done);
   else ui.e.pause(it.id);done.run();
  }
 });
 // Label order: completed shows "Show in Files", a stream plan shows Retain, status 2 shows
 // Delete, otherwise Cancel in red. Its height copies the primary pill's.
 TextView cancel=pill(ui,
  it.status==3?"Show in Files":!it.streamPlan.isEmpty()?"Retain"
   :it.status==2?"Delete":"Cancel",
  it.status==3?a.cText():RED);
 LinearLayout.LayoutParams cLp=new LinearLayout.LayoutParams(-2,pLp.height);
 cLp.rightMargin=a.dp(6);
 actions.addView(cancel,cLp);
 cancel.setOnClickListener(v->{
  if(it.status==3){
   // Completed private files open the private area rather than the system downloads app.
   if(it.priv)a.enterPrivate();else a.openDownloadsApp();
  }else ui.cancelDialog(it,done);
 });
 // The binder is registered under the item's id, and update() fills the texts before the card is
 // shown.
 Live452 live=new Live452(ui,it,sub,netLine,pct,bar,wash);
 ui.liveRows.put(it.id,live);live.update();
 // Tap order: a pending clear runs the primary action; selection mode toggles this id (remove
 // failing means it was absent, so it is added); otherwise only completed items open.
 card.setOnClickListener(v->{
  if(it.streamAction.equals("clear")&&ui.sel.isEmpty()){
   primary.performClick();return;
  }
  if(!ui.sel.isEmpty()){
   if(!ui.sel.remove(it.id))ui.sel.add(it.id);done.run();return;
  }
  if(it.status==3){ui.open(it);done.run();}
 });
 // Long-press adds the row to the selection, which switches later taps into toggle mode.
 card.setOnLongClickListener(v->{
  RabexHaptics.tick(v);ui.sel.add(it.id);done.run();return true;});
  RabexMotion.press(card);
 // The frame loop runs only while the card is attached, so recycled or removed rows stop posting
 // frames.
 card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
  @Override public void onViewAttachedToWindow(View v){live.animate();}
  @Override public void onViewDetachedFromWindow(View v){live.stopAnim();}
 });
 return card;
}
/**
 * Appends to the parallel labels and actions lists, so an entry's index pairs its label with its
 * action.
 */
static void menu(DlUi ui,DlCore.Item it,List<String> labels,List<Runnable> actions,Runnable done){
 if(it.status==1||it.status==2||it.status==0||it.status==5){
  labels.add("Pieces & speed");actions.add(()->speedSheet(ui,it));
 }
 // Scheduling is offered only for idle items in status 0 or 2 with no stream action, no
 // publication and no required restart. "Start now" is added only while startAt lies in the
 // future.
 if(!it.running&&(it.status==0||it.status==2)&&it.streamAction.isEmpty()
  &&it.publication.isEmpty()&&!it.restartRequired){
  labels.add("Start at time…");actions.add(()->pickTime(ui,it,done));
  if(it.startAt>System.currentTimeMillis()){
   labels.add("Start now");actions.add(()->startNow(ui,it,done));
  }
 }
}
/**
 * Guarded under ui.e's lock: running, completed (3) and status 6 items are left alone. Otherwise
 * it clears startAt, sets force, and moves status 2 back to 0 so the queue picks it up.
 */
static void startNow(DlUi ui,DlCore.Item it,Runnable done){
 synchronized(ui.e){
  if(it.running||it.status==3||it.status==6)return;
  it.startAt=0;it.force=true;if(it.status==2)it.status=0;
  ui.e.dirty=true;ui.e.changed(it);}
 // kick() is called after the lock is released.
 ui.e.kick();Dl452r3.startNowNote(ui,it);
 done.run();
}
/**
 * Same guards as startNow, but it stores the start time, clears force and saves. The toast uses
 * HindiTime443 formatting when that reports true, otherwise the "d MMM, h:mm a" pattern in the
 * default locale.
 */
static void schedule(DlUi ui,DlCore.Item it,long at,Runnable done){
 MainActivity a=ui.a;
 synchronized(ui.e){
  if(it.running||it.status==3||it.status==6)return;
  it.startAt=at;it.force=false;if(it.status==2)it.status=0;
  ui.e.dirty=true;ui.e.save();ui.e.changed(it);}
 ui.e.kick();
 RabexToast.show(a,UiText.t("Starts at")+" "+(HindiTime443.hi()
  ? HindiTime443.dateTime(at)
  : new SimpleDateFormat("d MMM, h:mm a",Locale.getDefault()).format(new Date(at))),1);
 done.run();
}
/**
 * The picker opens at Queue452's default hour and minute and follows the system 24-hour setting. A
 * picked time goes straight to schedule unless Queue452.ask says it needs confirming; then the
 * user chooses tomorrow (the same at), start now, or cancel.
 */
static void pickTime(DlUi ui,DlCore.Item it,Runnable done){
 MainActivity a=ui.a;TimeZone zone=TimeZone.getDefault();
 int[] hm=Queue452.defaultPick(System.currentTimeMillis(),zone);
 new TimePickerDialog(a,(tp,h,m)->{
  long now=System.currentTimeMillis();
  long at=Queue452.nextAt(now,h,m,zone);
  if(!Queue452.ask(now,h,m,zone)){schedule(ui,it,at,done);return;}
  a.ab().setTitle(UiText.t("This time has already passed today"))
   .setPositiveButton(UiText.t("Tomorrow"),(d,w)->schedule(ui,it,at,done))
   .setNegativeButton(UiText.t("Start now"),(d,w)->startNow(ui,it,done))
   .setNeutralButton(UiText.t("Cancel"),null).show();
 },hm[0],hm[1],DateFormat.is24HourFormat(a)).show();
}

/* Pieces + speed inspector. */
static void speedSheet(DlUi ui,DlCore.Item it){
 // The sheet stacks the piece map, its legend, a 110dp speed graph and a block of statistics.
 MainActivity a=ui.a;
 LinearLayout wrap=new LinearLayout(a);wrap.setOrientation(LinearLayout.VERTICAL);
 wrap.setPadding(a.dp(20),a.dp(8),a.dp(20),a.dp(4));
 wrap.addView(a.tv(UiText.t("File pieces"),12f,a.cSub()));
 Map452 map=new Map452(a,it,stateColor(ui,it));
 LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(-1,a.dp(map.height()));
 mp.topMargin=a.dp(6);mp.bottomMargin=a.dp(4);wrap.addView(map,mp);
 TextView key=a.tv(UiText.t(Two452r5.pieces(it)?"Dark fill = whole file \u00b7 light blocks = pieces"
  :"One connection: no separate pieces"),
  11.5f,a.cSub());
 key.setPadding(0,0,0,a.dp(12));wrap.addView(key);
 wrap.addView(a.tv(UiText.t("Speed graph (last 60 s)"),12f,a.cSub()));
 Spark452 spark=new Spark452(a,it,stateColor(ui,it),true);
 LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,a.dp(110));
 sp.topMargin=a.dp(6);sp.bottomMargin=a.dp(10);wrap.addView(spark,sp);
 TextView stats=a.tv("",13f,a.cText());
 stats.setFontFeatureSettings("tnum");stats.setLineSpacing(a.dp(3),1f);
 wrap.addView(stats);
/* One repeat refreshes map, key and numbers every second while the sheet is attached. */
 Runnable[] repaint=new Runnable[1];
 // The repeat uses stats as its host: it runs while stats is attached, posts immediately when
 // delay is not positive, and repeats the refresh every 1000 ms.
 Eta452.Repeat timer=new Eta452.Repeat(new Eta452.Host(){
  public boolean attached(){return stats.isAttachedToWindow();}
  public void post(Runnable task,long delay){
   if(delay<=0)stats.post(task);else stats.postDelayed(task,delay);
  }public void remove(Runnable task){stats.removeCallbacks(task);}
 },repaint[0]=()->{
  map.refresh();
  // The legend switches to the pieces text once pieces appear; contentEquals skips the setText
  // call when the text already matches.
  if(Two452r5.pieces(it)&&!UiText.t(
   "Dark fill = whole file \u00b7 light blocks = pieces").contentEquals(key.getText()))
   key.setText(UiText.t("Dark fill = whole file \u00b7 light blocks = pieces"));
  long now=System.currentTimeMillis();
  Eta452 peek=Eta452.peek(it);long left=peek==null?-1:peek.left(now);
  // A dash stands for unknown values. Peak is the larger of the item's stored peak and Eta452's
  // peak, and the connection total is shown as at least 1.
  stats.setText(UiText.t("Speed now")+":  "+(live(it)?Count452.fmt(Math.max(0,it.speed))+"/s":"\u2013")
   +"\n"+UiText.t("Average speed (20 s)")+":  "+(peek==null?"\u2013":Count452.fmt(peek.average())+"/s")
   +"\n"+UiText.t("Peak speed")+":  "+Count452.fmt(Math.max(it.peak,peek==null?0:peek.peak()))+"/s"
   +"\n"+UiText.t("Time left")+":  "+(left>0?Dl450.eta(Eta452.text(left)):"\u2013")
   +"\n"+UiText.t("Downloaded")+":  "+Count452.pair(it.done.get(),it.total)
   +"\n"+UiText.t("Connections")+":  "+DlEngine.activeSegs(it)+" / "+Math.max(1,it.maxConn)
   +"\n"+UiText.t("Active pieces")+":  "
   +(map.pieces.segmented?Chunk452.label(it):"\u2013")
   +(Chunk452.pieceSize(it)>0
    ?"\n"+UiText.t("Piece size")+":  "+Count452.fmt(Chunk452.pieceSize(it)):""));
  spark.invalidate();
 },1000);
 // Dismissing the dialog stops the timer; it is started after show().
 a.ab().setTitle(UiText.t("Pieces & speed")).setView(wrap)
  .setPositiveButton(UiText.t("Close"),null)
  .setOnDismissListener(d->timer.stop()).show();
 timer.start();
}

/* Thin progress track; an indeterminate sweep runs while the total is unknown. */
static final class Bar452 extends View{
 /**
  * shown starts at -1, meaning the fraction is unknown.
  */
 final MainActivity a;final DlCore.Item it;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
 final RectF r=new RectF();int c;float shown=-1f;
 Bar452(MainActivity activity,DlCore.Item item,int color){super(activity);
  a=activity;it=item;c=color;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
 void color(int color){if(color!=c){c=color;invalidate();}}
 void shown(float value){if(value!=shown){shown=value;invalidate();}}
 @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);
  // Draws a BAR-dp-tall rounded track, vertically centered in the view.
  float h=a.dp(BAR),y=(getHeight()-h)/2f,w=getWidth();p.setShader(null);
  p.setColor(a.dark()?0xFF2A3A4A:0xFFE4E9F0);r.set(0,y,w,y+h);
  canvas.drawRoundRect(r,h/2,h/2,p);
  // The fill is at least h wide, so a tiny fraction still shows a round cap. Its gradient runs
  // from the color at alpha 0xb0 to the full color.
  if(shown>0){float x=Math.max(h,w*shown);
   p.setShader(new LinearGradient(0,0,x,0,tint(c,0xb0),c,Shader.TileMode.CLAMP));
   r.set(0,y,x,y+h);canvas.drawRoundRect(r,h/2,h/2,p);p.setShader(null);}
  else if(shown<0&&live(it)){long t=System.currentTimeMillis()%1400;
   float seg=w*.28f,x=(w+seg)*t/1400f-seg;p.setColor(c);
   r.set(Math.max(0,x),y,Math.min(w,x+seg),y+h);canvas.drawRoundRect(r,h/2,h/2,p);
   if(RabexMotion.enabled(a)&&!a.motionPaused)postInvalidateDelayed(40);}
 }
}

/* Card background: base surface plus a progress wash and piece band,
   clipped to the rounded card. */
static final class Fill452 extends Drawable{
 /**
  * pieces and strip are reused on every frame to build the band.
  */
 final MainActivity a;final DlCore.Item it;final Drawable base;
 final SegmentScheduler.Pieces pieces=new SegmentScheduler.Pieces();
 final Two452r5.Strip strip=new Two452r5.Strip();
 final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
 final Path clip=new Path();final RectF r=new RectF();final Rect last=new Rect();
 int c;final float radius;float shown;
 Fill452(MainActivity activity,DlCore.Item item,Drawable background,int color,float cornerRadius){
  a=activity;it=item;base=background;c=color;radius=cornerRadius;
 }
 void color(int color){if(color!=c){c=color;invalidateSelf();}}
 /**
  * Piece data is read from the item only when Two452r5 reports pieces, and null is passed
  * otherwise; the strip is then rebuilt from the total and the piece size.
  */
 void frame(float value){shown=value;(Two452r5.pieces(it)?pieces:pieces).read(Two452r5.pieces(it)?it:null);
  strip.read(pieces,it.total,Chunk452.pieceSize(it));invalidateSelf();}
 @Override public void draw(Canvas canvas){Rect b=getBounds();
  // The base always draws. The overlay is skipped when there is no progress and no strip, or the
  // bounds have zero width.
  base.setBounds(b);base.draw(canvas);if(shown<=0&&strip.n==0||b.width()<=0)return;
  // The rounded clip is rebuilt only when the bounds change, using last as the cache.
  if(!b.equals(last)){last.set(b);clip.reset();r.set(b);clip.addRoundRect(r,radius,radius,Path.Direction.CW);
  }
  int save=canvas.save();canvas.clipPath(clip);boolean dark=a.dark();
  float left=b.left,top=b.top,w=b.width(),h=b.height();p.setStyle(Paint.Style.FILL);p.setShader(null);
  p.setColor(Two452r5.overall(c,dark));canvas.drawRect(left,top,left+Two452r5.width(shown,w),top+h,p);
  // The piece band is 5dp tall, inset 12dp on each side, and sits 3dp above the bottom edge.
  if(strip.n>0){float pad=a.dp(12),bh=a.dp(5),y=top+h-a.dp(3)-bh,stroke=Math.max(1,a.dp(.6f));
   Two452r5.band(canvas,p,strip,left+pad,y,w-2*pad,bh,stroke,c,dark);}
  canvas.restoreToCount(save);
 }
 /**
  * Reported as translucent; alpha and color filters are ignored. getPadding forwards the base's
  * padding.
  */
 @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
 @Override public void setAlpha(int a){}
 @Override public void setColorFilter(ColorFilter filter){}
 @Override public boolean getPadding(Rect out){return base.getPadding(out);}
}

/* Live binder updates text, progress and color of one row. */
static final class Live452 extends DlUi.LiveRow {
 final DlUi ui;final TextView sub;final TextView meta;final TextView pct;final Bar452 bar;
 final Fill452 fill;
 /**
  * Eases the displayed byte count toward the real one; it starts from the current done count.
  */
 final Count452.Smooth count;
 String lastSubline="";
 boolean posted;
 Live452(DlUi owner,DlCore.Item item,TextView subline,TextView metaline,TextView percent,
  Bar452 progress,Fill452 wash){owner.super(item,new TextView(owner.a),metaline,
  new DownloadCardWash(owner.a,item,false),percent);
  ui=owner;sub=subline;meta=metaline;pct=percent;bar=progress;fill=wash;
  count=Dl452r3.smooth(item,item.done.get(),System.currentTimeMillis());
 }
 /**
  * Motion needs animations enabled, not paused, and no lock screen showing.
  */
 boolean motion(){return RabexMotion.enabled(ui.a)&&!ui.a.motionPaused&&!ui.a.lockShowing;}
 /**
  * Keeps animating while the row is visible and either still downloading or still easing toward
  * its target.
  */
 boolean moving(){return sub.isAttachedToWindow()&&sub.isShown()&&motion()
  &&(live(item)||count.moving(System.currentTimeMillis()));}
 /**
  * posted stops a second frame from being queued. Fast hosts step about every 33 ms on the
  * animation clock, others every 250 ms.
  */
 void post(){if(posted)return;posted=true;
  if(Dl452r3.fast(Dl452r3.host(sub,fill),count))
   sub.postOnAnimationDelayed(frame,33);else sub.postDelayed(frame,250);}
 /**
  * Clears posted first so the frame can queue itself again; it paints only while the host is on
  * screen.
  */
 final Runnable frame=new Runnable(){public void run(){posted=false;
  if(Dl452r3.onScreen(Dl452r3.host(sub,fill)))paint();
  if(moving())post();}};
 /**
  * stopAnim removes any queued frame and resets the flag so a later animate() can post again.
  */
 void animate(){if(moving())post();}void stopAnim(){sub.removeCallbacks(frame);posted=false;}
 void paint(){long now=System.currentTimeMillis();
 // The raw done count is used when motion is off, so no easing happens.
 double shown=motion()?count.value(now):item.done.get();
  String line=Card452.speedLine(ui,item,shown,now);if(!line.equals(lastSubline)){lastSubline=line;sub.setText(line);}
  // 1 for completed, the clamped ratio for a known total (250 of 1000 gives 0.25), and -1
  // otherwise, which makes Bar452 sweep.
  float fraction=item.status==3?1f:item.total>0?(float)Math.max(0,Math.min(1,shown/item.total)):-1f;
  bar.shown(fraction);fill.frame(Card452.showsBar(item)||item.status==3?fraction:0f);
 }
 /**
  * Sets the smoothing target; with motion off, jump() snaps to it immediately.
  */
 @Override void update(){long now=System.currentTimeMillis();count.target(item.done.get(),now);
  if(!motion())count.jump(item.done.get(),now);
  // Completed shows a check mark, and an unknown total shows empty. Integer division truncates, so
  // 999 of 1000 shows 99%, capped at 100.
  Perf445.text(pct,item.status==3?"\u2713":item.total>0
   ?(int)Math.min(100,item.done.get()*100/item.total)+"%":"");
  // The status label goes into sub's accessibility description while its visible text is the speed
  // line.
  String label=ui.status(item);Perf445.desc(sub,UiText.t(label));
  Perf445.text(meta,Card452.metaLine(ui,item));
  bar.color(Card452.stateColor(ui,item));fill.color(Card452.stateColor(ui,item));paint();
  if(moving())post();
 }
}
/* Piece map for the speed sheet: overall bar plus a grid of piece cells. */
static final class Map452 extends View{
 final MainActivity a;final DlCore.Item it;final int color;
 final SegmentScheduler.Pieces pieces=new SegmentScheduler.Pieces();
 final Two452r5.Strip strip=new Two452r5.Strip();final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
 final RectF r=new RectF();final Path clip=new Path();int rows,cells;float done;
 /**
  * Room for 192 cells, which is eight full rows of COLS = 24.
  */
 final float[] cellFraction=new float[192];final byte[] cellKind=new byte[192];
 static final int COLS=24,GAP=8,TOP=10;
 Map452(MainActivity activity,DlCore.Item item,int color){super(activity);
  a=activity;it=item;this.color=color;rows=Two452r5.rows(item);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
 /**
  * Height in dp: rows*14+18 when pieces exist (3 rows give 60), otherwise TOP, which fits only the
  * 10dp overall bar.
  */
 int height(){return Two452r5.pieces(it)?rows*14+18:TOP;}
 /**
  * Resizes only when the height is fixed and positive and differs, then rebuilds the cells and the
  * overall fraction.
  */
 void refresh(){rows=Two452r5.rows(it);
  ViewGroup.LayoutParams lp=getLayoutParams();
  if(lp!=null&&lp.height>0&&lp.height!=a.dp(height())){lp.height=a.dp(height());requestLayout();}
  (Two452r5.pieces(it)?pieces:pieces).read(Two452r5.pieces(it)?it:null);
  strip.read(pieces,it.total,Chunk452.pieceSize(it));cells=strip.cells(rows*COLS,cellFraction,cellKind);
  done=it.status==3?1f:it.total>0?(float)Math.max(0,Math.min(1,it.done.get()/(double)it.total)):0f;
  invalidate();}
 /**
  * The 10dp overall bar is clipped to a pill and filled up to done.
  */
 @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);float w=getWidth(),bar=a.dp(10);
  float rad=bar/2,pad=Math.max(1,a.dp(1.5f));boolean dark=a.dark();int track=dark?0xff2a3a4a:0xffe4e9f0;
  r.set(0,0,w,bar);clip.reset();clip.addRoundRect(r,rad,rad,Path.Direction.CW);int save=canvas.save();canvas.clipPath(clip);
  p.setStyle(Paint.Style.FILL);p.setColor(track);canvas.drawRect(r,p);p.setColor(Two452r5.darker(color));canvas.drawRect(0,0,Two452r5.width(done,w),bar,p);canvas.restoreToCount(save);
  // Rows used = ceil(cells/24), so 30 cells give 2 rows, and they share the height left under the
  // bar.
  if(cells<=0)return;int cols=COLS,use=Math.max(1,(cells+cols-1)/cols);float y0=bar+a.dp(8),cw=w/cols,ch=(getHeight()-y0)/use;
  int piece=Two452r5.piece(color,dark),active=Card452.over(Two452r5.activeTrack(color,dark),track),pending=Card452.over(Two452r5.pending(color,dark),track);
  for(int i=0;i<cells;i++){int rw=i/cols,col=i%cols;float rx=col*cw,ry=y0+rw*ch,rr=rx+cw-pad,rb=ry+ch-pad;
   // Kind 2 draws a full piece and kind 0 a pending one. Any other kind draws an active track,
   // partly filled by its cellFraction.
   byte kind=cellKind[i];p.setColor(kind==2?piece:kind==0?pending:active);canvas.drawRect(rx,ry,rr,rb,p);
   if(kind!=2&&kind!=0&&cellFraction[i]>0){p.setColor(piece);canvas.drawRect(rx,ry,rx+(rr-rx)*cellFraction[i],rb,p);}}
 }
}

/* Observed download speed graph. */
static final class Spark452 extends View{
 final MainActivity a;final DlCore.Item it;final int color;final boolean big;
 final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);final Path fill=new Path();
 /**
  * The short constructor gives the small graph: 30 samples, thinner lines, no grid.
  */
 Spark452(MainActivity activity,DlCore.Item item,int color){this(activity,item,color,false);}
 Spark452(MainActivity activity,DlCore.Item item,int color,boolean large){super(activity);
  a=activity;it=item;this.color=color;big=large;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
 @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);Eta452 eta=Eta452.peek(it);
  double[] values=eta==null?new double[0]:eta.history();float w=getWidth(),h=getHeight(),pad=a.dp(1.5f);
  p.setShader(null);
  p.setStyle(Paint.Style.STROKE);
  p.setStrokeWidth(Math.max(1,a.dp(big?1f:0.8f)));p.setColor(a.dark()?0x332A3A4A:0x22637080);
  /* Grid lines only in the large sheet graph. */
  if(big){
   // Three grid lines at quarter heights.
   for(int gl=1;gl<4;gl++){float gy=gl*h/4f;canvas.drawLine(0,gy,w,gy,p);}}
  // max starts at 1, so an all-zero history draws flat instead of dividing by zero.
  if(values.length<2)return;double max=1;for(double v:values)max=Math.max(max,v);
  // Shows the last 60 (large) or 30 samples with the newest at the right edge. For large w = 590
  // with 11 values: step = 10, first = 590-100 = 490.
  int show=big?60:30,start=Math.max(0,values.length-show);float step=w/(show-1);Path path=this.fill;path.reset();
  float first=w-(values.length-1-start)*step;for(int i=start;i<values.length;i++){float x=first+(i-start)*step,y=h-pad-(float)(values[i]/max)*(h-2*pad);if(i==start)path.moveTo(x,y);else path.lineTo(x,y);}
  p.setStyle(Paint.Style.STROKE);p.setColor(color);p.setStrokeWidth(a.dp(big?2f:1.4f));p.setStrokeJoin(Paint.Join.ROUND);canvas.drawPath(path,p);
  // The stroked path is closed down to the bottom and filled with a gradient from alpha 85 to
  // transparent.
  path.lineTo(w,h);path.lineTo(first,h);path.close();p.setStyle(Paint.Style.FILL);p.setShader(new LinearGradient(0,0,0,h,tint(color,85),tint(color,0),Shader.TileMode.CLAMP));canvas.drawPath(path,p);p.setShader(null);
 }
}
}
