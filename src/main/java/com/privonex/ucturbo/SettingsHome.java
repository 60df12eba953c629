/*
 * Builds the full-screen settings search dialog: a search bar with a voice button, a scrolling
 * content column that render rebuilds on each change, chips for recent searches and recently used
 * settings, a topic grid, and an offline written-guide flow. Two SettingsSearchHistory instances,
 * each backed by its own SharedPreferences file, share one privacy source that reads the
 * activity's lock and incognito state. Typing forwards the text to SettingsSearch443.typed, while
 * the keyboard search action records the query, sets finalized and re-renders. Guide views check
 * safeHelp again on every click, and the closing and dialog fields stop late callbacks once the
 * dialog is dismissed.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privonex.ucturbo.history.Allowlist;
import com.privonex.ucturbo.history.Chip;
import com.privonex.ucturbo.history.PrefsHistoryStore;
import com.privonex.ucturbo.history.PrivacySource;
import com.privonex.ucturbo.history.PrivacyState;
import com.privonex.ucturbo.history.SearchResult;
import com.privonex.ucturbo.history.SettingsSearchHistory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class SettingsHome {
    final MainActivity activity;
    final ArrayList<Runnable> actions = new ArrayList<>();
    Dialog dialog;
    EditText input;
    LinearLayout content;
    ScrollView helpScroll;
    final SettingsSearchHistory searches;
    final SettingsSearchHistory used;
    /**
     * Set to true only by the editor search action, and cleared by any text change and by the back
     * and "No, thanks" buttons; guideOffer shows nothing unless it is true.
     */
    boolean finalized = false;
    /**
     * Set by the dismiss listener and reset by show; while it is true, render, the posted scroll
     * in top and the keyboard layout listener all do nothing.
     */
    boolean closing;
    SettingsHome(MainActivity activity) {
        this.activity=activity;
        // Reports UNKNOWN while the activity is paused, locked, destroyed, finishing or has no
        // tabs, or if reading that state throws; otherwise PRIVATE in the private world or an
        // incognito tab, and NORMAL in every other case. The empty-tabs test comes before tab() so
        // tab() is never called with no tabs.
        PrivacySource source=()->{try{
            if(activity.motionPaused||activity.lockShowing||activity.externalLocked()||activity.isDestroyed()||activity.isFinishing()||activity.tabs.isEmpty())
                return PrivacyState.UNKNOWN;
            return activity.privateWorldActive||activity.tab().incognito?PrivacyState.PRIVATE:PrivacyState.NORMAL;
        }catch(RuntimeException error){return PrivacyState.UNKNOWN;}};
        // Searches and used settings live in separate preference files, so clearing one history
        // leaves the other untouched.
        searches=new SettingsSearchHistory(new PrefsHistoryStore(activity.getSharedPreferences("settings_search_r4",Context.MODE_PRIVATE)),source);
        used=new SettingsSearchHistory(new PrefsHistoryStore(activity.getSharedPreferences("settings_used_r4",Context.MODE_PRIVATE)),source);
    }
    /**
     * Clears the query before dismissing, then consumes any pending wipe signals from both
     * histories; the results are ignored here, unlike in render.
     */
    void pause(){
        if(input!=null)input.setText("");
        if(dialog!=null){dialog.dismiss();dialog=null;}
        searches.consumeWipe();used.consumeWipe();
    }
    TextView text(String value,int size,boolean emphasized){
        // Localizes the label through GuideText325.ui, passing true when the "lang" preference is
        // "hi" (the default is "en").
        TextView result=activity.tv(GuideText325.ui(value,"hi".equals(activity.sp.getString("lang","en"))),size,activity.cText());
        if(emphasized)result.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        return result;
    }
    LinearLayout col(){LinearLayout result=new LinearLayout(activity);result.setOrientation(LinearLayout.VERTICAL);return result;}
    LinearLayout card(){
        LinearLayout result=col();result.setPadding(activity.dp(12),activity.dp(8),activity.dp(12),activity.dp(10));
        SettingsFinish finish=new SettingsFinish(activity.dark(),activity.dp(24),0).glass(activity,4);
        finish.grouped=true;
        result.setBackground(finish);
        return result;
    }
    void label(String value){
        TextView result=text(value,15,true);result.setTag("rabexSettingsInk");
        result.setPadding(activity.dp(4),activity.dp(12),0,activity.dp(8));content.addView(result);
    }
    /**
     * Maps a displayed label to a history key. Checks run in order, so "Privacy downloads" becomes
     * "downloads" before the privacy test is reached. Any label containing "player" returns null
     * and is never recorded. Other labels are kept only if their lowercase form is in
     * Allowlist.NAMES.
     */
    String canonical(String display){
        String d=display.toLowerCase(Locale.ROOT);
        if(d.equals("search engine"))return d;
        if(d.contains("appearance"))return "appearance";
        if(d.contains("download"))return "downloads";
        if(d.contains("privacy"))return "privacy";
        if(d.contains("wallpaper"))return "wallpaper";
        if(d.contains("player"))return null;
        return Allowlist.NAMES.contains(d)?d:null;
    }
    /**
     * Records usage only when the label has a canonical key. The query is cleared and the dialog
     * dismissed before the action runs, so the target screen opens with the search already closed.
     */
    void run(String display,Runnable action){
        String key=canonical(display);
        if(key!=null)used.submit(key); // explicit completed user action updates usage
        if(input!=null)input.setText("");
        if(dialog!=null)dialog.dismiss();
        action.run();
    }
    /**
     * With recent true, the chips come from the searches history and each gets a remove button;
     * with recent false, they come from the used history and have no remove button. Each listener
     * captures both the index and the name, and both are passed to the history call.
     */
    void chips(LinearLayout parent,boolean recent){
        RoundTwoUi.ChipFlow flow=new RoundTwoUi.ChipFlow(activity);
        List<Chip> source=(recent?searches:used).chips();
        for(int index=0;index<source.size();index++){
            String name=source.get(index).canonicalName;
            LinearLayout chip=new LinearLayout(activity);chip.setGravity(Gravity.CENTER_VERTICAL);chip.setBackgroundColor(Color.TRANSPARENT);
            TextView word=text(name,12,false);word.setPadding(activity.dp(10),0,activity.dp(8),0);word.setMinHeight(activity.dp(48));word.setGravity(Gravity.CENTER);chip.addView(word);
            final int position=index;
            // Putting canonical text into the box fires the text watcher and so starts a new typed
            // search. The cursor is then moved to the end of that text.
            word.setOnClickListener(view->{SearchResult result=(recent?searches:used).tapChip(position,name);if(result.wipeInput)input.setText("");if(result.canonicalText!=null){input.setText(result.canonicalText);input.setSelection(input.length());}});
            if(recent){
                TextView remove=text("×",18,false);remove.setGravity(Gravity.CENTER);remove.setContentDescription("Remove search "+name);
                chip.addView(remove,new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48)));
                // The list is rebuilt with an empty query so the removed chip disappears even if
                // text was typed.
                remove.setOnClickListener(view->{SearchResult result=searches.removeChip(position,name);if(result.wipeInput)input.setText("");render("");});
            }
            flow.addView(chip);
        }
        if(source.isEmpty()){TextView empty=text(UiText.t(recent?"No recent searches":"No recent settings"),12,false);empty.setTextColor(activity.cSub());flow.addView(empty);}
        parent.addView(flow);
    }
    /**
     * The query is matched as a substring of the first three columns of each row, joined by
     * spaces, in both indexes. Only the row text is lowercased, so the caller must pass a
     * lowercase query, and every row needs at least three entries.
     */
    boolean normalMatch(String query){
        for(ArrayList<String[]> source:Arrays.asList(activity.sIdx,activity.sIdxX))
            for(String[] row:source)if((row[0]+" "+row[1]+" "+row[2]).toLowerCase(Locale.ROOT).contains(query))return true;
        return false;
    }
    /**
     * Help is allowed only in a normal, unlocked session that has tabs. Click handlers check this
     * again, because the state can change between drawing a button and tapping it.
     */
    boolean safeHelp(){
        return !activity.motionPaused&&!activity.lockShowing&&!activity.externalLocked()&&!activity.tabs.isEmpty()&&!activity.privateWorldActive&&!activity.tab().incognito;
    }
    void helpButton(ViewGroup parent,String labelText,Runnable action){
        TextView button=text(labelText,12,false);button.setTextColor(0xff00d9ff);button.setMinHeight(activity.dp(44));button.setGravity(Gravity.CENTER_VERTICAL);button.setPadding(activity.dp(10),0,activity.dp(10),0);button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(view->{if(!safeHelp())return;action.run();});RabexMotion.press(button);
        parent.addView(button);
    }
    void top(){
        // The scroll is posted so it runs after the new content has been laid out, and it is
        // skipped if the dialog started closing in the meantime.
        if(helpScroll!=null)helpScroll.post(()->{if(!closing)helpScroll.scrollTo(0,0);});
    }
    void helpCard(KnowledgeHelp.Entry entry){
        if(!safeHelp())return;top();
        // The guide array is read by position: 0 is the title, 1 the "What is it?" text, 2 the
        // "How to use it" steps and 3 a smaller note shown in the secondary colour.
        String[] guide=GuideText325.entry(entry.id,"hi".equals(activity.sp.getString("lang","en")));LinearLayout card=card();
        card.addView(text(guide[0],16,true));card.addView(text("What is it?",14,true));card.addView(text(guide[1],13,false));
        View divider=new View(activity);divider.setBackgroundColor(activity.dark()?0xff243344:0xffdce8f5);card.addView(divider,new LinearLayout.LayoutParams(-1,activity.dp(1)));
        card.addView(text("How to use it",14,true));card.addView(text(guide[2],13,false));TextView boundary=text(guide[3],11,false);boundary.setTextColor(activity.cSub());card.addView(boundary);
        // Resetting finalized before re-rendering keeps the guide offer from appearing again on
        // the restored results.
        helpButton(card,"Back to matching settings",()->{if(!safeHelp())return;finalized=false;render(input==null?"":input.getText().toString());});
        content.addView(card);
    }
    void helpDetail(KnowledgeHelp.Entry entry,String query){
        if(!safeHelp())return;content.removeAllViews();actions.clear();helpCard(entry);
    }
    void helpTopics(){
        if(!safeHelp())return;top();content.removeAllViews();actions.clear();label("Guide topics");
        for(KnowledgeHelp.Entry entry:KnowledgeHelp.ALL){TextView row=text(GuideText325.entry(entry.id,"hi".equals(activity.sp.getString("lang","en")))[0],13,false);row.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));row.setTag("rabexSettingsInk");row.setMinHeight(activity.dp(48));row.setOnClickListener(view->{if(!safeHelp())return;content.removeAllViews();helpCard(entry);});content.addView(row);}
    }
    void guideOffer(String query){
        // Shows an offer only after an explicit search submit, in a help-safe state, when
        // KnowledgeHelp.resolve finds at least one entry for the query.
        if(!finalized||!safeHelp())return;List<KnowledgeHelp.Entry> matches=KnowledgeHelp.resolve(query);if(matches.isEmpty())return;
        LinearLayout card=card();card.addView(text("Would you like a guide for this setting?",14,true));card.addView(text("See a short explanation and written steps.",13,false));RoundTwoUi.ChipFlow flow=new RoundTwoUi.ChipFlow(activity);
        // A single match opens its card directly. Several matches first show one button per entry
        // title, and each button opens that entry's card.
        helpButton(flow,"Yes, show guide",()->{if(!safeHelp())return;content.removeAllViews();actions.clear();if(matches.size()==1)helpCard(matches.get(0));else for(KnowledgeHelp.Entry candidate:matches){String[] row=GuideText325.entry(candidate.id,"hi".equals(activity.sp.getString("lang","en")));helpButton(content,row[0],()->{if(!safeHelp())return;content.removeAllViews();helpCard(candidate);});}});
        helpButton(flow,"No, thanks",()->{finalized=false;render(input==null?"":input.getText().toString());});card.addView(flow);content.addView(card);
    }
    /**
     * Rebuilds the whole content column from scratch, clearing actions each time. A non-empty
     * query hands off to SettingsSearch443 and returns. Otherwise the home page is built in this
     * order: the welcome card (only when help is safe), suggestions, used chips, the recent
     * searches card and the topic grid.
     */
    void render(String query){
        if(content==null||closing)return;
        // Either history asking for a wipe forces an empty query, and the box is cleared only if
        // it holds text.
        content.removeAllViews();actions.clear();boolean wipeSearches=searches.consumeWipe(),wipeUsed=used.consumeWipe();if(wipeSearches||wipeUsed){query="";if(input!=null&&input.length()>0)input.setText("");}
        // Whitespace-only input counts as empty and shows the home page rather than results.
        if(!query.trim().toLowerCase(Locale.ROOT).isEmpty()){top();SettingsSearch443.render(this,query);return;}
        if(safeHelp()){LinearLayout welcome=card();welcome.addView(text("Search settings or ask for written steps",14,true));welcome.addView(text("Offline written guide. Try: how to change the theme · how to change wallpaper · what is Rabex Browser",12,false));helpButton(welcome,"Guide topics",this::helpTopics);content.addView(welcome);}
        SettingsSearch443.suggest(this);
        label("Recently used settings");LinearLayout used=col();chips(used,false);content.addView(used);
        LinearLayout recent=card();LinearLayout header=new LinearLayout(activity);header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text("Recent searches",14,true),new LinearLayout.LayoutParams(0,-2,1));TextView clear=text("Clear all",12,false);clear.setTextColor(0xff00d9ff);clear.setGravity(Gravity.CENTER);clear.setMinHeight(activity.dp(48));header.addView(clear);
        // Clearing may ask for the box to be emptied, and the list is always rebuilt with an empty
        // query.
        clear.setOnClickListener(view->{if(searches.clearAll().wipeInput)input.setText("");render("");});recent.addView(header);chips(recent,true);LinearLayout.LayoutParams recentParams=new LinearLayout.LayoutParams(-1,-2);recentParams.topMargin=activity.dp(8);content.addView(recent,recentParams);
        label("Topics");LinearLayout grid=card();
        String[] names=MainActivity.SETTINGS_CATEGORIES;
        String[] icons={"theme","data","lock","tabsq","download","mic","gear"};
        // This local array hides the actions field, so the grid's runnables are never added to
        // that list.
        Runnable[] actions={()->activity.rabexCategory(0),()->activity.rabexCategory(1),()->activity.rabexCategory(2),()->activity.rabexCategory(3),()->activity.rabexCategory(4),()->activity.rabexCategory(5),()->activity.rabexCategory(6)};
        // The row count rounds up: seven names give (7+2)/3 = 3 rows, and the last row holds one
        // cell because the break stops at names.length. Icons and colours are read at the same
        // index, so SETTINGS_CATEGORIES must not have more entries than the seven icons.
        for(int row=0;row<(names.length+2)/3;row++){LinearLayout line=new LinearLayout(activity);for(int col=0;col<3;col++){int index=row*3+col;if(index>=names.length)break;String name=names[index];Runnable open=actions[index];LinearLayout cell=col();cell.setGravity(Gravity.CENTER);cell.setPadding(0,activity.dp(5),0,activity.dp(5));cell.setMinimumHeight(activity.dp(68));
        IconView glyph=new IconView(activity,icons[index],-1);glyph.setPadding(activity.dp(8),activity.dp(8),activity.dp(8),activity.dp(8));glyph.setBackground(new SettingsFinish(activity.dark(),activity.dp(11),new int[]{0xff7158d9,0xff3975cb,0xff9d6c10,0xff207e64,0xffb74f41,0xffa44573,0xff5264ad,0xff1b7e81}[index]));cell.addView(glyph,new LinearLayout.LayoutParams(activity.dp(36),activity.dp(36)));
        // Taps go through run, so opening a category is recorded as a used setting and closes the
        // search.
        TextView label=text(name,11,false);label.setGravity(Gravity.CENTER);label.setMaxLines(2);label.setPadding(activity.dp(2),activity.dp(3),activity.dp(2),0);cell.addView(label);cell.setContentDescription(name);cell.setFocusable(true);cell.setOnClickListener(view->run(name,open));RabexMotion.press(cell);line.addView(cell,new LinearLayout.LayoutParams(0,-2,1));}
        grid.addView(line);}content.addView(grid);
    }
    /**
     * Pressing pause first dismisses any earlier dialog and clears its input. The keyboard
     * listener at the end keeps the smallest bottom gap it has seen as a baseline. For example, a
     * baseline of 48 and a gap of 900 once the keyboard opens give a bottom padding of 852.
     */
    void show(Dialog opened){
        pause(); // Dismiss any prior instance.
        // The window is secured when no tabs exist or the session is private; the empty-tabs test
        // keeps tab() from being called without tabs.
        if(activity.privateWorldActive||activity.tabs.isEmpty()||activity.tab().incognito)MainActivity.secureWindow(opened.getWindow());
        closing=false;finalized=false;dialog=opened;LinearLayout root=col();root.setBackground(FeatureTheme.surface(activity,4,false));FeatureTheme.pages.put(opened,4);root.addView(FeatureTheme.hero(activity,4,opened::dismiss,null));root.setBackground(FeatureTheme.surface(activity,4,false));
        // A zero height with weight 1 lets the scroll area fill all the space between the hero and
        // the search bar.
        ScrollView scroll=new ScrollView(activity);helpScroll=scroll;content=col();content.setPadding(activity.dp(14),0,activity.dp(14),activity.dp(12));scroll.addView(content);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        LinearLayout bar=new LinearLayout(activity);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding(activity.dp(12),0,activity.dp(6),0);bar.setBackground(new KnowledgeSearchFinish(activity.dark(),activity.dp(24)));
        bar.addView(new IconView(activity,"search",activity.cSub()),new LinearLayout.LayoutParams(activity.dp(24),activity.dp(24)));
        input=activity.searchBox(GuideText325.ui("Search settings or step-by-step guide","hi".equals(activity.sp.getString("lang","en"))));input.setContentDescription(Search446.desc("hi".equals(activity.sp.getString("lang","en"))));input.setTextSize(13);input.setSingleLine();input.setBackgroundColor(Color.TRANSPARENT);input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        bar.addView(input,new LinearLayout.LayoutParams(0,activity.dp(48),1));IconView mic=new IconView(activity,"mic",0xff00d9ff);mic.setPadding(activity.dp(13),activity.dp(13),activity.dp(13),activity.dp(13));mic.setContentDescription(GuideText325.ui("Search settings by voice","hi".equals(activity.sp.getString("lang","en"))));bar.addView(mic,new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48)));
        // Shows a consent popup before starting the system recognizer with request code 7792. If
        // no activity can handle that intent, the RuntimeException is caught and a toast is shown
        // instead.
        mic.setOnClickListener(view->{PlainPopupCard e=new PlainPopupCard(activity,GuideText325.ui("Voice search settings","hi".equals(activity.sp.getString("lang","en"))),activity.ab());e.row("mic",GuideText325.ui("Android speech service","hi".equals(activity.sp.getString("lang","en"))),GuideText325.ui("Your Android speech provider may send speech for processing. Continue?","hi".equals(activity.sp.getString("lang","en"))));e.builder.setNegativeButton(GuideText325.ui("Cancel","hi".equals(activity.sp.getString("lang","en"))),null).setPositiveButton(GuideText325.ui("Continue","hi".equals(activity.sp.getString("lang","en"))),(d,w)->{try{activity.startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),7792);}catch(RuntimeException unavailable){RabexToast.show(activity,GuideText325.ui("Speech service unavailable","hi".equals(activity.sp.getString("lang","en"))),0);}});e.show();});
        LinearLayout.LayoutParams searchParams=new LinearLayout.LayoutParams(-1,-2);searchParams.setMargins(activity.dp(14),activity.dp(6),activity.dp(14),activity.dp(12));
        root.addView(bar,searchParams);input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){}public void afterTextChanged(Editable s){finalized=false;SettingsSearch443.typed(SettingsHome.this,s.toString());}});
        // Queries that KnowledgeHelp treats as help requests are not saved as searches. Clearing
        // the box fires the watcher, which resets finalized, so finalized is set to true only
        // afterwards; render then sees either the submitted text or an empty box.
        input.setOnEditorActionListener((view,actionId,event)->{if(!KnowledgeHelp.helpIntent(KnowledgeHelp.norm(input.getText().toString()))&&searches.submit(input.getText().toString()).wipeInput)input.setText("");SettingsSearch443.cancel(this);activity.hideKb();finalized=true;render(input.getText().toString());return true;});
        // The dismiss listener returns early if a newer dialog has been installed by the time it
        // runs, so an old dialog's dismissal cannot mark the new one closing. Render runs before
        // show, so the first frame already has content.
        opened.setContentView(root); opened.setOnDismissListener(ignored->{activity.pageStack.remove(opened);if(dialog!=null&&dialog!=opened)return;closing=true;if(input!=null)input.setText(""); dialog=null;});opened.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);render("");opened.show(); opened.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); activity.getWindowColors(opened);FeatureTheme.optionB(activity,opened.getWindow());
        // Pad the root by the keyboard overlap above the smallest observed inset.
        View decor=opened.getWindow().getDecorView(); final int[] keyboardBaseline={-1};decor.getViewTreeObserver().addOnGlobalLayoutListener(()->{if(closing)return;Rect frame=new Rect();decor.getWindowVisibleDisplayFrame(frame);int visibleHeight=Math.max(0,decor.getHeight()-frame.bottom);if(keyboardBaseline[0]<0||visibleHeight<keyboardBaseline[0])keyboardBaseline[0]=visibleHeight;int overlap=Math.max(0,visibleHeight-keyboardBaseline[0]);if(root.getPaddingBottom()!=overlap)root.setPadding(root.getPaddingLeft(),root.getPaddingTop(),root.getPaddingRight(),overlap);});
    }
    /**
     * Voice results are ignored in locked, private or incognito states. If needed, the dialog is
     * reopened, and the first recognizer result is placed in the box, which starts a typed search
     * through the watcher.
     */
    void voice(Intent data){
        if(activity.motionPaused||activity.lockShowing||activity.externalLocked()||activity.tabs.isEmpty()||activity.privateWorldActive||activity.tab().incognito)return;
        if(dialog==null||!dialog.isShowing())activity.showSettingsSearch();
        if(input==null)return;
        ArrayList<String> matches=data==null?null:data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if(matches!=null&&!matches.isEmpty())input.setText(matches.get(0));
    }
}
