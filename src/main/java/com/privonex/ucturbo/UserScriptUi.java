/*
 * Builds the local userscript management page and its dialogs. open reloads scripts through the
 * runtime, then show lists one row per script; each row opens a menu to edit, toggle or remove.
 * Every write goes through change, which hands the action to the runtime and redraws the page only
 * when the save succeeded. Every entry point and async callback rechecks allowed, so nothing is
 * shown or changed once the activity is closing or paused, or is in a locked, private-world or
 * incognito state.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

/** User scripts are code from other origins; the feature owns and discloses its risk. */
final class UserScriptUi {
  final MainActivity activity;
  final UserScriptRuntime runtime;
  Dialog page;

  UserScriptUi(MainActivity activity) {
    this.activity = activity;
    this.runtime = activity.userScripts();
  }

  /**
   * True only while the activity is alive, none of its paused, lock or private-world flags are
   * set, and the current tab is not incognito. With no tabs the incognito test is skipped, so
   * tab() is never called on an empty list.
   */
  boolean allowed() {
    return !activity.isDestroyed() && !activity.isFinishing() && !activity.motionPaused
        && !activity.lockShowing && !activity.privateWorldActive
        && (activity.tabs.isEmpty() || !activity.tab().incognito);
  }

  void open() {
    if (!allowed()) return;
    // Rechecked inside the callback because state can change while the reload runs.
    runtime.reload(() -> { if (allowed()) show(); });
  }

  void show() {
    if (!allowed()) return;
    // Dismisses any earlier page, so a redraw after a save replaces it instead of stacking a
    // second dialog.
    if (page != null) page.dismiss();
    LinearLayout root = activity.mbody();
    root.addView(activity.tv("Local scripts run with the website's page access. They can read page content and send it away. Only enable code you trust. Private tabs and app pages never run scripts. Disabling stops future injection; reload the page to stop code already running.", 12f, activity.cSub()));
    if (runtime.loadFailed()) root.addView(activity.tv("Saved scripts could not be read. Execution is disabled. Existing records have not been reset or replaced.", 12f, activity.cSub()));
    // Each row subtitle is On or Off followed by the script's domain.
    for (UserScriptStore.Script s : runtime.snapshot()) {
      root.addView(Core6ReadableRows.row(activity, s.name, UiText.t(s.enabled ? "On \u00b7 " : "Off \u00b7 ") + s.domain,
          () -> menu(s)));
    }
    root.addView(Core6ReadableRows.row(activity, "Add local script", "Disabled until you enable it",
        () -> edit(null)));
    page = activity.mpage("Local userscripts", root);
    page.show();
  }

  void menu(UserScriptStore.Script s) {
    if (!allowed()) return;
    // Item indexes follow the array: 0 edits, 1 toggles and 2 removes.
    activity.ab().setTitle(s.name).setItems(UiText.t(new String[]{"Edit", s.enabled ? "Disable" : "Enable", "Remove"}), (d, w) -> {
      if (!allowed()) return;
      if (w == 0) {
        edit(s);
      } else if (w == 1) {
        // Disabling happens at once, but enabling first asks for confirmation that names the
        // domain scope.
        if (s.enabled) {
          setEnabled(s, false);
        } else {
          activity.ab().setTitle(UiText.t("Enable this local script?"))
          .setMessage(UiText.t("On ") + s.domain + UiText.t(s.subdomains ? " and its subdomains" : " only") + UiText.t(", this code can read page contents, change the page and make network requests. It is not sandboxed. Enable only if you trust it. Reload the page after enabling."))
          .setPositiveButton(UiText.t("Enable"), (d1, w1) -> setEnabled(s, true))
          .setNegativeButton(UiText.t("Cancel"), null).show();
        }
      } else {
        activity.ab().setTitle(UiText.t("Remove local script?"))
        .setMessage(UiText.t("Only this saved script is removed. Reload open pages to stop already-running code."))
        .setPositiveButton(UiText.t("Remove"), (d1, w1) -> change(() -> runtime.store.remove(s.id)))
        .setNegativeButton(UiText.t("Cancel"), null).show();
      }
    }).show();
  }

  void setEnabled(UserScriptStore.Script script, boolean enabled) {
    if (!allowed()) return;
    change(() -> runtime.store.setEnabled(script, enabled));
  }

  void change(UserScriptRuntime.Change action) {
    if (!allowed()) return;
    // The callback gets whether the store write was saved. On failure a toast is shown and the
    // page is not redrawn.
    runtime.change(action, saved -> {
      if (!allowed()) return;
      if (saved) show();
      else RabexToast.show(activity, "Script was not saved. Check local storage or existing records.", 1);
    });
  }

  /**
   * Caps input at limit characters and turns off autofill and personalized keyboard learning.
   */
  EditText field(String hint, String text, int limit) {
    EditText field = new EditText(activity);
    field.setHint(UiText.t(hint));
    field.setText(text);
    field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
    Priv450.noAutofill(field);
    field.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    return field;
  }

  void edit(UserScriptStore.Script existing) {
    if (!allowed()) return;
    LinearLayout layout = activity.mbody();
    EditText name = field("Name", existing == null ? "" : existing.name, 100);
    EditText domain = field("Domain, for example example.com", existing == null ? "" : existing.domain, 253);
    EditText source = field("JavaScript", existing == null ? "" : existing.source, 65536);
    source.setMinLines(6);
    source.setMaxLines(12);
    source.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    CheckBox subdomains = new CheckBox(activity);
    subdomains.setText(UiText.t("Include subdomains"));
    // New scripts start with subdomains unchecked.
    subdomains.setChecked(existing != null && existing.subdomains);
    layout.addView(name); layout.addView(domain); layout.addView(subdomains); layout.addView(source);
    layout.addView(activity.tv("New scripts and source/domain changes are saved disabled. Enable separately after reviewing them.", 12f, activity.cSub()));
    AlertDialog dialog = activity.ab().setTitle(UiText.t(existing == null ? "Add local script" : "Edit local script")).setView(layout)
        .setPositiveButton(UiText.t("Save"), null).setNegativeButton(UiText.t("Cancel"), null).create();
    dialog.show();
    // The Save listener is set after show, replacing the default handler, so the dialog stays open
    // when the draft is rejected.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      if (!allowed()) { dialog.dismiss(); return; }
      try {
        // Edits keep the existing id and enabled flag, while new scripts get a random UUID and
        // start disabled. An invalid draft throws IllegalArgumentException, which is caught below.
        UserScriptStore.Script draft = new UserScriptStore.Script(
            existing == null ? UUID.randomUUID().toString() : existing.id,
            name.getText().toString().trim(), domain.getText().toString().trim(),
            source.getText().toString(), subdomains.isChecked(), existing != null && existing.enabled);
        // Dismissed only after the draft is built, so a rejected draft leaves the form open with
        // its text.
        dialog.dismiss();
        change(() -> runtime.store.put(draft));
      } catch (IllegalArgumentException e) {
        MainActivity.shortToast437(activity, "Check the name, domain and script", "Use a name, exact domain without a URL or wildcard, and nonempty JavaScript within the size limit.");
      }
    });
  }
}
