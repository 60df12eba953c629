/*
 * Turns a typed command into one of a fixed set of intents using ordered word and regex rules,
 * asks for confirmation on a card, and then acts through the owning activity. center builds the
 * input dialog, and its Go action calls run. run first looks for an exact module name through
 * module and otherwise uses detect. On Continue it either opens that module or calls execute,
 * which detects the intent again, checks a permission keyed by the intent name, logs the command
 * and switches on the intent. Lookup-style input falls through to showResults, which queries a
 * lazily created Index. The onDone callback passed from center dismisses the dialog and runs
 * before or after an action depending on the intent.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local command assistant with transparent rules and confirmation for changes. */
public class Cmd {
    final MainActivity a;
    Cmd(MainActivity a){this.a=a;}
    /**
     * Created on first use by idx() and then reused for every later search.
     */
    Index idx;
    Index idx(){if(idx==null)idx=new Index(a);return idx;}
    /**
     * Returns true when any of the |-separated alternatives appears as a whole word anywhere in l.
     * words is placed unescaped inside a regex group, so callers pass alternations. Because of \b,
     * "open new tab" matches "new", but "renewal" does not. (?s) lets the pattern span newlines.
     */
    static boolean has(String l,String words){return l.matches("(?s).*\\b("+words+")\\b.*");}
    /**
     * execute passes these names to the permission check and the log, so renaming a constant
     * changes its permission key.
     */
    enum Intent{OPEN_URL,SEARCH_WEB,CREATE_TAB,CLOSE_TAB,DOWNLOAD,PLAY_MEDIA,SAVE_BOOKMARK,CREATE_NOTE,
        SEARCH_FILES,SUMMARIZE_PAGE,TRANSLATE_PAGE,COMPARE_TABS,OPEN_WORKSPACE,DARK_SITE,PLAN,TESTLAB,REPAIR,CLIPBOARD,SITE_DATA,SHOW_ACTIVITY,
        SHOW_GUARDIAN,SHOW_GOALS,SHOW_MEMORY,REMEMBER,TIME_MACHINE,WATCH_PAGE,SHOW_MISSIONS,SWITCH_TAB,CREATE_WORKSPACE,OPEN_LAST_SESSION,UNKNOWN}

