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

/**
 * Download screens for one MainActivity; the engine is fetched once in the constructor and shared
 * by every sheet this class builds.
 */
public class DlUi {
    static ExecutorService thumbWorker;
    static LruCache<String, Bitmap> thumbs;
    static final String[] PRIO = {"Low", "Normal", "High", "Highest"};
    static final String[] OVERFLOW_LABELS437 = {"Pause all", "Resume all", "Retry failed",
            "Clear completed (stream recovery kept)", "Download settings", "Storage and cleanup", "Automation rules",
            "Network check", "Search everything", "Open device Downloads folder", "Recovery and export"};
    static final String[] OVERFLOW_ICONS437 = {"pause", "play", "reload", "trash", "gear", "archive", "clock", "data",
            "search", "download", "file"};
    static final String[][] MENU_BIG437 = {{"Open", "file", "Open"}, {"Resume", "play", "Resume"},
            {"Retry", "reload", "Retry"}, {"Pause", "pause", "Pause"}, {"Share", "share", "Share"},
            {"Rename", "edit", "Rename"}, {"Copy link", "link", "Copy"}, {"Details", "info", "Details"}};
    static final Set<String> MENU_DANGER437 = new HashSet<>(Arrays.asList(new String[]{"Cancel download",
            "Cancel stream (retain work)", "Remove from list (stream work retained)"}));
    boolean hubDragging,hubFirstBuild;
    int hubGeneration;
    long hubLastScroll;
    Runnable hubRefresh;
    PopupWindow menu437;
    RabexMenuDialog overflowDialog;
    Runnable[] overflowPendingAction;
    Dialog sheet437;
    TextView totalSpeed;
    String filter = "All";
    final Set<Long> sel=new LinkedHashSet<>();
    final Map<Long,View> hubCards=new LinkedHashMap<>();
    final Map<Long,Integer> moveFrom=new HashMap<>();
    final Map<Long,LiveRow> liveRows = new LinkedHashMap<>();
    final Map<Long,Integer> visualStates = new HashMap<>();
    final MainActivity a;
    final DlEngine e;

