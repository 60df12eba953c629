// Stands in for androidx.webkit.JavaScriptExecutionWorld (AndroidX WebKit): a named script world,
// handed out only by WebViewCompat.getExecutionWorld (which the platform cannot serve).
package androidx.webkit;

public final class JavaScriptExecutionWorld {
    private JavaScriptExecutionWorld() {}
}
