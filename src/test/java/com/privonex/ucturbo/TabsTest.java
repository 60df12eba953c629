/*
 * Drives MainActivity under Robolectric through the tab switcher, the tab manager, Undo and
 * Recently closed, Home cards, restarts and crash recovery, private tabs, workspaces, the toolbar
 * editor and a lost page process, asserting on the tab list and the views shown. Helpers look for
 * a view by its text or description in the newest shown dialog first and then in the activity
 * window. They tap its nearest clickable ancestor and idle the main looper after each step, so
 * posted work lands before the next assertion. freshProcess resets static state before and after
 * every test, and restart calls it too, so a relaunch behaves like a new process. exit and
 * crashAndRestart wait for the shared writer to drain, so saved tabs are on disk when the next
 * launch reads them.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Tabs, sessions and crash restore, driven from MainActivity's start as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /** Lets the main thread run what is due within the next half second. */
    static void idle() { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); }

    /** Process-wide state starts over, as in a new process (and is left clean for other tests). */
    @Before @After public void clean() { freshProcess(); }

    /**
     * Clears static fields that would otherwise outlive a launch in the same JVM. Without this, a
     * second launch would reuse the first launch's recovery flags and its shared Fix440f instance.
     */
    static void freshProcess() {
        SessionRecovery.processStarted = false;
        SessionRecovery.assessed = false;
        Fix440fApp.checked = false;
        Fix440fApp.on = false;
        ReflectionHelpers.setStaticField(Fix440f.class, "shared", null);
        // The last width and height in dp go back to -1, which no real layout size equals.
        ReflectionHelpers.setStaticField(SplitWindow443.class, "lastWdp", -1);
        ReflectionHelpers.setStaticField(SplitWindow443.class, "lastHdp", -1);
    }

    /**
     * Starts MainActivity as a returning user (the intro already seen) who chose reduced motion:
     * the card stack's springs step by real elapsed time, which the test clock does not share.
     */
    static ActivityController<MainActivity> launch() {
        // The flags are written before the activity is built, so setup lands on the browser and
        // not on an intro or welcome screen. commit, unlike apply, writes synchronously, so the
        // values are in place before onCreate reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", Context.MODE_PRIVATE).edit()
                .putBoolean("onboarded", true).putBoolean("welcomed", true).putBoolean("reduceAnim", true)
                .putBoolean(IntroOnce440.KEY, true).commit();
        // setup runs create, start, postCreate, resume and visible in order.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Three seconds of looper time let delayed work posted during startup run before the test
        // acts, such as a pending recovery dialog or the prewarmed WebView the renderer test
        // expects.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return c;
    }

    /**
     * urls must hold at least one entry, or urls[0] throws. The first address loads in the tab
     * that is open at launch, and each further address adds one tab with openInNewTab(url, false).
     */
    static MainActivity withTabs(String... urls) {
        MainActivity a = launch().get();
        a.openUrl(urls[0]);
        for (int i = 1; i < urls.length; i++) a.openInNewTab(urls[i], false);
        idle();
        return a;
    }

    /** The open tabs by host ("home" for Home), private ones marked *, pinned ones ^. */
    static String tabs(MainActivity a) {
        // A tab with an empty url reads as "home", and the * mark comes before ^. For example, a
        // pinned c.example, a normal a.example and a private p.example give "c.example^ a.example
        // p.example*". Separators go only between entries, so no tabs gives "".
        StringBuilder s = new StringBuilder();
        for (MainActivity.Tab t : a.tabs)
            s.append(s.length() > 0 ? " " : "").append(t.url.isEmpty() ? "home" : a.hostOf(t.url))
                    .append(t.incognito ? "*" : "").append(t.pinned ? "^" : "");
        return s.toString();
    }

    /** The view with this text or description in the newest open window holding one. */
    static View seek(MainActivity a, String label) {
        // Dialogs are walked newest first, skipping any no longer showing, so a label present both
        // in a sheet and in the switcher behind it resolves to the sheet. It returns null when
        // nothing matches, which the tests use to assert that a view is absent.
        List<Dialog> open = ShadowDialog.getShownDialogs();
        for (int i = open.size() - 1; i >= 0; i--) {
            if (!open.get(i).isShowing()) continue;
            View v = StartTest.find(open.get(i).getWindow().getDecorView(), label);
            if (v != null) return v;
        }
        return StartTest.find(a.getWindow().getDecorView(), label);
    }

    /** Taps what shows this label (its nearest tappable parent). */
    static void tap(MainActivity a, String label) { tap(seek(a, label), label); }

    static void tap(View v, String label) {
        // A label usually sits on a text view inside a clickable row. The loop walks up until it
        // finds a clickable view; if none is clickable, it stops at the topmost view and clicks
        // that.
        assertNotNull("nothing shows " + label, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Picks an item of the newest list dialog. */
    static void pick(String label) {
        // Acts only on the newest AlertDialog. contentEquals compares styled items by their text,
        // and a miss fails with every item listed.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = Shadows.shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++)
            if (label.contentEquals(items[i])) { Shadows.shadowOf(d).clickOnItem(i); idle(); return; }
        fail("no " + label + " in " + java.util.Arrays.toString(items));
    }

    static void button(int which) {
        // which is one of AlertDialog's BUTTON_ constants, and it applies to the newest
        // AlertDialog only.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Types into the field with this hint in the newest window holding one. */
    static void type(MainActivity a, String hint, String text) {
        // Unlike seek, this looks only in shown dialogs and never in the activity window, so a
        // field that exists only in the main window fails the test.
        List<Dialog> open = ShadowDialog.getShownDialogs();
        for (int i = open.size() - 1; i >= 0; i--) {
            EditText e = open.get(i).isShowing() ? field(open.get(i).getWindow().getDecorView(), hint) : null;
            if (e != null) { e.setText(text); idle(); return; }
        }
        fail("no field " + hint);
    }

    static EditText field(View root, String hint) {
        // Searches depth first in child order. With a null hint it returns the first EditText
        // found, which is how single-field name prompts are filled.
        if (root instanceof EditText && (hint == null || hint.contentEquals(((EditText) root).getHint()))) return (EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText e = field(((ViewGroup) root).getChildAt(i), hint);
                if (e != null) return e;
            }
        return null;
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single event whose down time and event time are both now, with no modifier keys;
        // callers send down, move and up separately.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A finger drags the view sideways by dx and lifts. */
    static void swipe(View v, float dx) { swipe(v, dx, SystemClock.uptimeMillis()); }

    /** The same drag with event times from t on, e.g. a phone that has been up for days. */
    static void swipe(View v, float dx, long t) {
        // One gesture: down at (10,10), five moves 10 ms apart each adding a fifth of dx, and up
        // at 10+dx after 60 ms. For dx 600 the x values run 130, 250, 370, 490, 610, so the drag
        // covers 600 px in 60 ms.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + dx * i / 5, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
        idle();
    }

    /** The page of tab i finishes loading under this title, as the WebView reports it. */
    static void loaded(MainActivity a, int i, String title) {
        MainActivity.Tab t = a.tabs.get(i);
        // Calls the clients registered on the WebView directly, title first and then page
        // finished, as a real load reports them; t.url stands as the finished address.
        Shadows.shadowOf(t.wv).getWebChromeClient().onReceivedTitle(t.wv, title);
        Shadows.shadowOf(t.wv).getWebViewClient().onPageFinished(t.wv, t.url);
    }

    /** The window goes to the background, Android reports the app crashed, and a new process starts it. */
    static ActivityController<MainActivity> crashAndRestart(ActivityController<MainActivity> c) {
        MainActivity a = c.get();
        // Only pause and stop run, with no destroy and no finish, as when a killed process never
        // gets its teardown callbacks.
        c.pause().stop();
        // Waits up to 5000 for queued writes; a false return means the tab state would not yet be
        // on disk.
        assertTrue(Fix440f.sharedOrNull().drain(5000));
        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        // A crash record for this package is added to the exit history, stamped with the start
        // time the app saved under p08Start, so the next launch can match the crash to the session
        // that was running.
        Shadows.shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(a.getPackageName()).setReason(ApplicationExitInfo.REASON_CRASH)
                .setTimestamp(a.sp.getLong("p08Start", 0)).build());
        idle();
        return restart();
    }

    /** The user leaves the app (its window finishes): a clean exit, the tabs written out. */
    static void exit(ActivityController<MainActivity> c) {
        // finish runs before the lifecycle steps, so isFinishing is already true when pause, stop
        // and destroy run, telling a deliberate exit apart from going to the background.
        c.get().finish();
        c.pause().stop().destroy();
        assertTrue(Fix440f.sharedOrNull().drain(5000));
    }

    /** A new process starts the app. */
    static ActivityController<MainActivity> restart() {
        // Statics are reset before the new launch; otherwise the relaunch would keep the previous
        // launch's flags.
        freshProcess();
        return launch();
    }

    // 1. Tab switcher

    @Test public void switcherSwitchesByTapClosesBySwipeOrXAndPinnedTabRefusesSwipe() {
        MainActivity a = withTabs("https://a.example/", "https://b.example/", "https://c.example/");
        tap(a, "Tabs");
        tap(a, "Tab: a.example");
        // Tapping a card makes that tab current and puts its WebView in the page area as the first
        // child.
        assertEquals(0, a.cur);
        assertSame(a.tab().wv, a.pageArea.getChildAt(0));

        tap(a, "Tabs");
        // A 600 px swipe on a card closes that tab.
        swipe(seek(a, "Tab: b.example"), 600);
        assertEquals("a.example c.example", tabs(a));
        // Pinning moves c.example ahead of the unpinned tabs.
        tap(StartTest.find(seek(a, "Tab: c.example"), "Pin tab"), "Pin tab");
        assertEquals("c.example^ a.example", tabs(a));
        // A pinned card's description gains "pinned," and a swipe leaves it open, with a hint
        // shown instead.
        swipe(seek(a, "Tab: pinned, c.example"), 600);
        assertEquals("c.example^ a.example", tabs(a));
        assertNotNull(seek(a, "Pinned tab \u00b7 unpin to close"));
        // Closing the current tab by its X leaves the pinned tab, which becomes current and is
        // shown in the page area.
        tap(StartTest.find(seek(a, "Active tab: a.example"), "Close tab"), "Close tab");
        assertEquals("c.example^", tabs(a));
        assertSame(a.tab().wv, a.pageArea.getChildAt(0));
    }

    @Test public void quickShortFlickClosesATabAfterDaysOfUptime() {
        MainActivity a = withTabs("https://a.example/", "https://b.example/");
        tap(a, "Tabs");
        View card = seek(a, "Tab: a.example");
        // 1L << 30 ms is about 12.4 days of uptime, and the flick covers only a quarter of the
        // card's width. This checks that large event times still let a short, fast drag close the
        // tab.
        swipe(card, card.getWidth() * 0.25f, 1L << 30);
        assertEquals("b.example", tabs(a));
    }

    // 2. Tab manager

    @Test public void tabManagerSearchesGroupsSortsAndActsOnSelectedTabs() {
        MainActivity a = withTabs("https://a.example/", "https://b.example/x", "https://b.example/y", "https://c.example/");
        // Titles go by index: a.example Delta, b.example/x Bravo, b.example/y Alpha, c.example
        // Charlie.
        String[] titles = {"Delta", "Bravo", "Alpha", "Charlie"};
        for (int i = 0; i < 4; i++) loaded(a, i, titles[i]);
        tap(a, "Tabs");
        tap(a, "Manage tabs");
        // The search matches the two b.example tabs under the "Ungrouped" header, and Delta's
        // a.example drops out of the list.
        type(a, "Search title or address", "b.example");
        assertNotNull(seek(a, "\u25be Ungrouped \u00b7 2"));
        assertNull(seek(a, "Select Delta"));
        type(a, "Search title or address", "");
        tap(a, "Group: Manual \u25be");
        pick("Domain");
        assertNotNull(seek(a, "\u25be b.example \u00b7 2"));
        tap(a, "Group: Domain \u25be");
        pick("Last-active day");
        // Grouping by day puts all four tabs under one header, formatted d MMM yyyy from tab 3's
        // last-active time.
        assertNotNull(seek(a, "\u25be " + new java.text.SimpleDateFormat("d MMM yyyy").format(new java.util.Date(a.tabs.get(3).lastActive)) + " \u00b7 4"));
        tap(a, "Group: Last-active day \u25be");
        pick("Manual");
        tap(a, "Sort: Tab order \u25be");
        pick("Title");
        // The Select box's grandparent is the row. Sorting by title must place Alpha's row before
        // Delta's.
        View alpha = (View) seek(a, "Select Alpha").getParent().getParent();
        ViewGroup rows = (ViewGroup) alpha.getParent();
        assertTrue(rows.indexOfChild(alpha) < rows.indexOfChild((View) seek(a, "Select Delta").getParent().getParent()));

        // Several selected: new group, pin, move, save as workspace, close.
        tap(a, "Select Delta");
        tap(a, "Select Alpha");
        tap(a, "Actions");
        pick("Add to group\u2026 / new group");
        pick("New group");
        field(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), null).setText("Reading");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Reading", a.tabs.get(0).group);
        assertEquals("Reading", a.tabs.get(2).group);
        assertNotNull(seek(a, "\u25be Reading \u00b7 2"));
        tap(a, "Actions");
        pick("Move before\u2026 / move to end");
        pick("Move to end");
        // Move to end keeps the selected tabs in their relative order: a, b/x, b/y, c becomes b/x,
        // c, a, b/y.
        assertEquals("b.example c.example a.example b.example", tabs(a));
        tap(a, "Actions");
        pick("Save selected as workspace");
        // Confirming with an empty name is refused with the 40-character message.
        button(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(seek(a, "Enter a name up to 40 characters"));
        tap(a, "Actions");
        pick("Save selected as workspace");
        field(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), null).setText("Two");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, SessionStore.find(a.sp, "Two").optJSONArray("tabs").length());
        tap(a, "Actions");
        pick("Pin");
        // Pinning moves a.example and b.example/y ahead of the unpinned tabs, still in their
        // relative order.
        assertEquals("a.example^ b.example^ b.example c.example", tabs(a));
        tap(a, "Actions");
        pick("Close selected\u2026");
        // With both selected tabs pinned, Close selected leaves the list unchanged.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("a.example^ b.example^ b.example c.example", tabs(a));
        // Delta and Alpha are ticked again, unpinned and then closed, leaving only the unpinned
        // pair.
        tap(a, "Select Delta");
        tap(a, "Select Alpha");
        tap(a, "Actions");
        pick("Unpin");
        tap(a, "Actions");
        pick("Close selected\u2026");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("b.example c.example", tabs(a));

        // Drag Charlie's handle onto Bravo's card: Charlie moves before it.
        assertTrue(seek(a, "Drag Charlie to reorder").performLongClick());
        View bravo = (View) seek(a, "Select Bravo").getParent().getParent();
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP})
            bravo.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(a.tabs.get(1)).build());
        idle();
        assertEquals("c.example b.example", tabs(a));
    }

    // 3. Close with Undo, reopen recently closed

    @Test public void closedTabComesBackByUndoAndFromRecentlyClosed() {
        MainActivity a = withTabs("https://a.example/", "https://b.example/");
        tap(a, "Tabs");
        tap(StartTest.find(seek(a, "Tab: a.example"), "Close tab"), "Close tab");
        assertEquals("b.example", tabs(a));
        // Undo puts a.example back after b.example, not at its old first place.
        tap(a, "Undo");
        assertEquals("b.example a.example", tabs(a));
        // The open switcher shows it at once, and Recently closed no longer lists it.
        assertNotNull(seek(a, "Tab: a.example"));
        assertEquals(0, a.arr("closedTabs").length());

        tap(a, "Done");
        a.openInNewTab("https://c.example/", false);
        tap(a, "Tabs");
        tap(StartTest.find(seek(a, "Tab: a.example"), "Close tab"), "Close tab");
        tap(a, "More");
        pick("Recently closed");
        // A query matching nothing shows "No matching tabs".
        type(a, "Search closed tabs", "nothing");
        assertNotNull(seek(a, "No matching tabs"));
        type(a, "Search closed tabs", "a.ex");
        tap(a, "a.example");
        // A reopened tab is appended and made current (index 2), and Recently closed empties.
        assertEquals("b.example c.example a.example", tabs(a));
        assertEquals(2, a.cur);
        assertEquals(0, a.arr("closedTabs").length());
        // The switcher still open behind shows the reopened tab at once, as the current card.
        View deck = a.tabMotionDialog.getWindow().getDecorView();
        assertNotNull(StartTest.find(deck, "3 tabs"));
        assertNotNull(StartTest.find(deck, "Active tab: a.example"));

        tap(StartTest.find(seek(a, "Tab: b.example"), "Close tab"), "Close tab");
        tap(StartTest.find(seek(a, "Tab: c.example"), "Close tab"), "Close tab");
        tap(a, "More");
        pick("Recently closed");
        // Reopen all appends b.example then c.example after a.example, and the last one reopened
        // becomes the current card.
        tap(a, "Reopen all");
        assertEquals("a.example b.example c.example", tabs(a));
        assertNotNull(StartTest.find(deck, "3 tabs"));
        assertNotNull(StartTest.find(deck, "Active tab: c.example"));
    }

    // 4. Home as its own card

    @Test public void homeOpensInItsOwnCardKeepingThePageAndBackReturnsToIt() {
        MainActivity a = withTabs("https://a.example/");
        WebView page = a.tab().wv;
        // Home adds an empty tab shown by a view tagged "Home", while tab 0 keeps the same
        // WebView.
        tap(a, "Home");
        assertEquals("a.example home", tabs(a));
        assertEquals(1, a.cur);
        assertEquals("Home", a.pageArea.getChildAt(0).getTag());
        assertSame(page, a.tabs.get(0).wv);
        // Back from the Home card closes it and shows the kept page again.
        a.onBackPressed();
        idle();
        assertEquals("a.example", tabs(a));
        assertSame(page, a.pageArea.getChildAt(0));

        a.goHome(); // Home from the settings and guide pages takes the same way
        assertEquals("a.example home", tabs(a));
        assertSame(page, a.tabs.get(0).wv);
        tap(a, "Tabs");
        tap(a, "Tab: a.example");
        // With a.example current, Home returns to the existing empty card at index 1 instead of
        // adding a third tab.
        tap(a, "Home"); // the empty Home card is used again
        assertEquals("a.example home", tabs(a));
        assertEquals(1, a.cur);
    }

    // 5. Tabs after a restart and after a crash

    @Test public void tabsComeBackAfterRestartAndRestoreAllAfterCrash() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        a.openUrl("https://a.example/");
        a.openInNewTab("https://b.example/", false);
        a.openInNewTab("https://c.example/", false);
        tap(a, "Tabs");
        tap(a, "Tab: b.example");
        // A clean exit with b.example current: the restart restores all three tabs with index 1
        // current and asks nothing.
        exit(c);
        c = restart();
        a = c.get();
        assertEquals("a.example b.example c.example", tabs(a));
        assertEquals(1, a.cur);
        assertNull(seek(a, "Restore previous session?"));
        byte[] file = java.nio.file.Files.readAllBytes(new File(a.getFilesDir(), "tab-state-440.json").toPath());
        // The saved tab file must begin with this prefix; this only checks the first bytes and
        // does not parse them.
        assertTrue(new String(file, "UTF-8").startsWith("RABEXTABS1 "));

        // After a crash the new launch starts with only Home and offers to restore, and Restore
        // all brings back the three tabs with b.example current.
        c = crashAndRestart(c);
        a = c.get();
        assertEquals("home", tabs(a));
        assertNotNull(seek(a, "Restore previous session?"));
        tap(a, "Restore all");
        assertEquals("a.example b.example c.example", tabs(a));
        assertEquals(1, a.cur);
    }

    @Test public void crashRecoveryChoosesTabsOrDiscardsThem() {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        a.openUrl("https://a.example/");
        a.openInNewTab("https://b.example/", false);
        a.openInNewTab("https://c.example/", false);
        c = crashAndRestart(c);
        a = c.get();
        tap(a, "Choose tabs");
        // The chooser opens with every tab ticked, so clicking all three unticks them, and
        // confirming an empty choice shows a message.
        for (int i = 0; i < 3; i++) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        button(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(seek(a, "Select at least one tab"));
        // Unticking b.example restores a.example and c.example, with index 1 current.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // the chooser opens again, all ticked
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("a.example c.example", tabs(a));
        assertEquals(1, a.cur);

        c = crashAndRestart(c);
        a = c.get();
        // Discard asks for confirmation; afterwards only Home is open and the stored tabs hold no
        // example address.
        tap(a, "Discard session");
        tap(a, "Discard");
        assertEquals("home", tabs(a));
        assertFalse(Fix440fApp.tabsRead(a).contains("example"));
    }

    // 6. Incognito

    @Test public void privateTabsStayOutOfSessionAndHistoryComeBackAfterRecreateAndKeepNoSiteSettings() {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        a.openUrl("https://a.example/");
        loaded(a, 0, "A");
        tap(a, "Tabs");
        tap(a, "New private tab");
        // The address is typed into the private tab and submitted with the Go action, as the
        // keyboard would do.
        a.urlEdit.setText("secret.example");
        a.urlEdit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        loaded(a, 1, "Secret");
        assertEquals("a.example secret.example*", tabs(a));
        // The private tab appears neither in the stored tabs nor in the recovery snapshot, and
        // history holds only the normal page.
        assertFalse(Fix440fApp.tabsRead(a).contains("secret"));
        byte[] snapshot = a.sessionRecovery.readBytes();
        assertTrue(snapshot != null && !new String(snapshot).contains("secret"));
        assertEquals(1, a.arr("history").length());

        tap(a, "Menu");
        tap(a, "This page");
        tap(a, "Desktop site");
        // The desktop setting reads as true for the private host, yet the stored "sites" JSON
        // never names that host.
        assertTrue(a.siteBool("secret.example", "desktop", false));
        assertFalse(a.sp.getString("sites", "{}").contains("secret.example"));

        // Recreate builds a new activity object; the private tab and current index 1 must survive
        // it.
        NightFade.recreate(a);
        idle();
        MainActivity b = c.get();
        assertTrue(a != b);
        assertEquals("a.example secret.example*", tabs(b));
        assertEquals(1, b.cur);
    }

    // 7. Workspaces

    /** Names a workspace in the open name sheet and saves it. */
    static void name(MainActivity a, String name) {
        // The name sheet's field is found by its hint, and Save submits it.
        type(a, "Name, e.g. Study", name);
        tap(a, "Save");
    }

    @Test public void workspacesSaveTheTabsAddThemAndSwitchBack() {
        MainActivity a = withTabs("https://a.example/", "https://b.example/");
        tap(a, "Tabs");
        tap(a, "More");
        pick("Workspaces");
        tap(a, "Save current tabs as workspace");
        // A name of only spaces is refused with the 1-40 message and nothing is saved.
        name(a, "  ");
        assertNotNull(seek(a, "Enter a name (1-40 characters)"));
        name(a, "Study");
        assertNotNull(seek(a, "2 tabs"));
        assertEquals(1, SessionStore.list(a.sp).size());

        tap(a, "Back");
        tap(a, "Done");
        // Closing tab 0 and adding c.example leaves b, c. Adding the workspace appends its a, b,
        // and switching replaces all tabs with the workspace's and marks it active.
        a.closeTab(0);
        a.openInNewTab("https://c.example/", false);
        tap(a, "Tabs");
        tap(a, "More");
        pick("Workspaces");
        tap(a, "Study");
        tap(a, "Add tabs to current session");
        assertEquals("b.example c.example a.example b.example", tabs(a));
        tap(a, "Study");
        tap(a, "Switch to this workspace");
        tap(a, "Switch now");
        assertEquals("a.example b.example", tabs(a));
        assertEquals("Study", SessionStore.active(a.sp));
    }

    @Test public void workspaceIsRenamedDuplicatedArchivedExportedRestoredAndDeleted() {
        MainActivity a = withTabs("https://a.example/", "https://b.example/");
        tap(a, "Tabs");
        tap(a, "More");
        pick("Workspaces");
        tap(a, "Save current tabs as workspace");
        name(a, "Study");
        tap(a, "Study");
        tap(a, "Rename");
        // Rename must move the workspace under the new name and leave nothing under the old one.
        name(a, "Reading");
        assertNotNull(SessionStore.find(a.sp, "Reading"));
        assertNull(SessionStore.find(a.sp, "Study"));

        tap(a, "Reading");
        tap(a, "Details / duplicate / archive / export");
        pick("Duplicate");
        field(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), null).setText("Copy");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, SessionStore.list(a.sp).size());
        tap(a, "Copy");
        tap(a, "Details / duplicate / archive / export");
        pick("Archive / unarchive");
        assertTrue(SessionStore.find(a.sp, "Copy").optBoolean("archived"));
        // The card label shows the archived state, the tab count and the update time.
        assertNotNull(seek(a, "ARCHIVED | 2 tabs \u00b7 Updated just now"));

        tap(a, "Copy");
        tap(a, "Details / duplicate / archive / export");
        pick("Export text (share chooser)");
        // Export starts a chooser whose EXTRA_INTENT holds the share intent; its text lists each
        // address with its pinned state.
        Intent share = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("a.example/ | pinned false"));

        tap(a, "Copy");
        tap(a, "Details / duplicate / archive / export");
        pick("Selected normal URL restore");
        // Only the second listed tab, b.example, is added after the open tabs, following two
        // confirmations.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        button(AlertDialog.BUTTON_POSITIVE);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("a.example b.example b.example", tabs(a));

        tap(a, "Copy");
        // The first Delete opens a confirmation and the second confirms it.
        tap(a, "Delete");
        tap(a, "Delete");
        assertNull(SessionStore.find(a.sp, "Copy"));
        assertEquals(1, SessionStore.list(a.sp).size());
    }

    // 8. Toolbar

    static String bar(MainActivity a) {
        StringBuilder s = new StringBuilder();
        // Joins the toolbar buttons' descriptions in order, comma separated, with no trailing
        // comma.
        for (int i = 0; i < a.rabexNav.getChildCount(); i++)
            s.append(i > 0 ? "," : "").append(a.rabexNav.getChildAt(i).getContentDescription());
        return s.toString();
    }

    @Test public void toolbarEditorHidesShowsAndReordersAndTheBarFollows() {
        MainActivity a = launch().get();
        assertEquals("Tabs,Home,My Tools,Menu", bar(a));
        // A long press on the first toolbar button opens the editor.
        a.rabexNav.getChildAt(0).performLongClick();
        idle();
        tap(a, "Forward toolbar visibility");
        // Showing Forward also brings Back into the bar, so both must appear.
        assertEquals("Back,Tabs,Home,Forward,My Tools,Menu", bar(a));
        tap(a, "Home toolbar visibility");
        assertEquals("Back,Tabs,Forward,My Tools,Menu", bar(a));

        // Drag the Tabs row by its grip below the Forward row.
        ViewGroup list = (ViewGroup) seek(a, "Drag Tabs to reorder").getParent().getParent();
        View from = list.getChildAt(1), to = list.getChildAt(3);
        float x = list.getWidth() - 10;
        touch(list, MotionEvent.ACTION_DOWN, x, from.getTop() + from.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_MOVE, x, to.getTop() + to.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, x, to.getTop() + to.getHeight() / 2f);
        idle();
        assertEquals("Back,Forward,Tabs,My Tools,Menu", bar(a));
        // The stored order lists lowercase ids and keeps the hidden Home; Back, My Tools and Menu
        // do not appear in it.
        assertEquals("home,forward,tabs,reload,share", a.sp.getString(ToolbarEditor.ORDER_KEY, ""));
        tap(a, "Reset to default");
        assertEquals("Tabs,Home,My Tools,Menu", bar(a));
    }

    // 9. Renderer crash, split screen

    @Test public void lostPageProcessRebuildsTheTabAndSplitScreenRelaysSpeedDial() {
        // Five speed-dial entries are stored before launch so the dial has enough tiles for the
        // width check.
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", Context.MODE_PRIVATE).edit().putString("dial",
                "[{\"url\":\"https://1.example/\"},{\"url\":\"https://2.example/\"},{\"url\":\"https://3.example/\"},"
                        + "{\"url\":\"https://4.example/\"},{\"url\":\"https://5.example/\"}]").commit();
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        RenderProcessGoneDetail crashed = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        WebView spare = a.prewarmedWeb;
        assertNotNull(spare);
        // A crash in the prewarmed spare WebView only drops the spare.
        Shadows.shadowOf(spare).getWebViewClient().onRenderProcessGone(spare, crashed);
        assertNull(a.prewarmedWeb);

        a.openUrl("https://a.example/");
        WebView dead = a.tab().wv;
        // For a tab's WebView the crash is reported as handled (true). The tab then gets a new
        // WebView, which is shown and reloads the tab's address.
        assertTrue(Shadows.shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, crashed));
        idle();
        assertTrue(a.tab().wv != dead);
        assertSame(a.tab().wv, a.pageArea.getChildAt(0));
        assertEquals("https://a.example/", Shadows.shadowOf(a.tab().wv).getLastLoadedUrl());

        tap(a, "Tabs");
        tap(a, "New tab");
        // At the default width the first dial row holds 4 children; at 720 dp it holds 6.
        assertEquals(4, ((ViewGroup) a.dial.getChildAt(0)).getChildCount());
        RuntimeEnvironment.setQualifiers("w720dp");
        c.configurationChange();
        idle();
        assertEquals(6, ((ViewGroup) a.dial.getChildAt(0)).getChildCount());
    }

    // Rules the jobs rest on

    @Test public void closingTheLastTabLeavesHomeAndUndoPutsThePageBackInItsPlace() {
        MainActivity a = withTabs("https://a.example/");
        // Closing the only tab leaves a Home card, and Undo brings back a.example with its page
        // shown.
        a.closeTab(0);
        idle();
        assertEquals("home", tabs(a));
        tap(a, "Undo");
        assertEquals("a.example", tabs(a));
        assertSame(a.tab().wv, a.pageArea.getChildAt(0));
    }

    @Test public void closingOtherTabsFromACardsMenuKeepsOneUndoOverTheSwitcher() {
        MainActivity a = withTabs("https://a.example/", "https://b.example/", "https://c.example/");
        tap(a, "Tabs");
        View card = seek(a, "Tab: b.example");
        // Down, then half a second of idle, then up: enough for a long press, which opens the
        // card's menu.
        touch(card, MotionEvent.ACTION_DOWN, 10, 10);
        idle();
        touch(card, MotionEvent.ACTION_UP, 10, 10);
        pick("Close other tabs");
        assertEquals("b.example", tabs(a));
        assertNotNull(seek(a, "2 tabs closed"));
        // One Undo restores both closed tabs, appended after b.example in their old order.
        tap(a, "Undo");
        assertEquals("b.example c.example a.example", tabs(a));
    }

    @Test public void damagedTabFileFallsBackToItsCheckedCopy() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        a.openUrl("https://a.example/");
        a.openInNewTab("https://b.example/", false);
        exit(c);
        try (RandomAccessFile f = new RandomAccessFile(new File(a.getFilesDir(), "tab-state-440.json"), "rw")) {
            // One byte 4 from the end of the saved file is overwritten, and the restart must still
            // restore both tabs from the other copy.
            f.seek(f.length() - 4);
            f.write('#');
        }
        assertEquals("a.example b.example", tabs(restart().get()));
    }

    @Test public void dismissedRecoveryCardKeepsTheSessionInWorkspaces() {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        a.openUrl("https://a.example/");
        a.openInNewTab("https://b.example/", false);
        a = crashAndRestart(c).get();
        // Cancelling the recovery dialog leaves only Home but keeps the session as a "Recovered"
        // workspace of 2 tabs and clears the pending flag.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals("home", tabs(a));
        List<org.json.JSONObject> kept = SessionStore.list(a.sp);
        assertTrue(kept.get(0).optString("name").startsWith("Recovered "));
        assertEquals(2, kept.get(0).optJSONArray("tabs").length());
        assertFalse(a.sp.getBoolean("p08Pending", true));
    }

    @Test public void privateTabsCannotBeMovedAmongNormalOnes() {
        MainActivity a = withTabs("https://a.example/", "https://b.example/");
        a.newTab(true);
        a.openUrl("https://p.example/");
        tap(a, "Tabs");
        tap(a, "Manage tabs");
        assertNotNull(seek(a, "\u25be Private tabs \u00b7 1"));
        assertTrue(seek(a, "Drag p.example to reorder").performLongClick());
        View normal = (View) seek(a, "Select a.example").getParent().getParent();
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP})
            normal.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(a.tabs.get(2)).build());
        idle();
        assertEquals("a.example b.example p.example*", tabs(a));
        assertNotNull(seek(a, "Private and normal tabs cannot be moved into each other"));
    }

    @Test public void incognitoRulesShortWindowSameSiteAndFirstValueKept() throws Exception {
        // The check holds for a second value from 5 000 to 15 000 inclusive: 15 001 and 4 999 both
        // fail.
        assertTrue(Incog451.fresh(5_000, 15_000));
        assertFalse(Incog451.fresh(5_000, 15_001));
        assertFalse(Incog451.fresh(5_000, 4_999));
        assertTrue(Incog449.fromTab(true, false, false, "www.Example.com", "m.example.com"));
        assertFalse(Incog449.fromTab(true, false, false, "example.com", "example.org"));
        assertFalse(Incog449.fromTab(true, false, true, "example.com", "example.com"));
        org.json.JSONObject root = new org.json.JSONObject("{\"x.com\":{\"desktop\":false}}");
        try {
            for (boolean v : new boolean[]{true, false, true}) {
                // While private, touch runs before each change, and persistable keeps the first
                // value seen (false), so the true, false, true writes never show.
                Incog448.touch(true, root, "x.com", "desktop");
                root.getJSONObject("x.com").put("desktop", v);
            }
            // A host first set while private is left out of the persisted JSON altogether.
            Incog448.touch(true, root, "new.com", "autoDark");
            root.put("new.com", new org.json.JSONObject().put("autoDark", true));
            assertEquals("{\"x.com\":{\"desktop\":false}}", Incog448.persistable(root));
            // A non-private touch drops the saved first value, so the current true is persisted.
            Incog448.touch(false, root, "x.com", "desktop");
            assertEquals("{\"x.com\":{\"desktop\":true}}", Incog448.persistable(root));
        } finally {
            // before and hostNew are static, so they are emptied even when an assertion fails,
            // keeping other tests independent.
            Incog448.before.clear();
            Incog448.hostNew.clear();
        }
    }
}
