/*
 * Keeps an ordered, capped list of saved page entries, newest first, in memory and in a text file.
 * The file is a header line followed by one tab-separated line per entry with escaped fields.
 * Mutators load lazily on first use; save writes the whole list to path plus ".tmp", syncs it and
 * renames it over path, and load falls back to that temporary file when path is missing. add and
 * restore reset orphans and then collect the file and icon names of entries they push out, leaving
 * cleanup to the caller.
 */
package com.privonex.ucturbo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Page records kept in a tab-separated file, saved through a temporary file. */
final class PageStore435 {
  /**
   * Must match the first line exactly; otherwise load keeps an empty list.
   */
  static final String HEADER="RBXPS1";
  static final class Entry{
    String id="",title="",url="",icon="",file="";
    long savedAt,size;
    /**
     * Field-by-field copy; the fields are Strings and longs, so changing a copy leaves the stored
     * entry untouched.
     */
    Entry copy(){ Entry e=new Entry(); e.id=id; e.title=title; e.url=url; e.icon=icon;
      e.file=file; e.savedAt=savedAt; e.size=size; return e; }
  }

  final List<Entry> items=new ArrayList<>();
  final List<String> orphans=new ArrayList<>();
  final File path; final int cap; final boolean uniqueUrl;
  boolean loaded;
  /**
   * Set by a failed read so save cannot replace the file with the partial list read so far.
   */
  private boolean readFailed;
  PageStore435(File path,int cap,boolean uniqueUrl){
    // Cap is at least 1; a cap of 0 becomes 1.
    this.path=path; this.cap=Math.max(1,cap); this.uniqueUrl=uniqueUrl;
  }

  /**
   * Escapes '%', tab, LF and CR, with '%' itself escaped so decoding round-trips; "a\tb%" becomes
   * "a%09b%25", and null becomes "".
   */
  static String esc(String s){
    if(s==null)return"";
    StringBuilder o=new StringBuilder(s.length()+8);
    for(int i=0;i<s.length();i++){
      char c=s.charAt(i);
      if(c=='%')o.append("%25"); else if(c=='\t')o.append("%09");
      else if(c=='\n')o.append("%0A"); else if(c=='\r')o.append("%0D"); else o.append(c);
    }
    return o.toString();
  }
  static String unesc(String s){
    if(s==null||s.indexOf('%')<0)return s==null?"":s;
    StringBuilder o=new StringBuilder(s.length());
    for(int i=0;i<s.length();i++){
      char c=s.charAt(i);
      // Needs two characters after '%'. Unknown codes such as "%41", or a trailing '%', are kept
      // literally.
      if(c=='%'&&i+2<s.length()){
        String x=s.substring(i+1,i+3);
        if(x.equals("25")){o.append('%');i+=2;continue;}
        if(x.equals("09")){o.append('\t');i+=2;continue;}
        if(x.equals("0A")){o.append('\n');i+=2;continue;}
        if(x.equals("0D")){o.append('\r');i+=2;continue;}
      }
      o.append(c);
    }
    return o.toString();
  }

  /**
   * Seven fields in fixed order; only the string fields are escaped, since the two numbers cannot
   * hold tabs or newlines.
   */
  static String line(Entry e){
    return esc(e.id)+"\t"+esc(e.title)+"\t"+esc(e.url)+"\t"+esc(e.icon)+"\t"
        +esc(e.file)+"\t"+e.savedAt+"\t"+e.size;
  }
  static Entry parseLine(String s){
    // The -1 limit keeps trailing empty fields, so lines with empty fields still have seven parts.
    // Shorter lines are dropped and extra fields are ignored.
    String[] p=s.split("\t",-1); if(p.length<7)return null;
    Entry e=new Entry(); e.id=unesc(p[0]); e.title=unesc(p[1]); e.url=unesc(p[2]);
    e.icon=unesc(p[3]); e.file=unesc(p[4]);
    // A non-numeric savedAt or size drops the line.
    try{ e.savedAt=Long.parseLong(p[5].trim()); e.size=Long.parseLong(p[6].trim()); }
    catch(NumberFormatException x){ return null; }
    // Entries without an id or URL are discarded.
    return e.id.isEmpty()||e.url.isEmpty()?null:e;
  }

