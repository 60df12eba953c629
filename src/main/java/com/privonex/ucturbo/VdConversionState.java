package com.privonex.ucturbo;

import org.json.JSONException;
import org.json.JSONObject;

/** The journal of one MP3 conversion: its paths, how far it got, and what was published. */
final class VdConversionState {
    /**
     * PENDING: nothing verified yet (an output file may be partial). CONVERTED: the output is a
     * verified MP3 of bytes. PUBLISHING: a public copy may exist. COMPLETED: published at
     * publishedUri.
     */
    enum Stage { PENDING, CONVERTED, PUBLISHING, COMPLETED }

    final String source, output;
    Stage stage = Stage.PENDING;
    long bytes;
    String publishedUri = "";

    VdConversionState(String source, String output) {
        this.source = source;
        this.output = output;
    }

    /** Publication began and did not finish, so a public copy may or may not exist. */
    boolean publicationUncertain() { return stage == Stage.PUBLISHING; }

    JSONObject json() throws JSONException {
        return new JSONObject().put("schema", "vd-mp3-journal-1").put("source", source)
                .put("output", output).put("stage", stage.name()).put("bytes", bytes)
                .put("publishedUri", publishedUri);
    }

    /** Any missing field, unknown schema or stage, or negative size is a JSONException. */
    static VdConversionState read(JSONObject o) throws JSONException {
        if (!"vd-mp3-journal-1".equals(o.getString("schema"))) throw new JSONException("Unknown journal schema");
        VdConversionState state = new VdConversionState(o.getString("source"), o.getString("output"));
        try { state.stage = Stage.valueOf(o.getString("stage")); }
        catch (IllegalArgumentException e) { throw new JSONException("Unknown journal stage"); }
        state.bytes = o.getLong("bytes");
        if (state.bytes < 0) throw new JSONException("Negative journal size");
        state.publishedUri = o.getString("publishedUri");
        return state;
    }
}
