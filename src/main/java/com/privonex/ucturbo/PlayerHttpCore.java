/*
 * Opens one HTTP or HTTPS media response at a time, optionally for a byte range, and then serves
 * its body through read while counting down the bytes still owed. open first closes any earlier
 * response. It then reissues the request by hand for each redirect and checks the status,
 * encoding, Content-Length and Content-Range. It leaves connection, input, remaining,
 * responseCode, responseHeaders and finalUrl set for the caller. open calls close on any failure,
 * and close resets all of that state, so the order of calls is open, read until it returns -1,
 * then close.
 */
package com.privonex.ucturbo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlayerHttpCore {
    /**
     * Supplies the cookie header for a URL; a null result makes open send an empty Cookie header.
     */
    interface Cookies { String get(String url); }
    final Cookies cookies;
    final boolean privateSource;
    final String userAgent;
    final Map<String, String> defaults;
    HttpURLConnection connection;
    InputStream input;
    /**
     * -1 means the body length is unknown and 0 means the end has been reached; read uses it to
     * cap each request.
     */
    long remaining = -1L;
    int responseCode = -1;
    Map<String, List<String>> responseHeaders = Collections.emptyMap();
    URL finalUrl;

    /**
     * The defaults are copied, so later changes to the caller's map do not reach requests.
     */
    PlayerHttpCore(Cookies cookies,boolean privateSource,String userAgent,Map<String,String> defaults){this.cookies=cookies;this.privateSource=privateSource;this.userAgent=userAgent;this.defaults=new HashMap<>(defaults);}
    static String origin(URL u){int p=u.getPort()==-1?u.getDefaultPort():u.getPort();return u.getProtocol().toLowerCase(Locale.US)+"://"+u.getHost().toLowerCase(Locale.US)+":"+p;}
    /**
     * Only http and https URLs that carry no user-info are accepted, for the first request and for
     * every redirect target.
     */
    static boolean http(URL u){return("http".equalsIgnoreCase(u.getProtocol())||"https".equalsIgnoreCase(u.getProtocol()))&&u.getUserInfo()==null;}

    /**
     * length -1 means "to the end". The result is the byte count that read will deliver, or -1
     * when the server gives no length.
     */
    long open(String rawUrl,String method,byte[] body,long start,long length,Map<String,String> headers)throws IOException{
        close();boolean token=AudiusCatalog.isStream(rawUrl);
        if(token){try{AudiusCatalog.refresh(new URI(rawUrl).getPath().split("/")[3]);}catch(Exception e){throw new IOException("Audius track access could not be confirmed",e);}}
        // HttpURLConnection consults the default CookieHandler, which would add cookies outside
        // the per-hop rules applied below.
        if(CookieHandler.getDefault()!=null)throw new IOException("Ambient cookie handler is unsupported for isolated media transport");
        if(start<0||length<-1)throw new IOException("Invalid media range");URL url=new URL(rawUrl);boolean cross=false,downgrade=false;int redirects=0;
        // Redirects are followed by hand so credentials and cookies can be dropped across origins and downgrades
        try{while(true){if(!http(url))throw new IOException("Unsupported media URL");connection=(HttpURLConnection)url.openConnection();connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(15000);connection.setReadTimeout(20000);connection.setUseCaches(false);connection.setRequestMethod(method);Map<String,String>all=new HashMap<>(defaults);all.putAll(headers);for(Map.Entry<String,String>e:all.entrySet()){String n=e.getKey();if(n.equalsIgnoreCase("Cookie")||n.equalsIgnoreCase("Cookie2")||n.equalsIgnoreCase("Host")||n.equalsIgnoreCase("Range")||n.equalsIgnoreCase("Accept-Encoding")||n.equalsIgnoreCase("Content-Length")||(cross&&(n.equalsIgnoreCase("Authorization")||n.equalsIgnoreCase("Proxy-Authorization"))))continue;if(n.equalsIgnoreCase("Referer")){String r=MediaInputUtils.refererAcross(e.getValue(),cross,downgrade);if(r!=null&&!r.isEmpty())connection.setRequestProperty(n,r);}else connection.setRequestProperty(n,e.getValue());}
            // For example, start 100 with length 50 sends "bytes=100-149", and start 100 with
            // length -1 sends "bytes=100-". Start 0 with length -1 sends no Range. Cookies are
            // left out for private sources, for isolated stream URLs, and once a redirect has
            // downgraded to http.
            if(!userAgent.isEmpty())connection.setRequestProperty("User-Agent",userAgent);connection.setRequestProperty("Accept-Encoding","identity");String ck=!privateSource&&!token&&!downgrade&&cookies!=null?cookies.get(url.toString()):null;connection.setRequestProperty("Cookie",ck==null?"":ck);if(start>0||length!=-1){if(length==0)throw new IOException("Empty explicit range");if(length!=-1&&start>Long.MAX_VALUE-length)throw new IOException("Range overflow");connection.setRequestProperty("Range","bytes="+start+"-"+(length==-1?"":Long.toString(start+length-1)));}
            if(body!=null&&body.length>0&&method.equals("POST")){connection.setDoOutput(true);connection.setFixedLengthStreamingMode(body.length);try(OutputStream o=connection.getOutputStream()){o.write(body);}}
            // cred is true when a cookie was sent or an Authorization header went to this hop.
            // cross stays true once any hop changes origin, so those headers stay dropped for all
            // later hops. A 303, or a POST answered by 301 or 302, becomes a body-less GET. The
            // eleventh redirect throws.
            responseCode=connection.getResponseCode();responseHeaders=connection.getHeaderFields();if(responseCode==301||responseCode==302||responseCode==303||responseCode==307||responseCode==308){String loc=connection.getHeaderField("Location");if(loc==null)throw new IOException("Missing media redirect location");URL next=new URL(url,loc);if(!http(next))throw new IOException("Unsupported media redirect");boolean cred=ck!=null&&!ck.isEmpty();for(String n:all.keySet())if((n.equalsIgnoreCase("Authorization")||n.equalsIgnoreCase("Proxy-Authorization"))&&!cross)cred=true;if(url.getProtocol().equalsIgnoreCase("https")&&next.getProtocol().equalsIgnoreCase("http")){if(!MediaInputUtils.allowDowngrade(cred))throw new IOException("Credential-bearing HTTPS downgrade blocked");downgrade=true;}if(!origin(url).equals(origin(next)))cross=true;if(!origin(url).equals(origin(next))&&body!=null&&body.length>0&&(responseCode==307||responseCode==308))throw new IOException("Cross-origin media POST redirect blocked");if(responseCode==303||(responseCode==301||responseCode==302)&&method.equals("POST")){method="GET";body=null;}connection.disconnect();connection=null;if(++redirects>10)throw new IOException("Too many media redirects");url=next;continue;}
            finalUrl=url;if(responseCode==416){String cr=connection.getHeaderField("Content-Range");if(cr!=null&&cr.equals("bytes */"+start)){remaining=0;return 0;}}if(responseCode<200||responseCode>299)throw new IOException("Media HTTP "+responseCode);if(method.equals("HEAD")){remaining=0;return 0;}String enc=connection.getHeaderField("Content-Encoding");if(enc!=null&&!enc.equalsIgnoreCase("identity"))throw new IOException("Unexpected encoded media response");String cl=connection.getHeaderField("Content-Length");long available=-1;try{if(cl!=null){available=Long.parseLong(cl);if(available<0)throw new NumberFormatException();} }catch(NumberFormatException e){throw new IOException("Invalid media length");}if(responseCode==206){String cr=connection.getHeaderField("Content-Range");Matcher m=Pattern.compile("bytes ([0-9]+)-([0-9]+)/(?:([0-9]+)|\\*)").matcher(cr==null?"":cr);if(!m.matches())throw new IOException("Invalid media Content-Range");long s,e,total=-1;try{s=Long.parseLong(m.group(1));e=Long.parseLong(m.group(2));if(m.group(3)!=null){total=Long.parseLong(m.group(3));}}catch(NumberFormatException ex){throw new IOException("Invalid media range numbers");}if(s!=start||e<s||e==Long.MAX_VALUE||(total!=-1&&e>=total))throw new IOException("Mismatched media range");long effective=e-s+1;if(available!=-1&&available!=effective)throw new IOException("Media range length mismatch");available=effective;}input=connection.getInputStream();if(responseCode==200&&start>0){byte[] skip=new byte[8192];for(long s=start;s>0;){int n=input.read(skip,0,(int)Math.min(skip.length,s));if(n==-1)throw new EOFException("Media seek exceeds response");s-=n;}if(available!=-1){if(available<start)throw new EOFException("Media seek exceeds length");available-=start;}}remaining=length==-1?available:length;if(length!=-1&&available!=-1&&available<length)throw new EOFException("Media response shorter than requested range");return remaining;}
        }catch(IOException|RuntimeException e){close();throw e;}
    }
    /**
     * If the stream ends early while a known count is still owed, this throws instead of reporting
     * a normal end. With an unknown length, reads pass straight through.
     */
    int read(byte[]b,int o,int l)throws IOException{if(l==0)return 0;if(remaining==0)return -1;if(input==null)throw new IOException("Media stream not open");int want=remaining==-1?l:(int)Math.min(l,remaining);int n=input.read(b,o,want);if(n==-1){if(remaining>0)throw new EOFException("Truncated media response");return -1;}if(remaining!=-1)remaining-=n;return n;}
    /**
     * The reset runs in finally, so the state is cleared even when closing the stream throws.
     */
    void close()throws IOException{try{if(input!=null)input.close();}finally{input=null;if(connection!=null)connection.disconnect();connection=null;remaining=-1;finalUrl=null;responseCode=-1;responseHeaders=Collections.emptyMap();}}
}
