/*
 * Drives the Vault screens: the lock screen, PIN setup and entry, folder browsing, import and
 * export through the document picker, in-vault previews, recovery and erase. Encryption and
 * storage go through store, and attempt throttling goes through rate. Slow work is queued on one
 * worker thread by run, which sets busy so only one operation is in flight. Results come back
 * through uiPost, which drops any callback whose session epoch no longer matches uiEpoch. lock
 * bumps that epoch, dismisses every tracked dialog, recycles preview bitmaps and locks the store,
 * so late results from an earlier session are discarded. Picker and phone-lock results are parked
 * in pending fields by result and finish after unlock through open and afterAuthenticated.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one activity; after dispose shuts the worker down, later run calls are
 * rejected by the executor.
 */
final class RabexVaultUi {
 /**
  * A single-thread executor serialises every store operation started by run and erase, so Vault
  * I/O and crypto never overlap.
  */
 final MainActivity activity;final ExecutorService worker=Executors.newSingleThreadExecutor();
 /**
  * dialogs tracks each dialog shown through secure, plus the main page, so lock and dismissAll can
  * close them all; bitmaps holds decoded preview images so lock can recycle them.
  */
 final RabexVaultStore store;final RabexVaultRate rate;final ArrayList<Dialog> dialogs=new ArrayList<>();
 /**
  * parent is the current folder id, and "" means the root. The pending fields carry a picker
  * choice across the unlock flow. busy guards run against overlap. resetRequired forces a new PIN
  * before the page can open. uiEpoch counts lock events, and it is volatile because worker jobs
  * compare against it. internalDismiss marks page dismissals made by code rather than by the user.
  * pendingRequest holds the only request code result will accept. resumeAction waits until the
  * activity is back in the foreground.
  */
 final ArrayList<Bitmap> bitmaps=new ArrayList<>();Dialog page;String parent="";Uri importUri;Uri exportUri;String pendingExportId;String pendingParent="";String afterUnlock;boolean busy;boolean legacyApproved;boolean resetRequired;boolean phoneEnable;final Handler handler=new Handler(Looper.getMainLooper());final Runnable timeout=()->lock();CancellationSignal biometric;final java.util.Set<Dialog> internalDismiss=new java.util.HashSet<>();int pendingRequest;Runnable resumeAction;volatile long uiEpoch;
 /**
  * Set by run on the worker thread, so uiPost and postBitmap called from a job use the epoch that
  * job started in; on the main thread it is null and the current uiEpoch is used instead.
  */
 final ThreadLocal<Long>workEpoch=new ThreadLocal<>();
 /**
  * Request codes for startActivityForResult; result ignores any code that is not one of these
  * three and equal to pendingRequest.
  */
 static final int IMPORT=17840,EXPORT=17841,PHONE=17842;
 /**
  * FLAG_SECURE keeps window content out of screenshots and non-secure displays.
  */
 static void secureWindow(Window w){if(w!=null)w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);}
 /**
  * The epoch is captured at post time and checked again when the runnable runs. For example, a job
  * started at epoch 3 that posts after the user locks (epoch 4) is silently dropped, as is
  * anything posted while the app is not in the foreground.
  */
 void uiPost(Runnable r){Long e=workEpoch.get();long epoch=e==null?uiEpoch:e;activity.ui.post(()->{if(epoch==uiEpoch&&foreground())r.run();});}
 /**
  * Foreground here means not finishing or destroyed, not paused by motion, not in the private
  * world, and the current tab not incognito; with no tabs at all, that last test passes.
  */
 void toast(String m){RabexToast.show(activity, m, Toast.LENGTH_LONG);} boolean foreground(){return !activity.isFinishing()&&!activity.isDestroyed()&&!activity.motionPaused&&!activity.privateWorldActive&&(activity.tabs.isEmpty()||!activity.tab().incognito);}
 /**
  * The flag is applied both before and after show so the shown window carries it. The dismiss
  * listener untracks the dialog and blanks its views; callers that set their own listener later
  * replace this one and must untrack the dialog themselves.
  */
 void secure(Dialog d){dialogs.add(d);secureWindow(d.getWindow());d.setOnDismissListener(x->{dialogs.remove(d);wipeView(d.getWindow().getDecorView());});d.show();secureWindow(d.getWindow());}
 /**
  * Recursive walk: EditText content is cleared in place, other TextViews are set to empty, and
  * ImageViews drop their drawable so decrypted content does not linger in the view tree.
  */
 void wipeView(View v){if(v instanceof ImageView)((ImageView)v).setImageDrawable(null);if(v instanceof EditText)((EditText)v).getText().clear();else if(v instanceof TextView)((TextView)v).setText("");if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++)wipeView(g.getChildAt(i));}}
 /**
  * The rate limiter keeps its state in the store's directory, so throttling shares the Vault's
  * on-disk location.
  */
 RabexVaultUi(MainActivity a){activity=a;store=new RabexVaultStore(a);rate=new RabexVaultRate(store.dir);a.watchPasswordScreen();}
 /**
  * The pending picker state is cleared before lock so nothing resumes after the worker is shut
  * down.
  */
 void dispose(){cancelPending();lock();worker.shutdown();}
 /**
  * Restarts the 2-minute idle lock; while locked it only cancels the timer, because the post is
  * skipped.
  */
 void touch(){handler.removeCallbacks(timeout);if(store.unlocked())handler.postDelayed(timeout,120_000L);}
 /**
  * Forgets picker selections and deferred actions, so a later unlock goes straight to the main
  * page.
  */
 void cancelPending(){importUri=null;exportUri=null;pendingExportId=null;pendingParent="";afterUnlock=null;resumeAction=null;phoneEnable=false;pendingRequest=0;}
 /**
  * A user-initiated lock also abandons pending imports, exports and phone-recovery follow-ups.
  */
 void manualLock(){cancelPending();lock();}
 /**
  * The epoch is bumped first so already-queued uiPost callbacks become no-ops, and the handler
  * purge drops the idle timer. store.lock runs before the dialogs are dismissed, so the page's
  * dismiss listener sees a locked store and does not call manualLock again. The list is copied
  * because dismiss listeners remove entries while it is iterated.
  */
 void lock(){uiEpoch++;handler.removeCallbacksAndMessages(null);if(biometric!=null){biometric.cancel();biometric=null;}store.lock();resetRequired=false;busy=false;for(Dialog d:new ArrayList<>(dialogs))try{d.dismiss();}catch(Throwable ignored){}dialogs.clear();page=null;for(Bitmap b:bitmaps)if(!b.isRecycled())b.recycle();bitmaps.clear();legacyApproved=false;parent="";}
 /**
  * Checks run in priority order. An interrupted erase routes to Forgot PIN, and a pending forced
  * PIN change is resumed before anything else.
  */
 void open(){if(new File(store.dir,"erase.pending").exists()){toast("Vault erase was interrupted. Finish erase from Forgot PIN before setup.");forgot();return;}if(resetRequired&&store.unlocked()){newPin(false);return;}
  // Vault access is refused in private or incognito context, matching the foreground test that
  // uiPost uses.
  if(activity.privateWorldActive||(!activity.tabs.isEmpty()&&activity.tab().incognito)){toast("Return to Normal Mode to open Rabex Vault. Private tabs are separate.");return;}
  // With no new-format Vault but an old PIN hash stored, the old PIN must be verified first; once
  // legacyApproved is set, setup proceeds with newPin(true).
  if(store.unlocked()){show();return;}if(!store.exists()){if(activity.sp.contains("vPinH")&&!legacyApproved){pin("Unlock old Vault to upgrade",false,c->authenticateLegacy(c));return;}newPin(true);return;}
  // From here on the Vault exists but is locked, so the lock screen is built.
  LinearLayout b=activity.mbody();b.addView(activity.tv("Encrypted on this device. No content enters normal search, gallery, history, insights or backups. Vault locks when you leave the app or after 2 minutes without a Vault action.",12,activity.cSub()));
  // Shown when a picker choice is waiting; it completes through afterAuthenticated after a
  // successful unlock.
  if(importUri!=null||exportUri!=null)b.addView(activity.tv("Unlock to finish the file import/export you selected. Close or Cancel to stop it.",12,activity.cSub()));
  // Cancelling the PIN dialog drops any pending import or export, as the Close button does.
  b.addView(activity.mrow("Unlock with PIN",null,()->pin("Vault PIN",false,c->unlock(c,false),()->cancelPending())));
  // The biometric row appears only on API 28+ when the config holds a "bio" entry; any error
  // reading the config just hides the row.
  try{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&store.config().has("bio"))b.addView(activity.mrow("Unlock with biometrics","Authenticated Keystore key",()->biometric(false)));}catch(Exception ignored){}
  b.addView(activity.mrow("Forgot PIN?","Phone-lock recovery or your offline recovery key",()->forgot()));
  ScrollView sv=new ScrollView(activity);sv.addView(b);secure(activity.ab().setTitle("Rabex Vault").setView(sv).setNegativeButton(UiText.t("Close"),(d,w)->cancelPending()).create());}
 /**
  * Receives the PIN as a char array; each receiver in this class zeroes it when done.
  */
 interface PinAction{void run(char[] v);}
 void pin(String title,boolean setup,PinAction a){pin(title,setup,a,null);}
 /**
  * Digits are copied into a char array and the field is cleared at once. Setup PINs must be 6–12
  * digits: "12345" fails with n=5, while "123456" passes. A busy Vault rejects the entry and
  * zeroes it. completed records that Continue handed the PIN on, so the replacement dismiss
  * listener calls cancelled only when no hand-off happened. That listener also untracks the
  * dialog, since it replaces the one set by secure.
  */
 void pin(String title,boolean setup,PinAction a,Runnable cancelled){EditText e=new EditText(activity);e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});Priv450.noAutofill(e);e.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);final boolean[] completed={false};Dialog d=activity.ab().setTitle(UiText.t(title)).setMessage(UiText.t(setup?"Use 6–12 digits. No PIN or contents leave this device.":"Enter your existing PIN.")).setView(e).setPositiveButton(UiText.t("Continue"),(x,y)->{int n=e.length();char[]v=new char[n];e.getText().getChars(0,e.length(),v,0);e.getText().clear();boolean digits=true;for(int j=0;j<n;j++)if(v[j]<'0'||v[j]>'9')digits=false;if(setup&&(!digits||n<6||n>12)){Arrays.fill(v,'\0');toast("Use 6–12 digits");return;}if(busy){Arrays.fill(v,'\0');toast("Wait for the current Vault operation");return;}completed[0]=true;a.run(v);}).setNegativeButton(UiText.t("Cancel"),null).create();secure(d);d.setOnDismissListener(x->{dialogs.remove(d);e.getText().clear();if(!completed[0]&&cancelled!=null)cancelled.run();});}
 /**
  * Entry and confirmation are compared with Arrays.equals. For a change (first=false), dismissAll
  * and resetRequired make open and show return here, and a mismatch or any cancel locks the Vault.
  * First setup calls store.create, whose returned recovery key is shown once; a change calls
  * store.changePin and then resumes any pending action.
  */
 void newPin(boolean first){if(!first){dismissAll();resetRequired=true;}pin(first?"Create Rabex Vault PIN":"New Vault PIN",true,v->pin("Confirm PIN",true,y->{boolean same=Arrays.equals(v,y);Arrays.fill(y,'\0');if(!same){Arrays.fill(v,'\0');toast("PINs do not match");if(!first)lock();return;}run(()->{if(first){String rk=store.create(v);uiPost(()->{if(store.unlocked()&&foreground())showRecovery(rk);});}else{store.changePin(v);uiPost(()->{if(store.unlocked()&&foreground()){resetRequired=false;toast("PIN changed");afterAuthenticated();}});}},"Could not set PIN; close and unlock again if needed");},()->{Arrays.fill(v,'\0');if(!first)lock();}),()->{if(!first)lock();});}
 /**
  * A second call while busy is dropped silently. The job refuses to start if a lock happened after
  * queueing, and it relocks the store if a lock happened during the work, because the work may
  * have unlocked it. Errors are reduced to a message by safe. busy is cleared only in the same
  * epoch, because lock already reset it otherwise.
  */
 interface Work{void run()throws Exception;} void run(Work w,String msg){if(busy)return;busy=true;touch();long epoch=uiEpoch;worker.execute(()->{workEpoch.set(epoch);try{if(epoch!=uiEpoch)throw new IOException("Vault session expired");w.run();if(epoch!=uiEpoch)store.lock();}catch(Throwable t){uiPost(()->{if(epoch==uiEpoch&&foreground())toast(msg+". "+safe(t));});}finally{uiPost(()->{if(epoch==uiEpoch){busy=false;touch();}});workEpoch.remove();}});}
 /**
  * Only these exact messages, plus "Try again in N seconds", are shown verbatim. Anything else,
  * including null or "Wrong old PIN", becomes the generic text, so exception details never reach
  * the toast.
  */
 String safe(Throwable t){String m=t.getMessage();if(m!=null&&(m.equals("Retry delay active")||m.equals("Maximum 128 MB per item")||m.equals("Vault capacity: 512 MB")||m.equals("Vault limit: 500 entries")||m.equals("Catalog limit")||m.equals("Name must be 1-180 characters")||m.equals("Invalid name")||m.equals("Folder is not empty. Move or delete its entries first.")||m.equals("PINs do not match")||m.equals("Recovery key must contain 64 hexadecimal characters")||m.equals("Text preview limit: 100k characters")||m.equals("Protected PDF or over 100 pages. Storage kept; preview unavailable.")||m.equals("Encrypted storage works for this type. In-vault preview is not offered; explicit export is available.")))return m;if(m!=null&&m.matches("Try again in [0-9]+ seconds"))return m;return "Authentication failed, session expired or data is unavailable; encrypted data kept.";}
 /**
  * Runs on the worker thread: the store is locked immediately there, and the full UI lock follows
  * on the main thread only if no newer session has started.
  */
 void failClosed(){long epoch=uiEpoch;store.lock();uiPost(()->{if(epoch==uiEpoch){lock();toast("Authentication failed or data unavailable; encrypted data kept.");}});}
 /**
  * rate.remaining is in milliseconds and rounds up to whole seconds: 4500 gives 4500/1000+1 = 5,
  * "Try again in 5 seconds". A failure locks everything and counts an attempt before rethrowing. A
  * recovery-key unlock always leads into a forced new PIN. The input is zeroed in finally on every
  * path.
  */
 void unlock(char[] pin,boolean recovery){run(()->{try{long d=rate.remaining();if(d>0)throw new IOException("Try again in "+(d/1000+1)+" seconds");try{if(recovery)store.recover(pin);else store.unlock(pin);rate.success();}catch(Exception e){failClosed();rate.failed();throw e;}uiPost(()->{if(foreground()&&store.unlocked()){dismissAll();if(recovery)newPin(false);else afterAuthenticated();}});}finally{Arrays.fill(pin,'\0');}},"Could not unlock");}
 /**
  * Recomputes the old hash from the typed PIN and the stored salt, then compares with
  * MessageDigest.isEqual, whose timing does not depend on where the bytes differ. Success sets
  * legacyApproved so open will not ask again, then starts first-time setup.
  */
 void authenticateLegacy(char[] pin){run(()->{long d=rate.remaining();if(d>0)throw new IOException("Retry delay active");String typed=new String(pin);Arrays.fill(pin,'\0');String old=activity.sp.getString("vPinH","");String hash=activity.t19().hash(typed,Base64.decode(activity.sp.getString("vPinS",""),Base64.DEFAULT));if(!MessageDigest.isEqual(old.getBytes("UTF-8"),hash.getBytes("UTF-8"))){rate.failed();throw new IOException("Wrong old PIN");}rate.success();uiPost(()->{if(foreground()){legacyApproved=true;newPin(true);}});},"Could not unlock old Vault");}
 void showRecovery(String key){dismissAll();TextView t=activity.tv(key.replaceAll("(.{8})(?!$)","$1-"),14,activity.cText());t.setPadding(activity.dp(16),activity.dp(12),activity.dp(16),activity.dp(12));t.setTextIsSelectable(false);PlainPopupCard recovery=new PlainPopupCard(activity,"Offline recovery key - shown once",activity.ab());recovery.exactMessage("Write this key down and keep it away from the phone. It unlocks this Vault on this device if you forget the PIN. It cannot restore a lost phone/Keystore. No copy, upload or clipboard history. Next, optional phone-lock recovery is easier to remember.");recovery.body.addView(t);recovery.closeView.setVisibility(View.GONE);Dialog d=recovery.builder.setPositiveButton(UiText.t("I saved it"),(x,y)->{show();offerPhoneRecovery();}).create();d.setCancelable(false);secure(d);}
 /**
  * internalDismiss stops the page's dismiss listener (which Android runs later, from a message)
  * from treating this programmatic dismissal as the user closing the Vault.
  */
 void dismissAll(){if(page!=null)internalDismiss.add(page);for(Dialog d:new ArrayList<>(dialogs))d.dismiss();dialogs.clear();page=null;}
 /**
  * Resumes at most one deferred action, in this priority: import, export, enabling phone recovery,
  * else the main page. Each pending field is cleared before the action runs, so it cannot repeat.
  */
 void afterAuthenticated(){if(importUri!=null){Uri u=importUri;importUri=null;String par=pendingParent;pendingParent="";runLater(()->importFile(u,par));}else if(exportUri!=null&&pendingExportId!=null){Uri u=exportUri;String id=pendingExportId;exportUri=null;pendingExportId=null;runLater(()->exportFile(id,u));}else if("enablephone".equals(afterUnlock)){afterUnlock=null;runLater(()->run(()->{store.enablePhoneRecovery();uiPost(()->{if(store.unlocked()){toast("Phone-lock recovery enabled");show();}});},"Could not enable phone recovery; retry system challenge"));}else show();}
 /**
  * Clears busy before running, so a follow-up run started from a job's callback is not dropped by
  * the busy guard.
  */
 void runLater(Runnable r){uiPost(()->{busy=false;r.run();});}
 /**
  * The page is rebuilt from scratch on each call. Its dismiss listener locks the Vault when the
  * user closes the page while unlocked; dismissals made through dismissAll are marked in
  * internalDismiss and skipped.
  */
 void show(){if(resetRequired){newPin(false);return;}if(!foreground()||!store.unlocked())return;touch();dismissAll();LinearLayout b=activity.mbody();page=activity.mpage("Rabex Vault",b);dialogs.add(page);secureWindow(page.getWindow());Dialog created=page;page.setOnDismissListener(x->{dialogs.remove(created);activity.pageStack.remove(created);wipeView(created.getWindow().getDecorView());if(!internalDismiss.remove(created)&&store.unlocked())manualLock();});
  b.addView(activity.tv("Device-only encrypted container · no normal indexing or cloud backup",12,activity.cSub()));
  b.addView(activity.mrow("Lock now","Auto-lock: background/screen off or 2-minute idle",()->manualLock()));
  // Moves to the current folder's parent; if that entry cannot be read, it falls back to the root.
  if(!parent.isEmpty())b.addView(activity.mrow("Up one folder",null,()->{try{parent=store.entry(parent).getString("parent");show();}catch(Exception e){parent="";show();}}));
  // Lists only entries whose parent equals the current folder. Any catalog read error locks the
  // whole Vault instead of showing a partial list.
  try{JSONArray a=store.snapshot();int count=0;for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);if(o.getString("parent").equals(parent)){count++;String id=o.getString("id");b.addView(privateRow(o.optBoolean("folder")?"Folder: "+o.getString("name"):o.getString("name"),o.optBoolean("folder")?"Encrypted folder":o.getLong("size")+UiText.t(" bytes · ")+o.getString("mime"),()->entryMenu(id)));}}if(count==0)b.addView(activity.tv("This folder is empty.",13,activity.cSub()));}catch(Exception e){toast("Could not read encrypted catalog");lock();return;}
  // A folder is stored as an empty-content entry with the folder flag set; refresh rebuilds the
  // page once the worker finishes.
  b.addView(activity.mrow("Add private note",null,()->note()));b.addView(activity.mrow("New folder",null,()->name("Folder name","",v->run(()->{store.add(v,"",parent,new ByteArrayInputStream(new byte[0]),true);refresh();},"Could not create folder"))));b.addView(activity.mrow("Import file","Notes/images/video/PDF/documents/downloads. Original stays untouched.128MB/item,512MB total.",()->pickImport()));b.addView(activity.mrow("Security & recovery",null,()->settings()));
  // Offered only until legacyMigrated is set and while old notes exist in the activity's "vaultN"
  // array.
  try{if(!store.index.optBoolean("legacyMigrated")&&activity.arr("vaultN").length()>0)b.addView(activity.mrow("Import old encrypted notes","Requires old PIN. Old ciphertext stays intact until you choose to erase it.",()->pin("Old Vault PIN",false,c->migrate(c))));}catch(Exception ignored){}
  // The flag is applied again after show so the shown page window keeps it.
  page.show();secureWindow(page.getWindow());}
 /**
  * Plain TextView with selection and long-press disabled, so its content cannot be copied.
  */
 TextView privateText(String s,float sp){TextView t=new TextView(activity);t.setText(s);t.setTextSize(sp);t.setTextColor(activity.cText());t.setTextIsSelectable(false);t.setLongClickable(false);return t;}
 /**
  * Each tap restarts the idle timer before the row's action runs.
  */
 View privateRow(String title,String detail,Runnable open){LinearLayout r=new LinearLayout(activity);r.setGravity(Gravity.CENTER_VERTICAL);r.setMinimumHeight(activity.dp(50));TextView t=privateText(title,14.5f);r.addView(t,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));if(detail!=null){TextView i=privateText(detail,12.5f);i.setTextColor(activity.cSub());i.setSingleLine(true);i.setEllipsize(TextUtils.TruncateAt.END);i.setMaxWidth(activity.dp(110));r.addView(i);}IconView go=new IconView(activity,"fwd",activity.cSub()).stroke(1.7f);LinearLayout.LayoutParams iv=new LinearLayout.LayoutParams(activity.dp(18),activity.dp(18));iv.leftMargin=activity.dp(6);iv.rightMargin=activity.dp(8);r.addView(go,iv);activity.crow(r,t);RabexMotion.press(r);r.setOnClickListener(x->{touch();open.run();});return r;}
 /**
  * Names are capped at 180 characters, and the field is cleared before the callback receives the
  * text.
  */
 interface NameAction{void got(String s);} void name(String title,String value,NameAction a){name(title,value,"Save",a);} void name(String title,String value,String ok,NameAction a){EditText e=new EditText(activity);e.setText(value);e.setLongClickable(false);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(180)});e.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);Priv450.noAutofill(e);secure(activity.ab().setTitle(UiText.t(title)).setView(e).setPositiveButton(UiText.t(ok),(d,w)->{String s=e.getText().toString();e.getText().clear();a.got(s);}).setNegativeButton(UiText.t("Cancel"),null).create());touch();}
 /**
  * Body text is captured as UTF-8 bytes and both fields are cleared before the save is queued. An
  * empty title is stored as "Untitled". The byte array is wiped after the store call whether it
  * succeeds or fails.
  */
 void note(){LinearLayout l=new LinearLayout(activity);l.setOrientation(LinearLayout.VERTICAL);EditText title=new EditText(activity),body=new EditText(activity);title.setHint(UiText.t("Title"));title.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);Priv450.noAutofill(title);title.setLongClickable(false);title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(180)});body.setHint(UiText.t("Private note"));body.setMinLines(4);body.setMaxLines(10);body.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);body.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);Priv450.noAutofill(body);body.setTextIsSelectable(false);body.setLongClickable(false);body.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100_000)});l.addView(title);l.addView(body);secure(activity.ab().setTitle(UiText.t("Private note")).setView(l).setPositiveButton(UiText.t("Save"),(d,w)->{byte[]data=body.getText().toString().getBytes(StandardCharsets.UTF_8);String safeName=title.getText().toString().trim();body.getText().clear();title.getText().clear();run(()->{try{store.addNote(safeName.isEmpty()?"Untitled":safeName,parent,new ByteArrayInputStream(data));refresh();}finally{RabexVaultCrypto.wipe(data);}},"Could not save private note");}).setNegativeButton(UiText.t("Cancel"),null).create());touch();}
 /**
  * refresh clears busy and redraws the page, and it is normally called from a worker job so it
  * carries that job's epoch. entryMenu keeps labels and acts as parallel lists, so the tapped
  * index picks the matching action. Folders get no export; plain-text items not yet treated as
  * backup notes get a mark option.
  */
 void refresh(){uiPost(()->{if(foreground()&&store.unlocked()){busy=false;show();}});}void entryMenu(String id){if(!store.unlocked())return;touch();try{JSONObject o=store.entry(id);boolean folder=o.optBoolean("folder");ArrayList<String>labels=new ArrayList<>();ArrayList<Runnable>acts=new ArrayList<>();labels.add(folder?"Open folder":"Preview securely");acts.add(()->{if(folder){parent=id;show();}else preview(id);});labels.add("Rename");acts.add(()->name("Rename",o.optString("name"),v->run(()->{store.renameMove(id,v,o.getString("parent"));refresh();},"Could not rename")));labels.add("Move");acts.add(()->move(id));if(!folder){labels.add("Export cleartext copy");acts.add(()->confirmExport(id));}if(!folder&&"text/plain".equals(o.optString("mime"))&&!RabexVaultStore.backupNote(o)){labels.add("Mark as a note for backups");acts.add(()->secure(PlainPopupCard.present(activity,activity.ab(),"Treat this text item as a note?","Only mark it if you want this item eligible for future explicit encrypted-backup selection. It is not exported now. Existing encrypted content stays unchanged.").setPositiveButton(UiText.t("Mark as note"),(d,w)->run(()->{store.markTextAsNote(id);refresh();},"Could not mark note")).setNegativeButton(UiText.t("Cancel"),null).create()));}labels.add("Delete from Vault");acts.add(()->secure(PlainPopupCard.present(activity,activity.ab(),"Delete this Vault item?","This permanently removes the selected encrypted item. Original imported files outside the Vault are untouched. Nonempty folders must be cleared first.").setPositiveButton(UiText.t("Delete"),(d,w)->run(()->{store.remove(id);refresh();},"Could not delete item")).setNegativeButton(UiText.t("Cancel"),null).create()));secure(activity.ab().setTitle(o.getString("name")).setItems(UiText.t(labels.toArray(new String[0])),(d,i)->acts.get(i).run()).create());}catch(Exception e){toast("Vault locked or item unavailable");}}
 /**
  * Targets are the root ("") plus every folder except the item itself, with ids kept parallel to
  * labels. The name is re-read at move time so the move keeps the current name.
  */
 void move(String id){try{JSONArray a=store.snapshot();ArrayList<String>labels=new ArrayList<>(),ids=new ArrayList<>();labels.add("Vault root");ids.add("");for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);if(o.optBoolean("folder")&&!o.getString("id").equals(id)){labels.add(o.getString("name"));ids.add(o.getString("id"));}}secure(activity.ab().setTitle(UiText.t("Move to folder")).setItems(UiText.t(labels.toArray(new String[0])),(d,w)->run(()->{store.renameMove(id,store.entry(id).getString("name"),ids.get(w));refresh();},"Could not move item")).create());}catch(Exception e){toast("Vault locked");}}
 /**
  * Remembers the folder at pick time, so the import lands there even if the user navigates during
  * unlock.
  */
 void pickImport(){pendingParent=parent;try{pendingRequest=IMPORT;activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),IMPORT);}catch(Exception e){pendingRequest=0;toast("No document picker found");}}
 /**
  * Size checks use provider metadata when present: above 134,217,728 bytes (128 MiB) is refused,
  * and otherwise capacity is checked. A missing size skips both pre-checks. A null or
  * over-180-character display name falls back to "Imported file".
  */
 void importFile(Uri uri,String target){if(!activity.safeDocumentUri(uri)){toast("Document source is not allowed");return;}run(()->{String mime=activity.getContentResolver().getType(uri);String name="Imported file";try(Cursor cursor=activity.getContentResolver().query(uri,new String[]{android.provider.OpenableColumns.DISPLAY_NAME,android.provider.OpenableColumns.SIZE},null,null,null)){if(cursor!=null&&cursor.moveToFirst()){int ni=cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME), si=cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);if(ni>=0)name=cursor.getString(ni);if(si>=0&&!cursor.isNull(si)&&cursor.getLong(si)>128L*1024*1024)throw new IOException("Maximum 128 MB per item");if(si>=0&&!cursor.isNull(si))Vault450Zero.fits(store,cursor.getLong(si));}}if(name==null||name.length()>180)name="Imported file";try(InputStream in=activity.getContentResolver().openInputStream(uri)){if(in==null)throw new IOException("File permission denied");store.add(name,mime,target,in,false);}refresh();},"Import failed; original untouched");}
 /**
  * The suggested file name and type come from the entry, with fallbacks when they are absent.
  */
 void confirmExport(String id){try{JSONObject o=store.entry(id);secure(PlainPopupCard.present(activity,activity.ab(),"Export outside Vault?","A decrypted copy will leave Vault protection. The destination may be a cloud provider selected by you. Rabex Browser does not upload it itself. Continue only if you want this cleartext copy.").setPositiveButton(UiText.t("Choose destination"),(d,w)->{pendingExportId=id;Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(o.optString("mime","application/octet-stream")).putExtra(Intent.EXTRA_TITLE,o.optString("name","Vault-export"));try{pendingRequest=EXPORT;activity.startActivityForResult(i,EXPORT);}catch(Exception e){pendingRequest=0;pendingExportId=null;toast("No document picker found");}}).setNegativeButton(UiText.t("Cancel"),null).create());}catch(Exception e){toast("Item unavailable");}}
 /**
  * The entry is verified before the destination is opened and truncated. Decryption is capped at
  * 128 MiB. On any failure the destination is deleted where the provider allows it, and the error
  * is rethrown so run shows its message.
  */
 void exportFile(String id,Uri uri){if(!activity.safeDocumentUri(uri)){toast("Export destination is not allowed");return;}run(()->{try{store.verify(id);try(OutputStream out=Ui451.openTruncate(activity.getContentResolver(),uri)){if(out==null)throw new IOException("Destination unavailable");store.decrypt(id,out,128L*1024*1024);}uiPost(()->{if(store.unlocked())toast("Cleartext copy exported to the destination you chose");});refresh();}catch(Exception e){try{activity.getContentResolver().delete(uri,null,null);}catch(Exception ignored){}throw e;}},"Export failed; partial destination removed when supported");}
 /**
  * Only image, text and PDF types are previewed, with at most 16,777,216 bytes decrypted. Images
  * are decoded twice: bounds first, then sampled. PDFs are parsed in 32 MiB of memory and only
  * page 0 is rendered, scaled so its longer side is at most 1000; a 2000×3000 box gives 0.333. The
  * buffer is wiped in finally.
  */
 void preview(String id){run(()->{JSONObject o=store.entry(id);String mime=o.optString("mime");if(!mime.startsWith("image/")&&!mime.startsWith("text/")&&!mime.equals("application/pdf"))throw new IOException("Encrypted storage works for this type. In-vault preview is not offered; explicit export is available.");byte[]b=store.preview(id,16_777_216);try{if(mime.startsWith("image/")){BitmapFactory.Options bo=new BitmapFactory.Options();bo.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(b,0,b.length,bo);bo.inSampleSize=ImageEditPolicy.sample(bo.outWidth,bo.outHeight);bo.inJustDecodeBounds=false;Bitmap bm=BitmapFactory.decodeByteArray(b,0,b.length,bo);if(bm!=null)postBitmap(bm,"Private image");else throw new IOException("Unsupported private image");}else if(mime.equals("application/pdf")){PDFBoxResourceLoader.init(activity);try(PDDocument doc=PDDocument.load(new ByteArrayInputStream(b),MemoryUsageSetting.setupMainMemoryOnly(32L*1024*1024))){if(doc.isEncrypted()||doc.getNumberOfPages()>100)throw new IOException("Protected PDF or over 100 pages. Storage kept; preview unavailable.");PDRectangle rect=doc.getPage(0).getCropBox();float scale=Math.min(1f,1000f/Math.max(rect.getWidth(),rect.getHeight()));postBitmap(new PDFRenderer(doc).renderImage(0,scale),"Private PDF · first page only");}}else{String s=new String(b,"UTF-8");if(s.length()>100_000)throw new IOException("Text preview limit: 100k characters");uiPost(()->{if(store.unlocked()&&foreground()){TextView t=privateText(s,14);t.setTextIsSelectable(false);t.setLongClickable(false);ScrollView sv=new ScrollView(activity);sv.addView(t);secure(PlainPopupCard.viewer(activity,activity.ab(),"Private note/document",sv).setPositiveButton(UiText.t("Close"),null).create());}});}}finally{RabexVaultCrypto.wipe(b);}},"Secure preview unavailable");}
 /**
  * Works like uiPost but recycles the bitmap when the callback is dropped, so an image decoded
  * during a stale session is not leaked.
  */
 void postBitmap(Bitmap bitmap,String title){Long epoch=workEpoch.get();long active=epoch==null?uiEpoch:epoch;activity.ui.post(()->{if(active==uiEpoch&&store.unlocked()&&foreground())showBitmap(bitmap,title);else bitmap.recycle();});}
 /**
  * The bitmap is tracked so lock can recycle it, and closing the viewer recycles it too.
  */
 void showBitmap(Bitmap bitmap,String title){bitmaps.add(bitmap);ImageView iv=new ImageView(activity);iv.setAdjustViewBounds(true);iv.setImageBitmap(bitmap);Dialog d=activity.ab().setTitle(UiText.t(title)).setView(iv).setPositiveButton(UiText.t("Close"),null).create();secure(d);d.setOnDismissListener(x->{dialogs.remove(d);iv.setImageDrawable(null);bitmaps.remove(bitmap);if(!bitmap.isRecycled())bitmap.recycle();});}
 /**
  * Asks for the PIN again even when the Vault is already unlocked, with the same throttling and
  * fail-closed handling as unlock; proceed runs on the main thread with busy cleared.
  */
 void reauthenticateBackup(Runnable proceed){if(!foreground()||!store.exists()){toast("Set up Vault before including notes");return;}pin("Confirm Vault PIN for encrypted backup",false,c->run(()->{try{long d=rate.remaining();if(d>0)throw new IOException("Retry delay active");try{store.unlock(c);rate.success();}catch(Exception e){failClosed();rate.failed();throw e;}uiPost(()->{if(foreground()&&store.unlocked()){busy=false;touch();proceed.run();}});}finally{Arrays.fill(c,'\0');}},"Vault authentication failed"));}
 static final class CipherHolder{final Cipher cipher;CipherHolder(Cipher c){cipher=c;}}
 /**
  * Change PIN first checks the current PIN through store.unlock, then starts the forced new-PIN
  * flow. Disable rows appear only for features present in the config, and a config read error
  * hides them.
  */
 void settings(){LinearLayout b=activity.mbody();b.addView(activity.mrow("Change PIN","Requires current PIN",()->pin("Current Vault PIN",false,c->run(()->{try{long d=rate.remaining();if(d>0)throw new IOException("Retry delay active");try{store.unlock(c);rate.success();}catch(Exception e){failClosed();rate.failed();throw e;}uiPost(()->{if(store.unlocked())newPin(false);});}finally{Arrays.fill(c,'\0');}},"Current PIN was not accepted"))));if(biometricsAvailable())b.addView(activity.mrow("Enable biometric unlock","Authenticated AndroidKeystore operation; invalidated enrollment can require PIN",()->biometric(true)));b.addView(activity.mrow("Enable phone-lock recovery","Anyone who can pass your phone screen lock can reset your Vault PIN",()->offerPhoneRecovery()));try{if(store.config.has("bio"))b.addView(activity.mrow("Disable biometric unlock",null,()->run(()->{store.disable("bio");uiPost(()->{toast("Biometric unlock disabled");settings();});},"Could not disable biometrics")));if(store.config.has("phoneRecovery"))b.addView(activity.mrow("Disable phone-lock recovery",null,()->run(()->{store.disable("phoneRecovery");uiPost(()->{toast("Phone-lock recovery disabled");settings();});},"Could not disable recovery")));}catch(Exception ignored){}
  // The recovery key is replaced only after the current PIN passes; the new key is shown once, the
  // same way as at setup.
  b.addView(activity.mrow("Replace offline recovery key","Requires current PIN. The old recovery key will stop working.",()->pin("Current Vault PIN",false,c->run(()->{try{long d=rate.remaining();if(d>0)throw new IOException("Retry delay active");try{store.unlock(c);rate.success();}catch(Exception e){failClosed();rate.failed();throw e;}String key=store.rotateRecovery();uiPost(()->{if(store.unlocked())showRecovery(key);});}finally{Arrays.fill(c,'\0');}},"Could not replace recovery key"))));
  b.addView(activity.mrow("Forgot PIN policy","Phone-lock recovery only if enabled, otherwise offline recovery key. No bypass or cloud recovery.",()->forgot()));secure(activity.ab().setTitle(UiText.t("Vault security")).setView(b).setNegativeButton(UiText.t("Close"),null).create());touch();}
 /**
  * Option 0 uses the phone screen lock and option 1 reads a recovery key into a char array for
  * unlock with recovery=true, which then forces a new PIN; any other choice leads to the typed
  * erase confirmation.
  */
 void forgot(){secure(activity.ab().setTitle(UiText.t("Forgot Vault PIN?")).setItems(UiText.t(new String[]{"Use phone screen lock (if enabled)","Use offline recovery key","Erase Vault and start over"}),(d,w)->{if(w==0)phone(false);else if(w==1){EditText e=new EditText(activity);e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);Priv450.noAutofill(e);e.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);e.setLongClickable(false);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});secure(activity.ab().setTitle(UiText.t("Offline recovery key")).setMessage(UiText.t("Enter your 64-character key. Nothing is sent off this device. A lost phone/Keystore cannot be restored.")).setView(e).setPositiveButton(UiText.t("Unlock"),(x,y)->{char[]b=new char[e.length()];e.getText().getChars(0,e.length(),b,0);e.getText().clear();unlock(b,true);}).setNegativeButton(UiText.t("Cancel"),null).create());}else erase();}).setNegativeButton(UiText.t("Cancel"),null).create());}
 void offerPhoneRecovery(){secure(PlainPopupCard.present(activity,activity.ab(),"Enable phone-lock recovery?","Recommended if you forget PINs: your real Android screen lock can reset this Vault PIN. Anyone who knows your phone lock can then unlock/reset Vault. No server or recovery email. Device/Keystore loss still loses access.").setPositiveButton(UiText.t("Enable"),(d,w)->phone(true)).setNegativeButton(UiText.t("Not now"),null).create());}
 /**
  * The reset path requires phone recovery to be configured. Both paths require a secure screen
  * lock. Enabling prepares the device key before the system challenge, and phoneEnable tells
  * result which path to finish.
  */
 void phone(boolean enable){try{if(!enable&&!store.config().has("phoneRecovery")){toast("Phone-lock recovery was not enabled. Use your offline recovery key.");return;}KeyguardManager keyguard=(KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);if(keyguard==null||!keyguard.isDeviceSecure()){toast("Set a secure Android screen lock first");return;}if(enable)store.recoveryDeviceKey(true);phoneEnable=enable;Intent intent=keyguard.createConfirmDeviceCredentialIntent("Rabex Vault recovery",enable?"Authenticate to enable phone-lock recovery":"Authenticate to reset the Vault PIN");if(intent==null)throw new IOException("System challenge unavailable");pendingRequest=PHONE;activity.startActivityForResult(intent,PHONE);}catch(Exception e){pendingRequest=0;toast("Phone-lock recovery unavailable; encrypted data kept");}}
 /**
  * API 30+ accepts only strong biometrics, API 29 uses the older canAuthenticate check, and API 28
  * only checks for fingerprint hardware.
  */
 boolean biometricsAvailable(){try{if(Build.VERSION.SDK_INT>=29){BiometricManager m=activity.getSystemService(BiometricManager.class);return m!=null&&(Build.VERSION.SDK_INT>=30?m.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG):m.canAuthenticate())==BiometricManager.BIOMETRIC_SUCCESS;}if(Build.VERSION.SDK_INT>=28)return activity.getPackageManager().hasSystemFeature("android.hardware.fingerprint");}catch(Exception ignored){}return false;}
 /**
  * store.epoch is captured as generation before the prompt. If it changes before success, the job
  * fails with "Authentication expired". The authenticated cipher either enables biometrics or
  * unlocks. The CancellationSignal is kept so lock can cancel an open prompt.
  */
 void biometric(boolean enable){if(Build.VERSION.SDK_INT<28){toast("Biometric Vault unlock needs Android9+");return;}if(enable&&!store.unlocked()){toast("Unlock Vault with PIN first");return;}try{if(!enable&&!store.config().has("bio")){toast("Biometric unlock is not enabled. Use PIN.");return;}Cipher cipher=new CipherHolder(store.biometric(enable)).cipher;long generation=store.epoch;biometric=new CancellationSignal();BiometricPrompt.Builder builder=new BiometricPrompt.Builder(activity);if(Build.VERSION.SDK_INT>=30)builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);builder.setTitle(UiText.t(enable?"Enable Vault biometric unlock":"Unlock Rabex Vault")).setSubtitle("Device-authenticated local encryption key").setNegativeButton(UiText.t("Cancel"),activity.getMainExecutor(),(x,y)->{}).build().authenticate(new BiometricPrompt.CryptoObject(cipher),biometric,activity.getMainExecutor(),new BiometricPrompt.AuthenticationCallback(){@Override public void onAuthenticationError(int c,CharSequence s){biometric=null;toast("Biometric cancelled/unavailable. Use PIN.");}@Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r){biometric=null;run(()->{if(generation!=store.epoch)throw new IOException("Authentication expired");if(enable)store.enableBio(r.getCryptoObject().getCipher());else store.unlockBio(r.getCryptoObject().getCipher(),generation);uiPost(()->{if(store.unlocked()&&foreground())afterAuthenticated();});},"Biometric unlock failed; use PIN");}});}catch(Exception e){toast("Biometric key unavailable. Use PIN; data kept.");}}
 /**
  * Runs a result action that was deferred until the activity returned to the foreground.
  */
 void resumed(){Runnable r=resumeAction;resumeAction=null;if(r!=null)uiPost(r);}
 /**
  * Any result other than the one pending is ignored, and pendingRequest is reset so a duplicate
  * delivery is ignored as well. A cancelled picker clears its pending state. Phone results run
  * recovery or enabling through resumeAction. A picked document is checked, stored, then open()
  * runs, asking for unlock if needed before afterAuthenticated picks it up.
  */
 boolean result(int requestCode,int resultCode,Intent data){if(requestCode!=pendingRequest||(requestCode!=IMPORT&&requestCode!=EXPORT&&requestCode!=PHONE))return false;pendingRequest=0;if(resultCode!=Activity.RESULT_OK){if(requestCode==IMPORT){importUri=null;pendingParent="";}if(requestCode==EXPORT){exportUri=null;pendingExportId=null;}phoneEnable=false;afterUnlock=null;return true;}if(requestCode==PHONE){boolean enable=phoneEnable;phoneEnable=false;resumeAction=()->{if(enable){afterUnlock="enablephone";open();}else{run(()->{long d=rate.remaining();if(d>0)throw new IOException("Retry delay active");try{store.unlockPhoneRecovery();rate.success();}catch(Exception e){failClosed();rate.failed();throw e;}uiPost(()->{if(store.unlocked()&&foreground()){dismissAll();newPin(false);}});},"Phone recovery failed; data kept");}};if(foreground())resumed();return true;}if(data==null||!activity.safeDocumentUri(data.getData())){if(requestCode==IMPORT)importUri=null;else{exportUri=null;pendingExportId=null;}toast("No allowed document selected");return true;}if(requestCode==IMPORT)importUri=data.getData();else exportUri=data.getData();resumeAction=()->open();if(foreground())resumed();return true;}
 /**
  * Uses the same old-PIN check as authenticateLegacy, then copies the old notes into the Vault
  * through store.migrateLegacy, decrypting them with store.legacyDecrypt.
  */
 void migrate(char[] pin){run(()->{long d=rate.remaining();if(d>0)throw new IOException("Retry delay active");String typed=new String(pin);Arrays.fill(pin,'\0');String old=activity.sp.getString("vPinH","");String hash=activity.t19().hash(typed,Base64.decode(activity.sp.getString("vPinS",""),Base64.DEFAULT));if(!MessageDigest.isEqual(old.getBytes("UTF-8"),hash.getBytes("UTF-8"))){rate.failed();throw new IOException("Wrong old PIN");}rate.success();store.migrateLegacy(activity.arr("vaultN"),store::legacyDecrypt);uiPost(()->{if(store.unlocked())toast("Old notes copied and authenticated. Old encrypted notes/PIN remain untouched.");});refresh();},"Migration stopped; old ciphertext preserved; retry resumes by source fingerprint");}
 // The erase.pending marker blocks setup until every Vault file is gone.
 void erase(){name("Type ERASE VAULT to destroy Vault2","","Erase Vault",typed->{if(!"ERASE VAULT".equals(typed)){toast("Erase cancelled");return;}manualLock();worker.execute(()->{File marker=new File(store.dir,"erase.pending");boolean ok=false;try{try(FileOutputStream out=new FileOutputStream(marker)){out.write(1);out.getFD().sync();}File[] children=store.dir.listFiles();if(children==null)throw new IOException("Vault directory unavailable");for(File child:children)if(!child.equals(marker)&&(!child.isFile()||!child.delete()))throw new IOException("Could not erase all files");ok=marker.delete();}catch(Exception ignored){}final boolean deleted=ok;uiPost(()->toast(deleted?"Vault erased. Old notes are kept separately.":"Erase incomplete. Setup stays blocked; retry Erase from Forgot PIN."));});});}
}
