/*
 * Converts a fetched download source to MP3, publishes the result and persists the item's
 * completion, and can reset a blocked item so conversion is retried. finish checks the optional
 * source hash, confines every working path to files/dl, loads or creates the conversion journal,
 * runs the job while a UI-thread poll watches for stop, saves a publication reservation, publishes
 * through a receipt that persists the URI, then commits. Item changes are made under the engine
 * lock and followed by engine.save(); a failed save either rolls back or leaves the item marked
 * uncertain. recover gives the next finish a fresh attempt prefix so it starts from a new journal.
 */
package com.privonex.ucturbo;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Worker-side MP3 conversion of a fetched source, its publication, and the
 *  persisted completion of the download item. */
final class DlMp3Finalize {
    static void finish(DlEngine engine, DlCore.Item item) throws IOException {
        // Any desiredOutput other than "mp3" fails here, before any file is touched.
        if (!"mp3".equals(item.desiredOutput))throw new IOException("Couldn't prepare this download.");
        // Verification runs only when an expected hash is recorded; its cancel check reads
        // item.stop, and any failure, including a stop, is rethrown as a conversion stop.
        if(!item.expectedSha256.isEmpty())try{
            DownloadReliability.verifyExpected(new File(item.tmp),item.expectedSha256,
                    ()->item.stop!=0);
        }catch(Exception e){throw new IOException(
                "Fetched source hash not verified; conversion stopped",e);}
        File dl=new File(engine.ctx.getFilesDir(),"dl");
        File source=new File(item.tmp);
        // Working names come from conversionAttempt when set, otherwise tmp; e.g. tmp "dl/a.part"
        // gives "dl/a.part.mp3-output" and "dl/a.part.mp3-journal".
        File output=new File((item.conversionAttempt.isEmpty()?item.tmp:
                item.conversionAttempt)+".mp3-output"),
                journal=new File((item.conversionAttempt.isEmpty()?item.tmp:
                item.conversionAttempt)+".mp3-journal");
        File root=dl.getCanonicalFile();
        for(File file:new File[]{source,output,journal}){
            String trusted=root.getPath()+File.separator;
            // The trailing separator keeps a sibling such as "dlx" from matching, and absolute
            // must equal canonical, so paths with ".." segments or symlinks are rejected.
            if(!file.getCanonicalPath().startsWith(trusted)||
                    !file.getAbsoluteFile().equals(file.getCanonicalFile()))
                throw new IOException("Conversion working path outside owned storage");
        }
        VdConversionState state;
        if(journal.isFile()){
            // The cap is checked by length and again while reading, in case the journal grows
            // between the two.
            if(journal.length()>65536)throw new IOException("Conversion journal too large");
            try(FileInputStream in=new FileInputStream(journal)){
                ByteArrayOutputStream bytes=new ByteArrayOutputStream();
                byte[] buffer=new byte[4096];
                for(int n;(n=in.read(buffer))!=-1;){
                    if(bytes.size()+n>65536)throw new IOException(
                            "Conversion journal grew too large");
                    bytes.write(buffer,0,n);
                }
                state=VdConversionState.read(new JSONObject(
                        bytes.toString("UTF-8")));
            }catch(JSONException e){
                // Bad JSON aborts but leaves the journal on disk for inspection.
                throw new IOException("Invalid conversion journal; bytes kept",e);
            }
        } else state=new VdConversionState(source.getAbsolutePath(),
                output.getAbsolutePath());
        // A journal is reused only if it names exactly this source and output path.
        if(!state.source.equals(source.getAbsolutePath())||
                !state.output.equals(output.getAbsolutePath()))throw new IOException(
                "Conversion journal belongs to another source");
        // A completed or uncertain earlier publication may already have written output, so this
        // run refuses rather than risk a duplicate.
        if(state.publicationUncertain()||state.stage==VdConversionState.Stage.COMPLETED){
            throw new IOException("Previous output may exist; inspect before retry");
        }
        VdMp3Job.Journal disk=VdMp3Job.disk(dl,journal);
        AtomicBoolean stop=new AtomicBoolean(item.stop!=0),done=new AtomicBoolean();
        // Polls on the UI thread and raises the stop flag once the item is stopped or replaced.
        final Runnable[] poll=new Runnable[1];
        // Re-posts itself every 100 ms while the item is unstopped and the engine still maps its
        // id to this same object; otherwise it raises stop. The done flag ends it after the
        // finally block.
        poll[0]=()->{
            if(done.get())return;
            if(item.stop==0&&engine.get(item.id)==item)
                engine.ui.postDelayed(poll[0],100);
            else stop.set(true);
        };
        engine.ui.post(poll[0]);
        try{
            VdMp3Job job=new VdMp3Job(dl,state,disk,(src,out,cancelled)->
                    VdPcmToMp3.convert(engine.ctx,Uri.fromFile(src),out,
                            item.mp3Kbps,cancelled),
                    (out,cancelled)->VdMp3Verify.verify(out,0,cancelled));
            item.note="Converting audio to MP3. Original source kept.";
            engine.changed(item); job.run(stop);
            // A stop raised during conversion prevents publication.
            if(stop.get())throw new IOException("Conversion stopped before publication");
            // The reservation is saved before publishing; if saving fails it is reverted and
            // nothing is published.
            synchronized(engine){item.publication="mp3-reserved";
                if(!engine.save()){item.publication="";throw new IOException(
                        "Cannot persist MP3 publication reservation");}}
            // Captured now so the commit below records the size the job produced.
            long canonicalBytes=state.bytes;
            // Called once the output location is known: the journal is written first, then the
            // item is updated and saved, and a failed save throws.
            VdMp3Publisher.Receipt receipt=field->{
                state.publishedUri=field.toString();disk.write(state);
                synchronized(engine){item.finalUri=field.toString();
                    item.conversionBytes=state.bytes;
                    if(!engine.save())throw new IOException("Cannot persist MP3 output URI; inspect output");}
            };
            String uri=job.publish(stop,(finalSource,total,cancelled)->{
                String name=DlEngine.clean(VdOutputIntent.mp3(item.mp3Kbps)
                        .fileName(item.name));
                // Private items, or any item below API 29, are written as plain files under
                // filesDir/private or the public "Audio Downloads" folder; only public ones are
                // media-scanned.
                if(item.priv||Build.VERSION.SDK_INT<29){
                    File saved=VdMp3FilePublisher.publish(finalSource,total,
                            item.priv?new File(engine.ctx.getFilesDir(),"private"):
                                            Store451.publicDir("Audio Downloads"),
                            name,cancelled,file->receipt.reserved(Uri.fromFile(file)));
                    if(!item.priv)MediaScannerConnection.scanFile(engine.ctx,new String[]{saved.getPath()},null,null);
                    return Uri.fromFile(saved).toString();
                }
                return VdMp3Publisher.publish(engine.ctx,finalSource,total,name,
                        cancelled,receipt);
            });
            // Commit marks the item completed (status 3); if this save fails, the item becomes
            // status 4 with "mp3-uncertain".
            synchronized(engine){item.finalUri=uri;item.conversionBytes=canonicalBytes;
                item.mime="audio/mpeg";item.name=VdOutputIntent.mp3(item.mp3Kbps)
                        .fileName(item.name);item.category="Audio";item.status=3;
                item.completedAt=System.currentTimeMillis();
                item.publication="mp3-committed";
                item.note="MP3 saved; original working source kept.";
                item.verify="MP3 track and published size checked";
                if(!engine.save()){item.status=4;item.publication="mp3-uncertain";
                    throw new IOException("MP3 may be saved; completion not persisted");}}
            // Reached only after the completion save succeeded.
            Dl450.dropMp3Source(engine,item);
        } finally{done.set(true);engine.ui.removeCallbacks(poll[0]);}
    }

