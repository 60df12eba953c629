package com.privonex.ucturbo;

final class WindowFit443 {
 private WindowFit443(){}
 static final boolean IN_APP_SPLIT = false;
 /**
  * true returns the Hindi message, false the English one.
  */
 static String privateClosed(boolean split){
  return split ? "प्राइवेट मोड बंद हुआ — यह स्प्लिट स्क्रीन में नहीं चलता। आपके प्राइवेट टैब सुरक्षित हैं, पूरी स्क्रीन पर फिर से खोलें।"
   : "Private Mode closed: it does not run in split screen. Your private tabs are safe; open it again in full screen.";
 }

 /** Pixel size for a window as a fraction of the viewport width, capped by cap
  * when cap > 0. An unmeasured width or a non-positive fraction falls back to
  * max(0, cap). */
 static int windowPx(int cap, int width, float frac){
  if(width <= 0 || frac <= 0f) return Math.max(0, cap);
  // E.g. width 1080 and frac 0.5 give 540; with cap 400 the result is 400.
  int w = Math.round(width * frac);
  return cap <= 0 ? w : Math.min(cap, w);
 }

 /** Width of one Speed Dial cell: the padded width split across the columns, at least 1. */
 static int dialCell(int width, int pad, int cols){
  // E.g. width 1000, pad 40 and 4 columns give 240. A cols value of 0 is treated as 1.
  return Math.max(1, (width - pad) / Math.max(1, cols));
 }

 /** Sheet height: at least the given fraction of the height or the content,
  * never above the height once it is known. */
 static int sheetCap(int height, float cap, int contentPx){
  int max = (int)(height * cap);
  // E.g. height 2000, cap 0.5 and content 1300 give 1300; content 2500 gives 2000.
  return height <= 0 ? Math.max(max, contentPx) : Math.min(height, Math.max(max, contentPx));
 }

 /** The page-menu card: never wider than cap, max, or screen - margin; never below floor. */
 static int menuWidth(int cap, int screen, int margin, int max, int floor){
  // floor wins when the limits conflict, e.g. screen 300 and margin 40 give 260, but floor 280
  // gives 280.
  return Math.max(floor, Math.min(Math.min(max, screen - margin), cap));
 }

 /** Wide layout strictly above maxWidth. */
 static boolean wide(int width, int maxWidth){ return width > maxWidth; }
 /** Did the window (or split pane) get a different size? */
 static boolean resized(int w, int h, int oldW, int oldH){
  return w > 0 && h > 0 && oldW > 0 && oldH > 0 && (w != oldW || h != oldH);
 }
 /** A change in the Speed Dial column count needs one rebuild; both counts
  * must be measured (>0) for a change to count. */
 static boolean dialRebuild(int cols, int colsAtBuild){
  return cols > 0 && colsAtBuild > 0 && cols != colsAtBuild;
 }
}
