package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import org.json.JSONObject;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.Toast;
import java.util.Collections;
import android.text.TextUtils;
import android.view.ViewGroup;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.Manifest;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import android.content.ContentValues;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.widget.RadioButton;
import org.json.JSONArray;
import org.json.JSONTokener;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.NetworkCapabilities;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * Holds one activity's download UI state; the engine reference comes from DlEngine.get with the
 * activity, and the activity reference `a` supplies views, preferences, dialogs and the UI handler
 * used throughout.
 */
public class DlUi {
    /**
     * Single-thread executor created lazily by bindThumb and shared by every instance, so
     * thumbnails are decoded one at a time, in the order they were requested.
     */
    static ExecutorService thumbWorker;
    /**
     * Thumbnail cache keyed by "id|finalUri", created lazily from Perf445.thumbCache; entries are
     * written only inside a.ui.post, on the UI thread.
     */
    static LruCache<String, Bitmap> thumbs;
    /**
     * Priority labels indexed by the priority value; menu clamps the item priority to 0..3 before
     * indexing, and the picker's chosen index is handed straight to setPriority.
     */
    static final String[] PRIO = {"Low", "Normal", "High", "Highest"};
    /**
     * Positions in this array are the indexes overflowPick437 switches on; index 9 has no branch
     * of its own and lands in the final else, which opens the device Downloads app, so reordering
     * labels here changes what each row does.
     */
    static final String[] OVERFLOW_LABELS437 = {"Pause all", "Resume all", "Retry failed",
            "Clear completed (stream recovery kept)", "Download settings", "Storage and cleanup", "Automation rules",
            "Network check", "Search everything", "Open device Downloads folder", "Recovery and export"};
    /**
     * Glyph names parallel OVERFLOW_LABELS437 by index; both the drop-down menu and the fallback
     * sheet read them side by side, so the two arrays must keep the same length.
     */
    static final String[] OVERFLOW_ICONS437 = {"pause", "play", "reload", "trash", "gear", "archive", "clock", "data",
            "search", "download", "file"};
    /**
     * Each row pairs a menu label with a glyph name and a third string; the table goes to HeroMenu
     * and ActionSheet437 together with the labels that menu builds, so a row applies only when its
     * first entry matches a label exactly.
     */
    static final String[][] MENU_BIG437 = {{"Open", "file", "Open"}, {"Resume", "play", "Resume"},
            {"Retry", "reload", "Retry"}, {"Pause", "pause", "Pause"}, {"Share", "share", "Share"},
            {"Rename", "edit", "Rename"}, {"Copy link", "link", "Copy"}, {"Details", "info", "Details"}};
    /**
     * Labels passed to the menus as the danger set; they must match the exact strings menu adds,
     * so renaming a cancel or remove label there has to be repeated here.
     */
    static final Set<String> MENU_DANGER437 = new HashSet<>(Arrays.asList(new String[]{"Cancel download",
            "Cancel stream (retain work)", "Remove from list (stream work retained)"}));
    /**
     * hubDragging is true from a finger down on the hub list until up or cancel; hubFirstBuild
     * stays true until the first build finishes and keeps that build from running the card move
     * animation.
     */
    boolean hubDragging,hubFirstBuild;
    /**
     * Raised on every hub call and on detach; each hub closure captures its own value and returns
     * early once the two differ, which silences timers and listeners of an older page.
     */
    int hubGeneration;
    /**
     * Uptime in milliseconds of the last scroll or finger lift; hub rebuilds wait until 350 ms
     * have passed since then.
     */
    long hubLastScroll;
    /**
     * Refresh runnable of the hub page currently shown, or null after it detaches;
     * refreshVisibleHub and showActions run it.
     */
    Runnable hubRefresh;
    /**
     * Drop-down popup opened by overflowDrop437 or menu; closeOverflow dismisses it and sets the
     * field to null before opening anything new.
     */
    PopupWindow menu437;
    /**
     * Full-screen menu dialog opened by overflow or itemDialog; overflow returns early while it is
     * showing, so only one opens at a time.
     */
    RabexMenuDialog overflowDialog;
    /**
     * One-slot holder belonging to the current dialog: a row click stores its action there and
     * dismisses, and the dismiss listener runs the action only if this dialog and holder are still
     * the current ones.
     */
    Runnable[] overflowPendingAction;
    /**
     * Action sheet from ActionSheet437 that menu shows when no drop-down anchor is available;
     * closeOverflow dismisses it.
     */
    Dialog sheet437;
    TextView totalSpeed;
    /**
     * One of the six hub chip names; match switches on it and its default branch covers "All" and
     * any other value.
     */
    String filter = "All";
    /**
     * Ids selected in the hub; insertion order is kept so bulk actions go through them in tap
     * order, and a non-empty set switches the header to bulk actions and row taps to toggling.
     */
    final Set<Long> sel=new LinkedHashSet<>();
    /**
     * Card view per id from the most recent build, in build order; the next rebuild reads each
     * card's top from here to animate cards that moved.
     */
    final Map<Long,View> hubCards=new LinkedHashMap<>();
    /**
     * Top offset of each card just before a rebuild; the post-build pass slides any card whose top
     * changed from this position to its new one.
     */
    final Map<Long,Integer> moveFrom=new HashMap<>();
    /**
     * Rows whose labels update without a rebuild; build clears it, and updateLive and the live
     * tick refresh each row it holds.
     */
    final Map<Long,LiveRow> liveRows = new LinkedHashMap<>();
    /**
     * Last status drawn for each id, kept across rebuilds; a different status on the next build
     * fades that row in from 55% opacity.
     */
    final Map<Long,Integer> visualStates = new HashMap<>();
    final MainActivity a;
    final DlEngine e;

