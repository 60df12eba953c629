/*
 * Manages two stored lists: personal memory ("pmem") key/value items that the user adds, edits,
 * disables or deletes, and goals ("goals") made of steps that are ticked by hand. Most changes
 * read the array with activity.arr, change it, write it with activity.save, then dismiss the
 * current page and rebuild it by calling memory(), goals() or goal(idx) again, which keeps row
 * indexes matched to the array. Memory text is checked against a lowercase block list before it is
 * stored, and pref lets other code read a value by key. Goals also write to the shared "notes"
 * array and, through Tools16.saveWorkspace, to "workspaces".
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tools: personal memory and goals. */
public class Tools17 {
    final MainActivity activity;
    Tools17(MainActivity a) { activity = a; }

/**
 * Matched as plain lowercase substrings; "pin " carries a trailing space, so "pinch" does not
 * match while "my pin 1234" does.
 */
static final String[] BLOCK = {"password", "passcode", "pin ", "otp", "cvv", "card number",
            "credit card", "debit card", "account number", "aadhaar", "ssn", "secret",
            "token", "api key"};
    /**
     * Appends a space so text ending in "pin" still hits the "pin " entry: "my pin" becomes "my
     * pin ". Matching is by substring, so "tokens" is blocked through "token".
     */
    boolean sensitive(String text) {
        String t = (text + " ").toLowerCase(Locale.ROOT);
        for (String b : BLOCK) if (t.contains(b)) return true;
        return false;
    }
void toast(String s) { RabexToast.show(activity, s, 0); }

    /**
     * Toggle and delete in each row's menu save, dismiss and rebuild the page, so the captured idx
     * values are never reused after the array shifts.
     */
    void memory() {
        if (activity.privateWorldActive) { activity.unavailableFeature("Normal saved activity", "Return to Normal Mode to use this normal-world tool."); return; }
        LinearLayout b = activity.mbody(); Dialog d = activity.mpage("Personal memory", b);
        b.addView(activity.tv("Things you chose to remember, for example preferred language or player. Nothing is added automatically. Passwords, OTPs, payment details and incognito activity cannot be stored.", 13, activity.cSub()));
        b.addView(activity.mtog("Personal memory", "Off: saved items stay but are not used or added", activity.sp.getBoolean("pmOn", true), (s,c)->activity.sp.edit().putBoolean("pmOn", c).apply()));
        b.addView(activity.msec("Saved"));
        JSONArray a = activity.arr("pmem");
        // o and a are the objects read for this page, so toggling "off" changes o in place before
        // the whole array is saved.
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o == null) continue; final int idx=i; b.addView(activity.mrow(o.optString("k"), o.optString("v") + (o.optBoolean("off") ? UiText.t("  (disabled)") : ""),
            ()->activity.ab().setTitle(o.optString("k")).setItems(UiText.t(new String[]{"Edit",o.optBoolean("off") ? "Enable" : "Disable","Delete"}) ,(x,w)->{try{if(w==0){edit(o.optString("k"),o.optString("v"),idx,d);}else if(w==1){o.put("off", !o.optBoolean("off"));activity.save("pmem",a);d.dismiss();memory();}else{a.remove(idx);activity.save("pmem",a);d.dismiss();memory();}}catch(Exception ignored){}}).show())); }
        if (a.length() == 0) b.addView(activity.tv("Nothing saved yet.", 13.5f, activity.cSub()));
        b.addView(activity.mrow("Add memory", "e.g. Preferred language: Hindi", ()->edit("", "", -1, d)));
        d.show();
    }
    /**
     * idx below zero adds a new item; otherwise the key and value of the item at idx in a freshly
     * read array are overwritten and its "off" flag stays. An empty key or value, or sensitive
     * text, leaves storage unchanged.
     */
    void edit(String k, String v, int idx, Dialog parent) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0);
        final EditText ek = new EditText(activity); ek.setHint(UiText.t("What (e.g. Preferred language)")); ek.setText(k);
        final EditText ev = new EditText(activity); ev.setHint(UiText.t("Value (e.g. Hindi)")); ev.setText(v);
        box.addView(ek); box.addView(ev);
        activity.ab().setTitle(UiText.t(idx < 0 ? "Add memory" : "Edit memory")).setView(box)
            .setPositiveButton(UiText.t("Save"),(x,y)->{try{String key=ek.getText().toString().trim(), val=ev.getText().toString().trim();
                if(key.isEmpty()||val.isEmpty())return; if(sensitive(key+" "+val)){toast("Not saved: looks like a password, code or payment detail");return;}
                // If no item exists at idx, optJSONObject returns null and o.put throws; the catch
                // swallows it, so nothing is saved or rebuilt.
                JSONArray a=activity.arr("pmem"); JSONObject o=idx>=0?a.optJSONObject(idx):new JSONObject(); o.put("k",key).put("v",val); if(idx<0)a.put(o);
                activity.save("pmem",a); parent.dismiss(); memory();}catch(Exception ignored){}}).setNegativeButton(UiText.t("Cancel"),null).show();
    }
    /**
     * Returns the value of the first enabled item whose key equals key ignoring case. Disabled
     * items are skipped, and fallback is returned when memory is switched off or nothing matches.
     */
    String pref(String key, String fallback) {
        if (!activity.sp.getBoolean("pmOn", true)) return fallback;
        JSONArray a = activity.arr("pmem");
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i);
            if (o != null && !o.optBoolean("off") && o.optString("k").equalsIgnoreCase(key)) return o.optString("v"); }
        return fallback;
    }
