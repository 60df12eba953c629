/*
 * Keeps the state of a PDF page view: the current page, mode, tool, zoom, search hits and selected
 * marks. Three views share that state: a horizontal scroller, a vertical scroller and a page
 * canvas. Touches reach the horizontal scroller first. It uses mode, selecting, penOnly, tool and
 * the selection to turn them into a pinch zoom, a two-finger pan or a page fling, or to pass them
 * on to the scrollers and the page. The canvas draws the page bitmap, then hits, marks, the live
 * stroke, previews, lasso, selection box and eraser ring, all stored in 0..1 page units. vScroll
 * and pageView are read without null checks during a pinch.
 */
package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import java.util.ArrayList;

final class PdfWorkspace {

  /**
   * Page index that a horizontal fling steps by one, up or down, through go.
   */
  int current;
  int mode;
  boolean selecting;
  int tool = 7;
  int hlColor = 0xFFFFD54F;
  int eraserSize = 4;
  boolean shapeSnap = true;
  float zoom = 1f;
  final ArrayList<Hit> hits = new ArrayList<>();
  /**
   * -1 means no hit is drawn as the current one, since no loop index equals it.
   */
  int hitIndex = -1;
  /**
   * While this is non-empty, pinch zoom is off and most finger scrolling in mode 1 is left to the
   * page.
   */
  final ArrayList<PdfWorkspaceModel.Mark> sel = new ArrayList<>();
  final MainActivity a;
  PdfWorkspaceModel model;
  /**
   * Compared against PageCanvas.filterTone, so the bitmap colour filter is rebuilt only when this
   * changes.
   */
  int tone;
  boolean penOnly;
  PdfVerticalScroll vScroll;
  PageCanvas pageView;

  // A search hit on one page, drawn as a light box over the page.
  static final class Hit {
    final int pageId;
    final float[] rects; // left,top,right,bottom per rect, in 0..1 page units
    Hit(int p, float[] r) {
      pageId = p;
      rects = r;
    }
  }