    /**
     * Readable accent for theme family 7, used for chips, links and buttons on the hub and in the
     * new-download sheet.
     */
    int teal() {
        return FeatureTheme.readableAccent(a,7);
    }
    /**
     * The engine comes from DlEngine.get(m), so every DlUi built with the same activity talks to
     * the object that call returns.
     */
    DlUi(MainActivity m){a =m;e =DlEngine.get(m);}
    /**
     * On Android 13 and later the notification permission is requested at most once: notifAsked is
     * written before the request, so a denial is not asked again. Below Android 10 the storage
     * write permission is requested on every call while it is missing. Any error here is swallowed
     * so callers can always call perms before queueing.
     */
    void perms(){ try{
        if(Build.VERSION.SDK_INT>=33&&a.checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=PackageManager.PERMISSION_GRANTED&&!a.sp.getBoolean("notifAsked",false)){a.sp.edit().putBoolean("notifAsked",true).apply();a.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},7720);}
        if(Build.VERSION.SDK_INT<29&&a.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED)a.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},7721);
    }catch(Throwable ignored){}}
    /**
     * The "Any" chip says global Wi-Fi-only is on when either the wifiOnly or the dlPauseMobile
     * preference is set, because either makes new downloads wait for Wi-Fi.
     */
    String anyNetworkLabel(){return a.sp.getBoolean("wifiOnly",false)||a.sp.getBoolean("dlPauseMobile",false)?"Any (global Wi-Fi-only on)":"Any";}
    /**
     * Takes incognito from the current tab; every newDownload overload ends in
     * newDownloadOutputBatch.
     */
    void newDownload(String url,String ua,String cd,String mime,String referer){newDownload(url,ua,cd,mime,referer,a.tab().incognito);}
    /**
     * Defaults filled in along the chain: liveness means the activity is neither destroyed nor
     * finishing, plan is empty, the video sheet is used only when a stream plan exists
     * (newVideoDownload forces it), the detected name is empty, the output is original and there
     * are no photos. newStreamDownload fixes mime to video/mp4 and content-disposition to null.
     * newDownloadOutputBatch then builds and shows the sheet.
     */
    void newDownload(String url,String ua,String cd,String mime,String referer,boolean inc){newDownload(url,ua,cd,mime,referer,inc,()->!a.isDestroyed()&&!a.isFinishing());}void newDownload(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive){newDownloadPlan(url,ua,cd,mime,referer,inc,alive,"");}void newStreamDownload(String url,String ua,String referer,boolean inc,BooleanSupplier alive,String plan){newDownloadPlan(url,ua,null,"video/mp4",referer,inc,alive,plan);}void newDownloadPlan(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive,String plan){newDownloadPlan(url,ua,cd,mime,referer,inc,alive,plan,!plan.isEmpty());}void newVideoDownload(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive){newDownloadPlan(url,ua,cd,mime,referer,inc,alive,"",true);}void newDownloadPlan(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive,String plan,boolean videoDownloaderSheet){newDownloadPlanNamed(url,ua,cd,mime,referer,inc,alive,plan,videoDownloaderSheet,"");}void newDownloadPlanNamed(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive,String plan,boolean videoDownloaderSheet,String detectedName){newDownloadOutput(url,ua,cd,mime,referer,inc,alive,plan,videoDownloaderSheet,detectedName,VdOutputIntent.original());}void newDownloadOutput(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive,String plan,boolean videoDownloaderSheet,String detectedName,VdOutputIntent output){newDownloadOutputBatch(url,ua,cd,mime,referer,inc,alive,plan,videoDownloaderSheet,detectedName,output,null,null);}void newDownloadOutputBatch(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive,String plan,boolean videoDownloaderSheet,String detectedName,VdOutputIntent output,List<DetectedMedia.Item> photos,Runnable onLifecycleClosed){
        // Only the original output passes, or MP3 with an empty stream plan; a null output also
        // gets the MP3 message and returns. An MP3 request from a private source is refused
        // separately, before any view is built, so nothing is queued in either case.
        if(output==null||!(output.kind.equals("original")||output.kind.equals("mp3")&&plan.isEmpty())){RabexToast.show(a,"MP3 isn't available for this video.",1);return;}if(output.kind.equals("mp3")&&inc){RabexToast.show(a,"MP3 conversion is unavailable for private sources. Nothing queued.",1);return;}
        // Without a plan the name is guessed from the URL, content-disposition and mime; with a
        // plan it is fixed as RABEX-video plus .webm when mime is exactly video/webm, else .mp4.
        // The one-element arrays let the lambdas below change these values.
        final String[] auto=new String[]{plan.isEmpty()?DlEngine.guessName(url,cd,mime):"RABEX-video"+("video/webm".equals(mime)?".webm":".mp4")};
        // Priority starts at 1 ("Normal" in PRIO) and is never changed in this sheet. The network
        // choice comes from Vd450.takeNet on the video sheet; otherwise it is 1 when a global
        // Wi-Fi rule is on, else the saved dlNetworkChoice clamped to 0..3, so a stored 7 becomes
        // 3 and a stored -2 becomes 0.
        final int[] task=new int[]{1};final int[] choice=new int[]{videoDownloaderSheet?Vd450.takeNet(0):(a.sp.getBoolean("wifiOnly",false)||a.sp.getBoolean("dlPauseMobile",false)?1:Math.max(0,Math.min(3,a.sp.getInt("dlNetworkChoice",0))))};final long[] added=new long[]{0};
        int accent=videoDownloaderSheet?FeatureTheme.readableAccent(a,0):teal();LinearLayout wrap=new LinearLayout(a);wrap.setOrientation(1);wrap.setPadding(a.dp(16),a.dp(2),a.dp(16),0);
        EditText nameIn=new EditText(a);nameIn.setTag("rabexNewDownloadField");
        // A non-blank detected name wins over the guessed one, after cleaning; either goes through
        // output.fileName before it fills the field.
        nameIn.setText(output.fileName(detectedName!=null&&!detectedName.trim().isEmpty()?DlEngine.clean(detectedName):auto[0]));nameIn.setSingleLine(true);nameIn.setTextColor(a.cText());
        // The kind is worked out once from the starting name, so the icon, its description and the
        // label under the name show that starting value.
        String safetyKind=kindOf(nameIn.getText().toString(),mime,!plan.isEmpty());
        LinearLayout fileRow=new LinearLayout(a);fileRow.setGravity(Gravity.CENTER_VERTICAL);fileRow.setPadding(a.dp(10),a.dp(7),a.dp(6),a.dp(7));fileRow.setBackground(new SettingsFinish(a.dark(),a.dp(14),0).glassColor(accent));
        IconView safetyIcon=new IconView(a,kindIcon(safetyKind),Color.WHITE).stroke(1.7f);safetyIcon.setPadding(a.dp(8),a.dp(8),a.dp(8),a.dp(8));safetyIcon.setBackground(new SettingsFinish(false,a.dp(10),FeatureTheme.withAlpha(accent,255)));safetyIcon.setContentDescription(safetyKind);fileRow.addView(safetyIcon,new LinearLayout.LayoutParams(a.dp(34),a.dp(34)));
        LinearLayout names=new LinearLayout(a);names.setOrientation(1);names.setPadding(a.dp(8),0,0,0);nameIn.setBackground(null);nameIn.setPadding(0,a.dp(1),0,a.dp(1));nameIn.setTextSize(14);nameIn.setContentDescription(UiText.t("File name"));names.addView(nameIn,new LinearLayout.LayoutParams(-1,-2));
        TextView riskText=a.tv(safetyKind,11.5f,a.cSub());riskText.setTag("rabexKeepInk");names.addView(riskText);fileRow.addView(names,new LinearLayout.LayoutParams(0,-2,1f));
        // Selects the name without its extension and opens the keyboard.
        IconView rename=new IconView(a,"edit",accent).stroke(1.7f);rename.setPadding(a.dp(15),a.dp(15),a.dp(15),a.dp(15));rename.setContentDescription(UiText.t("Rename"));rename.setOnClickListener(v->{nameIn.requestFocus();String full=nameIn.getText().toString();int dot=full.lastIndexOf('.');nameIn.setSelection(0,dot<=0?full.length():dot);InputMethodManager im=(InputMethodManager)a.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);if(im!=null)im.showSoftInput(nameIn,0);});fileRow.addView(rename,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));wrap.addView(fileRow,new LinearLayout.LayoutParams(-1,-2));
        // Placeholder text; it is replaced further down by the photo-batch note or hidden when
        // there are no photos.
        TextView note=a.tv("Checking file...",11.5f,a.cSub());note.setPadding(a.dp(4),a.dp(5),0,a.dp(2));wrap.addView(note);
        if(output.kind.equals("mp3")){TextView scope=a.tv(UiText.f("MP3 | %s kbps. The MP3 size can differ from the source size. The audio is converted on your phone after the download; if the audio type is not supported, you will see a clear error. The source and work files stay in app storage until you clear app data or uninstall the app.",String.valueOf(output.kbps)),12,a.cSub());scope.setPadding(0,a.dp(4),0,a.dp(8));wrap.addView(scope);}
        // This lookup only adds a warning line to the sheet and blocks nothing; the decision is
        // made again by dupCheck when a button is pressed, using the name as it is then.
        DlCore.Item dup=e.findDuplicate(url,nameIn.getText().toString(),inc,inc);
        // Status 3 is what the Done filter matches, so a finished match reads as already
        // downloaded and anything else as already listed; the two text colours differ for dark and
        // light themes.
        if(dup!=null){TextView dn=a.tv(dup.status==3?"You already downloaded this file.":"This link is already in your download list.",12.5f,a.dark()?0xffffb86b:0xffa0560a);dn.setTag("rabexKeepInk");dn.setPadding(a.dp(4),0,0,a.dp(6));wrap.addView(dn);}
        CheckBox priv=new CheckBox(a);CheckBox wifi=new CheckBox(a);CheckBox charging=new CheckBox(a);
        priv.setText(UiText.t("Private (hidden inside the app)"));priv.setChecked(inc);
        // MP3 output cannot be private, so the box is forced off and disabled; enqueue reads it,
        // which keeps item.priv false for MP3.
        if(output.kind.equals("mp3")){priv.setChecked(false);priv.setEnabled(false);priv.setText(UiText.t("Private MP3 save unavailable"));}
        // The Wi-Fi box is never added to the layout here; updateNet keeps it checked exactly when
        // choice is 1, and enqueue copies its state into item.wifiOnly.
        wifi.setText(UiText.t("Wi-Fi only"));charging.setText(UiText.t("Only while charging"));wifi.setChecked(choice[0]==1);
        TextView netTitle=a.tv(a.tr("Network").toUpperCase(Locale.getDefault()),11,a.cSub());netTitle.setLetterSpacing(.06f);netTitle.setPadding(a.dp(4),a.dp(10),0,a.dp(5));wrap.addView(netTitle);
        // Chips show the short value; the longer label becomes the chip's content description,
        // which updateNet also reads for the summary line.
        final String[] netValues=new String[]{"Any","Wi-Fi","Mobile","5G"};
        final String[] netLabels=new String[]{videoDownloaderSheet?"Any (Wi-Fi or mobile data)":anyNetworkLabel(),"Wi-Fi only","Mobile data only","5G only (confirmed NR; Android 10+)"};
        // The 5G note starts unattached and only shows for choice 3; when the first label is plain
        // "Any", the summary reads "Wi-Fi or mobile data" instead.
        final LinearLayout netRow=new LinearLayout(a);final TextView[] netChips=new TextView[4];final TextView netNote=a.tv("Downloads only on 5G. Needs Phone permission to see your network.",11.5f,a.cSub());netNote.setPadding(a.dp(4),a.dp(6),0,a.dp(2));final TextView netSummary=a.tv("Any".equals(netLabels[0])?"Wi-Fi or mobile data":netLabels[0],11.5f,a.cSub());netSummary.setPadding(a.dp(4),a.dp(5),0,0);
        // Highlights the chosen network chip and syncs the summary, the 5G note and the Wi-Fi box.
        Runnable updateNet=()->{for(int ni=0;ni<netChips.length;ni++){boolean on=ni==choice[0];netChips[ni].setTextColor(on?Color.WHITE:a.cText());netChips[ni].setBackground(on?new SettingsFinish(false,a.dp(10),accent):new SettingsFinish(a.dark(),a.dp(10),0).glassColor(accent));}netNote.setVisibility(choice[0]==3?View.VISIBLE:View.GONE);CharSequence label=netChips[choice[0]].getContentDescription();netSummary.setText(choice[0]==0&&"Any".contentEquals(label)?"Wi-Fi or mobile data":label);wifi.setChecked(choice[0]==1);};
        // Each chip gets weight 1 and 3 dp side margins except on the outer edges, so the four
        // fill the row evenly; a tap stores its index in choice and restyles through updateNet.
        for(int ni=0;ni<netChips.length;ni++){final int chosen=ni;TextView chip=a.tv(netValues[chosen],13,a.cText());chip.setGravity(Gravity.CENTER);chip.setIncludeFontPadding(false);chip.setMinHeight(a.dp(32));chip.setTag("rabexKeepInk");chip.setContentDescription(netLabels[chosen]);chip.setFocusable(true);RabexMotion.press(chip);chip.setOnClickListener(v->{choice[0]=chosen;updateNet.run();});netChips[chosen]=chip;LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.setMargins(chosen==0?0:a.dp(3),0,chosen==3?0:a.dp(3),0);netRow.addView(chip,lp);}
        wrap.addView(netRow,new LinearLayout.LayoutParams(-1,-2));wrap.addView(netSummary);wrap.addView(netNote);
        // Starts checked only on the normal sheet and only when a network choice was saved before,
        // so leaving it as is keeps the earlier behaviour.
        final CheckBox remember=new CheckBox(a);remember.setText(UiText.t("Remember this network for next time"));remember.setChecked(!videoDownloaderSheet&&a.sp.contains("dlNetworkChoice"));
        // Private, charging and remember are optional; the network choices stay
        // visible and these three collapse together.
        LinearLayout advanced=new LinearLayout(a);advanced.setOrientation(1);advanced.setVisibility(View.GONE);for(CheckBox option:new CheckBox[]{priv,charging,remember}){if(option==remember&&videoDownloaderSheet)continue;option.setTextColor(a.cText());option.setTextSize(13.5f);option.setMinHeight(a.dp(40));option.setButtonTintList(ColorStateList.valueOf(accent));advanced.addView(option);}
        // The options panel starts open when inc is true or the charging box is checked; that box
        // starts unchecked, so in practice it opens only for incognito sources. A tap flips
        // visibility, rotates the arrow 180 degrees and fades the panel in over 180 ms when motion
        // is on. updateNet runs last to style the chips for the starting choice.
        LinearLayout moreToggle=new LinearLayout(a);moreToggle.setGravity(Gravity.CENTER_VERTICAL);moreToggle.setMinimumHeight(a.dp(40));moreToggle.setPadding(a.dp(4),a.dp(4),0,0);moreToggle.setContentDescription(UiText.t("More options"));moreToggle.setFocusable(true);TextView moreText=a.tv("More options",13,accent);moreText.setTag("rabexKeepInk");moreText.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));moreToggle.addView(moreText);IconView moreIcon=new IconView(a,"down",accent).stroke(1.8f);LinearLayout.LayoutParams moreLp=new LinearLayout.LayoutParams(a.dp(16),a.dp(16));moreLp.leftMargin=a.dp(6);moreToggle.addView(moreIcon,moreLp);boolean open=inc||charging.isChecked();advanced.setVisibility(open?View.VISIBLE:View.GONE);moreIcon.setRotation(open?180:0);moreToggle.setOnClickListener(v->{boolean show=advanced.getVisibility()!=View.VISIBLE;advanced.setVisibility(show?View.VISIBLE:View.GONE);moreIcon.setRotation(show?180:0);if(show&&RabexMotion.enabled(a)){advanced.setAlpha(0f);advanced.animate().alpha(1f).setDuration(180).start();}});wrap.addView(moreToggle);wrap.addView(advanced);updateNet.run();
        // Only values known before confirmation are set here; name, privacy, Wi-Fi, charging,
        // network mode and priority are read from the controls inside enqueue, and noNormalCookies
        // is overwritten there from the private box.
        final DlCore.Item item=new DlCore.Item();item.desiredOutput=output.kind;item.mp3Kbps=output.kbps;item.url=url;item.ua=ua;item.referer=referer;item.mime=mime==null?"":mime;item.noNormalCookies=inc;item.streamPlan=plan;item.videoDownloaderPolicy=videoDownloaderSheet;
        // The count includes the main link, so three extra photos read as "4 photos".
        note.setText(photos!=null&&!photos.isEmpty()?(photos.size()+1)+UiText.t(" photos: these settings apply to all. Each photo gets its own file name."):"");
        if(photos==null||photos.isEmpty())note.setVisibility(View.GONE);
        ScrollView scroll=new ScrollView(a);scroll.addView(wrap);
        // Checking remember saves the chosen network index; unchecking removes the key, so the
        // next sheet falls back to the default. The video sheet never touches it.
        Runnable persist=()->{if(videoDownloaderSheet)return;(remember.isChecked()?a.sp.edit().putInt("dlNetworkChoice",choice[0]):a.sp.edit().remove("dlNetworkChoice")).apply();};
        // The buttons get null listeners so a tap cannot close the dialog by itself; the real
        // handlers are set in the show listener.
        AlertDialog dialog=a.ab().setTitle("New download").setView(scroll).setPositiveButton("Download",null).setNeutralButton("Add to queue",null).setNegativeButton("Cancel",null).create();
        // The session gets the liveness check and a close action that dismisses the dialog only if
        // it is still showing; enqueue routes its work through session.confirm.
        DlPhotoSession session=new DlPhotoSession(alive,()->{if(dialog.isShowing())dialog.dismiss();});
        // Public downloads on Android 9 and older need storage permission before anything is queued.
        Consumer<Boolean> enqueue=start->{boolean storageOk=priv.isChecked()||Build.VERSION.SDK_INT>=29||a.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")==PackageManager.PERMISSION_GRANTED;if(!storageOk){perms();RabexToast.show(a,"Storage permission is needed. Nothing queued.",1);}
            // Order matters: the network preference is saved first, then each control is read into
            // item, and only then does e.add run, so the queued item carries the final choices.
            // Private and noNormalCookies both follow the private box, replacing the starting inc
            // value.
            session.confirm(storageOk,()->{persist.run();item.name=DlEngine.clean(nameIn.getText().toString());item.priv=item.noNormalCookies=priv.isChecked();item.wifiOnly=wifi.isChecked();item.chargingOnly=charging.isChecked();item.networkMode=choice[0];item.priority=task[0];added[0]=e.add(item,start);
                // The other photos of a confirmed batch follow with the same settings, each under its own name.
                if(photos!=null)for(DetectedMedia.Item p:photos)if(!p.options.isEmpty()){DetectedMedia.Option o=p.options.get(0);String n=DlEngine.clean(p.downloadName.isEmpty()?DlEngine.guessName(o.url,null,o.mime):p.downloadName);DlCore.Item had=e.findDuplicate(o.url,n,item.priv,item.noNormalCookies);
                    // A photo is skipped only when a matching entry has status 3; any other match
                    // is added again with the main item's settings.
                    if(had==null||had.status!=3)e.addOutput(o.url,item.ua,item.referer,item.pageUrl,n,o.mime,item.priv,item.wifiOnly,item.chargingOnly,item.priority,0L,start,item.noNormalCookies,item.networkMode,"",item.videoDownloaderPolicy,"",VdOutputIntent.original());}});};
        // Buttons exist only after show. Download starts the item at once; Add to queue passes
        // false so it only waits in the queue. Either first asks about a duplicate (dupCheck).
        dialog.setOnShowListener(x->{for(int id:new int[]{AlertDialog.BUTTON_POSITIVE,AlertDialog.BUTTON_NEUTRAL,AlertDialog.BUTTON_NEGATIVE}){Button b=dialog.getButton(id);if(b==null)continue;b.setTag("rabexCompactAction");PopupGlass.actionButton(b);TapFeedback.apply(b);}dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->dupCheck(url,nameIn,priv.isChecked(),priv.isChecked(),()->enqueue.accept(true),dialog,alive));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->dupCheck(url,nameIn,priv.isChecked(),priv.isChecked(),()->enqueue.accept(false),dialog,alive));});
        // The flag makes sure onLifecycleClosed is posted once, however many times dismiss fires.
        // After show, sheetWindow pins the window to the bottom; the swipe sheet applies only
        // outside the video sheet, and the video sheet is themed again after the decor view lays
        // out, provided the dialog is still showing.
        final boolean[] lifecycleClosed={false};dialog.setOnDismissListener(d->{if(lifecycleClosed[0])return;lifecycleClosed[0]=true;if(onLifecycleClosed!=null)a.ui.post(onLifecycleClosed);});dialog.show();sheetWindow(dialog);if(!videoDownloaderSheet)SwipeSheet445.apply(a,dialog,7);if(videoDownloaderSheet){VdTheme.dialog(a,dialog);dialog.getWindow().getDecorView().post(()->{if(dialog.isShowing())VdTheme.dialog(a,dialog);});}
    }

    // Styles the four output-mode chips and shows the controls that belong to the selected mode.
    private void styleOutputChoices(int[] mode, TextView[] views, int accent, TextView view, TextView view1, CheckBox box) {
        boolean no = false;
        for (int index = 0; index < 4; index++) {
            boolean selected = index == mode[0];
            TextView view2 = views[index];
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(a.dp(16));
            boolean dark = a.dark();
            // Fill and stroke are fixed ARGB values chosen by theme; the selected chip uses the
            // accent at a lower alpha for the fill and the accent itself for a thicker stroke.
            drawable.setColor(selected ? FeatureTheme.withAlpha(accent, dark ? 64 : 34) : dark ? 352321535 : 167772160);
            drawable.setStroke(Math.max(1, a.dp(selected ? 1.5F : 1)), selected ? accent : a.dark() ? 872415231 : 637534208);
            view2.setBackground(drawable);
            view2.setTextColor(selected ? accent : a.cText());
            view2.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            view2.setSelected(selected);
        }
        view.setVisibility(mode[0] == 3 ? 0 : 8);
        view1.setVisibility(mode[0] == 0 ? 0 : 8);
        box.setChecked(mode[0] == 1 ? true : no);
    }

    /**
     * Runs the setup runnable first, then go with the one-element arrays unwrapped, so go sees the
     * values they hold at the moment of the call.
     */
    private void runAndGo(Runnable runnable, String url, String pageUrl, String referrer, EditText nameInput, EditText errorInput, DlCore.Item item, CheckBox convertBox, CheckBox skipBox, CheckBox ignoreBox, int[] mode, long[] delay, Boolean keep, int[] modes, List detected) {
        runnable.run();
        go(url, pageUrl, referrer, nameInput, errorInput, item, convertBox, skipBox, ignoreBox, mode[0], delay[0], keep.booleanValue(), modes[0], detected);
    }

    /**
     * After the batch session is done the consumer decides with true; otherwise dupCheck runs with
     * the convert box's state as its video flag, and once it clears, the runnable and go run with
     * start set to true.
     */
    private void startClicked(boolean done, Consumer consumer, String url, EditText nameInput, boolean exclude, CheckBox convertBox, Runnable runnable, String pageUrl, String referrer, EditText errorInput, DlCore.Item item, CheckBox skipBox, CheckBox ignoreBox, int[] mode, long[] delay, int[] modes, List detected, AlertDialog dialog, BooleanSupplier supplier, View view) {
        if (done) {
            consumer.accept(true);
        } else {
            dupCheck(url, nameInput, exclude, convertBox.isChecked(), () -> {
                runnable.run();
                go(url, pageUrl, referrer, nameInput, errorInput, item, convertBox, skipBox, ignoreBox, mode[0], delay[0], true, modes[0], detected);
            }, dialog, supplier);
        }
    }

    /**
     * Mirrors startClicked but hands false on, so the download is only added to the queue and not
     * started.
     */
    private void queueClicked(boolean done, Consumer consumer, String url, EditText nameInput, boolean exclude, CheckBox convertBox, Runnable runnable, String pageUrl, String referrer, EditText errorInput, DlCore.Item item, CheckBox skipBox, CheckBox ignoreBox, int[] mode, long[] delay, int[] modes, List detected, AlertDialog dialog, BooleanSupplier supplier, View view) {
        if (done) {
            consumer.accept(false);
        } else {
            dupCheck(url, nameInput, exclude, convertBox.isChecked(), () -> {
                runnable.run();
                go(url, pageUrl, referrer, nameInput, errorInput, item, convertBox, skipBox, ignoreBox, mode[0], delay[0], false, modes[0], detected);
            }, dialog, supplier);
        }
    }

    /**
     * Pins the dialog window to the bottom at full width and wrapped height and applies the sheet
     * motion; errors are swallowed so a dialog without a window still shows normally.
     */
    void sheetWindow(AlertDialog dialog) {
        try {
            Window window = dialog.getWindow();
            if (window == null) return;
            window.setGravity(80);
            window.setLayout(-1, -2);
            RabexMotion.sheet(window);
            // The title is resized on a post, after the window has inflated its title view.
            window.getDecorView().post(() -> compactTitle(dialog));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The framework's alertTitle id is looked up by name at run time; a result of 0 means no such
     * id, and then nothing changes.
     */
    void compactTitle(AlertDialog dialog) {
        try {
            if (!dialog.isShowing()) return;
            int identifier = a.getResources().getIdentifier("alertTitle", "id", "android");
            TextView view = identifier == 0 ? null : (TextView) dialog.findViewById(identifier);
            if (view != null) view.setTextSize(16);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks run in a fixed order and the first hit wins: the video flag, then the mime prefix or
     * a whole-extension match for video, audio and image, then PDF, APK, archives and documents.
     * For example "clip.ts" with an empty mime gives Video, "setup.apk" gives App and "notes.xyz"
     * falls through to File.
     */
    static String kindOf(String name, String mimeType, boolean video) {
        if (video) return "Video";
        String mime = DownloadType.mime(mimeType);
        String ext = DownloadType.ext(name);
        if (mime.startsWith("video/") || ext.matches("mp4|mkv|webm|mov|avi|3gp|m3u8|ts")) return "Video";
        if (mime.startsWith("audio/") || ext.matches("mp3|m4a|aac|wav|flac|ogg|opus")) return "Audio";
        if (mime.startsWith("image/") || ext.matches("jpg|jpeg|png|gif|webp|bmp|heic|heif|avif|svg")) return "Image";
        if (mime.equals("application/pdf") || ext.equals("pdf")) return "PDF";
        if (ext.equals("apk")) return "App";
        if (ext.matches("zip|rar|7z|gz|tar")) return "Archive";
        if (ext.matches("doc|docx|xls|xlsx|ppt|pptx|epub|txt|csv|rtf")) return "Document";
        return "File";
    }

    /**
     * Maps each kind from kindOf to an icon glyph; PDF shares the generic file glyph, and any
     * other string gets the download glyph.
     */
    static String kindIcon(String kind) {
        switch (kind) {
            case "Video":
                return "play";
            case "Audio":
                return "music";
            case "Image":
                return "image";
            case "PDF":
                return "file";
            case "App":
                return "apps";
            case "Archive":
                return "archive";
            case "Document":
                return "doc";
            default:
                return "download";
        }
    }

    /**
     * Returns by running action and dismissing the new-download dialog, or by asking the user
     * first when a duplicate exists. A failing liveness check only dismisses the dialog.
     */
    void dupCheck(String url, EditText nameInput, boolean exclude, boolean video, Runnable action, AlertDialog dialog, BooleanSupplier active) {
        if (!active.getAsBoolean()) {
            dialog.dismiss();
            return;
        }
        // The name is cleaned the same way enqueue cleans it, so the lookup compares the name that
        // would really be saved.
        DlCore.Item item = e.findDuplicate(url, DlEngine.clean(nameInput.getText().toString()), video, exclude);
        // No match, or a match with status 6, counts as free: the action runs and the dialog
        // closes at once.
        if (item == null || item.status == 6) {
            action.run();
            dialog.dismiss();
            return;
        }
        // Status 3 is the Done filter's status; it decides both the message and which choice list
        // appears.
        boolean finished = item.status == 3;
        MainActivity mainActivity = a;
        String str = item.name;
        // The title says "Already downloaded" in both cases; a size line appears only when the
        // total is known, and unfinished matches get an extra line saying the link is already
        // listed.
        AlertDialog.Builder builder = mainActivity.abItems("Already downloaded", str + (item.total > 0 ? "\n" + DlEngine.size(item.total) : "") + (!finished ? UiText.t("\nThis link is already in the list.") : ""));
        // The visible labels and the keys on the choice line are matched by position, so the two
        // arrays for each case must keep the same order and length.
        String[] labels = finished ? new String[]{"Open existing", "Replace", "Keep both", "Cancel"} : new String[]{"Show list", "Keep both", "Cancel"};
        builder.setItems(UiText.t(labels), (di, which) -> {
            // The activity may have gone away while the choice dialog was open, so liveness is
            // checked again before anything runs.
            if (!active.getAsBoolean()) {
                dialog.dismiss();
                return;
            }
            String choice = finished ? new String[]{"open", "replace", "both", "cancel"}[which] : new String[]{"list", "both", "cancel"}[which];
            // Open and Show list do not run the action; both fall through to the dismiss at the
            // end of the handler, so nothing new is queued.
            if (choice.equals("open")) open(item);
            else if (choice.equals("list")) a.showHub(0);
            else if (choice.equals("replace")) {
                // The replacement only runs once the second dialog is confirmed.
                itemDialog("Replace existing download?", DownloadDiscard.discardText(a, item, true) + UiText.t(" The replacement runs only after this confirmation."), Arrays.asList("Keep existing", "Replace"), Arrays.asList(new Runnable[]{() -> {
                }, () -> {
                    // Dl451.replacing runs on the existing item before the action, and only inside
                    // the confirm branch; choosing "Keep existing" runs the empty runnable and
                    // leaves the dialog open.
                    Dl451.replacing(e, item);
                    action.run();
                    dialog.dismiss();
                }}), true);
                // Returns without dismissing, because the confirm runnable dismisses the dialog
                // itself after queueing.
                return;
            } else if (!choice.equals("both")) return;
            else {
                // Keep both first tells Dl451 to keep the existing entry for this URL, then queues
                // the new one alongside it.
                Dl451.keep(e, url);
                action.run();
            }
            // Reached by Open, Show list and Keep both; Cancel returns earlier and leaves the
            // new-download dialog open.
            dialog.dismiss();
        }).show();
    }

    /**
     * Convenience overload for the single-item path; it passes null photos, so go never enters the
     * batch branch.
     */
    void go(String url, String pageUrl, String quality, EditText nameInput, EditText hashInput, DlCore.Item previewItem, CheckBox headRetry, CheckBox wifiOnly, CheckBox basicHeaders, int rangeMode, long millis, boolean start, int segments) {
        go(url, pageUrl, quality, nameInput, hashInput, previewItem, headRetry, wifiOnly, basicHeaders, rangeMode, millis, start, segments, null);
    }

    /**
     * Has two modes. With photos, every entry is queued through DlPhotoBatch and the counts are
     * reported. Without photos, the single item is checked for MP3 and file-code rules and then
     * queued through addOutput.
     */
    void go(String url, String pageUrl, String quality, EditText nameInput, EditText hashInput, DlCore.Item item, CheckBox headRetry, CheckBox wifiOnly, CheckBox basicHeaders, int rangeMode, long millis, boolean start, int segments, List<DetectedMedia.Item> photos) {
        if (photos != null) {
            // In batch mode a bad file check code only raises a toast, because there is no field
            // here to mark.
            if (!item.hash.isEmpty() && !DownloadReliability.sha256(item.hash)) {
                RabexToast.show(a, "That file check code isn't valid.", 1);
                return;
            }
            // The main link goes first with the item's mime and the cleaned field name, followed
            // by the first option of each photo that has one.
            ArrayList<DlPhotoBatch.Entry> rows = new ArrayList<>();
            rows.add(new DlPhotoBatch.Entry(url, item.mime, DlEngine.clean(nameInput.getText().toString())));
            for (DetectedMedia.Item photo : photos) {
                if (photo.options.isEmpty()) continue;
                DetectedMedia.Option option = photo.options.get(0);
                rows.add(new DlPhotoBatch.Entry(option.url, option.mime, DlEngine.clean(photo.downloadName)));
            }
            boolean retryChecked = headRetry.isChecked();
            boolean basicChecked = basicHeaders.isChecked();
            // An entry counts as already present when a matching item exists whose status is not
            // 4, the Failed filter's status, so earlier failures are queued again. The three
            // counts read back are queued, already present and failed.
            int[] added = DlPhotoBatch.run(rows, (candidate, name) -> {
                DlCore.Item active = e.findDuplicate(candidate, name, retryChecked, item.noNormalCookies);
                return active != null && active.status != 4;
            }, entry -> addBatchPhoto(pageUrl, quality, retryChecked, segments, basicChecked, rangeMode, millis, start, item, url, entry));
            // The wording follows the timing: a delay means scheduled, otherwise start means
            // queued, otherwise added to the queue. For example 5 added, 1 present and 0 failed
            // with start and no delay reads "5 photos queued, 1 already in list, 0 failed".
            RabexToast.show(a, added[0] + UiText.t(millis > 0 ? " photos scheduled" : start ? " photos queued" : " photos added to queue") + ", " + added[1] + UiText.t(" already in list, ") + added[2] + UiText.t(" failed"), 1);
            a.refreshChips();
            return;
        }
        // MP3 is refused when the item avoids normal cookies or when the headRetry box is checked,
        // and nothing is queued.
        if (item.desiredOutput.equals("mp3") && (item.noNormalCookies || headRetry.isChecked())) {
            RabexToast.show(a, "Private MP3 conversion is unavailable. Nothing queued.", 1);
            return;
        }
        // The field is marked, focused and given an error, and the method returns before anything
        // is added, so a wrong code never reaches the engine.
        if (!item.hash.isEmpty() && !DownloadReliability.sha256(item.hash)) {
            hashInput.setBackground(RabexAppearance332.inputGlass(a, true));
            hashInput.setError(UiText.t("The file check code must be 64 letters and numbers (SHA-256). No download queued."));
            hashInput.requestFocus();
            RabexToast.show(a, "The file check code must be 64 letters and numbers (SHA-256). No download queued.", 1);
            return;
        }
        // Permissions are requested before the add; the add itself does not wait for the answer.
        perms();
        VdOutputIntent output = item.desiredOutput.equals("mp3") ? VdOutputIntent.mp3(item.mp3Kbps) : VdOutputIntent.original();
        // output.fileName adjusts the typed name for the chosen output before it is cleaned.
        String name = DlEngine.clean(output.fileName(nameInput.getText().toString()));
        DlCore.Item download;
        try {
            // A probed item uses its resolved URL instead of the one passed in. Start is passed
            // only when there is no delay, so a scheduled item never starts early, and segments
            // equal to 1 is passed as its own flag. An IllegalArgumentException from the engine
            // ends here with a toast and nothing queued.
            download = e.addOutput(item.probed ? item.url : url, pageUrl, quality, quality, name, item.mime, headRetry.isChecked(), segments == 1, basicHeaders.isChecked(), rangeMode, millis, start && millis == 0, item.noNormalCookies, segments, item.streamPlan, item.videoDownloaderPolicy, item.hash, item.desiredOutput.equals("mp3") ? VdOutputIntent.mp3(item.mp3Kbps) : VdOutputIntent.original());
        } catch (IllegalArgumentException e) {
            Log.w("RABEX", "download not queued", e);
            RabexToast.show(a, UiText.t("Couldn't add this download. Try again."), 1);
            return;
        }

        ArrayList<DlPhotoBatch.Entry> extraRows = new ArrayList<>();
        if (photos != null) for (DetectedMedia.Item photo : photos) {
            if (photo.options.isEmpty()) continue;
            DetectedMedia.Option option = photo.options.get(0);
            extraRows.add(new DlPhotoBatch.Entry(option.url, option.mime, DlEngine.clean(photo.downloadName.isEmpty() ? DlEngine.guessName(option.url, null, option.mime) : photo.downloadName)));
        }
        int[] photoCounts = DlPhotoBatch.run(extraRows, (candidate, photoName) -> {
            DlCore.Item active = e.findDuplicate(candidate, photoName, headRetry.isChecked(), headRetry.isChecked());
            return active != null && active.status == 3;
        }, entry -> addExtraPhoto(pageUrl, quality, headRetry, segments, basicHeaders, rangeMode, millis, start, item, entry));
        int queuedPhotos = photoCounts[0], skippedPhotos = photoCounts[1], failedPhotos = photoCounts[2];
        // With start and no delay the toast reads "Queued · name"; with no delay and no start,
        // "Added to queue"; with a delay, "Scheduled · name". For example a 60000 ms delay with
        // start set shows the scheduled form.
        String message = start && millis == 0 ? a.tr("Queued") + " \u00b7 " + download.name : millis <= 0 ? a.tr("Added to queue") : a.tr("Scheduled") + " \u00b7 " + download.name;
        if (queuedPhotos > 0)
            message += " +" + queuedPhotos + " " + a.tr(queuedPhotos > 1 ? "photos" : "photo");
        if (skippedPhotos > 0) message += " \u00b7 " + skippedPhotos + " " + a.tr("already saved");
        if (failedPhotos > 0) message += " \u00b7 " + failedPhotos + " " + a.tr("failed");
        RabexToast.show(a, message, 0);
        a.refreshChips();
        // Video Downloader items get an extra confirmation from VdTheme with the queued entry.
        if (item.videoDownloaderPolicy) VdTheme.added(a, download);
    }

    /**
     * Throws when the engine returns an item with status 4, so DlPhotoBatch counts it as failed.
     * Only the entry whose URL equals the main link carries the file check code; each photo uses
     * the original output, no stream plan and the video-downloader policy.
     */
    private void addBatchPhoto(String pageUrl, String quality, boolean retryChecked, int segments, boolean basicChecked, int rangeMode, long millis, boolean start, DlCore.Item item, String originalUrl, DlPhotoBatch.Entry entry) throws Exception {
        if (e.addOutput(entry.url, pageUrl, quality, quality, entry.name, entry.mime, retryChecked, segments == 1, basicChecked, rangeMode, millis, start && millis == 0L, item.noNormalCookies, segments, "", true, entry.url.equals(originalUrl) ? item.hash : "", VdOutputIntent.original()).status == 4)
            throw new IOException("Photo could not be queued");
    }

    /**
     * Turns the engine's IllegalArgumentException into an IOException carrying the same message,
     * so DlPhotoBatch counts that entry as failed.
     */
    private void addExtraPhoto(String pageUrl, String quality, CheckBox headRetry, int segments, CheckBox basicHeaders, int rangeMode, long millis, boolean start, DlCore.Item item, DlPhotoBatch.Entry entry) throws Exception {
        try {
            e.addOutput(entry.url, pageUrl, quality, quality, entry.name, entry.mime, headRetry.isChecked(), segments == 1, basicHeaders.isChecked(), rangeMode, millis, start && millis == 0L, item.noNormalCookies, segments, item.streamPlan, item.videoDownloaderPolicy, "", item.desiredOutput.equals("mp3") ? VdOutputIntent.mp3(item.mp3Kbps) : VdOutputIntent.original());
        } catch (IllegalArgumentException ex) {
            throw new IOException("Not queued: " + ex.getMessage());
        }
    }

    void nsaAccess() {
        // Enable first turns the feature off and clears the NR record, and turns it back on only
        // if fine location and phone state are both granted; otherwise it requests the three
        // permissions and leaves the feature off. Disable clears it and wakes the engine; Skip
        // changes nothing.
        PlainPopupCard.present(a, a.ab(), "5G badge on downloads (optional)", "Android requires precise location access for serving-cell network state. Rabex reads only NR connection status and timestamp, not coordinates or cell IDs; none are saved or sent. Allow to try confirming NSA on your active data SIM. Device may still report unknown. Location permission is app-wide; Disable stops this feature but does not revoke the system grant. Skip leaves the current feature setting unchanged, without repeated prompts. Use Disable to turn it off. You can open this option again later.").setPositiveButton(UiText.t("Enable"), (x, y) -> {
            a.sp.edit().putBoolean("nsaEvidenceEnabled", false).apply();
            e.nsa.clear();
            if (a.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0 && a.checkSelfPermission("android.permission.READ_PHONE_STATE") == 0) {
                a.sp.edit().putBoolean("nsaEvidenceEnabled", true).apply();
                e.nsa.check();
                e.kick();
            } else
                a.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE"}, 7713);
        }).setNeutralButton(UiText.t("Disable"), (x, y) -> {
            a.sp.edit().putBoolean("nsaEvidenceEnabled", false).apply();
            e.nsa.clear();
            e.kick();
        }).setNegativeButton(UiText.t("Skip"), null).show();
    }

    void networkTypeAccess() {
        // Allow only requests the phone-state permission; nothing else changes here, and Not now
        // just closes.
        PlainPopupCard.present(a, a.ab(), "Show mobile network type", "Android may call this the Phone permission. This feature reads network type only, not your number or calls. Allow phone-state access to read the active data SIM network type for the live label and strict 5G check. No phone numbers or call history are read by this feature. Without access the label stays unknown and strict 5G waits. A carrier 5G icon can also mean NSA, which is not confirmed standalone NR.").setPositiveButton(UiText.t("Allow"), (x, y) -> a.requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 7710)).setNegativeButton(UiText.t("Not now"), null).show();
    }

    void recovery() {
        // Each of the three actions closes this card before opening its own screen, so two cards
        // are never shown at once.
        PlainPopupCard card = new PlainPopupCard(a, UiText.t("Retained download work"));
        card.note("Export copies files. Originals stay in app storage.").action("download", UiText.t("Stream recovery"), UiText.t("Retained files and export"), () -> {
            card.dialog.dismiss();
            streamRecovery();
        }).action("music", UiText.t("MP3 conversion"), UiText.t("Converted on this phone - 320 kbps"), () -> {
            card.dialog.dismiss();
            mp3Recovery();
        }).action("play", UiText.t("Preview working files"), UiText.t("Keep old files and free a preview slot"), () -> {
            card.dialog.dismiss();
            (new VdPreviewRecoveryUi(this)).show();
        });
        card.show();
    }

    void mp3Recovery() {
        // Reading the inventory and the JSON details happens on a named background thread; only
        // the sheets are built on the UI thread, through a.ui.post.
        new Thread(() -> {
            try {
                List<File> inventory = VdMp3Retention.inventory(a.getFilesDir(), false);
                String[] labels = new String[inventory.size()];
                for (int i = 0; i < labels.length; i++) {
                    JSONObject d = VdMp3Retention.detail(a.getFilesDir(), inventory.get(i));
                    // Each label reads "name | source size | file name", and "Conversion" stands
                    // in when the detail has no name.
                    labels[i] = d.optString("name", "Conversion") + " | source " + DlEngine.size(d.optLong("sourceBytes")) + " | " + inventory.get(i).getName();
                }
                // Picking a conversion opens a second sheet; only its first choice starts export,
                // and the chosen file is stored in pendingStreamRecoveryExport before the save
                // dialog opens so the activity result can find it.
                a.ui.post(() -> a.listSheet("Public MP3 conversion files", "Catalogs can repeat the same source after retries. Export includes known source, MP3 work file and journals only. Stream segment folders and published output are not copied. Bytes remain until app data is cleared or the app is uninstalled.", labels, index -> a.listSheet("Export conversion files", "A copy can contain the original video/audio and conversion journals. Select a destination you trust. No restore/import or playback guarantee.", new String[]{"Choose export destination", "Keep files"}, choice -> {
                    if (choice != 0) return;
                    a.pendingStreamRecoveryExport = inventory.get(index);
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("application/zip").putExtra("android.intent.extra.TITLE", "RABEX-mp3-work.zip");
                    try {
                        a.startActivityForResult(intent, 7788);
                    } catch (Exception ex) {
                        // If no app can take the save request, the pending export is cleared so a
                        // later result cannot act on the wrong file.
                        a.pendingStreamRecoveryExport = null;
                        RabexToast.show(a, "No export destination available; source kept", 1);
                    }
                })));
            } catch (Exception ex) {
                // Any failure while reading the inventory is shown as an info sheet with the
                // exception message.
                a.ui.post(() -> a.infoSheet("download", -16221953, "Conversion files unavailable", ex.getMessage()));
            }
        }, "mp3-retention-inventory").start();
    }

    void streamRecovery() {
        // Sizes for every ledger are read on a background thread; the sheet is posted to the UI
        // thread once all labels are built.
        new Thread(() -> {
            try {
                List<File> items = StreamRecovery.inventory(e.recoveryRoot());
                String[] labels = new String[items.size()];
                long totalContainer = 0;
                for (int i = 0; i < labels.length; i++) {
                    File ledger = items.get(i);
                    // Two sizes are reported: the retained container and the bytes that active
                    // sources still hold under the files/dl folder.
                    long container = StreamRecovery.bytes(ledger), active = StreamRecovery.activeBytes(new File(a.getFilesDir(), "dl"), ledger);
                    totalContainer += container;
                    String phase = StreamRecovery.detail(ledger).optString("phase");
                    // The phase decides the suffix: restored means metadata only, complete means a
                    // full kept copy, and any other phase is marked incomplete with export
                    // disabled.
                    labels[i] = ledger.getName() + " | container " + DlEngine.size(container) + " | active sources " + DlEngine.size(active) + " | " + phase + (phase.equals("restored") ? " (metadata only; payload restored)" : phase.equals("complete") ? " (complete retained copy)" : " (incomplete; export disabled)");
                }
                // The running total is copied into a variable that is not reassigned so the posted
                // lambda can capture it.
                long total = totalContainer;
                a.ui.post(() -> a.listSheet("Retained stream recovery", DlEngine.size(total) + " in retained containers (includes ledgers). Active-source bytes shown separately; totals may repeat shared sources. No automatic expiry; open a kept copy to delete it. Export makes a copy. Restore never overwrites active data; older/removed rows may be export-only.", labels, index -> recoveryActions(items.get(index))));
            } catch (Exception ex) {
                a.ui.post(() -> a.infoSheet("download", -16221953, "Recovery unavailable", ex.getMessage()));
            }
        }, "recovery-inventory").start();
    };

    /* ── Action sheet for a stream recovery ledger. ── */
    void recoveryActions(File ledger) {
        // A ledger with job -1 and the preview-retain action belongs to preview recovery and is
        // handed to VdPreviewRecoveryUi; a ledger that cannot be read shows an error and takes no
        // action.
        try {
            JSONObject info = StreamRecovery.detail(ledger);
            if (info.optLong("job") == -1 && info.optString("action").equals("preview-retain")) {
                new VdPreviewRecoveryUi(this).retained(ledger);
                return;
            }
        } catch (Exception e) {
            a.infoSheet("download", 0xFF0878FF, "Recovery unavailable", "Invalid recovery ledger; no action taken");
            return;
        }
        // Choice positions matter: 0 exports, 1 restores, 2 finishes the interrupted retention, 3
        // deletes.
        a.listSheet("Stream recovery", "Retained working bytes stay in app storage. Export copies them; restoring requires an idle matching queue row.", new String[] {"Export recovery copy", "Restore working bytes (current idle row only)", "Finish interrupted retention and queue action", "Delete this kept copy (free storage)"}, choice -> {
            // Delete goes through Dl450Zero.askDelete, which gets this DlUi and the ledger.
            if (choice == 3) { Dl450Zero.askDelete(this, ledger); return; }
            // Export stores the ledger as the pending export before starting the save dialog; if
            // no app can take it, only a toast appears.
            if (choice == 0) { a.pendingStreamRecoveryExport = ledger; Intent save = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("application/zip").putExtra("android.intent.extra.TITLE", "RABEX-stream-recovery.zip"); try { a.startActivityForResult(save, 7788); } catch (Exception ex) { RabexToast.show(a, "No export destination available; bytes kept", 1); } return; }
            // Restore and reconcile run on a background thread because they touch stored bytes;
            // their result message is shown on the UI thread afterwards.
            new Thread(() -> { final String msg = choice == 1 ? this.e.restoreRecovery(ledger) : this.e.reconcileRecovery(ledger); a.ui.post(() -> a.infoSheet("download", 0xFF0878FF, "Stream recovery", msg)); }, "recovery-action").start();
        });
    }

    /* ── Download hub page. ── */
    void hub(FrameLayout body) {
        // Captured by every closure below; comparing it with hubGeneration is how a page that has
        // been replaced or detached recognises it is stale.
        final int generation = ++hubGeneration;
        /* ── Signature of the last build; a rebuild happens only when it changes. ── */
        final String[] lastKey = new String[1];
        /* ── True while an engine-triggered refresh is already scheduled. ── */
        final boolean[] refreshQueued = new boolean[1];
        // Shared hub state from any earlier page is reset so the new page starts with no
        // selection, no cards and no move history.
        sel.clear();
        liveRows.clear();
        visualStates.clear();
        hubCards.clear();
        moveFrom.clear();
        hubDragging = false;
        hubLastScroll = 0;
        hubFirstBuild = true;
        // Layout is a header on top, a scrolling card list that takes the remaining height through
        // weight 1, and a bottom action bar.
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        body.addView(root, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout top = new LinearLayout(a);
        top.setOrientation(LinearLayout.VERTICAL);
        root.addView(top);
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        content.setPadding(a.dp(8), a.dp(4), a.dp(8), a.dp(8));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bottom = new LinearLayout(a);
        bottom.setPadding(a.dp(4), a.dp(4), a.dp(4), a.dp(4));
        bottom.setBackground(a.round(a.dark() ? 0xFF1B2A3B : 0xF5FFFFFF, 20));
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(bottom);
        /* Any manual scroll pauses rebuilds for a brief settle period. */
        scroll.setOnScrollChangeListener((v, sx, sy, ox, oy) -> hubLastScroll = SystemClock.uptimeMillis());
        // Held in an array so the runnable can hand itself to build as the refresh that cards and
        // chips call back.
        final Runnable[] httpRefresh = new Runnable[1];
        httpRefresh[0] = () -> {
            // A refresh from an older page does nothing.
            if (generation != hubGeneration) return;
            // Selected ids whose item is gone or no longer matches the filter are dropped first,
            // so the header count and the key agree.
            sel.removeIf(downloadId -> { DlCore.Item item = e.get(downloadId); return item == null || !match(item); });
            // The key covers the filter, the selection and each matching id with its status and
            // whether its downloaded part plays (the card's play tile), but not byte counts, so
            // progress alone never rebuilds the list. The selection is pruned first so the key
            // reflects it.
            String key = filter + sel.toString();
            // For example filter "All", no selection, item 5 running and item 6 done with a
            // playable prefix gives "All[]:5/1:6/3/play".
            for (DlCore.Item item2 : e.all())
                if (match(item2)) {
                    long[] prefix = Dl450.PREFIX.get(item2.id);
                    key += ":" + item2.id + "/" + item2.status + (prefix != null && prefix[1] == 1L ? "/play" : "");
                }
            // An unchanged key only refreshes the live labels; a changed key rebuilds.
            if (!key.equals(lastKey[0])) {
                /* While the user scrolls, only live labels update; the rebuild waits. */
                if (body.isAttachedToWindow() && body.isShown() && (hubDragging || SystemClock.uptimeMillis() - hubLastScroll < 350)) { updateLive(); return; }
                // Card tops are captured before build throws the old cards away, so the animation
                // has a starting point.
                moveFrom.clear();
                for (Map.Entry<Long, View> row : hubCards.entrySet())
                    moveFrom.put(row.getKey(), row.getValue().getTop());
                lastKey[0] = key;
                build(top, content, bottom, httpRefresh[0]);
                // The slide animation is skipped on the first build, when motion is off or paused,
                // while the lock screen shows, or when the page is hidden.
                if (!hubFirstBuild && RabexMotion.enabled(a) && !a.motionPaused && !a.lockShowing && body.isShown()) {
                    // The scroll position is saved before the rebuild and put back after layout,
                    // so the list does not jump.
                    final int savedY = scroll.getScrollY();
                    content.post(() -> {
                        // The check runs again after layout because the user may have touched the
                        // list or left the page in between.
                        if (generation != hubGeneration || !body.isShown() || hubDragging || SystemClock.uptimeMillis() - hubLastScroll < 350) return;
                        scroll.scrollTo(0, savedY);
                        for (Map.Entry<Long, View> row : hubCards.entrySet()) {
                            Integer from = moveFrom.get(row.getKey());
                            View card = row.getValue();
                            // A card starts offset by its old top minus its new top and slides to
                            // zero over 280 ms; for example a card that moved from 300 to 120
                            // starts 180 px lower and rises into place.
                            if (from != null && from != card.getTop()) {
                                card.animate().cancel();
                                card.setTranslationY(from - card.getTop());
                                card.animate().translationY(0).setDuration(280).setInterpolator(new DecelerateInterpolator()).start();
                            }
                        }
                    });
                }
                hubFirstBuild = false;
            } else updateLive();
        };
        hubRefresh = httpRefresh[0];
        // Returns false so the scroll view still handles the touch. After the finger lifts, a
        // refresh is posted 400 ms later, past the 350 ms settle window, so a rebuild deferred
        // during the drag is not lost.
        scroll.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) hubDragging = true;
            else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                hubDragging = false; hubLastScroll = SystemClock.uptimeMillis();
                a.ui.postDelayed(() -> { if (generation == hubGeneration && body.isShown()) httpRefresh[0].run(); }, 400);
            }
            return false;
        });
        /* Byte and status labels of running rows update on a timer without rebuilding the list. */
        final Runnable liveTick = new Runnable() {
            @Override
            public void run() {
                // A stale or hidden page stops ticking here; since it returns before reposting,
                // the timer ends itself.
                if (generation != hubGeneration || !body.isAttachedToWindow() || !body.isShown()) return;
                // While Perf445.quiet reports true, the labels are left as they are for this tick
                // but the timer keeps running.
                if (!Perf445.quiet(hubDragging, hubLastScroll))
                    for (LiveRow row : liveRows.values())
                        if (row.item.status == 1 && row.item.stop == 0) {
                            Perf445.text(row.status, UiText.t(status(row.item)));
                            // Percent is capped at 100; for example 50 of 200 bytes shows "25%",
                            // and an unknown total shows nothing.
                            Perf445.text(row.percent, row.item.total > 0
                                    ? (int) Math.min(100, row.item.done.get() * 100 / row.item.total) + "%" : "");
                        }
                // Reposts itself at the interval Perf445.byteMs returns for 100, until detach
                // removes it or the generation check stops it.
                a.ui.postDelayed(this, Perf445.byteMs(100));
            }
        };
        /* Engine changes are coalesced into at most one pending refresh. */
        final Runnable liveRefresh = () -> {
            // The flag is cleared before running, so an engine change that arrives during the
            // refresh can queue the next one.
            refreshQueued[0] = false;
            if (generation == hubGeneration && body.isAttachedToWindow() && body.isShown()) httpRefresh[0].run();
        };
        // The live timer and the engine listener exist only while the page is attached, so a
        // hidden hub costs no updates.
        body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                /* A replaced page must not attach a second timer. */
                if (generation != hubGeneration) return;
                a.badges().opened("Downloads"); a.ui.post(liveTick); Leak453r7.dlOwner(a);
                e.setListener(() -> {
                    // Engine changes within 400 ms collapse into a single refresh; later changes
                    // are dropped while one is pending.
                    if (generation != hubGeneration || !body.isAttachedToWindow() || !body.isShown() || refreshQueued[0]) return;
                    refreshQueued[0] = true;
                    a.ui.postDelayed(liveRefresh, 400);
                });
            }
            @Override public void onViewDetachedFromWindow(View v) {
                // Callbacks are removed before the generation check so that even a stale page
                // leaves no timer behind.
                a.ui.removeCallbacks(liveTick); a.ui.removeCallbacks(liveRefresh); refreshQueued[0] = false;
                if (generation != hubGeneration) return;
                /* Release references so the next hub page starts clean. */
                hubGeneration++;
                hubCards.clear(); moveFrom.clear(); hubRefresh = null;
                e.setListener(null); sel.clear(); liveRows.clear(); visualStates.clear();
            }
        });
        // The first refresh always builds, because the saved key starts as null.
        httpRefresh[0].run();
    }

    void showActions() {
        // The hub refresh runs after any overflow action, whether the menu opened from the hub or
        // elsewhere.
        overflow(this::refreshVisibleHub);
    }

    /* Rebuilds the current hub page, if one is shown. */
    void refreshVisibleHub() { if (hubRefresh != null) hubRefresh.run(); }

    /* Running rows first, finished rows last. */
    int orderRank(DlCore.Item item) { return item.status == 1 && item.stop == 0 ? 0 : item.status == 3 ? 2 : 1; }

    List<DlCore.Item> orderedItems() {
        // Collections.sort is stable, so items of equal rank keep the engine's own order.
        List<DlCore.Item> ordered = new ArrayList<>(e.all());
        Collections.sort(ordered, (first, second) -> Integer.compare(orderRank(first), orderRank(second)));
        return ordered;
    }

    /* Rows awaiting undo of a removal are hidden. */
    boolean match(DlCore.Item item) {
        // Rows with a pending undo are hidden under every filter, and rows waiting to finish a
        // clear show under every filter.
        if (a.dlUndo437().isPending(item.id)) return false;
        if (item.streamAction.equals("clear")) return true;
        switch (filter) {
            case "Active": return item.status == 1 || item.status == 5;
            case "Paused": return item.status == 2;
            case "Queued": return item.status == 0;
            case "Done": return item.status == 3;
            case "Failed": return item.status == 4;
            // Covers "All" and any unknown filter value; status 6 rows are left out of it.
            default: return item.status != 6;
        }
    }

    /* Rebuilds the header, the rows and the bottom bar. */
    void build(LinearLayout top, LinearLayout content, LinearLayout bottom, Runnable refresh) {
        // Running card animations are cancelled before the views are dropped, so none keeps
        // animating a detached card.
        for (View card : hubCards.values()) card.animate().cancel();
        hubCards.clear(); top.removeAllViews(); content.removeAllViews(); bottom.removeAllViews(); liveRows.clear(); totalSpeed = null;
        /* With a selection, the header shows bulk actions; otherwise the filter chips. */
        if (!sel.isEmpty()) {
            // With a selection the header shows the count and the bulk action chips in place of
            // the filters.
            TextView n = a.tv(sel.size() + UiText.t(" selected"), 14, a.cText());
            n.setTypeface(Typeface.DEFAULT_BOLD); top.addView(n);
            n.setPadding(a.dp(20), a.dp(8), 0, a.dp(8));
            top.addView(Two452r5.chips(a, teal(), v -> {
                // The action comes from the tapped chip's tag, and the ids are copied first so
                // actions that clear sel still see every selected id.
                String action = String.valueOf(v.getTag()); List<Long> ids = new ArrayList<>(sel);
                if (action.equals("Pause")) { for (long id : ids) e.pause(id); }
                else if (action.equals("Resume")) { bulkResume(ids, false, refresh); }
                else if (action.equals("Priority")) { a.ab().setItems(UiText.t(PRIO), (d, p) -> { for (long id : ids) e.setPriority(id, p); refresh.run(); }).show(); return; }
                else if (action.equals("Remove")) { StringBuilder lines = new StringBuilder();
                    // Each line states what removing that item discards; finished items without a
                    // stream plan also name the final file that the delete choice would remove.
                    for (long id : ids) { DlCore.Item item = e.get(id); if (item != null) lines.append("\n").append(item.name).append(" - ").append(DownloadDiscard.discardText(a, item, false)); if (item != null && item.status == 3 && item.streamPlan.isEmpty()) lines.append(UiText.t(" Delete-files choice also discards ")).append(DownloadDiscard.finalFile(a, item).text()).append('.'); }
                    // The first choice removes from the list only, the second deletes files as
                    // well; both clear the selection and refresh afterwards.
                    itemDialog(UiText.t("Remove ") + ids.size() + UiText.t(" items?"), UiText.t("Exact discard review:") + lines + UiText.t("\nStream working bytes are retained. List-only still discards normal partial/resume bytes shown above."), Arrays.asList("Remove from list (stream work retained)", "Remove/delete normal files (stream bytes retained)"), Arrays.asList((Runnable) () -> { for (long id : ids) e.remove(id, false); sel.clear(); refresh.run(); }, (Runnable) () -> { for (long id : ids) e.remove(id, true); sel.clear(); refresh.run(); }), false);
                    return; }
                else sel.clear(); refresh.run(); }));
        } else {
            HorizontalScrollView fs = new HorizontalScrollView(a);
            fs.setHorizontalScrollBarEnabled(false);
            LinearLayout ft = new LinearLayout(a);
            ft.setPadding(a.dp(14), a.dp(2), a.dp(14), a.dp(6));
            fs.addView(ft);
            String[] names = new String[]{"All", "Active", "Paused", "Queued", "Done", "Failed"};
            int[] totals = new int[names.length];
            /* Counts per filter reuse match() by switching the filter temporarily. */
            String saved = filter;
            for (DlCore.Item item : e.all())
                for (int i = 0; i < names.length; i++) {
                    filter = names[i];
                    if (match(item)) totals[i]++;
                }
            filter = saved;
            int enabledChip = teal();
            for (int i = 0; i < names.length; i++) {
                String f = names[i];
                int count = totals[i];
                boolean sl = f.equals(filter);
                /* Empty filters are hidden unless selected or "All". */
                if (count == 0 && !sl && i != 0) continue;
                // The label carries its count, for example "Done  4"; a zero count is shown
                // without the number.
                TextView t = a.tv(UiText.t(f) + (count > 0 ? "  " + count : ""), 13, sl ? enabledChip : a.cText());
                t.setTag("rabexKeepInk"); t.setGravity(Gravity.CENTER);
                t.setMinHeight(a.dp(32)); t.setPadding(a.dp(12), 0, a.dp(12), 0);
                GradientDrawable chip = new GradientDrawable(); chip.setCornerRadius(a.dp(16));
                boolean dark = a.dark(); chip.setColor(sl ? FeatureTheme.withAlpha(enabledChip, dark ? 0x40 : 0x1F) : (dark ? 0x14FFFFFF : 0x0A000000)); chip.setStroke(Math.max(1, a.dp(sl ? 1.5f : 1)), sl ? enabledChip : (a.dark() ? 0x33FFFFFF : 0x22000000)); t.setBackground(chip);
                if (sl) t.setTypeface(Typeface.DEFAULT_BOLD);
                t.setSelected(sl);
                t.setContentDescription(UiText.t(f) + ", " + count + (sl ? UiText.t(", selected") : ""));
                RabexMotion.press(t);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.rightMargin = a.dp(6);
                t.setOnClickListener(v2 -> { filter = f; refresh.run(); }); ft.addView(t, lp);
            }
            top.addView(fs);
            // The bar appears only when the engine reports resumable downloads, and Resume all
            // goes through bulkResume with no id filter.
            if (e.resumable() > 0) {
                LinearLayout bar = new LinearLayout(a);
                bar.setGravity(Gravity.CENTER_VERTICAL);
                bar.setPadding(a.dp(20), a.dp(8), a.dp(14), a.dp(8));
                bar.setBackgroundColor(a.dark() ? 0xFF22303D : 0xFFEAF0FF);
                bar.addView(a.tv(e.resumable() + UiText.t(e.resumable() == 1 ? " download" : " downloads") + UiText.t(" paused when Rabex Browser closed"), 13.5f, a.cText()), new LinearLayout.LayoutParams(0, -2, 1));
                TextView ra = a.tv("Resume all", 13.5f, teal()); ra.setTypeface(Typeface.DEFAULT_BOLD);
                ra.setOnClickListener(v -> { bulkResume(null, false, refresh); refresh.run(); });
                bar.addView(ra); top.addView(bar);
            }
        }
        int visible = 0;
        // Rows are added in rank order and only when they match. visualStates remembers each
        // status, so a row whose status changed since the last build fades in from 55% opacity.
        for (DlCore.Item item : orderedItems()) {
            if (!match(item)) continue; visible++;
            View row = row(item, refresh);
            hubCards.put(item.id, row);
            Integer previous = visualStates.put(item.id, item.status); content.addView(row);
            if (previous != null && previous != item.status && RabexMotion.enabled(a)) { row.setAlpha(0.55f); row.animate().alpha(1f).setDuration(220).start(); }
        }
        // Earlier downloads are listed only under "All" or "Done"; the row opens the saved files
        // (the hub's Files page).
        int legacy = a.arr("downloads").length();
        if (legacy > 0 && (filter.equals("All") || filter.equals("Done"))) {
            TextView old = a.tv(UiText.t("Earlier downloads (") + legacy + ")", 13.5f, teal());
            old.setPadding(a.dp(20), a.dp(14), a.dp(20), a.dp(14));
            old.setOnClickListener(v -> a.showHub(1));
            content.addView(old);
        }
        // The empty-state message shows only when there are neither matching rows nor a shown
        // earlier-downloads link.
        if (visible == 0 && (legacy == 0 || !(filter.equals("All") || filter.equals("Done")))) {
            content.addView(a.empty(filter.equals("All") ? UiText.t("Download list is empty") : UiText.t("Nothing in ") + UiText.t(filter)));
            if (filter.equals("All")) {
// Only the empty "All" list offers the Video Downloader shortcut.
TextView v = a.tv("Open Video Downloader", 13.5f, teal());
v.setTag("rabexKeepInk");
v.setTypeface(Typeface.DEFAULT_BOLD);
v.setGravity(Gravity.CENTER);
v.setMinHeight(a.dp(40));
v.setPadding(a.dp(18), 0, a.dp(18), 0);
    GradientDrawable action = new GradientDrawable();
    action.setCornerRadius(a.dp(20));
    action.setColor(FeatureTheme.withAlpha(teal(), a.dark() ? 0x33 : 0x1A));
    v.setBackground(action);
RabexMotion.press(v);
v.setOnClickListener(x -> a.toolVideo());
LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(-2, -2); vl.gravity = Gravity.CENTER_HORIZONTAL; vl.topMargin = a.dp(12);
content.addView(v, vl);

            }
        }
        IconView plus = new IconView(a, "plus", a.cText()).stroke(1.7f);
        plus.setPadding(a.dp(10), a.dp(10), a.dp(10), a.dp(10));
        bottom.addView(plus, new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
        TextView pg = a.tv("Batch", 14, a.cText()); pg.setPadding(a.dp(14), a.dp(8), a.dp(14), a.dp(8)); bottom.addView(pg);
        TextView grab = a.tv("Grab from page", 14, a.cText()); grab.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8)); bottom.addView(grab);
        /* ── Flexible spacer. ── */
        bottom.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        IconView more = new IconView(a, "dots", a.cText()).stroke(1.7f); more.setPadding(a.dp(9), a.dp(9), a.dp(9), a.dp(9));
        more.setContentDescription(UiText.t("More download actions")); RabexMotion.press(more);
        // The add dialog prefills a clipboard text starting with "http". Next accepts only input
        // starting with "http" and opens the new-download sheet with the mobile user agent and the
        // current tab's URL as referer.
        plus.setOnClickListener(v -> {
            EditText inp = new EditText(a); inp.setHint(UiText.t("https://...")); inp.setTextColor(a.cText());
            /* Prefill with a link from the clipboard, if any. */
            try { ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE); ClipData c = cb.getPrimaryClip(); if (c != null && c.getItemCount() > 0) { String s = String.valueOf(c.getItemAt(0).getText()); if (s.startsWith("http")) inp.setText(s); } } catch (Throwable ignored) {}
            a.ab().setTitle(UiText.t("Add download")).setView(inp).setPositiveButton(UiText.t("Next"), (d, w) -> {
                String u = inp.getText().toString().trim();
                if (u.startsWith("http")) newDownload(u, a.mobileUA, null, null, a.tab().url);
                else RabexToast.show(a, "Enter a valid link", Toast.LENGTH_SHORT);
            }).setNegativeButton(UiText.t("Cancel"), null).show();
        });
        // Batch starts from the clipboard because it passes null; grab scans the current page.
        pg.setOnClickListener(v -> batch(null)); grab.setOnClickListener(v -> grab());
        // Runs after build so the speed labels and live rows show current values at once instead
        // of waiting for the timer.
        updateLive();
        more.setOnClickListener(v -> { HeroMenu.tap(v); overflow(refresh); });
    };;

    void closeOverflow() {
        // The pending action is cleared before dismissing, so closing a menu this way never runs a
        // choice the user made just before.
        if (overflowPendingAction != null) overflowPendingAction[0] = null;
        if (overflowDialog != null) overflowDialog.closeNow();
        // Fields are set to null before dismiss, so any callback that runs during dismissal sees
        // no open menu.
        Dialog d = sheet437;
        sheet437 = null;
        if (d != null) {
            try { d.dismiss(); } catch (Throwable ignored) {}
        }
        PopupWindow p = menu437;
        menu437 = null;
        if (p != null) {
            try { p.dismiss(); } catch (Throwable ignored) {}
        }
    }

    void overflowPick437(int index, Runnable after) {
        // Each index runs its action; after then runs for every index, even when the action only
        // opens another screen.
        if (index == 0) e.pauseAll();
        else if (index == 1) bulkResume(null, false, after);
        else if (index == 2) bulkResume(null, true, after);
        else if (index == 3) e.clearCompleted();
        else if (index == 4) settings();
        else if (index == 5) a.tl().storage();
        else if (index == 6) a.tl().automation();
        else if (index == 7) a.tl().network();
        else if (index == 8) a.tl().search();
        else if (index == 10) recovery();
        else a.openDownloadsApp();
        after.run();
    }

    boolean overflowDrop437(Runnable after) {
        // The anchor is the last tapped view, or else the menu button inside the hub dialog;
        // without an anchor the caller falls back to the full sheet.
        View anchor = HeroMenu.tapped();
        if (anchor == null && a.hubDlg != null && a.hubDlg.isShowing()
                && a.hubDlg.getWindow() != null)
            anchor = HeroMenu.menuButton(a.hubDlg.getWindow().getDecorView());
        if (anchor == null) return false;
        Runnable[] actions = new Runnable[OVERFLOW_LABELS437.length];
        for (int i = 0; i < actions.length; i++) {
            final int pick = i;
            // Each action checks again that motion is not paused and the activity is alive, since
            // it may run after the popup closes.
            actions[i] = () -> { if (!a.motionPaused && !a.isFinishing() && !a.isDestroyed()) overflowPick437(pick, after); };
        }
        closeOverflow();
        PopupWindow p = HeroMenu.open(a, anchor, 7,
                OVERFLOW_LABELS437, actions, OVERFLOW_ICONS437, null, -1);
        // A null popup means HeroMenu could not open it, and overflow builds its own sheet
        // instead.
        if (p == null) return false;
        menu437 = p;
        return true;
    }

    void overflow(Runnable after) {
        // Nothing opens while motion is paused or while an overflow dialog already shows.
        if (a.motionPaused) return;
        if (overflowDialog != null && overflowDialog.isShowing()) return;
        if (overflowDrop437(after)) return;
        RabexMenuDialog d = new RabexMenuDialog(a);
        Runnable[] pending = new Runnable[]{null};
        // These fields mark this dialog as current; its dismiss listener runs the chosen action
        // only while both are still these objects.
        overflowDialog = d; overflowPendingAction = pending;
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(CardMotion.scrimColor());
        // A tap on the scrim closes the sheet without choosing; the sheet itself is clickable so
        // taps inside it do not reach the scrim.
        root.setOnClickListener(v -> { if (!d.closing) d.dismiss(); });
        LinearLayout sheet = new LinearLayout(a);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(12));
        sheet.setBackground(FeatureTheme.popupPlain(a, 7));
        sheet.setClickable(true);
        View grip = new View(a);
        grip.setBackground(a.round(a.dark() ? -12361606 : -3942682, 2));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(a.dp(32), a.dp(4)); gp.gravity = Gravity.CENTER; gp.bottomMargin = a.dp(8);
        sheet.addView(grip, gp);
        TextView head = a.tv("Download actions", 15, a.cText()); head.setTypeface(Typeface.DEFAULT_BOLD); head.setPadding(a.dp(8),0,a.dp(8),a.dp(8));
        sheet.addView(head);
        ScrollView scroll = new ScrollView(a); scroll.setFillViewport(false);
        LinearLayout list = new LinearLayout(a); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list);
        for (int i = 0; i < OVERFLOW_LABELS437.length; i++) {
            final int pick = i;
            LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(a.dp(48)); row.setPadding(a.dp(8),a.dp(6),a.dp(8),a.dp(6));
            IconView ic = new IconView(a, OVERFLOW_ICONS437[i], FeatureTheme.accent(a, 7)).stroke(1.7f); ic.setPadding(a.dp(7),a.dp(7),a.dp(7),a.dp(7));
            ic.setBackground(a.round(a.dark()?-14665907:-1379073,10)); row.addView(ic,new LinearLayout.LayoutParams(a.dp(32),a.dp(32)));
            TextView label = a.tv(OVERFLOW_LABELS437[i],13.5f,a.cText()); label.setPadding(a.dp(12),0,0,0); row.addView(label,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            // A row stores its choice and dismisses; the choice runs from the dismiss listener,
            // after the dialog is gone.
            row.setBackground(a.round(a.dark()?1612460100:1627389951,12));a.rip(row);RabexMotion.press(row); row.setOnClickListener(v -> { if(d.closing)return; pending[0]=()->overflowPick437(pick,after);d.dismiss(); }); list.addView(row);
        }
        // The ceiling is 48 dp per row, scaled by the font scale but never below 1, plus 76 dp;
        // for example 11 rows at scale 1 give 604 dp.
        int maxSheet=a.dp(OVERFLOW_LABELS437.length*48*Math.max(1f,a.getResources().getConfiguration().fontScale)+76);
        sheet.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // Height is the ceiling or the screen height minus 96 dp, whichever is smaller, and never
        // below 1 px.
        FrameLayout.LayoutParams panelLp=new FrameLayout.LayoutParams(-1,Math.min(maxSheet,Math.max(1,a.getResources().getDisplayMetrics().heightPixels-a.dp(96))),Gravity.BOTTOM);panelLp.setMargins(a.dp(12),a.dp(12),a.dp(12),a.dp(12));
        // On every root relayout the height is recomputed from the root's own size minus 24 dp;
        // layout params are replaced only when the value changed, which keeps this from looping.
        root.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob)->{int h=Math.min(maxSheet,Math.max(1,b-t-a.dp(24)));if(panelLp.height!=h){panelLp.height=h;sheet.setLayoutParams(panelLp);}});
        root.addView(sheet, panelLp);
        d.setContentView(root);
        d.getWindow().setWindowAnimations(0);
        // The action runs only if this dialog is still current and the activity is alive and not
        // paused; a newer dialog having taken over cancels it.
        d.setOnDismissListener(ignored -> { Runnable action = pending[0]; pending[0] = null;
            boolean current = overflowDialog == d && overflowPendingAction == pending;
            if (current) { overflowDialog = null; overflowPendingAction = null; }
            if (current && action != null && !a.motionPaused && !a.isFinishing()
                    && !a.isDestroyed()) action.run(); });
        PopupGlass.tree(sheet, a); d.show();
        // The window fills the screen so the scrim covers everything; reveal then animates the
        // sheet in.
        d.getWindow().setLayout(-1,-1); d.reveal(sheet);
    }

    void itemDialog(String title, String body, List<String> labels,
                    List<Runnable> actions, boolean pair) {
        // Closes any open menu and registers this dialog as current, using the same pending-action
        // handshake as overflow.
        if (a.motionPaused) return;
        closeOverflow();
        RabexMenuDialog d = new RabexMenuDialog(a);
        Runnable[] pending = new Runnable[]{null};
        overflowDialog = d; overflowPendingAction = pending;
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(CardMotion.scrimColor());
        root.setOnClickListener(v -> { if (!d.closing) d.dismiss(); });
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(a.dp(16), a.dp(16), a.dp(16), a.dp(12));
        panel.setBackground(FeatureTheme.popupPlain(a, 7));
        panel.setClickable(true); panel.setElevation(a.dp(8));
        TextView head = a.tv(title, 16, a.cText()); head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setMaxLines(2); head.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        head.setPadding(a.dp(4), 0, a.dp(4), a.dp(12)); panel.addView(head);
        ScrollView bodyScroll = new ScrollView(a); LinearLayout content = new LinearLayout(a); content.setOrientation(LinearLayout.VERTICAL); bodyScroll.addView(content); panel.addView(bodyScroll, new LinearLayout.LayoutParams(-1,-2));
        if (body != null) { TextView msg = a.tv(body, 14, a.cSub()); msg.setPadding(a.dp(4), 0, a.dp(4), a.dp(18)); content.addView(msg); }
        // Pair mode needs exactly two labels and two actions; the first is styled as the cancel
        // button and the second as the confirm button, side by side.
        if (pair && labels.size() == 2 && actions.size() == 2) {
            LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER);
            row.setPadding(0, a.dp(2), 0, a.dp(2));
            TextView cancel = a.sbtn(labels.get(0));
            cancel.setTextColor(FeatureTheme.accent(a, 7));
            cancel.setBackground(a.round(a.dark() ? -14665907 : -1379073, 12));
            TextView confirm = a.sbtn(labels.get(1));
            confirm.setTextColor(a.dark() ? -19285 : -5033655);
            confirm.setBackground(a.round(a.dark() ? -13620420 : -4367, 12));
            cancel.setOnClickListener(v -> { if (d.closing) return; pending[0] = actions.get(0); d.dismiss(); });
            confirm.setOnClickListener(v -> { if (d.closing) return; pending[0] = actions.get(1); d.dismiss(); });
            row.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(confirm, new LinearLayout.LayoutParams(0, -2, 1));
            ((LinearLayout.LayoutParams) confirm.getLayoutParams()).leftMargin = a.dp(10);
            content.addView(row);
        } else {
            for (int i = 0; i < labels.size(); i++) {
                final int pick = i;
                String item = labels.get(i);
                // Only these two exact labels get the warning colours.
                boolean destructive = item.equals("Cancel download") || item.equals("Remove from list (stream work retained)");
                int color = destructive ? (a.dark() ? -19285 : -5033655) : FeatureTheme.accent(a, 7);
                LinearLayout row = new LinearLayout(a);
                row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(a.dp(48));
                row.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8));
                row.setBackground(a.round(destructive ? (a.dark() ? -13620420 : -4367)
                        : (a.dark() ? -14665907 : -919554), 12));
                // When the glyph for a label is "info", the row gets no icon and the label loses
                // its left padding.
                String mapped = PopupGlass.glyph(item); boolean overflow = "info".equals(mapped);
                if (!overflow) { IconView icon = new IconView(a, mapped, color).stroke(1.7f);
                    icon.setPadding(a.dp(5), a.dp(5), a.dp(5), a.dp(5)); row.addView(icon, new LinearLayout.LayoutParams(a.dp(28), a.dp(28))); }
                TextView label = a.tv(item, 14, color); label.setPadding(overflow ? 0 : a.dp(12), 0, 0, 0);
                row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
                a.rip(row); RabexMotion.press(row);
                row.setOnClickListener(v -> { if (d.closing) return; pending[0] = actions.get(pick); d.dismiss(); });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = a.dp(6);
                content.addView(row, lp);
            }
        }
        int width = -1; FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, -2, Gravity.CENTER); lp.setMargins(a.dp(24), a.dp(24), a.dp(24), a.dp(24));
        // Body height is the root height minus 48 dp, less the panel padding and title, but at
        // least 48 dp. The content is measured at the root width minus 80 dp, at least 160 dp, and
        // the scroll gets the smaller of the room and the content height.
        root.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)-> { int h=Math.max(a.dp(72), b-t-a.dp(48)); int bodyH=Math.max(a.dp(48),h-panel.getPaddingTop()-panel.getPaddingBottom()-head.getMeasuredHeight()); content.measure(View.MeasureSpec.makeMeasureSpec(Math.max(a.dp(160),r-l-a.dp(80)),View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED)); int wanted=Math.min(bodyH,content.getMeasuredHeight()); if (bodyScroll.getLayoutParams().height!=wanted) bodyScroll.setLayoutParams(new LinearLayout.LayoutParams(-1,wanted)); });
        root.addView(panel, lp); d.setContentView(root); d.getWindow().setWindowAnimations(0);
        // Same handshake as overflow: the chosen action runs after dismissal, only if this dialog
        // is still current.
        d.setOnDismissListener(ignored -> { Runnable action = pending[0]; pending[0] = null;
            boolean current = overflowDialog == d && overflowPendingAction == pending;
            if (current) { overflowDialog = null; overflowPendingAction = null; }
            if (current && action != null && !a.motionPaused && !a.isFinishing()
                    && !a.isDestroyed()) action.run(); });
        PopupGlass.tree(panel, a); d.show(); d.getWindow().setLayout(-1, -1);
        Gloss.walk(panel); d.reveal(panel);
    }

    void cancelDialog(DlCore.Item item, Runnable after) {
        // The title depends on the case: a stream item keeps its work, a paused item deletes its
        // partial bytes, anything else is cancelled.
        itemDialog(!item.streamPlan.isEmpty() ? "Retain stream work and cancel?"
                : item.status == 2 ? "Delete partial download?" : "Cancel download?",
            item.streamPlan.isEmpty() ? UiText.t("Removed from the list. The downloaded part is deleted.")
            : DownloadDiscard.discardText(a, item, false) + UiText.t(" This action runs only after this confirmation."),
            Arrays.asList("Keep", "Confirm"), Arrays.<Runnable>asList(() -> {}, () -> {
                // An item with no publication record that is not finished is removed with its
                // files; otherwise it goes through cancel.
                if (item.publication.isEmpty() && item.status != 3) {
                    e.remove(item.id, true);
                } else {
                    e.cancel(item.id);
                }
                after.run();
            }), true);
    }

    /**
     * Undo is offered only for finished items with no stream plan, no publication record, no
     * running transfer and no pending stream action.
     */
    static boolean undoable437(DlCore.Item item) {
        return item != null && item.status == 3 && item.streamPlan.isEmpty()
                && item.publication.isEmpty() && !item.running && item.streamAction.isEmpty();
    }

    void deleteWithUndo437(DlCore.Item item, boolean file, Runnable after) {
        // Anything else is removed at once, with no undo offer.
        if (!undoable437(item)) {
            e.remove(item.id, file); after.run(); return;
        }
        long itemId = item.id;
        // The removal is recorded as pending and after runs at once, so the row hides right away
        // while the actual removal waits.
        a.dlUndo437().add(itemId, file, System.currentTimeMillis());
        after.run();
        Runnable commit = () -> {
            a.dlUndoCommit437(itemId);
            try { after.run(); } catch (Throwable ignored) {}
        };
        // The commit fires 5250 ms later, after the 5000 ms toast has gone; Undo cancels the
        // commit and refreshes only if the undo succeeds.
        a.ui.postDelayed(commit, 5250L);
        RabexToast.show(a, a.tr(file ? "File deleted" : "Removed from list"), 5000, a.tr("Undo"), () -> {
            a.ui.removeCallbacks(commit);
            if (a.dlUndo437().undo(itemId)) { try { after.run(); } catch (Throwable ignored) {} }
        });
    }

    void removeDialog(DlCore.Item item, Runnable after) {
        // Finished items offer list-only or delete, both with undo, as a list; unfinished items
        // get a Keep/Confirm pair whose confirm removes without deleting files.
        boolean complete = item.status == 3;
        String body = complete ? UiText.f("\"Remove from list only\" keeps the downloaded file. Deleting removes %s. Partly downloaded stream parts are kept.", DownloadDiscard.finalFile(a, item).text())
                : DownloadDiscard.discardText(a, item, true) + UiText.t(" This action runs only after this confirmation.");
        itemDialog(complete ? "Remove" : "Remove download?", body,
                complete ? Arrays.asList("Remove from list only", "Remove/delete normal file (stream bytes retained)") : Arrays.asList("Keep", "Confirm"),
                complete ? Arrays.<Runnable>asList(() -> deleteWithUndo437(item, false, after), () -> deleteWithUndo437(item, true, after))
                : Arrays.<Runnable>asList(() -> {}, () -> { e.remove(item.id, false); after.run(); }), !complete);
    }

    /**
     * Maps a category to a glyph; unknown categories get the file glyph.
     */
    static String icon(String category) {
        switch (category) {
            case "Video": return "play";
            case "Audio": return "music";
            case "Image": return "image";
            case "Document": return "doc";
            case "Archive": return "archive";
            case "App": return "apps";
            default: return "file";
        }
    }

    /**
     * Builds the status line shown on cards, in live rows and in details; a pending clear
     * overrides every status.
     */
    String status(DlCore.Item item) {
        if (item.streamAction.equals("clear")) return a.tr("Clear unfinished · tap Finish Clear");
        // -1 marks an unknown total; for example 30 MB of 120 MB gives 25.
        int pct = item.total > 0 ? (int) (item.done.get() * 100 / item.total) : -1;
        String size = DlEngine.size(item.done.get()) + (item.total > 0 ? " / " + DlEngine.size(item.total) : "");
        switch (item.status) {
            case 1:
                // A pending stop of 1 reads as pausing; any other non-zero stop reads as
                // cancelling.
                if (item.stop != 0) return UiText.t(item.stop == 1 ? "Pausing..." : "Cancelling...");
                String speed = DlEngine.size((long) item.speed) + "/s";
                String line = (pct >= 0 ? pct + "%  " : "") + size + "  " + speed;
                String eta = DlEngine.eta(item);
                // The ETA part is left out when DlEngine.eta returns an empty string.
                return eta.isEmpty() ? line : line + "  • " + UiText.t("ETA: ") + Dl450.eta(eta);
            // A queued item shows its block reason when one is set, otherwise "Queued" and the
            // size when known.
            case 0: return item.blocked.isEmpty()
                    ? UiText.t("Queued") + (item.total > 0 ? "  " + DlEngine.size(item.total) : "")
                    : UiText.t(item.blocked);
            // Paused items say whether they stopped on their own after a kill, and add a note when
            // range requests are not supported.
            case 2: return a.tr(item.resumedAfterKill ? "Interrupted · can resume" : "Paused") + "  " + size
                    + (item.ranges ? "" : "  · " + a.tr("can't resume"))
                    + (item.note.isEmpty() ? "" : "  " + UiText.t(item.note));
            // Finished items show the saved size, the category and the completion day in the
            // device locale.
            case 3: return DlEngine.size(DlEngine.savedBytes(item)) + "  " + UiText.t(item.category) + "  "
                    + new SimpleDateFormat("d MMM", Locale.getDefault()).format(new Date(item.completedAt));
            case 4: return UiText.t(item.error.isEmpty() ? "Failed" : item.error);
            // When Fix453r7.noNet recognises the error, only the error shows; otherwise the retry
            // count comes first.
            case 5: return Fix453r7.noNet(item.error) ? UiText.t(item.error) : UiText.t("Retrying (") + item.retries + "): " + UiText.t(item.error);
            default: return "";
        }
    }

    /** Only finished, non-private videos and images with a saved URI qualify for thumbnails. */
    static boolean thumbable(DlCore.Item item) {
        // Private items and items without a final URI never get a thumbnail, only finished videos
        // and images.
        return item != null && item.status == 3 && !item.priv && item.finalUri != null
                && !item.finalUri.isEmpty() && ("Video".equals(item.category) || "Image".equals(item.category));
    }

    void bindThumb(DlCore.Item item, FrameLayout frameLayout) {
        // Both the cache and the worker are created on first use and then shared by every
        // instance.
        if (thumbs == null) thumbs = Perf445.thumbCache();
        if (thumbWorker == null) thumbWorker = Executors.newSingleThreadExecutor();
        // The tag identifies which item the layout currently shows, so stale loads are dropped.
        String tag = item.id + "|" + item.finalUri;
        frameLayout.setTag(tag);
        Bitmap cached = thumbs.get(tag);
        // A cached bitmap is shown directly, without going to the worker.
        if (cached != null) { showThumb(frameLayout, cached); return; }
        boolean video = "Video".equals(item.category);
        Uri uri = Uri.parse(item.finalUri);
        WeakReference<FrameLayout> layout = new WeakReference<>(frameLayout);
        thumbWorker.execute(() -> {
            Bitmap bitmap = null;
            try {
                if (!video) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the image size; no pixels are decoded yet.
                    options.inJustDecodeBounds = true;
                    try (InputStream stream = a.getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(stream, null, options);
                    }
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        options.inSampleSize = 1;
                        // Halves until both sides fit 256 px; for example 3000x2000 needs a sample
                        // size of 16, giving about 187x125.
                        while (options.outWidth / options.inSampleSize > 256
                                || options.outHeight / options.inSampleSize > 256) {
                            options.inSampleSize *= 2;
                        }
                        options.inJustDecodeBounds = false;
                        try (InputStream stream = a.getContentResolver().openInputStream(uri)) {
                            bitmap = BitmapFactory.decodeStream(stream, null, options);
                        }
                    }
                } else {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        // A file URI is opened by path; any other scheme goes through the content
                        // resolver.
                        if ("file".equals(uri.getScheme()))
                            retriever.setDataSource(uri.getPath());
                        else retriever.setDataSource(a, uri);
                        // On Android 8.1 and later the frame is scaled to fit 128x128 by the
                        // retriever; older versions take the full frame at time 0, and the step
                        // below shrinks it.
                        if (Build.VERSION.SDK_INT >= 27)
                            bitmap = retriever.getScaledFrameAtTime(0, 2, 128, 128);
                        else bitmap = retriever.getFrameAtTime(0, 2);
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception ignored) { }
                    }
                }
                // Anything larger than 128 px is scaled by 128 over its longer side; for example
                // 256x200 becomes 128x100.
                if (bitmap != null && (bitmap.getWidth() > 128 || bitmap.getHeight() > 128)) {
                    float scale = 128f / Math.max(bitmap.getWidth(), bitmap.getHeight());
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                            Math.max(1, Math.round(bitmap.getWidth() * scale)),
                            Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                    // The source bitmap is recycled only when createScaledBitmap returned a new
                    // object.
                    if (scaled != bitmap) bitmap.recycle();
                    bitmap = scaled;
                }
            } catch (Exception | OutOfMemoryError ignored) { }
            if (bitmap == null) return;
            Bitmap result = bitmap;
            a.ui.post(() -> {
                // The cache write happens on the UI thread; the frame is drawn only if it still
                // carries the same tag and is still attached.
                thumbs.put(tag, result);
                FrameLayout target = layout.get();
                if (target != null && tag.equals(target.getTag()) && target.isAttachedToWindow())
                    showThumb(target, result);
            });
        });
    }

    /**
     * Replaces whatever the frame held with a rounded, center-cropped image that screen readers
     * skip.
     */
    void showThumb(FrameLayout frameLayout, Bitmap bitmap) {
        ImageView imageView = new ImageView(a);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);
        imageView.setClipToOutline(true);
        imageView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), a.dp(10));
            }
        });
        imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frameLayout.removeAllViews();
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
    }

    View row(DlCore.Item item, Runnable runnable) {
        // Card452 builds the card and its handlers from this DlUi and the refresh runnable.
        return Card452.row(this, item, runnable);
    }

    private void playDownload(DlCore.Item item, View view) {
        RabexHaptics.tick(view);
        // Boolean.TRUE.equals treats a null answer as not playable.
        if (!Boolean.TRUE.equals(DlPrefix.prefixPlayableV2(item))) {
            RabexToast.show(a, "Not enough downloaded to play yet", Toast.LENGTH_LONG);
            return;
        }
        String streamUri = DlLivePlay.uri(item);
        if (streamUri == null) return;
        // A private item hides its name in the player and flags the source as private.
        Intent intent = PlayerGate447.mark(new Intent(a, PlayerActivity.class))
                .putExtra("uris", new String[]{streamUri})
                .putExtra("names", new String[]{item.priv ? "Private file" : item.name})
                .putExtra("index", 0).putExtra("playOrigin", "direct")
                .putExtra("privateSource", item.priv);
        a.startActivity(intent);
    }

    private void openMenu(DlCore.Item item, Runnable runnable, View view) {
        HeroMenu.tap(view);
        menu(item, runnable);
    }

    private void checkPhoneState(View view) {
        // Without the phone-state permission the network-type prompt shows; with it the NR prompt
        // does.
        if (a.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            networkTypeAccess();
        else nsaAccess();
    }

    private void primaryAction(DlCore.Item item, Runnable runnable, View view) {
        // Finishing a clear runs on a background thread; the result sheet and the refresh follow
        // on the UI thread.
        if (item.streamAction.equals("clear")) {
            new Thread(() -> {
                String message = e.finishClear(item.id);
                a.ui.post(() -> {
                    a.infoSheet("download", 0xFF0878FF, "Clear recovery", message);
                    runnable.run();
                });
            }, "clear-recovery").start();
            return;
        }
        if (item.status == 3) {
            open(item);
            return;
        }
        // A running item with a stop already requested ignores further taps until the stop
        // completes.
        if (item.stop != 0 && item.running) return;
        // Paused and failed items go through resumeChoice; any other unfinished status pauses.
        if (item.status == 2 || item.status == 4) resumeChoice(item, runnable);
        else e.pause(item.id);
        runnable.run();
    }

    private void secondaryAction(DlCore.Item item, Runnable runnable, View view) {
        // A finished private item opens the private area, and a public one the Downloads app; an
        // unfinished item asks to cancel.
        if (item.status == 3) {
            if (item.priv) a.enterPrivate();
            else a.openDownloadsApp();
        } else cancelDialog(item, runnable);
    }

    private void rowClick(DlCore.Item item, TextView textView, Runnable runnable, View rowView) {
        // A row waiting to finish a clear forwards the tap to the given view.
        if (item.streamAction.equals("clear")) textView.performClick();
        else if (!sel.isEmpty()) {
            // With a selection, a tap toggles this id: remove returns false when it was absent,
            // and then it is added.
            if (!sel.remove(item.id)) sel.add(item.id);
            runnable.run();
        } else if (item.status == 3) {
            open(item);
            runnable.run();
        }
    }

    private boolean longPress(DlCore.Item item, Runnable runnable, View view) {
        // A long press always adds the item to the selection and consumes the event.
        RabexHaptics.tick(view);
        sel.add(item.id);
        runnable.run();
        return true;
    }

    /**
     * Builds a bold, single-line, centered label at least 36 dp tall that ellipsizes at the end;
     * the color comes from the caller.
     */
    TextView cardButton(String label, int color, int inset) {
        TextView textView = a.tv(label, 12, color);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setGravity(Gravity.CENTER);
        textView.setMinHeight(a.dp(36));
        textView.setPadding(a.dp(3), a.dp(6), a.dp(3), a.dp(6));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setIncludeFontPadding(false);
        textView.setBackground(null);
        RabexMotion.press(textView);
        return textView;
    }

    /**
     * A null id list means every item; failedOnly limits it to status 4, otherwise paused and
     * failed items are both taken.
     */
    void bulkResume(List<Long> ids, boolean failedOnly, Runnable refresh) {
        ArrayList<DlCore.Item> restart = new ArrayList<>();
        for (DlCore.Item item : e.all()) {
            if (ids != null && !ids.contains(item.id)) continue;
            if (failedOnly ? item.status != 4 : item.status != 2 && item.status != 4) continue;
            // An item needs confirmation when restart is required, or when it has bytes but no
            // range support and neither a hash step nor a ready conversion source is pending; the
            // rest resume or retry directly.
            if (item.restartRequired || (!item.hashPending && !item.conversionSourceReady && item.done.get() > 0 && !item.ranges))
                restart.add(item);
            else if (item.status == 4) e.retry(item.id);
            else e.resume(item.id);
        }
        // With no item needing confirmation the method ends silently, without a dialog.
        if (restart.isEmpty()) return;
        String[] names = new String[restart.size()];
        for (int index = 0; index < names.length; index++)
            names[index] = restart.get(index).priv ? "Private download" : restart.get(index).name;
        RabexFooter.builder(a, a.dark() ? R.style.UcDlgD : R.style.UcDlgL)
                .setTitle(restart.size() + UiText.t(" downloads need restart confirmation"))
                .setItems(UiText.t(names), (dialog, index) -> resumeChoice(restart.get(index), refresh))
                .setNegativeButton(UiText.t("Keep paused"), null)
                .show();
    }

    void resumeChoice(DlCore.Item item, Runnable runnable) {
        if (item.running) return;
        // Because && binds tighter than ||, this reads as (no hash step pending and no conversion
        // source ready) or restart required.
        if (!item.hashPending && !item.conversionSourceReady || item.restartRequired) {
            // Stream items that need a restart or have a pending stream action get the recovery
            // restart offer; keeping them paused calls pause explicitly.
            if (!item.streamPlan.isEmpty() && (item.restartRequired || !item.streamAction.isEmpty())) {
                PlainPopupCard.present(a, a.ab(), "Restart stream with recovery?",
                        "Saved segments and checkpoints stay in app-private recovery, not erased. " +
                                "Explicit restart starts a fresh active stream.")
                        .setPositiveButton(UiText.t("Restart with recovery"), (dialog, index) -> {
                            e.restartZero(item.id);
                            runnable.run();
                        })
                        .setNegativeButton(UiText.t("Keep paused"), (dialog, index) -> {
                            e.pause(item.id);
                            runnable.run();
                        })
                        .show();
            } else if (item.restartRequired || item.done.get() > 0 && !item.ranges) {
                // Reached for a required restart or for saved bytes on a source without range
                // support; the user can recheck the same link, supply a fresh one or keep the item
                // paused.
                PlainPopupCard.present(a, a.ab(), "Resume needs source verification",
                        "Saved bytes are kept. Recheck the current link, or supply a fresh authorized link " +
                                "to the SAME file. Resume needs range support, matching strong identity/size " +
                                "and valid saved progress. Keep paused only closes this dialog; it does not resume.")
                        .setPositiveButton(UiText.t("Recheck link"), (dialog, index) ->
                                e.recheckResume(item.id, item.url, message -> {
                                    PlainPopupCard card = new PlainPopupCard(a, "Resume check", a.ab());
                                    card.row("info", "Source check result", message);
                                    card.builder.setPositiveButton(UiText.t("Close"), null);
                                    card.show();
                                    runnable.run();
                                }))
                        .setNeutralButton(UiText.t("Fresh link"), (dialog, index) -> {
                            EditText editText = new EditText(a);
                            editText.setHint(UiText.t("Fresh URL to the same file"));
                            a.ab().setTitle(UiText.t("Verify fresh source")).setView(editText)
                                    .setMessage(UiText.t("Resumes only if it's still the same file."))
                                    .setPositiveButton(UiText.t("Check"), (popup, ignored) -> {
                                        String value = editText.getText().toString().trim();
                                        // A fresh link must pass DetectedMedia.safe, or the dialog
                                        // stays at a toast with no check run.
                                        if (!DetectedMedia.safe(value)) {
                                            RabexToast.show(a, "Enter a valid HTTP media link", Toast.LENGTH_LONG);
                                            return;
                                        }
                                        e.recheckResume(item.id, value, message -> {
                                            PlainPopupCard card = new PlainPopupCard(a, "Resume check", a.ab());
                                            card.row("info", "Source check result", message);
                                            card.builder.setPositiveButton(UiText.t("Close"), null);
                                            card.show();
                                            runnable.run();
                                        });
                                    })
                                    .setNegativeButton(UiText.t("Keep paused"), (popup, ignored) -> {
                                        e.pause(item.id);
                                        runnable.run();
                                    })
                                    .show();
                        })
                        .setNegativeButton(UiText.t("Keep paused"), (dialog, index) -> {
                            e.pause(item.id);
                            runnable.run();
                        })
                        .show();
            } else {
                // Otherwise the item resumes or retries directly, and this branch runs no refresh.
                if (item.status == 4) e.retry(item.id);
                else e.resume(item.id);
            }
        } else {
            if (item.status == 4) e.retry(item.id);
            else e.resume(item.id);
            runnable.run();
        }
    }

    void updateLive() {
        // Sums the speed of running items with no pending stop; negative speeds count as zero.
        double totalSpeed = 0;
        int running = 0;
        for (DlCore.Item item : e.all()) {
            if (item.status != 1 || item.stop != 0) continue;
            totalSpeed += Math.max(0, item.speed);
            running++;
        }
        // An empty string hides the value, and the views become INVISIBLE rather than GONE so the
        // layout does not shift.
        String speed = running > 0 ? DlEngine.size((long) totalSpeed) + "/s" : "";
        if (this.totalSpeed != null) {
            this.totalSpeed.setText(UiText.t(speed));
            this.totalSpeed.setVisibility(running > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (a.hubSpeed != null) {
            a.hubSpeed.setText(UiText.t(speed));
            a.hubSpeed.setVisibility(running > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (a.hubGlow != null) a.hubGlow.setActive(running > 0);
        for (LiveRow row : liveRows.values()) row.update();
    };;

    void menu(final DlCore.Item it, final Runnable refresh) {
        // Labels and actions are filled in parallel; each label's action sits at the same index.
        List<String> L=new ArrayList<String>(); List<Runnable> A=new ArrayList<Runnable>();
        // Finished items get open, location, share and rename (the last two only when public) and
        // hash verification.
        if(it.status==3){
            L.add("Open");A.add(()->open(it));
            L.add("Open location");A.add(()->{
                final PlainPopupCard card = new PlainPopupCard(a, "Saved in", a.ab());
                card.row("folder", "Saved location", e.savedLocation(it));
                card.builder.setPositiveButton(
                    it.priv ? "OK" : "Open Files app",
                    (d, w) -> { if(!it.priv) a.openDownloadsApp(); })
                    .setNegativeButton("Close", null);
                card.show();
            });
            if(!it.priv){L.add("Share");A.add(()->share(it));}
            if(!it.priv){L.add("Rename");A.add(()->rename(it,refresh));}
            L.add("Verify file hash");A.add(()->verify(it,refresh));
        }
        // Pause is offered for running, retrying and queued items.
        if(it.status==1||it.status==5||it.status==0){L.add("Pause");A.add(()->e.pause(it.id));}
        if(it.status==2){L.add("Resume");A.add(()->resumeChoice(it,refresh));}
        if(it.status==4){
            L.add("Retry");A.add(()->resumeChoice(it,refresh));
            // An expired link with a known page offers to reopen that page in a new tab with the
            // item's cookie mode, closing the hub dialog.
            if(it.expired&&!it.pageUrl.isEmpty()){
                L.add("Reopen source page (link expired)");A.add(()->{
                    a.newTab(it.noNormalCookies); a.openUrl(it.pageUrl);
                    if(a.hubDlg!=null)a.hubDlg.dismiss();
                });
            }
        }
        // Network changes are offered for any status except 3, 6 and 7.
        if (it.status != 3 && it.status != 6
                && it.status != 7) {
            L.add("Change network");
            A.add(() -> changeNetworkDlg(it, refresh));
        }
        if (it.status != 3 && !it.running) {
            L.add("File check code (optional)"); A.add(() -> expectedHash(it, refresh));
        }
        if(it.status!=3){
            L.add("Rename");A.add(()->rename(it,refresh));
            // The priority label clamps the stored value to 0..3 before indexing PRIO.
            L.add("Priority: "+PRIO[Math.max(0,Math.min(3,it.priority))]);A.add(()->a.ab().setTitle("Priority").setItems(PRIO,(d,w)->{e.setPriority(it.id,w);refresh.run();}).show());
            L.add("Speed limit: "+(it.limitKBs>0?it.limitKBs+" KB/s":"none"));A.add(()->limitDlg(it,refresh));
        }
        // Only queued items can move up or down in the queue.
        if(it.status==0){L.add("Move up");A.add(()->e.move(it.id,-1));L.add("Move down");A.add(()->e.move(it.id,1));}
        // Card452.menu may add entries of its own before the cancel and remove entries are
        // appended.
        Card452.menu(this, it, L, A, refresh);
        if(it.status!=3){L.add(it.streamPlan.isEmpty()?"Cancel download":"Cancel stream (retain work)");A.add(()->cancelDialog(it,refresh));}
        if(it.streamPlan.isEmpty()&&(it.status==2||it.status==4)){
            L.add("Start fresh (keep partial)");A.add(()->PlainPopupCard.present(
                a, a.ab(), "Start a separate fresh transfer?",
                "Old partial bytes and segment metadata stay in app-private storage. This begins from zero in a new working file, not exact resume. It uses extra storage; no automatic cleanup.")
                .setPositiveButton("Keep old and start fresh", (d, w) -> {
                    e.restartZero(it.id); refresh.run();
                }).setNegativeButton("Keep paused", null).show());
        }
        if(it.streamPlan.isEmpty()&&it.status!=6&&it.status!=7){
            L.add("Re-download");A.add(()->PlainPopupCard.present(
                a, a.ab(), "Re-download a fresh copy?",
                "Starts a new transfer from the saved link as a separate entry. The existing file and any partial bytes are never overwritten; the new copy gets a unique name automatically. If the saved link has expired, the new entry fails honestly and offers source-page recovery.")
                .setPositiveButton("Re-download", (d, w) -> {
                    try {
                        // The saved page URL is passed as both referrer arguments and the output
                        // follows the item's MP3 choice; an empty pageUrl is passed as the second
                        // argument and start is true.
                        e.addOutput(it.url, "", it.pageUrl, it.pageUrl, it.name, it.mime,
                            it.priv, it.wifiOnly, it.chargingOnly, it.priority, 0L, true,
                            it.noNormalCookies, it.networkMode, "",
                            it.videoDownloaderPolicy,
                            "", it.desiredOutput.equals("mp3")
                                ? VdOutputIntent.mp3(it.mp3Kbps) : VdOutputIntent.original());
                        RabexToast.show(a, "Fresh copy queued", Toast.LENGTH_SHORT);
                    } catch (IllegalArgumentException ignored) {
                        Log.w("RABEX", "re-download not queued", ignored);
                        RabexToast.show(a, UiText.t("Couldn't add this download. Try again."), Toast.LENGTH_LONG);
                    }
                    refresh.run();
                }).setNegativeButton("Cancel", null).show());
        }
        L.add("Details");A.add(()->details(it));
        L.add("Copy link");A.add(()->{((ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("url",it.url));RabexToast.show(a,"Link copied",Toast.LENGTH_SHORT);});
        if (!it.publication.isEmpty()
                || it.streamAction.equals("recover-publication")) {
            L.add("Keep outputs and recover working bytes");
            A.add(() -> PlainPopupCard.present(a, a.ab(),
                "Recover without accepting publication?",
                "Inspect Downloads first. Pending, partial, unrecorded and final outputs are all left untouched. Working bytes are retained, not deleted. A fresh Resume may create a duplicate output.")
                .setPositiveButton("Keep outputs and recover", (d, w) -> new Thread(() -> {
                    String message = e.recoverUncertainPublication(it.id);
                    a.ui.post(() -> {
                        a.infoSheet("download", 0xFF0878FF, "Publication recovery", message);
                        refresh.run();
                    });
                }, "publication-recovery").start())
                .setNegativeButton("Keep blocked", null).show());
        }
        if (!it.publication.isEmpty()) {
            L.add("Verify recorded publication (no deletion)");
            A.add(() -> new Thread(() -> {
                String message = e.reconcilePublication(it.id);
                a.ui.post(() -> {
                    a.infoSheet("download", 0xFF0878FF, "Publication verification", message);
                    refresh.run();
                });
            }, "publication-check").start());
        }
        L.add("Remove from list (stream work retained)");A.add(()->removeDialog(it,refresh));
        // Every action is wrapped so the hub refreshes after it runs.
        final List<Runnable> actions = new ArrayList<Runnable>();
        for (final Runnable action : A) {
            actions.add(() -> { action.run(); refresh.run(); });
        }
        // Nothing opens while motion is paused; closeOverflow runs first so only one menu is ever
        // open.
        if (a.motionPaused) return;
        closeOverflow();
        PopupWindow big = HeroMenu.open(a, HeroMenu.tapped(), 7,
                L.toArray(new String[0]), actions.toArray(new Runnable[0]),
                ActionSheet437.glyphs(L, MENU_BIG437), MENU_DANGER437, -1);
        // With a popup open, the sheet is not built; without one, the action sheet shows the
        // private label and status in place of the name.
        if (big != null) { menu437 = big; return; }
        sheet437 = ActionSheet437.show(a,
                FeatureTheme.readableAccent(a, 7),
                it.priv ? "Private file" : it.name,
                it.priv ? status(it) : it.category + " \u00b7 " + status(it), null,
                icon(it.category), L, actions, MENU_BIG437, MENU_DANGER437, it.priv);
    }

    void changeNetworkDlg(final DlCore.Item it, final Runnable refresh) {
        final String[] names = {
            it.videoDownloaderPolicy ? "Any (Wi-Fi or mobile data)" : anyNetworkLabel(),
            "Wi-Fi only", "Mobile data", "5G only"
        };
        final String[] summary = {
            it.videoDownloaderPolicy
                ? "Wi-Fi or mobile data; VD Any ignores legacy Wi-Fi defaults"
                : "Wi-Fi or mobile data; global settings still apply",
            "Waits for Wi-Fi", "Uses cellular only (4G / 5G)",
            "Confirmed NR only; Android 10+ and permission"
        };
        // A pending network mode wins over the current one, and the result is clamped to 0..3 to
        // index the names.
        final int[] selected = {Math.max(0, Math.min(
            3,
            it.pendingNetworkMode >= 0 ? it.pendingNetworkMode : it.networkMode))};
        final LinearLayout body=new LinearLayout(a); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(a.dp(16),a.dp(8),a.dp(16),a.dp(4));
        final TextView info=a.tv("Choose which network this download may use",13,a.cSub());
        info.setGravity(Gravity.CENTER);
        body.addView(info);
        final TextView state = a.tv(UiText.t("Current: ") + names[selected[0]]
                + (it.pendingNetworkMode >= 0 ? UiText.t(" (pending)") : ""), 13, 0xFF1684FF);
        state.setGravity(Gravity.CENTER);
        state.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8));
        state.setBackground(a.round(a.cCard(), 18));
        body.addView(state);
        final RadioButton[] radios=new RadioButton[names.length]; final LinearLayout[] rows=new LinearLayout[names.length];
        for(int i=0;i<names.length;i++){
            final int mode=i; final LinearLayout row=new LinearLayout(a); rows[i]=row;
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(a.dp(4),0,a.dp(4),0);
            View icon = new NetworkChoiceIcon(a, mode);
            icon.setContentDescription(UiText.t(new String[] {
                "Any network", "Wi-Fi", "Mobile data", "5G"
            }[mode]));
            row.addView(icon, new LinearLayout.LayoutParams(a.dp(44), a.dp(48)));
            LinearLayout labels=new LinearLayout(a); labels.setOrientation(LinearLayout.VERTICAL);
            labels.addView(a.tv(names[i],14,a.cText()));
            TextView subtitle=a.tv(summary[i],10,a.cSub()); subtitle.setMaxLines(2); labels.addView(subtitle);
            row.addView(labels,new LinearLayout.LayoutParams(0,-2,1));
            final RadioButton radio=new RadioButton(a); radios[i]=radio;
            radio.setContentDescription(UiText.t(names[i]));
            radio.setButtonTintList(ColorStateList.valueOf(0xFF1684FF));
            row.addView(radio,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
            // Checks only the chosen radio and highlights only its row, keeping the four in sync.
            Runnable choose=()->{selected[0]=mode;for(int j=0;j<radios.length;j++){radios[j].setChecked(j==mode);rows[j].setBackground(j==mode?a.round(a.cCard(),12):null);}};
            row.setOnClickListener(v->choose.run()); radio.setOnClickListener(v->choose.run()); body.addView(row,new LinearLayout.LayoutParams(-1,a.dp(56)));
        }
        // The row for the starting mode is highlighted before the dialog shows.
        rows[selected[0]].setBackground(a.round(a.cCard(),12)); radios[selected[0]].setChecked(true);
        final TextView title=a.tv("Change network",18,a.cText()); title.setGravity(Gravity.CENTER);
        // The title is inserted at the top, above the info and state lines added earlier.
        body.addView(title,0);
        final TextView note=a.tv("Applies to this download only.",10,a.cSub()); note.setMaxLines(3);
        body.addView(note);
        LinearLayout actions=new LinearLayout(a); TextView apply=a.tv("Apply",14,0xFF1684FF); TextView close=a.tv("Cancel",14,a.cSub()); apply.setGravity(Gravity.CENTER); close.setGravity(Gravity.CENTER);
        actions.addView(apply,new LinearLayout.LayoutParams(0,-1,1)); actions.addView(close,new LinearLayout.LayoutParams(0,-1,1));
        body.addView(actions);
        final AlertDialog d=a.ab().setView(body).create();
        apply.setOnClickListener(v->{
            // The dialog closes first; the toast then reports whether the engine accepted the
            // change.
            boolean accepted=e.changeNetwork(it.id,selected[0]); d.dismiss();
            RabexToast.show(a,accepted?
                "Network choice saved. Active transfer switches when stopped safely."
                    : "Download already finished or unavailable", Toast.LENGTH_LONG);
            refresh.run();
        });
        close.setOnClickListener(v->d.dismiss());
        // Relayouts before show and after dismiss are ignored.
        final int[] measured = {-1, -1};
        final boolean[] visible = {false};
        final Runnable[] fits = new Runnable[1];
        // Rebuilds the body to fit the visible frame: one column in portrait, two in landscape,
        // dismissing the dialog when even the compact layout cannot fit.
        fits[0] = () -> {
            Rect vis = new Rect();
            a.getWindow().getDecorView().getWindowVisibleDisplayFrame(vis);
            int availableW = vis.width(), availableH = vis.height() - a.dp(16);
            // A zero-size visible frame means there is nothing to fit into, and the dialog is
            // dismissed.
            if (availableW <= 0 || availableH <= 0) { d.dismiss(); return; }
            boolean landscape = availableW > availableH;
            int cols = landscape ? 2 : 1;
            int shadowAllowance = a.dp(40);
            // Before the window shows, 40 dp is assumed for the shadow; afterwards the real
            // difference between the window and the body is used, at least 16 dp.
            if (visible[0] && d.getWindow() != null && body.getHeight() > 0) {
                int actualShadow = d.getWindow().getDecorView().getHeight() - body.getHeight();
                shadowAllowance = Math.max(a.dp(16), actualShadow);
            }
            int maxPanelH = availableH - shadowAllowance;
            if (measured[0] == availableW && measured[1] == maxPanelH) return;
            measured[0] = availableW; measured[1] = maxPanelH;
            // Rows are detached from the old line containers before the body is cleared, because a
            // view can have only one parent.
            for (LinearLayout row : rows) {
                if (row.getParent() instanceof ViewGroup) {
                    ((ViewGroup) row.getParent()).removeView(row);
                }
            }
            body.removeAllViews();
            body.setPadding(a.dp(12), a.dp(4), a.dp(12), a.dp(4));
            int oneLine = (int) Math.ceil(
                a.tv("", 14, a.cText()).getPaint().getFontSpacing());
            int titleH = Math.max(a.dp(32),
                (int) Math.ceil(title.getPaint().getFontSpacing()) + a.dp(4));
            int stateH = Math.max(a.dp(32),
                (int) Math.ceil(state.getPaint().getFontSpacing()) + a.dp(8));
            int actionH = Math.max(a.dp(48), oneLine * 2 + a.dp(8));
            int rowH = Math.max(a.dp(48), oneLine * 2 + a.dp(8));
            // Rows take rows.length / cols slots; for example four rows in two columns need two
            // row heights, so with 32 dp title and state, 48 dp rows and actions and 8 dp spare,
            // 168 dp are needed.
            int requiredH = titleH + stateH + rows.length / cols * rowH + actionH
                + a.dp(8);
            // Too little room dismisses the dialog with a rotate hint and resets measured so a
            // later fit is not skipped.
            if (requiredH > maxPanelH) {
                d.dismiss();
                RabexToast.show(a,
                    a.tr("Not enough room for network choices. Rotate the phone."),
                    Toast.LENGTH_SHORT);
                measured[0] = -1;
                return;
            }
            body.addView(title, new LinearLayout.LayoutParams(-1, titleH));
            state.setPadding(a.dp(4), a.dp(2), a.dp(4), a.dp(2));
            body.addView(state, new LinearLayout.LayoutParams(-1, stateH));
            for (int i = 0; i < rows.length; i += cols) {
                LinearLayout line = new LinearLayout(a);
                line.setWeightSum(cols);
                for (int j = i; j < Math.min(rows.length, i + cols); j++) {
                    rows[j].getChildAt(0).getLayoutParams().width = a.dp(36);
                    line.addView(rows[j], new LinearLayout.LayoutParams(0, rowH, 1));
                }
                body.addView(line, new LinearLayout.LayoutParams(-1, rowH));
            }
            // Leftover height goes to the note, between one and three lines and never more than
            // three lines high.
            int extra = maxPanelH - requiredH;
            if (extra > 0) {
                int noteLine = (int) Math.ceil(note.getPaint().getFontSpacing());
                note.setMaxLines(Math.min(3, Math.max(1, extra / noteLine)));
                body.addView(note, new LinearLayout.LayoutParams(-1,
                    Math.min(extra, noteLine * 3)));
            }
            body.addView(actions, new LinearLayout.LayoutParams(-1, actionH));
            // The body is measured at the full width and up to the panel height so the window can
            // be sized to it.
            body.measure(
                View.MeasureSpec.makeMeasureSpec(availableW, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maxPanelH, View.MeasureSpec.AT_MOST));
            // The window size changes only once it shows; before that the measurement only checks
            // that the panel fits.
            if (visible[0] && d.getWindow() != null) d.getWindow().setLayout(availableW,
                Math.min(availableH, body.getMeasuredHeight() + shadowAllowance));
        };
        View decor = a.getWindow().getDecorView();
        // Layout changes repost the fit, but only while the dialog is visible and showing.
        final View.OnLayoutChangeListener relayout = (v, l, t, r, b, ol, ot, orr, ob) -> {
            if (visible[0] && d.isShowing()) body.post(fits[0]);
        };
        decor.addOnLayoutChangeListener(relayout);
        body.addOnLayoutChangeListener(relayout);
        // Both listeners are removed on dismiss so the activity's decor view does not keep running
        // the fit.
        d.setOnDismissListener(dialog -> {
            decor.removeOnLayoutChangeListener(relayout);
            body.removeOnLayoutChangeListener(relayout);
        });
        fits[0].run();
        // A fit that dismissed the dialog leaves measured at -1; the listeners are then removed
        // and the dialog never shows.
        if (measured[0] <= 0) { decor.removeOnLayoutChangeListener(relayout); body.removeOnLayoutChangeListener(relayout); return; }
        d.show(); visible[0] = true; Window w=d.getWindow(); if(w!=null){w.setGravity(Gravity.BOTTOM); w.setBackgroundDrawable(PopupGlass.surface(a));}
        // Refit now that the dialog window is shown.
        measured[0] = -1; fits[0].run();
    }
    void limitDlg(final DlCore.Item it, final Runnable refresh) {
        AlertDialog.Builder b=a.ab().setTitle(UiText.t("Speed limit for this download"));
        String[] opts=UiText.t(new String[]{"No limit","128 KB/s","256 KB/s","512 KB/s","1 MB/s","2 MB/s","5 MB/s"});
        // Values are in KB/s and parallel the labels; 0 means no limit.
        final int[] vals={0,128,256,512,1024,2048,5120};
        b.setItems(opts,(d,w)->{e.setLimit(it.id,vals[w]);refresh.run();}).show();
    }
    void rename(final DlCore.Item it,final Runnable refresh){
        final EditText et=new EditText(a);et.setText(it.name);et.setTextColor(a.cText());
        AlertDialog d=a.newAb().setTitle(UiText.t("Rename")).setView(et).setPositiveButton(UiText.t("Save"),(di,w)->{
            // Dl450.keepExt is given the cleaned new name and the current name.
            String nn=Dl450.keepExt(DlEngine.clean(et.getText().toString()),it.name);
            // An unfinished item only changes its name and category and marks the engine dirty; no
            // file exists to rename yet.
            if(it.status!=3){it.name=nn;it.category=DlEngine.category(nn,it.mime);e.dirty=true;refresh.run();return;}
            try{
                // A file URI is renamed on disk, refusing an existing target name; any other URI
                // updates DISPLAY_NAME through the content resolver. Either failure throws and
                // shows the rename error, and the item keeps its old name.
                if(it.finalUri.startsWith("file:")){File f=new File(Uri.parse(it.finalUri).getPath());File nf=new File(f.getParentFile(),nn);if(nf.exists()){RabexToast.show(a,"A file with that name exists",Toast.LENGTH_SHORT);return;}if(!f.renameTo(nf))throw new Exception("rename failed");it.finalUri=Uri.fromFile(nf).toString();it.name=nn;}
                else{ContentValues cv=new ContentValues();cv.put(MediaStore.MediaColumns.DISPLAY_NAME,nn);if(a.getContentResolver().update(Uri.parse(it.finalUri),cv,null,null)<1)throw new Exception("rename failed");it.name=nn;}
                e.dirty=true;
            }catch(Throwable t){Log.w("RABEX","rename failed",t);RabexToast.show(a,UiText.t("Couldn't rename the file."),Toast.LENGTH_LONG);}
            // The refresh runs after success and after a failure; only the name-exists case
            // returns before it.
            refresh.run();
        }).setNegativeButton(UiText.t("Cancel"),null).create();a.regAlert(d);d.show();
    }

    // --- what you can do with a single download ---
    void open(final DlCore.Item it) {
        try {
            // A file deleted or moved outside the app is reported before any viewer is chosen.
            if (Dl451.gone(a, it)) {
                RabexToast.show(a, "This file was deleted or moved outside Rabex Browser. Download it again to open it.", Toast.LENGTH_LONG);
                return;
            }
            Uri u = e.uriOf(it);
            // The first matching case wins: private files, media, office preview, text, PDF,
            // in-app images, local PDF or text, then the risky warning, then external apps. Office
            // and text previews are skipped for names t19 marks risky.
            if (it.priv) a.openPrivate(new File(u.getPath()));
            else if (it.category.equals("Video") || it.category.equals("Audio"))
                a.playMedia(new String[]{u.toString()}, new String[]{it.name}, 0, null, null);
            else if (!a.t19().risky(it.name) && !DownloadPreviewPolicy.officeKind(u.getScheme(), it.name).isEmpty()) OfficePreview.open(a, u, it.name);
            else if (!a.t19().risky(it.name) && DownloadPreviewPolicy.contentText(u.getScheme(), it.name, it.mime) && a.safeDocumentUri(u)) a.openDownloadedText(u);
            else if (DownloadPreviewPolicy.contentPdf(u.getScheme(), it.name, it.mime) && a.safeDocumentUri(u)) a.t7().viewPdf(u);
            else if (Img450.inAppImage(it.category, u.getScheme(), u.getAuthority(), a.getPackageName(), a.t19().risky(it.name))) a.t10().viewImage(u.toString());
            else if (it.finalUri.startsWith("file:") &&
                ((it.name == null ? "" : it.name.toLowerCase()).endsWith(".pdf") ||
                 (it.name == null ? "" : it.name.toLowerCase()).matches(".*\\.(txt|csv)"))) {
                // A local PDF or text file opens in the app only if it still exists; otherwise it
                // follows the same risky or external path.
                File f = new File(u.getPath());
                if (f.isFile()) a.openDownloadInApp(f, it.name == null ? "" : it.name.toLowerCase());
                else if (a.t19().risky(it.name)) riskyOpenWarn(it, u);
                else openExternal(it, u);
            } else if (a.t19().risky(it.name)) riskyOpenWarn(it, u);
            else openExternal(it, u);
        } catch (Throwable e) {
            RabexToast.show(a, "File not found or no app can open it", Toast.LENGTH_LONG);
        }
    }
    void openExternal(DlCore.Item it, Uri u) {
        try {
            // audio/video go to the in-app media player
            if (!it.priv && Own448.media(it.mime, it.name)) {
                a.playMedia(new String[]{e.uriOf(it).toString()}, new String[]{it.name}, 0, null, null);
                return;
            }
            Uri vu = e.outwardUri(it);
            Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(vu, it.mime != null && !it.mime.isEmpty() ? it.mime : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(i);
        } catch (Throwable e) {
            RabexToast.show(a, "File not found or no app can open it", Toast.LENGTH_LONG);
        }
    }

    // Dialog shown right before a potentially-dangerous file is sent to an external
    // handler. It explains the risk plainly instead of just blocking. Still lets the
    // user proceed once they understand.
    void riskyOpenWarn(final DlCore.Item it, final Uri u) {
        // Picks the first risky suffix the lowercase name ends with; the text stays empty when
        // none matches.
        String n = it.name == null ? "" : it.name.toLowerCase(Locale.ROOT);
        String ext = "";
        for (String e : Tools19.RISKY) { if (n.endsWith(e)) { ext = e; break; } }
        final String warn = ext;
        // The page the download came from is named when known, otherwise the file's own host.
        String host = a.hostOf(it.pageUrl.isEmpty()?it.url:it.pageUrl);
        AlertDialog w = PlainPopupCard.present(a, a.ab(),"Open potentially dangerous file?", it.name
            + UiText.f("\n\nFiles like this (%1$s) can run code on your phone or inside other apps. Only open it if you trust the site it came from (%2$s). Rabex Browser cannot check whether this file is safe: the browser has no virus scanner.\n\nThis warning shows for file types like .apk .exe .bat .jar .ps1 .lnk and Office files with macros, before Rabex Browser hands the file to another app.", warn,host))
            .setNegativeButton(UiText.t("Cancel"), null)
            .setPositiveButton(UiText.t("Open anyway"), (d, x) -> openExternal(it, u))
            .setNeutralButton(UiText.t("Why am I seeing this?"), (d, x) ->
                PlainPopupCard.present(a, a.ab(), "Why am I seeing this?",
                    UiText.t("Files like this can run code on your device or inside other apps. Only open it if you trust the site it came from (") + host + UiText.t("). Rabex Browser cannot check whether this file is safe - there is no malware scanner in the browser."))
                    .setPositiveButton(UiText.t("Close"), null).show())
            .create();
        w.show();
        // Colours the Open anyway button; getButton works only after show, and a failure is
        // ignored.
        try { w.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFFD8434C); } catch (Throwable ig) {}
    }
    // Share a finished download to another app through its outward URI.
    void share(DlCore.Item it) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND)
                .setType(it.mime != null && !it.mime.isEmpty() ? it.mime : "*/*")
                .putExtra(Intent.EXTRA_STREAM, e.outwardUri(it))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(i, UiText.t("Share")));
        } catch (Throwable e) { RabexToast.show(a, "Cannot share this file", Toast.LENGTH_SHORT); }
    }
    // ask for an expected SHA-256 so a mismatch is detected
    void expectedHash(final DlCore.Item it, final Runnable onChange) {
        final EditText ed = new EditText(a);
        ed.setSingleLine(true); ed.setText(it.expectedSha256);
        ed.setHint(UiText.t("SHA-256 code from the website, or empty to remove the check"));
        RabexFooter.builder(a, a.dark()?R.style.UcDlgD:R.style.UcDlgL)
            .setTitle(UiText.t("File check code (optional)")).setMessage(UiText.t("Paste the code from the website. Leave empty to skip the check."))
            .setView(ed).setPositiveButton(UiText.t("Save"), (d, x) -> {
                // The code is trimmed and lowercased; an empty value removes the check, and
                // anything else must pass the SHA-256 format test.
                String h = ed.getText().toString().trim().toLowerCase(Locale.ROOT);
                if (!h.isEmpty() && !DownloadReliability.sha256(h)) { RabexToast.show(a, "Use64 hexadecimal characters", Toast.LENGTH_LONG); return; }
                // The change is made under the engine's lock and abandoned if the item started
                // running or finished; a failed save restores the old code, so memory and storage
                // agree.
                synchronized (e) {
                    if (it.running || it.status == 3) return;
                    String old = it.expectedSha256; it.expectedSha256 = h;
                    if (!e.save()) { it.expectedSha256 = old; RabexToast.show(a, "Could not save hash choice; original kept", Toast.LENGTH_LONG); return; }
                    e.changed(it);
                }
                onChange.run();
            }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    // --- in-depth verify: compute SHA-256, optionally compare to a pasted checksum ---
    void verify(final DlCore.Item it, final Runnable onDone) {
        final EditText ed = new EditText(a);
        ed.setHint(UiText.t("File check code from the website (optional)"));
        ed.setTextColor(a.cText());
        a.ab().setTitle(UiText.t("Verify file"))
            .setMessage(UiText.t("Paste the checksum from the website to compare. Leave empty to just show the SHA-256."))
            .setView(ed).setPositiveButton(UiText.t("Verify"), (d, x) -> {
                RabexToast.show(a, "Checking...", Toast.LENGTH_SHORT);
                // The check runs in the engine, which calls back when done; the result card reads
                // it.verify at that moment.
                e.verify(it, ed.getText().toString(), () -> {
                    PlainPopupCard pc = new PlainPopupCard(a,"Result",a.ab());
                    pc.row("info","File verification",it.verify);
                    pc.builder .setPositiveButton(UiText.t("OK"),null); pc.show(); onDone.run();
                });
            }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    // --- details: per-item transfer facts, saved byte total, integrity markers ---
    void details(DlCore.Item it) {
        long dur = it.activeMs;
        // Average is bytes done per second of active time; for example 10,000,000 bytes over
        // 20,000 ms gives 500,000 bytes per second, and zero active time gives 0.
        double avg = dur > 0 ? (it.done.get() * 1000.0 / dur) : 0;
        PlainPopupCard pc = new PlainPopupCard(a, UiText.t("Details"));
        pc.row("pause","Status",status(it))
            .row("archive",it.category, DlEngine.size(it.status==3?DlEngine.savedBytes(it):it.total))
            .row("reload",UiText.t("Resumable"),UiText.t(it.ranges?"yes":"no"))
            .row("download",UiText.t("Connections"),it.usedConns>0?UiText.f("up to %s",String.valueOf(it.usedConns)):"-")
            .row("speed",UiText.t("Average / peak speed"),DlEngine.size((long)avg)+"/s / "+DlEngine.size((long)it.peak)+"/s")
            .row("reload",UiText.t("Retries"),String.valueOf(it.retries))
            .row("adShield",UiText.t("Integrity"),UiText.t(it.verify.isEmpty()?"not checked":it.verify));
        // Recovery advice appears for failed items and items needing a restart.
        if(it.status==4 || it.restartRequired) pc.row("info","Recovery",DownloadReliability.advice(it.error,it.restartRequired));
        if(!it.note.isEmpty())pc.row("info","Note",it.note);
        // Stream items show their pending recovery action, or "none", plus a note on retained
        // working bytes.
        if(!it.streamPlan.isEmpty()) pc.row("archive","Recovery action",it.streamAction.isEmpty()?"none":it.streamAction).note("Working bytes are retained on restart/cancel/remove. Downloads > Retained stream recovery shows bytes and export/restore options. No automatic cleanup or expiry.");
        if(!it.priv)pc.row("folderVideo","Saved to",it.finalUri.isEmpty()?"No saved location available":e.savedLocation(it));
        pc.row("link","From",PlainPopupCard.shortValue(it.url,100));
        pc.more("Technical details",t->{
            // Technical rows show the effective limit, the saved and active global caps, the
            // per-file cap, whether a strong validator exists, and the battery and data-saver
            // caps.
            t.row("download",UiText.t("Current speed limit"),DlEngine.effectiveLimit(it)>0?DlEngine.size(DlEngine.effectiveLimit(it))+"/s":UiText.t("No limit")).row("speed",UiText.t("Configured / active global cap"),a.sp.getInt("dlLimitKBs",0)+UiText.t(" KB/s / ")+DlCore.globalLimitBps/1024L+UiText.t(" KB/s (0=off)")).row("speed",UiText.t("Per-file cap"),it.limitKBs+UiText.t(" KB/s (0=off)")).row("adShield",UiText.t("Strong ETag"),DlCore.validator(it).isEmpty()?UiText.t("no (single connection)"):"yes").row("info",UiText.t("Battery saver cap"),e.lowBattery()?"active":"off").row("info",UiText.t("Metered Data Saver"),!a.sp.getBoolean("dataSaver",false)||!e.metered()?"off":"active");
            if(!it.expectedSha256.isEmpty())t.row("file",UiText.t("File check code"),it.expectedSha256); if(!it.etag.isEmpty())t.row("file","ETag",it.etag); t.row("link",UiText.t("Source address"),it.url);
         });
        pc.builder.setPositiveButton(UiText.t("OK"),null);pc.show();
    }

    // --- batch: paste many links, pick which to keep ---
    void batch(String pre) {
        final EditText ed = new EditText(a); ed.setHint(UiText.t("Paste links, one per line")); ed.setMinLines(5); ed.setGravity(Gravity.TOP); ed.setTextColor(a.cText());
        // Prefilled text wins; otherwise the clipboard is used if its first item contains "http".
        if (pre != null) ed.setText(pre);
        else try {
                ClipboardManager cm =
                    (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = cm.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    String c = String.valueOf(clip.getItemAt(0).getText());
                    if (c.contains("http")) ed.setText(c);
                }
            } catch (Throwable ig) {}
        a.ab().setTitle(UiText.t("Batch download")).setView(ed)
            .setPositiveButton(UiText.t("Analyze"), (d, x) -> {
                List<String> keep = new ArrayList<>();
                // Splits on any whitespace, keeps only http and https links, drops repeats and
                // keeps the first 50.
                for (String ln : ed.getText().toString().split("[\\s]+")) {
                    if ((ln.startsWith("http://") || ln.startsWith("https://")) && !keep.contains(ln)) keep.add(ln);
                }
                if (keep.isEmpty()) { RabexToast.show(a, "No links found", Toast.LENGTH_SHORT); return; }
                if (keep.size() > 50) keep = keep.subList(0, 50);
                // The original text is passed on so cancelling the chooser reopens this dialog
                // with it.
                chooser(keep, true, ed.getText().toString());
            }).setNegativeButton(UiText.t("Cancel"), null).show();
    }
    void chooser(final List<String> urls, final boolean probe) { chooser(urls, probe, null); }
    // --- shared link chooser: probe sizes in the background, check what to keep, enqueue ---
    void chooser(final List<String> urls, final boolean probe, final String backAs) {
        // The session request supplies the user agent, the referer and whether the source is
        // private for every link in this chooser.
        final SessionRequest sr = new SessionRequest(a);
        final LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(a.dp(16), a.dp(6), a.dp(16), 0);
        final List<CheckBox> boxes = new ArrayList<>(); final List<TextView> status = new ArrayList<>();
        final String[] names = new String[urls.size()];
        ScrollView sv = new ScrollView(a); sv.addView(col);
        for (int i = 0; i < urls.size(); i++) {
            names[i] = DlEngine.guessName(urls.get(i), null, null);
            CheckBox cb = new CheckBox(a); cb.setText(UiText.t(names[i])); cb.setChecked(true);
            cb.setTextColor(a.cText()); cb.setTextSize(14f); cb.setSingleLine(true);
            cb.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            col.addView(cb); boxes.add(cb);
            TextView s = a.tv(probe ? "Checking..." : a.hostOf(urls.get(i)), 11.5f, a.cSub());
            s.setPadding(a.dp(34), 0, 0, a.dp(4)); col.addView(s); status.add(s);
        }
        // -1 marks sizes not yet probed; a successful probe stores the total.
        final long[] sizes = new long[urls.size()];
        Arrays.fill(sizes, -1);
        final DlCore.Item[] probed = new DlCore.Item[urls.size()];
        final boolean[] cancelled = new boolean[1];
        // Probes run one after another on a background thread and stop once the dialog is
        // dismissed; each status line is updated on the UI thread.
        if (probe) new Thread(() -> {
            for (int i = 0; i < urls.size() && !cancelled[0]; i++) {
                DlCore.Item pr = new DlCore.Item(); pr.url = urls.get(i); pr.ua = sr.ua; pr.noNormalCookies = sr.privateSource; probed[i] = pr;
                String txt;
                try { e.core.probe(pr); sizes[i] = pr.total;
                    txt = (pr.total > 0 ? DlEngine.size(pr.total) : UiText.t("unknown size")) + (pr.ranges ? UiText.t("  resumable") : ""); }
                catch (Throwable ig) { txt = DlCore.human(ig);
                    probed[i] = null; }
                final String fin = txt; final int idx = i;
                a.ui.post(() -> status.get(idx).setText(UiText.t(fin)));
            }
        }).start();
        AlertDialog.Builder ch = a.ab().setTitle(urls.size() + UiText.t(" links")).setView(sv)
            .setPositiveButton(UiText.t("Add to queue"), (d, x) -> {
                int n = 0;
                for (int i = 0; i < urls.size(); i++) if (boxes.get(i).isChecked()) {
                    // A probed item contributes its resolved URL and mime. Each link is added with
                    // priority 1, no delay and no start, Wi-Fi-only from the global setting and
                    // charging off.
                    e.add(probed[i] != null && probed[i].probed ? probed[i].url : urls.get(i), sr.ua, sr.referer, sr.referer, names[i], probed[i] != null ? probed[i].mime : "",
                        sr.privateSource, a.sp.getBoolean("wifiOnly", false), false,
                        1, 0L, false, sr.privateSource);
                    n++;
                }
                // The count reflects checked boxes only, and permissions are requested after the
                // items are added.
                RabexToast.show(a, n + UiText.t(" added to queue"), Toast.LENGTH_SHORT); perms();
            })
            .setNeutralButton(UiText.t("Select none"), null).setNegativeButton(UiText.t("Cancel"), null);
        AlertDialog dlg = ch.create();
        // Dismissal stops the probe loop at the next link.
        dlg.setOnDismissListener(di -> cancelled[0] = true);
        // Cancelling reopens the batch dialog with the pasted text, posted so it opens after this
        // dialog closes.
        if (backAs != null) dlg.setOnCancelListener(di -> a.ui.post(() -> batch(backAs)));
        // The neutral button is rewired after show so it toggles instead of closing: any checked
        // box clears all, none checked selects all.
        dlg.setOnShowListener(di -> dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            boolean anyOn = false;
            for (CheckBox b : boxes) anyOn |= b.isChecked();
            for (CheckBox b : boxes) b.setChecked(!anyOn);
            ((TextView) v).setText(UiText.t(anyOn ? "Select all" : "Select none"));
        }));
        dlg.show(); }

    // --- grab: scan the page for downloadable files (anchors + media) ---
    void grab() {
        // Needs a tab with a web view and a loaded URL; otherwise only a toast shows.
        MainActivity.Tab t = a.tab(); if (t == null || t.wv == null || t.url == null || t.url.isEmpty()) { RabexToast.show(a, "Open a web page first", Toast.LENGTH_SHORT); return; }
        // The script collects unique http and https URLs from links, media sources and images, and
        // returns at most 1500 of them as a JSON string.
        t.wv.evaluateJavascript("(function(){var o=[];function add(u){if(u&&/^https?:/.test(u)&&o.indexOf(u)<0)o.push(u)}"
            + "document.querySelectorAll('a[href]').forEach(function(x){add(x.href)});"
            + "document.querySelectorAll('video,audio,source,embed').forEach(function(x){add(x.currentSrc||x.src)});"
            + "document.querySelectorAll('img').forEach(function(x){add(x.currentSrc||x.src)});"
            + "return JSON.stringify(o.slice(0,1500))})()", res -> {
            try {
                // The callback value is a JSON-encoded string, so it is read as a string first and
                // then parsed again as an array.
                JSONArray arr = new JSONArray(new JSONTokener(res).nextValue().toString());
                List<String> files = new ArrayList<>(), imgs = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    // The query is cut off before checking for image extensions, so "a.png?x=1"
                    // counts as an image.
                    String u = arr.getString(i), l = u.toLowerCase(); int q = l.indexOf('?'); if (q > 0) l = l.substring(0, q);
                    if (l.matches(".*\\.(jpe?g|png|gif|webp|bmp|svg)$")) imgs.add(u);
                    else if (DlEngine.looksLikeFile(u, "", null)) files.add(u);
                }
                // File links win; images are used only when none were found, at most 40 of them,
                // and the final list is capped at 60.
                List<String> pick = new ArrayList<>(files);
                if (files.isEmpty()) pick.addAll(imgs.subList(0, Math.min(40, imgs.size())));
                if (pick.isEmpty()) { RabexToast.show(a, "No downloadable files found on this page", Toast.LENGTH_LONG); return; }
                if (files.isEmpty()) RabexToast.show(a, "No files found, showing images", Toast.LENGTH_SHORT);
                if (pick.size() > 60) pick = pick.subList(0, 60);
                chooser(pick, true);
            } catch (Throwable e) { RabexToast.show(a, "Could not scan this page", Toast.LENGTH_SHORT); }
        });
    }

    // --- clipboard watcher: offer to download a copied file link (consent card,
    //     not a silent add; once per distinct link, never for incognito) ---
    void clipCheck() {
        // Never runs for incognito tabs or in the private area, and only when clipboard watching
        // is turned on.
        if (a.tab().incognito || a.privateWorldActive) return;
        if (!a.sp.getBoolean("clipWatch", false)) return;
        try {
            ClipboardManager cm =
                (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return;
            CharSequence cs = clip.getItemAt(0).getText();
            if (cs == null) return;
            String u = cs.toString().trim();
            // Only one http or https link with no spaces qualifies, and each link is offered only
            // once.
            if (!(u.startsWith("http://") || u.startsWith("https://")) || u.contains(" ")) return;
            if (u.equals(a.sp.getString("clipLast", ""))) return;              // already offered
            if (!DlEngine.looksLikeFile(u, "", null)) return;                 // only file links
            // The link is stored before the card shows, so dismissing it still counts as offered.
            a.sp.edit().putString("clipLast", u).apply();
            PlainPopupCard pc = new PlainPopupCard(a,"Download copied link?",a.ab());
            pc.row("download",DlEngine.guessName(u,null,null),a.hostOf(u));
            pc.builder.setPositiveButton(UiText.t("Download"), (d, x) ->
                    newDownload(u, a.mobileUA, null, null, a.tab().url))
                .setNegativeButton(UiText.t("Not now"), null);
            pc.show();
        } catch (Throwable ig) {}
    }

  // Timed bandwidth cap. An invalid clock time is rejected before it is saved.
  void bandwidthWindow() {
    LinearLayout b = a.mbody();
    b.addView(a.tv("Limit download speed during these hours.", 12, a.cSub()));
    CheckBox enable = new CheckBox(a);
    enable.setText(UiText.t("Enable timed cap"));
    enable.setChecked(a.sp.getBoolean("dlBandwidthWindow", false));
    b.addView(enable);
    EditText start = new EditText(a), end = new EditText(a);
    start.setSingleLine(true);
    end.setSingleLine(true);
    start.setHint(UiText.t("Starts HH:mm (24hour)"));
    end.setHint(UiText.t("Ends HH:mm (24hour)"));
    // Stored values are minutes since midnight; the defaults are 22:00 (1320) and 07:00 (420).
    start.setText(clockMinute(a.sp.getInt("dlWindowStart", 22 * 60)));
    end.setText(clockMinute(a.sp.getInt("dlWindowEnd", 7 * 60)));
    b.addView(start);
    b.addView(end);
    Spinner limit = new Spinner(a);
    limit.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item,
        new String[] { "128 KB/s", "512 KB/s", "1 MB/s", "2 MB/s" }));
    int[] limits = { 128, 512, 1024, 2048 };
    // The saved limit is selected when it matches a value; an unknown value leaves the first entry
    // selected.
    for (int i = 0; i < limits.length; i++)
      if (limits[i] == a.sp.getInt("dlWindowKBs", 512))
        limit.setSelection(i);
    b.addView(limit);
    ScrollView sv = new ScrollView(a);
    sv.addView(b);
    AlertDialog d = RabexFooter.builder(a, a.dark() ? R.style.UcDlgD : R.style.UcDlgL)
        .setTitle("Timed bandwidth cap").setView(sv)
        .setPositiveButton(UiText.t("Save"), null)
        .setNegativeButton(UiText.t("Cancel"), null).create();
    d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      // DownloadReliability.minute gives a negative value for input it cannot read, and the dialog
      // then stays open with a hint.
      int from = DownloadReliability.minute(start.getText().toString());
      int until = DownloadReliability.minute(end.getText().toString());
      if (from < 0 || until < 0) {
        RabexToast.show(a, "Use 24-hour HH:mm, for example 22:00 or 07:00", Toast.LENGTH_LONG);
        return;
      }
      // All four values are saved together and the engine is woken so the new window applies at
      // once.
      a.sp.edit().putBoolean("dlBandwidthWindow", enable.isChecked()).putInt("dlWindowStart", from)
          .putInt("dlWindowEnd", until).putInt("dlWindowKBs", limits[limit.getSelectedItemPosition()]).apply();
      e.kick();
      d.dismiss();
    }));
    d.show();
  }

  static String clockMinute(int minute) {
    // Formats minutes since midnight; for example 1320 gives "22:00" and 425 gives "07:05".
    return String.format(Locale.US, "%02d:%02d", minute / 60, minute % 60);
  }

  void settings() {
    String d = "Download settings";
    LinearLayout b = a.mbody();
    Dialog dd = a.mpage(d, b, FeatureTheme.family(a));
    // Each picker saves its value, closes this page and reopens it, so the row labels show the new
    // value.
    int[] ct = { 1, 2, 3, 5, 8, 10, 15 };
    b.addView(a.mrow("Simultaneous downloads", String.valueOf(a.sp.getInt("dlMaxActive", 3)), () -> a.ab()
        .setTitle(UiText.t("Simultaneous downloads"))
        .setItems(UiText.t(new String[] { "1", "2", "3", "5", "8", "10", "15" }), (x, y) -> {
          a.sp.edit().putInt("dlMaxActive", ct[y]).apply();
          dd.dismiss();
          settings();
        }).show()));
    int[] mc = { 1, 2, 4, 8, 16, 24, 32 };
    b.addView(a.mrow("Max connections per file", String.valueOf(a.sp.getInt("dlMaxConn", 16)), () -> a.ab()
        .setTitle(UiText.t("Max connections per file"))
        .setItems(UiText.t(new String[] { "1 (single stream)", "2", "4", "8", "16 (recommended)", "24", "32 (fastest, more battery)" }), (x, y) -> {
          a.sp.edit().putInt("dlMaxConn", mc[y]).apply();
          dd.dismiss();
          settings();
        }).show()));
    int cap = a.sp.getInt("dlLimitKBs", 0);
    int[] caps = { 0, 256, 512, 1024, 2048, 5120 };
    // A cap of 1024 or more shows whole MB/s, for example 2048 as "2 MB/s"; smaller values show
    // KB/s.
    String capLabel = cap == 0 ? UiText.t("No limit")
        : (cap >= 1024 ? (cap / 1024) + " MB/s" : cap + " KB/s");
    b.addView(a.mrow("Global speed limit", capLabel, () -> a.ab()
        .setTitle(UiText.t("Global speed limit"))
        .setItems(UiText.t(new String[] { "No limit", "256 KB/s", "512 KB/s", "1 MB/s", "2 MB/s", "5 MB/s" }), (x, y) -> {
          a.sp.edit().putInt("dlLimitKBs", caps[y]).apply();
          dd.dismiss();
          settings();
        }).show()));
    b.addView(a.mrow("Timed bandwidth cap",
        a.sp.getBoolean("dlBandwidthWindow", false) ? "On (local clock)" : "Off",
        this::bandwidthWindow));
    b.addView(a.msec("Network and battery"));
    b.addView(a.ptog("Wi-Fi only",
        "New downloads wait for Wi-Fi. With the app closed, a hotspot or metered Wi-Fi won't start them.",
        "wifiOnly", false));
    b.addView(a.ptog("Pause on mobile data",
        "Running downloads stop when you leave Wi-Fi and continue on Wi-Fi", "dlPauseMobile", false));
    int bat = a.sp.getInt("dlBatteryMin", 0);
    int[] bats = { 0, 15, 20, 30 };
    b.addView(a.mrow("Pause when battery is below", bat == 0 ? UiText.t("Off") : bat + "%", () -> a.ab()
        .setTitle(UiText.t("Pause when battery is below"))
        .setItems(UiText.t(new String[] { "Off", "15%", "20%", "30%" }), (x, y) -> {
          a.sp.edit().putInt("dlBatteryMin", bats[y]).apply();
          dd.dismiss();
          settings();
        }).show()));
    b.addView(a.msec("Other"));
    b.addView(Dec451.notifRow(a));
    b.addView(a.ptog("Detect copied download links",
        "Offers to download when you copy a file link. Reads the clipboard only while Rabex Browser is open.",
        "clipWatch", false));
    b.addView(a.ptog("Auto-retry failed downloads", "Older downloads list only", "autoRetry", true));
    // The page is pushed onto the page stack only once, even if the show listener fires again.
    dd.setOnShowListener(y -> {
        if(!a.pageStack.contains(dd)) a.pageStack.add(dd);
        a.groupCards(b); PopupGlass.tree(b, a);
      });
    // In theme family 7, cancelling Download Settings returns to Download
    // Actions; a plain dismiss does not call the cancel listener.
    if(FeatureTheme.family(a) == 7) {
      dd.setOnCancelListener(x -> a.ui.post(this::showActions));
      dd.getWindow().getDecorView().setTag("download-settings-parent");
    }
    dd.show();
  }

  /** Live status row for one download. */
  class LiveRow {
    /**
     * The item and the views that update() refreshes for one hub card.
     */
    DlCore.Item item;
    TextView status, connections;
    DownloadCardWash line;
    TextView percent;

    LiveRow(DlCore.Item item, TextView status, TextView connections, DownloadCardWash line, TextView percent) {
      this.item = item; this.status = status; this.connections = connections; this.line = line; this.percent = percent;
    }

    void update() {
      // Status text, content description, percent and connection line are set through Perf445
      // helpers, then the card drawing is invalidated.
      String label = status(item);
      Perf445.text(status, UiText.t(label));
      Perf445.desc(status, label);
      Perf445.text(percent, item.total > 0 ? (int) Math.min(100L, item.done.get() * 100L
          / item.total) + "%" : "");
      // Network label, Wi-Fi state and strict NR are memoised for 1000 ms under shared keys, so
      // many rows refreshing together query the engine at most once per second.
      String net = Perf445.memo("dlNet", 1000L, () -> e.liveNetworkLabel());
      boolean wifi = "1".equals(Perf445.memo("dlWifi", 1000L,
          () -> e.transport(NetworkCapabilities.TRANSPORT_WIFI) ? "1" : "0"));
      // The boost label needs a running item on cellular with confirmed NR; off Wi-Fi it reads
      // "Normal Speed" otherwise.
      boolean nr = item.running && "1".equals(Perf445.memo("dlBoost", 1000L,
          () -> e.transport(NetworkCapabilities.TRANSPORT_CELLULAR)
              && e.strictNR() ? "1" : "0"));
      // Failed tasks show only the failure; other states add the network label.
      int health = item.status;
      String state;
      if (health == 4) state = UiText.t("Download failed");
      else {
        if (health == 3) state = UiText.t("Completed");
        else if (health == 1) state = DlEngine.activeSegs(item) + UiText.t(" Threads");
        else if (!item.probed) state = UiText.t("Checking support");
        else if (item.ranges && !DlCore.validator(item).isEmpty()) state = UiText.t("Resume Supported");
        else if (item.ranges) state = UiText.t("Safe resume unavailable");
        else state = UiText.t("Resume needs source check");
        // For example a running item with 4 active segments on mobile data reads "4 Threads ·
        // Route: " plus the network label plus " · Normal Speed".
        state = state
            + " · " + UiText.t(item.running ? "Route: " : "Current network: ") + UiText.t(net)
            + (wifi ? "" : " · " + UiText.t(nr ? "Boost Speed" : "Normal Speed"));
      }
      Perf445.text(connections, state);
      line.invalidateSelf();
    }}

  // Vector network icons drawn on a 48-unit grid.
  static final class NetworkChoiceIcon extends View {
    final int mode;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Software layering is set on every instance before any drawing happens.
     */
    NetworkChoiceIcon(MainActivity a, int mode) { super(a); this.mode = mode; setLayerType(LAYER_TYPE_SOFTWARE, null); }
    @Override protected void onDraw(Canvas c) {
      super.onDraw(c);
      // Scales the 48-unit grid to the view height and centers it horizontally by shifting half
      // the difference between width and height.
      float s = getHeight() / 48f; c.save(); c.translate((getWidth() - getHeight()) / 2f, 0); c.scale(s, s);
      final int blue = 0xFF1684FF;
      p.setColor(blue); p.setStrokeWidth(2f); p.setStyle(Paint.Style.STROKE);
      // Mode 0 draws a globe, 1 three Wi-Fi arcs with a dot, 2 three rising signal bars, and any
      // other mode the "5G" text.
      if (mode == 0) {
        c.drawCircle(24, 24, 12, p); c.drawOval(18, 12, 30, 36, p); c.drawLine(12, 24, 36, 24, p);
      } else if (mode == 1) {
        for (int i = 0; i < 3; i += 1) { float r = 12 - i * 4;
          c.drawArc(24 - r, 24 - r, 24 + r, 24 + r, 225, 90, false, p); }
        p.setStyle(Paint.Style.FILL); c.drawCircle(24, 26, 2, p);
      } else if (mode == 2) {
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 3; i += 1) c.drawRoundRect(14 + i * 8, 29 - i * 6, 18 + i * 8, 36, 2, 2, p);
      } else {
        p.setStyle(Paint.Style.FILL); p.setTextSize(19); p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.CENTER); c.drawText("5G", 24, 30, p);
      }
      c.restore();
    }}}
