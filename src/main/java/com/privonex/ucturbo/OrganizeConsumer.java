/*
 * Raw Consumer that keeps an int array, a frame layout, the activity and two inputs, and forwards
 * them with each accepted value to PdfToolsUi.showOrganizeMode.
 */
package com.privonex.ucturbo;

public final class OrganizeConsumer implements java.util.function.Consumer {

    public final int[] intState;

    public final android.widget.FrameLayout frameLayout;

    public final com.privonex.ucturbo.MainActivity activity;

    public final android.widget.EditText firstInput;

    public final android.widget.EditText secondInput;

    public OrganizeConsumer(int[] intState, android.widget.FrameLayout frameLayout, com.privonex.ucturbo.MainActivity activity, android.widget.EditText firstInput, android.widget.EditText secondInput) {
        this.intState = intState;
        this.frameLayout = frameLayout;
        this.activity = activity;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
    }

    @Override
    public final void accept(Object value) {
        com.privonex.ucturbo.PdfToolsUi.showOrganizeMode(this.intState, this.frameLayout, this.activity, this.firstInput, this.secondInput, (Integer) value);
    }
}
