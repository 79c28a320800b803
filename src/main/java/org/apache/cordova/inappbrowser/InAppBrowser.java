/*
 * Cordova plug-in that handles only the "open" action. On the UI thread it builds a WebView inside
 * a full-window dialog and gives it a fresh InAppBrowserDownloads as its download listener. That
 * handler is stored in a field so permission answers reach the most recently opened window.
 * Dismissing a dialog closes the broadcast receiver of that window's own handler.
 */
package org.apache.cordova.inappbrowser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows a page in a window over the app; its downloads go through InAppBrowserDownloads.
 */
public class InAppBrowser extends CordovaPlugin {
    /**
     * Replaced on every open, so it always points to the newest window's handler.
     */
    private InAppBrowserDownloads downloads;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Returning false tells Cordova that the action is not handled.
        if (!"open".equals(action)) {
            return false;
        }
        final String url = args.getString(0);
        // The view and dialog are built on the main thread, and success is reported only after the
        // dialog is shown.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                final InAppBrowserDownloads windowDownloads = new InAppBrowserDownloads(InAppBrowser.this);
                downloads = windowDownloads;
                WebView webView = new WebView(cordova.getActivity());
                webView.getSettings().setJavaScriptEnabled(true);
                // Links stay in this window.
                webView.setWebViewClient(new WebViewClient());
                webView.setDownloadListener(windowDownloads);
                webView.loadUrl(url);

                Dialog dialog = new Dialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar);
                dialog.setContentView(webView);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // Captures this window's own handler, so dismissing an older dialog closes
                        // its receiver, not the one in the field.
                        windowDownloads.closeBroadcastReceiver();
                    }
                });
                dialog.show();
                callbackContext.success();
            }
        });
        // Reports "open" as handled right away, before the posted UI work has run.
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Permission answers go to whichever window opened last, because the field is overwritten
        // on each open.
        downloads.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
