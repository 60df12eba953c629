/*
 * Plays a single URI or one entry of a URI list in a plain VideoView, after first releasing and
 * clearing any engine that PlayerActivity still holds. onCreate reads the intent, builds the view,
 * attaches listeners and starts playback. When a video completes, the completion listener moves to
 * the next list entry and reuses the same request headers. The "plOpening" preference is reset to
 * false on error, prepare, setup failure and destroy. Error dialogs are tracked so that onStop and
 * onDestroy can dismiss them.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Basic VideoView-based player. */
public class BasicPlayerActivity extends Activity {
    VideoView videoView;
    /**
     * The set is backed by a WeakHashMap, so a dialog that nothing else references can be
     * collected without first being removed. dismissErrorDialogs iterates over a copy because each
     * dismiss listener removes its own entry.
     */
    final Set<Dialog> errorDialogs = Collections.newSetFromMap(new WeakHashMap<Dialog, Boolean>());
    boolean privateSource;

    @Override protected void onCreate(Bundle b) {
        UiText.use(this);
        super.onCreate(b);
        ScreenshotPolicy.publicWindow(getWindow());
        Crash.install(this);
        // Release any engine still held by the main player before playing here.
        if (PlayerActivity.held != null) {
            PlayerActivity.forgetEngine(PlayerActivity.held);
            PlayerActivity.held.release();
            PlayerActivity.held = null;
            PlayerActivity.heldPrivate = false;
            PlayerActivity.heldTitle = "";
            PlayerActivity.heldFingerprint = "";
            PlayerActivity.heldUris = null;
            PlayerActivity.heldNames = null;
            PlayerActivity.heldUa = "";
            PlayerActivity.heldReferer = "";
            PlayerActivity.heldSourceToken = "";
            PlayService.stopIfStarted439(this);
        }
        try {
            Intent i = getIntent();
            privateSource = i.getBooleanExtra("privateSource", false);
            if (privateSource) {
                Crash.privatePlayback(this);
                MainActivity.secureWindow(getWindow());
            }
            String[] uris = i.getStringArrayExtra("uris");
            Uri data = i.getData();
            String uri = null;
            if (uris != null && uris.length > 0) {
                // The requested index is clamped into the list. With 3 URIs, index 5 becomes
                // min(5, 2) = 2 and index -1 becomes max(0, -1) = 0.
                idx450 = Math.max(0, Math.min(i.getIntExtra("index", 0), uris.length - 1));
                list450 = uris;
                uri = uris[idx450];
            } else if (data != null) uri = data.toString();
            // uri stays null when the intent has neither a non-empty list nor a data URI.
            if (uri == null) { RabexToast.show(this, "Nothing to play", Toast.LENGTH_SHORT); finish(); return; }
            String scheme = Uri.parse(uri).getScheme();
            // Private mode accepts only local content, file and resource URIs.
            if (privateSource && !"content".equalsIgnoreCase(scheme) && !"file".equalsIgnoreCase(scheme)
                    && !"android.resource".equalsIgnoreCase(scheme)) {
                RabexToast.show(this, "Private video needs the full player. Turn off basic player mode.", Toast.LENGTH_LONG);
                finish(); return;
            }
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(Color.BLACK);
            videoView = new VideoView(this);
            // A secure surface keeps private frames out of screenshots and off non-secure
            // displays.
            videoView.setSecure(privateSource);
            root.addView(videoView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            setContentView(root);
            if (!privateSource) {
                MediaController controller = new MediaController(this);
                controller.setAnchorView(videoView);
                videoView.setMediaController(controller);
            } else {
                final Button play = new Button(this);
                play.setText(UiText.t("Pause"));
                play.setContentDescription(UiText.t("Pause or play private video"));
                // A one-element array lets the lambda store the label that the button shows next,
                // so the text always names the action a tap will take.
                final String[] labelRef = new String[1];
                play.setOnClickListener(v -> {
                    if (videoView.isPlaying()) {
                        videoView.pause(); labelRef[0] = "Play";
                    } else { videoView.start(); labelRef[0] = "Pause"; }
                    play.setText(UiText.t(labelRef[0]));
                });
                root.addView(play, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
            }

            // Returning true marks the error as handled, so VideoView shows no default error
            // dialog and does not call the completion listener.
            videoView.setOnErrorListener((mp, what, extra) -> {
                getSharedPreferences("uct", MODE_PRIVATE).edit().putBoolean("plOpening", false).apply();
                try {
                    final AlertDialog d = PlainPopupCard.present(BasicPlayerActivity.this, new UiText.Builder(BasicPlayerActivity.this), "Can't play this video",
                                UiText.t("The built-in player could not play it (code ") + what + "/" + extra + ").")
                            .setPositiveButton(UiText.t("Close"), (dialog, which) -> finish())
                            .create();
                        CardMotion.window(d.getWindow());
                        PopupGlass.attach(d);
                        errorDialogs.add(d);
                        // The dialog window is secured before show, and again in the show listener
                        // once the window exists.
                        if (privateSource && d.getWindow() != null) MainActivity.secureWindow(d.getWindow());
                        d.setOnDismissListener(dialog -> errorDialogs.remove(d));
                        // Dismiss if the activity is going away; otherwise secure the shown window again.
                        d.setOnShowListener(dialog -> {
                            if (isFinishing() || isDestroyed()) { d.dismiss(); return; }
                            if (privateSource && d.getWindow() != null) MainActivity.secureWindow(d.getWindow());
                        });
                        d.show();
                } catch (Throwable t) { finish(); }
                return true;
            });
            videoView.setOnPreparedListener(mp ->
                getSharedPreferences("uct", MODE_PRIVATE).edit().putBoolean("plOpening", false).apply());

            // The map is final so the completion listener can reuse it. Headers are sent only for
            // URIs starting with "http", which also covers "https".
            final Map<String, String> headers = new HashMap<>();
            String referer = i.getStringExtra("referer");
            if (referer != null && !referer.isEmpty()) headers.put("Referer", referer);
            String ua = i.getStringExtra("ua");
            if (ua != null && !ua.isEmpty()) headers.put("User-Agent", ua);
            Uri u = Uri.parse(uri);
            if (uri.startsWith("http")) videoView.setVideoURI(u, headers);
            else videoView.setVideoURI(u);
            videoView.start();
            // Playlist: when one ends, load the next.
            videoView.setOnCompletionListener(mp -> {
                int next = Pl450.nextIndex(list450, idx450, privateSource);
                if (next < 0) return;
                idx450 = next;
                String nu = list450[next];
                Uri nuri = Uri.parse(nu);
                if (nu.startsWith("http")) videoView.setVideoURI(nuri, headers);
                else videoView.setVideoURI(nuri);
                videoView.start();
            });
        } catch (Throwable t) {
            // The catch covers every throwable from setup, including URI parsing and view
            // creation.
            getSharedPreferences("uct", MODE_PRIVATE).edit().putBoolean("plOpening", false).apply();
            // Only normal mode records a crash diagnostic.
            if (!privateSource) Crash.record(this, "basic-player", t);
            RabexToast.show(this, UiText.t(privateSource ? "Private player failed" : PlayerErrorText.message(0)), Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override protected void onStop() {
        super.onStop();
        dismissErrorDialogs();
        if (videoView != null) videoView.pause();
    }

    void dismissErrorDialogs() {
        for (Dialog dialog : new ArrayList<>(errorDialogs)) {
            try { dialog.dismiss(); } catch (RuntimeException ignored) {}
        }
        // Dismiss listeners have usually removed their entries already, but clearing guarantees
        // the set ends empty even if a dismiss throws.
        errorDialogs.clear();
    }

    @Override protected void onDestroy() {
        dismissErrorDialogs();
        // Make sure no stuck opening guard survives.
        getSharedPreferences("uct", MODE_PRIVATE).edit().putBoolean("plOpening", false).apply();
        // endPrivatePlaybackWindow runs exactly once on each path. The catch runs it in its
        // finally block and then returns, which skips the call at the end.
        try {
            if (videoView != null) videoView.stopPlayback();
            super.onDestroy();
        } catch (Throwable t) {
            try { if (!privateSource) Crash.record(this, "basic-teardown", t); }
            finally { endPrivatePlaybackWindow(); }
            return;
        }
        endPrivatePlaybackWindow();
    }

    private void endPrivatePlaybackWindow() { Crash.endPrivatePlayback(this); }

    /**
     * Playlist state. When playback started from a data URI, list450 stays null and idx450 stays
     * 0.
     */
    String[] list450; int idx450;
}
