/*
 * Prepares a download plan for a detected HLS or DASH stream. The user picks a network, then a
 * background thread fetches the manifest while a watchdog limits it to 30 seconds. The user then
 * picks a quality and, where needed, an audio track, and the finished StreamPlan is queued as a
 * new download. Media playlists go straight to deliver. Master playlists go through chooseHls and
 * prepareVariant, which call startPair again for the chosen variant, and any other text is parsed
 * as DASH and sent to chooseDash. The owner's analyzing flag lets only one preparation run at a
 * time, and clearing analysisPermit or disconnecting preparationSocket aborts fetch.
 */
package com.privonex.ucturbo;

import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class StreamPrepareUi {
    final MainActivity a;
    final MediaQualityUi owner;
    final VdOutputIntent output;
    StreamPrepareUi(MainActivity activity, MediaQualityUi owner) { this(activity, owner, ""); }
    StreamPrepareUi(MainActivity activity, MediaQualityUi owner, String preferredName) { this(activity, owner, preferredName, VdOutputIntent.original()); }
    StreamPrepareUi(MainActivity activity, MediaQualityUi owner, String preferredName, VdOutputIntent output) {
        // Rejects a null output selection here because deliver later passes it unchanged to
        // newDownloadOutput.
        if (output == null) throw new IllegalArgumentException("Output selection required");
        a = activity; this.owner = owner; this.preferredName = preferredName; this.output = output;
    }
        /**
         * True only while the owner still treats the tab, WebView, generation and page as current
         * and the page host's "dlPerm" setting (default 1) is not 2. Every later callback checks
         * this again, so a navigation or a permission change drops the pending work.
         */
        boolean valid(MainActivity.Tab t, WebView w, long gen, String foot) { return owner.current(t, w, gen, foot) && a.siteInt(a.hostOf(foot), "dlPerm", 1) != 2; }
        /**
         * Reads the manifest as UTF-8 text, capped at 1,048,576 bytes. The cap is checked against
         * the declared length and again against the bytes actually read, so a missing
         * Content-Length can't get past it. The connection is stored in preparationSocket so the
         * watchdog can disconnect it mid-read. In finally, compareAndSet clears it only if it is
         * still this connection.
         */
        String fetch(String url, DlCore.Item policy) throws Exception {
            if (!owner.analysisPermit.get()) throw new IOException("Preparation stopped");
            DownloadConnection c = new DownloadConnection(new URL(url), true);
            owner.preparationSocket.set(c);
            try {
                c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setRequestProperty("User-Agent", "RABEX-Media-Analysis/1.0"); c.setRequestProperty("Accept-Encoding", "identity");
                // Any status other than 200 fails, redirects included.
                if (c.getResponseCode() != 200) throw new IOException("Public stream manifest unavailable; no redirects/login bypass");
                if (c.getContentLengthLong() > 1_048_576) throw new IOException("Manifest too large");
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // The permit is checked before each chunk, so a stop takes effect at the next
                // read. For example, with 1,046,000 bytes buffered, a further 4096-byte read would
                // exceed the cap and abort.
                try (InputStream in = c.getInputStream()) { byte[] t = new byte[4096]; int n; while ((n = in.read(t)) != -1) { if (!owner.analysisPermit.get() || b.size() + n > 1_048_576) throw new IOException("Preparation stopped or manifest too large"); b.write(t, 0, n); } }
                return b.toString("UTF-8");
            } finally { c.disconnect(); owner.preparationSocket.compareAndSet(c, null); }
        }
        /**
         * An empty separate-audio URL means no extra audio track is added.
         */
        void start(DetectedMedia.Option o, MainActivity.Tab t, WebView w, long gen, String foot, String ck, boolean priv) { startPair(o, "", t, w, gen, foot, ck, priv); }
        void startPair(DetectedMedia.Option o, String separateAudio, MainActivity.Tab t, WebView w, long gen, String foot, String ck, boolean priv) {
            // Choices 0 to 3 become policy.networkMode directly; index 4 is Cancel.
            a.abItems("Prepare stream download", "Choose which network to use.").setItems(UiText.t(new String[] {"Any (Wi-Fi or mobile data)", "Wi-Fi only", "Mobile data only", "5G only", "Cancel"}), (d, network) -> {
                if (network == 4 || !valid(t, w, gen, foot)) return;
                DlCore.Item policy = new DlCore.Item(); policy.networkMode = network; policy.videoDownloaderPolicy = true;
                // The network is checked before the analyzing flag is taken, so a refusal here
                // leaves no flag set.
                DlEngine engine = a.dl().e; if (!engine.online() || !engine.networkBlock(policy).isEmpty()) { RabexToast.show(a, "Selected preparation network is unavailable", Toast.LENGTH_LONG); return; }
                if (!owner.analyzing.compareAndSet(false, true)) { RabexToast.show(a, "Another analysis is running", Toast.LENGTH_SHORT); return; }
                // The watchdog runnable reposts itself every 150 ms on the UI thread. Once the
                // page is invalid, 30 seconds have passed or the network is gone, it clears
                // analysisPermit and disconnects the live socket, which makes fetch throw. The
                // one-element array lets the lambda refer to itself, and resolved stops it after
                // the worker finishes.
                RabexToast.show(a, "VD stage: preparing finite stream (up to 30 seconds)", Toast.LENGTH_LONG); owner.analysisPermit.set(true); long done = SystemClock.elapsedRealtime() + 30000L; AtomicBoolean resolved = new AtomicBoolean(); Runnable[] boundedAuthority = new Runnable[1]; boundedAuthority[0] = () -> { if (resolved.get()) return; if (!valid(t, w, gen, foot) || SystemClock.elapsedRealtime() >= done || !engine.online() || !engine.networkBlock(policy).isEmpty()) { owner.analysisPermit.set(false); DownloadConnection live = owner.preparationSocket.get(); if (live != null) live.disconnect(); } else a.ui.postDelayed(boundedAuthority[0], 150); }; a.ui.post(boundedAuthority[0]);
                new Thread(() -> { try {
                    String text = fetch(o.url, policy);
                    // Text starting with #EXTM3U is treated as HLS; anything else is parsed as
                    // DASH.
                    if (text.trim().startsWith("#EXTM3U")) {
                        List<MediaManifest.Quality> qualities = MediaManifest.hls(o.url, text);
                        // Without #EXT-X-STREAM-INF this is a media playlist and is delivered
                        // directly. A separate audio URL passed in by prepareVariant is fetched
                        // with the same policy, and its first track is appended as audio/mp4.
                        if (!text.contains("#EXT-X-STREAM-INF:")) { StreamPlan plan = StreamPlan.hlsMedia(o.url, text); if (!separateAudio.isEmpty()) { StreamPlan.Track audio = StreamPlan.hlsMedia(separateAudio, fetch(separateAudio, policy)).tracks.get(0); audio.kind = "audio"; audio.mime = "audio/mp4"; plan.tracks.add(audio); } deliver(plan, t, w, gen, foot, ck, priv); return; }
                        Map<String, String> audio = new LinkedHashMap<>();
                        // Keeps one audio URL per GROUP-ID, taken from #EXT-X-MEDIA lines with
                        // TYPE=AUDIO and a URI. A second rendition in the same group aborts the
                        // preparation rather than picking one of them.
                        for (String line : text.split("\\r?\\n")) if (line.trim().startsWith("#EXT-X-MEDIA:")) { Map<String, String> a = MediaManifest.attrs(line.substring(line.indexOf(':') + 1)); if ("AUDIO".equals(a.get("TYPE")) && a.containsKey("URI") && a.containsKey("GROUP-ID")) { if (audio.containsKey(a.get("GROUP-ID"))) throw new IOException("Multiple audio renditions need explicit selection; unsupported in this selection path"); audio.put(a.get("GROUP-ID"), StreamPlan.url(o.url, a.get("URI"))); } }
                        // The quality sheet appears after finally has cleared analyzing, so the
                        // chosen variant can start a fresh preparation.
                        a.ui.post(() -> { if (valid(t, w, gen, foot)) chooseHls(qualities, audio, t, w, gen, foot, ck, priv); }); return;
                    }
                    List<StreamPlan.Track> tracks = StreamPlan.dashTracks(o.url, text);
                    a.ui.post(() -> chooseDash(o.url, tracks, t, w, gen, foot, ck, priv));
                } catch (Exception e) { fail(e, t, w, gen, foot); } finally { resolved.set(true); owner.analysisPermit.set(false); a.ui.removeCallbacks(boundedAuthority[0]); owner.analyzing.set(false); } }, "stream-plan").start();
            }).show();
        }
        /**
         * The chosen row index maps back to the same position in qualities.
         */
        void chooseHls(List<MediaManifest.Quality> qualities, Map<String, String> audio, MainActivity.Tab t, WebView w, long gen, String foot, String ck, boolean priv) {
            String[] x = new String[qualities.size()]; for (int i = 0; i < x.length; i++) x[i] = qualities.get(i).label();
            a.listSheet("Choose quality", "Some stream types can't be downloaded.", x, i -> prepareVariant(qualities.get(i), audio, t, w, gen, foot, ck, priv));
        }
        /**
         * Runs the whole preparation again for the variant playlist URL. An audio value like
         * "separate audio group aud1" looks up key "aud1" in the map built by startPair. A missing
         * group fails rather than downloading video without its audio.
         */
        void prepareVariant(MediaManifest.Quality q, Map<String, String> audio, MainActivity.Tab t, WebView w, long gen, String foot, String ck, boolean priv) {
            DetectedMedia.Option o = new DetectedMedia.Option(); o.url = q.url; o.mime = "application/vnd.apple.mpegurl"; o.label = ""; o.kind = "video"; o.reportedMime = "";
            if (q.audio.startsWith("separate audio group ")) { String au = audio.get(q.audio.substring("separate audio group ".length())); if (au == null) { fail(new IOException("Audio not available"), t, w, gen, foot); return; } preparePair(o, au, t, w, gen, foot, ck, priv); } else start(o, t, w, gen, foot, ck, priv);
        }
        void preparePair(DetectedMedia.Option o, String audio, MainActivity.Tab t, WebView w, long gen, String page, String ck, boolean priv) { startPair(o, audio, t, w, gen, page, ck, priv); }
        /**
         * Splits tracks by kind into audio and video, and labels each video row by height ("720p"
         * or "Resolution unknown"), codec and representation id. After a video choice, it delivers
         * a video-only plan if there are no audio tracks; otherwise it asks for one audio track to
         * add.
         */
        void chooseDash(String url, List<StreamPlan.Track> tracks, MainActivity.Tab t, WebView w, long gen, String page, String ck, boolean priv) {
            if (!valid(t, w, gen, page)) return; List<StreamPlan.Track> video = new ArrayList<>(), audio = new ArrayList<>(); for (StreamPlan.Track tr : tracks) (tr.kind.equals("audio") ? audio : video).add(tr); if (video.isEmpty()) { fail(new IOException("No supported video representation"), t, w, gen, page); return; } String[] x = new String[video.size()]; for (int i = 0; i < x.length; i++) x[i] = (video.get(i).height > 0 ? video.get(i).height + "p" : "Resolution unknown") + " | " + video.get(i).codec + " | Representation " + video.get(i).id;
            a.listSheet("Choose quality", "Some stream types can't be downloaded.", x, i -> { StreamPlan plan = new StreamPlan(); plan.source = url; plan.tracks.add(video.get(i)); if (audio.isEmpty()) { deliver(plan, t, w, gen, page, ck, priv); return; }
                String[] au = new String[audio.size()]; for (int j = 0; j < au.length; j++) au[j] = "Audio " + audio.get(j).id + " | " + audio.get(j).codec;
                a.listSheet("Choose audio track", "Selected audio and video will be merged only if native track extraction succeeds", au, j -> { plan.tracks.add(audio.get(j)); deliver(plan, t, w, gen, page, ck, priv); });
            });
        }
        /**
         * Checks validity again on the UI thread and serializes the plan to JSON. save only runs
         * directly here when downloadGate returns true. save checks validity once more and also
         * passes that same check to newDownloadOutput as a callback.
         */
        void deliver(StreamPlan plan, MainActivity.Tab t, WebView w, long gen, String page, String ck, boolean priv) {
            a.ui.post(() -> {
                if (!valid(t, w, gen, page)) { RabexToast.show(a, "VD preparation stopped: page or permissions changed. Nothing queued", Toast.LENGTH_LONG); return; }
                RabexToast.show(a, "VD stage: plan ready. Confirm New download to queue", Toast.LENGTH_LONG);
                try {
                    String json = plan.json();
                    Runnable save = () -> { if (!valid(t, w, gen, page)) return; a.dl().newDownloadOutput(plan.source, "RABEX-Media-Download/1.0", null, "video/mp4", page, priv, () -> valid(t, w, gen, page), json, true, preferredName, output); };
                    if (a.t12().downloadGate(save)) save.run();
                } catch (Exception e) { fail(e, t, w, gen, page); }
            });
        }
        /**
         * Unknown-host, timeout and connect errors get a retry message. Every other failure,
         * including the size and stop errors from fetch, reports the stream as unsupported, and
         * the sheet is shown only if the page is still valid.
         */
        void fail(Exception e, MainActivity.Tab t, WebView w, long gen, String page) { String msg = e instanceof UnknownHostException || e instanceof SocketTimeoutException || e instanceof ConnectException ? "Couldn't reach the site. Try again." : "This video can't be downloaded (stream type not supported)."; a.ui.post(() -> { if (valid(t, w, gen, page)) a.infoSheet("play", 0xFF0878FF, "Stream download unavailable", msg); }); }
        /**
         * Suggested file name, passed unchanged to newDownloadOutput; the shorter constructors
         * default it to "".
         */
        final String preferredName;
    }
