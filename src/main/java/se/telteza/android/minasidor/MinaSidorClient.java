/*
 * Handles WebView navigation events for the activity passed to the constructor. It logs page
 * loads, shows modal dialogs for certificate and network failures, and intercepts some URLs.
 * shouldOverrideUrlLoading updates a login flag from URL markers and sends two authentication app
 * schemes and blob URLs to the activity. It also asks for runtime permissions before a messages
 * page loads and reroutes one fixed address to the configured app URL. One dialog field is shared
 * by the SSL and network error handlers, so the network handler can dismiss whichever dialog is
 * showing before it shows its own.
 */
package se.telteza.android.minasidor;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.PermissionChecker;

/**
 * Dialogs are built on the activity given to the constructor, and permission requests go through
 * that same activity.
 */
public class MinaSidorClient extends WebViewClient {

    private static final String LOG_TAG = "MinaSidorClient";

    private final MinaSidorActivity minaSidorActivity;

    /**
     * Holds the last dialog built by either error handler and is null until the first error. The
     * network handler dismisses a visible one before replacing it, while the SSL handler replaces
     * it without dismissing.
     */
    private AlertDialog alert;

    /**
     * Set true when a navigated URL carries session_state but not referrer_url, and set back to
     * false on invoke_logout. In this class it is read only by onPageStarted's log line.
     */
    private boolean isCustomerLoggedIn=false;

    public MinaSidorClient(MinaSidorActivity minaSidorActivity){
        this.minaSidorActivity = minaSidorActivity;
        this.alert = null;
    }

