/*
 * Provides the browser's full-screen image viewer with save, share and info actions, the flow that
 * turns the current page into a home-screen shortcut using its web app manifest, the list of those
 * shortcuts, and saved tab sets called workspaces. Every method works through the one MainActivity
 * reference for dialogs, toasts, tabs and persisted JSON arrays, read with a.arr and written back
 * with a.save under the keys "pwas" and "workspaces". Network and file reads run on plain
 * background threads and hand results back with runOnUiThread. Before showing a result, the
 * install flow checks again that its tab, WebView, permission epoch and URL are unchanged.
 * onResult routes activity results first to ImageWorkspace and then to this class's own chooser
 * request code.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// Save as, image viewer, Install web app, Workspaces
public class Tools10 {
    /**
     * The host activity, set once by the constructor; every feature here reaches tabs, storage,
     * dialogs and toasts through it.
     */
    final MainActivity a;
    Tools10(MainActivity act) { a = act; }

    /* ========== image viewer ========== */
    void viewImage(String url) {
        ImageWorkspace.open(a, url);
    }

    /**
     * Builds a full-screen dialog with a zoomable image, a centred status label over it and a
     * bottom button bar, then loads and decodes the image on a background thread. The buttons and
     * the loader share state only through the raw and dim arrays declared below.
     */
    void viewLegacyImage(String url) {
        Dialog d = a.regAlert(new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        RabexMotion.page(d.getWindow());
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(0xFF000000);
        final Zoom zoom = new Zoom(a);
        root.addView(zoom, new FrameLayout.LayoutParams(-1,-1));
        final TextView status = a.tv("Loading image...", 14, 0xFFFFFFFF);
        // Gravity 17 centres the text, and the label fills the frame, so it covers the image area
        // until a successful load hides it.
        status.setGravity(17); root.addView(status, new FrameLayout.LayoutParams(-1,-1));
        LinearLayout bar = new LinearLayout(a);
        bar.setOrientation(0); bar.setBackgroundColor(0xCC000000); bar.setPadding(a.dp(6),a.dp(6),a.dp(6),a.dp(6));
        // A one-element array lets the loader thread and the click lambdas share the bytes. It
        // stays null until a bitmap has decoded, and that null is what blocks Save, Share and
        // Info.
        final byte[][] raw = new byte[1][];
        // Width and height from the bounds-only decode, kept at their original size rather than
        // the sampled size, for the Info dialog.
        final int[] dim = new int[2];
        String[] names = {"Close","Rotate","Save","Share","Info"};
        // Each name becomes a text button with weight 1, so the five share the bar width equally.
        // The click handler dispatches on the captured name string.
        for (final String name : names) {
            TextView b = a.tv(name, 14, 0xFFFFFFFF); b.setGravity(17); b.setPadding(0,a.dp(12),0,a.dp(12));
            bar.addView(b, new LinearLayout.LayoutParams(0,-2,1f));
            b.setOnClickListener(v -> {
                if (name.equals("Close")) d.dismiss();
                else if (name.equals("Rotate")) zoom.rotate();
                else {
                    // Until the load succeeds, and for good after a failure, these three actions
                    // only show a toast.
                    if (raw[0] == null) { RabexToast.show(a, "Image not loaded yet", Toast.LENGTH_SHORT); return; }
                    if (name.equals("Save")) save(raw[0], url);
                    else if (name.equals("Share")) share(raw[0], url);
                    else info(url, raw[0].length, dim[0], dim[1]);
                }
            });
        }
        // Gravity 80 pins the wrap-height bar to the bottom, overlaying the lower edge of the
        // image.
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-1,-2); blp.gravity = 80;
        root.addView(bar, blp);
        d.setContentView(root); d.show();
        // Created on the UI thread before the worker starts; its user agent, cookie and referer
        // are sent so the image request looks like the page's own request.
        final SessionRequest session = new SessionRequest(a);
        new Thread(() -> {
            try {
                byte[] bytes;
                // For a data: URL the payload is everything after the first comma. With ";base64"
                // it is Base64-decoded. Otherwise it is percent-decoded, with literal '+' first
                // escaped to %2B so URLDecoder does not turn it into a space; ISO-8859-1 maps each
                // decoded char back to exactly one byte. Example: payload "a+b%41" gives the bytes
                // of "a+bA".
                if (url.startsWith("data:")) {
                    String b64 = url.substring(url.indexOf(',')+1);
                    bytes = url.contains(";base64") ? Base64.decode(b64, 0)
                        : URLDecoder.decode(b64.replace("+", "%2B"), "ISO-8859-1").getBytes("ISO-8859-1");
                } else if (url.startsWith("content://") || url.startsWith("file://")) {
                    InputStream in = url.startsWith("file://") ? new FileInputStream(android.net.Uri.parse(url).getPath())
                        : a.getContentResolver().openInputStream(android.net.Uri.parse(url));
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    try (InputStream source = in) {
                        byte[] buf = new byte[16384]; int n;
                        while ((n = source.read(buf)) > 0) {
                            bo.write(buf, 0, n);
                            // The limit is checked after each write, so the buffer can pass
                            // 40,000,000 bytes by at most one chunk before the read is abandoned
                            // with this message.
                            if (bo.size() > 40000000) throw new IOException("Image is too large to preview (over 40 MB)");
                        }
                    }
                    bytes = bo.toByteArray();
                } else {
                    // Any other scheme goes through HttpURLConnection.
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    try {
                    // All request properties must be set here, because getContentLengthLong below
                    // connects and sends the request.
                    c.setConnectTimeout(10000); c.setReadTimeout(15000);
                    c.setRequestProperty("User-Agent", session.ua);
                    String cookie = session.cookie(url);
                    if (cookie != null) c.setRequestProperty("Cookie", cookie);
                    if (!session.referer.isEmpty()) c.setRequestProperty("Referer", session.referer);
                    // getContentLengthLong is -1 when no length header is sent, so this only
                    // rejects declared oversize bodies. The loop below still caps undeclared ones.
                    if (c.getContentLengthLong() > 40000000L) throw new IOException("Image is too large to preview (over 40 MB)");
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    try (InputStream source = c.getInputStream()) {
                        byte[] buf = new byte[16384]; int n;
                        while ((n = source.read(buf)) > 0) {
                            bo.write(buf, 0, n);
                            if (bo.size() > 40000000) throw new IOException("Image is too large to preview (over 40 MB)");
                        }
                    }
                    bytes = bo.toByteArray();
                    } finally { c.disconnect(); }
                }
                // The first pass reads only the dimensions and allocates no pixels.
                BitmapFactory.Options ob = new BitmapFactory.Options(); ob.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, ob);
                dim[0] = ob.outWidth; dim[1] = ob.outHeight;
                // The sample size doubles until both sides fit within 2600 px. Example: 6000x4000
                // gives 6000/1 and 6000/2 both over 2600, then 6000/4=1500 and 4000/4=1000, so
                // sample is 4 and the bitmap is about 1500x1000. If the bounds pass cannot read
                // the data, the sizes are -1, the loop never runs, and the full decode below
                // returns null.
                int sample = 1;
                while (ob.outWidth / sample > 2600 || ob.outHeight / sample > 2600) sample *= 2;
                BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = sample;
                final Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o2);
                // A null bitmap means BitmapFactory could not decode the bytes; the message ends
                // up in the status label.
                if (bm == null) throw new IOException("This image format cannot be shown here");
                // raw is set only after a successful decode, so the actions unlock only when an
                // image is actually on screen.
                raw[0] = bytes;
                // Visibility 8 is GONE, which removes the status overlay; the bitmap is handed to
                // the view on the UI thread.
                a.runOnUiThread(() -> { status.setVisibility(8); zoom.set(bm); });
            } catch (Throwable t) {
                // Catching Throwable also covers OutOfMemoryError from large decodes. The class
                // name is shown when the exception has no message.
                a.runOnUiThread(() -> status.setText(UiText.t("Could not load image\n")+(t.getMessage()==null?t.getClass().getSimpleName():t.getMessage())));
            }
        }).start();
    }
    /**
     * An ImageView drawn through one Matrix. fit() builds the base transform, and touch gestures
     * post translations and scales onto that same matrix. scale is zoom relative to the fitted
     * size and is kept between 1 and 8. mode is 0 when idle, 1 for a one-finger drag and 2 for a
     * pinch.
     */
    static class Zoom extends ImageView {
        Bitmap bmp; final Matrix m = new Matrix(); float rot = 0, scale = 1, minS = 1, startDist; int mode = 0; float lx, ly; PointF mid = new PointF();
        Zoom(Context c){ super(c); setScaleType(ScaleType.MATRIX); }
        void set(Bitmap b){ bmp = b; setImageBitmap(b); fit(); }
        /**
         * Returns early until a bitmap is set and the view has a width; onSizeChanged calls it
         * again after layout, so set() may run first. At 90 or 270 degrees the bitmap sides swap
         * for fitting. Example: a 1000x500 bitmap in a 500x1000 view gives min(0.5, 2)=0.5 at 0
         * degrees, and with sides swapped to 500x1000 gives min(1, 1)=1 at 90 degrees.
         */
        void fit(){ if (bmp==null||getWidth()==0) return; m.reset(); float bw=(float)(rot%180==0?bmp.getWidth():bmp.getHeight()), bh=(float)(rot%180==0?bmp.getHeight():bmp.getWidth());
            minS = Math.min(getWidth()/bw, getHeight()/bh);
            // The order matters: move the bitmap centre to the origin, rotate about it, scale,
            // then move to the view centre. Any earlier pan or zoom is discarded.
            m.postTranslate(-bmp.getWidth()/2f,-bmp.getHeight()/2f); m.postRotate(rot); m.postScale(minS,minS); m.postTranslate(getWidth()/2f,getHeight()/2f);
            scale = 1; setImageMatrix(m); }
        @Override protected void onSizeChanged(int w,int h,int ow,int oh){ super.onSizeChanged(w,h,ow,oh); fit(); }
        /**
         * rot cycles through 0, 90, 180 and 270, and each turn refits, which resets pan and zoom.
         */
        void rotate(){ rot = (rot+90)%360; fit(); }
        @Override public boolean onTouchEvent(MotionEvent e){
            switch (e.getActionMasked()){
                case MotionEvent.ACTION_DOWN: mode=1; lx=e.getX(); ly=e.getY(); break;
                // A pinch starts only when the second finger lands. Its starting distance and
                // midpoint are recorded, and the midpoint stays the scale pivot for the whole
                // gesture.
                case MotionEvent.ACTION_POINTER_DOWN: if (e.getPointerCount()==2){ mode=2; startDist=dist(e); mid.set((e.getX(0)+e.getX(1))/2,(e.getY(0)+e.getY(1))/2);} break;
                case MotionEvent.ACTION_MOVE:
                    // Drag moves the image by the finger's change since the last event.
                    if (mode==1){ m.postTranslate(e.getX()-lx, e.getY()-ly); lx=e.getX(); ly=e.getY(); }
                    else if (mode==2 && e.getPointerCount()>=2){ float d=dist(e); if (startDist>10){ float f=d/startDist; float ns=scale*f; if (ns<1) f=1/scale; if (ns>8) f=8/scale; m.postScale(f,f,mid.x,mid.y); scale*=f; startDist=d; } }
                    // The matrix is reapplied on every move event, even when nothing changed.
                    setImageMatrix(m); break;
                case MotionEvent.ACTION_UP: mode=0; if (scale<1.02f){ e.getX(); } break;
                // Lifting either finger of a pinch sets mode to 0, so dragging does not resume
                // until a new first touch.
                case MotionEvent.ACTION_POINTER_UP: mode=0; break;
            } return true;
        }
        /**
         * Straight-line distance between pointers 0 and 1.
         */
        float dist(MotionEvent e){ float dx=e.getX(0)-e.getX(1), dy=e.getY(0)-e.getY(1); return (float)Math.sqrt(dx*dx+dy*dy); }
    }
    // Guess the file extension from the image's magic bytes.
    String ext(byte[] b){
        // Only a few leading bytes are compared. Anything that matches none of the tests is named
        // jpg.
        if (b.length > 3 && (b[0] & 0xff) == 137 && b[1] == 80) return "png";
        if (b.length > 3 && b[0] == 71 && b[1] == 73) return "gif";
        // This test reads bytes 8 and 9, which is why it needs a longer array than the others.
        if (b.length > 12 && b[8] == 87 && b[9] == 69) return "webp";
        return "jpg";
    }
    /**
     * Writes through MediaStore only on API 29 and newer, into a Pictures subfolder; older
     * versions get a toast and nothing is written. The file name is the current millisecond time
     * plus ext(b), and the MIME type maps jpg to jpeg and uses the other extensions unchanged.
     */
    void save(byte[] b, String url) {
        try {
            String name = "UCTurbo-"+System.currentTimeMillis()+"."+ext(b);
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/"+(ext(b).equals("jpg")?"jpeg":ext(b)));
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/UCTurbo");
                // An exception from the insert or the write falls through to the "Save failed"
                // toast.
                android.net.Uri u = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                try (OutputStream os = a.getContentResolver().openOutputStream(u)) { os.write(b); }
            } else {
                RabexToast.show(a, "Saving here needs Android 10+. Use Download image instead.", Toast.LENGTH_LONG); return;
            }
            // Reached only on the API 29 path, because the else branch returns first.
            RabexToast.show(a, "Saved to Pictures/UCTurbo", Toast.LENGTH_LONG);
        } catch (Exception e) { RabexToast.show(a,"Save failed", Toast.LENGTH_SHORT); }
    }
    /**
     * Sharing is handed to Gallery443Ui.shareBytes; any exception becomes a short failure toast.
     */
    void share(byte[] b, String url) {
        try {
            Gallery443Ui.shareBytes(a, b, UiText.t("Share image"));
        } catch (Exception e) { RabexToast.show(a,"Share failed", Toast.LENGTH_SHORT); }
    }
    /**
     * n is the byte count, formatted by DlEngine.size. A URL longer than 160 characters is cut to
     * 160 and followed by "...".
     */
    void info(String url, int n, int w, int h) {
        a.ab().setTitle(UiText.t("Image information"))
            .setMessage(UiText.t("Size: ")+w+" x "+h+UiText.t(" px\nFile size: ")+DlEngine.size(n)+UiText.t("\nSource: ")+a.hostOf(url)
            + "\n\n" + (url.length()>160? url.substring(0,160)+"...": url))
            .setPositiveButton(UiText.t("OK"), null).show();
    }

    /* ========== Install web app (PWA shortcut) ========== */
    void installApp() {
        // The tab is captured now; later callbacks compare it, its WebView and its permission
        // epoch against the live state before showing anything.
        final MainActivity.Tab tab = a.tab();
        // Private tabs are refused at once with an explanation.
        if (tab.incognito) {
            MainActivity.shortToast437(a, "Open the site in a normal tab to add a web app",
                "Web app shortcuts are saved outside private browsing. Open the site in a normal tab to add one.");
            return;
        }
        final WebView wv = tab.wv;
        final String u = wv == null ? null : wv.getUrl();
        // If the epoch changes before the dialog appears or before its button is pressed, the
        // result is dropped.
        final long permissionEpoch = tab.permissionEpoch;
        // The "http" prefix admits both http and https pages.
        if (u == null || !u.startsWith("http")) { RabexToast.show(a,"Open a web page first", Toast.LENGTH_SHORT); return; }
        if (Build.VERSION.SDK_INT < 26) { RabexToast.show(a,"Needs Android 8 or newer", Toast.LENGTH_LONG); return; }
        // Read the manifest link, icon, title and theme-color.
        String js = "(function(){var l=document.querySelector('link[rel=manifest]');"
            +"var i=document.querySelector('link[rel~=icon],link[rel=apple-touch-icon]');"
            +"var c=document.querySelector('meta[name=theme-color]');"
            +"return JSON.stringify({m:l?l.href:'',i:i?i.href:'',t:document.title||'',c:c?c.content:''})})()";
        // The script's result goes through Core450Logic.jsString before parsing. A parse failure
        // leaves all four fields empty, which the flow then treats as a page with no manifest.
        wv.evaluateJavascript(js, r -> {
            String json = Core450Logic.jsString(r);
            String href = "", icon = "", title = "", theme = "";
            try {
                JSONObject jo = new JSONObject(json);
                href = jo.optString("m"); icon = jo.optString("i"); title = jo.optString("t");
                theme = jo.optString("c");
            } catch (Exception ignored) {}
            final String mHref = href, mIcon = icon, mTitle = title, mTheme = theme;
            // Detection: is a service worker registered here? Async, so it is read best-effort later.
            final String[] swState = {"unknown"};
            // Sets window.__rsw to 'pending' at once and replaces it when getRegistration settles.
            // The callback ignores the immediate return, and the polling loop reads the global
            // later.
            try { wv.evaluateJavascript("(function(){window.__rsw='pending';if(!('serviceWorker' in navigator)){window.__rsw='unsupported';return 0}"
                + "navigator.serviceWorker.getRegistration().then(function(r){window.__rsw=r?'yes':'no'}).catch(function(){window.__rsw='unknown'});return 0})()", x -> {}); } catch (Throwable ignored) {}
            final String mIco = mIcon, mUrl = u;
            new Thread(() -> {
                // Defaults come from the page: start is the page URL, name its title, icon its
                // link icon and theme its meta tag. Manifest values replace them where present.
                String start = u, theme2 = mTheme, name = mTitle, icoUrl = mIco, disp = "", scope = "", whyNot = "";
                boolean found = false;
                try {
                    // An empty href means no manifest link, so found stays false and the dialog
                    // offers a plain shortcut only.
                    if (!mHref.isEmpty()) {
                        // get() accepts HTTPS only. If the fetch or JSON parse throws, the outer
                        // catch skips everything and found stays false. An exception after this
                        // line keeps found true with whatever was set so far.
                        JSONObject man = new JSONObject(get(ExternalUrl.valid(mHref)));
                        found = true;
                        String display = man.optString("display", "");
                        JSONArray ics = man.optJSONArray("icons");
                        // Checks for a real web app: name, start_url, a standalone-like display and icons.
                        boolean dispOk = display.equals("standalone") || display.equals("fullscreen") || display.equals("minimal-ui");
                        // Only the first failing check is recorded, in the order name, start_url,
                        // display, icons. The start_url origin check further down can still
                        // replace it.
                        if (man.optString("name", man.optString("short_name", "")).isEmpty()) whyNot = "manifest has no name";
                        else if (!man.has("start_url")) whyNot = "manifest has no start_url";
                        else if (!dispOk) whyNot = "manifest display is not standalone";
                        else if (ics == null || ics.length() == 0) whyNot = "manifest has no icons";
                        // disp is recorded only for the three accepted display values.
                        if (dispOk) disp = display;
                        // track the scope and theme for the evidence panel
                        theme2 = man.optString("theme_color", theme2);
                        if (man.has("scope")) {
                            try {
                                // scope is resolved against the manifest URL and kept only if it
                                // is HTTPS with the same normalized origin as the page. Otherwise
                                // it is empty and later shown as the default.
                                String sc = new URL(new URL(mHref), man.getString("scope")).toString();
                                scope = sc.startsWith("https://") && WebOrigin.normalize(sc) != null && WebOrigin.normalize(sc).equals(WebOrigin.normalize(u)) ? sc : "";
                            } catch (Exception ignored) { scope = ""; }
                        }
                        // short_name is preferred over name for the shortcut label.
                        String mN = man.optString("short_name", man.optString("name", ""));
                        if (!mN.isEmpty()) name = mN;
                        if (man.has("start_url")) {
                            try {
                                // Resolved against the manifest URL, so a relative start_url such
                                // as "./" points to the manifest's directory.
                                start = new URL(new URL(mHref), man.getString("start_url")).toString();
                                // The start page must stay on the page's own HTTPS origin.
                                if (ExternalUrl.valid(start).isEmpty() || !start.startsWith("https://")
                                    || WebOrigin.normalize(start) == null || !WebOrigin.normalize(start).equals(WebOrigin.normalize(u))) {
                                    // An off-origin or non-HTTPS start falls back to the page URL
                                    // and marks the manifest as failing, so only a plain shortcut
                                    // is offered.
                                    whyNot = "start_url must use the same HTTPS origin";
                                    start = u;
                                }
                            } catch (Exception ignored) { start = u; }
                        }
                        // For each icon, the number before the first space or 'x' in sizes is
                        // taken, and the largest value up to 512 is kept; ties go to the later
                        // entry because of >=. Example: entries "48x48", "192x192" and "1024x1024"
                        // pick 192. An entry like "any" parses as 0 and still wins while nothing
                        // larger has been seen.
                        if (ics != null) {
                            int pick = 0;
                            for (int k = 0; k < ics.length(); k++) {
                                JSONObject ic = ics.optJSONObject(k);
                                String szStr = ic.optString("sizes", "0x0").split("[ x]")[0];
                                int sz = 0; try { sz = Integer.parseInt(szStr); } catch (Exception ignored) {}
                                if (sz >= pick && sz <= 512) {
                                    try { icoUrl = new URL(new URL(mHref), ic.getString("src")).toString(); } catch (Exception ignored) {}
                                    pick = sz;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
                // Re-read the service-worker registration state now. getRegistration() is
                // asynchronous, so wait briefly for the window global to settle.
                for (int k = 0; k < 8; k++) {
                    final CountDownLatch latch = new CountDownLatch(1);
                    final String[] nextState = {""};
                    a.runOnUiThread(() -> {
                        try {
                            wv.evaluateJavascript("window.__rsw||'pending'", value -> {
                                nextState[0] = value == null ? "" : value.replace("\"", "");
                                latch.countDown();
                            });
                        } catch (Throwable ignored) { latch.countDown(); }
                    });
                    // A timeout leaves nextState empty, and the loop simply polls again.
                    try { latch.await(400, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
                    if (!nextState[0].isEmpty() && !nextState[0].equals("pending")) {
                        swState[0] = nextState[0]; break;
                    }
                }
                // A blank title and manifest name fall back to the page host.
                if (name == null || name.trim().isEmpty()) name = a.hostOf(u);
                // The label is cut to 24 characters for the launcher.
                final String shortLabel = name.length() > 24 ? name.substring(0, 24) : name;
                final String label = shortLabel;
                final String finalStart = start, finalName = label, finalIco = icoUrl, finalTheme = theme2, finalDisp = disp, finalScope = scope;
                // finalApp is true only when the manifest loaded and no check recorded a reason.
                final String finalWhy = found ? whyNot : "no web app manifest found";
                final boolean finalApp = found && whyNot.isEmpty();
                // Any state other than yes, no or unsupported, including a poll that never
                // settled, is shown as unknown.
                final String swText = swState[0].equals("yes") ? "registered" : swState[0].equals("no") ? "not registered" : swState[0].equals("unsupported") ? "not supported on this page" : "unknown";
                Bitmap preview = null;
                try {
                    if (!finalIco.isEmpty()) {
                        // The icon is fetched through getBytes, so it has the same HTTPS,
                        // no-redirect and 3 MB limits. On failure preview stays null and pin falls
                        // back to a cached icon, then to the app icon.
                        byte[] b = getBytes(finalIco);
                        preview = BitmapFactory.decodeByteArray(b, 0, b.length);
                    }
                } catch (Exception ignored) {}
                final Bitmap fpreview = preview;
                a.runOnUiThread(() -> {
                    // The result is dropped if the tab was closed, its WebView replaced, its
                    // permissions reset, or the page navigated away while the worker ran.
                    if (!a.tabs.contains(tab) || tab.wv != wv || tab.permissionEpoch != permissionEpoch ||
                        !mUrl.equals(wv.getUrl())) return;
                    if (a.motionPaused) return;
                    // Duplicate detection by URL.
                    JSONArray existing = a.arr("pwas");
                    for (int k = 0; k < existing.length(); k++)
                        if (existing.optJSONObject(k).optString("url").equals(finalStart)) {
                            RabexToast.show(a,UiText.t("Already installed: ")+finalName, Toast.LENGTH_SHORT); return;
                        }
                    String truth = (finalApp
                        ? UiText.t("Valid web app manifest found (name, start page, standalone display, icons).")
                        : UiText.t("Why: ")+finalWhy+". You can still add a plain home screen shortcut; it is not a web app.")
                        + UiText.t("\nScope: ") + (finalScope.isEmpty() ? (a.hostOf(finalStart)+"/ (default)") : (finalScope.replace("https://","")+" (same site only)"))
                        + UiText.t("\nTheme color: ") + (finalTheme.isEmpty() ? "not set" : finalTheme)
                        + UiText.t("\nService worker: ") + swText;
                    PlainPopupCard.present(a, a.ab(),
                        finalApp ? "Add web app shortcut" : "Plain shortcut only",
                        UiText.t("Name: ")+finalName+UiText.t("\nAddress: ")+a.hostOf(finalStart)+"\n"
                        + truth
                        + UiText.t("\n\nThe shortcut opens this site in Rabex Browser."))
                        .setPositiveButton(UiText.t(finalApp ? "Request shortcut" : "Add shortcut only"), (di,w)->{
                            // Checked again at click time because the dialog can stay open while
                            // the tab changes; this check also refuses a tab that became private.
                            if (!a.tabs.contains(tab)||tab.wv!=wv||tab.permissionEpoch!=permissionEpoch||
                                tab.incognito)
                                return;
                            // Detection results travel to pin as meta and are merged into the
                            // stored list entry, where the Details view reads them.
                            JSONObject meta = new JSONObject();
                            try { meta.put("app", finalApp);
                                  if (!finalDisp.isEmpty()) meta.put("disp", finalDisp);
                                  if (!finalScope.isEmpty()) meta.put("scope", finalScope);
                                  if (!finalTheme.isEmpty()) meta.put("theme", finalTheme);
                                  meta.put("sw", swText);
                            } catch (Exception ignored) {}
                            pin(finalName, finalStart, fpreview, meta);
                        }).setNegativeButton(UiText.t("Cancel"), null).show();
                });
            }).start();
        });
    }
    // HTTPS GET of a web-app manifest, decoded as UTF-8.
    String get(String url) throws IOException {
        // Only HTTPS addresses that ExternalUrl.valid accepts are fetched; anything else throws,
        // which the caller treats as no manifest.
        if (ExternalUrl.valid(url).isEmpty() || !url.startsWith("https://"))
            throw new IOException("HTTPS manifest required");
        return new String(getBytes(url), "UTF-8");
    }

    // Bounded HTTPS fetch without redirects, at most 3 MB.
    byte[] getBytes(String url) throws IOException {
        // The fetch runs only when no default CookieHandler is installed, so HttpURLConnection has
        // no cookie store to add cookies from.
        if (ExternalUrl.valid(url).isEmpty() || !url.startsWith("https://") || CookieHandler.getDefault() != null)
            throw new IOException("Unsupported resource");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx answer fails the 200 check below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        try {
            if (c.getResponseCode() != 200) throw new IOException("Resource unavailable");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream stream = c.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = stream.read(buffer)) > 0) {
                    // The size is checked before writing, so output never goes past 3,000,000
                    // bytes; a body of exactly that size is accepted.
                    if (output.size() + count > 3_000_000)
                        throw new IOException("Resource too large");
                    output.write(buffer, 0, count);
                }
            }
            return output.toByteArray();
        } finally { c.disconnect(); }
    }

    // Add a launcher shortcut that opens `url` in this browser.
    void pin(String name, String url, Bitmap icon) { pin(name, url, icon, null); }

    // Also records the shortcut in the browser's web app list; optional meta is merged into the entry.
    void pin(String name, String url, Bitmap icon, JSONObject meta) {
        // Steps run in order: version check, URL check, launcher support, icon fallback, pin
        // request, icon cache, list entry. An exception at any step shows "Could not add
        // shortcut".
        if (Build.VERSION.SDK_INT < 26) {
            RabexToast.show(a,"Home screen shortcuts need Android 8 or newer", Toast.LENGTH_LONG); return;
        }
        if (ExternalUrl.valid(url).isEmpty()) { RabexToast.show(a,"Invalid web shortcut address", Toast.LENGTH_LONG); return; }
        try {
            ShortcutManager sm = (ShortcutManager) a.getSystemService(Context.SHORTCUT_SERVICE);
            if (sm == null || !sm.isRequestPinShortcutSupported()) {
                RabexToast.show(a,"Your launcher does not support home screen shortcuts", Toast.LENGTH_LONG); return;
            }
            // With no icon passed in, the icon cached for this URL is used; if none exists either,
            // the app's launcher icon is used below.
            if (icon == null) icon = loadIcon(url); // previously saved one
            Intent i = new Intent(a, MainActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.setData(android.net.Uri.parse(url));
            // The shortcut opens MainActivity with a VIEW intent for the URL and the boolean extra
            // "pwa".
            i.putExtra("pwa", true);
            // The id comes from the URL hash, so asking again for the same URL reuses the same
            // shortcut id.
            ShortcutInfo si = new ShortcutInfo.Builder(a, "pwa"+Math.abs(url.hashCode()))
                .setShortLabel(name).setLongLabel(name)
                .setIcon(icon != null ? Icon.createWithBitmap(icon)
                                      : Icon.createWithResource(a, R.mipmap.ic_launcher))
                .setIntent(i).build();
            sm.requestPinShortcut(si, null);
            // Caching the icon lets a later Request home shortcut from the list reuse it without
            // fetching.
            if (icon != null) saveIcon(url, icon);
            // Android receives the pin request first; the browser's list entry is written afterwards,
            // unless an entry for this URL already exists.
            JSONArray arr = a.arr("pwas");
            boolean dup = false;
            for (int k = 0; k < arr.length(); k++) if (arr.optJSONObject(k).optString("url").equals(url)) { dup = true; break; }
            if (!dup) {
                // The base fields are name, url and the time in milliseconds. Meta keys are copied
                // afterwards, so a meta key with the same name would replace a base field.
                JSONObject e = new JSONObject().put("name", name).put("url", url).put("t", System.currentTimeMillis());
                if (meta != null) { java.util.Iterator<String> it = meta.keys(); while (it.hasNext()) { String key = it.next(); e.put(key, meta.opt(key)); } }
                arr.put(e); a.save("pwas", arr);
            }
        } catch (Exception e) { RabexToast.show(a,"Could not add shortcut", Toast.LENGTH_SHORT); }
    }
    // Cache of web-app icons in app storage
    java.io.File iconFile(String url) { return new java.io.File(new java.io.File(a.getFilesDir(), "webapp-icons"), "ic"+Math.abs(url.hashCode())+".png"); }
    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    Bitmap loadIcon(String url){ try { java.io.File f = iconFile(url); if (f.isFile()) return android.graphics.BitmapFactory.decodeFile(f.getAbsolutePath()); } catch (Throwable ignored) {} return null; }
    /**
     * Creates the icon directory first and writes a lossless PNG; failures are ignored so pin
     * still finishes.
     */
    void saveIcon(String url, Bitmap b){ try { new java.io.File(a.getFilesDir(), "webapp-icons").mkdirs(); try (java.io.FileOutputStream os = new java.io.FileOutputStream(iconFile(url))) { b.compress(Bitmap.CompressFormat.PNG,100,os);} } catch (Throwable ignored) {} }

    // Manage the browser's list of web app shortcuts.
    void apps() {
        // Lists stored web app entries. Each row opens an action menu, and edits write the same
        // array back and rebuild the page.
        JSONArray arr = a.arr("pwas");
        LinearLayout c = a.mbody();
        final Dialog[] box = new Dialog[1];
        // The one-element array lets nested dialog handlers dismiss this page before it is
        // rebuilt.
        Dialog d = a.mpage("Web apps", c); box[0] = d;
        c.addView(a.tv("Sites you added with \"Install web app\". They are shortcuts that open inside Rabex Browser, separate from ordinary bookmarks.", 13, a.cSub()));
        if (arr.length() == 0) {
            c.addView(a.t15().emptyAct("No web apps yet.\nOpen a site, then Menu > Install web app.", "Start browsing", () -> a.t15().closePages()));
        }
        for (int i = 0; i < arr.length(); i++) {
            final JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            final int idx = i;
            // Only entries created with metadata have the "app" key, so other entries show no kind
            // suffix.
            String kindStr = o.has("app") ? ((o.optBoolean("app")?UiText.t("  \u00b7  web app"):UiText.t("  \u00b7  plain shortcut"))) : "";
            c.addView(a.mrow(o.optString("name"), a.hostOf(o.optString("url"))+kindStr, () ->
                a.ab().setTitle(o.optString("name"))
                .setItems(UiText.t(new String[]{"Launch","Details","Site permissions","Rename in this list","Request home shortcut","Clear site storage","Remove from this list"}), (x,w)->{
                    // Launch closes the page, creates a tab with newTab(false) and loads the
                    // stored URL there.
                    if (w==0){ box[0].dismiss(); a.newTab(false); a.openUrl(o.optString("url")); }
                    else if (w==1){
                        // A missing or zero timestamp shows "not recorded"; otherwise the device's
                        // date format is used.
                        String added = o.optLong("t",0)>0 ? android.text.format.DateFormat.getDateFormat(a).format(new java.util.Date(o.optLong("t"))) : "not recorded";
                        PlainPopupCard.present(a, a.ab(), o.optString("name"),
                        UiText.t("Type: ")+(o.has("app")?(o.optBoolean("app")?UiText.t("web app (valid manifest)"):UiText.t("plain shortcut")):UiText.t("not recorded"))
                        + UiText.t("\nDisplay mode: ")+(o.optString("disp").isEmpty()?UiText.t("not recorded"):o.optString("disp"))
                        + UiText.t("\nScope: ")+(o.optString("scope").isEmpty()?UiText.t("not recorded"):o.optString("scope"))
                        + UiText.t("\nTheme color: ")+(o.optString("theme").isEmpty()?UiText.t("not recorded"):o.optString("theme"))
                        + UiText.t("\nService worker: ")+(o.optString("sw").isEmpty()?UiText.t("not recorded"):o.optString("sw"))
                        + UiText.t("\nAdded: ")+added).setPositiveButton(UiText.t("Close"), null).show();
                    }
                    else if (w==2){ a.showSiteSettings(a.hostOf(o.optString("url"))); }
                    else if (w==3){ final EditText e=new EditText(a); e.setText(o.optString("name"));
                        RabexFooter.builder(a, a.dark()?R.style.UcDlgD:R.style.UcDlgL)
                        .setTitle(UiText.t("Rename list entry"))
                        .setMessage(UiText.t("Changes this list only. Existing launcher icons may keep their old label."))
                        .setView(e).setPositiveButton(UiText.t("Save"), (x2,y)->{
                            // The name is trimmed. An empty name or one over 64 characters is
                            // ignored without a message. o is the live element of arr, so the put
                            // edits arr before it is saved.
                            String newName=e.getText().toString().trim();
                            if (!newName.isEmpty()&&newName.length()<=64){try{o.put("name",newName);a.save("pwas",arr);box[0].dismiss();apps();}catch(Exception ignored){}}
                        }).setNegativeButton(UiText.t("Cancel"), null).show();
                    }
                    else if (w==4){ pin(o.optString("name"), o.optString("url"), null); }
                    else if (w==5){
                        String host = a.hostOf(o.optString("url"));
                        PlainPopupCard.present(a, RabexFooter.builder(a, a.dark()?R.style.UcDlgD:R.style.UcDlgL),
                        "Clear site storage?", UiText.t("Clears cookies and stored site data for ")+host+UiText.t(". This signs you out of ")+host+UiText.t(". The shortcut stays."))
                        .setPositiveButton(UiText.t("Clear"), (x2,y)->{
                            // If clearSiteCookies returns false, nothing further happens. Web
                            // storage is then deleted for the https origin of the host only.
                            if (!a.clearSiteCookies(host)) return;
                            try { android.webkit.WebStorage.getInstance().deleteOrigin("https://"+host); } catch (Throwable ignored) {}
                            RabexToast.show(a, UiText.t("Site storage cleared for ")+host, Toast.LENGTH_SHORT);
                        }).setNegativeButton(UiText.t("Cancel"), null).show();
                    }
                    else { JSONArray n=new JSONArray(); for (int k=0;k<arr.length();k++) if (k!=idx) n.put(arr.opt(k)); a.save("pwas", n); box[0].dismiss();
                        RabexToast.show(a,"Removed from list. Remove the home screen icon yourself (long-press it).", Toast.LENGTH_LONG); }
                }).show()));
        }
        d.show();
    }

    /* ========== Workspaces ========== */
    void workspaces() {
        // Private Mode blocks the whole page.
        if (a.privateWorldActive) {
            a.unavailableFeature("Workspaces", "Normal workspaces are unavailable in Private Mode. Private tabs save in protected mode instead."); return;
        }
        // Loaded once per page build. Handlers change this array, save it, then dismiss and reopen
        // the page to show the change.
        final JSONArray arr = a.arr("workspaces");
        LinearLayout c = a.mbody();
        final Dialog d = a.mpage("Workspaces", c);
        c.addView(a.tv("A workspace is a saved set of tabs, for example Shopping or Study. Opening one adds its tabs and leaves your current tabs alone.", 13, a.cSub()));
        c.addView(a.mrow("Save current tabs as workspace", null, () -> {
            final EditText e = new EditText(a); e.setHint(UiText.t("Name, e.g. Study"));
            a.ab().setTitle(UiText.t("New workspace")).setView(e).setPositiveButton(UiText.t("Save"), (x,w)->{
                String name = e.getText().toString().trim(); if (name.isEmpty()) return;
                try {
                    JSONArray tabs = new JSONArray();
                    // Each non-private tab contributes its live WebView URL, or its stored url
                    // when there is no WebView, and only http or https addresses are kept. A null
                    // title is stored as empty.
                    for (MainActivity.Tab t : a.tabs) if (!t.incognito) { String u = t.wv!=null&&t.wv.getUrl()!=null?t.wv.getUrl():t.url; if (u!=null&&u.startsWith("http")) tabs.put(new JSONObject().put("url", u).put("title", t.title==null?"":t.title)); }
                    // A workspace with no web tabs is never created; names are not checked for
                    // duplicates.
                    if (tabs.length()==0){ RabexToast.show(a,"No web tabs to save", Toast.LENGTH_SHORT); return; }
                    arr.put(new JSONObject().put("name", name).put("tabs", tabs)); a.save("workspaces", arr); d.dismiss(); workspaces();
                } catch (Exception ex) {}
            }).setNegativeButton(UiText.t("Cancel"), null).show();
        }));
        for (int i = 0; i < arr.length(); i++) {
            final JSONObject o = arr.optJSONObject(i);
            final JSONArray tabs = o.optJSONArray("tabs");
            final int idx = i;
            c.addView(a.mrow(o.optString("name"), tabs.length()+UiText.t(" tabs"), () -> a.ab().setTitle(o.optString("name"))
                .setItems(UiText.t(new String[]{"Open tabs","Replace with current tabs","Delete"}), (x,w)->{
                    // Open appends new Tab objects carrying only url and title, shows the last one
                    // and persists the tab list; existing tabs are untouched.
                    if (w==0){ d.dismiss(); for (int k=0;k<tabs.length();k++){ MainActivity.Tab t=new MainActivity.Tab(); t.url=tabs.optJSONObject(k).optString("url"); t.title=tabs.optJSONObject(k).optString("title"); a.tabs.add(t);} a.showTab(a.tabs.size()-1); a.persistTabs(); }
                    else if (w==1){ try { JSONArray nt = new JSONArray();
                        for (MainActivity.Tab t:a.tabs) if (!t.incognito){ String u=t.wv!=null&&t.wv.getUrl()!=null?t.wv.getUrl():t.url; if (u!=null&&u.startsWith("http")) nt.put(new JSONObject().put("url",u).put("title",t.title==null?"":t.title)); }
                        // Replace only writes when at least one web tab exists; otherwise the old
                        // tab set stays and nothing is shown.
                        if (nt.length()>0){ o.put("tabs", nt); a.save("workspaces", arr); RabexToast.show(a,"Updated", Toast.LENGTH_SHORT); d.dismiss(); workspaces(); }
                    } catch (Exception ignored) {} }
                    else { JSONArray n=new JSONArray(); for (int k=0;k<arr.length();k++) if (k!=idx) n.put(arr.opt(k)); a.save("workspaces", n); d.dismiss(); workspaces(); }
                }).show()));
        }
        d.show();
    }

    /**
     * Request code that onResult claims for this class.
     */
    private static final int CENTER_CHOOSER_REQUEST = 7750;
    /**
     * Pairs of a storage key and its display label.
     */
    static final String[][] EXP={{"dial","Speed Dial"},{"tgroups","Tab groups"},{"workspaces","Old workspaces"},{"ws2Sessions","Named Workspaces"},{"notes","Notes"},{"research","Research"},{"history","History"},{"pwas","Web apps list"}};
    String pendingExport = "", pendingKey = "";

    void exportCenter() {}
    private void exportCenterAction1() {}
    private void exportCenterAction3(String[] d) {}
    private void exportCenterAction2() {}
    void importCenter() {}
    /**
     * Forwards to the activity's importBackup.
     */
    private void importCenterAction2() { a.importBackup(); }
    private void importCenterAction1() {}

    /**
     * ImageWorkspace gets first chance at every result. Only CENTER_CHOOSER_REQUEST is then
     * claimed, and it clears pendingExport whatever the result code. Returning false leaves other
     * codes to the caller.
     */
    boolean onResult(int requestCode, int resultCode, Intent data) {
        if (ImageWorkspace.result(requestCode, resultCode, data)) return true;
        if (requestCode != CENTER_CHOOSER_REQUEST) return false;
        pendingExport = "";
        return true;
    }

}
