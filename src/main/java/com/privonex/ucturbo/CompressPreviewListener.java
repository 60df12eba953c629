/*
 * Dialog button callback that stores the activity, file, document, compression output, name and
 * size it was built with. On each click it hands them, with the clicked dialog and button code, to
 * PdfToolsUi.saveOrDiscardCompressed. All fields are final, so one instance always reports the
 * same values.
 */
package com.privonex.ucturbo;

public final class CompressPreviewListener implements android.content.DialogInterface.OnClickListener {

    public final com.privonex.ucturbo.MainActivity activity;

    public final java.io.File file;

    public final com.privonex.ucturbo.PdfToolsUi.Doc doc;

    public final com.privonex.ucturbo.PdfToolsUi.CompressOut out;

    public final java.lang.String name;

    public final long size;

    public CompressPreviewListener(com.privonex.ucturbo.MainActivity activity, java.io.File file, com.privonex.ucturbo.PdfToolsUi.Doc doc, com.privonex.ucturbo.PdfToolsUi.CompressOut out, java.lang.String name, long size) {
        this.activity = activity;
        this.file = file;
        this.doc = doc;
        this.out = out;
        this.name = name;
        this.size = size;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        com.privonex.ucturbo.PdfToolsUi.saveOrDiscardCompressed(this.activity, this.file, this.doc, this.out, this.name, this.size, dialog, which);
    }
}
