/*
 * Downloads a media item described by a saved stream plan. It fetches each track's segments into a
 * per-item ".stream" directory, joins each track's segments in order, and muxes the tracks into
 * the item's temp path. The plan JSON is stored once, and run refuses to continue if a different
 * plan was saved. On resume, it reuses only those pieces whose size, SHA-256 and source URL match
 * their ".complete" marker. Each segment is fetched either by a byte-range request in range or by
 * a child DlCore whose Env forwards progress into the parent item and checkpoints it. guard runs
 * between steps to honor stop requests and network blocks, and classifyRestart sorts the failures.
 */
package com.privonex.ucturbo;

import java.nio.file.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the Env used for cookies, free-space and network-block checks and change notices; all
 * per-download state lives in the Item.
 */
final class SegmentedMediaJob {
    final DlCore.Env env;
    SegmentedMediaJob(DlCore.Env env){this.env=env;}

    /**
     * Catches every exception, so the item always ends with a status update and env.changed. base
     * adds up the bytes of finished pieces across all tracks, so done is a running total while
     * total stays -1 until the merged file exists.
     */
    void run(DlCore.Item it,String planJson){
        try{
            // A plan that fails to parse becomes a RestartFailure, which classifyRestart turns
            // into restartRequired rather than a plain error.
            StreamPlan plan; try{plan=StreamPlan.parse(planJson);}catch(Exception e){throw new RestartFailure("Saved stream plan is invalid; export or restart working state");} long base=0;
            File dir=new File(it.tmp+".stream"); if(!dir.isDirectory()&&!dir.mkdirs()) throw new IOException("Stream storage unavailable");
            StreamRecovery.checkTree(dir); File planFile=new File(dir,"plan.json");
            // Piece names carry only track and segment indices, so comparing the saved plan byte
            // for byte keeps pieces from two plans from mixing. The plan is written and fsynced
            // only the first time.
            if(planFile.exists()){ String old=new String(Files.readAllBytes(planFile.toPath()),"UTF-8"); if(!old.equals(planJson)) throw new RestartFailure("Saved stream plan differs. Existing segments kept."); }
            else try(FileOutputStream o=new FileOutputStream(planFile)){o.write(planJson.getBytes("UTF-8"));o.getFD().sync();}
            it.status=1;it.error="";it.total=-1;it.done.set(0);it.ranges=true; List<File> muxIn=new ArrayList<>();
            for(int ti=0;ti<plan.tracks.size();ti++){
                StreamPlan.Track t=plan.tracks.get(ti); List<File> segs=new ArrayList<>();
                for(int si=0;si<t.segments.size();si++){
                    // Files are keyed by track index and segment index; for example, track 1
                    // segment 4 uses 1-4.piece, 1-4.complete and 1-4.checkpoint.
                    guard(it); StreamPlan.Segment s=t.segments.get(si); File part=new File(dir,ti+"-"+si+".piece"),mark=new File(dir,ti+"-"+si+".complete");
                    // reuse a finished piece only if its recorded size, hash and source still match
                    if(part.isFile()&&mark.isFile()){ JSONObject m=new JSONObject(new String(Files.readAllBytes(mark.toPath()),"UTF-8")); if(m.getLong("size")==part.length()&&m.getString("sha256").equals(hash(part))&&m.getString("source").equals(s.url)){base+=m.getLong("size");it.done.set(base);segs.add(part);continue;} if(!Dl450Zero.dropPiece(part,mark)) throw new RestartFailure("Saved segment identity changed"); }
                    // The child item fetches into the piece path plus ".partial" with one
                    // connection, copying the parent's network, cookie, referer and speed-limit
                    // settings. before captures the bytes already finished so the child's progress
                    // can be offset.
                    DlCore.Item seg=new DlCore.Item(); seg.url=s.url;seg.tmp=part.getAbsolutePath()+".partial";final long before=base; final int segPos=si+1; final File ckFile=new File(dir,ti+"-"+si+".checkpoint"); Dl450Zero.restoreSegment(seg,ckFile); seg.publicMediaTransport=true;seg.ua="RABEX-Media-Download/1.0";seg.referer=it.referer;seg.noNormalCookies=it.noNormalCookies;seg.networkMode=it.networkMode;seg.videoDownloaderPolicy=it.videoDownloaderPolicy;seg.wifiOnly=it.wifiOnly;seg.limitKBs=it.limitKBs;seg.maxConn=1;seg.name="media-piece.bin";seg.category="Other";
                    // Each child change writes a checkpoint, and the child is stopped if that
                    // fails. Parent progress is before plus child bytes: with 3,000,000 finished
                    // and 500 fetched, the parent shows 3,000,500. networkBlock also pushes a
                    // parent stop onto the child.
                    DlCore.Env cenv=new DlCore.Env(){public String cookie(String u){return it.noNormalCookies?"":env.cookie(u);}public void changed(DlCore.Item x){try{checkpoint(x,ckFile);}catch(Exception e){DlCore.stopNow(x,1);x.error="Segment checkpoint could not be saved";}it.done.set(before+x.done.get());it.speed=x.speed;it.note="Segment "+segPos+"; total size unknown until fetched";env.changed(it);}public long freeSpace(File f){return env.freeSpace(f);}public String networkBlock(DlCore.Item x){if(it.stop!=0)DlCore.stopNow(x,it.stop);return env.networkBlock(it);}public boolean online(){return env.online();}};
                    DlCore seg_core=new DlCore(cenv);
                    // mirror the parent's stop request onto the segment download
                    AtomicBoolean stopMirror=new AtomicBoolean(); Thread stopBridge=new Thread(()->{while(!stopMirror.get()){if(it.stop!=0){DlCore.stopNow(seg,it.stop);break;}try{Thread.sleep(100);}catch(InterruptedException ignored){break;}}},"stream-stop");stopBridge.setDaemon(true);stopBridge.start();try{if(s.start>=0)range(it,seg,s);else seg_core.run(seg);}finally{stopMirror.set(true);stopBridge.interrupt();}
                    // A child restart becomes a retryable IOException only when its writers have
                    // stopped and the reset succeeds; otherwise it is a RestartFailure carrying
                    // the child's note.
                    if(seg.restartRequired)throw seg.writersQuiescent&&Dl450Zero.resetSegment(seg,ckFile)?new IOException("Segment will be fetched again; saved segments kept"):new RestartFailure(seg.note.isEmpty()?"Segment requires restart; saved bytes kept":seg.note);
                    if(!seg.writersQuiescent)throw new RestartFailure("Segment writer has not stopped");
                    // Any status other than 7, the value set on completion, means the child
                    // stopped or failed.
                    if(seg.status!=7)throw new IOException(seg.error.isEmpty()?"Segment stopped; completed pieces kept":seg.error);
                    // guard runs before the rename, so a stop issued during the fetch does not
                    // promote the piece. The marker is written only after the piece has its final
                    // name.
                    guard(it);if(!new File(seg.tmp).renameTo(part))throw new IOException("Could not save completed segment");
                    try(FileOutputStream o=new FileOutputStream(mark)){o.write(new JSONObject().put("size",part.length()).put("sha256",hash(part)).put("source",s.url).toString().getBytes("UTF-8"));o.getFD().sync();}
                    base+=part.length();it.done.set(base);segs.add(part);
                }
                // Audio tracks get the audio/mp4 mime type. An old assembled track is deleted
                // first, so the track is never appended onto stale data.
                if(t.kind.equals("audio")) t.mime="audio/mp4"; File assembled=new File(dir,"track-"+ti+".mp4"); if(assembled.exists()&&!assembled.delete()) throw new RestartFailure("Existing assembled track retained; restart required before reassembly");
                // Joins the pieces in plan order, checking the stop state and keeping 16 MiB free
                // beyond each buffer before every write.
                try(FileOutputStream o=new FileOutputStream(assembled)){byte[] b=new byte[65536];for(File part:segs)try(InputStream i=new FileInputStream(part)){int n;while((n=i.read(b))!=-1){guard(it);if(env.freeSpace(dir)<n+(16L<<20))throw new IOException("Not enough assembly storage");o.write(b,0,n);}}o.getFD().sync();}muxIn.add(assembled);
            }
            guard(it);it.note="Validating media tracks and merging MP4";env.changed(it);File mux=new File(dir,"mux.mp4");
            // The merged file is renamed into it.tmp only when nothing exists there, so an
            // existing output is never overwritten.
            if(mux.exists()&&!mux.delete()) throw new RestartFailure("Existing mux output retained; restart required"); MediaTrackMux.mux(muxIn,mux,it);guard(it);if(new File(it.tmp).exists())throw new RestartFailure("Output path already exists; kept without overwriting");if(!mux.renameTo(new File(it.tmp)))throw new IOException("Could not save merged output");it.total=new File(it.tmp).length();it.done.set(it.total);it.mime="video/mp4";it.category="Video";it.status=7;it.verify="Media tracks extracted and merged; native playback not yet tested";env.changed(it);
        }catch(Exception e){
            classifyRestart(it,e);
            // Stop codes map to statuses: 2 to 6, 3 to 0, and 1 to 2. With no stop, the item gets
            // status 4 and the exception message becomes its error.
            if(it.stop==2) it.status=6; else if(it.stop==3) it.status=0; else if(it.stop==1) it.status=2; else {it.status=4;it.error=e.getMessage();}
            it.speed=0;env.changed(it);
        }
    }
    /**
     * JSON errors, RestartFailure and integrity errors mark the item as needing an explicit
     * restart; other exceptions leave it retryable.
     */
    static void classifyRestart(DlCore.Item it,Exception e){if(e instanceof RestartFailure||e instanceof JSONException||e instanceof DlCore.IntegrityErr)it.restartRequired=true;}