    /**
     * Rules are tried top to bottom and the first match wins, so their order matters. For example,
     * "new tabs" fails the CREATE_TAB rule because it contains "tabs", skips CLOSE_TAB, and
     * reaches the broad lookup rule, returning SEARCH_FILES.
     */
    Intent detect(String raw){String m=module(raw);
        // An exact module name skips every rule below. run then opens that module directly instead
        // of executing this intent.
        if(!m.isEmpty())return Intent.SEARCH_FILES;
        String l=raw.toLowerCase(Locale.ROOT).trim();
        // Matches an explicit scheme or www prefix with no spaces, or a bare dotted host with an
        // optional path such as "example.com/a". Any text containing a space never matches.
        if(l.matches("^(https?://|www\\.)\\S+$")||l.matches("^[\\w-]+(\\.[\\w-]+)+(/\\S*)?$"))return Intent.OPEN_URL;
        if(l.matches("^remember (that )?.+"))return Intent.REMEMBER;
        if(has(l,"my goals?|goals?|journeys?")&&l.split("\\s+").length<=4)return Intent.SHOW_GOALS;
        if(has(l,"personal memory|my memory"))return Intent.SHOW_MEMORY;
        if(has(l,"time machine|timeline")||l.matches(".*what (was|did) i (researching|browsing|reading|looking).*"))return Intent.TIME_MACHINE;
        if(has(l,"watch|track")&&has(l,"this page|this site|this url"))return Intent.WATCH_PAGE;
        if(l.matches("^(research|plan) .+"))return Intent.PLAN;
        if(has(l,"clipboard"))return Intent.CLIPBOARD;
        if(has(l,"site data|website data|cookies for this"))return Intent.SITE_DATA;
        if(has(l,"security guardian|is this (page|site) safe|security check"))return Intent.SHOW_GUARDIAN;
        if(has(l,"activity center|what is running|running tasks"))return Intent.SHOW_ACTIVITY;
        if(has(l,"missions?|watched pages?|my watches"))return Intent.SHOW_MISSIONS;
        if(l.matches("^(switch to|go to|jump to) .+"))return Intent.SWITCH_TAB;
        // Needs a verb, the word workspace and at least one non-space character after it. "new
        // workspace Study" matches, but "new workspace" alone falls through to the later rules.
        if(has(l,"create|save|make|new")&&has(l,"workspace")&&l.matches(".*workspace\\s+\\S.*"))return Intent.CREATE_WORKSPACE;
        if(has(l,"last session|recently closed|closed tabs?|restore tabs?"))return Intent.OPEN_LAST_SESSION;
        if(has(l,"compare|tulna")&&has(l,"tabs?|pages?"))return Intent.COMPARE_TABS;
        if(has(l,"summari[sz]e|summary|saransh"))return Intent.SUMMARIZE_PAGE;
        if(has(l,"translate|anuvad"))return Intent.TRANSLATE_PAGE;
        if(has(l,"dark")&&has(l,"website|site|this"))return Intent.DARK_SITE;
        if(has(l,"play|chalao")&&has(l,"video|movie"))return Intent.PLAY_MEDIA;
        // Excluding "tabs" keeps "open tabs" from creating a tab; that phrase reaches the lookup
        // rule instead.
        if(has(l,"new|naya|open")&&has(l,"tab")&&!has(l,"tabs"))return Intent.CREATE_TAB;
        if(has(l,"close|band")&&has(l,"tab"))return Intent.CLOSE_TAB;
        if(has(l,"bookmark|bookmarks")&&has(l,"save|add|this|karo"))return Intent.SAVE_BOOKMARK;
        if(l.startsWith("note ")||l.startsWith("note:")||has(l,"save a note|create note|add note|note kar"))return Intent.CREATE_NOTE;
        // Needs both the prefix and "http" somewhere in the text. execute finds where the address
        // actually starts.
        if(l.startsWith("download ")&&l.contains("http"))return Intent.DOWNLOAD;
        if(has(l,"workspace")&&has(l,"open|switch|my|kholo"))return Intent.OPEN_WORKSPACE;
        if(l.startsWith("search web ")||l.startsWith("google ")||l.startsWith("web "))return Intent.SEARCH_WEB;
        // A catch-all for lookup words. Anything that ends here reaches showResults through
        // execute's default branch.
        if(has(l,"show|find|search|dikhao|dhundo|open|downloaded|downloads?|recent|history|bookmarks?|tabs?|notes?|files?|pdfs?|videos?|screenshots?"))return Intent.SEARCH_FILES;
        return Intent.UNKNOWN;}

