package com.privonex.ucturbo;

/** What a download should end as: the original file, or an MP3 converted at kbps on the phone. */
final class VdOutputIntent {
    /** "original" or "mp3", the value DlCore.Item.desiredOutput carries. */
    final String kind;
    /** MP3 bitrate in kbps; 0 for the original. */
    final int kbps;

    private VdOutputIntent(String kind, int kbps) { this.kind = kind; this.kbps = kbps; }

    static VdOutputIntent original() { return new VdOutputIntent("original", 0); }
    static VdOutputIntent mp3(int kbps) { return new VdOutputIntent("mp3", kbps); }

    /**
     * The original keeps the name. MP3 swaps a trailing extension of 1 to 5 letters or digits for
     * ".mp3" ("clip.mp4" gives "clip.mp3") and names an empty name "audio.mp3".
     */
    String fileName(String name) {
        if (!kind.equals("mp3")) return name;
        String base = name == null ? "" : name.trim();
        int dot = base.lastIndexOf('.');
        if (dot > 0 && base.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) base = base.substring(0, dot);
        if (base.isEmpty()) base = "audio";
        return base + ".mp3";
    }
}
