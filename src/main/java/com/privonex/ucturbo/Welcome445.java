/*
 * Builds and shows the first-run welcome sheet, where the user picks a theme, a search engine and
 * whether home shortcuts are on. The starting values come from the "theme", "engine" and "homeCtx"
 * keys on a.sp. They live in one-element arrays so the row click lambdas can change them. Each
 * pick also rewrites the chip text on its row. Skip only dismisses the dialog. Start dismisses it,
 * writes all three picks back, calls Home450.onboard, and rebuilds the activity through NightFade
 * only when the theme changed.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

final class Welcome445 {
 static final boolean ENABLED = true;
 static final String TITLE = "Welcome to Rabex Browser";
 static final String LINE = "Fast, private browsing with no ads. Pick a few things — you can change them anytime in Settings.";
 static final String L_THEME = "Theme", L_ENGINE = "Search engine", L_HOME = "Home shortcuts";
 static final String START = "Start browsing", SKIP = "Skip", ON = "On", OFF = "Off";
 private Welcome445() {}
 /**
  * Appends two spaces and a chevron to a value, so "Dark" becomes "Dark  ›".
  */
 static String chip(String v) { return v + "  ›"; }

 static void show(final MainActivity a) {
  // A default of 2 is the "System" entry in THEMES.
  final int[] theme = {a.sp.getInt("theme", 2)};
  final String[] engine = {a.sp.getString("engine", "google")};
  final boolean[] homeCtx = {a.sp.getBoolean("homeCtx", true)};
  final String[] THEMES = {"Light", "Dark", "System"};
  final String[] ENGINES = {"Google", "Bing", "DuckDuckGo"};
  final String[] keys = {"google", "bing", "ddg"};
  // Clamps an out-of-range stored theme to "System", so THEMES[theme[0]] below cannot go out of
  // bounds; a stored 5 becomes 2.
  if (theme[0] < 0 || theme[0] > 2) theme[0] = 2;
  LinearLayout col = new LinearLayout(a);
  col.setOrientation(LinearLayout.VERTICAL);
  col.setPadding(a.dp(6), a.dp(6), a.dp(6), 0);
  TextView h = a.tv(UiText.t(TITLE), 20, a.cText());
  h.setTypeface(Typeface.DEFAULT_BOLD);
  col.addView(h);
  TextView line = a.tv(UiText.t(LINE), 14, a.cSub());
  line.setPadding(0, a.dp(6), 0, a.dp(14));
  line.setLineSpacing(0, 1.15f);
  col.addView(line);
  // Single-slot holders that row() fills with each row's chip, so the pick listeners can change
  // its text later.
  final TextView[] tTheme = new TextView[1], tEng = new TextView[1], tHome = new TextView[1];
  // An unknown engine key gives indexOf -1, which is raised to 0 so the first engine is shown. The
  // stored key itself stays unchanged until the user picks.
  int engineIdx = Math.max(0, Arrays.asList(keys).indexOf(engine[0]));
  // The picker's index w is stored directly as the theme value, because THEMES is ordered to match
  // it.
  col.addView(row(a, L_THEME, UiText.t(THEMES[theme[0]]), tTheme, v -> a.ab().setItems(UiText.t(THEMES), (d, w) -> { theme[0] = w; tTheme[0].setText(chip(UiText.t(THEMES[w]))); }).show()));
  // keys and ENGINES are parallel arrays; the stored value is the key, while the chip shows the
  // display name.
  col.addView(row(a, L_ENGINE, ENGINES[engineIdx], tEng, v -> a.ab().setItems(UiText.t(ENGINES), (d, w) -> { engine[0] = keys[w]; tEng[0].setText(chip(ENGINES[w])); }).show()));
  // Home shortcuts toggle on each row tap instead of opening a picker.
  col.addView(row(a, L_HOME, UiText.t(homeCtx[0] ? ON : OFF), tHome, v -> { homeCtx[0] = !homeCtx[0]; tHome[0].setText(chip(UiText.t(homeCtx[0] ? ON : OFF))); }));
  // Button row — visually primary Start action.
  LinearLayout row = new LinearLayout(a);
  row.setOrientation(LinearLayout.HORIZONTAL);
  row.setGravity(Gravity.CENTER_VERTICAL);
  row.setPadding(0, a.dp(16), 0, 0);
  TextView skip = a.tv(UiText.t(SKIP), 15, a.cSub());
  skip.setGravity(Gravity.CENTER);
  skip.setMinHeight(a.dp(48));
  skip.setPadding(a.dp(18), 0, a.dp(18), 0);
  TextView start = a.tv(UiText.t(START), 15, Color.WHITE);
  start.setGravity(Gravity.CENTER);
  start.setMinHeight(a.dp(48));
  start.setTypeface(Typeface.DEFAULT_BOLD);
  GradientDrawable primary = new GradientDrawable();
  primary.setCornerRadius(a.dp(24));
  primary.setColor(0xFF2F7BFF);
  start.setBackground(primary);
  row.addView(skip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  // A zero width with weight 1 makes Start fill whatever width Skip leaves.
  row.addView(start, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
  col.addView(row);
  // The dialog exists only after the content is built; the button listeners are attached
  // afterwards because they capture dg.
  final Dialog dg = a.bsheet(col);
  // Skip writes nothing, so the stored values stay as they were.
  skip.setOnClickListener(v -> { try { dg.dismiss(); } catch (Throwable ignored) {} });
  start.setOnClickListener(v -> {
   try { dg.dismiss(); } catch (Throwable ignored) {}
   // The old theme is read before the write so a change can be detected.
   int beforeTheme = a.sp.getInt("theme", 2);
   a.sp.edit().putInt("theme", theme[0]).putString("engine", engine[0]).putBoolean("homeCtx", homeCtx[0]).apply();
   Home450.onboard(a, homeCtx[0]);
   // Moving from 2 to 1 runs persistTabs and then NightFade.recreate; keeping the same theme runs
   // neither.
   if (beforeTheme != theme[0]) { a.persistTabs(); NightFade.recreate(a); }
  });
  // Runs the beta auto-check once the welcome sheet is done.
  Fix453r5.welcome(a, dg, () -> { if (a.betaAutoCheck != null) a.betaAutoCheck.afterWelcome(); });
 }

 /**
  * Builds one tappable settings row with the label on the left and a rounded chip on the right.
  * The label's weight pushes the chip to the end. The chip stays on one line, is capped at 170dp,
  * and ends in an ellipsis when its text is too long. The chip is written into chip[0] for the
  * caller's listener, and pick fires on a tap anywhere in the row.
  */
 static View row(final MainActivity a, String label, String value, TextView[] chip, View.OnClickListener pick) {
  LinearLayout r = new LinearLayout(a);
  r.setOrientation(LinearLayout.HORIZONTAL);
  r.setGravity(Gravity.CENTER_VERTICAL);
  r.setMinimumHeight(a.dp(54));
  r.addView(a.tv(UiText.t(label), 15, a.cText()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
  TextView obj = a.tv(chip(value), 14, a.cText());
  obj.setSingleLine(true);
  obj.setEllipsize(TextUtils.TruncateAt.END);
  obj.setMaxWidth(a.dp(170));
  obj.setPadding(a.dp(14), a.dp(7), a.dp(12), a.dp(7));
  GradientDrawable b = new GradientDrawable();
  b.setCornerRadius(a.dp(18));
  // The chip tint is a translucent white on dark backgrounds and a translucent black otherwise.
  b.setColor(a.dark() ? 0x22FFFFFF : 0x14000000);
  obj.setBackground(b);
  r.addView(obj);
  chip[0] = obj;
  r.setOnClickListener(pick);
  r.setBackgroundResource(android.R.drawable.list_selector_background);
  return r;
 }
}
