/*
 * Checks the shell's rules by driving the real classes under Robolectric: intro replay, the
 * welcome sheet, theme import checks, the night schedule, settings search history, help guides,
 * Hindi messages and What's New guidance. Most tests start the activity through StartTest.start()
 * and seed or read the preferences from IntroTest.prefs(), so each assertion depends on the keys
 * written just before it.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.IntroTest.idle;
import static com.privonex.ucturbo.IntroTest.pill;
import static com.privonex.ucturbo.IntroTest.prefs;
import static com.privonex.ucturbo.IntroTest.tap;
import static com.privonex.ucturbo.IntroTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the intro, welcome, themes, language, search and What's New rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {
    @Test public void introReplaysOnlyForExistingUsersWhoHaveNotSeenIt() {
        Map<String, Object> v = new HashMap<>();
        // Traced through the map: empty gives false, an 'introVc' entry alone is still false,
        // adding 'welcomed' true makes it due, and the intro's own KEY set true ends it. Per the
        // messages, the second flag is still-starting and the third is privacy-ready, and either
        // one the wrong way blocks it.
        assertFalse("fresh install", IntroOnce440.due(v, false, true, true));
        v.put("introVc", 0);
        assertFalse(IntroOnce440.due(v, false, true, true));
        v.put("welcomed", true);
        assertTrue(IntroOnce440.due(v, false, true, true));
        assertFalse("still starting", IntroOnce440.due(v, true, true, true));
        assertFalse("privacy not ready", IntroOnce440.due(v, false, false, true));
        v.put(IntroOnce440.KEY, true);
        assertFalse("seen", IntroOnce440.due(v, false, true, true));
    }

    @Test public void welcomeSkipSavesNothingAndEarlierUsersAreNotAsked() {
        MainActivity a = StartTest.start();
        // With 'welcomed' removed but a 'history' entry present, welcomeIfFresh must set
        // 'welcomed' and show nothing. Comparing the shown-dialog count before and after catches
        // any dialog.
        prefs().edit().remove("welcomed").putString("history", "[]").commit();
        int before = ShadowDialog.getShownDialogs().size();
        a.t15().welcomeIfFresh();
        assertTrue(prefs().getBoolean("welcomed", false));
        assertEquals(before, ShadowDialog.getShownDialogs().size());

        a.t15().welcome();
        tap(top(), "Search engine");
        // Picks the second engine. The Skip below must then discard it, so neither 'engine' nor
        // 'theme' is written.
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The chooser is the latest dialog, so the welcome sheet holding Skip is the one shown
        // just before it.
        tap(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2).getWindow().getDecorView(), "Skip");
        assertFalse(prefs().contains("engine"));
        assertFalse(prefs().contains("theme"));
    }

    @Test public void themeFileTooBigOrOfWrongTypeChangesNothing() throws Exception {
        MainActivity a = StartTest.start();
        // Grows the file past 70,000 characters with valid keys, so only its size can cause the
        // rejection pill.
        StringBuilder big = new StringBuilder("{\"rabexTheme\": 1, \"theme\": 1, \"pad\": \"");
        while (big.length() < 70000) big.append("xxxxxxxxxx");
        File f = ThemeTest.write(a, "big.json", big.append("\"}").toString());
        ThemeStudio.applyImport(a, Uri.fromFile(f));
        idle();
        assertEquals("This is not a Rabex Browser theme file", pill(a));
        // This file is small, but 'theme' is a string. The import must write neither it nor the
        // 'tsCorner' beside it.
        f = ThemeTest.write(a, "typed.json", "{\"rabexTheme\": 1, \"tsCorner\": 0, \"theme\": \"dark\"}");
        ThemeStudio.applyImport(a, Uri.fromFile(f));
        idle();
        assertFalse(prefs().contains("theme"));
        assertFalse(prefs().contains("tsCorner"));
    }

    @Test public void darkScheduleCoversTheNightHoursAcrossMidnight() {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Minutes since midnight, shifted 90 either way and wrapped at 1440. At 00:30, now is 30,
        // from is 1380 and to is 120, so the window crosses midnight.
        int before = (now + 1440 - 90) % 1440, after = (now + 90) % 1440;
        android.content.SharedPreferences sp = prefs();
        sp.edit().putInt("nightFrom", before).putInt("nightTo", after).commit();
        assertTrue(ThemeStudio.schedDark(sp));
        // Swapping the ends makes the window the daytime span that leaves out now.
        sp.edit().putInt("nightFrom", after).putInt("nightTo", before).commit();
        assertFalse(ThemeStudio.schedDark(sp));
        sp.edit().putInt("nightTo", after).commit();
        assertFalse("equal ends: no night", ThemeStudio.schedDark(sp));

        // Theme 0 with 'tsSched' on and the window around now must make a freshly started activity
        // dark.
        sp.edit().putInt("theme", 0).putBoolean("tsSched", true).putInt("nightFrom", before).putInt("nightTo", after).commit();
        assertTrue(StartTest.start().dark());
    }

    @Test public void searchHistoryKeepsOnlySettingNamesAndNothingFromIncognito() {
        MainActivity a = StartTest.start();
        SettingsHome home = a.settingsHome();
        assertEquals(com.privonex.ucturbo.history.Status.REJECTED_NOT_ALLOWED, home.searches.submit("my bank pin 4321").status);
        for (String s : new String[]{"theme", "Wallpaper ", "Search_engine"}) home.searches.submit(s);
        // Submissions are normalized and the newest comes first, so 'Search_engine' sits at index
        // 0 as 'search engine'.
        assertEquals("search engine", home.searches.chips().get(0).canonicalName);
        assertEquals(3, home.searches.chips().size());

        a.newTab(true);
        // With an incognito tab current, submissions are refused as private and the chips read
        // empty. The stored 'names' never gain the word.
        assertEquals(com.privonex.ucturbo.history.Status.REJECTED_PRIVATE, home.searches.submit("cookies").status);
        assertTrue(home.searches.chips().isEmpty());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("settings_search_r4", Context.MODE_PRIVATE)
                .getString("names", "").contains("cookies"));
    }

    @Test public void guidesAnswerQuestionsButNotSettingNames() {
        // Question wording, in English or romanized Hindi, counts as help intent. A bare setting
        // name does not.
        assertTrue(KnowledgeHelp.helpIntent(KnowledgeHelp.norm("How do I change the wallpaper?")));
        assertTrue(KnowledgeHelp.helpIntent(KnowledgeHelp.norm("theme kaise badle")));
        assertFalse(KnowledgeHelp.helpIntent(KnowledgeHelp.norm("Wallpaper")));
        // resolve lists guides best first. A definition question never pulls in the 'ai' entry,
        // and an unrelated question gets none.
        assertEquals("wallpaper", KnowledgeHelp.resolve("how to change wallpaper").get(0).id);
        assertEquals("language", KnowledgeHelp.resolve("भाषा कैसे बदलें").get(0).id);
        assertTrue(KnowledgeHelp.resolve("what is a wallpaper").stream().noneMatch(e -> e.id.equals("ai")));
        assertTrue(KnowledgeHelp.resolve("how to fly").isEmpty());
    }

    @Test public void hindiMessagesKeepTheirValues() {
        // The file name and number carry into the Hindi text. A message with no translation, or
        // the 'en' locale, comes back unchanged.
        assertEquals("report.pdf के लिए पासवर्ड चाहिए", UiText.text("hi", "report.pdf needs a password"));
        assertEquals("big.pdf 25 MB से बड़ी है", UiText.text("hi", "big.pdf is larger than 25 MB"));
        assertEquals("No such line", UiText.text("hi", "No such line"));
        assertEquals("report.pdf needs a password", UiText.text("en", "report.pdf needs a password"));
    }

    @Test public void whatsNewGuideWaitsForANormalTab() {
        MainActivity a = StartTest.start();
        // The current tab is private, so guiding for the manifest's second change may only show
        // the pill, with no dialog.
        a.newTab(true);
        ReleaseManifest.Change night = a.experience().state.manifest.changes.get(1);
        new WhatsNewPage(a).guide(night, 0);
        idle();
        assertEquals("Open update guidance outside private browsing", pill(a));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
