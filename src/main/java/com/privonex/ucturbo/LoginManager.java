package com.privonex.ucturbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class LoginManager {
    static final String BRIDGE = "RabexLoginV1";
    static final int EXPORT = 7797, IMPORT = 7799;
    final MainActivity activity;
    final LoginVault vault;
    final LoginAuth auth;
    final Map<WebView, String> bound = new WeakHashMap<>();
    final Map<String, String> selected = new HashMap<>();
    final Set<WebView> autoFilled = Collections.newSetFromMap(new WeakHashMap<>());
    Dialog prompt;
    Dialog page;
    long pickToken;
    boolean imported;
    volatile int session;
    long lastPrompt;
    volatile boolean writing;
    String copied;
    Runnable clearTask;
    final LoginPick<Uri> pick = new LoginPick<>();

    LoginManager(MainActivity activity) {
        this.activity = activity;
        vault = new LoginVault(activity);
        auth = new LoginAuth(activity, vault);
    }

    boolean supported() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
    }

    boolean eligible(MainActivity.Tab tab, WebView wv, String origin, long epoch) {
        return !activity.isInMultiWindowMode() && !activity.isDestroyed()
                && !activity.isFinishing() && !activity.motionPaused && !activity.lockShowing
                && activity.sp.getBoolean("loginManagerEnabled", false) && !tab.incognito && !tab.localDocument
                && tab == activity.tab() && tab.wv == wv && tab.permissionEpoch == epoch
                && !origin.isEmpty() && origin.equals(LoginOrigin.https(wv.getUrl()))
                && origin.equals(LoginOrigin.https(tab.url));
    }

    void lock() {
        session++;
        auth.cancelReady();
        vault.lock();
        detach();
        selected.clear();
        autoFilled.clear();
        if (prompt != null) prompt.dismiss();
        prompt = null;
        if (page != null) {
            page.dismiss();
            page = null;
        }
    }

    void background() {
        auth.paused();
        clearSession();
    }

    void stopped() {
        auth.stopped();
        clearSession();
    }

    void left() {
        auth.home();
        clearSession();
    }

    void screenOff() {
        auth.screenOff();
        pick.cancel();
        clearSession();
    }

    void clearSession() {
        session++;
        vault.lock();
        detach();
        selected.clear();
        autoFilled.clear();
        if (prompt != null) prompt.dismiss();
        prompt = null;
        if (page != null) {
            page.dismiss();
            page = null;
        }
    }

    void detach() {
        for (WebView wv : new ArrayList<>(bound.keySet())) {
            if (WebViewLife445.dead(wv)) continue;
            try {
                if (supported()) WebViewCompat.removeWebMessageListener(wv, BRIDGE);
                wv.evaluateJavascript("(function(){if(window.__rabexLoginRearm)document.removeEventListener('click',window.__rabexLoginRearm,true);if(window.__rabexLoginSubmit)document.removeEventListener('submit',window.__rabexLoginSubmit,true);if(window.__rabexLoginStop)window.__rabexLoginStop();if(window.__rabexLoginObserver)window.__rabexLoginObserver.disconnect();delete window.__rabexLoginRearm;delete window.__rabexLoginStop;delete window.__rabexLoginFill;delete window.__rabexLoginReady;})()", null);
            } catch (Exception ignored) {}
        }
        bound.clear();
    }

    void forget(WebView wv) {
        autoFilled.remove(wv);
        if (bound.remove(wv) != null && supported() && WebViewLife445.live(wv)) {
            try { WebViewCompat.removeWebMessageListener(wv, BRIDGE); } catch (Exception ignored) {}
        }
    }

    void started(WebView wv) {
        autoFilled.remove(wv);
        if (bound.remove(wv) != null && supported() && WebViewLife445.live(wv)) {
            try { WebViewCompat.removeWebMessageListener(wv, BRIDGE); } catch (Exception ignored) {}
        }
        if (prompt != null) {
            prompt.dismiss();
            prompt = null;
        }
    }

    void finished(MainActivity.Tab tab, WebView wv) {
        String origin = LoginOrigin.https(wv.getUrl());
        if (!vault.unlocked || origin.isEmpty() || tab.incognito || tab.localDocument
                || !supported() || !activity.sp.getBoolean("loginManagerEnabled", false)) return;
        long epoch = tab.permissionEpoch;
        if (!eligible(tab, wv, origin, epoch)) return;
        if (origin.equals(bound.get(wv))) return;
        try {
            if (bound.containsKey(wv)) WebViewCompat.removeWebMessageListener(wv, BRIDGE);
            WebViewCompat.addWebMessageListener(wv, BRIDGE, Collections.singleton(origin),
                    (view, message, source, mainFrame, reply) -> {
                        if (!vault.unlocked || !mainFrame || !origin.equals(LoginOrigin.https(source.toString()))
                                || !eligible(tab, view, origin, epoch)
                                || message.getType() != WebMessageCompat.TYPE_STRING) return;
                        String raw = message.getData();
                        if (raw == null || raw.length() > 16_384) return;
                        try {
                            JSONObject json = new JSONObject(raw);
                            String action = json.optString("type");
                            if (action.equals("ready")) fill(tab, view, origin, epoch);
                            else if (action.equals("save")) {
                                String user = json.optString("username");
                                String password = json.optString("password");
                                if (user.length() > 2048 || password.isEmpty() || password.length() > 4096
                                        || user.indexOf('\u0000') >= 0 || password.indexOf('\u0000') >= 0) return;
                                candidate(tab, view, origin, epoch, user, password);
                            }
                        } catch (Exception ignored) {}
                    });
            bound.put(wv, origin);
            wv.evaluateJavascript(script(origin, epoch), null);
        } catch (Exception ignored) {}
    }

    String script(String origin, long epoch) {
        return "(function(){if(window!==top||location.origin!==" + JSONObject.quote(origin)
                + "||!window.RabexLoginV1)return;var key='__rabexLoginEpoch';"
                + "if(window.__rabexLoginStop)window.__rabexLoginStop();"
                + "if(window.__rabexLoginRearm)document.removeEventListener('click',window.__rabexLoginRearm,true);"
                + "if(window.__rabexLoginSubmit)document.removeEventListener('submit',window.__rabexLoginSubmit,true);"
                + "if(window.__rabexLoginObserver)window.__rabexLoginObserver.disconnect();"
                + "window[key]=" + epoch + ";var bridge=window.RabexLoginV1,timer=0,readySent=false,fillStarted=false,checks=0,"
                + "until=Date.now()+10000;function visible(e){return e&&!e.disabled&&!e.readOnly&&e.getClientRects().length"
                + "&&getComputedStyle(e).visibility!=='hidden'&&getComputedStyle(e).display!=='none';}"
                + "function attr(e,n){return HTMLFormElement.prototype.getAttribute.call(e,n);}"
                + "function safeAction(f){try{if(new URL(document.baseURI).origin!==location.origin)return false;"
                + "if(new URL(attr(f,'action')||location.href,document.baseURI).origin!==location.origin)return false;"
                + "var buttons=Array.from(f.querySelectorAll('[formaction]'));"
                + "return buttons.every(b=>new URL(Element.prototype.getAttribute.call(b,'formaction')"
                + "||location.href,document.baseURI).origin===location.origin);}catch(e){return false;}}"
                + "function detect(form,save){var scope=form||document,ps=Array.from(scope.querySelectorAll('input[type=password]')).filter(visible),p=null;"
                + "if(save){var news=ps.filter(e=>e.autocomplete==='new-password');if(news.length){if(news.length>2||news.some(e=>e.value!==news[0].value))return null;p=news[0];}"
                + "else if(ps.length===1)p=ps[0];}else{ps=ps.filter(e=>e.autocomplete!=='new-password');if(ps.length===1)p=ps[0];}if(!p)return null;"
                + "var loginForm=form||p.form;if(loginForm){if(!safeAction(loginForm))return null;}var parent=form||p.form||document;"
                + "var users=Array.from(parent.querySelectorAll('input')).filter(e=>visible(e)&&e!==p&&(e.autocomplete==='username'"
                + "||e.type==='email'||e.type==='text'));if(users.length!==1)return null;return {p:p,u:users[0]};}"
                + "window.__rabexLoginStop=function(){if(timer){clearTimeout(timer);timer=0;}if(window.__rabexLoginObserver)window.__rabexLoginObserver.disconnect();};"
                + "window.__rabexLoginReady=function(){if(readySent||window[key]!==" + epoch + "||++checks>32||Date.now()>until){window.__rabexLoginStop();return;}"
                + "if(location.origin!==" + JSONObject.quote(origin) + ")return;var fields=detect(null,false);if(fields&&!fields.p.value){readySent=true;window.__rabexLoginStop();bridge.postMessage(JSON.stringify({type:'ready'}));}};"
                + "window.__rabexLoginFill=function(data){if(fillStarted)return false;if(location.origin!==" + JSONObject.quote(origin)
                + "||window[key]!==" + epoch + ")return false;var fields=detect(null,false);if(!fields||fields.p.value)return false;"
                + "fillStarted=true;window.__rabexLoginStop();var setter=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value').set;"
                + "setter.call(fields.u,data.username);setter.call(fields.p,data.password);"
                + "[fields.u,fields.p].forEach(e=>{if(!e.isConnected)return;e.dispatchEvent(new Event('input',{bubbles:true}));if(!e.isConnected)return;e.dispatchEvent(new Event('change',{bubbles:true}));});return true;};"
                + "window.__rabexLoginSubmit=function(event){if(!event.isTrusted||location.origin!==" + JSONObject.quote(origin)
                + "||window[key]!==" + epoch + ")return;var f=detect(event.target,true);"
                + "if(event.submitter){try{var action=Element.prototype.getAttribute.call(event.submitter,'formaction');if(action!==null&&new URL(action||location.href,document.baseURI).origin!==location.origin)return;}catch(e){return;}}"
                + "if(f&&f.p.value)bridge.postMessage(JSON.stringify({type:'save',username:f.u.value,password:f.p.value}));};document.addEventListener('submit',window.__rabexLoginSubmit,true);"
                + "var obs=new MutationObserver(function(){if(readySent||fillStarted||timer)return;timer=setTimeout(function(){timer=0;if(typeof window.__rabexLoginReady==='function')window.__rabexLoginReady();},300);});"
                + "window.__rabexLoginObserver=obs;window.__rabexLoginRearm=function(e){if(!e.isTrusted||readySent||fillStarted)return;checks=0;until=Date.now()+10000;"
                + "obs.observe(document.documentElement,{childList:true,subtree:true});window.__rabexLoginReady();};document.addEventListener('click',window.__rabexLoginRearm,true);"
                + "obs.observe(document.documentElement,{childList:true,subtree:true});window.__rabexLoginReady();})()";
    }

    void fill(MainActivity.Tab tab, WebView wv, String origin, long epoch) {
        if (!vault.unlocked || !eligible(tab, wv, origin, epoch) || autoFilled.contains(wv)) return;
        try {
            List<JSONObject> matches = matches(origin);
            if (matches.isEmpty()) return;
            String saved = selected.get(origin);
            JSONObject chosen = null;
            for (JSONObject record : matches) if (record.optString("id").equals(saved)) chosen = record;
            if (chosen == null && matches.size() == 1) chosen = matches.get(0);
            if (chosen != null) {
                JSONObject data = new JSONObject()
                        .put("username", chosen.getString("username"))
                        .put("password", chosen.getString("password"));
                if (!eligible(tab, wv, origin, epoch) || !vault.unlocked) return;
                autoFilled.add(wv);
                wv.evaluateJavascript("(function(){if(location.origin!==" + JSONObject.quote(origin)
                        + "||window.__rabexLoginEpoch!==" + epoch
                        + "||typeof window.__rabexLoginFill!=='function')return false;return window.__rabexLoginFill(" + data.toString() + ");})()",
                        result -> {});
            } else if (prompt == null) {
                String[] labels = new String[matches.size()];
                for (int i = 0; i < labels.length; i++) labels[i] = matches.get(i).optString("username");
                PlainPopupCard card = new PlainPopupCard(activity,
                        UiText.t("Choose login for ") + origin, activity.ab());
                for (int i = 0; i < labels.length; i++) {
                    final int index = i;
                    card.action("file", labels[i], null, () -> {
                        if (card.dialog != null) card.dialog.dismiss();
                        if (!eligible(tab, wv, origin, epoch) || !vault.unlocked) return;
                        selected.put(origin, matches.get(index).optString("id"));
                        fill(tab, wv, origin, epoch);
                    });
                }
                AlertDialog d = card.builder.setNegativeButton(UiText.t("Cancel"), null).create();
                card.dialog = d;
                prompt = d;
                d.setOnDismissListener(ignored -> { if (prompt == d) prompt = null; });
                secure(d);
            }
        } catch (Exception ignored) {}
    }

    List<JSONObject> matches(String origin) throws Exception {
        JSONArray all = vault.records();
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject record = all.getJSONObject(i);
            if (origin.equals(record.optString("origin"))) out.add(record);
        }
        return out;
    }

    static final class Candidate {
        String user;
        String password;

        Candidate(String user, String password) {
            this.user = user;
            this.password = password;
        }

        void clear() {
            user = null;
            password = null;
        }
    }

    void candidate(MainActivity.Tab tab, WebView wv, String origin, long epoch, String user, String password) {
        if (!vault.unlocked || prompt != null || SystemClock.uptimeMillis() - lastPrompt < 1500) return;
        lastPrompt = SystemClock.uptimeMillis();
        long deadline = SystemClock.uptimeMillis() + 60_000;
        Candidate save = new Candidate(user, password);
        String id;
        PlainPopupCard card;
        AlertDialog d;
        Runnable expire;
        try {
            if (vault.never(origin)) {
                save.clear();
                return;
            }
            JSONObject same = null;
            for (JSONObject record : matches(origin)) if (user.equals(record.optString("username"))) same = record;
            if (same != null && password.equals(same.optString("password"))) {
                save.clear();
                return;
            }
            id = same == null ? null : same.getString("id");
            card = new PlainPopupCard(activity, id == null ? "Save password?" : "Review password update",
                    activity.ab());
            card.row("link", "Website", origin)
                    .row("file", UiText.t("Username"), user)
                    .row("lock", UiText.t("Password"), password.length() + UiText.t(" characters (hidden)"))
                    .note("Save only if these are credentials you want. Website messages and form submission do not prove a successful login.");
            d = card.builder.setPositiveButton(UiText.t(id == null ? "Save" : "Update"), (dialog, which) -> {
                if (!eligible(tab, wv, origin, epoch) || !vault.unlocked
                        || SystemClock.uptimeMillis() > deadline || save.password == null) return;
                String candidateUser = save.user, candidatePassword = save.password;
                String targetId = id; // null means a new row
                writeAsync(() -> {
                    if (SystemClock.uptimeMillis() > deadline) throw new IllegalStateException();
                    vault.save(origin, candidateUser, candidatePassword, targetId);
                    return targetId == null ? "Password saved on this phone" : "Saved password updated";
                }, null);
            })
                    .setNeutralButton(UiText.t("Never for this site"), (dialog, which) -> {
                        if (!eligible(tab, wv, origin, epoch) || !vault.unlocked) return;
                        writeAsync(() -> {
                            vault.neverSite(origin);
                            return "Save offers disabled for this site";
                        }, null);
                    })
                    .setNegativeButton(UiText.t("Not now"), null)
                    .create();
            card.dialog = d;
            prompt = d;
            expire = () -> { if (prompt == d) d.dismiss(); };
        } catch (Exception ignored) {
            save.clear();
            return;
        }
        try {
            d.setOnDismissListener(done -> {
                save.clear();
                activity.ui.removeCallbacks(expire);
                if (prompt == d) prompt = null;
            });
            secure(d);
            activity.ui.postDelayed(expire, 60_000);
            return;
        } catch (Exception ignored) {}
        save.clear();
    }

    void open() {
        secure(PlainPopupCard.present(activity, activity.ab(), "Rabex Passwords",
                        "Phone-only encrypted passwords. Unlock with your phone fingerprint/PIN. No account or backup yet. Reset is irreversible.")
                .setPositiveButton(UiText.t("Unlock"), (dialog, which) -> auth.open(() -> {
                    MainActivity.Tab tab = activity.tab();
                    if (tab.wv != null) finished(tab, tab.wv);
                    showVault();
                }))
                .setNeutralButton(UiText.t("Reset vault"), (dialog, which) -> resetOffer())
                .setNegativeButton(UiText.t("Close"), null).create());
    }

    void showVault() {
        if (!vault.unlocked) return;
        activity.applySecure();
        try {
            LinearLayout body = activity.mbody();
            Dialog d = activity.mpage("Rabex Passwords", body);
            page = d;
            MainActivity.secureWindow(d.getWindow());
            body.addView(activity.tv("Phone-only early preview. Uninstall, data clear or loss of the device key can lose this vault. No cloud account, backup, passkeys or sync yet. Use disposable logins until device checks pass.", 12, activity.cSub()));
            body.addView(activity.ptog("Save and autofill in Rabex Browser",
                    "After unlock, exact HTTPS sites can fill supported login forms. Websites can read filled passwords.",
                    "loginManagerEnabled", false));
            body.addView(activity.tv("Rabex Browser asks Android to avoid other autofill inside its pages while this is on. Your phone may still offer suggestions. Password screens are protected; ordinary webpages can be screenshotted.", 12, activity.cSub()));
            body.addView(activity.mrow("Chrome CSV import",
                    "Choose the export on this phone. It contains plaintext passwords.", this::pickImport));
            body.addView(activity.mrow("Lock passwords now", null, this::lock));
            body.addView(activity.mrow("Local crash diagnostics",
                    "Review/delete class-only records; nothing sent", this::crashDetails));
            if (!supported()) body.addView(activity.tv("Password saving isn't supported on this phone. Update Android System WebView.", 12, activity.cSub()));
            body.addView(activity.mrow("Add login", "Website URL, username, password and note",
                    () -> editEntry(null)));
            body.addView(activity.mrow("Export CSV",
                    "Plaintext export, fresh phone unlock required", this::pickExport));
            body.addView(activity.mrow("Password health (local)",
                    vault.reusedCount() + UiText.t(" logins reuse a password. No network/breach scan."),
                    () -> note("Duplicate checking compares saved passwords only while this vault is unlocked. It does not check leaked-password databases.")));
            JSONArray all = vault.metadata();
            body.addView(activity.tv(all.length() + UiText.t(" saved logins"), 14, activity.cText()));
            for (int i = 0; i < all.length(); i++) {
                JSONObject record = all.getJSONObject(i);
                body.addView(activity.mrow(record.optString("url", record.optString("origin")),
                        record.optString("username"), () -> editEntry(record.optString("id"))));
            }
            d.setOnDismissListener(done -> {
                activity.pageStack.remove(d);
                if (page == d) page = null;
                MainActivity.Tab tab = activity.tab();
                if (tab.wv != null) finished(tab, tab.wv);
            });
            d.show();
        } catch (Exception ignored) {
            note("Could not read the locked vault. Encrypted data is kept.");
        }
    }

    void editEntry(String id) {
        if (!vault.unlocked) return;
        try {
            JSONObject existing = id == null ? new JSONObject() : vault.get(id);
            LinearLayout f = new LinearLayout(activity);
            f.setOrientation(LinearLayout.VERTICAL);
            f.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
            EditText url = field(f, "Website URL", existing.optString("url", existing.optString("origin")), false);
            EditText user = field(f, "Username", existing.optString("username"), false);
            f.addView(activity.tv("Password", 12, activity.cSub()));
            EditText pass = new EditText(activity);
            pass.setTextColor(activity.cText()); pass.setHintTextColor(activity.cSub());
            pass.setTextSize(14); pass.setSingleLine(true);
            pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pass.setText(existing.optString("password"));
            LinearLayout passRow = new LinearLayout(activity);
            passRow.setOrientation(LinearLayout.HORIZONTAL);
            passRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
            passRow.addView(pass, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView reveal = activity.tv("Show", 14,
                    activity.dark() ? 0xFF8FA8FF : 0xFF3F5BFF);
            reveal.setPadding(activity.dp(8), 0, activity.dp(4), 0);
            passRow.addView(reveal);
            f.addView(passRow, new LinearLayout.LayoutParams(-1,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            boolean[] shown = {false};
            Runnable[] rule = {null};
            Runnable[] mask = {null};
            Runnable hide = () -> {
                shown[0] = false;
                pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                try { pass.setSelection(pass.getText().length()); }
                catch (Throwable ignored) {}
                reveal.setText(UiText.t("Show"));
            };
            mask[0] = hide;
            reveal.setOnClickListener(v -> {
                if (!vault.unlocked) return;
                if (shown[0]) {
                    if (rule[0] != null) {
                        activity.ui.removeCallbacks(rule[0]);
                        rule[0] = null;
                    }
                    hide.run();
                } else auth.reauth(() -> {
                    if (!vault.unlocked || prompt == null || !prompt.isShowing()) return;
                    shown[0] = true;
                    pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    try { pass.setSelection(pass.getText().length()); }
                    catch (Throwable ignored) {}
                    reveal.setText(UiText.t("Hide"));
                    rule[0] = () -> {
                        rule[0] = null;
                        hide.run();
                    };
                    activity.ui.postDelayed(rule[0], 60000);
                });
            });
            EditText note = field(f, "Note", existing.optString("note"), false);
            note.setSingleLine(false); note.setMaxLines(4);
            TextView strength = activity.tv(PasswordTools.strength(pass.getText().toString()) + UiText.t(" - local rules, not breach detection"), 12, activity.cSub());
            f.addView(strength);
            pass.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (shown[0]) mask[0].run();
                    strength.setText(PasswordTools.strength(s.toString()) + UiText.t(" - local rules, not breach detection"));
                }
                @Override public void afterTextChanged(Editable s) {}
            });
            TextView note60 = activity.tv("Show asks for your fingerprint / PIN again. It hides by itself when you leave this screen, after 60 seconds, or when the app goes to background.", 12, activity.cSub());
            note60.setPadding(0, activity.dp(6), 0, activity.dp(2));
            f.addView(note60);
            f.addView(activity.mrow("Generate 20-character password",
                    "Generated on this phone; not saved until Save", () -> {
                        if (!vault.unlocked) return;
                        secure(PlainPopupCard.present(activity, activity.ab(), "Replace password field?",
                                        "Creates a random password locally. It does not update the website password. Save it only after you have changed or created the account on that exact site.")
                                .setPositiveButton(UiText.t("Generate"), (dialog, which) -> {
                                    if (vault.unlocked) pass.setText(PasswordTools.generate());
                                })
                                .setNegativeButton(UiText.t("Keep field"), null).create());
                    }));
            LinearLayout copy = new LinearLayout(activity);
            copy.setOrientation(LinearLayout.VERTICAL);
            copy.setMinimumHeight(activity.dp(50));
            copy.setGravity(android.view.Gravity.CENTER_VERTICAL);
            copy.setPadding(0, activity.dp(6), 0, activity.dp(6));
            TextView strong = activity.tv("Copy password", 14.5f, activity.cText());
            TextView hint = activity.tv("Stays 60 seconds. Rabex clears it only if nothing new was copied meanwhile.", 12, activity.cSub());
            copy.addView(strong);
            copy.addView(hint);
            copy.setOnClickListener(v -> {
                if (!vault.unlocked) return;
                copyPassword(pass.getText());
            });
            f.addView(copy);
            AlertDialog.Builder b = activity.ab()
                    .setTitle(UiText.t(id == null ? "Add login" : "Edit login")).setView(f)
                    .setPositiveButton(UiText.t("Save"), null)
                    .setNegativeButton(UiText.t("Cancel"), null);
            if (id != null) b.setNeutralButton(UiText.t("Delete"), (d, w) -> {
                if (!vault.unlocked) return;
                secure(PlainPopupCard.present(activity, activity.ab(),
                                "Delete this login?", "This cannot be undone.")
                        .setPositiveButton(UiText.t("Delete"), (ignored, w2) -> writeAsync(
                                () -> { vault.delete(id); return "Login deleted"; },
                                () -> { if (page != null) page.dismiss(); showVault(); }))
                        .setNegativeButton(UiText.t("Keep"), null).create());
            });
            AlertDialog d = b.create();
            prompt = d;
            d.setOnDismissListener(done -> {
                if (rule[0] != null) {
                    activity.ui.removeCallbacks(rule[0]);
                    rule[0] = null;
                }
                pass.setText("");
                note.setText("");
                if (prompt == d) prompt = null;
            });
            secure(d);
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String u = url.getText().toString(), us = user.getText().toString(),
                        p = pass.getText().toString(), n = note.getText().toString();
                if (LoginOrigin.https(u).isEmpty() || u.length() > 4096 || us.length() > 2048
                        || p.isEmpty() || p.length() > 4096 || n.length() > 4096) {
                    note("Use a valid HTTPS URL and bounded login fields");
                    return;
                }
                writeAsync(() -> {
                    vault.edit(id, u, us, p, n);
                    return "Login saved";
                }, () -> {
                    d.dismiss();
                    if (page != null) page.dismiss();
                    showVault();
                });
            });
        } catch (Exception ignored) {
            note("Could not open login");
        }
    }

    EditText field(LinearLayout p, String label, String value, boolean password) {
        p.addView(activity.tv(label, 12, activity.cSub()));
        EditText e = new EditText(activity);
        e.setTextColor(activity.cText()); e.setHintTextColor(activity.cSub());
        e.setTextSize(14); e.setSingleLine(true);
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | (password ? android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                : android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        e.setText(value);
        p.addView(e, new LinearLayout.LayoutParams(-1, -2));
        return e;
    }

    void pickExport() {
        if (!vault.unlocked) return;
        secure(PlainPopupCard.present(activity, activity.ab(), "Export plaintext passwords?",
                        "Anyone who can open the CSV can read every exported password and note. This is not encrypted. Store it carefully and delete it after transfer. Rabex Browser will not keep a raw copy in its cache.")
                .setPositiveButton(UiText.t("Choose location"), (dialog, which) -> {
                    lock();
                    auth.open(() -> {
                        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("text/csv").putExtra(Intent.EXTRA_TITLE, "rabex-passwords.csv");
                        try {
                            pickToken = pick.begin();
                            activity.startActivityForResult(i, EXPORT);
                        } catch (Exception ignored) { note("No file picker found"); }
                    });
                })
                .setNegativeButton(UiText.t("Cancel"), null).create());
    }

    void pickImport() {
        if (!vault.unlocked) return;
        imported = true;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/*");
        try {
            pickToken = pick.begin();
            activity.startActivityForResult(i, IMPORT);
        } catch (Exception e) {
            imported = false;
            note("No file picker found");
        }
    }

    // Hands over a file pick held while the activity was paused, if any.
    void resumed() {
        auth.resume();
        LoginPick.Operation<Uri> held = pick.consume(!activity.motionPaused);
        if (held != null) pickedResult(held.code, held.value);
    }

    boolean result(int request, int result, Intent intent) {
        if (auth.result(request, result)) return true;
        if (request != IMPORT && request != EXPORT) return false;
        imported = false;
        Uri source = intent == null ? null : intent.getData();
        if (!pick.result(pickToken, request, source, result == Activity.RESULT_OK)) {
            note("Password file selection canceled or expired.");
        }
        return true;
    }

    void pickedResult(int request, Uri source) {
        if (!auth.foreground()) {
            note("Password file operation paused by app/device lock. Unlock, then choose the file again.");
            return;
        }
        if (request == EXPORT) {
            lock();
            auth.open(() -> exportTo(source));
            return;
        }
        auth.open(() -> {
            int activeSession = session;
            new Thread(() -> {
                try {
                    LoginCsv.Result parsed;
                    try (InputStream in =
                                 activity.getContentResolver().openInputStream(source)) {
                        if (in == null) throw new IOException();
                        parsed = LoginCsv.parse(new InputStreamReader(in, "UTF-8"));
                    }
                    activity.ui.post(() -> {
                        if (activeSession != session || !vault.unlocked || activity.motionPaused || activity.lockShowing) {
                            parsed.rows.clear();
                            note("Import canceled by lock. Choose the file again.");
                            return;
                        }
                        AlertDialog d = PlainPopupCard.present(activity, activity.ab(), "Import passwords?",
                                        UiText.f("%1$s valid HTTPS rows; %2$s skipped. Exact duplicates are skipped. Different saved passwords are kept, not overwritten. The plaintext source CSV remains on your device; delete it yourself after checking.", parsed.rows.size(), parsed.skipped))
                                .setPositiveButton(UiText.t("Import"), (dialog, which) -> {
                                    if (activeSession != session || !vault.unlocked) return;
                                    List rows = new ArrayList<>(parsed.rows);
                                    writeAsync(() -> {
                                        try {
                                            int[] r = vault.importRows(rows, false);
                                            return UiText.f("%1$s added, %2$s duplicates, %3$s conflicting passwords kept", r[0], r[1], r[2]);
                                        } finally {
                                            rows.clear();
                                        }
                                    }, () -> { if (page != null) page.dismiss(); showVault(); });
                                })
                                .setNegativeButton(UiText.t("Cancel"), null).create();
                        prompt = d;
                        d.setOnDismissListener(ignored -> { parsed.rows.clear(); if (prompt == d) prompt = null; });
                        secure(d);
                    });
                } catch (Exception ignored) {
                    activity.ui.post(() -> note("Could not parse CSV. No passwords were imported."));
                }
            }, "rabex-login-import").start();
        });
    }

    static final class LockedExport extends Exception {}

    void exportTo(Uri uri) {
        if (writing) {
            note("A password change is still saving. Try again.");
            return;
        }
        writing = true;
        int activeSession = session;
        new Thread(() -> {
            byte[] bytes = null;
            String finished = "CSV export failed. Check folder access/storage and remove any partial CSV.";
            try {
                synchronized (vault) {
                    if (activeSession != session || !vault.unlocked) throw new LockedExport();
                    bytes = vault.csvBytes();
                }
                if (activeSession != session || activity.motionPaused) throw new LockedExport();
                try (OutputStream out = Ui451.openTruncate(
                        activity.getContentResolver(), uri)) {
                    if (out == null) throw new IOException();
                    for (int offset = 0; offset < bytes.length;) {
                        if (activeSession != session || activity.motionPaused) throw new LockedExport();
                        int count = Math.min(4096, bytes.length - offset);
                        out.write(bytes, offset, count);
                        offset += count;
                    }
                    out.flush();
                }
                finished = "CSV exported. It is plaintext; remove it after transfer.";
            } catch (LockedExport ignored) {
                finished = "Export canceled by lock. Remove any partial CSV and choose the location again.";
                try { DocumentsContract.deleteDocument(activity.getContentResolver(), uri); }
                catch (Exception ignoredToo) {}
            } catch (IllegalStateException tooLarge) {
                finished = "CSV export is too large. Nothing complete was exported; remove any partial CSV.";
            } catch (Exception ignored) {
            } finally {
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
            }
            String f = finished;
            activity.ui.post(() -> {
                writing = false;
                note(f);
            });
        }, "rabex-login-export").start();
    }

    interface Work {
        String run() throws Exception;
    }

    void writeAsync(Work work, Runnable after) {
        if (writing) { note("A password change is still saving. Try again when it finishes."); return; }
        if (!vault.unlocked) return;
        writing = true;
        int activeSession = session;
        new Thread(() -> {
            String message = null;
            try {
                synchronized (vault) {
                    if (activeSession == session && vault.unlocked) message = work.run();
                }
            } catch (Exception ignored) {}
            String finished = message;
            activity.ui.post(() -> {
                writing = false;
                if (activeSession != session || !vault.unlocked || activity.motionPaused || activity.lockShowing) {
                    note(finished == null ? "Password change canceled by lock. Unlock and check before retrying." : "Password change finished before lock. Unlock to check it.");
                    return;
                }
                if (finished != null) {
                    note(finished);
                    if (after != null) after.run();
                } else note("Could not save. Existing encrypted data is kept.");
            });
        }, "rabex-login-write").start();
    }

    void resetOffer() {
        lock();
        auth.freshDeviceAuth(this::resetConfirmed);
    }

    void resetConfirmed() {
        int activeSession = session;
        secure(PlainPopupCard.present(activity, activity.ab(), "Reset password vault?",
                        "This permanently deletes all saved Rabex Browser logins on this phone. There is no vault backup in Phase 1. Your browser tabs, cookies, history and Private Space are not changed.")
                .setPositiveButton(UiText.t("Continue"), (dialog, which) -> {
                    if (activeSession != session || !auth.foreground()) return;
                    secure(PlainPopupCard.present(activity, activity.ab(), "Delete all saved passwords?",
                                    "Only reset if you accept losing every saved login in this device-only vault.")
                            .setPositiveButton(UiText.t("Delete vault"), (done, w) -> {
                                if (activeSession != session || !auth.foreground()) return;
                                lock();
                                new Thread(() -> {
                                    boolean removed = false;
                                    try {
                                        vault.reset();
                                        removed = true;
                                    } catch (Exception ignored) {}
                                    boolean ok = removed;
                                    activity.ui.post(() -> note(ok ? "Password vault reset" : "Could not reset password vault"));
                                }, "rabex-login-reset").start();
                            })
                            .setNegativeButton(UiText.t("Keep vault"), null).create());
                })
                .setNegativeButton(UiText.t("Keep vault"), null).create());
    }

    void secure(Dialog dialog) {
        if (dialog.getWindow() != null) MainActivity.secureWindow(dialog.getWindow());
        dialog.show();
        if (dialog.getWindow() != null) MainActivity.secureWindow(dialog.getWindow());
    }

    void crashDetails() {
        String stored = activity.sp.getString("crashFacts", "[]");
        secure(PlainPopupCard.present(activity, activity.ab(), "Local crash diagnostics",
                        stored + UiText.t("\n\nOnly technical details, no passwords or sites. Nothing is sent."))
                .setPositiveButton(UiText.t("Copy reviewed report"), (dialog, which) -> {
                    ClipboardManager c = (ClipboardManager)
                            activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (c != null) c.setPrimaryClip(ClipData.newPlainText("Rabex Browser local diagnostics", stored));
                    note("Copied reviewed report. Nothing was sent.");
                })
                .setNeutralButton(UiText.t("Delete records"),
                        (dialog, which) -> activity.sp.edit().remove("crashFacts").apply())
                .setNegativeButton(UiText.t("Close"), null).create());
    }

    void copyPassword(CharSequence password) {
        String value = password == null ? "" : password.toString();
        if (value.isEmpty()) { note("Nothing to copy"); return; }
        try {
            ClipboardManager clipboard = (ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) { note("Clipboard unavailable"); return; }
            clipboard.setPrimaryClip(ClipData.newPlainText("Rabex Browser password", value));
            copied = value;
            if (clearTask != null) activity.ui.removeCallbacks(clearTask);
            clearTask = () -> {
                try {
                    ClipboardManager c = (ClipboardManager)
                            activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (c != null && copied != null && c.hasPrimaryClip()) {
                        ClipData clip = c.getPrimaryClip();
                        CharSequence text = clip == null || clip.getItemCount() <= 0 ? null
                                : clip.getItemAt(0).getText();
                        if (text != null && text.toString().equals(copied)) {
                            if (Build.VERSION.SDK_INT >= 28) c.clearPrimaryClip();
                            else c.setPrimaryClip(ClipData.newPlainText("", ""));
                        }
                    }
                } catch (Throwable ignored) {
                    // Clipboard access may fail; the local marker is still cleared below.
                }
                copied = null;
                clearTask = null;
            };
            activity.ui.postDelayed(clearTask, 60_000);
            note("Copied. Clipboard clears in 60s if nothing new is copied.");
        } catch (Throwable ignored) {
            note("Copy failed");
        }
    }

    void note(String message) {
        RabexToast.show(activity, message, Toast.LENGTH_LONG);
    }
}
