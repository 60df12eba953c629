// Stands in for androidx.webkit.JavaScriptReplyProxy (AndroidX WebKit): posts back to the frame
// that sent a web message.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
