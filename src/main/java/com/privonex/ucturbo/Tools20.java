/*
 * Checks a free-text goal against a keyword list. If a keyword matches, it shows a refusal popup.
 * If none match, it shows a plan popup, and confirming it adds a Research goal to the activity's
 * "goals" array and opens a search tab for the goal.
 */
package com.privonex.ucturbo;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tools20 {
    final MainActivity activity;
    Tools20(MainActivity activity){ this.activity=activity; }

    /** Request policy: log in / buy / send / delete / captcha always come back to the user. */
    static final String[] NEEDS_YOU=new String[]{"buy","purchase","pay ","payment","checkout","order ","password","otp","login","log in","send message","send email","delete","captcha","transfer","book "};
    /**
     * The goal is padded with spaces so keywords ending in a space still match at the end of the
     * text: "i will pay" becomes " i will pay ", which contains "pay ".
     */
    boolean needsYou(String goal){
        String g=(" "+goal.toLowerCase(Locale.ROOT)+" ");
        for(String k:NEEDS_YOU) if(g.contains(k)) return true;
        return false;
    }

    void plan(String goal){
        // Empty or whitespace-only goals return without showing anything.
        String g=goal.trim(); if(g.isEmpty()) return;
        if(needsYou(g)){
            PlainPopupCard.present(activity, activity.ab(),"This needs you",
                "The agent never buys, pays, logs in, enters codes, sends messages or deletes things. It can research and organise; you do the rest yourself.").setPositiveButton(UiText.t("OK"),null).show();
            return;
        }
        StringBuilder plan=new StringBuilder();
        plan.append("I will:\n1. Open a web search for \"").append(g).append("\" in a new tab.\n");
        plan.append("2. Create a Research goal \"").append(g).append("\" with steps you tick yourself.\n\n");
        plan.append("Then you open the pages you like. When you are ready, \"Save open tabs to this goal\" stores them as a workspace and DO \"compare tabs\" compares them. ");
        plan.append("I do not click, fill forms, or bypass logins, paywalls or CAPTCHAs.");
        PlainPopupCard.present(activity, activity.ab(),"Plan",plan.toString())
            .setPositiveButton(UiText.t("Do it"),(d,w)->{
                try{
                    JSONArray steps=new JSONArray();
                    // Each pipe-separated step text becomes an object whose "d" flag starts false,
                    // so the user ticks steps off later.
                    for(String s:Tools17.KINDS[1][1].split("\\|"))
                        steps.put(new JSONObject().put("t",s).put("d",false));
                    JSONArray goals=activity.arr("goals");
                    goals.put(new JSONObject().put("name",g).put("kind","Research")
                        .put("steps",steps).put("created",System.currentTimeMillis()));
                    // The goal is saved before the tab opens, and an exception at any step
                    // silently skips the rest, including the tab and the toast.
                    activity.save("goals",goals);
                    activity.openInNewTab(activity.searchUrl(g),false);
                    RabexToast.show(activity,"Started. Your goal is in Settings > Assistant and automation > Goals and journeys",1);
                }catch(Exception ignored){}
            }).setNegativeButton(UiText.t("Cancel"),null).show();
    }

    void foundation(){}
}
