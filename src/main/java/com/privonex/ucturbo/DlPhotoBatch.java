/*
 * Enqueues a batch of photo entries one by one and tallies accepted, duplicate and failed entries.
 * Each entry's duplicate check or enqueue failure counts only against that entry.
 */
package com.privonex.ucturbo;

import java.util.List;

/** Every entry with a URL is duplicate-checked and enqueued independently. */
final class DlPhotoBatch {
    static final class Entry {
        final String url,mime,name;
        Entry(String url,String mime,String name){this.url=url;this.mime=mime;this.name=name;}
    }
    interface DupCheck{boolean completedDuplicate(String url,String name);}
    interface Enqueue{void add(Entry entry)throws Exception;}
    /** @return accepted, duplicate, failed. */
    static int[] run(List<Entry> entries,DupCheck duplicate,Enqueue enqueue){
        int accepted=0,duplicates=0,failed=0;
        if(entries!=null)for(Entry entry:entries){
            // Null entries and those without a URL are skipped and appear in no count.
            if(entry==null||entry.url==null||entry.url.isEmpty())continue;
            try{
                if(duplicate.completedDuplicate(entry.url,entry.name))duplicates++;
                else{enqueue.add(entry);accepted++;}
            }catch(Exception one){failed++;}
        }
        // E.g. three entries where one is a duplicate and one throws give {1,1,1}.
        return new int[]{accepted,duplicates,failed};
    }
}
