/*
 * Passes each JavaScript result and notification straight to the matching native method with its
 * arguments unchanged, keeping no state between calls and making no thread switch first.
 */
package com.ea.InAppWebBrowser;

import android.webkit.WebViewClient;

/**
 * Hands what the page script reports through JavascriptInterfaceX to the engine.
 */
public class InAppWebBrowserWebViewClient extends WebViewClient
{
    public void onJavascriptResult(String resultJSON, String appHostname, String methodName, String requestID)
    {
        NativeOnJavascriptResult(resultJSON, appHostname, methodName, requestID);
    }

    public void onJavascriptNotification(String appHostname)
    {
        NativeOnJavascriptNotification(appHostname);
    }

    /**
     * Both native methods are instance methods, so the engine receives this client as the caller.
     */
    public native void NativeOnJavascriptResult(String resultJSON, String appHostname, String methodName, String requestID);
    public native void NativeOnJavascriptNotification(String appHostname);
}
