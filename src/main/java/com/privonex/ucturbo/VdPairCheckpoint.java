/*
 * Saves and restores a resume checkpoint for a single-segment partial download in a ".resume" file
 * beside it, written through VdPublicPairJob. save writes only when the partial file is complete
 * in length and the item has ranges and a validator. restore rebuilds the item from a checkpoint
 * whose schema, URL, byte count, position and identity all agree. A leftover ".resume.next" file
 * blocks restore.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONObject;

final class VdPairCheckpoint {
static File path(File partial){return new File(partial.getPath()+".resume");}
static synchronized void save(File root,File partial,DlCore.Item item)throws Exception{
// Ineligible items are skipped silently instead of raising an error.
if(!item.probed||!item.ranges||DlCore.validator(item).isEmpty()||item.segs.size()!=1||!partial.isFile()||partial.length()!=item.total)return;
File file=path(partial),temp=new File(file+".next");
VdPublicPairJob.owned(root,file);VdPublicPairJob.owned(root,temp);
synchronized(item.lock){DlCore.Seg s=item.segs.get(0);
// The lone segment must span the whole file, 0 to total-1, with its position inside it.
if(s.start!=0||s.end!=item.total-1||s.pos<0||s.pos>item.total)throw new IOException("Invalid pair checkpoint range");
// The partial file is synced before the checkpoint is written, so the recorded position never runs
// ahead of bytes on disk.
try(RandomAccessFile f=new RandomAccessFile(partial,"rw")){f.getFD().sync();}
VdPublicPairJob.write(file,new JSONObject().put("schema","vd-pair-resume-1").put("url",item.url)
.put("bytes",item.total).put("etag",DlCore.validator(item)).put("pos",s.pos).toString());}}
static void restore(File root,File partial,DlCore.Item item,long bytes)throws Exception{
File file=path(partial);VdPublicPairJob.owned(root,file);VdPublicPairJob.owned(root,new File(file+".next"));
if(!partial.isFile()||!file.isFile()||new File(file+".next").exists())
throw new IOException("Partial source has no settled resume checkpoint; bytes kept");
JSONObject o=new JSONObject(VdPublicPairJob.text(file,20_000));long pos=o.getLong("pos");
String validator=o.getString("etag");
if(!"vd-pair-resume-1".equals(o.getString("schema"))||!item.url.equals(o.getString("url"))
|| o.getLong("bytes")!=bytes||partial.length()!=bytes||pos<0||pos>bytes)
throw new IOException("Partial source checkpoint differs; bytes kept");
if(Dlx451.pairIdentityMissing(item,validator,bytes))
throw new IOException("No strong source identity for resume; bytes kept");
// Restored state is one full-range segment with done and pos both set to the saved position.
item.total=bytes;item.probed=true;item.ranges=true;
item.done.set(pos);DlCore.Seg s=new DlCore.Seg(0,bytes-1);s.pos=pos;item.segs.add(s);}
}