    /**
     * A network block stops the item with code 3, which run's handler maps to status 0.
     */
    void guard(DlCore.Item it)throws IOException{if(it.stop!=0)throw new IOException("Stream paused; saved segments kept");String b=env.networkBlock(it);if(!b.isEmpty()){DlCore.stopNow(it,3);throw new IOException(b);}}
    /**
     * Copies each segment's start, end and position under the segs lock, writes everything to a
     * .tmp file and fsyncs it. Only then does the rename replace the checkpoint, so a partial
     * write never takes its place.
     */
    static void checkpoint(DlCore.Item x,File f)throws Exception{JSONObject o=new JSONObject().put("url",x.url).put("tmp",x.tmp).put("total",x.total).put("done",x.done.get()).put("etag",x.etag).put("lm",x.lastMod).put("ranges",x.ranges).put("probed",x.probed).put("restartRequired",x.restartRequired);JSONArray a=new JSONArray();synchronized(x.segs){for(DlCore.Seg s:x.segs)a.put(new JSONArray().put(s.start).put(s.end).put(s.pos));}o.put("segs",a);File t=new File(f.getPath()+".tmp");try(FileOutputStream out=new FileOutputStream(t)){out.write(o.toString().getBytes("UTF-8"));out.getFD().sync();}if(!t.renameTo(f))throw new IOException("Cannot persist segment checkpoint");}
    /**
     * Rejects a checkpoint over 1 MiB or one recorded for another URL or temp path, and refuses to
     * resume one marked restartRequired. Segments are appended to whatever x.segs already holds.
     */
    static void restore(DlCore.Item x,File f)throws Exception{if(!f.exists())return;if(f.length()>1048576)throw new IOException("Checkpoint too large");JSONObject o=new JSONObject(new String(Files.readAllBytes(f.toPath()),"UTF-8"));if(!x.url.equals(o.getString("url"))||!x.tmp.equals(o.getString("tmp")))throw new RestartFailure("Segment checkpoint source/path differs");x.total=o.optLong("total",-1);x.done.set(o.optLong("done",0));x.etag=o.optString("etag");x.lastMod=o.optString("lm");x.ranges=o.optBoolean("ranges");x.probed=o.optBoolean("probed");x.restartRequired=o.optBoolean("restartRequired");if(x.restartRequired)throw new RestartFailure("Segment requires explicit restart; saved bytes kept");JSONArray a=o.getJSONArray("segs");for(int i=0;i<a.length();i++){JSONArray s=a.getJSONArray(i);DlCore.Seg seg=new DlCore.Seg(s.getLong(0),s.getLong(1));seg.pos=s.getLong(2);x.segs.add(seg);}}
    /**
     * Streams the file in 64 KiB blocks and returns the digest as 64 lowercase hex characters.
     */
    static String hash(File f)throws Exception{MessageDigest d=MessageDigest.getInstance("SHA-256");try(InputStream in=new FileInputStream(f)){byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1)d.update(b,0,n);}StringBuilder s=new StringBuilder();for(byte x:d.digest())s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
    /**
     * As an IOException it passes through the same handlers as ordinary I/O errors, and
     * classifyRestart tells them apart.
     */
    static final class RestartFailure extends IOException{RestartFailure(String r){super(r);}}

