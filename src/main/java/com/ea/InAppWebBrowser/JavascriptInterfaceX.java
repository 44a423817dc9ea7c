/*
 * Passes calls from page JavaScript to the web view client given at construction, forwarding each
 * method's arguments to the matching client method unchanged.
 */
package com.ea.InAppWebBrowser;

import android.webkit.JavascriptInterface;

public class JavascriptInterfaceX {
    private InAppWebBrowserWebViewClient mWebViewClient;

    public JavascriptInterfaceX(InAppWebBrowserWebViewClient client) { mWebViewClient = client;  }

    @JavascriptInterface
    public void ReceiveResult(String resultJSON, String appHostname, String methodName, String requestID) throws Exception {
        mWebViewClient.onJavascriptResult(resultJSON, appHostname, methodName, requestID);
    }

    @JavascriptInterface
    public void Notify(String appHostname) {
        mWebViewClient.onJavascriptNotification(appHostname);
    }


}