    /**
     * Maps the primary error code to a readable name for the logs and, outside test builds, for
     * the dialog text. A code not listed in the switch becomes Unknown.
     */
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error){
        Log.w(LOG_TAG, "csn-log: onReceivedSslError: " + error);
        Log.w(LOG_TAG, "csn-log: onReceivedSslErrorHandler: " + handler);
        Log.w(LOG_TAG, "csn-log: onReceivedSslErrorWebView: " + webView);
        Log.w(LOG_TAG, "csn-log: onReceivedCert: " + webView.getCertificate());
        Log.w(LOG_TAG, "csn-log: onReceivedCertError: " + error.getCertificate());
        String errorType;
        switch (error.getPrimaryError()) {
            case SslError.SSL_EXPIRED:
                errorType = "SSL_EXPIRED";
                break;
            case SslError.SSL_IDMISMATCH:
                errorType = "SSL_IDMISMATCH";
                break;
            case SslError.SSL_INVALID:
                errorType = "SSL_INVALID";
                break;
            case SslError.SSL_NOTYETVALID:
                errorType = "SSL_NOTYETVALID";
                break;
            case SslError.SSL_UNTRUSTED:
                errorType = "SSL_UNTRUSTED";
                break;
            case SslError.SSL_DATE_INVALID:
                errorType = "SSL_DATE_INVALID";
                break;
            default:
                errorType = "Unknown";
                break;
        }
        Log.w(LOG_TAG, "csn-log: SslError: " + errorType +  " [" + error.getPrimaryError() + "]");
        // Test builds accept certificate errors; otherwise the load is cancelled after informing the user
        if (minaSidorActivity.isTest()) {
            Log.i(LOG_TAG, "csn-log: Test mode enabled, ignoring SSL error...");
            handler.proceed();
        } else {
            String errorMsg = minaSidorActivity.getResources().getString(R.string.alert_sslerror_message);
            // For an expired certificate, this appends Felkod: SSL_EXPIRED followed by the numeric
            // code in brackets.
            errorMsg += "\n\nFelkod: " + errorType + " [" + error.getPrimaryError() + "]";
            // Back presses and outside touches cannot dismiss the dialog, so the handler is
            // settled only when the user presses the cancel button, which cancels the load.
            alert = new AlertDialog.Builder(minaSidorActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.alert_sslerror_title)
                    .setMessage(errorMsg)
                    .setCancelable(false)
                    .setNegativeButton(R.string.alert_cancel, (dialog, whichButton) -> handler.cancel())
                    .create();
            alert.show();
        }
    }

    public void onLoadResource(WebView view, String url) {
        Log.d(LOG_TAG, "csn-log: onLoadResource: url=" + url);
        super.onLoadResource(view, url);
    }

    public void onPageFinished(WebView view, String url){
        Log.d(LOG_TAG, "csn-log: onPageFinished: url=" + url);
        super.onPageFinished(view, url);
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(LOG_TAG, "csn-log: onPageStarted: url=" + url  + " iscustlogin: " + isCustomerLoggedIn) ;
        if(isCustomerLoggedIn){
            super.onPageStarted(view, url, favicon);
        }else{
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Only host-lookup and connection failures get a dialog; every other error code goes to the
     * default WebViewClient behaviour.
     */
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.e(LOG_TAG, "csn-log: onReceivedError: errorCode=" + error.getErrorCode() + ", request=" + request);
        switch (error.getErrorCode()) {
            case ERROR_HOST_LOOKUP:
                // Any dialog already showing, including an SSL one, is dismissed first so only one
                // alert is visible.
                if (alert != null && alert.isShowing()){
                    alert.dismiss();
                }
                // OK reloads the same WebView, so if the lookup still fails the error fires again
                // and this dialog reappears.
                alert = new AlertDialog.Builder(minaSidorActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.alert_hostlookup_title)
                            .setMessage(R.string.alert_hostlookup_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_ok, (dialog, whichButton) -> view.reload())
                            .create();
                alert.show();
                break;

            case ERROR_CONNECT:
                if (alert != null && alert.isShowing()) {
                    alert.dismiss();
                }
                alert = new AlertDialog.Builder(minaSidorActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.alert_noconnection_title)
                            .setMessage(R.string.alert_noconnection_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_ok, (dialog, whichButton) -> view.reload())
                            .create();
                alert.show();
                break;

            default:
                super.onReceivedError(view, request, error);
                break;
        }
    }


    /**
     * Returning true tells the WebView the URL was handled here and must not be loaded; returning
     * false lets the WebView load it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
        var url = request.getUrl().toString();
        Log.d(LOG_TAG, "csn-log: shouldOverrideUrlLoading: "+url);

        // Tracks login state and hands authentication app schemes and blob downloads to the activity
        try {

            // The login checks run before the scheme checks, so a URL that is intercepted below
            // still updates the flag.
            if(!url.contains("referrer_url") && (url.contains("session_state"))) {
                isCustomerLoggedIn=true;
            } else if (url.contains("invoke_logout")){
                isCustomerLoggedIn=false;
            }
            // Authentication app URLs go to the activity along with a label naming the app, and
            // the WebView never loads them itself.
            if (url.startsWith("bankid://")) {
                Log.d(LOG_TAG, "csn-log: BankID: " + url);
                minaSidorActivity.callAuthenticationApplication(url, "BankID");
                return true;
            }
            if(url.startsWith("frejaeid://")){
                Log.d(LOG_TAG, "csn-log: frejaeid:// " + url);
                minaSidorActivity.callAuthenticationApplication(url, "FrejaEID");
                return true;
            }
            // Blob URLs are passed to the activity's PDF download routine instead of being
            // navigated to.
            if(url.startsWith("blob:")) {
                minaSidorActivity.downloadFilePDF(url);
                return true;
            }

            // On API 33 and later this requests notification permission, and on older versions it
            // requests storage read and write. The page loads either way, because the request does
            // not wait for the user's answer. Both requests use request code 1.
            if (url.contains( "/mina-sidor-mobil/meddelanden-och-beslut.html")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (PermissionChecker.checkSelfPermission(minaSidorActivity, Manifest.permission.POST_NOTIFICATIONS) != PermissionChecker.PERMISSION_GRANTED) {
                        minaSidorActivity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                    }
                }else{
                    if (PermissionChecker.checkSelfPermission(minaSidorActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
                        minaSidorActivity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }
                return false;
            }

            // Only an exact match triggers this, so a variant with a query string or without the
            // trailing slash falls through to default handling. A match is loaded as the
            // configured app URL with the activity's custom headers.
            if(url.equals("https://www.telteza.se/mina-sidor/")) {
                view.loadUrl(minaSidorActivity.getResources().getString(R.string.app_url), minaSidorActivity.getCustomHttpHeaders());
                return true;
            }

        }catch(Exception e){
            // Any exception from the checks above is logged, and the URL then falls through to
            // default handling.
            Log.d(LOG_TAG, "csn-log: In Exception, URL CONTAINS: request="+request.getUrl());
            Log.e(LOG_TAG, "csn-log: Exception in shouldOverrideUrlLoading: error="+e.getMessage());
        }
        // Reached by every URL not intercepted above and by any URL whose checks threw.
        return super.shouldOverrideUrlLoading(view, request);
    }

}
