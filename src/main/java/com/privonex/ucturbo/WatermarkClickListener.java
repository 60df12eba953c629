/*
 * Click listener that holds a watermark, an int array, an int value, a view array, the activity
 * and a callback, and passes them with the clicked view to PdfToolsUi.placeWatermark. value is
 * fixed per instance, while intState and views are shared by reference with the code that created
 * the listener.
 */
package com.privonex.ucturbo;

public final class WatermarkClickListener implements android.view.View.OnClickListener {

    public final com.privonex.ucturbo.PdfAdvancedEngine.Watermark watermark;

    public final int[] intState;

    public final int value;

    public final android.view.View[] views;

    public final com.privonex.ucturbo.MainActivity activity;

    public final java.lang.Runnable callback;

    public WatermarkClickListener(com.privonex.ucturbo.PdfAdvancedEngine.Watermark watermark, int[] intState, int value, android.view.View[] views, com.privonex.ucturbo.MainActivity activity, java.lang.Runnable callback) {
        this.watermark = watermark;
        this.intState = intState;
        this.value = value;
        this.views = views;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(android.view.View view) {
        com.privonex.ucturbo.PdfToolsUi.placeWatermark(this.watermark, this.intState, this.value, this.views, this.activity, this.callback, view);
    }
}
