/*
 * Keeps two kinds of private data encrypted at rest: a JSON array stored in SharedPreferences and
 * a JSON hide manifest stored as a file. A plaintext copy left over from earlier storage is merged
 * into the sealed form when read, and removed only after the sealed copy reads back identical.
 * Every path needs the 32-byte master key from key(); without it, or when an existing sealed copy
 * will not open, the code falls back to the plaintext and leaves the sealed data untouched. Sealed
 * records are the MAGIC header followed by PrivateFileCrypto output bound to a purpose string.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Zero450Mig {
    static final String PBM="pbm";
    static final String PBM_ENC="private_pbm450";
    static final String HIDE="hide";
    /**
     * Replaceable key source, read by key() on each call that is not throttled.
     */
    static Keys keys=PrivateFileCipher::master;
    // Header prefixed to every sealed record
    static final byte[] MAGIC=new byte[]{'R','X','Z','1'};
    // Time of the last failed key lookup; further lookups are skipped for 30 seconds after a failure
    private static long keyFailedAt;
    private Zero450Mig(){}
    /**
     * Supplies the master key; key() accepts only a non-null result of exactly 32 bytes.
     */
    interface Keys{byte[] master(Context context)throws Exception;}
    /**
     * String store abstraction; put and remove report success so callers can tell whether it is
     * safe to delete the other copy.
     */
    interface Prefs{String get(String key);boolean put(String key,String value);boolean remove(String key);}
    /**
     * Synchronized so keyFailedAt is read and written consistently; returns null while throttled
     * or when the source throws or returns a key that is not 32 bytes.
     */
    static synchronized byte[] key(Context context){
        // Math.abs keeps the 30 second back-off finite if the clock moves backwards.
        if(keyFailedAt!=0&&Math.abs(System.currentTimeMillis()-keyFailedAt)<30_000)return null;
        try{byte[] value=keys.master(context);if(value!=null&&value.length==32){keyFailedAt=0;return value;}}catch(Throwable ignored){}
        keyFailedAt=System.currentTimeMillis();return null;}
    /**
     * Clears the back-off so the next key() call asks the key source again.
     */
    static synchronized void resetKeyCache(){keyFailedAt=0;}
    /**
     * The purpose goes in as associated data, so a record must be opened with the same purpose it
     * was sealed with, PBM or HIDE.
     */
    static byte[] aad(String purpose){return("RABEX-450-SEALED:"+purpose).getBytes(StandardCharsets.UTF_8);}
    /**
     * Input shorter than 32 bytes, or without the four MAGIC bytes in front, is not treated as a
     * sealed record.
     */
    static boolean sealed(byte[] record){return record!=null&&record.length>=32&&record[0]==MAGIC[0]&&record[1]==MAGIC[1]&&record[2]==MAGIC[2]&&record[3]==MAGIC[3];}
    static byte[] seal(byte[] key,String purpose,byte[] plain)throws Exception{byte[] payload=PrivateFileCrypto.seal(key,plain,aad(purpose));byte[] output=new byte[payload.length+4];System.arraycopy(MAGIC,0,output,0,4);System.arraycopy(payload,0,output,4,payload.length);return output;}
    /**
     * Removes the 4-byte header before passing the rest to PrivateFileCrypto.
     */
    static byte[] open(byte[] key,String purpose,byte[] record)throws Exception{if(!sealed(record))throw new IOException("Not a sealed record");return PrivateFileCrypto.open(key,Arrays.copyOfRange(record,4,record.length),aad(purpose));}
    /**
     * Adapter whose methods commit synchronously and turn any exception into null or false, so
     * callers see failure only through return values.
     */
    static Prefs prefs(SharedPreferences store){return new Prefs(){@Override public String get(String key){try{return store.getString(key,null);}catch(Throwable error){return null;}}@Override public boolean put(String key,String value){try{return store.edit().putString(key,value).commit();}catch(Throwable error){return false;}}@Override public boolean remove(String key){try{return store.edit().remove(key).commit();}catch(Throwable error){return false;}}};}
    // Encodes as lowercase hex
    static String b64(byte[] value){char[] alphabet="0123456789abcdef".toCharArray();StringBuilder output=new StringBuilder(value.length*2);for(byte item:value)output.append(alphabet[(item>>4)&15]).append(alphabet[item&15]);return output.toString();}
    // Decodes the hex produced by b64
    static byte[] unb64(String value){if(value.length()%2!=0)throw new IllegalArgumentException("odd");byte[] output=new byte[value.length()/2];for(int index=0;index<output.length;index++)output[index]=(byte)Integer.parseInt(value.substring(index*2,index*2+2),16);return output;}
    /**
     * Null when the value is absent, the key is null, or hex decoding, opening or JSON parsing
     * fails.
     */
    static JSONArray pbmSealed(Prefs store,byte[] key){String hex=store.get(PBM_ENC);if(hex==null||key==null)return null;try{return new JSONArray(new String(open(key,PBM,unb64(hex)),StandardCharsets.UTF_8));}catch(Throwable error){return null;}}
    /**
     * True only when a sealed value exists but cannot be read, for example because of a wrong or
     * missing key.
     */
    static boolean pbmSealedUnreadable(Prefs store,byte[] key){return store.get(PBM_ENC)!=null&&pbmSealed(store,key)==null;}
    /**
     * Keeps the first occurrence in order, first array before second, comparing items by toString
     * and skipping null items and sources; ["a","b"] with ["b","c"] gives ["a","b","c"].
     */
    static JSONArray union(JSONArray first,JSONArray second){JSONArray output=new JSONArray();HashSet<String> seen=new HashSet<>();JSONArray[] sources=new JSONArray[]{first,second};for(JSONArray source:sources){if(source==null)continue;for(int index=0;index<source.length();index++){Object item=source.opt(index);if(item!=null&&seen.add(item.toString()))output.put(item);}}return output;}
    // Writes the sealed value and reads it back to verify it opens to the same text
    static boolean pbmWriteSealed(Prefs store,byte[] key,String json){try{if(!store.put(PBM_ENC,b64(seal(key,PBM,json.getBytes(StandardCharsets.UTF_8)))))return false;String check=store.get(PBM_ENC);return check!=null&&json.equals(new String(open(key,PBM,unb64(check)),StandardCharsets.UTF_8));}catch(Throwable error){return false;}}
    /**
     * With only plaintext or only sealed data, returns that alone; plaintext that does not parse
     * is ignored. Otherwise it returns sealed items followed by new plain ones and, when a key
     * exists and the sealed value is absent or readable, saves the merge sealed. The plain key is
     * removed only after a verified write, and an unreadable sealed value is never overwritten
     * here.
     */
    static String pbmRead(Prefs store,byte[] key){String plain=store.get(PBM);boolean sealedPresent=store.get(PBM_ENC)!=null;if(plain==null&&!sealedPresent)return"[]";JSONArray sealed=sealedPresent?pbmSealed(store,key):null;if(plain==null)return sealed!=null?sealed.toString():"[]";JSONArray plainArray;try{plainArray=new JSONArray(plain);}catch(Throwable error){return sealed!=null?sealed.toString():"[]";}String merged=union(sealed,plainArray).toString();if(key!=null&&(!sealedPresent||sealed!=null)){if(pbmWriteSealed(store,key,merged))store.remove(PBM);}return merged;}
    /**
     * Falls back to plaintext when there is no key, the sealed value is unreadable, or the
     * verified write fails; after a successful sealed write it removes any stale plain copy.
     */
    static void pbmWrite(Prefs store,byte[] key,String json){if(key==null||pbmSealedUnreadable(store,key)||!pbmWriteSealed(store,key,json))store.put(PBM,json);else if(store.get(PBM)!=null)store.remove(PBM);}
    /**
     * Reverses the migration before an import replaces the plain value: sealed contents are merged
     * into the plain key, and the sealed key is dropped only after the plain value reads back
     * equal. Unparseable current plaintext leaves both keys unchanged.
     */
    static void pbmPlainForImport(Prefs store,byte[] key,boolean replacingPbm){if(!replacingPbm||store.get(PBM_ENC)==null)return;JSONArray sealed=pbmSealed(store,key);if(sealed==null)return;String current=store.get(PBM);JSONArray plain=null;if(current!=null){try{plain=new JSONArray(current);}catch(Throwable error){return;}}String merged=union(sealed,plain).toString();if(store.put(PBM,merged)&&merged.equals(store.get(PBM)))store.remove(PBM_ENC);}
    /**
     * Works on a copy of values and always drops PBM_ENC; the merged plaintext is exported under
     * PBM, and pbmRead may also migrate the store as a side effect.
     */
    static Map<String,?> forExport(Map<String,?> values,Prefs store,byte[] key){Map<String,Object> output=new HashMap<>(values);if(values.containsKey(PBM)||values.containsKey(PBM_ENC))output.put(PBM,pbmRead(store,key));output.remove(PBM_ENC);return output;}
    /**
     * Checks both keys first, so an empty store returns "[]" without touching the key source or
     * its back-off.
     */
    static String pbmRead(MainActivity activity,SharedPreferences store){Prefs access=prefs(store);if(access.get(PBM)==null&&access.get(PBM_ENC)==null)return "[]";return pbmRead(access,key(activity));}
    static void pbmWrite(MainActivity activity,SharedPreferences store,String json){pbmWrite(prefs(store),key(activity),json);}
    /**
     * Acts only when the incoming data carries PBM and a sealed value exists locally; all errors
     * are swallowed.
     */
    static void pbmPlainForImport(MainActivity activity,SharedPreferences store,JSONObject incoming){try{Prefs access=prefs(store);if(incoming!=null&&incoming.has(PBM)&&access.get(PBM_ENC)!=null)pbmPlainForImport(access,key(activity),true);}catch(Throwable ignored){}}
    /**
     * Without a sealed value, or on any error, the raw getAll map is returned unchanged.
     */
    static Map<String,?> forExport(MainActivity activity,SharedPreferences store){Map<String,?> values=store.getAll();try{Prefs access=prefs(store);if(!values.containsKey(PBM_ENC))return values;return forExport(values,access,key(activity));}catch(Throwable error){return values;}}
    /**
     * Sealed manifest sits beside the plain one in the same directory.
     */
    static File hideSealedFile(File manifest){return new File(manifest.getParentFile(),"private-hide-manifest.rxz");}
    /**
     * Closes the stream in every case and throws once more than 64 MiB would be buffered.
     */
    static byte[] readAll(InputStream input)throws IOException{try(InputStream stream=input;ByteArrayOutputStream output=new ByteArrayOutputStream();){byte[] buffer=new byte[8192];for(int read;(read=stream.read(buffer))!=-1;){if(output.size()+read>64*1024*1024)throw new IOException("Manifest too large");output.write(buffer,0,read);}return output.toByteArray();}}
    static byte[] readPlain(AtomicFile manifest){try{return readAll(manifest.openRead());}catch(Throwable error){return null;}}
    /**
     * Also accepts a lone .bak file, because AtomicFile.openRead restores from its backup.
     */
    static byte[] readSealedFile(File encrypted){try{return encrypted.isFile()||new File(encrypted.getPath()+".bak").isFile()?readAll(new AtomicFile(encrypted).openRead()):null;}catch(Throwable error){return null;}}
    static byte[] openSealed(byte[] key,byte[] encrypted){try{return key!=null&&encrypted!=null?open(key,HIDE,encrypted):null;}catch(Throwable error){return null;}}
    /**
     * Accepts only objects with schema 1 and an entries array; anything else gives null.
     */
    static JSONObject manifest(byte[] bytes){try{JSONObject object=new JSONObject(new String(bytes,StandardCharsets.UTF_8));return object.optInt("schema")!=1||object.optJSONArray("entries")==null?null:object;}catch(Throwable error){return null;}}
    // Entries with a privateName are keyed by it (later manifest wins); unnamed entries are de-duplicated by content
    static byte[] mergeManifests(JSONObject older,JSONObject newer)throws Exception{LinkedHashMap<String,JSONObject> named=new LinkedHashMap<>();ArrayList<JSONObject> anonymous=new ArrayList<>();JSONObject[] manifests=new JSONObject[]{older,newer};for(JSONObject manifest:manifests){JSONArray entries=manifest.optJSONArray("entries");if(entries==null)continue;for(int index=0;index<entries.length();index++){JSONObject entry=entries.optJSONObject(index);if(entry==null)continue;String name=entry.optString("privateName");if(name.isEmpty())anonymous.add(entry);else{named.remove(name);named.put(name,entry);}}}JSONArray merged=new JSONArray();for(JSONObject entry:named.values())merged.put(entry);HashSet<String> fallback=new HashSet<>();for(JSONObject entry:anonymous)if(fallback.add(entry.toString()))merged.put(entry);JSONObject output=new JSONObject(newer.toString());output.put("entries",merged);return output.toString().getBytes(StandardCharsets.UTF_8);}
    /**
     * Delete results are ignored; a leftover plain file is handled again on the next hideOpen.
     */
    static void deletePlain(AtomicFile manifest){File visible=manifest.getBaseFile();visible.delete();new File(visible.getPath()+".bak").delete();}
    /**
     * Copies rather than moves, and syncs the copy, so the unreadable bytes survive the overwrite
     * that follows; the timestamp keeps each saved copy apart.
     */
    static void keepSealedAside(File encrypted)throws IOException{if(!encrypted.isFile())return;File backup=new File(encrypted.getParentFile(),"private-hide-manifest.unreadable-"+System.currentTimeMillis()+".rxz");try(InputStream input=new FileInputStream(encrypted);FileOutputStream output=new FileOutputStream(backup)){byte[] buffer=new byte[65536];for(int read;(read=input.read(buffer))!=-1;)output.write(buffer,0,read);output.getFD().sync();}}
    /**
     * Writes through AtomicFile, then reopens the file from disk and reports success only if it
     * decrypts to exactly manifest.
     */
    static boolean hideWriteSealed(File encrypted,byte[] key,byte[] manifest){AtomicFile atomic=new AtomicFile(encrypted);FileOutputStream output=null;try{byte[] sealed=seal(key,HIDE,manifest);output=atomic.startWrite();output.write(sealed);atomic.finishWrite(output);return Arrays.equals(manifest,openSealed(key,readSealedFile(encrypted)));}catch(Throwable error){if(output!=null)try{atomic.failWrite(output);}catch(Throwable ignored){}return false;}}
    static InputStream hideOpen(Context context,AtomicFile manifest)throws IOException{return hideOpen(manifest,null,context);}
    /**
     * The plain file is deleted only when the sealed copy is confirmed. With no key, a sealed copy
     * that will not open, or an invalid plain manifest, the plain bytes are returned untouched.
     * Differing valid copies are merged with the newer file winning; a tie in modification time
     * favours the plain file. The merged or plain bytes are then sealed, and the returned bytes
     * are the same whether or not that write succeeds.
     */
    static InputStream hideOpen(AtomicFile manifest,byte[] cachedKey,Context fallbackContext)throws IOException{File visible=manifest.getBaseFile(),encrypted=hideSealedFile(visible);byte[] plain=readPlain(manifest),sealedBytes=readSealedFile(encrypted);if(plain==null&&sealedBytes==null)throw new FileNotFoundException("No manifest");byte[] key=cachedKey==null?key(fallbackContext):cachedKey;byte[] open=openSealed(key,sealedBytes);if(plain==null){if(open==null)throw new IOException("Sealed manifest does not open");return new ByteArrayInputStream(open);}if(key==null||sealedBytes!=null&&open==null)return new ByteArrayInputStream(plain);JSONObject best=manifest(plain);if(best==null)return new ByteArrayInputStream(plain);if(open!=null){if(Arrays.equals(open,plain)){deletePlain(manifest);return new ByteArrayInputStream(open);}JSONObject other=manifest(open);if(other==null)return new ByteArrayInputStream(plain);try{plain=visible.lastModified()>=encrypted.lastModified()?mergeManifests(other,best):mergeManifests(best,other);}catch(Throwable error){return new ByteArrayInputStream(plain);}}if(hideWriteSealed(encrypted,key,plain))deletePlain(manifest);return new ByteArrayInputStream(plain);}
    static boolean hideWrite(Context context,AtomicFile manifest,byte[] bytes)throws IOException{return hideWrite(manifest,bytes,null,context);}
    /**
     * Returns false and writes nothing without a key. A sealed file that will not open is copied
     * aside before being replaced, and the plain file is deleted only after the new sealed copy is
     * verified.
     */
    static boolean hideWrite(AtomicFile manifest,byte[] bytes,byte[] cachedKey,Context fallbackContext)throws IOException{byte[] key=cachedKey==null?key(fallbackContext):cachedKey;if(key==null)return false;File encrypted=hideSealedFile(manifest.getBaseFile());byte[] existing=readSealedFile(encrypted);if(existing!=null&&openSealed(key,existing)==null)keepSealedAside(encrypted);if(!hideWriteSealed(encrypted,key,bytes))return false;deletePlain(manifest);return true;}
}
