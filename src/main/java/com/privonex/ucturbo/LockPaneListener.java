/*
 * Click listener that captures four text inputs, a text view, four switches, an int array, the
 * document and the activity. On each click it passes them, with the clicked view, to
 * PdfToolsUi.lockPdf. It reads nothing itself: the inputs and switches are passed as widgets, so
 * the callee sees their contents at click time rather than at construction time.
 */
package com.privonex.ucturbo;

public final class LockPaneListener implements android.view.View.OnClickListener {

    public final android.widget.EditText firstInput;

    public final android.widget.EditText secondInput;

    public final android.widget.TextView textView;

    public final android.widget.Switch firstSwitch;

    public final android.widget.Switch secondSwitch;

    public final android.widget.Switch thirdSwitch;

    public final int[] intState;

    public final android.widget.Switch fourthSwitch;

    public final android.widget.EditText thirdInput;

    public final android.widget.EditText fourthInput;

    public final com.privonex.ucturbo.PdfToolsUi.Doc doc;

    public final com.privonex.ucturbo.MainActivity activity;

    /**
     * Four EditText and four Switch parameters share a type, so swapping two at a call site still
     * compiles but hands lockPdf the wrong widget. intState is the caller's own array, so changes
     * made during one click carry over to the next.
     */
    public LockPaneListener(android.widget.EditText firstInput, android.widget.EditText secondInput, android.widget.TextView textView, android.widget.Switch firstSwitch, android.widget.Switch secondSwitch, android.widget.Switch thirdSwitch, int[] intState, android.widget.Switch fourthSwitch, android.widget.EditText thirdInput, android.widget.EditText fourthInput, com.privonex.ucturbo.PdfToolsUi.Doc doc, com.privonex.ucturbo.MainActivity activity) {
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.textView = textView;
        this.firstSwitch = firstSwitch;
        this.secondSwitch = secondSwitch;
        this.thirdSwitch = thirdSwitch;
        this.intState = intState;
        this.fourthSwitch = fourthSwitch;
        this.thirdInput = thirdInput;
        this.fourthInput = fourthInput;
        this.doc = doc;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        com.privonex.ucturbo.PdfToolsUi.lockPdf(this.firstInput, this.secondInput, this.textView, this.firstSwitch, this.secondSwitch, this.thirdSwitch, this.intState, this.fourthSwitch, this.thirdInput, this.fourthInput, this.doc, this.activity, view);
    }
}
