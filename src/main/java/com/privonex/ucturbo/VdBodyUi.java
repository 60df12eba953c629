/*
 * Builds and shows the full-screen Video Downloader dialog: a link field with Paste, a Video/MP3
 * toggle, a Download button, an inline result card, an optional shortcut row and a collapsible
 * note. While it is open, the dialog hooks into the activity's vdPaste helper. Progress reaches
 * the bar through fetchWork. State text arrives through inlineState, which also flips
 * Download/Cancel and locks input while a resolve runs. Results go to VdInlineUi.showPreferred
 * along with the chosen type. Dismissing cancels any resolve and detaches the progress hook. A
 * non-empty context swaps the hero header for a back-arrow app bar, drops the shortcuts and
 * changes window colouring.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

final class VdBodyUi {
    static void show(MainActivity a) { show(a, ""); }

    static void show(MainActivity a, String context) { show(a, context, ""); }

    /**
     * context and initialLink must be non-null, since isEmpty is called on both directly.
     */
    static void show(MainActivity a, String context, String initialLink) {
        LinearLayout b = VdTheme.body(a);
        b.setPadding(a.dp(16), a.dp(12), a.dp(16), a.dp(12));
        Dialog dlg = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
        RabexMotion.page(dlg.getWindow());
        LinearLayout shell = new LinearLayout(a);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackground(FeatureTheme.surface(a, 0, false));
        LinearLayout appBar = new LinearLayout(a);
        appBar.setGravity(Gravity.CENTER_VERTICAL);
        appBar.setPadding(a.dp(8), 0, a.dp(12), 0);
        TextView back = VdTheme.text(a, "‹", 26);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(UiText.t("Back from Video Downloader"));
        appBar.addView(back, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        TextView title = VdTheme.text(a, "Video Downloader", 16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        VdTheme.tint(title, FeatureTheme.accent(a, 0));
        appBar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        FeatureTheme.pages.put(dlg, 0);
        if (!context.isEmpty()) b.addView(VdTheme.text(a, context, 16));

        LinearLayout hero = VdTheme.card(a, 0xFFFFFFFF);
        hero.setOrientation(LinearLayout.HORIZONTAL);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout badge = new LinearLayout(a);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(VdTheme.gloss(a, 0xFF8E3A60));
        IconView logo = new IconView(a, "play", 0xFFF7F4EB).stroke(1.7f);
        logo.setPadding(a.dp(5), a.dp(5), a.dp(5), a.dp(5));
        badge.addView(logo, new LinearLayout.LayoutParams(a.dp(28), a.dp(28)));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(a.dp(54), a.dp(42));
        bp.rightMargin = a.dp(6);
        hero.addView(badge, bp);
        TextView promise = VdTheme.text(a, "One link. One clear flow.\nCheck first. Choose the file.", 13);
        VdTheme.tint(promise, 0xFF8E3A60);
        hero.addView(promise, new LinearLayout.LayoutParams(0, -2, 1));
        b.addView(hero);

        // Holds the link field and the message view, filled in further down. The strip's tap
        // lambda reads the slots at tap time, so they are set before any tap can happen.
        View[] focus = new View[2];
        b.addView(VdIconStrip.strip(a, idx -> Vd450.stripTap(a, idx, focus)));

        LinearLayout source = VdTheme.card(a, 0xFF8E3A60);
        TextView label = VdTheme.text(a, "Video link", 13);
        label.setMinHeight(a.dp(22));
        label.setPadding(a.dp(12), a.dp(2), a.dp(12), a.dp(2));
        source.addView(label);
        LinearLayout entry = new LinearLayout(a);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setBackground(VdTheme.gloss(a, 0xFFFFFFFF));
        EditText url = a.searchBox("HTTP / HTTPS link");
        url.setTextSize(14);
        url.setMinimumHeight(a.dp(48));
        url.setPadding(a.dp(10), a.dp(8), a.dp(10), a.dp(8));
        url.setSingleLine(false);
        url.setMinLines(1);
        url.setMaxLines(3);
        url.setHorizontallyScrolling(false);
        // Caps the pasted or typed link at 8192 characters.
        url.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8192) });
        VdTheme.tint(url, 0xFF263345);
        url.setHintTextColor(0xFF68778B);
        url.setBackgroundColor(Color.TRANSPARENT);
        url.setBackgroundTintList(null);
        entry.addView(url, new LinearLayout.LayoutParams(0, -2, 1));
        TextView paste = VdTheme.text(a, "Paste", 12);
        VdTheme.tint(paste, 0xFF263345);
        paste.setBackgroundColor(Color.TRANSPARENT);
        paste.setMinWidth(a.dp(52));
        paste.setMinHeight(a.dp(48));
        paste.setGravity(Gravity.CENTER);
        entry.addView(paste);
        source.addView(entry);
        TextView msg = VdTheme.text(a, context.isEmpty() ? UiText.t("Paste a full link (https://…)") :
            context + UiText.t(": paste a full link (https://…)"), 11);
        msg.setMinHeight(a.dp(18));
        msg.setPadding(a.dp(12), a.dp(2), a.dp(12), a.dp(2));
        source.addView(msg);
        focus[0] = url;
        focus[1] = msg;
        // Hidden until a resolve starts. Max 1 with progress 0 is the empty state reused on each
        // new Download.
        ProgressBar worker = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        worker.setProgressTintList(ColorStateList.valueOf(0xFFF3D9DE));
        worker.setMax(1);
        worker.setProgress(0);
        worker.setVisibility(View.GONE);
        LinearLayout.LayoutParams workerLp = new LinearLayout.LayoutParams(-1, a.dp(5));
        workerLp.setMargins(a.dp(12), a.dp(4), a.dp(12), a.dp(12));
        source.addView(worker, workerLp);
        // Updates are ignored once the dialog is no longer showing. The max() calls keep the bar
        // valid: total 0 becomes max 1, and a negative done becomes 0. For example, done 3 of
        // total 5 fills 60%.
        a.vdPaste().fetchWork = (done, total) -> {
            if (!dlg.isShowing()) return;
            worker.setVisibility(View.VISIBLE);
            worker.setMax(Math.max(1, total));
            worker.setProgress(Math.max(0, done));
        };
        // Uses a one-element array so the tab lambdas can change the choice. It is read only when
        // results are delivered, and the tabs are disabled while a resolve is busy.
        final String[] type = { "video" };
        LinearLayout kind = new LinearLayout(a);
        kind.setOrientation(LinearLayout.HORIZONTAL);
        kind.setPadding(a.dp(8), a.dp(2), a.dp(8), a.dp(6));
        TextView videoTab = VdTheme.text(a, "Video", 13);
        TextView musicTab = VdTheme.text(a, "MP3", 13);
        for (TextView t : new TextView[] { videoTab, musicTab }) {
            t.setGravity(Gravity.CENTER);
            t.setMinHeight(a.dp(40));
            t.setPadding(a.dp(6), 0, a.dp(6), 0);
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // Gives the selected tab a white gloss with accent text and the other tab no background
        // with pale text. It runs once below to paint the initial "video" state.
        Runnable refreshKind = () -> {
            boolean video = type[0].equals("video");
            videoTab.setBackground(video ? VdTheme.gloss(a, 0xFFFFFFFF) : null);
            VdTheme.tint(videoTab, video ? 0xFF8E3A60 : 0xFFF3D9DE);
            musicTab.setBackground(!video ? VdTheme.gloss(a, 0xFFFFFFFF) : null);
            VdTheme.tint(musicTab, video ? 0xFFF3D9DE : 0xFF8E3A60);
        };
        videoTab.setOnClickListener(v -> { type[0] = "video"; refreshKind.run(); });
        musicTab.setOnClickListener(v -> { type[0] = "mp3"; refreshKind.run(); });
        refreshKind.run();
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(0, -2, 1);
        vp.rightMargin = a.dp(5);
        kind.addView(videoTab, vp);
        kind.addView(musicTab, new LinearLayout.LayoutParams(0, -2, 1));
        source.addView(kind);
        b.addView(source);
        LinearLayout inlineBox = VdTheme.card(a, 0xFFFFFFFF);
        inlineBox.setVisibility(View.GONE);
        b.addView(inlineBox);
        // The inline card gets dlg::isShowing so it can check whether the dialog is still open.
        // Registering it as vdPaste's inlineView lets the helper reach it.
        VdInlineUi inline = new VdInlineUi(a, inlineBox, dlg::isShowing);
        a.vdPaste().inlineView = inline;

        // Created with a no-op action because inlineState must refer to this view. The real
        // listener is set after inlineState exists.
        TextView find = VdTheme.action(a, "Download", true, () -> {});
        // While a resolve is busy, the button reads Cancel and every input is disabled. When idle,
        // the progress bar hides unless the state starts with "Formats and size checks ready", so
        // a finished run keeps its full bar.
        Consumer<String> inlineState = s -> {
            msg.setText(UiText.t(s));
            boolean busy = a.vdPaste().resolvingInPlace();
            find.setText(UiText.t(busy ? "Cancel" : "Download"));
            if (!busy && !s.startsWith("Formats and size checks ready")) worker.setVisibility(View.GONE);
            url.setEnabled(!busy);
            paste.setEnabled(!busy);
            videoTab.setEnabled(!busy);
            musicTab.setEnabled(!busy);
        };
        // The same button cancels a running resolve or starts a new one. ExternalUrl.valid returns
        // empty for unusable input, which shows a field error and stops. Otherwise old results are
        // cleared, the bar is reset and openInPlace runs with the showing check, the state
        // consumer and the result callback.
        find.setOnClickListener(v -> {
            if (a.vdPaste().resolvingInPlace()) {
                a.vdPaste().cancelInPlace();
                return;
            }
            String uUrl = ExternalUrl.valid(url.getText().toString());
            if (uUrl.isEmpty()) {
                url.setError(UiText.t("Enter a complete HTTP or HTTPS link"));
                url.requestFocus();
                return;
            }
            url.clearFocus();
            a.hideKb();
            inline.clear();
            worker.setVisibility(View.VISIBLE);
            worker.setMax(1);
            worker.setProgress(0);
            a.vdPaste().openInPlace(uUrl, dlg::isShowing, inlineState,
                (items, tab, view, id, pageTitle, poster, userInitiated)
                    -> inline.showPreferred(type[0], items, tab, view, id, pageTitle, poster, userInitiated));
        });
        LinearLayout.LayoutParams lfind = new LinearLayout.LayoutParams(-1, -2);
        lfind.topMargin = a.dp(10);
        find.setLayoutParams(lfind);
        b.addView(find);

        // Shortcuts appear only in the context-free dialog.
        if (context.isEmpty()) {
            TextView recentTitle = VdTheme.text(a, "Quick sources", 13);
            recentTitle.setMinHeight(a.dp(26));
            recentTitle.setPadding(a.dp(12), a.dp(2), a.dp(12), a.dp(2));
            b.addView(recentTitle);
            LinearLayout shortcuts = new LinearLayout(a);
            for (String site : new String[] { "Web link", "YouTube", "Instagram" }) {
                LinearLayout s = VdTheme.card(a, site.equals("Web link") ? 0xFFB05A7E :
                    site.equals("YouTube") ? 0xFF964462 : 0xFFC4829A);
                TextView st = VdTheme.text(a, site + UiText.t("\nPaste link"), 12);
                VdTheme.tint(st, 0xFFFFFFFF);
                IconView sic = new IconView(a, site.equals("Web link") ? "link" :
                    site.equals("YouTube") ? "play" : "insta", 0xFFF7F4EB).stroke(1.7f);
                sic.setPadding(a.dp(5), a.dp(5), a.dp(5), a.dp(5));
                LinearLayout.LayoutParams sicLp = new LinearLayout.LayoutParams(a.dp(26), a.dp(26));
                sicLp.gravity = Gravity.CENTER_HORIZONTAL;
                s.addView(sic, sicLp);
                st.setMinHeight(a.dp(32));
                st.setPadding(0, a.dp(3), 0, 0);
                st.setGravity(Gravity.CENTER_HORIZONTAL);
                s.addView(st);
                LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(0, -1, 1);
                sl.rightMargin = a.dp(5);
                shortcuts.addView(s, sl);
                s.setContentDescription(UiText.f("%s - paste link", site));
                // A shortcut pastes nothing. It is ignored while resolving; otherwise it focuses
                // the field and shows a hint for that site.
                s.setOnClickListener(v -> { if (a.vdPaste().resolvingInPlace()) return; url.requestFocus(); msg.setText(Vd450.pasteHint(site)); });
            }
            b.addView(shortcuts);
        }

        LinearLayout rule = VdTheme.card(a, 0xFF8E3A60);
        TextView step = VdTheme.text(a, "Before the download", 13);
        step.setMinHeight(a.dp(22));
        step.setPadding(a.dp(12), a.dp(2), a.dp(12), a.dp(2));
        rule.addView(step);
        rule.addView(VdTheme.text(a, "1  Check the source\n2  Review real quality & size\n3  Use the existing manager", 13));
        b.addView(rule);

        LinearLayout options = VdTheme.card(a, 0xFF8E3A60);
        TextView header = VdTheme.text(a, "Network / Save options  +", 13);
        header.setMinHeight(a.dp(30));
        header.setPadding(a.dp(12), a.dp(3), a.dp(12), a.dp(3));
        options.addView(header);
        TextView noteText = VdTheme.text(a, "After the link is checked, the review screen lets you pick the network (Wi-Fi only, mobile data or any) and shows where the file is saved.", 12);
        noteText.setVisibility(View.GONE);
        noteText.setPadding(a.dp(12), 0, a.dp(12), a.dp(10));
        options.addView(noteText);
        b.addView(options);
        // Toggles the note and swaps the header's +/- suffix to match.
        header.setOnClickListener(v -> {
            boolean open = noteText.getVisibility() != View.VISIBLE;
            noteText.setVisibility(open ? View.VISIBLE : View.GONE);
            header.setText(UiText.t(open ? "Network / Save options  -" : "Network / Save options  +"));
        });
        // Gives focus to the container so the link field does not start focused, matching the
        // always-hidden soft input mode set below.
        b.setFocusableInTouchMode(true);
        b.requestFocus();
        ScrollView sc = new ScrollView(a);
        sc.setFillViewport(true);
        sc.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        // Without a context, FeatureTheme.hero supplies the header and closes via dismiss; with
        // one, the back-arrow app bar is used.
        content.addView(context.isEmpty() ? FeatureTheme.hero(a, 0, dlg::dismiss, null) : appBar);
        b.setBackground(FeatureTheme.surface(a, 0, false));
        content.addView(b);
        sc.addView(content);
        shell.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        dlg.setContentView(shell);
        a.regPage(dlg);
        // Besides unregistering the page, this cancels any resolve, drops fetchWork so progress no
        // longer targets the closed dialog, and clears the inline results.
        dlg.setOnDismissListener(d -> {
            a.pageStack.remove(dlg);
            a.pageShowListeners.remove(dlg);
            a.vdPaste().cancelInPlace();
            a.vdPaste().fetchWork = null;
            inline.clear();
        });
        a.protectWorldDialog(dlg);
        VdTheme.tree(a, shell);
        back.setOnClickListener(v -> dlg.dismiss());
        paste.setOnClickListener(v -> a.vdPaste().clipboard(url));
        TextView inputMessage = msg;
        // Any edit cancels a running resolve and clears shown results, so they always match the
        // text. The listener is added before initialLink is set, so the initial link also updates
        // the message.
        url.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                a.vdPaste().cancelInPlace();
                inline.clear();
                inputMessage.setText(UiText.t(ExternalUrl.valid(s.toString()).isEmpty() ? "Paste a full link (https://…)" :
                    "Link entered. Not analyzed or downloaded. Review source options after Download."));
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        if (!initialLink.isEmpty()) url.setText(initialLink);
        // Window attributes are applied after show(), and setLayout(-1, -1) makes the dialog fill
        // the screen.
        dlg.show();
        Window w = dlg.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(VdTheme.background(a)));
        w.setDimAmount(0f);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        w.setLayout(-1, -1);
        // The context-free dialog takes its bar colours from the activity helpers. The context
        // dialog matches the status bar to the background and uses dark status icons in light
        // mode.
        if (context.isEmpty()) {
            a.getWindowColors(dlg);
            w.setNavigationBarColor(a.dark() ? 0xFF121D27 : 0xFFFFFFFF);
            FeatureTheme.optionB(a, w);
        } else {
            w.setStatusBarColor(VdTheme.background(a));
            w.setNavigationBarColor(a.dark() ? 0xFF121D27 : 0xFFFFFFFF);
            w.getDecorView().setSystemUiVisibility(a.dark() ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
