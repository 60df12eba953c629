/*
 * Turns one pasted YouTube link into a downloadable video-plus-audio pair. It reads public
 * metadata, keeps the video-only and audio-only formats that can be paired, measures their exact
 * byte sizes, shows a quality chooser, and then checks the chosen pair on a background thread
 * before handing it to download review or the queue. A watchdog on the UI handler runs every 100
 * ms. It cancels size probes that pass their deadlines and stops the whole request when `block()`
 * reports a reason or the chooser is not ready in time. Worker threads share the in-flight
 * `probes` map and the volatile `ended`, `chooserReady` and `sizeDeadline` fields. `exactLengths`
 * is replaced on the UI thread and never changed in place. `finish`, `cancel` and `fail` all tear
 * down through `finish`, which the `ended` flag makes run only once.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.WebView;

import java.net.URLDecoder;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class VdYoutubeSource {
    final MainActivity activity;
    final String requested, id, entryBlock;
    final BooleanSupplier attached;
    final Consumer<String> status;
    final VdPasteUi.InlineResult result;
    final VdYoutubeContext context;
    final MainActivity.Tab tab;
    final DlCore.Item policy = new DlCore.Item();
    /**
     * In-flight size probes keyed by source URL, so the watchdog, `cancelProbe` and `finish` can
     * stop them from other threads; `exact` removes its own entry in a finally block.
     */
    final Map<String,DlCore.Item> probes = new ConcurrentHashMap<>();
    final VdSizeRetryState sizeRetry = new VdSizeRetryState();
    /**
     * `web`, `epoch` and `page` are the tab snapshot that `block()` compares against;
     * `chooserReady` turns off the start deadline, and `ended` makes teardown run once.
     */
    WebView web; long epoch; String page; volatile boolean chooserReady, ended;
    /**
     * `exactLengths` stays null until the first size pass completes; after that it maps format id
     * to byte count and may lack ids whose size could not be measured.
     */
    Runnable watch; long deadline; VdMetadataClient client; Map<String,Long> exactLengths;
    /**
     * Zero means no bulk size pass is running; otherwise it is the elapsed-realtime cutoff after
     * which every probe is stopped.
     */
    volatile long sizeDeadline;

    /**
     * With no open tabs, `tab` and `web` are null, `epoch` is 0 and `page` is empty. The
     * constructor throws when `identity` rejects the link, so no instance exists for unsupported
     * input.
     */
    VdYoutubeSource(MainActivity activity,String requested,BooleanSupplier attached,
            Consumer<String> status,VdPasteUi.InlineResult result) throws IOException {
        this.activity=activity;this.requested=requested;id=identity(requested);this.attached=attached;
        this.status=status;this.result=result;context=new VdYoutubeContext(activity);
        entryBlock=context.block;tab=activity.tabs.isEmpty()? null:activity.tab();
        web=tab!=null? tab.wv:null;epoch=tab==null? 0:tab.permissionEpoch;
        page=tab==null? "":tab.url;policy.videoDownloaderPolicy=true;policy.networkMode=0;
    }
    /**
     * Only https on the default port with no user info is accepted, and every failure, including a
     * URI syntax error, becomes one IOException. For example, youtu.be/abcdefghijk gives path
     * "/abcdefghijk", which becomes "abcdefghijk" once the leading slash is stripped. Other hosts
     * leave the id empty, so the final 11-character check rejects them.
     */
    static String identity(String raw) throws IOException {
        try{URI uri=new URI(raw);String host=uri.getHost()==null? "":uri.getHost().toLowerCase(Locale.ROOT),id="";
            if(!"https".equals(uri.getScheme())||uri.getRawUserInfo()!=null
                    ||!(uri.getPort()==-1||uri.getPort()==443))throw new Exception();
            if(host.equals("youtu.be")) id=uri.getPath().replaceFirst("^/","");
            else if(host.equals("youtube.com")||host.equals("www.youtube.com")||host.equals("m.youtube.com")){
                if(uri.getPath().equals("/watch")){int found=0;String query=uri.getRawQuery()==null?"":uri.getRawQuery();
                    // A bare "v" with no "=" is not counted; the value is percent-decoded before
                    // the 11-character check. A query such as "v=a&v=b" gives found=2 and is
                    // rejected.
                    for(String part:query.split("&")){String[] p=part.split("=",2);if(p[0].equals("v")&&p.length==2){id=URLDecoder.decode(p[1],"UTF-8");found++;}}
                    if(found!=1)throw new Exception();
                } else if(uri.getPath().matches("^/(shorts|embed)/[A-Za-z0-9_-]{11}/?$"))
                    id=uri.getPath().split("/")[2];
            }
            // For "/shorts/abcdefghijk/", the split gives ["", "shorts", "abcdefghijk"], so index
            // 2 is the id.
            if(!id.matches("[A-Za-z0-9_-]{11}"))throw new Exception();return id;
        }catch(Exception e){throw new IOException("Use one ordinary public YouTube video link");}
    }
    /**
     * An empty string means the request may continue; `valid()` is the cancellation test passed to
     * the metadata client, the size checker and every worker loop.
     */
    String block(){return VdYoutubeContext.reason(activity,tab,web,epoch,page,requested,attached,ended,policy);}
    boolean valid(){return block().isEmpty();}
    /**
     * Gates are checked in order: ARM64 support, the block captured at construction, preflight,
     * context preparation, then a fresh tab snapshot. The first non-empty reason ends the request
     * through `fail`.
     */
    void start(){
        boolean arm=false;for(String abi:Build.SUPPORTED_ABIS)if(abi.equals("arm64-v8a"))arm=true;
        if(!arm){fail("YouTube download needs a 64-bit (ARM64) phone. This phone is 32-bit. Nothing downloaded.");return;}
        if(!entryBlock.isEmpty()){fail(VdYoutubeContext.message(entryBlock));return;}
        String preflight=VdYoutubeContext.preflight(activity,attached,requested,policy);
        if(!preflight.isEmpty()){fail(VdYoutubeContext.message(preflight));return;}
        context.prepare(activity);if(!context.block.isEmpty()){fail(VdYoutubeContext.message(context.block));return;}
        web=tab.wv;epoch=tab.permissionEpoch;page=tab.url;String block=block();
        if(!block.isEmpty()){fail(VdYoutubeContext.message(block));return;}
        // The whole metadata and size phase has 90 seconds to reach the chooser; `qualify` later
        // re-arms this with 45 seconds.
        deadline=SystemClock.elapsedRealtime()+90000;
        // On each tick, the watchdog first stops expired retry probes, then stops any probes past
        // the bulk size deadline, and finally stops everything if the request became invalid or
        // the chooser missed its deadline. Otherwise it reposts itself until `finish` removes it.
        watch=()->{if(ended)return;if(sizeRetry.expired(SystemClock.elapsedRealtime()))
            for(String url:sizeRetry.active())cancelProbe(url);
            if(sizeDeadline>0&&SystemClock.elapsedRealtime()>=sizeDeadline)
                for(DlCore.Item item:probes.values())DlCore.stopNow(item,2);
            if(!valid()||(!chooserReady&&SystemClock.elapsedRealtime()>=deadline)){cancel();
                status.accept("Source request stopped. Nothing queued.");return;}
            activity.ui.postDelayed(watch,100);};activity.ui.post(watch);
        activity.vdPaste().work(0,1);status.accept("Reading public metadata. Nothing downloaded.");
        // Metadata that arrives after the request became invalid is dropped; an unavailable result
        // ends the request with the client's message.
        client=new VdMetadataClient(activity,requested,this::valid,new VdMetadataClient.Result(){
            public void ready(String json){if(valid())choose(json);}
            public void unavailable(String message){fail(message);}});client.start();
    }
    /**
     * Runs twice on the same JSON. The first pass, with `exactLengths` null, starts background
     * size checks and returns. That thread sets `exactLengths` and calls `choose` again on the UI
     * thread, which then builds the chooser.
     */
    void choose(String json){
        try{JSONObject root=new JSONObject(json);if(!id.equals(root.getString("id")))
            throw new IOException("Source identity changed");JSONArray formats=root.getJSONArray("formats");
            if(formats.length()>40)throw new IOException("Too many sources");
            List<JSONObject> video=new ArrayList<>(),audio=new ArrayList<>();
            // Video is kept when it is video-only, its codec is supported on this SDK, and its
            // container matches (vp9 in webm, other codecs in mp4). Audio is kept when it is
            // audio-only and is either AAC in m4a or, on API 29 and above, Opus in webm.
            for(int i=0;i<formats.length();i++){JSONObject f=formats.getJSONObject(i);String vc=f.getString("vcodec"),ac=f.getString("acodec");
                if(f.getString("kind").equals("video")&&VdPairCodecs.videoSupported(vc,android.os.Build.VERSION.SDK_INT)&&f.getString("ext")
                        .equals(VdPairCodecs.video(vc).equals("vp9")?"webm":"mp4")&&ac.equals("none"))video.add(f);
                if(f.getString("kind").equals("audio")&&vc.equals("none")&&((VdPairCodecs.audio(ac).equals("aac")&&f.getString("ext")
                        .equals("m4a"))||(Build.VERSION.SDK_INT>=29&&VdPairCodecs.audio(ac).equals("opus")
                                &&f.getString("ext").equals("webm"))))audio.add(f);}
            // Drops a video whose preferred audio codec has no audio candidate, so every remaining
            // video can be paired.
            video.removeIf(f->{String pref=VdPairCodecs.audioFor(f.optString("vcodec"));for(JSONObject a:audio)
                if(VdPairCodecs.audio(a.optString("acodec")).equals(pref))return false;return true;});
            // One video per height: a later candidate replaces the kept one only with a lower preference value.
            LinkedHashMap<Integer,JSONObject> bestVideo=new LinkedHashMap<>();
            // A format with no height is grouped under 0. On equal preference the first candidate
            // seen stays, and the map keeps the order in which heights first appear.
            for(JSONObject f:video){int height=f.optInt("height");JSONObject old=bestVideo.get(height);
                if(old==null||VdPairCodecs.preference(f.optString("vcodec"))<VdPairCodecs.preference(old.optString("vcodec")))
                    bestVideo.put(height,f);}
            video=new ArrayList<>(bestVideo.values());
            if(video.isEmpty()||audio.isEmpty())throw new IOException("No supported lossless source pair");
            // First pass: measure every candidate, then re-enter to show the chooser.
            if(exactLengths==null){
                // Targets list the videos first, then the audio formats, each identified by format
                // id and URL.
                List<VdSourceSizes.Target> targets=new ArrayList<>();
                for(JSONObject f:video)targets.add(new VdSourceSizes.Target(f.optString("id"),f.optString("url"),""));
                for(JSONObject a:audio)targets.add(new VdSourceSizes.Target(a.optString("id"),a.optString("url"),""));
                // Both the watchdog and each probe's `networkBlock` stop probes once these 45
                // seconds pass.
                sizeDeadline=SystemClock.elapsedRealtime()+45000;
                // Progress counts one step per target plus one final step for showing the chooser.
                status.accept("Formats ready. Checking source sizes...");activity.vdPaste().work(1,targets.size()+1);
                // `box` holds the latest snapshot reported during the check, and its byte map
                // becomes `exactLengths` once the check returns.
                new Thread(()->{try{VdSourceSizes.Snapshot[] box=new VdSourceSizes.Snapshot[1];
                    new VdSourceSizesV2().check(targets,this::valid,this::exact,this::cancelProbe,last->{
                        box[0]=last;activity.ui.post(()->{if(valid())
                            activity.vdPaste().work(last.checked+1,last.total+1);});},
                        SystemClock::elapsedRealtime,sizeDeadline);
                    // Clearing `sizeDeadline` stops the watchdog from cancelling probes, and
                    // setting `chooserReady` disables the 90-second deadline before `choose`
                    // re-enters and takes the chooser branch.
                    activity.ui.post(()->{if(!valid())return;sizeDeadline=0;
                        exactLengths=box[0].bytes;chooserReady=true;activity.vdPaste().work(targets.size()+1,targets.size()+1);choose(json);});
                }catch(Exception e){activity.ui.post(()->fail("Source size checks stopped. Nothing queued."));}
                },"vd-source-sizes").start();return;}
            chooserReady=true;status.accept("Formats and size checks ready. Choose a quality. Nothing queued.");
            DetectedMedia.Item c=new DetectedMedia.Item();c.title=root.optString("title","YouTube video");c.poster="";
            // Identity keys are used because options are matched by reference.
            IdentityHashMap<DetectedMedia.Option,JSONObject> byOption=new IdentityHashMap<>();
            for(JSONObject f:video){DetectedMedia.Option o=new DetectedMedia.Option();o.url=f.getString("url");
                o.reportedMime=VdPairCodecs.video(f.optString("vcodec")).equals("vp9")?"video/webm":"video/mp4";
                o.mime=o.reportedMime;o.kind="video";o.label="Public metadata candidate, not probed";c.options.add(o);byOption.put(o,f);}
            // These one-element arrays let the callbacks share and update the selected audio index
            // and the audio codec the current video needs, which starts as AAC.
            int[] audioChoice={0};String[] need={"aac"};
            // Set once `advanced` or `submit` proceeds; it blocks further selection and retries
            // and keeps `closed()` from cancelling the hand-off.
            AtomicBoolean qualifying=new AtomicBoolean();
            VdPreviewUi.show(activity.mediaQuality(),c,tab,web,epoch,page,"RABEX-Media-Download/1.0",false,false,new VdPreviewUi.Candidates(){
                // Sizes the pair using the selected audio if its codec fits this video, otherwise
                // the first audio with the fitting codec. If none fits, the selection is kept.
                public String size(DetectedMedia.Option option){JSONObject f=byOption.get(option);if(f==null)return "Size unavailable";
                    String want=VdPairCodecs.audioFor(f.optString("vcodec"));JSONObject a=audio.get(audioChoice[0]);
                    if(!VdPairCodecs.audio(a.optString("acodec")).equals(want))for(int i=0;i<audio.size();i++)
                        if(VdPairCodecs.audio(audio.get(i).optString("acodec")).equals(want)){a=audio.get(i);break;}
                    return VdLargePolicy.sizeLabel(exactLengths.get(f.optString("id")),exactLengths.get(a.optString("id")));}
                // Closing the sheet without proceeding cancels the request and releases the
                // context.
                public void closed(){if(!qualifying.get())cancel();}
                public String sizeExplanation(DetectedMedia.Option option){JSONObject f=byOption.get(option);if(f==null)return "Source size has not been verified.";
                    JSONObject a=audio.get(audioChoice[0]);Long vb=exactLengths.get(f.optString("id")),ab=exactLengths.get(a.optString("id"));
                    // An empty string means both sizes are known and `pairBytes` accepts them;
                    // otherwise the user sees the rejection message from `pairBytes`.
                    if(vb!=null&&ab!=null){try{VdLargePolicy.pairBytes(vb,ab);return "";}catch(IOException e){return e.getMessage();}}
                    String v=f.optString("url"),aUrl=a.optString("url");
                    if(vb==null&&sizeRetry.checking(v)||ab==null&&sizeRetry.checking(aUrl))return "Checking missing source size for this quality. Download waits for size checks to settle.";
                    if(sizeRetry.busy())return "Another quality's size check is running. This size is still unverified.";
                    // A side counts as tried when its size is known or a retry was already
                    // attempted for its URL; only untried pairs invite another tap.
                    boolean tried=(vb!=null||sizeRetry.attempted(v))&&(ab!=null||sizeRetry.attempted(aUrl));
                    return tried?"Size not known yet.":"Size not known yet. Tap this quality to try again.";}
                public String quality(DetectedMedia.Option option){JSONObject f=byOption.get(option);return f==null?"Original source":
                    f.optInt("height")+"p";}
                // Keeps the current audio when its codec already fits, otherwise switches to the
                // first fitting track. With no fitting track the index is unchanged.
                public void selected(DetectedMedia.Option option){JSONObject f=byOption.get(option);if(f==null)return;
                    need[0]=VdPairCodecs.audioFor(f.optString("vcodec"));JSONObject cur=audio.get(audioChoice[0]);
                    if(VdPairCodecs.audio(cur.optString("acodec")).equals(need[0]))return;
                    for(int i=0;i<audio.size();i++)if(VdPairCodecs.audio(audio.get(i).optString("acodec")).equals(need[0])){audioChoice[0]=i;return;}}
                // Retries sizes only for the chosen video and audio ids still missing from
                // `exactLengths`; a negative generation means no retry starts.
                public void userSelected(DetectedMedia.Option option,Runnable update){selected(option);JSONObject f=byOption.get(option);
                    if(f==null||!valid()||qualifying.get())return;JSONObject[] chosen={f,audio.get(audioChoice[0])};
                    Map<String,JSONObject> missing=new LinkedHashMap<>();for(JSONObject item:chosen)
                        if(!exactLengths.containsKey(item.optString("id")))missing.put(item.optString("url"),item);
                    long generation=sizeRetry.begin(missing.keySet(),SystemClock.elapsedRealtime());if(generation<0)return;
                    new Thread(()->{Map<String,Long> results=new HashMap<>();
                        for(Map.Entry<String,JSONObject> entry:missing.entrySet()){
                            // URLs are tried one at a time. The loop stops when the request is
                            // invalid, a hand-off began, or the generation is no longer allowed,
                            // and it skips a URL whose attempt is refused.
                            if(!valid()||qualifying.get()||!sizeRetry.allowed(generation,SystemClock.elapsedRealtime()))break;
                            if(!sizeRetry.attempt(generation,entry.getKey(),SystemClock.elapsedRealtime()))continue;
                            // A failed probe is ignored, so that size simply stays unknown; a
                            // result is kept only if its generation is still allowed.
                            try{long size=exact(entry.getKey());
                                if(sizeRetry.allowed(generation,SystemClock.elapsedRealtime()))results.put(entry.getValue().optString("id"),size);
                            }catch(Exception ignored){}
                        }
                        // The map is rebuilt as a new unmodifiable copy rather than changed in
                        // place. `settle` returns a queued follow-up, such as a deferred hand-off,
                        // and otherwise the sheet is refreshed.
                        activity.ui.post(()->{if(!valid()){sizeRetry.close();return;}LinkedHashMap<String,Long> merged=
                            new LinkedHashMap<>(exactLengths);merged.putAll(results);exactLengths=Collections.unmodifiableMap(merged);
                            Runnable next=sizeRetry.settle(generation);if(next!=null)next.run();else update.run();});
                    },"vd-selected-size-retry").start();}
                public String audioLabel(){return need[0].toUpperCase(Locale.ROOT)+" · "+
                    audio.get(audioChoice[0]).optString("id")+"  ›";}
                // Lists only tracks with the needed codec, numbered from 1; the picked row maps
                // back to an index in `audio` through `choices`.
                public void chooseAudio(Runnable update){if(!valid()||qualifying.get())return;
                    List<Integer> choices=new ArrayList<>();for(int i=0;i<audio.size();i++)
                        if(VdPairCodecs.audio(audio.get(i).optString("acodec")).equals(need[0]))choices.add(i);
                    String[] rows=new String[choices.size()];
                    for(int i=0;i<rows.length;i++)rows[i]=Vd450.audioLabel(
                        need[0].toUpperCase(Locale.ROOT),audio.get(choices.get(i)).optDouble("abr",0),
                        audio.get(choices.get(i)).optString("language",""),i+1);
                    activity.listSheet("Audio track","Compatible public source candidates. Exact bytes checked after review.",rows,
                        i->{if(!valid()||qualifying.get())return;audioChoice[0]=choices.get(i);update.run();});}
                // Each later probe copies this mode, and the network block check runs against
                // `policy`.
                public void network(int mode){policy.networkMode=mode;}
                // `compareAndSet` lets only one of `advanced` and `submit` proceed, and the flag
                // is cleared when the option is unknown. The hand-off is routed through
                // `sizeRetry.then` so a running retry settles first.
                public void advanced(DetectedMedia.Option option,Dialog sheet){if(!valid()||!qualifying.compareAndSet(false,true))return;
                    JSONObject f=byOption.get(option);if(f==null){qualifying.set(false);return;}
                    sheet.dismiss();Runnable open=()->qualify(json,root.optString("title","YouTube video"),
                        f.optString("id"),audio.get(audioChoice[0]).optString("id"));
                    if(sizeRetry.busy())status.accept("Finishing the source size check before download review. Nothing queued.");
                    sizeRetry.then(open);}
                // Same hand-off as `advanced`, but `qualify` is told to queue the download
                // directly.
                public void submit(DetectedMedia.Option option,Dialog sheet){
                    if(!valid()||!qualifying.compareAndSet(false,true))return;JSONObject f=byOption.get(option);
                    if(f==null){qualifying.set(false);return;}sheet.dismiss();Runnable open=()->qualify(json,
                        root.optString("title","YouTube video"),f.optString("id"),
                        audio.get(audioChoice[0]).optString("id"),true);
                    if(sizeRetry.busy())status.accept("Finishing the source size check before download review. Nothing queued.");
                    sizeRetry.then(open);
                }
            });
        }catch(Exception e){fail(Vd450.ytFailEn(e));}
    }
    /**
     * Returns the exact byte length of one source URL by running a cookie-free probe. The probe is
     * registered in `probes` so others can stop it. A stop code, or a total of zero or less,
     * becomes an IOException.
     */
    long exact(String url)throws Exception{
        if(!valid())throw new IOException("Source request stopped");
        VdPublicPairPlan.checked(url);DlCore.Item it=new DlCore.Item();it.url=url;it.ua="RABEX-Media-Download/1.0";
        it.videoDownloaderPolicy=true;it.noNormalCookies=true;it.publicMediaTransport=true;
        it.networkMode=policy.networkMode;it.name="source.mp4";it.mime="video/mp4";probes.put(url,it);try{
        new DlCore(new DlCore.Env(){public void changed(DlCore.Item x){}
            public long freeSpace(File f){return activity.dl().e.freeSpace(f);}
            public boolean online(){return activity.dl().e.online();}
            // Before reporting the network block, this stops the probe when the request is
            // invalid, the bulk size deadline passed, or the retry window expired.
            public String networkBlock(DlCore.Item x){if(!valid()||(sizeDeadline>0&&SystemClock.elapsedRealtime()>=sizeDeadline)||
                    sizeRetry.expired(SystemClock.elapsedRealtime()))
                DlCore.stopNow(x,2);return activity.dl().e.networkBlock(policy);}
            // Any cookie lookup throws, so a probe that needs cookies fails instead of sending
            // them.
            public String cookie(String u){throw new IllegalStateException(
                "No browser cookies for public source");}}).probe(it);
        if(!valid()||it.stop!=0||it.total<=0)throw new IOException("Exact source size unavailable");return it.total;
        }finally{for(HttpURLConnection c:it.sockets)c.disconnect();probes.remove(url);}}
    /**
     * Does nothing when the URL has no probe in flight.
     */
    void cancelProbe(String url){DlCore.Item probe=probes.get(url);if(probe!=null)DlCore.stopNow(probe,2);}
    void qualify(String json,String title,String video,String audio){qualify(json,title,video,audio,false);}
    /**
     * Clearing `chooserReady` re-arms the watchdog, so pair checking must finish within 45
     * seconds.
     */
    void qualify(String json,String title,String video,String audio,boolean submit){
        chooserReady=false;deadline=SystemClock.elapsedRealtime()+45000;
        status.accept("Checking selected public source sizes. Nothing queued.");
        // The adapter validates the chosen ids against the metadata and measures them through
        // `exact`, stopping as soon as `valid()` fails.
        new Thread(()->{try{DetectedMedia.Option pair=VdPairSelectionAdapter.choose(json,id,video,audio,()->{
                if(!valid())throw new IOException("Stopped");},this::exact);activity.ui.post(()->{if(!valid())return;
                // `finish` runs before the card is published, so the watchdog and any probes stop
                // first. The download starts only if the tab snapshot is still current.
                DetectedMedia.Item card=new DetectedMedia.Item();card.title=title;card.poster="";card.options.add(pair);finish();
                status.accept("Selected audio + video ready for download review. Preview merge not yet verified.");
                result.ready(Collections.singletonList(card),tab,web,epoch,page,"RABEX-Media-Download/1.0",false);
                if(activity.mediaQuality().current(tab,web,epoch,page))
                    if(submit)activity.mediaQuality().startSimpleDownload(card,pair,
                            tab,web,epoch,page,"RABEX-Media-Download/1.0",false,
                            null,policy.networkMode,item->{status.accept(UiText.t("Queued. Waiting for transfer."));if(activity.vdPaste().inlineView!=null)activity.vdPaste().inlineView.trackDownload(item);});
                    else activity.mediaQuality().startDownload(card,pair,tab,web,epoch,page,"RABEX-Media-Download/1.0",false,null);});
        }catch(Exception e){activity.ui.post(()->fail("Selected source unavailable: "+e.getMessage()+"; nothing queued"));}},"vd-pair-probe").start();
    }
    /**
     * The `ended` flag makes teardown run once: it closes size retries, removes the watchdog,
     * cancels the metadata client and stops every in-flight probe.
     */
    void finish(){if(ended)return;ended=true;sizeRetry.close();if(watch!=null)activity.ui.removeCallbacks(watch);if(client!=null)client.cancel();
        for(DlCore.Item item:probes.values())DlCore.stopNow(item,2);}
    /**
     * Ends the request and releases the context without posting a status message.
     */
    void cancel(){finish();context.release();}
    /**
     * Only the first failure after start reaches the status line; later calls return at once.
     */
    void fail(String message){if(ended)return;finish();context.release();status.accept(message);}
}