    /**
     * Asks for exactly start to start+length-1: start 1000 and length 500 send bytes=1000-1499.
     * Only a 206 reply with a matching Content-Range and no compression is accepted. Each read is
     * capped at the remaining length, and each write keeps 16 MiB spare. A combined limiter wait
     * over 5,000,000 sleeps wait/1,000,000 ms, and any byte past the range fails. Both items'
     * socket lists hold the connection, so either can close it.
     */
    void range(DlCore.Item owner,DlCore.Item x,StreamPlan.Segment s)throws Exception{guard(owner);if(!Dl450.dropPartial(new File(x.tmp)))throw new RestartFailure("Partial ranged segment requires explicit restart; bytes kept");DownloadConnection c=new DownloadConnection(new URL(s.url),true);owner.sockets.add(c);x.sockets.add(c);try{c.setConnectTimeout(10000);c.setReadTimeout(10000);c.setRequestProperty("Range","bytes="+s.start+"-"+(s.start+s.length-1));c.setRequestProperty("Accept-Encoding","identity");c.setRequestProperty("User-Agent","RABEX-Media-Download/1.0");if(c.getResponseCode()!=206)throw new RestartFailure("Segment byte range unavailable; no fallback");long[] cr=DlCore.contentRange(c);if(cr[0]!=s.start||cr[1]!=s.start+s.length-1)throw new RestartFailure("Segment range differs from selected manifest");DlCore.rangeLength(c,cr[0],cr[1]);if(c.getContentEncoding()!=null&&!c.getContentEncoding().equalsIgnoreCase("identity"))throw new RestartFailure("Compressed segment range rejected");try(InputStream in=c.getInputStream();FileOutputStream out=new FileOutputStream(x.tmp)){long got=0;byte[] buf=new byte[65536];while(got<s.length){guard(owner);int n=in.read(buf,0,(int)Math.min(buf.length,s.length-got));if(n<0)throw new IOException("Segment ended early");if(env.freeSpace(new File(x.tmp).getParentFile())<n+(16L<<20))throw new IOException("Not enough segment storage");out.write(buf,0,n);got+=n;x.done.set(got);long wait=Math.max(x.lim.reserve(n,owner.limitKBs>0?owner.limitKBs*1024L:0L),DlCore.GLOBAL.reserve(n,DlCore.globalLimitBps));if(wait>5_000_000)Thread.sleep(wait/1_000_000);}if(in.read()!=-1)throw new RestartFailure("Segment range exceeded declared bytes");out.getFD().sync();}x.status=7;}finally{owner.sockets.remove(c);x.sockets.remove(c);c.disconnect();}}
}