/**
 * Stores the trimmed text under the fixed key "Note" once confirmed; each call adds a separate
 * item, and pref("Note", ...) returns only the first enabled one.
 */
void rememberFromText(String text) {
        if (activity.privateWorldActive) { activity.unavailableFeature("Normal saved activity", "Return to Normal Mode to use this normal-world tool."); return; }
        String t = text.trim(); if (t.isEmpty()) return;
        if (sensitive(t)) { toast("Cannot remember passwords, codes or payment details"); return; }
        PlainPopupCard.present(activity, activity.ab(), "Remember this?", t) .setPositiveButton(UiText.t("Remember"),(x,y)->{try{JSONArray a=activity.arr("pmem");a.put(new JSONObject().put("k","Note").put("v",t));activity.save("pmem",a);toast("Saved in Personal memory");}catch(Exception ignored){}})
            .setNegativeButton(UiText.t("No"), null).show();
    }

    // ===== Goals =====
    static final String[][] KINDS = {
        {"Shopping","Define need|Collect options|Compare options|Decide|Buy"},
        {"Research","Find sources|Read sources|Take notes|Compare|Final summary"},
        {"Learning","Pick material|Study|Practice|Review"},
        {"Travel","Choose place|Check costs|Book|Prepare"},
        {"Application","Check requirements|Prepare documents|Submit|Track status"},
        {"Project","Plan|Work|Review|Finish"},
        {"Reading","Collect articles|Read|Summarise"},
        {"Custom",""}};
/**
 * Each row's progress counts steps whose "d" flag is true out of all steps; a goal without a steps
 * array shows 0/0.
 */