  PageStore435 load(){
    // A missing file or wrong header still leaves loaded true, with an empty list.
    items.clear(); loaded=true; readFailed=false;
    // Covers a save that deleted path but had not yet renamed the temporary file.
    File src=path.exists()?path:new File(path.getPath()+".tmp");
    if(!src.exists())return this;
    try(BufferedReader br=new BufferedReader(new InputStreamReader(
        new FileInputStream(src),StandardCharsets.UTF_8))){
      String h=br.readLine(); if(h==null||!h.equals(HEADER))return this;
      for(String s;(s=br.readLine())!=null;){
        if(s.isEmpty())continue;
        // Duplicate ids keep the first occurrence, and reading stops once cap entries are held.
        Entry e=parseLine(s); if(e!=null&&find(e.id)<0)items.add(e);
        if(items.size()>=cap)break;
      }
    }catch(IOException x){ loaded=false; readFailed=true; }
    return this;
  }

  boolean save(){
    if(readFailed)return false;
    File dir=path.getParentFile();
    if(dir!=null&&!dir.isDirectory()&&!dir.mkdirs())return false;
    File tmp=new File(path.getPath()+".tmp");
    try(FileOutputStream fos=new FileOutputStream(tmp);
        Writer w=new OutputStreamWriter(fos,StandardCharsets.UTF_8)){
      w.write(HEADER); w.write('\n');
      for(Entry e:items){ w.write(line(e)); w.write('\n'); }
      // Syncing before the rename puts the new contents on disk before they replace the old file.
      w.flush(); fos.getFD().sync();
    }catch(IOException x){ tmp.delete(); return false; }
    if(tmp.renameTo(path))return true;
    // Retry the rename after deleting the existing file.
    return (!path.delete()||!tmp.renameTo(path))?(tmp.delete()&false):true;
  }

  /**
   * Linear search by id; -1 when absent.
   */
  int find(String id){ for(int i=0;i<items.size();i++)if(items.get(i).id.equals(id))return i; return -1; }
  int findUrl(String url){
    String key=key(url);
    for(int i=0;i<items.size();i++)if(key(items.get(i).url).equals(key))return i; return -1;
  }
  static String key(String raw){
    if(raw==null)return""; String s=raw.trim();
    int i=s.indexOf('#'); if(i>=0)s=s.substring(0,i);
    while(s.endsWith("/")&&s.length()>8)s=s.substring(0,s.length()-1);
    return s;
  }

  /**
   * Inserts at the front. With uniqueUrl, the first entry with the same key is replaced, and its
   * file or icon becomes an orphan only when it differs from the new entry's. Overflow is evicted
   * from the end.
   */
  Entry add(Entry e){
    if(!loaded)load();
    orphans.clear();
    if(uniqueUrl){
      int old=findUrl(e.url);
      if(old>=0){ Entry removed=items.remove(old);
        if(!removed.file.isEmpty()&&!removed.file.equals(e.file))orphans.add(removed.file);
        if(!removed.icon.isEmpty()&&!removed.icon.equals(e.icon))orphans.add(removed.icon); }
    }
    items.add(0,e);
    while(items.size()>cap){ Entry x=items.remove(items.size()-1);
      if(!x.file.isEmpty())orphans.add(x.file);
      if(!x.icon.isEmpty())orphans.add(x.icon); }
    return e;
  }
  /**
   * Does not touch orphans; the caller decides what happens to the removed entry's files.
   */
  Entry remove(String id){
    if(!loaded)load(); int i=find(id); return i<0?null:items.remove(i);
  }
  /**
   * Does nothing if the id is already present. The index is clamped, so index 10 with 3 items
   * appends at 3.
   */
  void restore(Entry e,int index){
    if(!loaded)load(); if(find(e.id)>=0)return; orphans.clear();
    items.add(Math.max(0,Math.min(items.size(),index)),e);
    while(items.size()>cap){ Entry x=items.remove(items.size()-1);
      if(!x.file.isEmpty())orphans.add(x.file);
      if(!x.icon.isEmpty())orphans.add(x.icon); }
  }
  List<Entry> list(){
    // Returns copies so callers cannot change stored entries without going through the store.
    if(!loaded)load(); List<Entry> out=new ArrayList<>(); for(Entry e:items)out.add(e.copy());
    return out;
  }

  /**
   * Base-36 time plus a base-36 suffix below 1296; now=1000 and rnd=37 give "rs" + "11" = "rs11".
   * The suffix is not padded, so it may be one character.
   */
  static String newId(long now,int rnd){
    return Long.toString(now,36)+Integer.toString(Math.abs(rnd)%1296,36);
  }
  /**
   * Accepts a single non-empty name under 120 characters with no slash, backslash or "..", not
   * starting with a dot; "page.html" passes and ".tmp" fails.
   */
  static boolean safeName(String name){
    return name!=null&&!name.isEmpty()&&name.length()<120&&!name.contains("/")
        &&!name.contains("\\")&&!name.contains("..")&&!name.startsWith(".");
  }
}
