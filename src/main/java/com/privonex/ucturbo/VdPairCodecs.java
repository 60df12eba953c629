/*
 * Normalizes codec strings, plain names or prefixes like avc1., vp09., av01. and mp4a., to
 * h264/vp9/av1 and aac/opus, then decides allowed pairs and MIME types. Allowed pairs are H.264
 * with AAC in mp4 on any SDK, VP9 with Opus in webm from Android Q, and AV1 with AAC in mp4 from
 * UPSIDE_DOWN_CAKE. Unrecognized codecs normalize to "" and are never supported.
 */
package com.privonex.ucturbo;

import android.media.MediaFormat;
import android.os.Build;

final class VdPairCodecs {
static String video(String codec) {
if (codec == null) return "";
if (codec.equals("h264") || codec.startsWith("avc1.")) return "h264";
if (codec.equals("vp9") || codec.startsWith("vp09.")) return "vp9";
if (codec.equals("av1") || codec.startsWith("av01.")) return "av1";
return "";
}
static String audio(String codec) {
if (codec == null) return "";
if (codec.equals("aac") || codec.startsWith("mp4a.")) return "aac";
if (codec.equals("opus")) return "opus";
return "";
}
static boolean videoSupported(String codec, int sdk) {
String v = video(codec);
return v.equals("h264") || (v.equals("vp9") && sdk >= Build.VERSION_CODES.Q)
|| (v.equals("av1") && sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
}
/**
 * Lower is preferred: h264 0, vp9 1, and anything else, including unrecognized codecs, 2.
 */
static int preference(String codec) {
String v = video(codec);
return v.equals("h264") ? 0 : v.equals("vp9") ? 1 : 2;
}
static String audioFor(String videoCodec) {
return video(videoCodec).equals("vp9") ? "opus" : "aac";
}
static boolean pair(String videoCodec, String audioCodec, String container, int sdk) {
String v = video(videoCodec), a = audio(audioCodec);
return videoSupported(videoCodec, sdk) && audioFor(videoCodec).equals(a)
&& container.equals(v.equals("vp9") ? "webm" : "mp4");
}
/**
 * AV1 uses the literal "video/av01"; unrecognized codecs give "".
 */
static String videoMime(String codec) {
String v = video(codec);
return v.equals("h264") ? MediaFormat.MIMETYPE_VIDEO_AVC
: v.equals("vp9") ? MediaFormat.MIMETYPE_VIDEO_VP9
: v.equals("av1") ? "video/av01" : "";
}
static String audioMime(String codec) {
return audio(codec).equals("opus") ? MediaFormat.MIMETYPE_AUDIO_OPUS
: audio(codec).equals("aac") ? MediaFormat.MIMETYPE_AUDIO_AAC : "";
}
}