void goals() {
        if (activity.privateWorldActive) { activity.unavailableFeature("Normal saved activity", "Return to Normal Mode to use this normal-world tool."); return; }
        LinearLayout b = activity.mbody(); Dialog d = activity.mpage("Goals and journeys", b);
        b.addView(activity.tv("A goal groups steps, tabs and notes. A step is done only when you tick it. Progress is just ticked steps divided by all steps.", 13, activity.cSub()));
        JSONArray gs = activity.arr("goals");
        for (int i = 0; i < gs.length(); i++) { JSONObject g = gs.optJSONObject(i); if (g == null) continue;
            JSONArray st = g.optJSONArray("steps"); int tot = st == null ? 0 : st.length(), done = 0;
            for (int j = 0; j < tot; j++) if (st.optJSONObject(j).optBoolean("d")) done++;
            final int idx = i; b.addView(activity.mrow(g.optString("name"), g.optString("kind") + UiText.t(" journey  -  ") + done + "/" + tot + UiText.t(" steps"),
                ()->{d.dismiss();goal(idx);})); }
        if (gs.length() == 0) b.addView(activity.tv("No goals yet.", 13.5f, activity.cSub()));
        b.addView(activity.mrow("New goal", "Pick a journey type", ()->{
            final EditText e = new EditText(activity); e.setHint(UiText.t("Goal, e.g. Buy a new phone"));
            activity.ab().setTitle(UiText.t("New goal")).setView(e).setPositiveButton(UiText.t("Next"),(x,y)->{String n=e.getText().toString().trim(); if(n.isEmpty())return;
                String[] k=new String[KINDS.length]; for(int i=0;i<k.length;i++)k[i]=KINDS[i][0];
                activity.ab().setTitle(UiText.t("Journey type")).setItems(UiText.t(k),(dd,w)->{try{
                    // Custom's empty template splits into one empty string, which is skipped, so a
                    // custom goal starts with no steps.
                    JSONArray st=new JSONArray(); for(String s:KINDS[w][1].split("\\|")) if(!s.isEmpty())st.put(new JSONObject().put("t",s).put("d",false));
                    JSONArray gg=activity.arr("goals"); gg.put(new JSONObject().put("name",n).put("kind",KINDS[w][0]).put("steps",st).put("created",System.currentTimeMillis())); activity.save("goals",gg); d.dismiss(); goals();}catch(Exception ignored){}}).show();
            }).setNegativeButton(UiText.t("Cancel"),null).show(); }));
        d.show();
    }
    /**
     * The page holds one read of "goals"; the step switches and "Add step" change objects inside
     * gs and save the whole array, so edits made here must go through gs, not a fresh read.
     */
    void goal(int idx) {
        JSONArray gs = activity.arr("goals"); JSONObject g = gs.optJSONObject(idx); if (g == null) return;
        JSONArray st = g.optJSONArray("steps"); LinearLayout b = activity.mbody(); Dialog d = activity.mpage(g.optString("name"), b);
        b.addView(activity.msec(g.optString("kind").toUpperCase(Locale.ROOT) + " JOURNEY"));
        for (int i = 0; i < st.length(); i++) { JSONObject s = st.optJSONObject(i);
            // Ticking a step saves at once without rebuilding the page, because the switch already
            // shows the new state.
            b.addView(activity.mtog(s.optString("t"), null, s.optBoolean("d"), (sw,c)->{try{s.put("d",c);activity.save("goals",gs);}catch(Exception ignored){}})); }
        b.addView(activity.mrow("Add step", null, ()->{final EditText e=new EditText(activity);
            activity.ab().setTitle(UiText.t("New step")).setView(e).setPositiveButton(UiText.t("Add"),(x,y)->{try{String t=e.getText().toString().trim();if(t.isEmpty())return;st.put(new JSONObject().put("t",t).put("d",false));activity.save("goals",gs);d.dismiss();goal(idx);}catch(Exception ignored){}}).setNegativeButton(UiText.t("Cancel"),null).show();}));
        // The workspace is named "Goal: " plus the goal name; deleting the goal later leaves it in
        // place.
        b.addView(activity.mrow("Save open tabs to this goal", "Creates a workspace named after it", ()->{toast(activity.t16().saveWorkspace("Goal: " + g.optString("name")) ? "Saved as workspace" : "No web tabs to save");}));
        b.addView(activity.mrow("Add a note", "Saved in notes with the goal name", ()->{final EditText e=new EditText(activity);
            activity.ab().setTitle(UiText.t("Note")).setView(e).setPositiveButton(UiText.t("Save"),(x,y)->{try{String t=e.getText().toString().trim();if(t.isEmpty())return;JSONArray n=activity.arr("notes");n.put(new JSONObject().put("title",g.optString("name")).put("text",t).put("t",System.currentTimeMillis()));activity.save("notes",n);toast("Note saved");}catch(Exception ignored){}}).setNegativeButton(UiText.t("Cancel"),null).show();}));
        // Removes by position, then returns to the goal list, which rebuilds every row's index.
        b.addView(activity.mrow("Delete goal", null, ()->PlainPopupCard.present(activity, activity.ab(), "Delete goal?", "Steps are removed. Workspaces and notes stay.").setPositiveButton(UiText.t("Delete"),(x,y)->{gs.remove(idx);activity.save("goals",gs);d.dismiss();goals();}).setNegativeButton(UiText.t("Cancel"),null).show()));
        d.show();
    }
}
