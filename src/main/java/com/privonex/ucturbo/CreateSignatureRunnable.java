/*
 * Runnable that stores two bitmap holder arrays, an int array, a boolean array, the activity and
 * an image view, and on run passes them to PdfToolsUi.updateSignaturePreview. The arrays are
 * shared by reference, so a bitmap or value the callee puts into them stays visible to the creator
 * after run returns.
 */
package com.privonex.ucturbo;

public final class CreateSignatureRunnable implements Runnable {

    public final android.graphics.Bitmap[] bitmapHolder;

    public final int[] intState;

    public final boolean[] flagState;

    public final com.privonex.ucturbo.MainActivity activity;

    public final android.graphics.Bitmap[] outputBitmapHolder;

    public final android.widget.ImageView imageView;

    public CreateSignatureRunnable(android.graphics.Bitmap[] bitmapHolder, int[] intState, boolean[] flagState, com.privonex.ucturbo.MainActivity activity, android.graphics.Bitmap[] outputBitmapHolder, android.widget.ImageView imageView) {
        this.bitmapHolder = bitmapHolder;
        this.intState = intState;
        this.flagState = flagState;
        this.activity = activity;
        this.outputBitmapHolder = outputBitmapHolder;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        com.privonex.ucturbo.PdfToolsUi.updateSignaturePreview(this.bitmapHolder, this.intState, this.flagState, this.activity, this.outputBitmapHolder, this.imageView);
    }
}
