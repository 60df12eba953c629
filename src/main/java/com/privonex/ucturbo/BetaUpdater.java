/*
 * Runs the in-app beta update sheet in three background stages: a check thread fetches release
 * metadata through BetaTransfer, a download thread saves the APK into the beta-update files
 * folder, and an install thread re-verifies the saved file before handing a content Uri to the
 * system package installer. The busy, alive and release fields are shared between the UI thread
 * and these workers. Each worker reports back through runOnUiThread and returns early once the
 * sheet is dismissed or the activity is finishing. The static verified record ties one successful
 * verification to the exact path, size and modification time of update.part.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/** Beta APK update channel; installs over the existing app and never uninstalls. */
final class BetaUpdater {
    /**
     * Null means nothing is verified. It is volatile so ready() sees the latest record from any
     * thread without taking the class lock that invalidate, discardFiles and problem share.
     */
    static volatile Verified verified; static final class Verified {
        final String path; final long size, modified;
        /**
         * These three values are captured at verification time and compared field by field in
         * ready().
         */
        Verified(File f) { path=f.getAbsolutePath(); size=f.length(); modified=f.lastModified(); } }
    static synchronized void invalidate() { verified = null; }
    /**
     * True only when the file still matches the snapshot. For example, a file verified at 40 MB
     * that a resumed download grows to 41 MB changes both length and modification time, so it
     * reads as not ready.
     */
    static boolean ready(Context c) { Verified v=verified; File f=new File(directory(c),"update.part");
        return UpdateChannelPolicy.publicBeta() && v!=null && v.path.equals(f.getAbsolutePath()) &&
            v.size==f.length() && v.modified==f.lastModified(); }
    /**
     * busy is true while a worker thread runs. fromSaved450 marks a release restored from saved
     * metadata rather than from a fresh check.
     */
    final MainActivity activity; BetaTransfer transfer; BetaRelease release; volatile boolean busy;
    boolean fromSaved450;
    /**
     * alive is true from show() until the sheet is dismissed, and workers check it before touching
     * these views.
     */
    Dialog sheet; boolean alive; TextView state, action, discard; ProgressBar progress;
    UpdUi453r6 ui;

