/*
 * Validates a JSON metadata response for an 11-character video id and picks the requested
 * video-only and audio-only formats into a VdPublicPairPlan. The id must be unchanged, the
 * duration valid and there must be 1 to 40 formats. Each selected format id must appear exactly
 * once. Codecs and container must form a pair supported on this device's SDK, and the video height
 * must be an integer from 1 to 4320.
 */
package com.privonex.ucturbo;

import android.os.Build;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class VdPairCandidateSelection {
static VdPublicPairPlan select(String json, String id,
String videoFormat, String audioFormat, long now, long expires)
throws IOException {
try {
if (json == null || json.length() > 262144 || id == null
|| !id.matches("[A-Za-z0-9_-]{11}") || videoFormat == null
|| audioFormat == null || videoFormat.isEmpty()
|| audioFormat.isEmpty() || videoFormat.equals(audioFormat))
throw new IOException("Invalid selection");
JSONObject root = new JSONObject(json);
if (!id.equals(root.getString("id")))
throw new IOException("Source identity changed");
if (!VdMetadataContract.validDuration(root.getDouble("duration")))
throw new IOException("Unsupported duration");
JSONArray formats = root.getJSONArray("formats");
if (formats.length() == 0 || formats.length() > 40)
throw new IOException("Invalid candidate count");
JSONObject video = null;
JSONObject audio = null;
// A format id listed twice fails as ambiguous instead of picking one; the earlier check that the
// two ids differ keeps one format from filling both roles.
for (int i = 0; i < formats.length(); i++) {
JSONObject format = formats.getJSONObject(i);
String formatId = format.getString("id");
if (formatId.equals(videoFormat)) {
if (video != null) throw new IOException("Ambiguous video format");
video = format;
}
if (formatId.equals(audioFormat)) {
if (audio != null) throw new IOException("Ambiguous audio format");
audio = format;
}
}
if (video == null || audio == null)
throw new IOException("Selected format unavailable");
if (!video.getString("kind").equals("video")
|| !audio.getString("kind").equals("audio")
|| !video.getString("acodec").equals("none")
|| !audio.getString("vcodec").equals("none"))
throw new IOException("Unsupported source pair");
String vcodec = video.getString("vcodec");
String acodec = audio.getString("acodec");
// VP9 video implies a webm container with webm audio; everything else uses mp4 with m4a audio. For
// example, avc1.64001F with mp4a.40.2 must have ext mp4 and m4a.
String container = VdPairCodecs.video(vcodec).equals("vp9")
? "webm" : "mp4";
if (!VdPairCodecs.pair(vcodec, acodec, container, Build.VERSION.SDK_INT)
|| !video.getString("ext").equals(container)
|| !audio.getString("ext").equals(
container.equals("webm") ? "webm" : "m4a"))
throw new IOException("Unsupported codecs/container");
// Read with get() so a string height is rejected; 1080.0 passes, while 1080.5, 0 and 4321 fail.
Object heightValue = video.get("height");
if (!(heightValue instanceof Number))
throw new IOException("Missing height");
double heightNumber = ((Number) heightValue).doubleValue();
if (heightNumber != Math.rint(heightNumber) || heightNumber <= 0
|| heightNumber > 4320)
throw new IOException("Invalid height");
return new VdPublicPairPlan(id,
"https://www.youtube.com/watch?v=" + id,
video.getString("url"), audio.getString("url"),
now, expires, (int) heightNumber, vcodec, acodec, container);
} catch (IOException e) {
// Specific IOException messages pass through; any other exception, such as a missing JSON key,
// becomes "Invalid source response".
throw e;
} catch (Exception e) {
throw new IOException("Invalid source response", e);
}
}
}