    /**
     * A leading "open " is stripped, and then only exact equality counts. "open downloads" gives
     * "downloads", but "open my downloads" gives "".
     */
    static String module(String raw){String l=raw.toLowerCase(Locale.ROOT).trim().replaceFirst("^open +","");
        for(String m:new String[]{"downloads","videos","pdf","bookmarks","history","notes","vault","clipboard","site data","permissions","security","","","","network","storage","privacy","missions","watched pages","backup","settings","knowledge","research","restore workspace"})if(l.equals(m))return m;
        return "";}
    /**
     * "privacy" and "settings" both open settings, and "backup" only shows a toast.
     */
    void openModule(String m){switch(m){case "downloads":a.showHub(0);break;case "videos":a.showVideos();break;
        case "pdf":a.t7().studio();break;case "bookmarks":a.showLibrary(1);break;case "history":a.showLibrary(0);break;
        case "notes":a.st().notes();break;case "vault":a.t19().openVault();break;case "clipboard":a.t21().clipboard();break;
        case "site data":SiteStorageSheet.show(a,null,null);break;case "permissions":a.t12().sitePerms();break;
        case "security":a.t19().guardian();break;case "network":a.networkCenter().show();break;case "storage":a.tl().storage();break;
        case "privacy":case "settings":a.showSettings();break;case "missions":a.t18().missions();break;case "watched pages":a.t13().watches();break;
        case "backup":toast("Full settings backup is not available in this version");break;case "knowledge":KnowledgeSearchUi.show(a);break;
        case "research":a.t13().research();break;case "restore workspace":a.t10().workspaces();break;case "diagnostics":case "test lab":case "repair":break;}}
    /**
     * The gate refuses private, incognito, paused or locked states before anything else. Matching
     * then uses the result of CmdHindi444.en, and an empty result stops without a message.
     */
    void run(String raw,Runnable onDone){if(a.privateWorldActive||a.tab().incognito||a.motionPaused||a.lockShowing){toast("Command Center operates on normal saved data only");return;}String text=CmdHindi444.en(raw);if(text.isEmpty())return;
        // UNKNOWN ends here with a hint, so the card is never shown for it.
        String moduleTarget=module(text);Intent i=detect(text);if(i==Intent.UNKNOWN){toast("Unknown rule. No action taken. Use search web <words> for web search.");return;}
        // The title shows the module name when there is one and the intent name otherwise. For
        // example, "open videos" gives "Recognized: videos".
        PlainPopupCard card=new PlainPopupCard(a,UiText.t("Recognized: ")+(moduleTarget.isEmpty()?i.name():moduleTarget));
        card.row("info","Rule-based action",(moduleTarget.isEmpty()?i.name():UiText.t("Open ")+moduleTarget)+(moduleTarget.equals("privacy")?UiText.t(" (Settings, choose Privacy)"):moduleTarget.equals("diagnostics")?UiText.t(" (Test lab diagnostics)"):"")).row("file",UiText.t("Input"),text).note("Destructive actions require their own confirmation. No AI interpretation.");
        // The state is checked again on Continue because it can change while the card is open.
        // Module routes use the key from routePermission. onDone runs before the module opens.
        // Other routes hand the same normalized text to execute.
        card.builder.setPositiveButton(UiText.t("Continue"),(d,w)->{if(a.privateWorldActive||a.tab().incognito||a.motionPaused||a.lockShowing)return;if(!moduleTarget.isEmpty()){if(!a.t14().allowed(routePermission(moduleTarget))){toast("Disabled by automation permissions");return;}onDone.run();openModule(moduleTarget);}else execute(text,onDone);});
        card.builder.setNegativeButton(UiText.t("Cancel"),null);card.show();}

    /**
     * Module names without a dedicated key, such as downloads or vault, fall back to SEARCH_FILES.
     * Turning off SEARCH_FILES therefore blocks those module routes too.
     */
    static String routePermission(String m){if(m.equals("clipboard"))return "CLIPBOARD";if(m.equals("site data"))return "SITE_DATA";if(m.equals("repair"))return "REPAIR";if(m.equals("test lab")||m.equals("diagnostics"))return "TESTLAB";if(m.equals("missions"))return "SHOW_MISSIONS";if(m.equals("watched pages"))return "WATCH_PAGE";return "SEARCH_FILES";}

