/*
 * Provides a made-up media container format, plus Robolectric shadows of MediaExtractor and
 * MediaMuxer that read and write it. sample() encodes one record: a JSON header line followed by
 * the sample's bytes. read() splits a file back into [header, bytes] pairs, and format() turns a
 * header into a MediaFormat. Extractor loads a whole file, groups samples into tracks by their
 * "mime" value and steps through the samples of the selected tracks. Muxer writes each sample with
 * sample(). Because both use the same layout, a file the Muxer writes can be read back by the
 * Extractor.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's media engine for tests (Robolectric has no demuxer or muxer): a media file is a run
 * of samples, each a JSON header line (its track format plus "t" time, "sync", "n" length) and n
 * bytes, so pieces of one track join by concatenation as stream segments do.
 */
final class MediaFiles {
    private MediaFiles() {}

    /** One sample record; fields are format keys, values ints or strings. */
    static byte[] sample(Map<String, Object> format, long timeUs, byte[] data) {
        // The format map's entries become the header fields. Muxer passes either Integer or String
        // values.
        JSONObject head = new JSONObject(format);
        // Every record is marked as a sync sample. JSONException is a checked exception, so it is
        // rethrown as an AssertionError.
        try { head.put("t", timeUs).put("sync", true).put("n", data.length); } catch (Exception e) { throw new AssertionError(e); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JSONObject.toString escapes newlines inside strings, so the newline written here is the
        // only one in the header and safely ends it. For example, a format {mime: "audio/x"} with
        // t 0 and 3 bytes gives one JSON line holding mime, t 0, sync true and n 3, followed by
        // those 3 bytes.
        out.writeBytes((head + "\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(data);
        return out.toByteArray();
    }

    /** The samples of a file, in order. */
    static List<Object[]> read(byte[] file) {
        List<Object[]> out = new ArrayList<>();
        for (int at = 0; at < file.length; ) {
            int nl = at;
            while (file[nl] != '\n') nl++;
            try {
                JSONObject head = new JSONObject(new String(file, at, nl - at, StandardCharsets.UTF_8));
                int n = head.getInt("n");
                // If n runs past the end of the file, copyOfRange pads with zeros, and at then
                // moves past file.length, which ends the loop.
                byte[] data = java.util.Arrays.copyOfRange(file, nl + 1, nl + 1 + n);
                out.add(new Object[] {head, data});
                // Moving to nl + 1 + n lands on the next header. A well-formed file ends exactly
                // at file.length.
                at = nl + 1 + n;
            } catch (Exception e) { throw new IllegalArgumentException("Not a media file", e); }
        }
        return out;
    }

    static MediaFormat format(JSONObject head) {
        MediaFormat f = new MediaFormat();
        for (java.util.Iterator<String> k = head.keys(); k.hasNext(); ) {
            String key = k.next();
            // t, sync and n describe a single sample, not the track, so they are left out of the
            // format.
            if (key.equals("t") || key.equals("sync") || key.equals("n")) continue;
            Object v = head.opt(key);
            // Whole numbers that fit in an int come back from JSON as Integer and are stored as
            // integers. Larger numbers and booleans are stored as strings.
            if (v instanceof Integer) f.setInteger(key, (Integer) v); else f.setString(key, String.valueOf(v));
        }
        return f;
    }

    @Implements(MediaExtractor.class)
    public static class Extractor {
        /**
         * All samples of every track, kept in the order they appear in the file.
         */
        List<Object[]> samples = new ArrayList<>();
        /**
         * The track index is the position where a mime first appeared. For samples of video, audio
         * and then video, the tracks are [video, audio].
         */
        final List<String> tracks = new ArrayList<>();
        /**
         * Kept parallel to tracks. Each entry starts as false until selectTrack is called.
         */
        final List<Boolean> selected = new ArrayList<>();
        /**
         * The index of the current sample. It is -1 before the first sample and samples.size()
         * after the last.
         */
        int at;

        /**
         * The empty body replaces the real constructor, which this class does not need.
         */
        @Implementation protected void __constructor__() {}
        @Implementation protected void setDataSource(String path) throws IOException {
            try (InputStream in = new FileInputStream(path)) { load(in.readAllBytes()); }
        }
        @Implementation protected void setDataSource(Context c, Uri uri, Map<String, String> headers) throws IOException {
            // The context and headers arguments are ignored. The URI is opened through the
            // application's content resolver.
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) { load(in.readAllBytes()); }
        }
        void load(byte[] file) throws IOException {
            // A malformed file surfaces as an IOException, as a real data source that cannot be
            // read would.
            try { samples = read(file); } catch (IllegalArgumentException e) { throw new IOException(e); }
            for (Object[] s : samples) {
                String mime = ((JSONObject) s[0]).optString("mime");
                if (!tracks.contains(mime)) { tracks.add(mime); selected.add(false); }
            }
        }
        int track(Object[] s) { return tracks.indexOf(((JSONObject) s[0]).optString("mime")); }
        @Implementation protected int getTrackCount() { return tracks.size(); }
        @Implementation protected MediaFormat getTrackFormat(int i) {
            // A track's format is taken from its first sample. An index with no samples throws.
            for (Object[] s : samples) if (track(s) == i) return format((JSONObject) s[0]);
            throw new IllegalArgumentException();
        }
        /**
         * Selecting a track rewinds, so reading restarts from the first sample of any selected
         * track.
         */
        @Implementation protected void selectTrack(int i) { selected.set(i, true); seekTo(0, 0); }
        @Implementation protected void unselectTrack(int i) { selected.set(i, false); }
        /**
         * Both time and mode are ignored. The position always goes back to the first selected
         * sample.
         */
        @Implementation protected void seekTo(long time, int mode) { at = -1; advance(); }
        @Implementation protected boolean advance() {
            // Samples of unselected tracks are skipped. If no track is selected, at ends at
            // samples.size() and this returns false.
            do at++; while (at < samples.size() && !selected.get(track(samples.get(at))));
            return at < samples.size();
        }
        Object[] now() { return at >= 0 && at < samples.size() ? samples.get(at) : null; }
        /**
         * Like the real extractor, these getters return -1 when there is no current sample.
         */
        @Implementation protected long getSampleSize() { return now() == null ? -1 : ((byte[]) now()[1]).length; }
        @Implementation protected long getSampleTime() { return now() == null ? -1 : ((JSONObject) now()[0]).optLong("t"); }
        @Implementation protected int getSampleTrackIndex() { return now() == null ? -1 : track(now()); }
        @Implementation protected int getSampleFlags() {
            return now() != null && ((JSONObject) now()[0]).optBoolean("sync") ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }
        @Implementation protected int readSampleData(ByteBuffer buffer, int offset) {
            if (now() == null) return -1;
            byte[] data = (byte[]) now()[1];
            // The data is written starting at offset, then flip sets the limit to offset plus the
            // length and moves the position back to 0.
            buffer.position(offset);
            buffer.put(data);
            buffer.flip();
            return data.length;
        }
        @Implementation protected void release() {}
    }

    @Implements(MediaMuxer.class)
    public static class Muxer {
        FileOutputStream out;
        final List<MediaFormat> formats = new ArrayList<>();

        /**
         * The output format argument is ignored. The file is opened, and an existing one
         * truncated, as soon as the muxer is built.
         */
        @Implementation protected void __constructor__(String path, int format) throws IOException { out = new FileOutputStream(path); }
        /**
         * Track indexes follow the order in which tracks are added, starting at 0.
         */
        @Implementation protected int addTrack(MediaFormat f) { formats.add(f); return formats.size() - 1; }
        @Implementation protected void start() {}
        @Implementation protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            MediaFormat f = formats.get(track);
            Map<String, Object> head = new java.util.LinkedHashMap<>();
            // Integer keys keep their int values. Every other key is read as a string.
            for (String key : f.getKeys()) head.put(key, f.getValueTypeForKey(key) == MediaFormat.TYPE_INTEGER ? (Object) f.getInteger(key) : f.getString(key));
            byte[] data = new byte[info.size];
            buffer.position(info.offset);
            // Reads info.size bytes from info.offset, which moves the buffer's position forward.
            buffer.get(data);
            // presentationTimeUs becomes the record's "t". The flags in info are not written, so
            // every sample is stored as a sync sample.
            try { out.write(sample(head, info.presentationTimeUs, data)); } catch (IOException e) { throw new IllegalStateException(e); }
        }
        /**
         * Closing the file here means writes after stop fail with IllegalStateException.
         */
        @Implementation protected void stop() { try { out.close(); } catch (IOException e) { throw new IllegalStateException(e); } }
        @Implementation protected void release() {}
    }
}