  // Horizontal scroller that also handles pinch-to-zoom and page flings.
  final class PdfPinchScroll extends HorizontalScrollView {
    final ScaleGestureDetector pinch;
    final GestureDetector fling;
    /**
     * twoFinger latches on the second finger in mode 1 and stays set until the last finger lifts;
     * lastCx/lastCy hold the previous finger centroid.
     */
    boolean scaling, twoFinger;
    float lastCx, lastCy;
    PdfPinchScroll() {
      super(a);
      setHorizontalScrollBarEnabled(false);
      pinch = new ScaleGestureDetector(a, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override public boolean onScaleBegin(ScaleGestureDetector d) {
          // Returning false makes the detector ignore this pinch, and scaling stays false, so
          // one-finger scrolling is not swallowed.
          scaling = !selecting && sel.isEmpty() && mode != 2;
          return scaling;
        }
        @Override public boolean onScale(ScaleGestureDetector d) {
          // The content point under the focus moves from scroll+f to (scroll+f)*k, so the new
          // scroll is that minus f. For example, scrollX 100, fx 200 and zoom 1 to 1.5 gives k 1.5
          // and sx 300*1.5-200 = 250.
          float old = zoom;
          float fx = d.getFocusX(), fy = d.getFocusY();
          setZoom(zoom * d.getScaleFactor());
          // k is taken from zoom after setZoom, so it reflects the change that actually happened;
          // when k is 1, no scroll is posted.
          float k = zoom / old;
          if (k != 1f) {
            final int sx = (int) ((getScrollX() + fx) * k - fx);
            final int sy = (int) ((vScroll.getScrollY() + fy) * k - fy);
            pageView.post(() -> {
              scrollTo(sx, 0);
              vScroll.scrollTo(0, sy);
            });
          }
          return true;
        }
        @Override public void onScaleEnd(ScaleGestureDetector d) {
          rerenderSoon();
        }
      });
      fling = new GestureDetector(a, new GestureDetector.SimpleOnGestureListener() {
        // Here a is the fling's first MotionEvent, not the outer MainActivity field it shadows.
        @Override public boolean onFling(MotionEvent a, MotionEvent b, float vx, float vy) {
          if (mode != 0 || selecting || zoom > 1.01f) return false;
          // The first event of a fling can be null, so there is no start point to measure.
          if (a == null) return false;
          // The fling must be mostly horizontal, fast and long. For example, vx -2000 against vy
          // 500 passes the ratio (2000 > 900), and a negative vx moves to the next page.
          if (Math.abs(vx) > Math.abs(vy) * 1.8f && Math.abs(vx) > dp(700)
              && Math.abs(b.getX() - a.getX()) > dp(60)) {
            go(vx < 0 ? current + 1 : current - 1);
            return true;
          }
          return false;
        }
      });
    }
    /**
     * Mean x of all pointers, so a pan follows the midpoint between the fingers rather than either
     * one of them.
     */
    float cx(MotionEvent e) {
      float s = 0;
      for (int i = 0, n = e.getPointerCount(); i < n; i++) s += e.getX(i);
      return s / e.getPointerCount();
    }
    float cy(MotionEvent e) {
      float s = 0;
      for (int i = 0, n = e.getPointerCount(); i < n; i++) s += e.getY(i);
      return s / e.getPointerCount();
    }
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
      int act = ev.getActionMasked();
      // Mode 1 with nothing selected: two fingers pan or pinch-zoom the page. The
      // one-finger gesture under way is cancelled and both scrollers are moved by hand.
      if (mode == 1 && sel.isEmpty() && (twoFinger || ev.getPointerCount() > 1)) {
        // A copy of the event marked ACTION_CANCEL goes to super, so the scroll view drops its
        // one-finger drag. The copy is recycled because it came from obtain. The centroid is
        // seeded so the first MOVE does not jump.
        if (!twoFinger) { // stop the one-finger gesture mid-stream
          twoFinger = true;
          MotionEvent c = MotionEvent.obtain(ev);
          c.setAction(MotionEvent.ACTION_CANCEL);
          super.dispatchTouchEvent(c);
          c.recycle();
          lastCx = cx(ev);
          lastCy = cy(ev);
        }
        // The pinch detector sees every event here, so zoom still works during a two-finger pan.
        pinch.onTouchEvent(ev);
        switch (act) {
          case MotionEvent.ACTION_POINTER_DOWN:
          case MotionEvent.ACTION_POINTER_UP:
            // The centroid jumps when the pointer count changes, so it is re-based on every
            // pointer down or up.
            lastCx = cx(ev);
            lastCy = cy(ev);
            // During POINTER_UP the lifting pointer is still counted. With two pointers, the other
            // index is the one that stays. Lifting index 0 keeps index 1, so the next one-finger
            // MOVE continues from that finger.
            if (act == MotionEvent.ACTION_POINTER_UP && ev.getPointerCount() == 2) {
              int keep = ev.getActionIndex() == 0 ? 1 : 0;
              lastCx = ev.getX(keep);
              lastCy = ev.getY(keep);
            }
            break;
          case MotionEvent.ACTION_MOVE:
            float cx = cx(ev), cy = cy(ev);
            // The scroll delta is the previous centroid minus the new one, so the content follows
            // the fingers.
            scrollBy((int) (lastCx - cx), 0);
            vScroll.scrollBy(0, (int) (lastCy - cy));
            lastCx = cx;
            lastCy = cy;
            break;
        }
        // Reset happens only on the final UP or CANCEL, so a finger left after a two-finger
        // gesture keeps panning in this branch.
        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
          twoFinger = false;
          scaling = false;
        }
        // Consumed: neither super nor the page sees any of these events.
        return true;
      }
      // In other modes, or while selecting, the pinch and fling detectors are skipped entirely.
      if (mode != 0 || selecting) return super.dispatchTouchEvent(ev);
      pinch.onTouchEvent(ev);
      // Two fingers are a pinch; once one lifts, the lone finger left behind must
      // stay a no-op instead of scrolling the page from where the pinch ended.
      if (ev.getPointerCount() > 1 || scaling) {
        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) scaling = false;
        return true; // never deliver multi-touch to the page's scrollers
      }
      // Flings flip pages only near fit zoom; when zoomed in, a swipe just scrolls.
      if (zoom <= 1.01f) fling.onTouchEvent(ev);
      return super.dispatchTouchEvent(ev);
    }
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
      // While selecting, the scroller never takes the gesture from the page.
      if (selecting) return false;
      if (mode == 1) {
        // In mode 1 the scroller leaves touches to the page, except that with penOnly
        // a finger still scrolls while tool 7, 10 or 11 is chosen and nothing is selected.
        if (!penOnly || !sel.isEmpty() || ev.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER
            || tool != 7 && tool != 10 && tool != 11)
          return false;
        return super.onInterceptTouchEvent(ev);
      }
      return super.onInterceptTouchEvent(ev);
    }
  }

  // The vertical page column; it yields touches by the same rules as the horizontal scroller.
  final class PdfVerticalScroll extends ScrollView {
    PdfVerticalScroll() {
      super(a);
      setVerticalScrollBarEnabled(true);
    }
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
      if (selecting) return false;
      if (mode == 1) {
        if (!penOnly || !sel.isEmpty() || ev.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER
            || tool != 7 && tool != 10 && tool != 11)
          return false;
        return super.onInterceptTouchEvent(ev); // with penOnly a finger still scrolls
      }
      return super.onInterceptTouchEvent(ev);
    }
  }

  // content in page units 0..1
  final class PageCanvas extends View {
    PdfWorkspaceModel.PageRef ref;
    PdfWorkspaceModel.PageRef pending;
    Bitmap bitmap;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG),
        bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * -1 forces the filter to be built on the first draw, as long as tone is not -1.
     */
    int filterTone = -1;

    /**
     * Flat x,y pairs in page units; snap reads them two at a time.
     */
    final ArrayList<Float> pts = new ArrayList<>();
    final ArrayList<Float> prs = new ArrayList<>();
    float[] preview, box; // rects being previewed; line or rect endpoints
    boolean erased;
    ArrayList<Float> lasso;
    float[] snapped; // stroke replaced by a recognized shape; null = free stroke
    boolean capturing;
    String snapName;
    boolean useP;
    float lastP = 0.5f;

    int g0 = -1, g1 = -1;

    final Runnable snap = () -> { // turns the stroke being drawn into the shape it resembles
      // Snapping runs once per stroke, only while capturing with shapeSnap on, and needs at least
      // four points (eight floats).
      if (!capturing || !shapeSnap || snapped != null || pts.size() < 8) return;
      float w = paperW(), h = paperH(); // judge the shape on the page, not a squashed square
      float[] xy = new float[pts.size()];
      for (int i = 0; i < xy.length; i += 2) {
        xy[i] = pts.get(i) * w;
        xy[i + 1] = pts.get(i + 1) * h;
      }
      String[] name = new String[1];
      // recognize reports the shape name through the one-element array and returns null when
      // nothing matches, leaving the free stroke as it is.
      float[] neat = PdfInk.recognize(xy, name);
      if (neat == null) return;
      float[] scaled = new float[neat.length];
      for (int i = 0; i < neat.length; i += 2) {
        // Results are clamped back into 0..1 so a snapped shape cannot leave the page. For
        // example, x 650 on a width of 600 becomes 1.0.
        scaled[i] = Math.max(0f, Math.min(1f, neat[i] / w));
        scaled[i + 1] = Math.max(0f, Math.min(1f, neat[i + 1] / h));
      }
      snapped = scaled;
      snapName = name[0];
      RabexHaptics.tick(this);
      say(UiText.t("Straightened into a ") + UiText.t(name[0]));
      invalidate();
    };
    final ScaleGestureDetector selPinch;
    // Drag / pinch of the current selection, applied live to a preview.
    int drag; // 0 = none, 3 = pinch-scaling the selection
    float downX, downY, curDx, curDy, curS = 1f;
    float[] dragB; // original bounds
    float pivX, pivY;
    float startDist;
    ArrayList<PdfWorkspaceModel.Mark> override; // drawn in place of the model's marks when set
    boolean moved; // selection actually changed place
    float holdX, holdY;
    float ex = -1, ey = -1; // live eraser-radius position, -1 = none

    PageCanvas() {
      super(a);
      setLayerType(LAYER_TYPE_SOFTWARE, null);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setFilterBitmap(true);
      selPinch = new ScaleGestureDetector(a,
          new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override public boolean onScaleBegin(ScaleGestureDetector d) {
          // Scaling the selection only starts in mode 1 with something selected.
          if (sel.isEmpty() || mode != 1) return false;
          drag = 3;
          // The pivot is the centre of the selection bounds, so scaling grows from the middle.
          // Setting moved makes onDraw show the transformed copy at once.
          dragB = selBounds();
          pivX = (dragB[0] + dragB[2]) / 2f;
          pivY = (dragB[1] + dragB[3]) / 2f;
          curS = 1;
          curDx = curDy = 0;
          moved = true;
          return true;
        }
        @Override public boolean onScale(ScaleGestureDetector d) {
          // Clamped to 0.15..6. For example, curS 5 times a factor of 1.5 gives 6, not 7.5.
          curS = Math.max(0.15f, Math.min(6f, curS * d.getScaleFactor()));
          invalidate();
          return true;
        }
      });
    }
    @Override protected void onMeasure(int wSpec, int hSpec) {
      int w = MeasureSpec.getSize(wSpec);
      // Height follows the bitmap's aspect ratio, or about √2 before a bitmap exists. For example,
      // width 1000 and a 600x800 bitmap give 1333, or 750 when rotated a quarter turn.
      float h_ratio = bitmap == null ? 1.414f : (float) bitmap.getHeight() / bitmap.getWidth();
      if (ref != null && ref.rotation % 180 != 0) h_ratio = 1f / h_ratio;
      int h = (int) (w * h_ratio);
      setMeasuredDimension(w, h);
      Pdf450Ws.layer(this, w, h);
    }

    /**
     * The page's own width and height before rotation; a quarter turn swaps them because the
     * canvas is rotated before drawing.
     */
    int paperW() { return ref != null && ref.rotation % 180 != 0 ? getHeight() : getWidth(); }
    int paperH() { return ref != null && ref.rotation % 180 != 0 ? getWidth() : getHeight(); }

    /**
     * Clears the paint state that the drawing steps change. Colour and stroke width are not
     * cleared, so each step sets its own.
     */
    void reset() {
      paint.setXfermode(null);
      paint.setShader(null);
      paint.setPathEffect(null);
      paint.setTypeface(Typeface.DEFAULT);
      paint.setAlpha(255);
      paint.setStyle(Paint.Style.FILL);
    }

    @Override protected void onDraw(Canvas canvas) {
      // This early return skips save, so save and restore stay paired.
      if (bitmap == null || ref == null) { canvas.drawColor(0xFFFFFFFF); return; }
      canvas.save();
      // Translate then rotate maps paper (0,0) to the matching view corner. At 90 it goes to the
      // top-right, with paper x running down the view. Only 90, 180 and 270 rotate; any other
      // value draws unrotated.
      if (ref.rotation == 90) {
        canvas.translate(getWidth(), 0);
        canvas.rotate(90);
      } else if (ref.rotation == 180) {
        canvas.translate(getWidth(), getHeight());
        canvas.rotate(180);
      } else if (ref.rotation == 270) {
        canvas.translate(0, getHeight());
        canvas.rotate(270);
      }
      float W = paperW(), H = paperH();
      if (filterTone != tone) {
        bmp.setColorFilter(PdfReaderExtras.filter(tone));
        filterTone = tone;
      }
      // The bitmap is stretched to fill the paper rectangle, whatever its pixel size.
      canvas.drawBitmap(bitmap, null, new RectF(0, 0, W, H), bmp);
      reset();
      // Hit boxes grow by this much on each side so they do not hug the glyphs.
      float half = dp(1.5f);
      for (int i = 0; i < hits.size(); i++) {
        Hit h = hits.get(i);
        if (h.pageId != ref.id) continue;
        boolean cur = i == hitIndex;
        // r+3 < length skips a trailing set of fewer than four values.
        for (int r = 0; r + 3 < h.rects.length; r += 4) {
          RectF box = new RectF(
              h.rects[r] * W - half, h.rects[r + 1] * H - half,
              h.rects[r + 2] * W + half, h.rects[r + 3] * H + half);
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(cur ? 0x88FF9100 : 0x66FFD54F);
          canvas.drawRoundRect(box, dp(3), dp(3), paint);
          if (cur) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            paint.setColor(0xFFE65100);
            canvas.drawRoundRect(box, dp(3), dp(3), paint);
          }
        }
      }
      // When override is set, it is drawn in place of model.marks.
      for (PdfWorkspaceModel.Mark mark : override != null ? override : model.marks) {
        if (mark.page != ref.id) continue;
        // A moving mark is drawn once, transformed — not twice.
        if (drag != 0 && moved && sel.contains(mark)) continue;
        drawMark(canvas, mark, W, H);
      }
      if (drag != 0 && moved) {
        // Draw the moving set transformed, on top of everything still.
        for (PdfWorkspaceModel.Mark mark : sel) {
          drawMark(canvas, PdfInk.transform(mark, curDx, curDy, curS, pivX, pivY), W, H);
        }
      }
      // The stroke under capture is drawn over the stored marks; liveMark may give null.
      if (capturing) {
        PdfWorkspaceModel.Mark mark = liveMark();
        if (mark != null) drawMark(canvas, mark, W, H);
      }
      reset();
      if (preview != null) {
        // Blue while selecting, red for tool 5, otherwise hlColor with alpha forced to 0x77. For
        // example, 0xFFFFD54F becomes 0x77FFD54F.
        paint.setColor(selecting ? 0x554FA3EE : tool == 5 ? 0x55E53935 : (hlColor & 0xffffff) | 0x77000000);
        for (int i = 0; i + 3 < preview.length; i += 4) {
          canvas.drawRect(preview[i] * W, preview[i + 1] * H, preview[i + 2] * W, preview[i + 3] * H, paint);
        }
      }
      if (box != null) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(0xFFE53935);
        paint.setPathEffect(new DashPathEffect(new float[] { dp(6), dp(4) }, 0));
        // Tool 5, when not selecting, previews a line between the two endpoints. Otherwise min/max
        // order the corners, so a drag in any direction gives a proper rectangle.
        if (tool == 5 && !selecting) {
          canvas.drawLine(box[0] * W, box[1] * H, box[2] * W, box[3] * H, paint);
        } else {
          canvas.drawRect(Math.min(box[0], box[2]) * W, Math.min(box[1], box[3]) * H, Math.max(box[0], box[2]) * W,
              Math.max(box[1], box[3]) * H, paint);
        }
        reset();
      }
      // Dashed lasso outline
      if (lasso != null && lasso.size() >= 4) {
        Path lp = new Path();
        lp.moveTo(lasso.get(0) * W, lasso.get(1) * H);
        for (int i = 2; i + 1 < lasso.size(); i += 2) lp.lineTo(lasso.get(i) * W, lasso.get(i + 1) * H);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(0xFF1A73E8);
        paint.setPathEffect(new DashPathEffect(new float[] { dp(6), dp(5) }, 0));
        canvas.drawPath(lp, paint);
        reset();
      }
      // Dashed box with a round handle at the bottom-right around the selection.
      if (!sel.isEmpty()) {
        float[] b = selBounds();
        // Bounds are mapped the same way the marks are. For example, pivot 0.5, edge 0.4, scale 2
        // and dx 0.1 give 0.5 + (-0.1)*2 + 0.1 = 0.4.
        if (drag != 0 && moved) {
          b = new float[] { pivX + (b[0] - pivX) * curS + curDx, pivY + (b[1] - pivY) * curS + curDy,
              pivX + (b[2] - pivX) * curS + curDx, pivY + (b[3] - pivY) * curS + curDy };
        }
        float pad = dp(6);
        RectF box = new RectF(b[0] * W - pad, b[1] * H - pad, b[2] * W + pad, b[3] * H + pad);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(0xFF1A73E8);
        paint.setPathEffect(new DashPathEffect(new float[] { dp(6), dp(4) }, 0));
        canvas.drawRect(box, paint);
        reset();
        // A white disc under a smaller blue one leaves a 3dp white rim around the handle.
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(box.right, box.bottom, dp(11), paint);
        paint.setColor(0xFF1A73E8);
        canvas.drawCircle(box.right, box.bottom, dp(8), paint); // handle, bottom-right
      }
      // Eraser radius ring while the eraser tool is in use.
      if (ex >= 0 && tool == 10 && mode == 1) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(0xAA555555);
        // The radius is eraserSize*0.6% of the page width, never below dp(4). For example, the
        // default 4 gives 2.4% of the width.
        canvas.drawCircle(ex * W, ey * H, Math.max(dp(4), eraserSize * 0.006f * W), paint);
        reset();
      }
      canvas.restore();
    }

  }
}
