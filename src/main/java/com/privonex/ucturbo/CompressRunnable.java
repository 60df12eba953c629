/*
 * Runnable that stores a counter, a thread array, a lock object, a list array, a radio array, a
 * text array, a runnable array, two switches, the document, the activity, the tool and a preset
 * array. When run, it passes all of them to PdfToolsUi.measureCompressLevels. The counter and the
 * arrays are held by reference, not copied. Whatever the callee writes into them is therefore seen
 * by the code that created this object and by any other holder of the same arrays.
 */
package com.privonex.ucturbo;

public final class CompressRunnable implements Runnable {

    public final java.util.concurrent.atomic.AtomicInteger counter;

    public final java.lang.Thread[] threads;

    public final java.lang.Object lock;

    public final java.util.List[] lists;

    public final com.privonex.ucturbo.PdfToolsUi.Radio[] radios;

    public final java.lang.String[] texts;

    public final java.lang.Runnable[] runnables;

    public final android.widget.Switch firstSwitch;

    public final android.widget.Switch secondSwitch;

    public final com.privonex.ucturbo.PdfToolsUi.Doc doc;

    public final com.privonex.ucturbo.MainActivity activity;

    public final com.privonex.ucturbo.PdfToolsUi.Tool tool;

    public final com.privonex.ucturbo.PdfOptimizeEngine.Preset[] presets;

    public CompressRunnable(java.util.concurrent.atomic.AtomicInteger counter, java.lang.Thread[] threads, java.lang.Object lock, java.util.List[] lists, com.privonex.ucturbo.PdfToolsUi.Radio[] radios, java.lang.String[] texts, java.lang.Runnable[] runnables, android.widget.Switch firstSwitch, android.widget.Switch secondSwitch, com.privonex.ucturbo.PdfToolsUi.Doc doc, com.privonex.ucturbo.MainActivity activity, com.privonex.ucturbo.PdfToolsUi.Tool tool, com.privonex.ucturbo.PdfOptimizeEngine.Preset[] presets) {
        this.counter = counter;
        this.threads = threads;
        this.lock = lock;
        this.lists = lists;
        this.radios = radios;
        this.texts = texts;
        this.runnables = runnables;
        this.firstSwitch = firstSwitch;
        this.secondSwitch = secondSwitch;
        this.doc = doc;
        this.activity = activity;
        this.tool = tool;
        this.presets = presets;
    }

    @Override
    public final void run() {
        com.privonex.ucturbo.PdfToolsUi.measureCompressLevels(this.counter, this.threads, this.lock, this.lists, this.radios, this.texts, this.runnables, this.firstSwitch, this.secondSwitch, this.doc, this.activity, this.tool, this.presets);
    }
}
