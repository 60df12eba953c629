/*
 * Classifies popups and same-tab navigations as allowed or blocked. The result is one of the int
 * codes, and a readable reason is written into the caller's StringBuilder. The ad method is the
 * shared first filter: it checks host lists, URL path and query patterns, user-blocked hosts and
 * then the FilterEngine, and returns a reason or an empty string. popup and navigation call it,
 * then apply gesture, referrer, search-page, affiliate, shop and sign-in rules in a fixed order
 * where the first match decides. popupFirst chains the two for a hop URL that resolves elsewhere.
 */
package com.privonex.ucturbo;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

/** Pure decisions for popups, tabs, redirects, and disputed navigation. */
final class PopupGuard {
    /**
     * These are the result codes, and each one is also the index of its label in WHY, so the two
     * must stay in the same order.
     */
    static final int ALLOW = 0, AD = 1, NO_GESTURE = 2, POPUNDER = 3, REDIRECT = 4, TAP_NO_GESTURE = 5;
    static final String[] WHY = {"allowed","ad","no tap","popunder","redirect","tap, no gesture flag"};

    static String host(String url) { return RequestClassifier.host(url); }
    /**
     * Empty hosts are never the same site. Otherwise within is tried in both directions and then
     * the Net450Host.site values are compared, so argument order does not change the result.
     */
    static boolean sameSite(String a, String b) { return !a.isEmpty() && !b.isEmpty() && (RequestClassifier.within(a, b) || RequestClassifier.within(b, a) || base(a).equals(base(b))); }
    static String base(String host) { return Net450Host.site(host); }
    /**
     * Sign-in and payment hosts. keep exempts a matching host from the path and query ad patterns
     * and from the later tap checks in popup and navigation.
     */
    static final String[] KEEP = {"accounts.google.com","accounts.google.co.in","accounts.youtube.com","pay.google.com",
            "googleapis.com","gstatic.com","appleid.apple.com","idmsa.apple.com","login.microsoftonline.com",
            "microsoftonline.com","login.live.com","okta.com","auth0.com","paypal.com","stripe.com","razorpay.com",
            "paytm.com","paytm.in","phonepe.com","npci.org.in","billdesk.com","ccavenue.com","payu.in","cashfree.com",
            "juspay.in","instamojo.com","easebuzz.in"};
    static boolean keep(String host) { for (String item : KEEP) if (RequestClassifier.within(host, item)) return true; return false; }
    /**
     * This is the general form of keep for any host list, and the first entry the host falls
     * within ends the loop.
     */
    static boolean inList(String host, String[] list) { for (String item : list) if (RequestClassifier.within(host, item)) return true; return false; }

    /**
     * A host in AFF_HOSTS counts as affiliate on its own, while a shop host counts only when its
     * query carries one of AFF_PARAMS.
     */
    static final String[] AFF_HOSTS = {"linkredirect.in","linkredirect.biz","fkrt.it","fkrt.co","fkrt.cc","ekaro.in",
            "earnkaro.com","cuelinks.com","inr.deals","bitli.in","amzn.to","clnk.in","extp.in","ajiio.in","myntr.it"};
    static final String[] SHOP_HOSTS = {"flipkart.com","amazon.in","amazon.com","myntra.com","ajio.com","meesho.com","shopsy.in"};
    static final String[] AFF_PARAMS = {"affid=","affextparam","tag=","subid=","aff_id=","affiliate_id=","utm_medium=affiliate"};
    /**
     * The leading "&" lets every parameter, including the first, be found as "&name=". For
     * example, "?Q=Cats&x=1" becomes "&q=cats&x=1", which contains "&q=". A parse failure or a
     * missing query gives "".
     */
    static String query(String url) { try{String q=new URI(url).getRawQuery(); return q==null?"":("&"+q.toLowerCase(Locale.ROOT));}catch(Exception e){return "";} }
    static String path(String url){try{String p=new URI(url).getPath();return p==null?"":p.toLowerCase(Locale.ROOT);}catch(Exception e){return "";}}
    static boolean searchPage(String url) {
        String host=host(url); if(host.isEmpty())return false; String b=base(host), path=path(url), q=query(url);
        boolean google=b.startsWith("google.")||b.equals("bing.com")||RequestClassifier.within(host,"search.yahoo.com")||b.equals("duckduckgo.com");
        return google&&(path.startsWith("/search")||(b.equals("duckduckgo.com")&&(path.isEmpty()||path.equals("/"))))&&(q.contains("&q=")||q.contains("&p="));
    }
    static boolean searchEngine(String host){String b=base(host);return b.startsWith("google.")||b.equals("bing.com")||b.equals("yahoo.com")||b.equals("duckduckgo.com")||b.equals("ecosia.org")||b.equals("startpage.com")||b.equals("brave.com");}
    static boolean affiliate(String url){String h=host(url);if(h.isEmpty())return false;if(inList(h,AFF_HOSTS))return true;if(!inList(h,SHOP_HOSTS))return false;String q=query(url);for(String p:AFF_PARAMS)if(q.contains("&"+p))return true;return false;}