    /**
     * l is a lowercase copy used for substring tests. t keeps its original case for URLs, note
     * text and names.
     */
    void execute(String raw,Runnable onDone){String t=CmdHindi444.en(raw);if(t.isEmpty())return;Intent i=detect(t);String l=t.toLowerCase(Locale.ROOT);
        if(!a.t14().allowed(i.name())){toast("Turned off in Settings > Assistant and automation > Automation permissions");return;}
        a.t14().log(t,i.name());
        switch(i){case OPEN_URL:onDone.run();a.openInNewTab(t.startsWith("http")?t:"https://"+t,false);break;
            // The prefix is removed without regard to case, so "Google solar panels" searches for
            // "solar panels".
            case SEARCH_WEB:onDone.run();a.openInNewTab(a.searchUrl(t.replaceFirst("(?i)^(search web|google|web)\\s+","")),false);break;
            case CREATE_TAB:onDone.run();a.newTab(false);break;
            // onDone runs only inside the Yes callback, so Cancel leaves the command dialog open.
            // DOWNLOAD and CREATE_WORKSPACE behave the same way.
            case CLOSE_TAB:confirm("Close the current tab?",()->{onDone.run();a.closeTab(a.cur);});break;
            case SAVE_BOOKMARK:onDone.run();a.addBookmark();break;case TRANSLATE_PAGE:onDone.run();a.translateMenu();break;
            // Needs a current http(s) URL. It stores autoDark for that host, reapplies settings
            // and reloads, and any reload exception is ignored.
            case DARK_SITE:{String u=a.tab().url;
                String message;
                if(u==null||!u.startsWith("http")){message="Open a website first";}
                else{String h=a.hostOf(u);onDone.run();a.siteSet(h,"autoDark",true);a.applySettingsAll();try{a.tab().wv.reload();}catch(Exception ignored){}message=UiText.t("Dark mode is now always on for ")+h;}
                toast(message);break;}
            // "note: buy milk" becomes "buy milk". If nothing remains after the prefix, a note is
            // made from the current page instead.
            case CREATE_NOTE:{String nt=t.replaceFirst("(?i)^(note[: ]|save a note[: ]*|create note[: ]*|add note[: ]*)","").trim();if(nt.isEmpty()){onDone.run();a.st().noteFromPage();break;}
                // The title is cut to 40 characters, and the current time supplies both t and id.
                // onDone runs only after a successful save, so a failure leaves the dialog open.
                try{JSONArray n=a.arr("notes");n.put(new JSONObject().put("title",nt.length()>40?nt.substring(0,40):nt).put("text",nt).put("url",a.tab().url!=null?a.tab().url:"").put("t",System.currentTimeMillis()).put("id",System.currentTimeMillis()));a.save("notes",n);toast("Note saved");onDone.run();}
                catch(Exception e){toast("Could not save the note");}break;}
            // When no URL start is found, the command ends silently with no toast. The address
            // runs from that index to the end of the text.
            case DOWNLOAD:{int h=Fix439b.urlStart(t);if(h<0)break;String u=t.substring(h).trim();
                confirm(UiText.t("Download this file?\n")+u,()->{onDone.run();a.download(u,null,null,null);});break;}
            // Picks the newest item by created that is not private, has status 3 and has category
            // "Video".
            case PLAY_MEDIA:{java.util.List<DlCore.Item>xs=DlEngine.get(a).all();DlCore.Item v=null;for(DlCore.Item x:xs)if(!x.priv&&x.status==3&&"Video".equals(x.category)&&(v==null||x.created>v.created))v=x;if(v==null){toast("No downloaded video found");break;}onDone.run();a.dl().open(v);break;}
            // The first workspace whose lowercase name appears anywhere in the command wins. For
            // example, "open my study workspace" matches "Study". Its tabs are appended, the last
            // one is shown and tabs are persisted. return skips the fallback below.
            case OPEN_WORKSPACE:{JSONArray w=a.arr("workspaces");for(int q=0;q<w.length();q++){String nm=w.optJSONObject(q).optString("name").toLowerCase(Locale.ROOT);if(!nm.isEmpty()&&l.contains(nm)){JSONArray ts=w.optJSONObject(q).optJSONArray("tabs");onDone.run();for(int k=0;k<ts.length();k++){MainActivity.Tab x=new MainActivity.Tab();x.url=ts.optJSONObject(k).optString("url");x.title=ts.optJSONObject(k).optString("title");a.tabs.add(x);}a.showTab(a.tabs.size()-1);a.persistTabs();return;}}
                // When no workspace name appears in the text, the workspace list opens instead.
                onDone.run();a.t10().workspaces();break;}
            case SHOW_GOALS:onDone.run();a.t17().goals();break;case SHOW_MEMORY:onDone.run();a.t17().memory();break;case REMEMBER:onDone.run();a.t17().rememberFromText(t.replaceFirst("(?i)^remember (that )?",""));break;
            // Checked in order: yesterday or kal gives 1, week gives 2, month gives 3, and
            // anything else gives 0. So "yesterday this week" gives 1.
            case TIME_MACHINE:onDone.run();a.t16().timeMachine(l.contains("yesterday")||l.contains("kal")?1:l.contains("week")?2:l.contains("month")?3:0,0);break;
            case WATCH_PAGE:onDone.run();a.t13().watchCurrent();break;case SHOW_MISSIONS:onDone.run();a.t18().missions();break;case PLAN:onDone.run();a.t20().plan(t.replaceFirst("(?i)^(research|plan)\\s+",""));break;
            // The dialog closes only when switchTab reports a match.
            case SHOW_ACTIVITY:onDone.run();a.t18().activity();break;case SHOW_GUARDIAN:onDone.run();a.t19().guardian();break;case SWITCH_TAB:if(a.t16().switchTab(t))onDone.run();else toast("No open tab matches that name");break;
            // The name is everything after the first "workspace", skipping an optional "called" or
            // "named". For example, "save workspace called Study" gives "Study". The toast depends
            // on the boolean that saveWorkspace returns.
            case CREATE_WORKSPACE:{String name=t.replaceFirst("(?i)^.*?workspace\\s+(called\\s+|named\\s+)?","").trim();confirmCovered("Save your open tabs as workspace \""+name+"\"?",()->{onDone.run();toast(a.t16().saveWorkspace(name)?UiText.t("Workspace saved: ")+name:UiText.t("No web tabs to save"));});break;}
            case OPEN_LAST_SESSION:onDone.run();a.closedDlg();break;case TESTLAB:onDone.run();break;case REPAIR:onDone.run();break;case CLIPBOARD:onDone.run();a.t21().clipboard();break;case SITE_DATA:onDone.run();a.t21().inspector();break;
            // These two branches only show a toast and never call onDone, so the dialog stays
            // open.
            case SUMMARIZE_PAGE:toast("Summaries need an AI service. None is connected in this build. Reader mode and Read aloud work without one.");break;
            case COMPARE_TABS:toast("Tab comparison is not in this build yet.");break;
            default:showResults(t,onDone);}}

