/*
 * Builds a self-contained HTML error page as one string, passing every text value through escape
 * before insertion. The five-argument error picks an accent by theme and delegates to the
 * six-argument version. That version chooses palette values from the dark flag, inlines an SVG
 * icon and CSS, and shows the title, message and the host from OfflinePage436.host. A Retry link
 * back to the failed URL appears only when retry is true.
 */
package com.privonex.ucturbo;

final class BrowserOwnedPage {
    /**
     * & is replaced first so the entities added by later replacements are not escaped again; "<a>"
     * becomes "&lt;a&gt;". Both quote kinds are encoded, so the result can sit inside the
     * single-quoted href. Null yields an empty string.
     */
    static String escape(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String error(
            boolean dark,
            String title,
            String message,
            String failedUrl,
            boolean retry
    ) {
        return error(dark, title, message, failedUrl, retry, dark ? "#9db8d2" : "#354f67");
    }

    static String error(
            boolean dark,
            String title,
            String message,
            String failedUrl,
            boolean retry,
            String accent
    ) {
        String background = dark ? "#101a28" : "#f3faff";
        String foreground = dark ? "#eaf0f6" : "#17233d";
        String muted = dark ? "#b5c8db" : "#53657b";
        String card = dark ? "rgba(24,40,56,.82)" : "rgba(255,255,255,.80)";
        String border = dark ? "#35516b" : "#c8dfef";
        // accent is inserted into the SVG stroke and the link background as given, so callers are
        // expected to pass a CSS color value.
        String icon = "<svg width='44' height='44' viewBox='0 0 24 24' fill='none' "
                + "stroke='" + accent + "' stroke-width='1.6' stroke-linecap='round' "
                + "stroke-linejoin='round' aria-hidden='true'>"
                + "<path d='M12 3l8 3v6c0 4.5-3.4 8-8 9c-4.6-1-8-4.5-8-9V6z'/>"
                + "<path d='M12 8v5'/><circle cx='12' cy='16.2' r='.6'/></svg>";
        return "<!doctype html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>" + escape(title) + "</title><style>html{min-height:100%;background:"
                + background + "}body{margin:0;min-height:100vh;color:" + foreground
                + ";font:14px sans-serif;display:flex;align-items:center;justify-content:center;"
                + "box-sizing:border-box;padding:24px 16px}main{box-sizing:border-box;width:100%;"
                + "max-width:400px;padding:22px 18px 18px;border:1px solid " + border
                + ";border-radius:20px;background:" + card + ";text-align:center}"
                + "h1{font-size:18px;line-height:1.25;margin:10px 0 6px}p{color:" + muted
                + ";line-height:1.55;overflow-wrap:anywhere;margin:0 0 6px}.u{font-size:12px;"
                + "opacity:.85;margin-bottom:14px}a{display:block;min-height:42px;box-sizing:border-box;"
                + "padding:11px 16px;margin:8px 0 0;"
                + "border-radius:12px;font-weight:600;text-decoration:none;background:"
                + accent + ";color:#fff}</style></head><body><main>" + icon
                + "<h1>" + escape(title) + "</h1><p>" + escape(message) + "</p>"
                + "<p class='u'>" + escape(OfflinePage436.host(failedUrl)) + "</p>"
                + (retry ? "<a href='" + escape(failedUrl) + "'>"
                + escape(UiText.t("Retry")) + "</a>" : "")
                + "</main></body></html>";
    }
}