    static final String[] AD_HOSTS = {"pyppo.com","popads.net","popcash.net","propellerads.com","propellerclick.com",
            "onclickads.net","onclkds.com","onclickperformance.com","adsterra.com","adsterratools.com","highperformanceformat.com",
            "profitabledisplaynetwork.com","effectivegatecpm.com","clickadu.com","hilltopads.net","hilltopads.com","adcash.com",
            "exoclick.com","exosrv.com","juicyads.com","ad-maven.com","admaven.com","popmyads.com","clickaine.com","monetag.com",
            "galaksion.com","trafficstars.com","tsyndicate.com","richpush.co","pushub.net","adexchangeclear.com","realsrv.com",
            "displayvertising.com","a-ads.com","zeydoo.com","pemsrv.com","whitepush.biz","adnxs-simple.com","popunder.net",
            "popupads.ir"};
    static final String[] AD_PATHS = {"/afu.php","/pop.php","/popunder","/popup.php","/pu.php","/go.php?z=","/rdr.php",
            "/smartlink/","/ad/redirect","/click.php?key=","/onclick/"};
    static final String[] AD_QUERY={"zoneid=","zone_id=","&ymid=","?ymid=","&var_3=","pushclk=","&campaign_id=","&clickid="};
    /**
     * The pattern matches anywhere in the lowercased path, so "/api/login/step2" counts, and a
     * parse failure returns false.
     */
    static boolean authPath(String url){try{String p=new URI(url).getPath();return p!=null&&p.toLowerCase(Locale.ROOT).matches(".*(oauth|authorize|signin|sign-in|login|/sso|checkout/pay).*");}catch(Exception e){return false;}}

    /**
     * Returns a reason, or "" when the URL is not judged an ad, and each later check runs only if
     * the earlier ones found nothing.
     */
    static String ad(FilterEngine engine, Set<String> userBlocks, String url, String base, boolean newWindow) {
        // Known networks are checked before keep, so they are caught even when they also fall
        // under a kept domain.
        String host=host(url); if(host.isEmpty())return ""; for(String item:AD_HOSTS) if(RequestClassifier.within(host,item))return "known popunder network "+item;
        String lower=url.toLowerCase(Locale.ROOT); int path=lower.indexOf('/',lower.indexOf("://")+3); String suffix=path<0?"":lower.substring(path);
        boolean protectedSite=keep(host);
        if(!protectedSite)for(String item:AD_PATHS)if(suffix.contains(item))return "popunder URL "+item;
        // Query patterns and user blocks apply only across sites, so a page's own links that carry
        // such parameters pass.
        if(!protectedSite&&!sameSite(host,base))for(String item:AD_QUERY)if(suffix.contains(item))return "ad redirect parameter "+item;
        if(userBlocks!=null&&!sameSite(host,base)){String hit=RequestClassifier.matching(host,userBlocks);if(!hit.isEmpty())return "ad host "+hit;}
        // Filter option bits: 2048 for new windows, 4096 for same-tab navigations.
        if(engine!=null){int flags=newWindow?2048:4096;try{String why=engine.navBlock(url,base,flags);if(why==null&&!newWindow)why=engine.navBlock(url,base,2048);if(why!=null)return "filter "+why;}catch(Throwable ignored){}}
        return "";
    }

    /**
     * Decides a new-window open; the first rule that fires returns, and only blocking results
     * record a reason. Ad networks are blocked even after a tap, while same-site or
     * referrer-related targets are allowed before the search, affiliate and sign-in rules are
     * reached.
     */
    static int popup(FilterEngine engine, Set<String> userBlocks, String page, String target,
                     boolean gesture, boolean recentGesture, String referrer, StringBuilder reason) {
        String from=host(page), to=host(target); if(to.isEmpty())return ALLOW;
        String ad=ad(engine,userBlocks,target,from,true); if(!ad.isEmpty()){note(reason,ad);return AD;}
        // Without a gesture, every popup that is not an ad is refused, even one to a same-site or
        // kept host.
        if(!gesture){note(reason,"opened by script without a tap");return NO_GESTURE;}
        if(from.isEmpty()||sameSite(to,from))return ALLOW;
        String cause=referrer==null?"":host(referrer); if(!cause.isEmpty()&&sameSite(to,cause))return ALLOW;
        if(searchPage(target)&&!searchEngine(from)){note(reason,"script opened a search results page ("+to+")");return AD;}
        if(affiliate(target)){note(reason,"affiliate redirect "+to);return AD;}
        // Sign-in and payment targets pass only after clearing the ad, search and affiliate rules.
        // Any other target needs a recent tap, and even then it is reported as POPUNDER.
        if(keep(to)||authPath(target))return ALLOW; if(!recentGesture){note(reason,"new tab without a recent tap on this page");return NO_GESTURE;}
        note(reason,"tap on "+(cause.isEmpty()?"the page":cause)+" opened "+to); return POPUNDER;
    }