    /**
     * Returns up to 40 matches and calls onDone before showing anything. When there are no
     * matches, a card offers a web search for the same query.
     */
    void showResults(String q,Runnable onDone){List<Index.Entry>rs=idx().search(q,40);onDone.run();if(rs.isEmpty()){PlainPopupCard card=new PlainPopupCard(a,"Nothing found",a.ab());card.row("search","No local match",q).note("No match in tabs, history, bookmarks, downloads, notes or workspaces.");card.builder.setPositiveButton(UiText.t("Search the web"),(d,w)->a.openInNewTab(a.searchUrl(q),false)).setNegativeButton(UiText.t("Close"),null);card.show();return;}
        // Each label is "type: title", using the URL when the title is empty, with a medium date
        // on a second line when date is positive.
        String[]ls=new String[rs.size()];DateFormat f=DateFormat.getDateInstance(DateFormat.MEDIUM);for(int i=0;i<ls.length;i++){Index.Entry e=rs.get(i);ls[i]=e.type+": "+(e.title.isEmpty()?e.url:e.title)+(e.date>0?"\n"+f.format(new Date(e.date)):"");}
        // Tapping a row runs that entry's open action, if it has one.
        a.ab().setTitle(rs.size()+UiText.t(" results")).setItems(ls,(d,w)->{Runnable go=rs.get(w).open;if(go!=null)go.run();}).setNegativeButton(UiText.t("Close"),null).show();}
    void confirm(String message,Runnable yes){confirmCovered(message,yes);}
    /**
     * The card is shown with an empty title. The action runs only on Yes.
     */
    void confirmCovered(String message,Runnable yes){PlainPopupCard.present(a,a.ab(),"",message).setPositiveButton(UiText.t("Yes"),(d,w)->yes.run()).setNegativeButton(UiText.t("Cancel"),null).show();}