    BetaUpdater(MainActivity a) { activity=a; }
    /**
     * Re-reads saved state on activity resume, but only while the sheet is open and no worker is
     * running.
     */
    void resumed(){ if(alive&&!busy&&state!=null) refresh(); }
    /**
     * Sets the idle text first, then lets saved metadata on disk override it; any exception shows
     * the discard hint instead.
     */
    void refresh(){
        if(!busy&&release==null){state.setText(UiText.t("Ready. Check again for the current release.")); action.setText(UiText.t("Check")); UpdUi453r6.idle(ui);}
        try{
            BetaTransfer saved=new BetaTransfer(directory(activity)); JSONObject meta=saved.load();
            if(meta!=null){
                BetaRelease stored=new BetaRelease(meta);
                // A saved release that is not newer than the installed one is stale, so its files
                // are deleted. For example, saved code 120 with installed 120 is discarded.
                if(stored.code<=activity.verCode()){
                    discardFiles(saved); release=null;
                    state.setText(UiText.t("You have the latest version. Check again later.")); action.setText(UiText.t("Check")); UpdUi453r6.upToDate(ui,true);
                } else if(saved.part.length()>0L){
                    release=stored; fromSaved450=true;
                    // Complete means the saved bytes equal the release size. For example,
                    // 52,000,000 of 52,000,000 offers Install, while 10,000,000 offers Resume.
                    boolean complete=saved.part.length()==stored.size;
                    state.setText(complete
                        ? UiText.f("Update %1$s is downloaded (%2$s). Tap Install \u2014 it is checked again before installing.", stored.name, MainActivity.mb(stored.size))
                        : UiText.f("Saved update %1$s: %2$s of %3$s. The downloaded part is kept.", stored.name, MainActivity.mb(saved.part.length()), MainActivity.mb(stored.size)));
                    action.setText(UiText.t(complete?"Install":"Resume"));
                    UpdUi453r6.saved(ui, saved.part.length(), stored.size);
                }
            }
            action.setEnabled(true);
        }catch(Exception e){state.setText(UiText.t("Update check failed. Discard saved update to start a fresh check.")); action.setEnabled(true); UpdUi453r6.on(ui, 9);}
    }
    /**
     * Clears verification before deleting, so ready() cannot report a file that is being removed.
     * Throws when the APK or the metadata cannot be deleted.
     */
    static synchronized void discardFiles(BetaTransfer t) throws IOException {
        invalidate();
        if(t.part.exists()&&!t.part.delete()) throw new IOException("Could not discard saved APK");
        if(t.state.exists()&&!t.state.delete()) throw new IOException("Could not discard saved metadata");
        File temp=new File(t.root,"release.tmp"); if(temp.exists()) temp.delete();
    }
    /**
     * pause() asks the transfer to stop and changes the text only while a download is running.
     */
    static File directory(Context c){return new File(c.getFilesDir(),"beta-update");} void pause(){if(transfer!=null)transfer.pause();
        UpdUi453r6.paused(ui); if(alive&&busy&&state!=null){state.setText(UiText.t("Pausing. Saved bytes kept.")); action.setText(UiText.t("Pausing..."));}}
    /**
     * Entry point. It refuses while a background auto-update run is active or a previous task is
     * still winding down.
     */
    void open(){
        if(!UpdateChannelPolicy.publicBeta()) return;
        // Refuse while a background update run is active.
        if(UpdateAuto444.RUNNING.get()){
            RabexToast.show(activity,UpdatePlan444.busy(UpdateAuto444.hi()),Toast.LENGTH_LONG);return;}
        if(busy){RabexToast.show(activity,"The previous update task is stopping. Try again shortly.",Toast.LENGTH_SHORT);return;} show();}
    void show(){
        if(!UpdateChannelPolicy.publicBeta()) return;
        alive=true;
        UpdateAuto444.sheet(true);
        // These are reset because a previous sheet may have left a release or busy state behind.
        release=null; fromSaved450=false; busy=false; progress=null; discard=null;
        BetaUpdater self = this;
        // The Host reads the live fields through self on every call, so the UI always sees current
        // values rather than a copy.
        UpdUi453r6 local453 = new UpdUi453r6(activity, new UpdUi453r6.Host() {
            @Override public boolean alive(){return self.alive;} @Override public boolean busy(){return self.busy;}
            @Override public int code(){BetaRelease r=self.release; return r==null?0:r.code;}
            @Override public String name(){BetaRelease r=self.release; return r==null?"":r.name;}
            // Saved bytes are read from disk on each call, not cached.
            @Override public long saved(){return new File(BetaUpdater.directory(self.activity),"update.part").length();}
            @Override public void check(){self.check();}
            @Override public void forget() throws Exception {
                BetaUpdater.discardFiles(new BetaTransfer(BetaUpdater.directory(self.activity))); self.release=null; }});
        ui = local453;
        state=local453.state; action=local453.action; sheet=local453.dialog;
        // Dismissal stops worker callbacks from touching views and pauses any download. It clears
        // ui only if no newer sheet has replaced it.
        sheet.setOnDismissListener(d->{alive=false; UpdateAuto444.sheet(false); pause(); UpdUi453r6.gone(local453); if(ui==local453) ui=null;});
        // The one action button pauses a running task, checks when there is no release, installs a
        // complete file, may force a recheck through Net450Zero, and otherwise downloads or
        // resumes.
        action.setOnClickListener(v->{
            if(busy){pause();state.setText(UiText.t("Pausing. Saved bytes kept..."));action.setEnabled(false);return;}
            if(release==null){check();return;}
            try{
                BetaTransfer existing=new BetaTransfer(directory(activity));
                // A complete file goes straight to install, which verifies it again.
                if(existing.part.length()==release.size){install(existing);return;}
                if(Net450Zero.recheckFirst(fromSaved450,existing.part.length(),release.size)){check();return;}
            }catch(Exception e){state.setText(UiText.t("Update check failed. Try again."));return;}
            download();});
        refresh(); sheet.show();
        // Mark the release as seen one frame later, only if it is still the one shown.
        final BetaRelease seen453=release;
        // Posting defers the seen mark one frame, and it applies only if the same newer release is
        // still visible.
        state.post(()->{
            if(seen453!=null&&release==seen453&&visible()&&seen453.code>activity.verCode())
                activity.badges().seen(seen453.code);
        });
    }
    boolean visible(){return alive && activity.updateDialogVisible(sheet);}
    /**
     * A generation token from requests.begin lets a result be ignored when another request started
     * in the meantime.
     */
    void check(){
        if(!UpdateChannelPolicy.publicBeta()) return;
        try{transfer=new BetaTransfer(directory(activity));}catch(Exception startError){
            state.setText(UiText.t("Update check failed. Try again."));
            UpdUi453r6.on(ui, 9);return;}
        // busy is set before the thread starts so the button and open() cannot start a second
        // task.
        final long generation=activity.badges().requests.begin(); busy=true; action.setEnabled(false);
        state.setText(UiText.t("Checking rabex.in...")); UpdUi453r6.on(ui, 1);
        new Thread(()->{BetaRelease found=null; String failure=null;
            try{found=transfer.fetch();}catch(Exception defect){failure=Fix453r15.upd(defect.getMessage());}
            final String problem=failure; final BetaRelease offered=found;
            // busy is cleared before the alive check so a dismissed sheet does not leave open()
            // blocked.
            activity.runOnUiThread(()->{busy=false; if(!alive||activity.isDestroyed()||activity.isFinishing())return;
                action.setEnabled(true);
                if(!activity.badges().requests.current(generation)){
                    state.setText(UiText.t("Check superseded. Tap Check for the current release."));
                    action.setText(UiText.t("Check")); UpdUi453r6.on(ui, 0); return;}
                // Badges and the auto-check memory are updated even when the sheet is hidden, but
                // only for the current generation.
                if(problem==null&&offered!=null){activity.badges().found(offered.code);
                    if(activity.betaAutoCheck!=null)activity.betaAutoCheck.remember(offered);}
                if(!visible()){
                    state.setText(UiText.t("Check finished while hidden. Tap Check for the current release."));
                    action.setText(UiText.t("Check")); UpdUi453r6.on(ui, 0); return;}
                action.setEnabled(true);
                if(problem!=null){state.setText(UiText.t("Could not check: ")+UiText.t(Fix453r15.upd(problem))); action.setText(UiText.t("Try again")); UpdUi453r6.on(ui, 9); return;}
                if(offered!=null&&offered.code>activity.verCode()){
                    release=offered; fromSaved450=false;
                    state.setText(UiText.t("Version ")+offered.name+UiText.t(" available. Download ")+MainActivity.mb(offered.size)+UiText.t(" from rabex.in. Network charges may apply."));
                    action.setText(UiText.t("Download"));
                    UpdUi453r6.offer(ui, offered.code, offered.size,
                        UpdateAuto444.card(activity, offered, activity.tr("Rabex Browser update available")),
                        UpdateAuto444.ready(activity, activity.sp, offered.code) ? UpdateAuto444.yes(activity, offered) : null);
                    state.post(()->{
                        if(activity.badges().requests.current(generation)&&visible()&&release==offered)
                            activity.badges().seen(offered.code);
                    }); }
                else{
                    // Suppose the installed code is 120. An offered 118 reports an older site
                    // release, while an offered 120, or none at all, reports no newer version.
                    state.setText(UiText.t(offered!=null&&offered.code!=activity.verCode()?"Site release is older. Your app and data were not changed.":"No newer version yet."));
                    action.setText(UiText.t("Check again"));
                    UpdUi453r6.upToDate(ui, offered==null||offered.code==activity.verCode());
                }});},"beta-update-check").start();
    }
    /**
     * Verification is invalidated first because the download will change update.part.
     */
    void download(){
        if(!UpdateChannelPolicy.publicBeta()) return;
        if(UpdateAuto444.RUNNING.get()){
            RabexToast.show(activity,UpdatePlan444.busy(UpdateAuto444.hi()),Toast.LENGTH_LONG);return;}
        invalidate();
        try{transfer=new BetaTransfer(directory(activity));}catch(Exception e){state.setText(UiText.t("Update check failed. Try again.")); UpdUi453r6.on(ui, 10); return;}
        // selected pins the release so progress and results stay tied to it if release changes
        // later.
        busy=true; action.setText(UiText.t("Pause")); state.setText(UiText.t("Downloading. Saved bytes are kept if interrupted.")); UpdUi453r6.on(ui, 4); final BetaRelease selected=release;
        // Each progress callback hops to the UI thread and applies only while the sheet is visible
        // and still shows this release.
        new Thread(()->{String error=null; try{transfer.download(selected,(done,total)->activity.runOnUiThread(()->{if(visible()&&release==selected){UpdUi453r6.bytes(ui, done, total); state.setText(UiText.f("Downloading %1$s of %2$s", MainActivity.mb(done), MainActivity.mb(total)));}}));
            // After a download, problem() verifies the file. Its failure is thrown so it goes
            // through Upd451.thrown like any network error.
            String verification=problem(activity); if(verification!=null)throw new IOException(verification); }catch(Exception running){error=Fix453r15.upd(Upd451.thrown(directory(activity),activity.sp,selected,running));} final String done=error;
            activity.runOnUiThread(()->{busy=false; if(!alive||activity.isDestroyed()||activity.isFinishing())return;
                action.setEnabled(true);
                if(done==null){
                    state.setText(UiText.t("Verified update ")+selected.name+UiText.t(". Install over the existing app; do not uninstall."));
                    action.setText(UiText.t("Install"));
                    UpdUi453r6.finished(ui); }
                else{
                    state.setText(UiText.t(Fix453r15.upd(done))+UiText.t("\nSaved progress was not reset. Close and reopen to resume."));
                    action.setText(UiText.t("Resume")); UpdUi453r6.stopped(ui);
                }});},"beta-update-download").start();
    }
    /**
     * Returns null when the saved APK passes, or a message when it does not. It checks metadata,
     * r.verify, UpdateGuard, and then that the archive's version code and name equal the metadata.
     * Only a full pass records verified.
     */
    static synchronized String problem(Context c) {
        invalidate(); if(!UpdateChannelPolicy.publicBeta()) return "Updates are off in this build";
        // For example, metadata code 121 named 2.1 against an archive with code 121 named 2.1b is
        // blocked. On API 28 and above the long version code is read.
        try{BetaTransfer t=new BetaTransfer(directory(c));JSONObject j=t.load();if(j==null)return "Update metadata is missing";BetaRelease r=new BetaRelease(j); r.verify(t.part);String shield=UpdateGuard.problem(c,t.part.getAbsolutePath());if(shield!=null)return shield; PackageInfo p=c.getPackageManager().getPackageArchiveInfo(t.part.getAbsolutePath(),0); long archiveCode=Build.VERSION.SDK_INT>=28?p.getLongVersionCode():p.versionCode;if(archiveCode!=r.code||!r.name.equals(p.versionName))return "APK version differs from the release information. Installation blocked.";verified=new Verified(t.part);return null;}catch(Exception e){return Fix453r10.own(e,"Update verification failed. Your installed app and data were not changed.");}}
    /**
     * Re-verifies on a worker thread, then reloads metadata so BetaHandoff.prepare can produce the
     * Uri given to the installer.
     */
    void install(BetaTransfer t){
        if(!UpdateChannelPolicy.publicBeta()) return; busy=true; action.setEnabled(false); state.setText(UiText.t("Rechecking complete update...")); UpdUi453r6.on(ui, 8);
        new Thread(()->{String problem=problem(activity); Uri installable=null; if(problem==null)try{JSONObject meta=t.load(); if(meta==null)throw new IOException("Update metadata unavailable"); installable=BetaHandoff.prepare(activity,new BetaRelease(meta),t.part);}catch(Exception e){problem=Fix453r10.own(e,"Couldn't open the update. Try again.");} String finished=problem; Uri ready=installable;
            // If the sheet is hidden, the user is asked to return, because starting the installer
            // from a hidden sheet is skipped.
            activity.runOnUiThread(()->{busy=false; if(!alive||activity.isDestroyed()||activity.isFinishing())return; action.setEnabled(true); UpdUi453r6.on(ui, 7); if(!visible()){state.setText(UiText.t("Verification finished. Return and tap Install.")); action.setText(UiText.t("Verify & install"));return;}
                if(finished!=null){state.setText(UiText.t(finished)); UpdUi453r6.on(ui, 10); return;}
                // From API 26 the app needs permission to install packages, so the per-package
                // settings page opens and the saved file is kept.
                if(Build.VERSION.SDK_INT>=26&&!activity.getPackageManager().canRequestPackageInstalls()){state.setText(UiText.t("Allow installs from Rabex Browser, then return and tap Install. Saved update kept.")); try{activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,Uri.parse("package:"+activity.getPackageName())));}catch(Exception e){state.setText(UiText.t("Open Android Settings to allow this app to install updates."));}return;}
                try{ if(ready==null)throw new IOException("Installer snapshot unavailable");
                    // The Uri is also set as ClipData so the read grant flag covers it for the
                    // installer.
                    Intent i=new Intent(Intent.ACTION_VIEW).setDataAndType(ready,"application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); i.setClipData(ClipData.newRawUri("Example App update",ready)); activity.startActivity(i);}catch(Exception e){state.setText(UiText.t("Could not open Android's installer. Saved update kept."));}
            });},"beta-update-verify").start();
    }
}