    // Google /url click-through pages.
    static boolean googleOut(String url){String h=host(url);return !h.isEmpty()&&base(h).startsWith("google.")&&path(url).equals("/url");}

    /** Judges a same-tab move from page to target to another site. */
    static int navigation(FilterEngine engine, Set<String> userBlocks, String page, String target, boolean gesture,
                          boolean windowOwned, boolean recentTap, String referrer, boolean tabOpened, boolean maximum,
                          StringBuilder reason){
        // Same-site moves, and pages or targets without a host, return ALLOW before the ad check
        // runs.
        String from=host(page), to=host(target); if(from.isEmpty()||to.isEmpty()||sameSite(to,from))return ALLOW;
        String why=ad(engine,userBlocks,target,from,false); if(!why.isEmpty()){note(reason,why);return AD;}
        String cause=referrer==null?"":host(referrer);
        boolean referrerRelated=!cause.isEmpty()&&sameSite(to,cause);
        // Leaving a Google /url click-through page is always allowed.
        if(googleOut(page))return ALLOW;
        // Owned windows and referrer-related targets are allowed before the search, affiliate and
        // shop rules, so those rules judge only moves the tap did not point to.
        if(windowOwned)return ALLOW;
        if(referrerRelated)return ALLOW;
        if(searchPage(target)&&!searchEngine(from)){note(reason,"page sent to a search results page ("+to+")");return AD;}
        if(affiliate(target)){note(reason,"affiliate redirect "+to);return AD;}
        // The tapped link pointed to a site other than the current page.
        boolean offSiteLink=!cause.isEmpty()&&!sameSite(cause,from);
        // A referrer together with a new tab means the tapped link opened elsewhere while this tab
        // was moved, which this code labels POPUNDER.
        if(tabOpened&&!cause.isEmpty()){note(reason,"page moved to "+to+" while the tapped link opened in a new tab");return POPUNDER;}
        // Shop redirects are blocked both right after a tap and with no gesture, before kept hosts
        // are exempted.
        if(recentTap&&inList(to,SHOP_HOSTS)){note(reason,"tap sent the page to shop "+to);return REDIRECT;}
        if(!gesture&&inList(to,SHOP_HOSTS)){note(reason,"page jumped to shop "+to+" on its own");return REDIRECT;}
        // Auth/payment systems on either side, and sign-in paths, are left alone.
        if(keep(to)||keep(from)||authPath(target))return ALLOW;
        // Each remaining rule needs recentTap or maximum, so with neither the move is allowed.
        if(recentTap&&!gesture){note(reason,"script jumped to "+to+" right after a tap");return REDIRECT;}
        if(recentTap&&offSiteLink){note(reason,"tap on a link to "+cause+" was sent to "+to);return REDIRECT;}
        // maximum blocks any cross-site move without a gesture that was not caught or exempted
        // above.
        if(maximum&&!gesture){note(reason,"automatic jump to "+to+" (Maximum)");return REDIRECT;}
        return ALLOW;
    }

    /** Judges the hop as a popup first, then, only if allowed, the move from the hop to the resolved destination. */
    static int popupFirst(FilterEngine engine, Set<String> userBlocks, String page, String hop, String resolved,
                          boolean windowOwned, boolean gesture, boolean recentGesture, String referrer, boolean maximum,
                          StringBuilder reason){
        // A hop without a host is skipped, and the resolved URL is judged directly as the popup.
        String target=hop!=null&&!host(hop).isEmpty()?hop:resolved;
        int first=popup(engine,userBlocks,page,target,gesture,recentGesture,referrer,reason);
        // The second stage passes no gesture, no recent tap, no referrer and no tab flag, so only
        // the ad, search, affiliate, gesture-free shop and maximum rules can turn it into a block,
        // and windowOwned still allows it.
        if(first==ALLOW&&resolved!=null&&!target.equals(resolved)&&!host(resolved).isEmpty())
            first=navigation(engine,userBlocks,target,resolved,false,windowOwned,false,"",false,maximum,reason);
        return first;
    }

    /** Uses the resolved URL when it has a host, otherwise the hop. */
    static String openUrl(String resolved,String hop){return resolved==null||host(resolved).isEmpty()?hop:resolved;}

    /** True for popunder and redirect decisions. */
    static boolean showPill(int flags){return flags==POPUNDER||flags==REDIRECT||flags==TAP_NO_GESTURE;}
    /**
     * Each note replaces the earlier text, so reason holds only the most recent cause, and a null
     * builder is skipped.
     */
    private static void note(StringBuilder reason, String value){if(reason!=null){reason.setLength(0);reason.append(value);}}
}
