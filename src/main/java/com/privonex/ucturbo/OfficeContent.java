/*
 * Builds bounded, read-only text previews of ZIP archives and of DOCX, PPTX and XLSX packages.
 * Reader checks and indexes every entry name when it is built. listing() or preview() then pulls
 * single parts through read(), which caps each inflated part and the running total for the Reader.
 * Parts are parsed by xml() with SAX handlers: Text for document and slide text, and inline
 * handlers for shared strings and worksheet cells. Output text goes through append(), which caps
 * its length. One Reader has a single five-second deadline, and check() throws once the thread is
 * interrupted or that deadline passes.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

final class OfficeContent {
    /**
     * MAX_FILE limits the archive on disk, MAX_XML limits one inflated part, and MAX_TOTAL limits
     * all bytes inflated by one Reader. read() also refuses a part declared over 64 KiB at more
     * than 100 times its compressed size: for example, 1 MiB from 8 KiB is a ratio of 128 and is
     * rejected.
     */
    static final long MAX_FILE = 32L * 1024 * 1024,MAX_XML = 2L * 1024 * 1024,MAX_TOTAL = 8L * 1024 * 1024;
    /**
     * MAX_TEXT is a char limit applied to preview output, one shared string and one cell.
     * MAX_ENTRIES caps archive entries, and MAX_SHARED caps shared-string items.
     */
    static final int MAX_TEXT = 200000,MAX_ENTRIES = 1000,MAX_SHARED = 10000;
    static final class Reader implements Closeable {
        final ZipFile zip; final Map<String,ZipEntry> entries = new LinkedHashMap<>();
        /**
         * The deadline is fixed at construction, so the five seconds cover the Reader's whole life
         * rather than each call. consumed adds up across every read() call.
         */
        final long deadline = System.nanoTime()+5_000_000_000L; long consumed;
        Reader(File f) throws IOException {
            // Refuses anything that is not a regular file, and any file over 32 MiB, before
            // ZipFile opens it.
            if(!f.isFile() || f.length()>MAX_FILE) throw new IOException("ZIP input limit");
            zip = new ZipFile(f);
            try { Enumeration<? extends ZipEntry> it = zip.entries();
                // Duplicate names are refused because the name-keyed map would silently keep only
                // one of them. Exactly 1000 entries are accepted, and the next one throws. The
                // LinkedHashMap keeps central-directory order for listing().
                while(it.hasMoreElements()){check();ZipEntry z=it.nextElement();if(entries.size()>=MAX_ENTRIES||!safe(z.getName())||entries.containsKey(z.getName()))throw new IOException("Unsafe or excessive ZIP entries");entries.put(z.getName(),z);}}
            catch(Throwable t){zip.close();throw t;}
        }
        /**
         * Called inside loops so that a dismissed dialog (interrupt) or a slow archive stops the
         * work with an IOException.
         */
        void check() throws IOException{if(Thread.currentThread().isInterrupted()||System.nanoTime()>deadline)throw new IOException("Preview stopped");}
        /**
         * Sizes come from entry metadata and nothing is inflated; a size of -1 prints as
         * "unknown".
         */
        String listing() throws IOException{StringBuilder s=new StringBuilder("ZIP contents (not extracted)\n");for(ZipEntry z:entries.values()){check();append(s,z.getName()+"  ["+(z.getSize()<0?"unknown":Long.toString(z.getSize()))+" bytes]\n");}return s.toString();}
        // Rejects oversized parts and suspicious compression ratios before inflating.
        byte[] read(String n) throws IOException{check();ZipEntry z=entries.get(n);if(z==null||z.isDirectory())throw new IOException("Missing Office part");long s=z.getSize(),c=z.getCompressedSize();if(s>MAX_XML||(s>65536&&c>0&&s/c>100))throw new IOException("Expanded XML limit");try(InputStream in=zip.getInputStream(z);ByteArrayOutputStream o=new ByteArrayOutputStream()){byte[]b=new byte[8192];int r;while((r=in.read(b))!=-1){check();consumed+=r;if(o.size()+r>MAX_XML||consumed>MAX_TOTAL)throw new IOException("XML byte limit");o.write(b,0,r);}return o.toByteArray();}}
        /**
         * k picks the format, and any other value ends in the final throw. The content-types part
         * must exist even though it is never read.
         */
        String preview(String k) throws Exception{if(!entries.containsKey("[Content_Types].xml"))throw new IOException("Not OOXML");
            if("docx".equals(k)){Text t=new Text();xml(read("word/document.xml"),t);return "DOCX text only. Layout and images omitted.\n\n"+t.out;}
            // Slides are sorted by numeric suffix, so slide2 comes before slide10, where a plain
            // string sort would reverse them. The regex allows at most five digits, so number()
            // always fits an int.
            if("pptx".equals(k)){List<String>s=new ArrayList<>();for(String n:entries.keySet())if(n.matches("ppt/slides/slide[0-9]{1,5}\\.xml"))s.add(n);Collections.sort(s,(a,b)->Integer.compare(number(a),number(b)));if(s.isEmpty())throw new IOException("No slides");StringBuilder o=new StringBuilder("PPTX text only. Slide layout and images omitted.\n");for(String n:s){Text t=new Text();xml(read(n),t);append(o,"\nSlide "+number(n)+"\n"+t.out);}return o.toString();}
            // Each si element becomes one list item that joins all its t runs. The list position
            // is the index that cells with t="s" refer to.
            if("xlsx".equals(k)){List<String>sh=new ArrayList<>();if(entries.containsKey("xl/sharedStrings.xml")){xml(read("xl/sharedStrings.xml"),new DefaultHandler(){StringBuilder item;boolean t;public void startElement(String u,String l,String q,Attributes a)throws SAXException{if(l.equals("si"))item=new StringBuilder();if(l.equals("t"))t=true;}public void characters(char[]c,int s,int n)throws SAXException{if(t&&item!=null){if(item.length()+n>MAX_TEXT)throw new SAXException("String limit");item.append(c,s,n);}}public void endElement(String u,String l,String q)throws SAXException{if(l.equals("t"))t=false;if(l.equals("si")){if(sh.size()>=MAX_SHARED)throw new SAXException("Shared string limit");sh.add(item.toString());item=null;}}});}
                // Each c element sets t (type) and r (reference). Text of a v or inline t element
                // is printed as, for example, "B3 = 42". When t is "s", the text is used as an
                // index into sh, and a non-number or an out-of-range index fails the whole
                // preview. Formula f elements are never captured.
                List<String>s=new ArrayList<>();for(String n:entries.keySet())if(n.matches("xl/worksheets/sheet[0-9]{1,5}\\.xml"))s.add(n);Collections.sort(s,(a,b)->Integer.compare(number(a),number(b)));if(s.isEmpty())throw new IOException("No worksheets");StringBuilder o=new StringBuilder("XLSX stored cell values only. Formulas not evaluated; cached values may be stale. Sheet numbers are part-file numbers, not workbook names/order.\n");for(String n:s){append(o,"\nWorksheet part "+number(n)+"\n");xml(read(n),new DefaultHandler(){boolean c;StringBuilder v;String t="",r="";public void startElement(String u,String l,String q,Attributes a){if(l.equals("c")){t=a.getValue("t");r=a.getValue("r");}if(l.equals("v")||l.equals("t")){c=true;v=new StringBuilder();}}public void characters(char[] ch,int s,int n)throws SAXException{if(c){if(v.length()+n>MAX_TEXT)throw new SAXException("Cell limit");v.append(ch,s,n);}}public void endElement(String u,String l,String q)throws SAXException{if(l.equals("v")||l.equals("t")){c=false;String x=v.toString();if("s".equals(t))try{x=sh.get(Integer.parseInt(x));}catch(Exception z){throw new SAXException("Invalid shared string",z);}try{append(o,(r==null?"?":r)+" = "+x+"\n");}catch(IOException z){throw new SAXException(z);}}}});}return o.toString();}
            throw new IOException("Unsupported content preview");}
        public void close() throws IOException{zip.close();}
    }
    /**
     * Collects characters inside any element with local name t and adds a newline when a p element
     * ends. This matches both the word and the drawing text markup, because parsing is
     * namespace-aware. Its own output is capped by append(), and the PPTX loop caps the total
     * again.
     */
    static final class Text extends DefaultHandler{final StringBuilder out=new StringBuilder();boolean t;public void startElement(String u,String l,String q,Attributes a){if(l.equals("t"))t=true;}public void characters(char[]c,int s,int n)throws SAXException{if(t)try{append(out,new String(c,s,n));}catch(IOException e){throw new SAXException(e);}}public void endElement(String u,String l,String q)throws SAXException{if(l.equals("t"))t=false;if(l.equals("p"))try{append(out,"\n");}catch(IOException e){throw new SAXException(e);}}}
    /**
     * Refuses absolute paths, backslashes, NUL, colons and any "." or ".." segment, so "a/../b"
     * fails. Empty segments such as "a//b" pass.
     */
    static boolean safe(String n){if(n==null||n.isEmpty()||n.length()>512||n.startsWith("/")||n.contains("\\")||n.indexOf(0)>=0||n.indexOf(':')>=0)return false;for(String p:n.split("/"))if(p.equals("..")||p.equals("."))return false;return true;}
    /**
     * Strips every non-digit, so "ppt/slides/slide12.xml" gives 12. Callers pass only names that
     * matched the slide or sheet regex.
     */
    static int number(String n){return Integer.parseInt(n.replaceAll("[^0-9]",""));}
    /**
     * Checks before appending, so the builder never goes past MAX_TEXT; the preview fails instead
     * of being truncated.
     */
    static void append(StringBuilder o,String s)throws IOException{if(o.length()+s.length()>MAX_TEXT)throw new IOException("Preview text limit");o.append(s);}
    /**
     * DOCTYPE declarations and external entities are refused, and any resolver request throws.
     * Errors and fatal errors are rethrown, while warnings are ignored by the default handler.
     * Namespace awareness gives handlers the local names they compare against.
     */
    static void xml(byte[]b,DefaultHandler h)throws Exception{SAXParserFactory f=SAXParserFactory.newInstance();f.setNamespaceAware(true);f.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);f.setFeature("http://xml.org/sax/features/external-general-entities",false);f.setFeature("http://xml.org/sax/features/external-parameter-entities",false);XMLReader r=f.newSAXParser().getXMLReader();r.setEntityResolver((p,s)->{throw new SAXException("External entity refused");});r.setContentHandler(h);r.setErrorHandler(new DefaultHandler(){public void error(SAXParseException e)throws SAXException{throw e;}public void fatalError(SAXParseException e)throws SAXException{throw e;}});r.parse(new InputSource(new ByteArrayInputStream(b)));}
}
