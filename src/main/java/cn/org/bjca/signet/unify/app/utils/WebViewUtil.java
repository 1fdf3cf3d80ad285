/*
 * Prepares WebViews. The one-argument form switches on the settings and returns the same view for
 * chaining, and the PDF form reuses it before loading.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewUtil {

    /**
     * Turns on JavaScript, which the pages' calls into the app need, and DOM storage for the
     * pages' own data.
     */
    public static WebView initWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        return webView;
    }

    /**
     * Loads the PDF given as Base64 into the view as a data address, so that reload() shows the
     * same document again. The view itself has no PDF renderer: showing the pages is left to
     * whatever the system's WebView does with application/pdf.
     */
    public static WebView initWebView(WebView webView, String pdfBase64) {
        initWebView(webView);
        // The Base64 text is appended unchanged, so it must already be plain Base64 with no prefix
        // of its own.
        webView.loadUrl("data:application/pdf;base64," + pdfBase64);
        return webView;
    }
}
