/*
 * Finds the media URLs that an Instagram post, reel or TV page already holds and passes them to
 * the photo or video quality pickers. matches screens a URL before any script runs. When HOOK runs
 * in the page, it fills a window buffer with fetch and XHR responses, and SCRIPT reads that buffer
 * along with the page's JSON script tags. REPORT is SCRIPT rewritten by string replacements into a
 * version that also returns a state and counters. collect runs SCRIPT in the WebView, turns the
 * result into DetectedMedia items and routes them. It first rechecks quality.current so that
 * results from a tab that has since navigated are dropped.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONTokener;

final class VdInstagramUi {
    static boolean matches(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            // The host is tested first, so a URI with no host returns false before getPath is
            // reached.
            return host != null && (host.equalsIgnoreCase("instagram.com")
                    || host.toLowerCase(Locale.ROOT).endsWith(".instagram.com"))
                    && uri.getPath().matches(".*?/(p|reel|reels|tv)/[A-Za-z0-9_-]+/?.*");
        } catch (Exception ignored) {
            // A malformed URI or a null value lands here, so callers get false rather than an
            // exception.
            return false;
        }
    }

    /**
     * Page-side extractor whose result is the JSON text of an array of items with title, poster
     * and options. Each option carries url, mime, label, kind, loaded, w and h. Hard caps bound
     * the work: at most 40 items and 40 distinct URLs, 80000 visited nodes, and depth 32. It reads
     * up to 120 script tags and 4000000 characters in total. A URL budget of 240000 charges each
     * URL its length plus 200, so a 300-character URL costs 500. safe accepts only https URLs
     * without credentials on cdninstagram.com or fbcdn.net hosts, with a .mp4 path for video or an
     * image extension for photos. It stores the first rejection reason in rj. Nodes whose
     * media_type is 1 are treated as photos.
     */
    static final String SCRIPT = "(function(){\n"
            + "var m=location.pathname.match(/\\/(?:p|reels?|tv)\\/([A-Za-z0-9_-]+)/),out=[],seen=new Set(),nodes=0,budget=0,bytes=0;"
            + "if(!m||!/(^|\\.)instagram\\.com$/i.test(location.hostname))return '[]';var code=m[1],rj='',vv=0,pf=0;\n"
            + "function safe(s,photo){if(typeof s!=='string'||s.length>8192){if(!rj)rj='len';return ''}try{var u=new URL(s);var ok=u.protocol==='https:'&&!u.username&&!u.password&&(photo?/\\.(jpe?g|png|webp|heic|avif)$/i:/\\.mp4$/i).test(u.pathname)&&/(^|\\.)(cdninstagram\\.com|fbcdn\\.net)$/i.test(u.hostname);if(!ok&&!rj){var e=(u.pathname.match(/\\.([a-z0-9]{1,5})$/i)||[0,'none'])[1].toLowerCase();rj='ext '+e+(/(cdninstagram\\.com|fbcdn\\.net)$/i.test(u.hostname)?' cdn':' host')}return ok?u.href:''}catch(e){if(!rj)rj='bad';return ''}}\n"
            + "function media(v,depth){if(!v||typeof v!=='object'||depth>32||++nodes>80000||out.length>=40||seen.size>=40)return;"
            + "var item={title:('Instagram '+code).slice(0,160),poster:'',options:[]};"
            + "var photo=v.media_type===1,versions=photo&&v.image_versions2?v.image_versions2.candidates:v.video_versions;"
            // A bare video_url is accepted only on the exact shortcode-matched video node.
            + "if(!photo&&!Array.isArray(versions)&&v.shortcode===code&&(v.is_video===true||v.__typename==='GraphVideo')&&typeof v.video_url==='string')versions=[{url:v.video_url}];"
            // Otherwise fall back to playable_url / browser_native_*_url / video_url; the !photo guard
            // keeps photos out of this path.
            + "if(!photo&&!Array.isArray(versions)){var alt=[v.playable_url,v.browser_native_hd_url,v.browser_native_sd_url,v.video_url].filter(function(x){return typeof x==='string'});if(alt.length)versions=alt.map(function(x){return{url:x}})}"
            + "if(Array.isArray(versions)&&versions.length)vv++;"
            + "if(Array.isArray(versions)){for(var q of versions.slice(0,40)){if(seen.size>=40)break;var u=safe(q&&q.url,photo);if(!u||seen.has(u)||budget+u.length+200>240000)continue;budget+=u.length+200;seen.add(u);"
            + "item.options.push({url:u,mime:photo?'':'video/mp4',label:photo?'Page photo candidate; dimensions/format unverified':'Exposed Instagram page source; quality unverified',kind:photo?'image':'video',loaded:false,w:q.width||0,h:q.height||0});}}"
            + "if(item.options.length)out.push(item);if(Array.isArray(v.carousel_media))for(var c of v.carousel_media.slice(0,40))media(c,depth+1);}\n"
            // A node matches when its code or shortcode equals the path code and the other field, if
            // present, agrees.
            + "function walk(v,depth){if(!v||typeof v!=='object'||depth>32||++nodes>80000||out.length>=40)return;if(!Array.isArray(v)&&((v.code===code&&(!v.shortcode||v.shortcode===code))||(v.shortcode===code&&(!v.code||v.code===code)))){var b=out.length;media(v,depth);if(out.length>b)return;}for(var k of Object.keys(v)){walk(v[k],depth+1);if(nodes>80000||out.length>=40)break;}}\n"
            + "for(var s of Array.from(document.querySelectorAll('script[type=\"application/json\"]')).slice(0,120)){var text=s.textContent||'';bytes+=text.length;if(bytes>4000000)break;if(text.length>2000000||!text.includes(code))continue;try{walk(JSON.parse(text),0)}catch(e){}}\n"
            // Walk responses captured by HOOK; a buffer that is not one JSON document is retried
            // line by line.
            + "var hk=0;try{for(var hs of (window.__rabexIgBuf||[]).slice(0,8)){if(typeof hs!=='string'||out.length>=40)continue;hk++;var okp=false;try{walk(JSON.parse(hs),0);okp=true}catch(e){}if(!okp){pf++;for(var ln of hs.split('\\n').slice(0,50)){try{walk(JSON.parse(ln),0)}catch(e){}}}}}catch(e){}\n"
            // Last resort: scan captured text for "video_versions" arrays (string-literal aware) and
            // pair each with the nearest "code" field. Code-matched arrays are used; without any, all
            // arrays are used only when they share one first URL.
            + "if(!out.length){try{var allc=[],mt=[];for(var hs2 of (window.__rabexIgBuf||[]).slice(0,8)){if(typeof hs2!=='string')continue;"
            + "var from=0;for(var g=0;g<30;g++){var ix2=hs2.indexOf('\"video_versions\":[',from);if(ix2<0)break;from=ix2+10;var st=ix2+17,d=0,ins=false,esc=false,en=-1;"
            + "for(var p=st;p<hs2.length&&p<st+80000;p++){var ch=hs2.charCodeAt(p);if(ins){if(esc)esc=false;else if(ch===92)esc=true;else if(ch===34)ins=false}"
            + "else if(ch===34)ins=true;else if(ch===91)d++;else if(ch===93){d--;if(d===0){en=p;break}}}if(en<0)continue;var arr;try{arr=JSON.parse(hs2.slice(st,en+1))}catch(e){continue}"
            + "if(!Array.isArray(arr)||!arr.length)continue;var pre=hs2.slice(Math.max(0,ix2-6000),ix2),post=hs2.slice(en,en+6000),a1=pre.lastIndexOf('\"code\":\"'),b1=post.indexOf('\"code\":\"'),"
            + "ca=a1<0?null:pre.slice(a1+8,a1+8+40).split('\"')[0],cb=b1<0?null:post.slice(b1+8,b1+8+40).split('\"')[0],da=a1<0?1e9:pre.length-a1,db=b1<0?1e9:b1,near=da<=db?ca:cb;"
            + "var cd={arr:arr,key:String(arr[0]&&arr[0].url||'').slice(0,200)};allc.push(cd);if(near===code)mt.push(cd)}}"
            + "var pick=mt.length?mt:allc,keys={};for(var cd2 of pick)keys[cd2.key]=1;var kc=Object.keys(keys).length,how=mt.length?'code':'unique';"
            + "if(mt.length||kc===1){vv++;var item2={title:('Instagram '+code).slice(0,160),poster:'',options:[]};"
            + "for(var cd3 of pick){for(var q2 of cd3.arr.slice(0,40)){if(seen.size>=40)break;var u2=safe(q2&&q2.url,false);if(!u2||seen.has(u2)||budget+u2.length+200>240000)continue;budget+=u2.length+200;seen.add(u2);"
            + "item2.options.push({url:u2,mime:'video/mp4',label:'Exposed Instagram page source; quality unverified',kind:'video',loaded:false})}}"
            + "if(item2.options.length)out.push(item2);rj=(rj?rj+'; ':'')+'fb '+how+' '+pick.length}else if(allc.length){rj=(rj?rj+'; ':'')+'fb ambig '+kc}else{rj=(rj?rj+'; ':'')+'fb none'}}catch(e){rj=(rj?rj+'; ':'')+'fb err'}}\n"
            + "return JSON.stringify(out);\n})()\n";

    // Hooks fetch and XHR (chained on the originals, which still run) and buffers only responses for
    // the current post's shortcode that carry video data: at most 4 entries of <=1.5 MB each, oldest
    // evicted first. Everything is guarded so a broken hook never disturbs the page itself.
    static final String HOOK = "(function(){if(window.__rabexIgH||!/(^|\\.)instagram\\.com$/i.test(location.hostname))return;window.__rabexIgH=1;window.__rabexIgBuf=[];"
            + "var tot=0;function keep(t){try{if(typeof t!=='string'||t.length>1500000)return;var m=location.pathname.match(/\\/(?:p|reels?|tv)\\/([A-Za-z0-9_-]+)/);"
            + "if(!m||t.indexOf(m[1])<0||(t.indexOf('video_versions')<0&&t.indexOf('video_url')<0))return;t=t.replace(/^for \\(;;\\);/,'');while(window.__rabexIgBuf.length&&(window.__rabexIgBuf.length>=4||tot+t.length>3000000)){tot-=window.__rabexIgBuf.shift().length}window.__rabexIgBuf.push(t);tot+=t.length}catch(e){}}\n"
            + "try{var of=window.fetch;if(of)window.fetch=function(){var p=of.apply(this,arguments);try{p.then(function(r){try{if(!/\\/(?:p|reels?|tv)\\//.test(location.pathname))return;"
            + "var ct=(r.headers&&r.headers.get('content-type'))||'';if(ct&&!/json|text|javascript/i.test(ct))return;r.clone().text().then(keep,function(){})}catch(e){}},function(){})}catch(e){}return p}}catch(e){}\n"
            + "try{var oo=XMLHttpRequest.prototype.open;XMLHttpRequest.prototype.open=function(){try{this.addEventListener('load',function(){try{if(!/\\/(?:p|reels?|tv)\\//.test(location.pathname))return;"
            + "var rt=this.responseType;if(rt===''||rt==='text')keep(this.responseText);else if(rt==='json'&&this.response)keep(JSON.stringify(this.response))}catch(e){}})}catch(e){}return oo.apply(this,arguments)}}catch(e){}\n"
            + "})()";

    // Diagnostic twin of SCRIPT: same logic, but returns the items together with a state and a
    // diagnostic counter string.
    static final String REPORT = (SCRIPT
            .replace("nodes=0,budget=0,bytes=0;", "nodes=0,budget=0,bytes=0,matched=0,limited=false,invalid=false;")
            .replace("if(!m||!/(^|\\.)instagram\\.com$/i.test(location.hostname))return '[]';",
                    "if(!m||!/(^|\\.)instagram\\.com$/i.test(location.hostname))return JSON.stringify({items:[],state:'page'});")
            .replace("{var b=out.length;media(v,depth);if(out.length>b)return;}",
                    "{matched++;var b=out.length;media(v,depth);if(out.length>b)return;}")
            .replace("if(bytes>4000000)break;", "if(bytes>4000000){limited=true;break;}")
            .replace("if(text.length>2000000||!text.includes(code))continue;",
                    "if(text.length>2000000){limited=true;continue;}if(!text.includes(code))continue;")
            .replace("try{walk(JSON.parse(text),0)}catch(e){}", "try{walk(JSON.parse(text),0)}catch(e){invalid=true;}")
            .replace("return JSON.stringify(out);", "return JSON.stringify({items:out,state:out.length?'ready':(limited||nodes>80000)?'limit':matched?'unsupported':invalid?'parse':'absent'});")
            // Counts scripts, scripts with the code, video-key hits and .mp4 hits for the diag string.
            .replace("matched=0,limited=false", "matched=0,sn=0,hc=0,hv=0,hm=0,limited=false")
            .replace("var text=s.textContent||'';", "var text=s.textContent||'';sn++;")
            .replace("if(!text.includes(code))continue;", "if(!text.includes(code))continue;hc++;if(text.includes('video_versions')||text.includes('video_url'))hv++;if(text.includes('.mp4'))hm++;")
            .replace("return JSON.stringify({items:out,state:", "return JSON.stringify({items:out,diag:'scripts '+sn+', with code '+hc+', video data '+hv+', mp4 '+hm+', nodes '+nodes+', hooked '+hk+', vv '+vv+', badparse '+pf+(rj?', rej '+rj:''),state:"));

    static void collect(MediaQualityUi quality, MainActivity.Tab tab, WebView webView, long generation,
            String url, String title, boolean explicit) {
        // Kept outside the callback so the catch branch can still show a message.
        MainActivity activity = quality.activity;
        // Skips the script entirely if the tab, WebView, generation or URL has already moved on.
        if (!quality.current(tab, webView, generation, url)) {
            return;
        }
        webView.evaluateJavascript(SCRIPT, value -> {
            // The script runs asynchronously, so the page may have changed by the time this
            // callback fires.
            if (!quality.current(tab, webView, generation, url)) {
                return;
            }
            try {
                // A null or oversized result is turned into an exception, which routes it to the
                // error message below rather than the metadata fallback.
                if (value == null || value.length() > 650000) {
                    throw new JSONException("Page source limit");
                }
                // evaluateJavascript delivers the script's return value JSON-encoded, so the array
                // text arrives wrapped as a JSON string literal.
                JSONTokener tokenizer = new JSONTokener(value);
                // Unwraps that literal, so parsed is a Java String holding the array text, and
                // toString hands that text on unchanged.
                Object parsed = tokenizer.nextValue();
                List<DetectedMedia.Item> items = DetectedMedia.parse(parsed.toString());
                // A page with nothing usable goes to the metadata fallback instead of an error.
                if (items.isEmpty()) {
                    VdMetadataUi.fallback(quality, tab, webView, generation, url, title, explicit);
                    return;
                }
                // A single item skips the chooser and opens the matching picker directly.
                if (items.size() == 1) {
                    show(quality, items.get(0), tab, webView, generation, url, title, explicit);
                    return;
                }
                // Labels use one-based positions and the kind of each item's first option. Three
                // items might read Instagram Abc - video 1, Instagram Abc - photo 2 and Instagram
                // Abc - video 3.
                String[] labels = new String[items.size()];
                for (int index = 0; index < labels.length; index++) {
                    String kind = items.get(index).options.get(0).kind.equals("image")
                            ? "photo " : "video ";
                    labels[index] = items.get(index).title + " - " + kind + (index + 1);
                }
                // The index chosen in the sheet maps straight back into items, so labels and items
                // must stay in the same order.
                activity.listSheet("Instagram page media",
                        "Only media supplied to this visible page. No hidden request or download queued.",
                        labels, chosen -> {
                            // The user may pick long after the sheet opened, so currency is
                            // checked again. A stale choice calls quality.stale instead of showing
                            // media from another page.
                            if (quality.current(tab, webView, generation, url)) {
                                show(quality, items.get(chosen), tab, webView, generation, url,
                                        title, explicit);
                            } else {
                                quality.stale();
                            }
                        });
            } catch (Exception ignored) {
                // Any failure in the steps above, including parse errors from DetectedMedia.parse,
                // ends here with a plain notice and no fallback attempt.
                VdMetadataUi.empty(activity,
                        "Instagram page media could not be read within supported limits. No download created.");
            }
        });
    }

    /**
     * Routes an item by the kind of its first option: image goes to VdPhotoUi, and any other kind
     * goes to the video quality sheet. The caller must pass an item with at least one option,
     * because get(0) throws otherwise.
     */
    static void show(MediaQualityUi quality, DetectedMedia.Item item, MainActivity.Tab tab,
                     WebView webView, long generation, String url, String title, boolean explicit) {
        if (item.options.get(0).kind.equals("image")) {
            VdPhotoUi.show(quality, item, tab, webView, generation, url, title, explicit);
        } else {
            quality.show(item, tab, webView, generation, url, title, explicit);
        }
    }
}
