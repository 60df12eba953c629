/*
 * Builds the Private Space screens on top of MainActivity: a home page with six category tiles and
 * an add sheet, and per-category pages that list private files either as a card grid or, for
 * photos and videos, as a date-grouped square grid that can be zoomed by pinch or tap. Home and
 * category pages are dialogs made by page(), and each rebuilds its content through a Runnable when
 * its window regains focus and the folder signature has changed. Thumbnails load lazily:
 * thumbsOnScroll picks the tiles near the viewport, and thumb() checks a static bitmap cache and
 * failure set before decoding on a two-thread background pool. Results return to the UI thread and
 * are applied only if the dialog still shows and the image view still carries the same key. Each
 * category page keeps its selection in one Sel object, which toggle, setSelecting, paintTile and
 * updateBar keep consistent with the views.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.MainActivity.mb;
import static com.privonex.ucturbo.UiText.f;
import static com.privonex.ucturbo.UiText.t;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Instances hold only the activity reference; the thumbnail cache, failure set and metadata map
 * are static, so they are shared across pages and across instances.
 */
final class PrivateSpaceUi {
    final MainActivity a;
    PrivateSpaceUi(MainActivity activity) { a = activity; }
    int dp(float value) { return a.dp(value); }
    boolean dark() { return a.dark(); }
    /**
     * Lists the private folder and keeps plain files of the requested category, or of every
     * category when category is negative, sorted newest first by FILE_STAMP. If listFiles returns
     * null, the result is an empty list rather than an error.
     */
    List<File> files(int category) {
        File[] found = a.privDir().listFiles();
        List<File> out = new ArrayList<>();
        if (found == null) return out;
        for (File file : found) {
            if (!file.isFile()) continue;
            String name = file.getName();
            // A file is skipped only when its name has both the import- prefix and the .part
            // suffix, so a name such as import-a.jpg is still listed.
            if (name.startsWith("import-") && name.endsWith(".part")) continue;
            // A category of -1 passes every file; otherwise privateFileCategory must match
            // exactly.
            if (category >= 0 && a.privateFileCategory(name) != category) continue;
            out.add(file);
        }
        PrivateGallery437.sortNewestFirst(out, FILE_STAMP);
        return out;
    }
    /**
     * Prefers the display name recorded by PrivateHide for this stored name, trimmed, and ignores
     * it when blank. Any exception from that lookup falls through to a name derived from the
     * stored file name.
     */
    static String displayName(MainActivity a, File file) {
        try {
            PrivateHide.Entry e = PrivateHide.find(a, file.getName());
            if (e != null && e.displayName != null && !e.displayName.trim().isEmpty()) return e.displayName.trim();
        } catch (Throwable ignored) {}
        String stored = PrivateFileCipher.stripSuffix(file.getName());
        // After stripSuffix, a name that starts with 32 lowercase hex digits and a dash loses that
        // 33-character prefix, so "0123456789abcdef0123456789abcdef-cat.jpg" gives "cat.jpg". Any
        // other name is returned unchanged.
        return stored.matches("[0-9a-f]{32}-.+") ? stored.substring(33) : stored;
    }
    /**
     * A cheap change fingerprint of the folder made of count, total bytes and newest lastModified
     * joined by colons. Three files of 1000, 2000 and 500 bytes give "3:3500:" followed by the
     * newest time. Unlike files(), it counts every entry, including .part files and directories,
     * so any of them changing alters it.
     */
    String signature() {
        File[] found = a.privDir().listFiles();
        long count = 0, size = 0, newest = 0;
        if (found != null) for (File f : found) { count++; size += f.length(); newest = Math.max(newest, f.lastModified()); }
        return count + ":" + size + ":" + newest;
    }
    /**
     * Takes a baseline signature now. Each time the dialog window gains focus while showing, it
     * recomputes the signature, and only a different value runs rebuild and becomes the new
     * baseline. The one-element array lets the lambda replace the baseline. If adding the listener
     * throws, for example because there is no window, the page simply gets no automatic refresh.
     */
    void refreshOnFocus(final Dialog d, final Runnable rebuild) {
        final String[] last = { signature() };
        try {
            d.getWindow().getDecorView().getViewTreeObserver()
                .addOnWindowFocusChangeListener(focused -> {
                    if (!focused || !d.isShowing()) return;
                    String now = signature();
                    if (!now.equals(last[0])) { last[0] = now; rebuild.run(); }
                });
        } catch (Throwable ignored) {}
    }
    /**
     * Builds the header with FeatureTheme.hero, using a close action that dismisses the dialog.
     * When a menu callback is given, the menu opens anchored on the header view itself, and
     * built[] lets the lambda refer to that view before hero returns it.
     */
    View hero(final Dialog d, String titleText, boolean buttonHome, final MenuCallback menu) {
        final View[] built = new View[1];
        built[0] = FeatureTheme.hero(a, 18, d::dismiss,
            menu == null ? null : () -> menu.open(built[0]));
        // With buttonHome false, the code walks the header's first child for HeroTitle views and
        // sets them to show titleText plainly. The casts assume that layout; if it differs, the
        // catch leaves the default title in place.
        if (!buttonHome) {
            try {
                FrameLayout houseStage = (FrameLayout) built[0];
                FrameLayout card = (FrameLayout) houseStage.getChildAt(0);
                for (int index = 0; index < card.getChildCount(); index++) {
                    if (card.getChildAt(index) instanceof FeatureTheme.HeroTitle) {
                        FeatureTheme.HeroTitle logo = (FeatureTheme.HeroTitle) card.getChildAt(index);
                        logo.fixed = titleText;
                        logo.plain = true;
                        logo.setContentDescription(f("Private %s", t(titleText)));
                        logo.invalidate();
                    }
                }
            } catch (Throwable ignored) {}
        }
        return built[0];
    }
    /**
     * Home and category pages are created here: the dialog comes from mpage, then its window goes
     * through secureWindow and optionB, and the dialog is registered with Lock451.track before it
     * is returned unshown.
     */
    Dialog page(LinearLayout content) {
        Dialog d = a.mpage("Private Space", content, 18);
        MainActivity.secureWindow(d.getWindow());
        FeatureTheme.optionB(a, d.getWindow());
        Lock451.track(d);
        return d;
    }
    /**
     * A rounded fill with a hairline stroke, with colours picked by theme. Math.max keeps the
     * stroke at least one pixel even where dp(1) would round to zero.
     */
    GradientDrawable glass(float radius) {
        GradientDrawable g=new GradientDrawable();
        g.setCornerRadius(dp(radius)); g.setColor(dark()?773530163:-637534209);
        g.setStroke(Math.max(1,dp(1)),dark()?872415231:523908206); return g;
    }
    void home(){ home(null); }
    /**
     * Builds the home page as a header with menu, a body filled by fillHome, a floating add
     * button, and a focus refresh. When onLeave is given, it runs when the dialog's decor view
     * detaches from its window. galleryCleanup(true) is called after the dialog is shown.
     */
    void home(final Runnable onLeave){
        LinearLayout root=new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        final Dialog d=page(root);
        if(onLeave!=null){
            d.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
                @Override public void onViewAttachedToWindow(View v){}
                @Override public void onViewDetachedFromWindow(View v){ onLeave.run(); }
            });
        }
        root.addView(hero(d,"Rabex Browser Private Space",true,anchor->menu(anchor,d)),new LinearLayout.LayoutParams(-1,dp(118)));
        final LinearLayout body=new LinearLayout(a); body.setOrientation(LinearLayout.VERTICAL);
        // The 110dp bottom padding keeps the last tile row clear of the add button, which is 60dp
        // tall and sits 28dp above the bottom inset.
        body.setPadding(dp(16),dp(8),dp(16),dp(110));
        root.addView(body,new LinearLayout.LayoutParams(-1,-2));
        fillHome(body,d);
        addFab(d);
        // The refresh clears the body before filling it again, so tile rows are not stacked twice.
        refreshOnFocus(d,()->{ body.removeAllViews(); fillHome(body,d); });
        d.show();
        a.galleryCleanup(true);
    }
    /**
     * The label array and the Runnable array are matched by index, so an entry must be added to
     * both at the same position. Change PIN chains two pinSheet calls, and the second runs only
     * from the first one's callback, followed by a toast.
     */
    void menu(View anchor,final Dialog d){
        HeroMenu.show(a,anchor,
            new String[]{"All private files","Private Mode","Passwords","Remove gallery copies","Change PIN","Restore self-test"},
            new Runnable[]{()->a.showPrivateFiles(-1),a::enterPrivateWorld,()->a.logins().open(),()->a.galleryCleanup(false),
                ()->a.pinSheet(false,"pinHash",true,
                    ()->a.pinSheet(true,"pinHash",true,()->RabexToast.show(a,"Private Space PIN changed",0))),
                ()->Ps450SelfTest.run(a)});
    }
    /**
     * Counts files and bytes per category in one pass, and keeps the first file met in each
     * category as its cover. Because files() sorts newest first, that cover is the newest file.
     * The six-slot arrays expect privateFileCategory to return 0 to 5; any other value would throw
     * an index error.
     */
    void fillHome(LinearLayout parent,final Dialog d){
        List<File> all=files(-1);
        int[] counts=new int[6]; File[] covers=new File[6]; long bytes=0;
        for(File file:all){
            int kind=a.privateFileCategory(file.getName());
            counts[kind]++; bytes+=file.length();
            if(covers[kind]==null) covers[kind]=file;
        }
        TextView intro=new TextView(a); intro.setTextSize(12.5f); intro.setTextColor(a.privateMuted());
        intro.setText(all.isEmpty()?t("Nothing here yet. Tap + to add photos, videos, apps or files.")
            :all.size()+t(all.size()==1?" private file":" private files")+" · "+mb(bytes)+t(" · hidden from your gallery"));
        intro.setPadding(dp(4),dp(2),dp(4),dp(10));
        parent.addView(intro);
        for(int row=0;row<2;row++){
            LinearLayout line=new LinearLayout(a); line.setOrientation(LinearLayout.HORIZONTAL); line.setClipChildren(false); line.setClipToPadding(false);
            for(int col=0;col<3;col++){
                // HOME_ORDER maps a grid slot to a category, so the first row shows videos, photos
                // and APKs, and the second shows documents, archives and others.
                int kind=HOME_ORDER[row*3+col];
                // Only video, photo and APK tiles receive a cover file; the other tiles show just
                // their glyph and count.
                View tile=homeTile(kind,counts[kind],kind==VIDEO||kind==PHOTO||kind==APK?covers[kind]:null,d);
                // Width 0 with weight 1 splits each row into three equal columns, and tiles after
                // the first get a 9dp gap.
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(98),1);
                if(col>0) p.leftMargin=dp(9);
                line.addView(tile,p);
            }
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.bottomMargin=dp(9);
            parent.addView(line,lp);
        }
    }
    /**
     * TITLES, GLYPH and COLOR are indexed by category number 0 to 5, so the three arrays must keep
     * the same order and length.
     */
    static final String[] TITLES=new String[]{"Videos","Photos","Documents","APKs","Archives","Others"},
        GLYPH=new String[]{"play","image","doc","apps","archive","file"};
    static final int[] COLOR=new int[]{-3379314,-7438400,-7441733,-10576262,-4284839,-7695200};
    /**
     * PHOTO, VIDEO and APK name category indexes used in the checks below. THUMB is the side
     * length in pixels of the square photo and video thumbnails.
     */
    static final int PHOTO=1,VIDEO=0,APK=3,THUMB=320;
    /**
     * Gives the category's text colour, passed through a.lift in dark theme and a.dim in light
     * theme.
     */
    int ink(int i){ return dark()?a.lift(COLOR[i],.18f):a.dim(COLOR[i],.34f); }
    /**
     * Replaces the top byte of color with value and keeps the RGB bits, so alpha(0xff112233, 48)
     * gives 0x30112233.
     */
    static int alpha(int color,int value){ return (color&0x00ffffff)|(value<<24); }
    interface MenuCallback { void open(View anchor); }
    /**
     * A frame that reports horizontal swipes through PrivateGallery437.swipe and lets taps and
     * vertical moves reach its children. It intercepts only once horizontal travel passes touch
     * slop and exceeds 1.5 times the vertical travel. A second finger disarms it for the rest of
     * that gesture. Velocity is tracked in both the intercept and the touch paths, so the fling
     * speed covers the whole gesture.
     */
    static final class SwipeFrame extends FrameLayout {
        interface OnSwipe { void swipe(int dir); }
        final OnSwipe decided; final int slop; VelocityTracker velocity;
        float startX, startY; boolean armed, tracking;
        SwipeFrame(Context c, OnSwipe cb){
            super(c); decided = cb;
            slop = ViewConfiguration.get(c).getScaledTouchSlop();
            setBackgroundColor(0xff000000); }
        @Override public boolean onInterceptTouchEvent(MotionEvent e){
            track(e);
            switch(e.getActionMasked()){
                case MotionEvent.ACTION_DOWN:
                    // Down only records the start point. Returning false leaves the gesture with
                    // the children until it qualifies as a swipe.
                    startX=e.getX(); startY=e.getY(); armed=true; tracking=false; return false;
                case MotionEvent.ACTION_POINTER_DOWN:
                    armed=false; return false;
                case MotionEvent.ACTION_MOVE:
                    if(!armed) return false;
                    float dx=e.getX()-startX, dy=e.getY()-startY;
                    // With slop 24, dx 40 and dy 20 intercept, because 40 > 24 and 40 > 30. With
                    // dy 30 the threshold becomes 45, so the gesture stays with the child.
                    if(Math.abs(dx)>slop && Math.abs(dx)>Math.abs(dy)*1.5f){
                        tracking=true; return true; }
                    return false;
                default: return false;
            }
        }
        /**
         * This method is reached after an intercept, or when no child took the down event. In the
         * second case tracking starts at down, so a swipe over empty space still counts.
         */
        @Override public boolean onTouchEvent(MotionEvent e){
            track(e);
            switch(e.getActionMasked()){
                case MotionEvent.ACTION_DOWN:
                    startX=e.getX(); startY=e.getY(); armed=true; tracking=true;
                    return true;
                case MotionEvent.ACTION_UP:
                    if(tracking && armed){
                        float vx=0;
                        if(velocity!=null){ velocity.computeCurrentVelocity(1000); vx=velocity.getXVelocity(); }
                        // The velocity is in pixels per second because of the 1000 unit passed
                        // above. A direction of zero means the movement was not a swipe, and only
                        // a nonzero direction is reported.
                        int dir=PrivateGallery437.swipe(e.getX()-startX,e.getY()-startY,vx,getWidth(),slop);
                        // State and tracker are cleared before the callback runs, so a callback
                        // that replaces the content starts from a disarmed frame.
                        armed=false; tracking=false; recycle();
                        if(dir!=0 && decided!=null) decided.swipe(dir);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    armed=false; tracking=false; recycle(); break;
            }
            // Returning true while tracking keeps the remaining events of this gesture coming
            // here.
            return tracking;
        }
        void track(MotionEvent e){
            // Each down recycles any previous tracker before getting a new one, so a tracker never
            // carries over from one gesture to the next.
            if(e.getActionMasked()==MotionEvent.ACTION_DOWN){ recycle(); velocity=VelocityTracker.obtain(); }
            if(velocity!=null) velocity.addMovement(e);
        }
        /**
         * The field is set to null after recycling, so calling this twice recycles only once.
         */
        void recycle(){ if(velocity!=null){ try{velocity.recycle();}catch(Throwable ignored){} velocity=null; } }
    }
    /**
     * Two layers: FeatureTheme's plain surface underneath, and above it a diagonal wash of the
     * category colour with alpha 58 to 20 in dark theme or 48 to 14 in light, with a 20dp corner
     * and a tinted stroke.
     */
    Drawable card(int kind){
        GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{alpha(COLOR[kind],dark()?58:48),alpha(COLOR[kind],dark()?20:14)});
        g.setCornerRadius(dp(20)); g.setStroke(Math.max(1,dp(1)),alpha(COLOR[kind],dark()?85:72));
        Drawable[] layers = new Drawable[]{FeatureTheme.surfacePlainLight(a,18), g};
        return new LayerDrawable(layers);
    }
    /**
     * A three-stop vertical wash that fades the category colour downward over the themed page
     * surface.
     */
    Drawable pageWash(int kind){
        GradientDrawable green=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{alpha(COLOR[kind],dark()?42:36),alpha(COLOR[kind],dark()?18:13),alpha(COLOR[kind],dark()?8:5)});
        return new LayerDrawable(new Drawable[]{FeatureTheme.surface(a,18,false),green});
    }
    /**
     * A home tile with a glyph badge at the top and the name and count at the bottom, plus a
     * hidden full-size image and a darkening scrim. Video and photo covers load into the image;
     * once a bitmap is shown, the callback reveals image and scrim and switches the labels to
     * white. An APK cover loads instead into a small badge at the top end. A tap arms CardOpen435
     * and then opens the category page.
     */
    View homeTile(int kind,int count,final File cover,final Dialog d){
        FrameLayout tile=new FrameLayout(a);
        tile.setBackground(card(kind)); tile.setClipToOutline(true);
        if(!dark()) tile.setElevation(dp(2)); 
        final ImageView image=new ImageView(a); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setVisibility(View.GONE); tile.addView(image,new FrameLayout.LayoutParams(-1,-1));
        final View scrim=new View(a); scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x22000000,0x10000000,0xb0000000})); scrim.setVisibility(View.GONE); tile.addView(scrim,new FrameLayout.LayoutParams(-1,-1));
        IconView icon=new IconView(a,GLYPH[kind],Color.WHITE); icon.setPadding(dp(6),dp(6),dp(6),dp(6)); icon.setBackground(a.glossWell(COLOR[kind],28));
        FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(dp(28),dp(28),Gravity.TOP|Gravity.START); ip.topMargin=dp(10); ip.leftMargin=dp(10); tile.addView(icon,ip);
        LinearLayout labels=new LinearLayout(a); labels.setOrientation(LinearLayout.VERTICAL);
        final TextView name=new TextView(a); name.setText(TITLES[kind]); name.setTextSize(13.5f); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); name.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); name.setTextColor(a.privateInk()); name.setIncludeFontPadding(false); labels.addView(name);
        final TextView meta=new TextView(a); meta.setText(count+t(count==1?" file":" files")); meta.setTextSize(11); meta.setTextColor(ink(kind)); meta.setIncludeFontPadding(false); meta.setPadding(0,dp(3),0,0); labels.addView(meta);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM|Gravity.START); lp.leftMargin=dp(11); lp.rightMargin=dp(8); lp.bottomMargin=dp(10); tile.addView(labels,lp); tile.setContentDescription(f("%1$s, %2$s private files",t(TITLES[kind]),String.valueOf(count))); tile.setOnClickListener(v->{ CardOpen435.arm(a,v,COLOR[kind]); category(kind); });
        RabexMotion.press(tile);
        // The ready callback runs only when thumb() actually shows a bitmap, so a tile whose cover
        // fails or is already in FAILED keeps its plain look.
        if(cover!=null && kind!=APK){ thumb(cover,kind,image,null,d,()->{ image.setVisibility(View.VISIBLE); scrim.setVisibility(View.VISIBLE); name.setTextColor(Color.WHITE); meta.setTextColor(0xe6ffffff); }); }
        else if(cover!=null){ final FrameLayout.LayoutParams badgeParams=new FrameLayout.LayoutParams(dp(30),dp(30),Gravity.TOP|Gravity.END); badgeParams.topMargin=dp(9); badgeParams.rightMargin=dp(9); final ImageView badge=new ImageView(a); badge.setScaleType(ImageView.ScaleType.FIT_CENTER); tile.addView(badge,badgeParams); thumb(cover,kind,badge,null,d,null); }
        return tile;
    }
    /**
     * A 60dp round add button placed over the dialog content at the bottom end. The insets
     * listener always recomputes the margin from 28dp plus the current bottom inset, so repeated
     * inset passes do not add up.
     */
    void addFab(final Dialog d){
        IconView fab=new IconView(a,"plus",Color.WHITE); fab.setPadding(dp(17),dp(17),dp(17),dp(17));
        GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{a.lift(a.privateAccent(),.30f),a.privateAccent(),a.dim(a.privateAccent(),.12f)});
        g.setShape(GradientDrawable.OVAL); g.setStroke(Math.max(1,dp(1)),a.dim(a.privateAccent(),.18f));
        fab.setBackground(g); fab.setElevation(dp(6));
        fab.setContentDescription(t("Add to Private Space")); RabexMotion.press(fab);
        fab.setOnClickListener(v->addSheet());
        final FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(dp(60),dp(60),Gravity.BOTTOM|Gravity.END);
        lp.rightMargin=dp(22); lp.bottomMargin=dp(28);
        fab.setOnApplyWindowInsetsListener((v,in)->{ lp.bottomMargin=dp(28)+in.getSystemWindowInsetBottom(); v.setLayoutParams(lp); return in; });
        d.addContentView(fab,lp);
    }
    /**
     * A bottom sheet offering six import types. The full-screen box acts as a scrim that dismisses
     * on tap. clicked[] and sheet.closing let only the first choice act, and nothing acts while
     * the sheet is closing. A choice dismisses the sheet before running its import action.
     */
    void addSheet(){
        final RabexMenuDialog sheet=new RabexMenuDialog(a); FrameLayout box=new FrameLayout(a); box.setBackgroundColor(CardMotion.scrimColor());
        box.setOnClickListener(v->{ if(!sheet.closing) sheet.dismiss(); });
        LinearLayout view=new LinearLayout(a); view.setOrientation(LinearLayout.VERTICAL); view.setPadding(dp(16),dp(10),dp(16),dp(16));
        GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{alpha(a.privateAccent(),dark()?38:30),alpha(a.privateAccent(),dark()?12:8),0x00ffffff});
        g.setCornerRadius(dp(20)); view.setBackground(new LayerDrawable(new Drawable[]{FeatureTheme.surfacePlainLight(a,18),g}));
        view.setClipToOutline(true);
        // The card consumes taps itself, so tapping inside it does not reach the scrim's dismiss
        // listener.
        view.setClickable(true);
        view.setElevation(dp(10));
        View grab=new View(a); GradientDrawable gr=new GradientDrawable(); gr.setCornerRadius(dp(3)); gr.setColor(alpha(a.privateAccent(),dark()?102:85));
        grab.setBackground(gr); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(38),dp(4)); p.gravity=Gravity.CENTER_HORIZONTAL; p.bottomMargin=dp(12); view.addView(grab,p);
        LinearLayout title=new LinearLayout(a); title.setOrientation(LinearLayout.HORIZONTAL); title.setGravity(Gravity.CENTER_VERTICAL);
        IconView plus=new IconView(a,"plus",Color.WHITE); plus.setPadding(dp(9),dp(9),dp(9),dp(9));
        plus.setBackground(a.glossWell(a.privateAccent(),38));
        title.addView(plus,new LinearLayout.LayoutParams(dp(38),dp(38)));
        LinearLayout titles = new LinearLayout(a); titles.setOrientation(LinearLayout.VERTICAL);
        final TextView headline = new TextView(a); headline.setText(t("What do you want to add?"));
        headline.setTextSize(17); headline.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        headline.setTextColor(a.privateInk()); headline.setIncludeFontPadding(false); titles.addView(headline);
        TextView sub = new TextView(a); sub.setText(t("Pick a type — it stays hidden from your gallery"));
        sub.setTextSize(12); sub.setTextColor(a.privateMuted()); sub.setIncludeFontPadding(false);
        sub.setPadding(0,dp(4),0,0); titles.addView(sub); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,-2,1); tp.leftMargin=dp(12); title.addView(titles,tp);
        final IconView close=new IconView(a,"close",a.privateMuted()); close.setPadding(dp(11),dp(11),dp(11),dp(11));
        close.setContentDescription(t("Close"));
        close.setClickable(true);
        GradientDrawable clip=new GradientDrawable(); clip.setShape(GradientDrawable.OVAL); clip.setColor(alpha(a.privateAccent(),dark()?34:20)); close.setBackground(clip);
        close.setOnClickListener(v->{ if(!sheet.closing) sheet.dismiss(); }); TapFeedback.apply(close);
        title.addView(close,new LinearLayout.LayoutParams(dp(40),dp(40))); LinearLayout.LayoutParams tl=new LinearLayout.LayoutParams(-1,-2); tl.bottomMargin=dp(16); view.addView(title,tl);
        final boolean[] clicked={false};
        // choices, choiceTitles, choiceSubtitles and choiceActions are parallel arrays indexed by
        // row*3+col. The plain numbers 2, 4 and 5 are the document, archive and others indexes
        // from TITLES.
        final int[] choices=new int[]{PHOTO,VIDEO,APK,2,4,5};
        final String[] choiceTitles={"Photo","Video","APK","Document","Archive","Any file"};
        final String[] choiceSubtitles={"Gallery & files","Gallery & files","Android apps","PDF, Word, Excel","ZIP, RAR, 7z",
            "All types"};
        final Runnable[] choiceActions=new Runnable[]{
            ()->a.withGalleryRead(()->a.choosePrivateImport(new String[]{"image/*"})),
            ()->a.withGalleryRead(()->a.choosePrivateImport(new String[]{"video/*"})),
            ()->a.choosePrivateImport(new String[]{"application/vnd.android.package-archive"}),
            ()->a.choosePrivateImport(MainActivity.PRIVATE_DOC_MIMES),
            ()->a.choosePrivateImport(MainActivity.PRIVATE_ARCHIVE_MIMES),
            ()->a.choosePrivateImport(MainActivity.PRIVATE_IMPORT_MIMES)};
        for(int row=0; row<2; row++){
            LinearLayout rowGroup=new LinearLayout(a); rowGroup.setOrientation(LinearLayout.HORIZONTAL); rowGroup.setClipChildren(false); rowGroup.setClipToPadding(false);
            for(int col=0; col<3; col++) {
                final int index = row * 3 + col;
                View choice=addTile(choices[index],choiceTitles[index],choiceSubtitles[index],()->{
                    if(!clicked[0] && !sheet.closing){
                        clicked[0]=true;
                        sheet.dismiss();
                        choiceActions[index].run();
                    }
                });
                LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,dp(104),1); if(col>0) cp.leftMargin=dp(10); rowGroup.addView(choice,cp);
            }
            LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2); if(row==0) rp.bottomMargin=dp(10); view.addView(rowGroup,rp);
        }
        LinearLayout hint=new LinearLayout(a); hint.setOrientation(LinearLayout.HORIZONTAL); hint.setGravity(Gravity.CENTER_VERTICAL); hint.setPadding(dp(12),dp(10),dp(12),dp(10));
        GradientDrawable hp=new GradientDrawable(); hp.setCornerRadius(dp(14)); hp.setColor(alpha(a.privateAccent(),dark()?28:18));
        hp.setStroke(Math.max(1,dp(1)),alpha(a.privateAccent(),dark()?51:38)); hint.setBackground(hp);
        hint.addView(new IconView(a,"lock",a.privateAccent()),new LinearLayout.LayoutParams(dp(18),dp(18)));
        final TextView hintText=new TextView(a); hintText.setText(t("A verified private copy is saved inside Rabex Browser, then Android asks to delete the gallery original so it no longer shows in your Gallery.")); hintText.setTextSize(11.5f); hintText.setTextColor(a.privateMuted()); hintText.setLineSpacing(dp(1),1); LinearLayout.LayoutParams hl=new LinearLayout.LayoutParams(0,-2,1); hl.leftMargin=dp(10); hint.addView(hintText,hl); LinearLayout.LayoutParams jl=new LinearLayout.LayoutParams(-1,-2); jl.topMargin=dp(14); view.addView(hint,jl);
        FrameLayout.LayoutParams vp=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM); vp.setMargins(dp(10),dp(10),dp(10),dp(10)); box.addView(view,vp);
        // The window fills the screen with a transparent background, so the box's scrim covers
        // everything behind the card. reveal is called on the card before the sheet is shown
        // through showSecureDialog.
        sheet.setContentView(box); Window w=sheet.getWindow(); if(w!=null){ w.setLayout(-1,-1); w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); } sheet.reveal(view); a.showSecureDialog(sheet);
    }
    /**
     * A vertical add-sheet tile styled by the category colour. Title and subtitle are single lines
     * ellipsized at the end, and a tap on the tile runs go.
     */
    View addTile(int kind,String title,String sub,final Runnable go){
        LinearLayout tile=new LinearLayout(a); tile.setOrientation(LinearLayout.VERTICAL); tile.setGravity(Gravity.CENTER); tile.setPadding(dp(6),dp(10),dp(6),dp(10));
        tile.setBackground(card(kind)); tile.setClipToOutline(true);
        if(!dark()) tile.setElevation(dp(2));
        IconView icon=new IconView(a,GLYPH[kind],Color.WHITE); icon.setPadding(dp(8),dp(8),dp(8),dp(8)); icon.setBackground(a.glossWell(COLOR[kind],36));
        LinearLayout.LayoutParams icons=new LinearLayout.LayoutParams(dp(36),dp(36)); icons.bottomMargin=dp(8); tile.addView(icon,icons);
        TextView name=new TextView(a); name.setText(t(title)); name.setTextSize(13.5f); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); name.setGravity(Gravity.CENTER); name.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); name.setTextColor(a.privateInk()); name.setIncludeFontPadding(false); tile.addView(name,new LinearLayout.LayoutParams(-1,-2));
        TextView hint=new TextView(a); hint.setText(t(sub)); hint.setTextSize(10.5f); hint.setSingleLine(true); hint.setEllipsize(TextUtils.TruncateAt.END); hint.setGravity(Gravity.CENTER); hint.setTextColor(ink(kind)); hint.setIncludeFontPadding(false); hint.setPadding(0,dp(4),0,0); tile.addView(hint,new LinearLayout.LayoutParams(-1,-2));
        tile.setContentDescription(t(title)+", "+t(sub)); tile.setClickable(true); tile.setOnClickListener(v->go.run()); RabexMotion.press(tile); return tile;
    }
    /**
     * Dismisses the card's dialog when one is set, ignoring any failure from dismiss.
     */
    static void close(PlainPopupCard card){
        try{ if(card.dialog!=null) card.dialog.dismiss(); }catch(Throwable ignored){}
    }
    /**
     * The view holder used by every grid in this class. requested means a thumbnail load has
     * started or is not wanted. release allows the bitmap to be dropped when the tile scrolls far
     * away, and onReady runs after a thumbnail is shown. ring, veil, dot, badge and inner stay
     * null on layouts that do not create them.
     */
    static final class Tile {
        File file; int kind; View view; ImageView image; View ring; View veil; View inner; CheckDot dot; TextView badge;
        boolean release;
        boolean requested; Runnable onReady;
    }
    /**
     * The selection state of one category page: the mode flag, picked files in pick order, the
     * tiles and day groups currently built, and the views that change with the mode. picked holds
     * files rather than tiles, so it survives refills that rebuild every tile.
     */
    static final class Sel {
        boolean on; final LinkedHashSet<File> picked=new LinkedHashSet<>(); final List<Tile> tiles=new ArrayList<>();
        final List<Day> days=new ArrayList<>();
        View topNormal; View topSelect; View bar; TextView count; TextView all;
    }
    /**
     * tiles and files are parallel lists in grid order for one day run. dayHeader sets dot and
     * head.
     */
    static final class Day { CheckDot dot; final List<Tile> tiles=new ArrayList<>(); final List<File> files=new ArrayList<>(); View head; }
    /**
     * grid() hands tile taps, long presses and day-header taps to this host, so each caller
     * decides what they do.
     */
    interface GridHost { void open(Tile tile); void hold(Tile tile); void day(Day day); }
    /**
     * Reports the total pinch scale once, at the end of each pinch. The report is posted, so the
     * listener runs after the current touch dispatch finishes; this matters because the category
     * listener rebuilds this layout's children.
     */
    static final class PinchLayout extends LinearLayout {
        interface OnPinch { void pinch(float scale); }
        final OnPinch listener;
        final ScaleGestureDetector scale;
        boolean multi;
        float total=1f;
        PinchLayout(Context c,OnPinch cb){
            super(c); listener=cb;
            scale=new ScaleGestureDetector(c,new ScaleGestureDetector.SimpleOnScaleGestureListener(){
                // The total starts at 1 for each pinch and is multiplied by each step's factor, so
                // steps of 1.2 and 1.25 give 1.5.
                @Override public boolean onScaleBegin(ScaleGestureDetector d){ total=1f; return true; }
                @Override public boolean onScale(ScaleGestureDetector d){ total*=d.getScaleFactor(); return true; }
                @Override public void onScaleEnd(ScaleGestureDetector d){
                    // The total is copied before being reset, because the posted Runnable runs
                    // later.
                    final float t=total; total=1f; post(()->{ if(listener!=null) listener.pinch(t); });
                }
            });
        }
        /**
         * Every event goes to the scale detector first. When a second finger lands, the parent is
         * told not to intercept, and the children get a synthetic cancel so a half-made tap or
         * scroll does not fire. From then on, this layout consumes every event until the gesture
         * ends.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent e){
            try{ scale.onTouchEvent(e); }catch(Throwable ignored){}
            int action=e.getActionMasked();
            if(action==MotionEvent.ACTION_POINTER_DOWN && !multi){
                multi=true; ViewParent parent=getParent();
                if(parent!=null) parent.requestDisallowInterceptTouchEvent(true);
                // A second finger cancels the children's single-finger gesture.
                MotionEvent cancel=MotionEvent.obtain(e); cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel); cancel.recycle();
            }
            if(multi){
                // ACTION_UP arrives only when the last finger lifts, so multi stays set through
                // the second finger's pointer-up, and the children get no events until a new
                // gesture starts.
                if(action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL) multi=false;
                return true;
            }
            return super.dispatchTouchEvent(e);
        }
    }
    /**
     * A round selection marker with three looks. When on, it is a filled disc with a white ring
     * and a tick. When onPage and off, it is a ring in the fill colour, as used on day headers.
     * Otherwise it is a dark disc with a white ring, as used over thumbnails. The radius is half
     * the smaller side minus 1.5dp, so the stroke stays inside the view.
     */
    static final class CheckDot extends View {
        boolean on, onPage; int fill=-9409359; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); final Path tick=new Path();
        CheckDot(Context c){ super(c); } void set(boolean checked,int color){ on=checked; fill=color; invalidate(); }
        @Override protected void onDraw(Canvas canvas){ float w=getWidth(),h=getHeight(); float r=Math.min(w,h)/2f-getResources().getDisplayMetrics().density*1.5f,cx=w/2f,cy=h/2f,sw=getResources().getDisplayMetrics().density;
            if(on){paint.setStyle(Paint.Style.FILL);paint.setColor(fill);canvas.drawCircle(cx,cy,r,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(sw*1.5f);paint.setColor(Color.WHITE);canvas.drawCircle(cx,cy,r,paint);
                // The tick's points are fractions of the radius, so the mark scales with the dot's
                // size.
                paint.setStrokeWidth(sw*2.2f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);tick.reset();tick.moveTo(cx-r*.45f,cy+r*.02f);tick.lineTo(cx-r*.1f,cy+r*.36f);tick.lineTo(cx+r*.48f,cy-r*.32f);canvas.drawPath(tick,paint);}
            else if(onPage){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(sw*1.8f);paint.setColor(alpha(fill,192));canvas.drawCircle(cx,cy,r,paint);}
            else {paint.setStyle(Paint.Style.FILL);paint.setColor(0x33000000);canvas.drawCircle(cx,cy,r,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(sw*1.8f);paint.setColor(Color.WHITE);canvas.drawCircle(cx,cy,r,paint);}
        }
    }
    /**
     * Passes the width spec as the height spec, so each tile is exactly as tall as its column is
     * wide.
     */
    static final class SquareFrame extends FrameLayout {
        SquareFrame(Context c){ super(c); } @Override protected void onMeasure(int w,int h){ super.onMeasure(w,w); }
    }
    /**
     * Sized in kilobytes: a tenth of the VM's maximum heap, with a floor of 4096. A 256 MB heap
     * gives 26214 KB. sizeOf counts at least 1 per entry, so even tiny bitmaps use up room.
     */
    static final class LruCache extends android.util.LruCache<String,Bitmap> {
        LruCache(){ super((int)Math.max(4096,Runtime.getRuntime().maxMemory()/1024/10)); }
        @Override protected int sizeOf(String key,Bitmap bitmap){ return Math.max(1,bitmap.getByteCount()/1024); }
    }
    static final int[] HOME_ORDER=new int[]{0,1,3,2,4,5};
    /**
     * Entries are keyed by key(file), so a file whose length or modification time changes gets a
     * fresh key and a new thumbnail.
     */
    static final LruCache CACHE=new LruCache();
    /**
     * Keys whose thumbnail could not be made. thumb() returns at once for these keys, and nothing
     * in this class removes them.
     */
    static final Set<String> FAILED=Collections.synchronizedSet(new HashSet<>());
    /**
     * Holds video durations or app labels per key. The map is in access order, because the third
     * constructor argument is true, and each insert that takes it past 2000 entries evicts the
     * least recently used one. It is wrapped synchronized because the background threads write to
     * it.
     */
    static final Map<String,String> META=Collections.synchronizedMap(
        new LinkedHashMap<String,String>(64,.75f,true){
            @Override protected boolean removeEldestEntry(Map.Entry<String,String> eldest){
                return size()>2000; }
        });
    /**
     * Two daemon threads at background priority decode thumbnails. Tasks beyond two wait in the
     * pool's unbounded queue, and the daemon flag keeps these threads from holding the process
     * open.
     */
    static final ExecutorService EXEC=Executors.newFixedThreadPool(2,command ->{
        Thread thread=new Thread(()->{ android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); command.run(); },"rabex-private-thumbs");
        thread.setDaemon(true); return thread;
    });
    /**
     * The sort key for sortNewestFirst, made of the file name and lastModified.
     */
    static final PrivateGallery437.Stamp<File> FILE_STAMP=new PrivateGallery437.Stamp<File>(){
        @Override public String name(File f){ return f.getName(); }
        @Override public long time(File f){ return f.lastModified(); }
    };
    /**
     * Opens a category page. Photos and videos use a PinchLayout with the date grid; other
     * categories use a plain card grid. fill[0] is the one refresh path: it drops picked files
     * that no longer exist, rebuilds the tiles, re-syncs the bars, and posts the thumbnail scan so
     * it runs after layout. While selecting, Back leaves selection mode instead of closing the
     * page.
     */
    void category(final int category){
        final LinearLayout root=new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        final Dialog d=page(root);
        // Finding a ScrollView right after page() relies on mpage having placed root inside one.
        // The wash is set on both the scroll view and its parent, and any failure is ignored.
        try { final ScrollView scroll=scrollOf(root); if(scroll!=null){scroll.setBackground(pageWash(category)); if(scroll.getParent() instanceof View) ((View)scroll.getParent()).setBackground(pageWash(category));} }catch(Throwable ignored){}
        root.addView(hero(d,TITLES[category],false,null),new LinearLayout.LayoutParams(-1,dp(118)));
        final boolean media = (category==VIDEO || category==PHOTO);
        final Runnable[] fill=new Runnable[1];
        final LinearLayout items = media ? new PinchLayout(a,scale -> {
            // The pinch scale maps to a new grid level. Only a change is saved, gives a haptic
            // tick, and refills the grid.
            int current=gridLevel(); int level=PrivateGallery437.pinchLevel(current,scale);
            if(level!=current){ saveGridLevel(level); RabexHaptics.tick(root); if(fill[0]!=null) fill[0].run(); }
        }) : new LinearLayout(a);
        // Media grids get 4dp edges. The 96dp bottom padding leaves room for the floating
        // selection bar, which is 56dp tall plus a 16dp margin.
        items.setOrientation(LinearLayout.VERTICAL); items.setPadding(media?dp(4):dp(10),media?dp(4):dp(6),media?dp(4):dp(10),dp(96));
        root.addView(items,new LinearLayout.LayoutParams(-1,-2));
        final Sel selection=new Sel(); final List<Tile> tiles=selection.tiles;
        // scrollRef is set only after thumbsOnScroll runs below. The first build calls
        // fillCategory directly, so fill[0] does not need scrollRef before then.
        final Runnable[] scrollRef=new Runnable[1];
        fill[0]=()->{ tiles.clear(); items.removeAllViews();
            Iterator<File> it=selection.picked.iterator();
            // picked can still hold files that were deleted elsewhere. Removing them keeps counts,
            // restore and delete limited to files that exist.
            while(it.hasNext()){ if(!it.next().isFile()) it.remove(); }
            fillCategory(category,items,d,selection,fill[0]); updateBar(category,selection); root.post(scrollRef[0]); };
        // This must run before fillCategory. For media pages, countBar then overwrites
        // selection.count and selection.all with its own views, while the bottom bar keeps only
        // Restore and Delete showing.
        addSelectionBar(category,d,selection,fill);
        fillCategory(category,items,d,selection,fill[0]);
        scrollRef[0]=thumbsOnScroll(root,tiles,d);
        refreshOnFocus(d,()->fill[0].run());
        // While selecting, Back is consumed on both down and up, and selection ends on up. Outside
        // selection mode, returning false leaves Back to its usual handling.
        Fix439e.keys(d,(dialog,code,event)->{
            if(code!=KeyEvent.KEYCODE_BACK || !selection.on) return false;
            if(event.getAction()==KeyEvent.ACTION_UP) setSelecting(category,selection,false);
            return true;
        });
        d.show();
        // After the page is shown, photo and video pages call offerPendingGalleryHides.
        if(category==VIDEO || category==PHOTO) a.offerPendingGalleryHides();
    }
    /**
     * Climbs the parent chain to the nearest ScrollView and returns null when there is none.
     */
    static ScrollView scrollOf(View view){ ViewParent p=view.getParent(); while(p!=null && !(p instanceof ScrollView)) p=p.getParent(); return (ScrollView)p; }
    /**
     * Photos and videos go to fillMediaGrid. Other categories get an intro line and a three-column
     * card grid, with spacers filling the last row so cards keep equal widths. A tap goes through
     * PrivateSpaceUiClickListener, and a long press enters selection mode and toggles the tile.
     */
    void fillCategory(int category,LinearLayout root,Dialog d,Sel selection,Runnable refresh){
        List<Tile> tiles=selection.tiles;
        if(category==VIDEO || category==PHOTO){ fillMediaGrid(category,root,d,selection,refresh); return; }
        List<File> all=files(category);
        long bytes=0; for(File file:all) bytes+=file.length();
        TextView intro=new TextView(a); intro.setTextSize(12.5f); intro.setTextColor(a.privateMuted());
        intro.setPadding(dp(6),0,dp(6),dp(8));
        intro.setText(all.isEmpty()?f("No private %s yet. Use + on the Private Space screen to add.",t(TITLES[category].toLowerCase(Locale.ROOT))):all.size()+t(all.size()==1?" file":" files")+" · "+mb(bytes)+t(" · long-press to select"));
        root.addView(intro); if(all.isEmpty()) return;
        int columns=3,gap=dp(8); if(category==VIDEO||category==PHOTO){ gap=dp(3); }
        LinearLayout row=null;
        for(int i=0;i<all.size();i++){
            if(i%columns==0){ row=new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2); rp.bottomMargin=gap; root.addView(row,rp); }
            final File file=all.get(i); final Tile tile=(category==VIDEO || category==PHOTO)?mediaTile(file,category):fileTile(file,category);
            tiles.add(tile); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1); if(i%columns>0) p.leftMargin=gap; row.addView(tile.view,p);
            tile.view.setOnClickListener(new PrivateSpaceUiClickListener(this,selection,category,tile,file,refresh));
            tile.view.setOnLongClickListener(v->{ RabexHaptics.tick(v); if(!selection.on) setSelecting(category,selection,true); toggle(category,selection,tile); return true; });
            RabexMotion.press(tile.view); paintTile(category,selection,tile);
        }
        // With 7 files and 3 columns, 7 % 3 is 1, so two 1px-high weighted spacers fill columns
        // two and three of the last row.
        if(all.size()%columns!=0) for(int i=all.size()%columns;i<columns;i++){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,1,1); p.leftMargin=gap; row.addView(new View(a),p); }
    }
    /** A file tile's tap, as PrivateSpaceUiClickListener hands it on. */
    static void handleClick(PrivateSpaceUi ui,Sel selection,int category,Tile tile,File file,Runnable refresh,View v){ if(selection.on) ui.toggle(category,selection,tile); else if(canOpen(file)) ui.a.openPrivate(file); else ui.a.privateFileActions(file,refresh); }
    /**
     * Decides by the extension of the stored name after stripSuffix, ignoring case, and the whole
     * name must match. "clip.MP4" passes, while "clip.mp4.bak" does not.
     */
    static boolean canOpen(File file){ return PrivateFileCipher.stripSuffix(file.getName()).toLowerCase(Locale.ROOT).matches(".*\\.(mp4|webm|mkv|3gp|mov|jpg|jpeg|png|gif|webp|bmp|heic|pdf|txt|csv)"); }
    /**
     * The level is read from psGrid437 with a default of 6 and normalised by
     * PrivateGallery437.level. When preferences are not available, 6 is used.
     */
    int gridLevel(){ return PrivateGallery437.level(a.sp!=null?a.sp.getInt("psGrid437",6):6); }
    void saveGridLevel(int level){ if(a.sp!=null) a.sp.edit().putInt("psGrid437",PrivateGallery437.level(level)).apply(); }
    /**
     * Gives the screen width in dp, with density floored at 0.5 so it never divides by zero. 1080
     * pixels at density 2.75 gives about 392.7.
     */
    float screenDp(){ DisplayMetrics m=a.getResources().getDisplayMetrics(); return m.widthPixels/Math.max(.5f,m.density); }
    int gridColumns(){ return PrivateGallery437.columns(screenDp(),gridLevel()); }
    /**
     * Builds the date-grouped grid. An empty category shows only the message and clears topNormal
     * and topSelect, so updateBar does not toggle views left from an earlier fill. Otherwise it
     * adds the count bar and then the grid, with host callbacks for taps, long presses and day
     * headers. Afterwards it repaints every tile and updates the bars, so an existing selection
     * shows again after a refill.
     */
    void fillMediaGrid(final int category,LinearLayout root,Dialog d,final Sel selection,final Runnable refresh){
        selection.days.clear();
        List<File> all=files(category);
        long bytes=0; for(File file:all) bytes+=file.length();
        if(all.isEmpty()){
            TextView intro=new TextView(a); intro.setTextSize(12.5f); intro.setTextColor(a.privateMuted());
            intro.setPadding(dp(6),dp(4),dp(6),dp(8));
            intro.setText(f("No private %s yet. Use + on the Private Space screen to add.",t(TITLES[category].toLowerCase(Locale.ROOT))));
            root.addView(intro); selection.topNormal=null; selection.topSelect=null; return;
        }
        LinearLayout.LayoutParams bar=new LinearLayout.LayoutParams(-1,dp(40));
        bar.bottomMargin=dp(2); root.addView(countBar(category,selection,all.size(),bytes,refresh),bar);
        // Openable files in grid order, handed to the viewer for swiping.
        final List<File> order = viewable(all);
        // The column count comes from the screen width and the saved level and is read once per
        // fill, so a level change takes effect through a refill.
        final int columns=gridColumns();
        grid(category,all,root,columns,selection.tiles,selection.days,new GridHost(){
            public void open(Tile t){
                if(selection.on){toggle(category,selection,t);return;}
                if(canOpen(t.file)) a.openPrivate(t.file,order);
                else a.privateFileActions(t.file,refresh);
            }
            public void hold(Tile t){ if(!selection.on) setSelecting(category,selection,true); toggle(category,selection,t); }
            // Toggles a whole day through toggleDay and repaints only that day's tiles. If the
            // selection becomes empty, selection mode ends.
            public void day(Day day){
                if(!selection.on) return;
                PrivateGallery437.toggleDay(selection.picked,day.files);
                for(Tile tile:day.tiles) paintTile(category,selection,tile);
                if(selection.picked.isEmpty()) setSelecting(category,selection,false);
                else updateBar(category,selection);
            }
        });
        for(Tile tile:selection.tiles) paintTile(category,selection,tile); updateBar(category,selection);
    }
    /**
     * A grid built over a sorted copy with no selection. A tap opens the viewer over the openable
     * files in grid order, a long press opens the file actions, and day taps do nothing. The grid
     * goes into a new host view appended to root, and lazy loading is hooked to that host.
     */
    void allFilesGrid(int category,List<File> all,LinearLayout root,Dialog d,final Runnable refresh){
        List<File> sorted=new ArrayList<>(all); PrivateGallery437.sortNewestFirst(sorted,FILE_STAMP);
        final List<File> order=viewable(sorted);
        LinearLayout host=new LinearLayout(a); host.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,-2); hp.topMargin=dp(4); root.addView(host,hp);
        List<Tile> tiles=new ArrayList<>();
        grid(category,sorted,host,gridColumns(),tiles,new ArrayList<>(),new GridHost(){
            public void open(Tile t){ a.openPrivate(t.file,order); }
            public void hold(Tile t){ a.privateFileActions(t.file,refresh); }
            public void day(Day ignored){}
        });
        thumbsOnScroll(host,tiles,d);
    }
    /**
     * Keeps only files canOpen accepts, in the same order, and returns them as an unmodifiable
     * list.
     */
    static List<File> viewable(List<File> source){
        List<File> out=new ArrayList<>();
        for(File file:source) if(canOpen(file)) out.add(file);
        return Collections.unmodifiableList(out);
    }
    /**
     * Splits the files into day runs from dayRuns over their lastModified stamps in the default
     * zone. Each run gets a header and rows of tiles with spacers. Each tile is added to both the
     * shared tiles list and its day's tiles and files.
     */
    void grid(final int category,final List<File> all,LinearLayout root,int columns,final List<Tile> tiles,final List<Day> days,final GridHost host){
        long[] stamps=new long[all.size()];
        for(int i=0;i<stamps.length;i++) stamps[i]=all.get(i).lastModified();
        TimeZone zone=TimeZone.getDefault();
        long now=System.currentTimeMillis(); int gap=dp(2); boolean first=true;
        for(int[] bucket:PrivateGallery437.dayRuns(stamps,zone)){
            // bucket[0] is the first index and bucket[1] is one past the last. A run of [4,9)
            // holds 5 files, so with 4 columns it makes rows of 4 and 1 followed by 3 spacers.
            final Day day=new Day(); days.add(day); int count=bucket[1]-bucket[0];
            // The header label comes from the stamp of the run's first file.
            View head=dayHeader(category,PrivateGallery437.dayLabel(stamps[bucket[0]],now,zone),count,day,host);
            LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,dp(30));
            if(!first) hp.topMargin=dp(4); root.addView(head,hp); first=false;
            LinearLayout row=null;
            for(int i=bucket[0];i<bucket[1];i++){
                // Column position is counted from the run's start, so every day begins on a new
                // row.
                if((i-bucket[0])%columns==0){ row=new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2); rp.bottomMargin=gap; root.addView(row,rp); }
                final File file=all.get(i); final Tile tile=gridTile(file,category);
                tiles.add(tile); day.tiles.add(tile); day.files.add(file);
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);
                if((i-bucket[0])%columns>0) p.leftMargin=gap; row.addView(tile.view,p);
                tile.view.setOnClickListener(view->host.open(tile));
                tile.view.setOnLongClickListener(view->{ RabexHaptics.tick(view); host.hold(tile); return true; });
                RabexMotion.press(tile.view);
            }
            int tail=count%columns;
            if(tail!=0) for(int i=tail;i<columns;i++){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,1,1); p.leftMargin=gap; row.addView(new View(a),p); }
        }
    }
    /**
     * Builds a header row with the date label, a count, and a hidden ring-style dot, and records
     * dot and head on the Day. The click listener goes to host.day, but the row starts not
     * clickable; paintDays enables it only while selecting.
     */
    View dayHeader(final int category,String label,int count,final Day day,final GridHost host){
        LinearLayout line=new LinearLayout(a); line.setOrientation(LinearLayout.HORIZONTAL); line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(dp(4),0,dp(2),0);
        TextView date=new TextView(a); date.setText(t(label)); date.setTextSize(13); date.setTypeface(Typeface.create("sans-serif-medium",Typeface.BOLD));
        date.setTextColor(a.privateAccent()); date.setSingleLine(true); date.setIncludeFontPadding(false);
        line.addView(date,new LinearLayout.LayoutParams(0,-2,1));
        TextView n=new TextView(a); n.setText(PrivateGallery437.count(count,category==VIDEO)); n.setTextSize(11.5f);
        n.setTextColor(a.privateMuted()); n.setSingleLine(true); n.setIncludeFontPadding(false);
        line.addView(n,new LinearLayout.LayoutParams(-2,-2));
        CheckDot dot=new CheckDot(a); dot.onPage=true; dot.setVisibility(View.GONE);
        // This local named dp hides nothing from the calls next to it: Java looks up method names
        // separately from variable names, so dp(8) still calls the method.
        LinearLayout.LayoutParams dp=new LinearLayout.LayoutParams(dp(22),dp(22)); dp.leftMargin=dp(8);
        line.addView(dot,dp);
        day.dot=dot; day.head=line;
        line.setContentDescription(t(label)+", "+t(PrivateGallery437.count(count,category==VIDEO)));
        line.setOnClickListener(v->host.day(day));
        line.setClickable(false);
        return line;
    }
    /**
     * For each day with a dot, the dot shows only in selection mode and is filled when dayPicked
     * says every file of the day is picked. Header clickability follows the mode.
     */
    void paintDays(Sel selection){
        for(Day day:selection.days){
            if(day.dot==null) continue;
            boolean all=PrivateGallery437.dayPicked(selection.picked,day.files);
            day.dot.setVisibility(selection.on?View.VISIBLE:View.GONE);
            day.dot.set(all,a.privateAccent());
            if(day.head!=null){
                // Day headers take taps only while selecting.
                day.head.setClickable(selection.on);
                // The whole-day suffix is stripped before it may be appended again, so the
                // description carries it at most once however often this runs.
                day.head.setContentDescription(day.head.getContentDescription().toString()
                    .replace(t(", whole day selected"),"")
                    +(selection.on&&all?t(", whole day selected"):""));
            }
        }
    }
    /**
     * Builds a square tile whose rounded core holds a placeholder glyph and a cropped image. Video
     * tiles add a bottom-end badge, and its text view receives the duration. release is true, so
     * the loader may drop this tile's bitmap when it is far off screen.
     */
    Tile gridTile(File file,int category){
        Tile tile=new Tile(); tile.file=file; tile.kind=category; tile.release=true;
        SquareFrame root=new SquareFrame(a);
        FrameLayout core=new FrameLayout(a); GradientDrawable placeholder=new GradientDrawable();
        placeholder.setCornerRadius(dp(4)); placeholder.setColor(alpha(a.privateAccent(),dark()?51:31));
        core.setBackground(placeholder); core.setClipToOutline(true);
        core.addView(new IconView(a,GLYPH[category],dark()?0x80ffffff:alpha(a.privateAccent(),144)),new FrameLayout.LayoutParams(dp(18),dp(18),Gravity.CENTER));
        final ImageView image=new ImageView(a); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        core.addView(image,new FrameLayout.LayoutParams(-1,-1));
        if(category==VIDEO){
            LinearLayout badge=new LinearLayout(a); badge.setOrientation(LinearLayout.HORIZONTAL); badge.setGravity(Gravity.CENTER_VERTICAL);
            badge.setPadding(dp(3),dp(1),dp(4),dp(1)); GradientDrawable bg=new GradientDrawable(); bg.setCornerRadius(dp(4)); bg.setColor(-1290792936); badge.setBackground(bg);
            badge.addView(new IconView(a,"play",Color.WHITE),new LinearLayout.LayoutParams(dp(8),dp(8)));
            final TextView time=new TextView(a); time.setTextSize(9.5f); time.setTextColor(Color.WHITE); time.setIncludeFontPadding(false); time.setSingleLine(true); time.setPadding(dp(2),0,0,0);
            badge.addView(time,new LinearLayout.LayoutParams(-2,-2));
            FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(-2,dp(14),Gravity.BOTTOM|Gravity.END); bp.rightMargin=dp(3); bp.bottomMargin=dp(3); core.addView(badge,bp); tile.badge=time;
        }
        root.addView(core,new FrameLayout.LayoutParams(-1,-1)); final View ring=new View(a);
        GradientDrawable ring_bg=new GradientDrawable(); ring_bg.setCornerRadius(dp(6)); ring_bg.setStroke(Math.max(2,dp(2.5f)),a.privateAccent());
        // The ring is inserted at index 0, behind the core. When paintRing shrinks the core to
        // 84%, the ring shows around it as the selected frame.
        ring_bg.setColor(alpha(a.privateAccent(),dark()?38:20)); ring.setBackground(ring_bg); ring.setVisibility(View.GONE); root.addView(ring,0,new FrameLayout.LayoutParams(-1,-1));
        CheckDot dot=new CheckDot(a); dot.setVisibility(View.GONE); FrameLayout.LayoutParams dp=new FrameLayout.LayoutParams(dp(20),dp(20),Gravity.TOP|Gravity.END); dp.topMargin=dp(3); dp.rightMargin=dp(3); root.addView(dot,dp);
        tile.inner=core; tile.ring=ring; tile.dot=dot; tile.view=root; tile.image=image; root.setContentDescription(displayName(a,file)); return tile;
    }
    /**
     * Shows the ring and scales the core to 0.84 when picked, or back to 1 otherwise. Any running
     * animation is cancelled first so it cannot override the new scale. The 140ms animation runs
     * only when motion is enabled, the view is attached and the scale actually differs; otherwise
     * the scale is set directly, so freshly built tiles start at their final size.
     */
    void paintRing(Tile tile,boolean value){
        tile.ring.setVisibility(value?View.VISIBLE:View.GONE);
        float s=value?0.84f:1f;
        if (tile.inner==null) return;
        tile.inner.animate().cancel();
        if(RabexMotion.enabled(a) && tile.inner.isAttachedToWindow() && tile.inner.getScaleX()!=s)
            tile.inner.animate().scaleX(s).scaleY(s).setDuration(140).start();
        else { tile.inner.setScaleX(s); tile.inner.setScaleY(s); }
    }
    /**
     * Puts two rows over each other in one frame: the normal row with summary, grid size and
     * Select, and the selection row with cancel, count and select all. updateBar switches between
     * them by visibility. Storing count_text and all in Sel replaces the views that
     * addSelectionBar set earlier.
     */
    View countBar(final int category,final Sel selection,int count,long bytes,final Runnable refresh){
        FrameLayout frame=new FrameLayout(a); frame.setBackground(glass(12)); frame.setClipToOutline(true);
        LinearLayout bar=new LinearLayout(a); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(10),dp(4),dp(4),dp(4));
        TextView summary=new TextView(a); summary.setText(PrivateGallery437.summary(count,category==VIDEO,mb(bytes)));
        summary.setTextSize(12.5f); summary.setTextColor(a.privateInk()); summary.setSingleLine(true); summary.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(summary,new LinearLayout.LayoutParams(0,-2,1));
        int accentBg=alpha(a.privateAccent(),dark()?51:31);
        LinearLayout zoom=new LinearLayout(a); zoom.setOrientation(LinearLayout.HORIZONTAL); zoom.setGravity(Gravity.CENTER);
        zoom.setPadding(dp(9),0,dp(10),0);
        GradientDrawable zog=new GradientDrawable(); zog.setCornerRadius(dp(15)); zog.setColor(accentBg); zoom.setBackground(zog);
        zoom.addView(new IconView(a,"apps",a.privateAccent()),new LinearLayout.LayoutParams(dp(13),dp(13)));
        TextView num=new TextView(a); num.setText(String.valueOf(gridColumns())); num.setTextSize(12.5f);
        num.setTextColor(a.privateInk()); num.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        num.setPadding(dp(5),0,0,0); zoom.addView(num);
        zoom.setContentDescription(f("Grid size, %s per row. Tap to change",String.valueOf(gridColumns())));
        RabexMotion.press(zoom);
        // Each tap moves to the next grid level and refills the page. The number shown is
        // recomputed from gridColumns when the bar is rebuilt.
        zoom.setOnClickListener(v->{ saveGridLevel(PrivateGallery437.nextLevel(gridLevel())); RabexHaptics.tick(v); refresh.run(); });
        bar.addView(zoom,new LinearLayout.LayoutParams(-2,dp(30)));
        TextView select=pill("Select",accentBg,a.privateInk()); select.setTextSize(12.5f);
        select.setMinHeight(dp(30)); select.setContentDescription(t("Select photos"));
        select.setOnClickListener(v->setSelecting(category,selection,true));
        LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-2,dp(30)); sp.leftMargin=dp(6);
        bar.addView(select,sp); frame.addView(bar,new FrameLayout.LayoutParams(-1,-1));

        LinearLayout select_bar=new LinearLayout(a); select_bar.setOrientation(LinearLayout.HORIZONTAL); select_bar.setGravity(Gravity.CENTER_VERTICAL);
        select_bar.setPadding(dp(2),dp(2),dp(4),dp(2)); select_bar.setVisibility(View.GONE);
        IconView close=new IconView(a,"close",a.privateInk()); close.setPadding(dp(9),dp(9),dp(9),dp(9));
        close.setContentDescription(t("Cancel selection")); close.setOnClickListener(v->setSelecting(category,selection,false));
        select_bar.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48)));
        TextView count_text=new TextView(a); count_text.setTextSize(13.5f); count_text.setTextColor(a.privateInk());
        count_text.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); count_text.setSingleLine(true);
        select_bar.addView(count_text,new LinearLayout.LayoutParams(0,-2,1));
        TextView all=pill("Select all",0,a.privateAccent()); all.setTextSize(12.5f); all.setMinHeight(dp(30));
        all.setOnClickListener(v->selectAll(category,selection));
        select_bar.addView(all,new LinearLayout.LayoutParams(-2,dp(30)));
        frame.addView(select_bar,new FrameLayout.LayoutParams(-1,-1));
        selection.topNormal=bar; selection.topSelect=select_bar; selection.count=count_text; selection.all=all;
        return frame;
    }
    /**
     * When the picked count equals the tile count, this clears the selection; otherwise it picks
     * every tile's file. A cleared selection ends selection mode rather than leaving an empty one.
     */
    void selectAll(int category,Sel selection){
        boolean all=!selection.picked.isEmpty() && selection.picked.size()==selection.tiles.size();
        selection.picked.clear();
        if(!all) for(Tile tile:selection.tiles) selection.picked.add(tile.file);
        if(selection.picked.isEmpty()) setSelecting(category,selection,false);
        else{ for(Tile tile:selection.tiles) paintTile(category,selection,tile); updateBar(category,selection); }
    }
    /**
     * Returns a loader that starts thumbnail loads for tiles from half a viewport above the scroll
     * view's top to two viewports below it. Tiles with release set that move beyond three
     * viewports above or four below lose their image and requested flag, so they load again when
     * they return. The wider release band keeps tiles near the edge from loading and dropping over
     * and over. The loader runs on every global layout, on scroll, and after the dialog shows.
     */
    Runnable thumbsOnScroll(final View root,final List<Tile> tiles,final Dialog d){
        final Runnable load=()->{
            if(!root.isAttachedToWindow()||!d.isShowing()) return;
            ScrollView scroll=scrollOf(root); int viewport=a.getResources().getDisplayMetrics().heightPixels;
            // The viewport is the larger of the screen height and the scroll view's height, and
            // top is the scroll view's y position in the window.
            int top=0; int[] xy=new int[2]; if(scroll!=null){scroll.getLocationInWindow(xy); top=xy[1]; viewport=Math.max(viewport,scroll.getHeight());}
            for(Tile tile:tiles){ if(tile.view.getHeight()<=0) continue;
                // With top 200 and viewport 2000, a tile counts as near when its bottom is at
                // least -800 and its top is at most 4200.
                tile.view.getLocationInWindow(xy); int y=xy[1]; boolean near=y+tile.view.getHeight()>=top-viewport/2 && y<=top+viewport*2;
                if(!tile.requested&&near){ tile.requested=true; thumb(tile.file,tile.kind,tile.image,tile.badge,d,tile.onReady); }
                else if(tile.requested&&tile.release&&(y+tile.view.getHeight()<top-viewport*3||y>top+viewport*4)){tile.requested=false;tile.image.setTag(null);tile.image.setImageDrawable(null);} }
        };
        // If the dialog is not showing yet, the scroll listener and first pass wait for addOnShow;
        // the code just below does the same at once when the dialog already shows.
        a.addOnShow(d,x->{ ScrollView s=scrollOf(root); if(s!=null)s.getViewTreeObserver().addOnScrollChangedListener(load::run); root.post(load); });
        root.getViewTreeObserver().addOnGlobalLayoutListener(load::run); if(d.isShowing()){ ScrollView s=scrollOf(root); if(s!=null)s.getViewTreeObserver().addOnScrollChangedListener(load::run); root.post(load); } return load;
    }
    /**
     * Leaving selection mode clears every pick. Each tile is then repainted and the bars updated
     * to match.
     */
    void setSelecting(int category,Sel selection,boolean value){ selection.on=value; if(!value) selection.picked.clear(); for(Tile tile:selection.tiles) paintTile(category,selection,tile); updateBar(category,selection); }
    /**
     * remove returns false when the file was absent, so one call adds or removes it. Removing the
     * last pick ends selection mode.
     */
    void toggle(int category,Sel selection,Tile tile){ if(!selection.picked.remove(tile.file)) selection.picked.add(tile.file); paintTile(category,selection,tile); if(selection.picked.isEmpty()) setSelecting(category,selection,false); else updateBar(category,selection); }
    /**
     * The dot shows only in selection mode and uses the accent colour on tiles that have a ring,
     * or the category ink otherwise. Grid tiles show the ring and media tiles the veil. The
     * description gains a selected or not-selected suffix while selecting.
     */
    void paintTile(int category,Sel selection,Tile tile){
        boolean picked=selection.picked.contains(tile.file);
        if(tile.dot!=null){ tile.dot.setVisibility(selection.on?View.VISIBLE:View.GONE); tile.dot.set(picked,tile.ring!=null?a.privateAccent():ink(category)); }
        if(tile.ring!=null) paintRing(tile,selection.on && picked); if(tile.veil!=null) tile.veil.setVisibility(selection.on&&picked?View.VISIBLE:View.GONE);
        tile.view.setContentDescription(displayName(a,tile.file)+(selection.on?t(picked?", selected":", not selected"):""));
    }
    /**
     * Repaints the day dots and switches the count bar rows when they exist. It then shows the
     * bottom bar only in selection mode, and its button reads Clear once every tile is picked.
     */
    void updateBar(int category,Sel selection){
        paintDays(selection);
        if(selection.topNormal!=null){ selection.topNormal.setVisibility(selection.on?View.GONE:View.VISIBLE); selection.topSelect.setVisibility(selection.on?View.VISIBLE:View.GONE); }
        if(selection.bar==null) return;
        selection.bar.setVisibility(selection.on?View.VISIBLE:View.GONE);
        int count=selection.picked.size();
        selection.count.setText(count+t(" selected"));
        boolean all=count>0&&count==selection.tiles.size();
        selection.all.setText(t(all?"Clear":"Select all"));
    }
    /**
     * A rounded text button with a minimum of 48 by 36dp.
     */
    TextView pill(String value,int background,int color){
        TextView text=new TextView(a); text.setText(t(value)); text.setTextSize(13);
        text.setTextColor(color); text.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        text.setGravity(Gravity.CENTER); text.setPadding(dp(12),0,dp(12),0); text.setMinHeight(dp(36)); text.setMinWidth(dp(48));
        GradientDrawable pill=new GradientDrawable(); pill.setCornerRadius(dp(18)); pill.setColor(background); text.setBackground(pill);
        RabexMotion.press(text); return text;
    }
    /**
     * A floating bottom bar with cancel, count, select all, Restore and Delete. refresh is passed
     * as an array, so the current fill Runnable is read at click time. Its inset listener
     * recomputes the margin from 16dp each time, as the add button does.
     */
    void addSelectionBar(final int category,final Dialog d,final Sel selection,final Runnable[] refresh){
        LinearLayout bar=new LinearLayout(a); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(6),dp(8),dp(8),dp(8));
        bar.setBackground(card(category)); bar.setClipToOutline(true); bar.setElevation(dp(8)); bar.setVisibility(View.GONE); bar.setClickable(true);
        IconView close=new IconView(a,"close",a.privateInk()); close.setPadding(dp(10),dp(10),dp(10),dp(10));
        close.setContentDescription(t("Cancel selection")); close.setOnClickListener(v->setSelecting(category,selection,false));
        bar.addView(close,new LinearLayout.LayoutParams(dp(40),dp(40)));
        TextView count=new TextView(a); count.setTextSize(14); count.setTextColor(a.privateInk());
        count.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); count.setSingleLine(true);
        bar.addView(count,new LinearLayout.LayoutParams(0,-2,1));
        TextView all=pill("Select all",0,ink(category));
        all.setOnClickListener(v->{
            boolean was=!selection.picked.isEmpty() && selection.picked.size()==selection.tiles.size();
            selection.picked.clear();
            if(!was) for(Tile tile:selection.tiles) selection.picked.add(tile.file);
            if(selection.picked.isEmpty()) setSelecting(category,selection,false);
            else{ for(Tile tile:selection.tiles) paintTile(category,selection,tile); updateBar(category,selection); }
        });
        bar.addView(all,new LinearLayout.LayoutParams(-2,dp(36)));
        TextView restore=pill("Restore",alpha(COLOR[category],dark()?85:51),a.privateInk());
        restore.setContentDescription(t("Restore selected to gallery"));
        LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-2,dp(36)); rp.leftMargin=dp(4); bar.addView(restore,rp);
        TextView delete=pill("Delete",dark()?-4702129:-3065012,Color.WHITE);
        delete.setContentDescription(t("Delete selected")); bar.addView(delete,new LinearLayout.LayoutParams(-2,dp(36)));
        ((LinearLayout.LayoutParams)delete.getLayoutParams()).leftMargin=dp(6);
        restore.setOnClickListener(v->{
            List<File> picked=new ArrayList<>(selection.picked); if(picked.isEmpty()) return;
            // The picked list is copied first, because ending selection mode clears
            // selection.picked before restoreBatch receives the files.
            setSelecting(category,selection,false);
            Ps451.restoreBatch(a,picked,refresh[0]);
        });
        delete.setOnClickListener(v->confirmBulkDelete(category,selection,refresh[0]));
        selection.bar=bar; selection.count=count; selection.all=all;
        // Media pages keep cancel and select-all in their count bar.
        if(category==VIDEO||category==PHOTO){
            // Media pages keep cancel and select all in their count bar. The count view is made
            // INVISIBLE rather than GONE so its weight still pushes Restore and Delete to the end.
            close.setVisibility(View.GONE); count.setVisibility(View.INVISIBLE);
            all.setVisibility(View.GONE);
        }
        FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(-1,dp(56),Gravity.BOTTOM);
        p.leftMargin=dp(12); p.rightMargin=dp(12); p.bottomMargin=dp(16);
        bar.setOnApplyWindowInsetsListener((v,in)->{ p.bottomMargin=dp(16)+in.getSystemWindowInsetBottom(); v.setLayoutParams(p); return in; });
        d.addContentView(bar,p);
    }
    /**
     * Sorts the picked files using their PrivateHide entries. Files whose originalRemoved flag is
     * set count as removed. Files with an original URI that is still visible count in neither
     * number, and all others count as notVisible. These counts shape the confirmation text.
     */
    void confirmBulkDelete(final int category,final Sel selection,final Runnable refresh){
        final List<File> picked=new ArrayList<>(selection.picked); if(picked.isEmpty()) return;
        final Map<String,PrivateHide.Entry> map=PrivateHide.byName(a);
        int removed=0, notVisible=0;
        for(File file:picked){
            // A batch map is used when byName returns one; otherwise each name is looked up one at
            // a time.
            PrivateHide.Entry e = map!=null ? map.get(file.getName()) : PrivateHide.find(a,file.getName());
            if(e!=null && e.originalRemoved){ removed++; continue; }
            if(e!=null && !e.origUri.isEmpty() && PrivateHide.originalStillVisible(a,e)) continue;
            notVisible++;
        }
        final int n=picked.size();
        a.showSecureDialog(a.ab().setTitle(t("Delete ")+n+t(n==1?" file?":" files?"))
            .setMessage(PrivateOriginal.bulkDeleteMessage(n,removed,notVisible))
            .setPositiveButton(t("Delete ")+n,(x,y)->{
            // Only files whose delete succeeded are counted and named, so PrivateHide entries
            // remain for files still on disk. With 5 picked and 4 deleted, the toast reads "4 of 5
            // deleted; 1 could not be deleted."
            int deleted=0;
            List<String> names=new ArrayList<>();
            for(File file:picked) if(file.delete()){ deleted++; names.add(file.getName()); }
            PrivateHide.removeAll(a,names);
            setSelecting(category,selection,false);
            String message = deleted==n? (n==1?t("Private copy deleted."):n+t(" private copies deleted.")) : (deleted+" of "+n+" deleted; "+(n-deleted)+t(" could not be deleted."));
            RabexToast.show(a,message,1);
            refresh.run();
        }).setNegativeButton(t("Keep"),null).create());
    }
    /**
     * Optionally adds a hidden full-size dark veil, then a 24dp check dot at the top end, and
     * stores both on the tile for paintTile.
     */
    void addMarks(FrameLayout frame,Tile tile,boolean veil){
        if(veil){ View scrim=new View(a); scrim.setBackgroundColor(0x40000000); scrim.setVisibility(View.GONE); frame.addView(scrim,new FrameLayout.LayoutParams(-1,-1)); tile.veil=scrim; }
        CheckDot dot=new CheckDot(a); dot.setVisibility(View.GONE); FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(dp(24),dp(24),Gravity.TOP|Gravity.END); p.topMargin=dp(5); p.rightMargin=dp(5); frame.addView(dot,p); tile.dot=dot;
    }
    /**
     * A square media tile with a tinted placeholder glyph and a cropped image. Video tiles add a
     * bottom shade, a play icon and a duration text, which becomes the tile's badge. The veil is
     * added so the picked state darkens the picture.
     */
    Tile mediaTile(File file,int category){
        Tile tile=new Tile(); tile.file=file; tile.kind=category; SquareFrame root=new SquareFrame(a); GradientDrawable placeholder=new GradientDrawable(); placeholder.setCornerRadius(dp(8)); placeholder.setColor(alpha(COLOR[category],dark()?64:38)); root.setBackground(placeholder); root.setClipToOutline(true);
        root.addView(new IconView(a,GLYPH[category],dark()?0x99ffffff:alpha(ink(category),160)),new FrameLayout.LayoutParams(dp(26),dp(26),Gravity.CENTER));
        ImageView image=new ImageView(a); image.setScaleType(ImageView.ScaleType.CENTER_CROP); root.addView(image,new FrameLayout.LayoutParams(-1,-1));
        if(category==VIDEO){ View shade=new View(a); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0,0,0x80000000})); root.addView(shade,new FrameLayout.LayoutParams(-1,-1)); IconView play=new IconView(a,"play",Color.WHITE); play.setPadding(dp(1),dp(1),dp(1),dp(1)); FrameLayout.LayoutParams pp=new FrameLayout.LayoutParams(dp(14),dp(14),Gravity.BOTTOM|Gravity.START); pp.leftMargin=dp(6); pp.bottomMargin=dp(6); root.addView(play,pp); TextView time=new TextView(a); time.setTextSize(11); time.setTextColor(Color.WHITE); time.setShadowLayer(dp(2),0,0,0xaa000000); FrameLayout.LayoutParams tp=new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.END); tp.rightMargin=dp(6); tp.bottomMargin=dp(4); root.addView(time,tp); tile.badge=time; }
        addMarks(root,tile,true); root.setContentDescription(displayName(a,file)); tile.view=root; tile.image=image; return tile;
    }
    /**
     * A card showing an icon well, the display name on up to two lines with a middle ellipsis, and
     * the size. Only APK tiles load a thumbnail: onReady swaps the glyph for the app icon, and the
     * name view is the badge, so the app label and version replace the file name. Every other kind
     * has requested set at the start, so the loader never queues it.
     */
    Tile fileTile(File file,int category){
        Tile tile=new Tile(); tile.file=file; tile.kind=category; FrameLayout root=new FrameLayout(a); root.setBackground(card(category)); root.setClipToOutline(true);
        if(!dark()) root.setElevation(dp(1));
        LinearLayout labels=new LinearLayout(a); labels.setOrientation(LinearLayout.VERTICAL); labels.setGravity(Gravity.CENTER_HORIZONTAL); labels.setPadding(dp(6),dp(10),dp(6),dp(8));
        FrameLayout well=new FrameLayout(a); IconView icon=new IconView(a,GLYPH[category],Color.WHITE); icon.setPadding(dp(10),dp(10),dp(10),dp(10)); icon.setBackground(a.glossWell(COLOR[category],40)); well.addView(icon,new FrameLayout.LayoutParams(-1,-1));
        ImageView image=new ImageView(a); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setVisibility(View.GONE); well.addView(image,new FrameLayout.LayoutParams(-1,-1)); labels.addView(well,new LinearLayout.LayoutParams(dp(40),dp(40)));
        TextView name=new TextView(a); name.setText(displayName(a,file)); name.setTextSize(11.5f); name.setTextColor(a.privateInk()); name.setGravity(Gravity.CENTER); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.MIDDLE); name.setPadding(0,dp(6),0,0); labels.addView(name,new LinearLayout.LayoutParams(-1,-2));
        TextView size=new TextView(a); size.setText(mb(file.length())); size.setTextSize(10.5f); size.setTextColor(ink(category)); size.setGravity(Gravity.CENTER); labels.addView(size,new LinearLayout.LayoutParams(-1,-2));
        root.addView(labels,new FrameLayout.LayoutParams(-1,-2)); addMarks(root,tile,false); root.setContentDescription(displayName(a,file)); tile.view=root; tile.image=image;
        if(category==APK){ tile.badge=name; tile.onReady=()->{ image.setVisibility(View.VISIBLE); icon.setVisibility(View.INVISIBLE); }; } else tile.requested=true;
        return tile;
    }
    /**
     * The key changes when the name, length or modification time changes, for example
     * "a.jpg:2048:" followed by the time.
     */
    static String key(File file){ return file.getName()+":"+file.length()+":"+file.lastModified(); }
    /**
     * A cache hit sets the bitmap at once, restores any stored meta text, and runs ready. A key in
     * FAILED returns with no change. Otherwise the image is tagged with the key and make() is
     * queued. The background task exits if the dialog has closed, stores the bitmap or marks the
     * key failed, and records any meta text. On the UI thread, the result is applied only while
     * the dialog shows and the image's tag still equals the key.
     */
    void thumb(final File file,final int kind,final ImageView image,final TextView badge,final Dialog d,final Runnable ready){
        final String k=key(file); Bitmap hit=CACHE.get(k); String meta=META.get(k); if(hit!=null){ image.setImageBitmap(hit); image.setVisibility(View.VISIBLE); if(badge!=null&&meta!=null)badge.setText(t(meta)); if(ready!=null)ready.run(); return; }
        // The tag is set before the task is queued, so a later clear or a newer key on the same
        // view turns this result into a no-op.
        if(FAILED.contains(k)) return; image.setTag(k);
        EXEC.execute(()->{ if(!d.isShowing()) return; String[] out=new String[1]; Bitmap made=null; try{ made=make(file,kind,out); }catch(Throwable ignored){} final String text=out[0]; if(made!=null) { if(d.isShowing()) CACHE.put(k,made); } else FAILED.add(k); if(text!=null)META.put(k,text); final Bitmap bitmap=made; a.runOnUiThread(()->{ if(!d.isShowing()||!k.equals(image.getTag()))return; if(bitmap!=null){image.setImageBitmap(bitmap);image.setVisibility(View.VISIBLE);if(ready!=null)ready.run();} if(badge!=null&&text!=null&&!text.isEmpty())badge.setText(text); }); });
    }
    /**
     * Chooses the decoder by kind and by whether PrivateFileCipher reports the file as encrypted.
     * Other kinds return null, which adds the key to FAILED.
     */
    Bitmap make(File file,int kind,String[] out) throws Exception { boolean enc=PrivateFileCipher.isEncFile(file); if(kind==PHOTO)return photo(file,enc); if(kind==VIDEO)return video(file,enc,out); if(kind==APK)return apk(file,enc,out); return null; }
    /**
     * Each call opens a new PrivateRpfReader using the master key and the id taken from the stored
     * name.
     */
    PrivateRpfReader reader(File file) throws Exception { return new PrivateRpfReader(file,PrivateFileCipher.master(a),PrivateFileCipher.idOf(file.getName())); }
    /**
     * Reads the stream three times: bounds only, a sampled decode, then EXIF orientation. The
     * sample is the largest power of two that keeps both sides at least THUMB. For 4000x3000, 2, 4
     * and 8 pass, but 16 gives 250 wide, so 8 is used and decodes 500x375. Sizes that are zero,
     * negative or over 100000 return null. An EXIF failure leaves the rotation at 0, and only the
     * 90, 180 and 270 tags turn the image.
     */
    Bitmap photo(File file,boolean encrypted) throws Exception { BitmapFactory.Options o=new BitmapFactory.Options(); o.inJustDecodeBounds=true; try(InputStream in=encrypted?reader(file).stream():new FileInputStream(file)){BitmapFactory.decodeStream(in,null,o);} if(o.outWidth<=0||o.outHeight<=0||o.outWidth>100000||o.outHeight>100000)return null; int sample=1; while(o.outWidth/(sample*2)>=THUMB&&o.outHeight/(sample*2)>=THUMB) sample*=2; o=new BitmapFactory.Options(); o.inSampleSize=sample; o.inPreferredConfig=Bitmap.Config.RGB_565; Bitmap raw; try(InputStream in=encrypted?reader(file).stream():new FileInputStream(file)){raw=BitmapFactory.decodeStream(in,null,o);} if(raw==null)return null; int turn=0; try(InputStream in=encrypted?reader(file).stream():new FileInputStream(file)){ int exif=new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL); if(exif==ExifInterface.ORIENTATION_ROTATE_90)turn=90; else if(exif==ExifInterface.ORIENTATION_ROTATE_180)turn=180; else if(exif==ExifInterface.ORIENTATION_ROTATE_270)turn=270; }catch(Throwable ignored){} return square(raw,turn); }
    /**
     * For encrypted files, the retriever reads through a MediaDataSource that forwards random
     * reads to the reader. The duration fills out[0] when it parses. The frame taken is the sync
     * frame closest to one second, or the retriever's default frame if that fails. The finally
     * block releases the retriever and closes the reader, which is why the data source's own close
     * does nothing.
     */
    Bitmap video(File file,boolean encrypted,String[] out) throws Exception { MediaMetadataRetriever retriever=new MediaMetadataRetriever(); PrivateRpfReader random=null; try{ if(encrypted){random=reader(file); PrivateRpfReader source=random; retriever.setDataSource(new MediaDataSource(){public int readAt(long position,byte[] buffer,int offset,int count)throws IOException{return source.readAt(position,buffer,offset,count);}
 // Reports the reader's size field as the media length.
 public long getSize(){return source.size;}
 public void close(){}});} else retriever.setDataSource(file.getPath()); try{out[0]=PrivateGallery437.duration(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));}catch(Throwable ignored){} Bitmap frame=retriever.getFrameAtTime(1_000_000L,MediaMetadataRetriever.OPTION_CLOSEST_SYNC); if(frame==null)frame=retriever.getFrameAtTime(); return frame==null?null:square(frame,0); } finally { try{retriever.release();}catch(Throwable ignored){} if(random!=null)try{random.close();}catch(Throwable ignored){} } }
    /**
     * Encrypted APKs over 600 MB get no icon. Smaller ones are decrypted to a temp file in the
     * no-backup folder, which the finally block deletes. sourceDir and publicSourceDir point at
     * the archive path so loadLabel and loadIcon can read its resources. out[0] is set to the
     * label plus the version name, or "App" when there is no label. The icon is drawn into a 46dp
     * bitmap rather than a THUMB square.
     */
    Bitmap apk(File file,boolean encrypted,String[] out) throws Exception { File temp=null; try{ if(encrypted){ if(file.length()>600L*1024*1024)return null; temp=File.createTempFile("pspace-view-thumb-",".apk",a.getNoBackupFilesDir()); try(OutputStream output=new FileOutputStream(temp)){PrivateFileCipher.decryptTo(a,file,output,null);} file=temp; } PackageManager manager=a.getPackageManager(); PackageInfo package_info=manager.getPackageArchiveInfo(file.getPath(),0); if(package_info==null||package_info.applicationInfo==null)return null; package_info.applicationInfo.sourceDir=file.getPath(); package_info.applicationInfo.publicSourceDir=file.getPath(); CharSequence label=package_info.applicationInfo.loadLabel(manager); out[0]=(label==null?"App":label.toString())+(package_info.versionName==null?"":" "+package_info.versionName); Drawable icon=package_info.applicationInfo.loadIcon(manager); if(icon==null)return null; int size=dp(46); Bitmap bitmap=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888); Canvas canvas=new Canvas(bitmap); icon.setBounds(0,0,size,size); icon.draw(canvas); return bitmap; } finally { if(temp!=null)temp.delete(); } }
    /**
     * Centre-crops to THUMB by THUMB and recycles the source when a new bitmap came back, then
     * rotates and recycles the unrotated copy. Callers must not use source after this call.
     */
    static Bitmap square(Bitmap source,int rotation) { Bitmap out=ThumbnailUtils.extractThumbnail(source,THUMB,THUMB); if(out!=source)source.recycle(); if(rotation!=0){ Matrix matrix=new Matrix(); matrix.postRotate(rotation); Bitmap turned=Bitmap.createBitmap(out,0,0,out.getWidth(),out.getHeight(),matrix,true); if(turned!=out)out.recycle(); out=turned; } return out; }
}
