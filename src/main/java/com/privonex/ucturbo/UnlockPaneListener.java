/*
 * Click listener that holds an int array, radio, layout and input arrays, and the tool, and
 * forwards them with the clicked view to PdfToolsUi.chooseUnlockMode. The arrays are shared by
 * reference, so the callee works on the same radios, layouts and inputs as the code that built
 * them.
 */
package com.privonex.ucturbo;

public final class UnlockPaneListener implements android.view.View.OnClickListener {

    public final int[] intState;

    public final com.privonex.ucturbo.PdfToolsUi.Radio[] radios;

    public final android.widget.LinearLayout[] layouts;

    public final android.widget.EditText[] inputs;

    public final com.privonex.ucturbo.PdfToolsUi.Tool tool;

    public UnlockPaneListener(int[] intState, com.privonex.ucturbo.PdfToolsUi.Radio[] radios, android.widget.LinearLayout[] layouts, android.widget.EditText[] inputs, com.privonex.ucturbo.PdfToolsUi.Tool tool) {
        this.intState = intState;
        this.radios = radios;
        this.layouts = layouts;
        this.inputs = inputs;
        this.tool = tool;
    }

    @Override
    public final void onClick(android.view.View view) {
        com.privonex.ucturbo.PdfToolsUi.chooseUnlockMode(this.intState, this.radios, this.layouts, this.inputs, this.tool, view);
    }
}
