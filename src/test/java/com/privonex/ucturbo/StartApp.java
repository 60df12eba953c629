/*
 * Builds an intent from system properties, launches the chosen activity through its full startup,
 * then idles the main looper for three seconds so delayed work runs too. It then prints the texts
 * of the activity window and of each showing dialog, with each dialog numbered, saves a PNG of
 * each, and ends with the latest toast, if there is one. print() and save() each work on one view
 * tree; start() calls them in order for every window.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of starting the app (not a test; run it through the README's start command):
 * launches an activity as Android would, with an optional intent, lets its looper run, prints the
 * texts its window and dialogs show, and saves PNGs of them. Properties:
 * start.activity (default MainActivity), start.url (VIEW data: a URL, or a file path),
 * start.type (MIME type), start.text (shared text, ACTION_SEND), start.action, start.out, and
 * start.returning=true to start as a returning user (past the first-run intro and welcome).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        HostKeyStore.install();
        // The same three flags that StartTest.start() sets, committed synchronously so the
        // activity sees them when it is created.
        if (Boolean.getBoolean("start.returning"))
            org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("uct", 0).edit()
                    .putBoolean("onboarded", true).putBoolean("welcomed", true)
                    .putBoolean(IntroOnce440.KEY, true).commit();
        String name = System.getProperty("start.activity", "MainActivity");
        // A name without a dot is taken as a class in the app's package, so "MainActivity" becomes
        // com.privonex.ucturbo.MainActivity; asSubclass throws ClassCastException if the class is
        // not an Activity.
        Class<? extends Activity> cls = Class.forName(name.contains(".") ? name
                : "com.privonex.ucturbo." + name).asSubclass(Activity.class);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls);
        String url = System.getProperty("start.url", ""), type = System.getProperty("start.type", "");
        String text = System.getProperty("start.text", ""), action = System.getProperty("start.action", "");
        if (!url.isEmpty()) {
            // Anything that starts with a scheme and a colon, such as "https:" or "content:", is
            // parsed as it is; anything else is treated as a file path and made absolute.
            Uri data = url.matches("(?i)^[a-z][a-z0-9+.-]*:.*") ? Uri.parse(url) : Uri.fromFile(new File(url).getAbsoluteFile());
            intent.setAction(Intent.ACTION_VIEW);
            if (type.isEmpty()) intent.setData(data); else intent.setDataAndType(data, type);
        }
        if (!text.isEmpty()) {
            // Shared text turns the intent into ACTION_SEND and puts the text in both extras; the
            // type defaults to text/plain.
            intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, text);
            intent.setType(type.isEmpty() ? "text/plain" : type);
        }
        // An explicit action replaces any action set above.
        if (!action.isEmpty()) intent.setAction(action);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        File out = new File(System.getProperty("start.out", "target/start.png")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        System.out.println("== " + cls.getSimpleName() + (a.isFinishing() ? " (finished)" : ""));
        View decor = a.getWindow().getDecorView();
        print(decor, "  ");
        save(decor, out);
        // Dialog PNGs are numbered from 1 next to the main one: target/start.png gives
        // target/start-dialog1.png, and so on.
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() || d.getWindow() == null) continue;
            View root = d.getWindow().getDecorView();
            File png = new File(out.getPath().replaceFirst("\\.png$", "") + "-dialog" + (++n) + ".png");
            System.out.println("== dialog " + n);
            print(root, "  ");
            save(root, png);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("== toast: " + toast);
    }

    static void print(View v, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText();
            // An empty EditText prints its hint in brackets, so empty fields still show up in the
            // output.
            if ((s == null || s.length() == 0) && v instanceof EditText) s = "[" + t.getHint() + "]";
            if (s != null && s.length() > 0) System.out.println(indent + s);
        } else if (v.getContentDescription() != null) {
            System.out.println(indent + "(" + v.getContentDescription() + ")");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }

    static void save(View root, File png) throws Exception {
        // Clamped to at least 1x1, because createBitmap rejects a zero width or height.
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("saved " + png + " (" + w + "x" + h + ")");
    }
}
