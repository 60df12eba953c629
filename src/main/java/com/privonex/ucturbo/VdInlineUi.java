/*
 * Builds an inline panel in a page slot for detected media: photo items get a review action,
 * several videos get a picker that re-shows one, and a single video gets a tappable VideoView
 * preview plus a download-options button. Previews either stream the option URL or run a pair job
 * and play the merged file. Each async callback captures previewGeneration and does nothing once
 * paused or clear has bumped it, and valid rechecks tab, page and privacy state first. A weak
 * static set of panels lets stopForRecovery pause them all.
 */
package com.privonex.ucturbo;

import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/** Inline preview and download options for detected media, shown in a page slot. */
final class VdInlineUi {
    /**
     * Held weakly, so panels that are no longer referenced drop out; each constructor registers
     * itself.
     */
    static final Set<VdInlineUi> views = Collections.newSetFromMap(new WeakHashMap<>());
    static boolean recoveryBusy;
    /**
     * Pauses every panel, using a snapshot of the set, then returns false if any panel is still
     * playbackBusy, which after paused means its stopPlayback threw.
     */
    static boolean stopForRecovery(){
        for(VdInlineUi v:new ArrayList<>(views)) v.paused();
        for(VdInlineUi v:views) if(v.playbackBusy) return false;
        return true;
    }
    final MainActivity activity; final LinearLayout slot; final BooleanSupplier attached;
    Runnable downloadWatch; Runnable playbackWatch; boolean playbackBusy; boolean active; VideoView preview;
    DlCore.Item pairPreview; long previewGeneration;
    VdInlineUi(MainActivity a, LinearLayout s, BooleanSupplier att){activity=a;slot=s;attached=att;views.add(this);}
    /**
     * Full teardown: cancels both watchers and any pair job, bumps previewGeneration so pending
     * callbacks return early, and sets active false, which makes valid fail from then on.
     */
    void clear(){if(downloadWatch!=null){activity.ui.removeCallbacks(downloadWatch);downloadWatch=null;}
        if(pairPreview!=null){DlCore.stopNow(pairPreview,2);pairPreview=null;} previewGeneration++; playbackBusy=false;
        active=false;if(playbackWatch!=null){activity.ui.removeCallbacks(playbackWatch);playbackWatch=null;}
        if(preview!=null){try{preview.stopPlayback();}catch(RuntimeException ignored){}preview=null;}slot.removeAllViews();slot.setVisibility(View.GONE);}
    /** Polls the item and shows its progress until it reaches a final status. */
    void trackDownload(DlCore.Item item){if(downloadWatch!=null)activity.ui.removeCallbacks(downloadWatch); TextView state=VdTheme.text(activity,"Queued. Waiting for transfer.",13); slot.addView(state);
        // Statuses 3, 4 and 6 end the polling; the watcher also drops itself once the slot is
        // detached or the activity is destroyed or finishing, otherwise it reposts after 500 ms.
        downloadWatch=new Runnable(){public void run(){if(!attached.getAsBoolean()||activity.isDestroyed()||activity.isFinishing()){downloadWatch=null;return;}state.setText(Vd450.track(item));if(item.status==3||item.status==4||item.status==6)downloadWatch=null;else activity.ui.postDelayed(this,500);}}; activity.ui.post(downloadWatch);}
    /**
     * Lighter than clear: it keeps the views and active flag; playbackBusy ends true only when
     * stopPlayback threw, and that makes stopForRecovery return false.
     */
    void paused(){if(pairPreview!=null){DlCore.stopNow(pairPreview,2);pairPreview=null;}previewGeneration++;playbackBusy=false;if(playbackWatch!=null){activity.ui.removeCallbacks(playbackWatch);playbackWatch=null;}if(preview!=null){try{preview.stopPlayback();}catch(RuntimeException e){playbackBusy=true;}}}
    /**
     * Every deferred action checks this: the panel must still be shown, outside private mode and
     * incognito tabs, with mediaQuality confirming t, w, g and u are current.
     */
    boolean valid(MainActivity.Tab t,WebView w,long g,String u){return active&&!activity.privateWorldActive&&!t.incognito&&attached.getAsBoolean()&&activity.mediaQuality().current(t,w,g,u);}
    void showPreferred(String kind,List<DetectedMedia.Item>items,MainActivity.Tab t,WebView w,long g,String u,String ua){showPreferred(kind,items,t,w,g,u,ua,false);}
    /**
     * preferred outlives this call; "mp3" opens download options with the audio flag set.
     */
    void showPreferred(String kind,List<DetectedMedia.Item>items,MainActivity.Tab t,WebView w,long g,String u,String ua,boolean auto){preferred=kind;show(items,t,w,g,u,ua,auto);} String preferred="video";
    void show(List<DetectedMedia.Item>items,MainActivity.Tab t,WebView w,long g,String u,String ua){show(items,t,w,g,u,ua,false);}
    /**
     * An item counts as video when any option kind is not "image"; with no such item the photo
     * path runs, and several videos each re-show the panel for that one item.
     */
    void show(List<DetectedMedia.Item>items,MainActivity.Tab t,WebView w,long g,String u,String ua,boolean autoPreview){clear();active=true;slot.setVisibility(View.VISIBLE);List<DetectedMedia.Item>videos=new ArrayList<>();for(DetectedMedia.Item i:items){boolean vid=false;for(DetectedMedia.Option o:i.options)if(!"image".equals(o.kind)){vid=true;break;}if(vid)videos.add(i);}if(videos.isEmpty()){slot.addView(VdTheme.text(activity,items.size()>1?items.size()+UiText.t(" photos found"):UiText.t("Photo sources found"),14));slot.addView(VdTheme.action(activity,"Review photo",true,()->{if(valid(t,w,g,u)&&!items.isEmpty()){if(items.size()==1)VdPhotoUi.show(activity.mediaQuality(),items.get(0),t,w,g,u,ua,false);else{String[]names=new String[items.size()];for(int j=0;j<names.length;j++)names[j]=items.get(j).title;activity.listSheet("Post photos","Each photo is downloaded separately. No download queued.",names,idx->{if(valid(t,w,g,u))VdPhotoUi.show(activity.mediaQuality(),items.get(idx),t,w,g,u,ua,false);});}}}));return;}if(videos.size()>1){slot.addView(VdTheme.text(activity,"Media from this link",14));for(DetectedMedia.Item item:videos)slot.addView(VdTheme.action(activity,item.title,false,()->{if(valid(t,w,g,u))show(Collections.singletonList(item),t,w,g,u,ua);}));return;}
        // selected is an index into media.options, seeded with the first visible one.
        final DetectedMedia.Item media=videos.get(0);final int[]selected={0};List<Integer>visible=VdSheetOptions.visible(media,false);if(visible.isEmpty()){slot.addView(VdTheme.text(activity,"No supported video source",14));return;}selected[0]=visible.get(0);slot.addView(VdTheme.text(activity,"Fetched video",14));
        FrameLayout frame=new FrameLayout(activity);frame.setBackgroundColor(0xff172c3e);VideoView video=new VideoView(activity);preview=video;frame.addView(video,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));TextView play=VdTheme.text(activity,"Tap to preview",14);play.setGravity(Gravity.CENTER);play.setTextColor(0xffffffff);frame.addView(play,new FrameLayout.LayoutParams(-1,-1));
        slot.addView(frame,new LinearLayout.LayoutParams(-1,activity.dp(165)));TextView title=VdTheme.text(activity,media.title,14);title.setTypeface(Typeface.DEFAULT_BOLD);title.setMaxLines(2);slot.addView(title);Runnable[]label={null};
        // An invalid context clears the panel and marks media quality stale instead of opening the
        // sheet.
        label[0]=()->{};TextView action=VdTheme.action(activity,"Download options",true,()->{if(!valid(t,w,g,u)){clear();activity.mediaQuality().stale();return;}paused();VdPreviewUi.show(activity.mediaQuality(),media,t,w,g,u,ua,false,"mp3".equals(preferred));});
        // Every touch is consumed; release clicks only after an upward swipe over 24dp or under
        // 12dp of travel. At density 1, down at y=100 and up at y=60 moves 40 up, a click; up at
        // y=118 does nothing.
        slot.addView(action);action.setContentDescription(UiText.t("Download options. Swipe up or tap for audio and video choices."));float[]y={0};action.setOnTouchListener((v,event)->{if(event.getActionMasked()==MotionEvent.ACTION_DOWN){y[0]=event.getY();return true;}if(event.getActionMasked()==MotionEvent.ACTION_UP&&(y[0]-event.getY()>activity.dp(24)||Math.abs(y[0]-event.getY())<activity.dp(12)))v.performClick();return true;});
        play.setOnClickListener(v->{
            // A throwaway request with networkMode 0 and the video-downloader policy asks whether
            // preview traffic is allowed; the block reason is shown, or "Offline" when none is
            // given.
            if(recoveryBusy){RabexToast.show(activity,"Preview recovery is busy",1);return;}if(!valid(t,w,g,u)){clear();return;}DlCore.Item networkRequest=new DlCore.Item();networkRequest.networkMode=0;networkRequest.videoDownloaderPolicy=true;DlEngine engine=activity.dl().e;String blocked=engine.networkBlock(networkRequest);if(!engine.online()||!blocked.isEmpty()){RabexToast.show(activity,blocked.isEmpty()?"Offline":blocked,1);return;}
            DetectedMedia.Option option=media.options.get(selected[0]);
            // The chosen network index (4 is Cancel) goes to the pair job. generation is read
            // after paused bumps the counter, so a later pause or clear turns ready, unavailable
            // and the player callbacks into no-ops.
            if(VdPairPreviewPolicy.needsMerge(option)){VdPublicPairPlan plan;try{plan=VdPairMediaSource.read(option);}catch(IOException e){play.setText(UiText.t("Selected preview source changed"));return;}activity.abItems("Prepare preview",Vd450.previewNote(option.reportedSize)).setItems(UiText.t(new String[]{"Any (Wi-Fi or mobile data)","Wi-Fi only","Mobile data only","5G only","Cancel"}),(dialog,which)->{if(recoveryBusy||which==4||!valid(t,w,g,u))return;paused();long generation=previewGeneration;playbackBusy=true;play.setText(UiText.t("Preparing audio + video preview"));pairPreview=VdPairPreviewJob.start(activity,plan,which,Dlx451.safe(()->generation==previewGeneration&&valid(t,w,g,u)),new VdPairPreviewJob.Result(){public void ready(File merged){if(generation!=previewGeneration||!valid(t,w,g,u))return;pairPreview=null;video.setOnPreparedListener(mp->{if(generation!=previewGeneration||!valid(t,w,g,u))return;mp.setLooping(false);video.start();play.setVisibility(View.GONE);});video.setOnErrorListener((mp,what,extra)->{if(generation!=previewGeneration)return true;paused();play.setText(UiText.t("Merged preview unavailable"));play.setVisibility(View.VISIBLE);return true;});video.setOnCompletionListener(mp->{if(generation==previewGeneration){paused();play.setText(UiText.t("Replay preview"));play.setVisibility(View.VISIBLE);}});playbackWatch=()->{if(generation!=previewGeneration)return;if(!valid(t,w,g,u)){paused();play.setVisibility(View.VISIBLE);return;}activity.ui.postDelayed(playbackWatch,250);};activity.ui.post(playbackWatch);video.setVideoPath(merged.getAbsolutePath());}public void unavailable(String message){if(generation==previewGeneration){pairPreview=null;playbackBusy=false;play.setText(UiText.t(message));play.setVisibility(View.VISIBLE);}}});}).show();return;}
            // Direct streaming sends the page's user agent and URL as Referer; here an invalid
            // context at prepare time clears the panel.
            Map<String,String>headers=new HashMap<>();headers.put("User-Agent",ua);headers.put("Referer",u);paused();long generation=previewGeneration;playbackBusy=true;try{video.setOnPreparedListener(mp->{if(generation!=previewGeneration)return;if(valid(t,w,g,u)){mp.setLooping(false);video.start();play.setVisibility(View.GONE);}else clear();});video.setOnErrorListener((mp,what,extra)->{if(generation!=previewGeneration)return true;paused();if(valid(t,w,g,u)){play.setText(UiText.t("Preview unavailable. Review source."));play.setVisibility(View.VISIBLE);}return true;});video.setOnCompletionListener(mp->{if(generation!=previewGeneration)return;paused();play.setText(UiText.t("Replay preview"));play.setVisibility(View.VISIBLE);});
                // This watcher also stops playback once the engine is offline or blocks the
                // request.
                playbackWatch=()->{if(generation!=previewGeneration)return;if(valid(t,w,g,u)&&engine.online()&&engine.networkBlock(networkRequest).isEmpty()){activity.ui.postDelayed(playbackWatch,250);return;}paused();play.setVisibility(View.VISIBLE);};activity.ui.post(playbackWatch);video.setVideoURI(Uri.parse(option.url),headers);}catch(RuntimeException e){paused();play.setText(UiText.t("Preview unavailable. Review source."));}});
        label[0].run();
        // autoPreview skips the tap and opens the download options sheet at once.
        if(autoPreview&&valid(t,w,g,u)){paused();VdPreviewUi.show(activity.mediaQuality(),media,t,w,g,u,ua,false,"mp3".equals(preferred));}}
}