    void toast(String s){RabexToast.show(a,s,Toast.LENGTH_LONG);}
    /**
     * This check does not include motionPaused, but run checks that flag before acting.
     */
    void center(){if(a.privateWorldActive||a.tab().incognito||a.lockShowing)return;LinearLayout c=new LinearLayout(a);c.setOrientation(LinearLayout.VERTICAL);c.setPadding(a.dp(20),a.dp(8),a.dp(20),0);EditText e=new EditText(a);e.setHint(UiText.t("Type a command"));e.setSingleLine(true);e.setImeOptions(EditorInfo.IME_ACTION_GO);c.addView(e);
        // UpdateAuto444.hi() selects which example text is shown under the field.
        c.addView(a.tv(UpdateAuto444.hi()?"\u0909\u0926\u093e\u0939\u0930\u0923: \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0915\u0940 \u0917\u0908 \u092a\u0940\u0921\u0940\u090f\u092b \u0926\u093f\u0916\u093e\u0913, \u0906\u0916\u093f\u0930\u0940 \u0935\u0940\u0921\u093f\u092f\u094b \u091a\u0932\u093e\u0913, \u0928\u092f\u093e \u091f\u0948\u092c, \u092c\u0941\u0915\u092e\u093e\u0930\u094d\u0915 \u0915\u0930\u094b, \u0905\u0928\u0941\u0935\u093e\u0926 \u0915\u0930\u094b, \u0907\u0938 \u092a\u0947\u091c \u092a\u0930 \u0928\u091c\u093c\u0930 \u0930\u0916\u094b, \u0915\u094d\u092f\u093e \u092f\u0939 \u0938\u093e\u0907\u091f \u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924 \u0939\u0948, \u092c\u0902\u0926 \u091f\u0948\u092c \u0935\u093e\u092a\u0938 \u0932\u093e\u0913, \u0928\u094b\u091f \u0926\u0942\u0927 \u0932\u093e\u0928\u093e, \u0935\u0947\u092c \u092a\u0930 \u0916\u094b\u091c\u094b \u0938\u094b\u0932\u0930 \u092a\u0948\u0928\u0932\u0964\n\u092f\u0939 \u0928\u093f\u092f\u092e\u094b\u0902 \u0938\u0947 \u0936\u092c\u094d\u0926 \u092e\u093f\u0932\u093e\u0924\u093e \u0939\u0948\u0964 \u092f\u0939 AI \u0928\u0939\u0940\u0902 \u0939\u0948 \u0914\u0930 \u0905\u0902\u0926\u093e\u091c\u093c\u093e \u0928\u0939\u0940\u0902 \u0932\u0917\u093e\u0924\u093e\u0964":"Examples: show downloaded PDFs, open yesterday's research, play my last video, new tab, bookmark this, translate this, always dark mode on this website, note buy milk, open my Study workspace, search web solar panels.\nIt matches words with rules. It is not an AI and does not guess.",12,a.cSub()));
        // The one-element array lets the later lambdas reach the dialog. The positive listener
        // starts as null and is replaced after show, so pressing Go does not dismiss the dialog
        // automatically.
        final AlertDialog[]dd={a.ab().setTitle(UiText.t("Command Center")).setView(c).setPositiveButton(UiText.t("Go"),null).setNegativeButton(UiText.t("Close"),null).create()};dd[0].show();e.requestFocus();dd[0].getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Both the Go button and the keyboard action call go. Blank input is ignored, and the
        // dismiss passed to run ignores exceptions.
        Runnable go=()->{String q=e.getText().toString();if(q.trim().isEmpty())return;run(q,()->{try{dd[0].dismiss();}catch(Exception ignored){}});};dd[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->go.run());e.setOnEditorActionListener((v,actionId,k)->{go.run();return true;});}
}
