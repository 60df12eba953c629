/*
 * Runnable that stores a text view, an int array, two int values, the tool, the activity and a
 * place view, and passes them to PdfToolsUi.moveSignPage each time it runs. The two ints are
 * copied at construction and stay fixed across runs, while the int array is shared and reflects
 * later changes.
 */
package com.privonex.ucturbo;

public final class SignRunnable implements Runnable {

    public final android.widget.TextView textView;

    public final int[] intState;

    public final int firstValue;

    public final com.privonex.ucturbo.PdfToolsUi.Tool tool;

    public final int secondValue;

    public final com.privonex.ucturbo.MainActivity activity;

    public final com.privonex.ucturbo.PdfToolsUi.PlaceView placeView;

    public SignRunnable(android.widget.TextView textView, int[] intState, int firstValue, com.privonex.ucturbo.PdfToolsUi.Tool tool, int secondValue, com.privonex.ucturbo.MainActivity activity, com.privonex.ucturbo.PdfToolsUi.PlaceView placeView) {
        this.textView = textView;
        this.intState = intState;
        this.firstValue = firstValue;
        this.tool = tool;
        this.secondValue = secondValue;
        this.activity = activity;
        this.placeView = placeView;
    }

    @Override
    public final void run() {
        com.privonex.ucturbo.PdfToolsUi.moveSignPage(this.textView, this.intState, this.firstValue, this.tool, this.secondValue, this.activity, this.placeView);
    }
}