    /**
     * Refuses while running or once completed; any exception or failed save restores the snapshot,
     * and the message is returned instead of thrown.
     */
    static String recover(DlEngine engine,DlCore.Item item){
        if(item.running||item.status==3)
            return "MP3 recovery unavailable while active or after verified completion";
        StreamRowState old=new StreamRowState(item);
        try{
            File root=new File(engine.ctx.getFilesDir(),"dl").getCanonicalFile();
            File source=new File(item.tmp).getCanonicalFile();
            // The source must still lie inside dl and keep the recorded total length.
            if(!source.getPath().startsWith(root.getPath()+File.separator)||
                    !source.isFile()||source.length()!=item.total)
                throw new IOException("Original fetched source missing or changed");
            // The timestamped prefix gives finish new output and journal names, so the old
            // journal, which would be refused, is left alone.
            item.conversionAttempt=item.tmp+".mp3-attempt-"+System.currentTimeMillis();
            item.publication="";item.finalUri="";item.conversionBytes=0;
            item.conversionSourceReady=true;item.status=2;item.restartRequired=false;
            item.stop=0;item.note="Old MP3 outputs kept. Resume retries conversion from saved source and can create a duplicate.";
            if(!engine.save()){old.restore(item);
                return "Recovery not saved; old blocked state restored, bytes untouched";}
            engine.changed(item);return item.note;
        }catch(Exception e){old.restore(item);return "MP3 recovery stopped; bytes kept: "+e.getMessage();}
    }
}
