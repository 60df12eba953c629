/*
 * Drives the "What's New" page and the step-by-step guidance behind it. fingerprint hashes the
 * built-in changelog seed together with every manifest change into a hex string. unseen compares
 * that string with the one stored under "whatsNewSeenContent". open lists the built-in releases,
 * then lists the manifest's visible changes newest first, and stores the fingerprint once the page
 * is shown. A tap on a change starts guide, which walks a label path from path(). Each Next opens
 * the matching screen and calls highlight, which searches the top window's views for the next
 * label.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class WhatsNewPage {
 /**
  * Activity whose preferences, dialogs and screens every method here works through.
  */
 final MainActivity a;

 WhatsNewPage(MainActivity activity) {
  a = activity;
 }

 /**
  * Returns 64 lowercase hex characters from SHA-256, or "" if anything throws. The seed is hashed
  * first, then each change's fields joined with "|" and ended by a newline. Editing any field
  * therefore yields a new value. With no state, only the seed is hashed.
  */
 String fingerprint() {
  UpdateExperienceState ready = a.experience().state;
  try {
   MessageDigest digest = MessageDigest.getInstance("SHA-256");
   digest.update(Changelog443.seed().getBytes("UTF-8"));
   if (ready != null)
    for (ReleaseManifest.Change change : ready.manifest.since(0, ready.installed))
     digest.update((change.version + "|" + change.id + "|" + change.title +
      "|" + change.description + "|" + change.screen + "|" + change.target + "\n").getBytes("UTF-8"));
   StringBuilder out = new StringBuilder();
   // Masking with 0xff turns a signed byte into 0–255, so -1 prints as "ff" and not a negative
   // number.
   for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
   return out.toString();
  } catch (Exception ignored) {
   return "";
  }
 }

 /**
  * An empty fingerprint never counts as unseen. Otherwise any mismatch counts, including the first
  * run, when the stored default "" differs from a real hash.
  */
 boolean unseen() {
  String content = fingerprint();
  return !content.isEmpty() && !content.equals(a.sp.getString("whatsNewSeenContent", ""));
 }

 void open() {
  a.experience().stop(false);
  LinearLayout body = a.mbody();
  final Dialog d = a.mpage("What's New", body);
  boolean hi = Changelog443.hi();
  // The built-in releases come first, and hi selects which set of lines each release gives.
  for (Changelog443.Release release : Changelog443.RELEASES) {
   body.addView(a.msec(UiText.t("Version ") + release.name));
   for (String line : release.lines(hi)) {
    TextView row = a.tv("•  " + line, 14, a.cText());
    row.setPadding(0, a.dp(3), 0, a.dp(3));
    body.addView(row);
   }
  }
  UpdateExperienceState ready = a.experience().state;
  if (ready != null) {
   List<ReleaseManifest.Change> later = new ArrayList<>();
   for (ReleaseManifest.Change change : ready.manifest.since(0, ready.installed))
    if (!Changelog443.hidden(path(change), false) &&
     !DevChanges445.hide(change.id, false)) later.add(change);
   // Sorts newest version first. Collections.sort is stable, so changes within one version keep
   // their manifest order.
   Collections.sort(later, (one, two) -> Integer.compare(two.version, one.version));
   if (!later.isEmpty()) {
    TextView heading = a.tv(Changelog443.earlierTitle(hi), 16, a.cText());
    heading.setTypeface(Typeface.DEFAULT_BOLD);
    heading.setPadding(0, a.dp(18), 0, a.dp(2));
    body.addView(heading);
    body.addView(a.tv(Changelog443.earlierHint(hi), 13, a.cSub()));
    // -1 makes sure the first change always emits a header. Because the list is sorted, versions
    // 12, 12, 9 produce exactly two headers, 12 and 9.
    int shown = -1;
    for (ReleaseManifest.Change change : later) {
     if (shown != change.version) {
      shown = change.version;
      body.addView(a.msec(UiText.t("Version ") + Changelog443.versionLabel(shown)));
     }
     // A tap closes this page and starts guidance at step 0.
     body.addView(a.mrow(change.title, change.kindLabel, () -> {
      d.dismiss(); guide(change, 0);
     }));
    }
   }
  }
  d.show();
  // The fingerprint is stored after the page is shown, so unseen stays false until the seed or the
  // manifest changes.
  a.badges().seen(a.verCode());
  a.sp.edit().putString("whatsNewSeenContent", fingerprint()).apply();
 }

 /**
  * Maps a change to a label path. The first entry names the surface to open, and the later entries
  * are labels to find and highlight. Known targets come first, then a few screen names. Last comes
  * a fallback that depends on whether the current tab has a wv. Every path here has at least two
  * entries.
  */
 String[] path(ReleaseManifest.Change change) {
  switch (change.target) {
   case "live-network-access": return new String[]{"Settings", "Download Manager"};
   case "download-network": return new String[]{"Settings", "Download Manager"};
   case "settings-menu-surface": return new String[]{"Settings", "General"};
   case "my-tools-icons": return new String[]{"My Tools", "QR Code Generator"};
   case "home-icons": return new String[]{"Browser Home", "Saved Speed Dial tiles"};
   case "main-menu-theme": return new String[]{"Main menu", "Rabex Player"};
   case "full-report-theme": return new String[]{"Settings", "Advanced", "Diagnostics"};
   case "speed-safety": return new String[]{"My Tools", "Network Speed Test"};
   case "whats-new-list": return new String[]{"Settings", "What's New"};
   case "settings-controls": return new String[]{"Settings", "General", "Browser preferences", "Night starts / Night ends"};
   case "legal-pages": return new String[]{"Settings", "About", "Terms of Use / Privacy Policy"};
   case "alert-theme": return new String[]{"Settings", "Advanced", "Diagnostics"};
   case "domain-overrides":
   case "resource-rules":
   // The three ad-blocking targets share the first two steps and differ only in the final entry.
   case "ad-shield": return new String[]{"Settings", "Ad Block & Tracking Protection",
    change.target.equals("domain-overrides") ? "Domain allowlist / blocklist" :
    change.target.equals("resource-rules") ? "URL / resource rules" : "Rabex Browser Ad Shield"};
   case "pdf-visual":
   case "pdf-viewer":
   case "document-shares": return new String[]{"Settings", "General", "Browser preferences", "PDF studio"};
   case "original-art-restore": return new String[]{"Settings", "About"};
   case "private-profile": return new String[]{"Settings", "Privacy & Security", "Private session status"};
   case "password-tools": return new String[]{"Settings", "Passwords"};
   case "guardian-state": return new String[]{"Settings", "Privacy tools", "Security Guardian"};
   case "webapp-guard": return new String[]{"Settings", "Home, tabs and toolbar", "Web apps"};
  }
  if (change.screen.equals("downloads")) return new String[]{"Settings", "Download Manager"};
  if (change.screen.equals("videos")) return new String[]{"Settings", "Rabex Player"};
  if (change.screen.equals("settings")) return new String[]{"Settings", "Ad Block & Tracking Protection"};
  if (change.screen.equals("tabs")) return new String[]{"Settings", "Tabs"};
  if (change.screen.equals("search")) return new String[]{"Browser Home", "Search"};
  return a.tab().wv != null ? new String[]{"Browser", "Desktop site"} : new String[]{"Browser", "Rabex Player"};
 }

 /**
  * Shows step index, counted from 0, of a change's path as a dialog. It refuses with a toast while
  * lockShowing or motionPaused is set or the current tab is incognito.
  */
 void guide(ReleaseManifest.Change change, int index) {
  if (a.lockShowing || a.motionPaused || a.tab().incognito) {
   RabexToast.show(a, "Open update guidance outside private browsing",
    android.widget.Toast.LENGTH_SHORT);
   return;
  }
  String[] path = path(change);
  LinearLayout body = a.mbody();
  final Dialog d = PlainPopupCard.viewer(a, a.ab(), change.title, body)
   .setNegativeButton(UiText.t("Stop"), null).create();
  // For a four-entry path, index 0 reads "Step 1 of 4".
  body.addView(a.msec(UiText.t("Step ") + (index + 1) + " of " + path.length));
  body.addView(a.tv(String.join(" > ", path), 13, a.cSub()));
  TextView desc = a.tv(path[index], 17, a.cText());
  desc.setTypeface(Typeface.DEFAULT_BOLD);
  desc.setPadding(0, a.dp(16), 0, a.dp(12));
  body.addView(desc);
  // The first step shows the change's own description, the last step a closing note, and middle
  // steps explain what Next does.
  body.addView(a.tv(index == 0 ? change.description : index == path.length - 1
   ? "Use the highlighted entry yourself. Guidance never changes settings, imports files or starts a download."
   : "Next opens this screen and highlights the entry for the following step.", 14, a.cSub()));
  if (index == 0 && path[0].equals("Browser Home"))
   body.addView(a.tv("Next opens a new normal Home tab and keeps your current tab.", 12, a.cSub()));
  TextView next = a.pbtn(index == path.length - 1 ? "Show entry" : "Next");
  next.setPadding(a.dp(12), a.dp(14), a.dp(12), a.dp(14));
  body.addView(next);
  next.setOnClickListener(v -> {
   d.dismiss();
   // Step 0 opens the surface named by path[0]. Later steps open a screen only for known labels
   // under Settings. Any other label opens nothing and relies on the highlight alone.
   if (index == 0) {
    if (path[0].equals("Settings")) a.showSettings();
    else if (path[0].equals("My Tools")) a.showTools();
    else if (path[0].equals("Main menu")) a.showMenu();
    else if (path[0].equals("Browser")) {
     if (a.tab().wv != null) a.showPageMenu(); else a.showMenu();
    } else if (path[0].equals("Browser Home")) {
     // Iterates a copy, so dismissing does not walk pageStack itself.
     for (Dialog open : new ArrayList<>(a.pageStack)) open.dismiss();
     a.newTab(false);
     a.goHome();
    }
   } else {
    if (path[0].equals("Settings")) {
     if (path[index].equals("About")) a.showAbout();
     else if (path[index].equals("Advanced")) a.showGroup("Advanced");
     else if (path[index].equals("General")) a.rabexGeneral();
     else if (path[index].equals("Privacy & Security")) a.showPrivacy();
     else if (path[index].equals("Privacy tools")) a.showGroup("Privacy tools");
     else if (path[index].equals("Home, tabs and toolbar")) a.showGroup("Home, tabs and toolbar");
     else if (path[index].equals("Browser preferences")) a.showGeneral();
     else if (path[index].equals("Ad Block & Tracking Protection")) a.showAdSettings();
     else if (path[index].equals("Rabex Player")) a.showVideos();
     else if (path[index].equals("Download Manager")) a.showHub(0);
    }
   }
   // Highlights the next label, or the current one again on the last step. For Settings > General
   // > Browser preferences, step 0 opens Settings, highlights "General", then shows step 2 of 3.
   int next2 = index + 1;
   highlight(next2 < path.length ? path[next2] : path[index]);
   // The next step is shown only while the activity is alive and not locked or paused, so the
   // chain stops on its own.
   if (next2 < path.length && !a.isFinishing() && !a.isDestroyed() && !a.lockShowing && !a.motionPaused)
    guide(change, next2);
  });
  // The dialog is registered before it is shown.
  a.regPage(d);
  d.show();
 }

 /**
  * Looks in the menu dialog if it is showing, else in the newest page dialog, else in the activity
  * window.
  */
 void highlight(final String label) {
  Window window;
  if (a.menuDlg != null && a.menuDlg.isShowing()) window = a.menuDlg.getWindow();
  else window = a.pageStack.isEmpty() ? a.getWindow() :
   a.pageStack.get(a.pageStack.size() - 1).getWindow();
  final View root = window.getDecorView();
  // The two home labels use the fields a.homeSearch and a.dial directly. When the field is null,
  // the code falls through to the text search.
  if (label.equals("Saved Speed Dial tiles") || label.equals("Search")) {
      View guide = label.equals("Search") ? a.homeSearch : a.dial;
      if (guide != null) {
          guide.setBackground(a.round(a.dark() ? 0xFF234568 : 0xFFDDEEFF, 12));
          guide.requestRectangleOnScreen(new Rect(0, 0, guide.getWidth(), guide.getHeight()), true);
          guide.announceForAccessibility("Update guidance: " + label);
          return;
      }
  }
  // Posting defers the search until after the current pass, so views from the screen just opened
  // can be found. If no match is found, a toast names the label instead.
  root.post(() -> {
   View view = find(root, label);
   if (view != null) {
    // The parent is tinted so the whole row stands out, not just its text.
    if (view.getParent() instanceof View) view = (View) view.getParent();
    view.setBackground(a.round(a.dark() ? 0xFF234568 : 0xFFDDEEFF, 12));
    view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
    view.announceForAccessibility("Update guidance: " + label);
   } else RabexToast.show(a, UiText.t("Look for ") + label, android.widget.Toast.LENGTH_LONG);
  });
 }

 /**
  * Searches depth first in child order and returns the first TextView whose whole text matches a
  * part, ignoring case. "Terms of Use / Privacy Policy" therefore matches either title, and
  * "Search" does not match "Search engine".
  */
 View find(View view, String label) {
  if (view instanceof TextView) {
   String text = ((TextView) view).getText().toString();
   // A label may list alternatives separated by " / ".
   for (String part : label.split(" / "))
    if (text.equalsIgnoreCase(part)) return view;
  }
  if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
   View found = find(((ViewGroup) view).getChildAt(i), label);
   if (found != null) return found;
  }
  return null;
 }
}
