package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One read of a watched page from its own address, as the in-app check reads it (Tools13.html):
 * no cookies or login, at most 2.5 MB, decoded as UTF-8, then reduced to its content lines and
 * price.
 */
final class PageMonitorFetch {
    private PageMonitorFetch() {}

    /** The outcome: ok with the page's lines and price, or the short error code of the failure. */
    static final class Result {
        final boolean ok;
        final String error;
        final List<String> lines;
        final String price;

        Result(boolean ok, String error, List<String> lines, String price) {
            this.ok = ok;
            this.error = error;
            this.lines = lines;
            this.price = price;
        }
    }

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true).followSslRedirects(true).build();

    /**
     * Fetches url within timeoutMs. Errors come back as "HTTP nnn" for an answer other than 2xx,
     * "Unsupported address" for anything but an http(s) link, else the exception's class name.
     */
    static Result get(String url, long timeoutMs) {
        String u = ExternalUrl.valid(url);
        if (u.isEmpty()) return new Result(false, "Unsupported address", new ArrayList<>(), "");
        if (timeoutMs <= 0) return new Result(false, "SocketTimeoutException", new ArrayList<>(), "");
        OkHttpClient client = CLIENT.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
        Request req = new Request.Builder().url(u)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
                .header("Accept-Language", "en").build();
        try (Response r = client.newCall(req).execute()) {
            if (!r.isSuccessful()) return new Result(false, "HTTP " + r.code(), new ArrayList<>(), "");
            String html = read(r.body() == null ? null : r.body().byteStream());
            return new Result(true, "", Tools13.lines(html), Tools13.price(html));
        } catch (Exception e) {
            return new Result(false, e.getClass().getSimpleName(), new ArrayList<>(), "");
        }
    }

    /** Reads until 2,500,000 bytes are held, as Tools13.html does. */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) return "";
        try (InputStream s = in) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = s.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > 2500000) break;
            }
        }
        return out.toString("UTF-8");
    }
}
