/*
 * Gathers the app's stored data (open tabs, history, bookmarks, notes, workspaces, research
 * topics, watched pages and completed downloads) into flat Entry records and answers free-text
 * queries over them. build runs again on every related and search call, so results reflect current
 * storage. search strips time words, file-type words and filler words from the query. It then
 * requires each remaining word in an entry's combined text and sorts the matches newest first.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Unified knowledge index: search across local app data. */
public class Index {
    static final String[] TYPES = {"Tab","History","Bookmark","Note","Workspace","Research","Watched page","Mission","Download"};
    public static class Entry {
        /**
         * Fields default to empty strings so hay and the filters never meet null; mk also maps a
         * null title or url to empty.
         */
        public String type, title="", url="", source="", workspace="", path="";
        public List<String> tags = new ArrayList<>();
        public String mime="";
        public long date;
        public Runnable open;
        /**
         * Lowercase text in which every query word must be found; tags are joined in their list
         * form.
         */
        String hay(){ return (title+" "+url+" "+path+" "+type+" "+source+" "+workspace+" "+tags).toLowerCase(Locale.ROOT); }
    }
    final MainActivity a; Index(MainActivity x){a=x;}

    List<Entry> build(){
        List<Entry> r = new ArrayList<>();
        // Nothing is indexed while a private world, an incognito current tab or the lock screen is
        // showing, or when indexing is switched off.
        if (a.privateWorldActive || a.tabs.isEmpty() || a.tab().incognito || a.lockShowing || !a.sp.getBoolean("kIndexOn", true)) return r;
        try {
            for (MainActivity.Tab t : a.tabs) if (!t.incognito) {
                Entry e = mk("Tab", t.title, t.url, t.lastActive, "open tabs");
                if (!t.group.isEmpty()) e.tags.add(t.group);
                e.open = ()->{int i=a.tabs.indexOf(t); if(i>=0&&!t.incognito)a.showTab(i);}; r.add(e);
            }
            final String[][] lists={{"history","History"},{"bookmarks","Bookmark"}};
            for (String[] p : lists) {
                JSONArray ar=a.arr(p[0]);
                // Walks each stored array from its end, so the newest records are taken first; the
                // 6000 cap counts every entry gathered so far, tabs included.
                for(int i=ar.length()-1;i>=0&&r.size()<6000;i--){
                    JSONObject o=ar.optJSONObject(i);
                    if(o==null)continue;
                    Entry e=mk(p[1],o.optString("title"),o.optString("url"),o.optLong("t",0),p[0]);
                    String u=o.optString("url"); e.open=()->a.openInNewTab(u,false); r.add(e);
                }
            }
            JSONArray notes=a.arr("notes");
            // A note without a title uses its text as the title, and the text is also added as a
            // tag so searches can match it.
            for(int i=0;i<notes.length();i++){JSONObject o=notes.optJSONObject(i);if(o==null)continue;Entry e=mk("Note",o.optString("title").isEmpty()?o.optString("text"):o.optString("title"),o.optString("url"),o.optLong("t",0),"notes");e.tags.add(o.optString("text"));e.open=()->a.st().notes();r.add(e);}
            JSONArray ws=a.arr("workspaces");
            for(int i=0;i<ws.length();i++){JSONObject o=ws.optJSONObject(i);Entry e=mk("Workspace",o.optString("name"),"",0,"workspaces");e.workspace=o.optString("name");e.tags.add((o.optJSONArray("tabs")==null?0:o.optJSONArray("tabs").length())+" tabs");e.open=()->a.t10().workspaces();r.add(e);}
            JSONArray rs=a.arr("research");
            for(int i=0;i<rs.length();i++){JSONObject o=rs.optJSONObject(i);Entry e=mk("Research",o.optString("topic"),"",o.optLong("t",0),"research");e.workspace=o.optString("topic");e.open=()->a.t13().research();r.add(e);}
            JSONArray wc=a.arr("watches");
            // Each watch yields two entries: a watched page dated by its last field and a mission
            // dated by its t field.
            for(int i=0;i<wc.length();i++){JSONObject o=wc.optJSONObject(i);Entry e=mk("Watched page",o.optString("title"),o.optString("url"),o.optLong("last",0),"watches");e.open=()->a.t13().watches();r.add(e);Entry m=mk("Mission",o.optString("title"),o.optString("url"),o.optLong("t",0),"existing watches mission record");m.open=()->a.t18().missions();r.add(m);}
            // Only non-private downloads with status 3 are listed; the category doubles as path,
            // which the video and image filters compare against.
            for(DlCore.Item it:DlEngine.get(a).all()) if(!it.priv&&it.status==3){Entry e=mk("Download",it.name,it.pageUrl.isEmpty()?it.url:it.pageUrl,it.created,"downloads");e.mime = it.mime==null?"":it.mime;e.path=it.category;e.tags.add(it.category);e.open=()->a.dl().open(it);r.add(e);}
        } catch(Throwable ignored){}
        if (!a.sp.getBoolean("kIndexOn", true)) return new ArrayList<>();
        // Individual types can be excluded through a preference named kEx_ followed by the type.
        r.removeIf(e -> a.sp.getBoolean("kEx_" + e.type, false));
        return r;
    }
    /**
     * Matches entries on the same host as current or in the same non-empty workspace, skips
     * current itself and entries sharing its title and type, and stops once n are collected.
     */
    List<Entry> related(Entry current,int n){List<Entry>r=new ArrayList<>();String h=a.hostOf(current.url);for(Entry e:build()){if(e==current||e.title.equals(current.title)&&e.type.equals(current.type))continue;if((!h.isEmpty()&&h.equals(a.hostOf(e.url)))||(!current.workspace.isEmpty()&&current.workspace.equals(e.workspace)))r.add(e);if(r.size()>=n)break;}return r;}
    Entry mk(String t,String ti,String u,long d,String s){Entry e=new Entry();e.type=t;e.title=ti==null?"":ti;e.url=u==null?"":u;e.date=d;e.source=s;return e;}
    List<Entry> search(String q,int limit){String s=q.toLowerCase(Locale.ROOT);long now=System.currentTimeMillis();Calendar cal=Calendar.getInstance();cal.set(Calendar.HOUR_OF_DAY,0);cal.set(Calendar.MINUTE,0);cal.set(Calendar.SECOND,0);cal.getTimeInMillis();long[] db=Fix439b.dayBounds(now, TimeZone.getDefault());long min=db[0];long max=Long.MAX_VALUE;
        // Without a time word min drops to 0, so there is no date bound. 864_00000 ms is one day,
        // so last week starts seven days before db[0]. Yesterday keeps dates from db[1] up to just
        // before db[0].
        if(s.matches(".*\\b(yesterday|kal)\\b.*")){max=db[0]-1;min=db[1];s=s.replaceAll("\\b(yesterday|kal)\\b"," ");}else if(s.matches(".*\\b(today|aaj)\\b.*")){min=db[0];s=s.replaceAll("\\b(today|aaj)\\b"," ");}else if(s.contains("last week")){min=db[0]-7L*864_00000;s=s.replace("last week"," ");}else if(s.contains("last month")){min=db[0]-30L*864_00000;s=s.replace("last month"," ");}else min=0;
        // Only the first type word found sets the filter, but every type word is then removed so
        // it is not also required as text.
        String type=null;if(s.matches(".*\\b(pdfs?)\\b.*"))type="pdf";else if(s.matches(".*\\b(videos?)\\b.*"))type="video";else if(s.matches(".*\\b(images?|photos?|screenshots?)\\b.*"))type="image";if(type!=null)s=s.replaceAll("\\b(pdfs?|videos?|images?|photos?|screenshots?)\\b"," ");
        // Example: "show my pdf about tax today" loses today and pdf above, then show, my and
        // about here, leaving the single word tax.
        s=s.replaceAll("\\b(show|find|search|open|my|me|the|a|an|about|for|of|downloaded|downloads?|files?|please|dikhao|dhundo|mere|meri|wala|wali|containing|with|all|recent|recently)\\b"," ").replaceAll("[^\\p{L}\\p{N}\\s.]"," ").trim();String[]ws=s.isEmpty()?new String[0]:s.split("\\s+");
        // Undated entries are dropped whenever a lower time bound applies; with no words left,
        // every entry passing the date and type filters is kept.
        List<Entry>r=new ArrayList<>();for(Entry e:build()){if(e.date>0&&(e.date<min||e.date>max)||e.date==0&&min>0)continue;if(type!=null){String z=(e.title+" "+e.url+" "+e.mime).toLowerCase(Locale.ROOT);boolean ok=type.equals("pdf")?z.contains(".pdf")||z.contains("pdf"):type.equals("video")?(e.path.equals("Video")||e.mime.startsWith("video")||z.contains(".mp4")||z.contains("video")):(e.path.equals("Image")||e.mime.startsWith("image")||z.matches(".*\\.(png|jpe?g|webp|gif).*"));if(!ok)continue;}String h=e.hay();boolean all=true;for(String w:ws)if(!h.contains(w)){all=false;break;}if(all)r.add(e);}Collections.sort(r,(x,y)->Long.compare(y.date,x.date));return r.size()>limit?r.subList(0,limit):r;
    }
}
