/*
 * Adapts OkHttp to the HttpURLConnection API, so callers keep using the standard connection
 * methods while requests run on one of four shared OkHttp clients. Every accessor goes through the
 * synchronized response(), which builds and executes the call once and caches the Response for
 * later reads. The two constructor flags choose the client: publicOnly forbids credential and
 * referrer headers, limits ports, and pins the connection to addresses resolved and checked up
 * front, while transferBody picks the long-running variant. disconnect() may run on another thread
 * and relies on the volatile call and canceled fields to stop a request in progress.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class DownloadConnection extends HttpURLConnection {
    /**
     * Parent of the other three clients: redirects are not followed and cookies are neither stored
     * nor sent, so a 3xx reaches the caller as the response itself.
     */
    static final OkHttpClient BASE = new OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .cookieJar(CookieJar.NO_COOKIES).build();

    // Transfer client: HTTP/1.1 only, with one connection pool shared by all transfers.
    static final OkHttpClient TRANSFER = BASE.newBuilder()
        .protocols(java.util.Collections.singletonList(Protocol.HTTP_1_1))
        .connectionPool(new ConnectionPool(36, 5, TimeUnit.MINUTES))
        .build();
    /**
     * Used for publicOnly requests: ignores any configured proxy, resolves through
     * PublicMediaAddress.resolve with boundedDns, limits a whole call to 20 seconds and does not
     * retry after a connection failure.
     */
    static final OkHttpClient ANALYSIS = BASE.newBuilder()
        .proxy(Proxy.NO_PROXY)
        .dns(host -> PublicMediaAddress.resolve(host, PublicMediaAddress::boundedDns))
        .callTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false).build();
    /**
     * Inherits every ANALYSIS setting except the call limit, which becomes 30 minutes for
     * publicOnly requests that transfer a body.
     */
    static final OkHttpClient PUBLIC_TRANSFER = ANALYSIS.newBuilder()
        .callTimeout(30, TimeUnit.MINUTES).build();

    /**
     * Keys keep insertion order and are matched case-sensitively, and setting the same key again
     * replaces its value.
     */
    final java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();
    final boolean publicOnly, transferBody;
    /**
     * Written in response() and read by disconnect() on another thread, so it is volatile and a
     * cancel sees the newest call.
     */
    volatile Call call;
    volatile boolean canceled;
    Response response;

    DownloadConnection(URL url) { this(url, false); }
    DownloadConnection(URL url, boolean publicOnly) { this(url, publicOnly, false); }
    DownloadConnection(URL url, boolean publicOnly, boolean transferBody) {
        super(url);
        this.publicOnly = publicOnly;
        this.transferBody = transferBody;
    }

    /**
     * The four names are matched case-insensitively. Values set after the first response() are
     * stored but never sent, because the request is built only once.
     */
    @Override public void setRequestProperty(String key, String value) {
        if (publicOnly && (key.equalsIgnoreCase("Cookie") || key.equalsIgnoreCase("Authorization")
                || key.equalsIgnoreCase("Proxy-Authorization")
                || key.equalsIgnoreCase("Referer")))
            throw new IllegalArgumentException("Private headers forbidden for analysis");
        headers.put(key, value);
    }
    @Override public boolean usingProxy() { return false; }

    synchronized Response response() throws IOException {
        if (response == null) {
            // A disconnect() before the first request stops here, before any network work.
            if (canceled) throw new IOException("Download canceled");
            HttpUrl httpUrl = HttpUrl.get(url.toString());
            Request.Builder request = new Request.Builder().url(httpUrl)
                .method(getRequestMethod(), null);
            for (Map.Entry<String, String> e : headers.entrySet())
                request.header(e.getKey(), e.getValue());
            String local = PublicMediaAddress.localServer();
            if (!local.isEmpty()) {
                // Runs and tests: the local server answers for the media host, which it still
                // reads from the Host header.
                request.header("Host", httpUrl.host());
                HttpUrl at = HttpUrl.get("http://" + local + "/");
                request.url(httpUrl = httpUrl.newBuilder().scheme("http").host(at.host()).port(at.port()).build());
            }
            // publicOnly picks ANALYSIS or PUBLIC_TRANSFER, otherwise BASE or TRANSFER;
            // transferBody chooses the transfer client of each pair.
            OkHttpClient client = publicOnly
                ? (transferBody ? PUBLIC_TRANSFER : ANALYSIS)
                : (transferBody ? TRANSFER : BASE);
            if (publicOnly) {
                // Only ports 80, 443, 8080 and 8443 pass. The check is skipped for a local server
                // because the URL then points at it.
                if (local.isEmpty() && httpUrl.port() != 80 && httpUrl.port() != 443
                        && httpUrl.port() != 8080 && httpUrl.port() != 8443)
                    throw new IOException("Analysis port is not supported");
                String host = httpUrl.host();
                // The host is resolved once; the pinned dns and the interceptor below both check
                // against this same list.
                List<InetAddress> expected = PublicMediaAddress.resolve(
                    host, PublicMediaAddress::boundedDns);
                // A fresh pool per request means no pooled connection from another client or
                // resolution is reused.
                client = client.newBuilder().connectionPool(new ConnectionPool())
                    .dns(h -> PublicMediaAddress.pinned(host, h, expected))
                    .addNetworkInterceptor(chain -> {
                        // A network interceptor runs once the socket is open, so this reads the
                        // peer actually connected to. The call fails if that address is not public
                        // or not in the list resolved above.
                        InetAddress actual = chain.connection()
                            .socket().getInetAddress();
                        if (!PublicMediaAddress.publicAddress(actual)
                                || !expected.contains(actual))
                            throw new IOException(
                                "Connected address differs from checked public DNS");
                        return chain.proceed(chain.request());
                    }).build();
            }
            // Timeouts come from the inherited setters; their default of 0 also means no limit in
            // OkHttp.
            Call created = client.newBuilder()
                .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                .build().newCall(request.build());
            // Publishing the call before checking the flag covers a disconnect() that lands in
            // between. Either disconnect sees this call and cancels it, or this code sees the
            // flag.
            call = created;
            if (canceled) created.cancel();
            // If execute() throws, response stays null, so the next accessor attempts the whole
            // request again.
            response = created.execute();
            // Mirrors the code into the inherited field for base-class code that reads
            // responseCode.
            responseCode = response.code();
        }
        return response;
    }

    @Override public int getResponseCode() throws IOException { return response().code(); }
    @Override public String getHeaderField(String name) {
        // Any request failure becomes null, and since failures are not cached, each such call
        // retries the request.
        try { return response().header(name); } catch (IOException e) { return null; }
    }
    @Override public java.util.Map<String, java.util.List<String>> getHeaderFields() {
        try { return response().headers().toMultimap(); }
        catch (IOException e) { return java.util.Collections.emptyMap(); }
    }
    @Override public long getContentLengthLong() {
        String raw = getHeaderField("Content-Length");
        // A missing or non-numeric Content-Length, such as an empty value, gives -1.
        try { return raw == null ? -1 : Long.parseLong(raw); }
        catch (Exception e) { return -1; }
    }
    @Override public String getContentType() { return getHeaderField("Content-Type"); }
    @Override public InputStream getInputStream() throws IOException {
        ResponseBody body = response().body();
        if (body == null) throw new IOException("No response body");
        return body.byteStream();
    }

    @Override public void connect() throws IOException { response(); }
    @Override public void disconnect() {
        // The flag is set first so a response() that has not yet created its call aborts. Closing
        // the cached response also closes a body stream already handed out.
        canceled = true;
        Call active = call;
        if (active != null) active.cancel();
        Response active2 = response;
        if (active2 != null) active2.close();
    }
}