    int teal() {
        return FeatureTheme.readableAccent(a,7);
    }
    DlUi(MainActivity m){a =m;e =DlEngine.get(m);}
    void perms(){ try{
        // Notification permission is requested at most once per install, because the notifAsked
        // flag is saved before the request whether or not the user answers.
        if(Build.VERSION.SDK_INT>=33&&a.checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=PackageManager.PERMISSION_GRANTED&&!a.sp.getBoolean("notifAsked",false)){a.sp.edit().putBoolean("notifAsked",true).apply();a.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},7720);}
        // Below API 29, public downloads need write access, so this is asked on every call until
        // granted; any Throwable is swallowed so a permission failure never aborts the caller.
        if(Build.VERSION.SDK_INT<29&&a.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED)a.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},7721);
    }catch(Throwable ignored){}}
    /**
     * The "Any" chip warns when a global Wi-Fi-only or pause-on-mobile setting will still hold the
     * download back.
     */
    String anyNetworkLabel(){return a.sp.getBoolean("wifiOnly",false)||a.sp.getBoolean("dlPauseMobile",false)?"Any (global Wi-Fi-only on)":"Any";}
    void newDownload(String url,String ua,String cd,String mime,String referer){newDownload(url,ua,cd,mime,referer,a.tab().incognito);}
    /**
     * Overloads fill defaults in order: private from the current tab, alive while the activity is
     * neither destroyed nor finishing, no plan, the video sheet when a plan is given, and original
     * output.
     */
    void newDownload(String url,String ua,String cd,String mime,String referer,boolean inc){newDownload(url,ua,cd,mime,referer,inc,()->!a.isDestroyed()&&!a.isFinishing());}void newDownload(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive){newDownloadPlan(url,ua,cd,mime,referer,inc,alive,"");}void newStreamDownload(String url,String ua,String referer,boolean inc,BooleanSupplier alive,String plan){newDownloadPlan(url,ua,null,"video/mp4",referer,inc,alive,plan);}void newDownloadPlan(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive,String plan){newDownloadPlan(url,ua,cd,mime,referer,inc,alive,plan,!plan.isEmpty());}void newVideoDownload(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive){newDownloadPlan(url,ua,cd,mime,referer,inc,alive,"",true);}void newDownloadPlan(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive,String plan,boolean videoDownloaderSheet){newDownloadPlanNamed(url,ua,cd,mime,referer,inc,alive,plan,videoDownloaderSheet,"");}void newDownloadPlanNamed(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive,String plan,boolean videoDownloaderSheet,String detectedName){newDownloadOutput(url,ua,cd,mime,referer,inc,alive,plan,videoDownloaderSheet,detectedName,VdOutputIntent.original());}void newDownloadOutput(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive,String plan,boolean videoDownloaderSheet,String detectedName,VdOutputIntent output){newDownloadOutputBatch(url,ua,cd,mime,referer,inc,alive,plan,videoDownloaderSheet,detectedName,output,null,null);}void newDownloadOutputBatch(String url,String ua,String cd,String mime,String referer,boolean inc,BooleanSupplier alive,String plan,boolean videoDownloaderSheet,String detectedName,VdOutputIntent output,List<DetectedMedia.Item> photos,Runnable onLifecycleClosed){
        // Only "original", or "mp3" with an empty plan, gets past here; a null output also gets
        // the MP3 toast. A private MP3 is refused before any UI is built.
        if(output==null||!(output.kind.equals("original")||output.kind.equals("mp3")&&plan.isEmpty())){RabexToast.show(a,"MP3 isn't available for this video.",1);return;}if(output.kind.equals("mp3")&&inc){RabexToast.show(a,"MP3 conversion is unavailable for private sources. Nothing queued.",1);return;}
        // With a stream plan the name is fixed: "RABEX-video.webm" for video/webm, otherwise
        // "RABEX-video.mp4".
        final String[] auto=new String[]{plan.isEmpty()?DlEngine.guessName(url,cd,mime):"RABEX-video"+("video/webm".equals(mime)?".webm":".mp4")};
        // One-element arrays let the lambdas below write these values. A global Wi-Fi rule forces
        // choice 1; otherwise the saved choice is clamped to 0..3, so a stored 7 becomes 3 and -2
        // becomes 0.
        final int[] task=new int[]{1};final int[] choice=new int[]{videoDownloaderSheet?Vd450.takeNet(0):(a.sp.getBoolean("wifiOnly",false)||a.sp.getBoolean("dlPauseMobile",false)?1:Math.max(0,Math.min(3,a.sp.getInt("dlNetworkChoice",0))))};final long[] added=new long[]{0};
        int accent=videoDownloaderSheet?FeatureTheme.readableAccent(a,0):teal();LinearLayout wrap=new LinearLayout(a);wrap.setOrientation(1);wrap.setPadding(a.dp(16),a.dp(2),a.dp(16),0);
        EditText nameIn=new EditText(a);nameIn.setTag("rabexNewDownloadField");
        // A non-blank detected name wins over the guessed one; either way it passes through
        // output.fileName.
        nameIn.setText(output.fileName(detectedName!=null&&!detectedName.trim().isEmpty()?DlEngine.clean(detectedName):auto[0]));nameIn.setSingleLine(true);nameIn.setTextColor(a.cText());
        // The kind, icon and risk text come from the starting name only and do not follow later
        // edits.
        String safetyKind=kindOf(nameIn.getText().toString(),mime,!plan.isEmpty());
        LinearLayout fileRow=new LinearLayout(a);fileRow.setGravity(Gravity.CENTER_VERTICAL);fileRow.setPadding(a.dp(10),a.dp(7),a.dp(6),a.dp(7));fileRow.setBackground(new SettingsFinish(a.dark(),a.dp(14),0).glassColor(accent));
        IconView safetyIcon=new IconView(a,kindIcon(safetyKind),Color.WHITE).stroke(1.7f);safetyIcon.setPadding(a.dp(8),a.dp(8),a.dp(8),a.dp(8));safetyIcon.setBackground(new SettingsFinish(false,a.dp(10),FeatureTheme.withAlpha(accent,255)));safetyIcon.setContentDescription(safetyKind);fileRow.addView(safetyIcon,new LinearLayout.LayoutParams(a.dp(34),a.dp(34)));
        LinearLayout names=new LinearLayout(a);names.setOrientation(1);names.setPadding(a.dp(8),0,0,0);nameIn.setBackground(null);nameIn.setPadding(0,a.dp(1),0,a.dp(1));nameIn.setTextSize(14);nameIn.setContentDescription(UiText.t("File name"));names.addView(nameIn,new LinearLayout.LayoutParams(-1,-2));
        TextView riskText=a.tv(safetyKind,11.5f,a.cSub());riskText.setTag("rabexKeepInk");names.addView(riskText);fileRow.addView(names,new LinearLayout.LayoutParams(0,-2,1f));
        // Selects the name without its extension and opens the keyboard.
        IconView rename=new IconView(a,"edit",accent).stroke(1.7f);rename.setPadding(a.dp(15),a.dp(15),a.dp(15),a.dp(15));rename.setContentDescription(UiText.t("Rename"));rename.setOnClickListener(v->{nameIn.requestFocus();String full=nameIn.getText().toString();int dot=full.lastIndexOf('.');nameIn.setSelection(0,dot<=0?full.length():dot);InputMethodManager im=(InputMethodManager)a.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);if(im!=null)im.showSoftInput(nameIn,0);});fileRow.addView(rename,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));wrap.addView(fileRow,new LinearLayout.LayoutParams(-1,-2));
        TextView note=a.tv("Checking file...",11.5f,a.cSub());note.setPadding(a.dp(4),a.dp(5),0,a.dp(2));wrap.addView(note);
        if(output.kind.equals("mp3")){TextView scope=a.tv(UiText.f("MP3 | %s kbps. The MP3 size can differ from the source size. The audio is converted on your phone after the download; if the audio type is not supported, you will see a clear error. The source and work files stay in app storage until you clear app data or uninstall the app.",String.valueOf(output.kbps)),12,a.cSub());scope.setPadding(0,a.dp(4),0,a.dp(8));wrap.addView(scope);}
        // The duplicate check uses the starting name and only shows a warning; it never blocks
        // queuing. Status 3 gets the "already downloaded" wording.
        DlCore.Item dup=e.findDuplicate(url,nameIn.getText().toString(),inc,inc);
        if(dup!=null){TextView dn=a.tv(dup.status==3?"You already downloaded this file.":"This link is already in your download list.",12.5f,a.dark()?0xffffb86b:0xffa0560a);dn.setTag("rabexKeepInk");dn.setPadding(a.dp(4),0,0,a.dp(6));wrap.addView(dn);}
        CheckBox priv=new CheckBox(a);CheckBox wifi=new CheckBox(a);CheckBox charging=new CheckBox(a);
        priv.setText(UiText.t("Private (hidden inside the app)"));priv.setChecked(inc);
        // With MP3 the private box is cleared and locked, so the item is always saved publicly.
        if(output.kind.equals("mp3")){priv.setChecked(false);priv.setEnabled(false);priv.setText(UiText.t("Private MP3 save unavailable"));}
        // The Wi-Fi box is never added to the layout; it only mirrors choice 1 and is what sets
        // item.wifiOnly on confirm.
        wifi.setText(UiText.t("Wi-Fi only"));charging.setText(UiText.t("Only while charging"));wifi.setChecked(choice[0]==1);
        TextView netTitle=a.tv(a.tr("Network").toUpperCase(Locale.getDefault()),11,a.cSub());netTitle.setLetterSpacing(.06f);netTitle.setPadding(a.dp(4),a.dp(10),0,a.dp(5));wrap.addView(netTitle);
        final String[] netValues=new String[]{"Any","Wi-Fi","Mobile","5G"};
        final String[] netLabels=new String[]{videoDownloaderSheet?"Any (Wi-Fi or mobile data)":anyNetworkLabel(),"Wi-Fi only","Mobile data only","5G only (confirmed NR; Android 10+)"};
        // The summary swaps in friendlier text only when the first label is exactly "Any"; the
        // global and video-sheet labels are shown as written.
        final LinearLayout netRow=new LinearLayout(a);final TextView[] netChips=new TextView[4];final TextView netNote=a.tv("Downloads only on 5G. Needs Phone permission to see your network.",11.5f,a.cSub());netNote.setPadding(a.dp(4),a.dp(6),0,a.dp(2));final TextView netSummary=a.tv("Any".equals(netLabels[0])?"Wi-Fi or mobile data":netLabels[0],11.5f,a.cSub());netSummary.setPadding(a.dp(4),a.dp(5),0,0);
        // Highlights the chosen network chip and syncs the summary, the 5G note and the Wi-Fi box.
        Runnable updateNet=()->{for(int ni=0;ni<netChips.length;ni++){boolean on=ni==choice[0];netChips[ni].setTextColor(on?Color.WHITE:a.cText());netChips[ni].setBackground(on?new SettingsFinish(false,a.dp(10),accent):new SettingsFinish(a.dark(),a.dp(10),0).glassColor(accent));}netNote.setVisibility(choice[0]==3?View.VISIBLE:View.GONE);CharSequence label=netChips[choice[0]].getContentDescription();netSummary.setText(choice[0]==0&&"Any".contentEquals(label)?"Wi-Fi or mobile data":label);wifi.setChecked(choice[0]==1);};
        // Each chip's content description holds its full label, which updateNet reads back. All
        // four chips must exist before updateNet first runs. Only the inner edges get a 3dp
        // margin.
        for(int ni=0;ni<netChips.length;ni++){final int chosen=ni;TextView chip=a.tv(netValues[chosen],13,a.cText());chip.setGravity(Gravity.CENTER);chip.setIncludeFontPadding(false);chip.setMinHeight(a.dp(32));chip.setTag("rabexKeepInk");chip.setContentDescription(netLabels[chosen]);chip.setFocusable(true);RabexMotion.press(chip);chip.setOnClickListener(v->{choice[0]=chosen;updateNet.run();});netChips[chosen]=chip;LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.setMargins(chosen==0?0:a.dp(3),0,chosen==3?0:a.dp(3),0);netRow.addView(chip,lp);}
        wrap.addView(netRow,new LinearLayout.LayoutParams(-1,-2));wrap.addView(netSummary);wrap.addView(netNote);
        // Remember starts checked only when a choice is already saved; the video sheet never shows
        // it and never saves.
        final CheckBox remember=new CheckBox(a);remember.setText(UiText.t("Remember this network for next time"));remember.setChecked(!videoDownloaderSheet&&a.sp.contains("dlNetworkChoice"));
        // Private, charging and remember are optional; the network choices stay
        // visible and these three collapse together.
        LinearLayout advanced=new LinearLayout(a);advanced.setOrientation(1);advanced.setVisibility(View.GONE);for(CheckBox option:new CheckBox[]{priv,charging,remember}){if(option==remember&&videoDownloaderSheet)continue;option.setTextColor(a.cText());option.setTextSize(13.5f);option.setMinHeight(a.dp(40));option.setButtonTintList(ColorStateList.valueOf(accent));advanced.addView(option);}
        // The options panel starts open for private sources so the checked private box is visible;
        // the closing updateNet.run() needs the chips built above.
        LinearLayout moreToggle=new LinearLayout(a);moreToggle.setGravity(Gravity.CENTER_VERTICAL);moreToggle.setMinimumHeight(a.dp(40));moreToggle.setPadding(a.dp(4),a.dp(4),0,0);moreToggle.setContentDescription(UiText.t("More options"));moreToggle.setFocusable(true);TextView moreText=a.tv("More options",13,accent);moreText.setTag("rabexKeepInk");moreText.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));moreToggle.addView(moreText);IconView moreIcon=new IconView(a,"down",accent).stroke(1.8f);LinearLayout.LayoutParams moreLp=new LinearLayout.LayoutParams(a.dp(16),a.dp(16));moreLp.leftMargin=a.dp(6);moreToggle.addView(moreIcon,moreLp);boolean open=inc||charging.isChecked();advanced.setVisibility(open?View.VISIBLE:View.GONE);moreIcon.setRotation(open?180:0);moreToggle.setOnClickListener(v->{boolean show=advanced.getVisibility()!=View.VISIBLE;advanced.setVisibility(show?View.VISIBLE:View.GONE);moreIcon.setRotation(show?180:0);if(show&&RabexMotion.enabled(a)){advanced.setAlpha(0f);advanced.animate().alpha(1f).setDuration(180).start();}});wrap.addView(moreToggle);wrap.addView(advanced);updateNet.run();
        // Fixed fields are set now; the editable ones, including the private flag set here from
        // inc, are overwritten from the controls on confirm.
        final DlCore.Item item=new DlCore.Item();item.desiredOutput=output.kind;item.mp3Kbps=output.kbps;item.url=url;item.ua=ua;item.referer=referer;item.mime=mime==null?"":mime;item.noNormalCookies=inc;item.streamPlan=plan;item.videoDownloaderPolicy=videoDownloaderSheet;
        // The count includes the main link, so 3 extra photos read "4 photos".
        note.setText(photos!=null&&!photos.isEmpty()?(photos.size()+1)+UiText.t(" photos: these settings apply to all. Each photo gets its own file name."):"");
        if(photos==null||photos.isEmpty())note.setVisibility(View.GONE);
        ScrollView scroll=new ScrollView(a);scroll.addView(wrap);
        // Unchecking remember deletes the saved choice, so the next sheet falls back to 0 unless a
        // global Wi-Fi rule applies.
        Runnable persist=()->{if(videoDownloaderSheet)return;(remember.isChecked()?a.sp.edit().putInt("dlNetworkChoice",choice[0]):a.sp.edit().remove("dlNetworkChoice")).apply();};
        // Null listeners here; the real ones are attached in the show listener so a click does not
        // auto-dismiss the dialog.
        AlertDialog dialog=a.ab().setTitle("New download").setView(scroll).setPositiveButton("Download",null).setNeutralButton("Add to queue",null).setNegativeButton("Cancel",null).create();
        DlPhotoSession session=new DlPhotoSession(alive,()->{if(dialog.isShowing())dialog.dismiss();});
        // Public downloads on Android 9 and older need storage permission before anything is queued.
        Consumer<Boolean> enqueue=start->{boolean storageOk=priv.isChecked()||Build.VERSION.SDK_INT>=29||a.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")==PackageManager.PERMISSION_GRANTED;if(!storageOk){perms();RabexToast.show(a,"Storage permission is needed. Nothing queued.",1);}
            // Nothing is persisted or read from the controls until the session confirms; added[0]
            // keeps the engine's return value.
            session.confirm(storageOk,()->{persist.run();item.filename=DlEngine.clean(nameIn.getText().toString());item.noNormalCookies=priv.isChecked();item.wifiOnly=wifi.isChecked();item.chargingOnly=charging.isChecked();item.network=choice[0];item.priority=task[0];added[0]=e.add(item,start);});};
        // Buttons exist only after show. Download starts the item at once; Add to queue passes
        // false so it only waits in the queue.
        dialog.setOnShowListener(x->{for(int id:new int[]{AlertDialog.BUTTON_POSITIVE,AlertDialog.BUTTON_NEUTRAL,AlertDialog.BUTTON_NEGATIVE}){Button b=dialog.getButton(id);if(b==null)continue;b.setTag("rabexCompactAction");PopupGlass.actionButton(b);TapFeedback.apply(b);}dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->enqueue.accept(true));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->enqueue.accept(false));});
        // The flag makes onLifecycleClosed run at most once, posted so it runs after the dismiss
        // finishes. The video theme is applied again after the first layout pass, only if the
        // dialog is still showing.
        final boolean[] lifecycleClosed={false};dialog.setOnDismissListener(d->{if(lifecycleClosed[0])return;lifecycleClosed[0]=true;if(onLifecycleClosed!=null)a.ui.post(onLifecycleClosed);});dialog.show();sheetWindow(dialog);if(!videoDownloaderSheet)SwipeSheet445.apply(a,dialog,7);if(videoDownloaderSheet){VdTheme.dialog(a,dialog);dialog.getWindow().getDecorView().post(()->{if(dialog.isShowing())VdTheme.dialog(a,dialog);});}
    }
}
