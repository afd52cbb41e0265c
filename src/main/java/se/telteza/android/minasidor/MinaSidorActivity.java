/*
 * Shows the portal in a full-screen WebView. onCreate turns on JavaScript, DOM storage and
 * database storage, and registers JavaScriptInterface under "Android". It also installs a
 * navigation client that is given this activity, and loads the start URL with the headers from
 * getCustomHttpHeaders. Downloads go from the WebView's download listener to downloadFilePDF,
 * which runs the blob-fetching script, so the file comes back through the JavaScript bridge.
 * callAuthenticationApplication hands deep links to external apps when one can handle them.
 * onResume reloads the start page while reloadOnResume is set, then clears the flag.
 */
package se.telteza.android.minasidor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.VersionedPackage;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MinaSidorActivity extends Activity {
    private static final String LOG_TAG = "MinaSidor";
    /**
     * Public so code holding the activity can reach the WebView. It stays null until onCreate
     * runs.
     */
    public WebView minasidorWebView;
    /**
     * Refers to the outer activity so the anonymous WebChromeClient can call setTitle on it.
     */
    private final Activity minaSidorActivity = this;
    /**
     * When true, the next onResume reloads the start URL with the custom headers and resets this
     * flag.
     */
    private boolean reloadOnResume = false;

    /**
     * True only when package info loads and the logged-in URL resource lacks a fixed production
     * host fragment; false whenever getPackageInfo returns null.
     */
    public boolean isTest() {
        return getPackageInfo() != null && !getString(R.string.app_url_inloggad).contains("//www.portal.example");
    }

    /**
     * Builds the three identification headers. For example, version name "2.0.0" and version code
     * 230009 give app-version "2.0.0" and app-build "230009". Below API 28, or without package
     * info, the build value stays "n/a". The returned map cannot be modified.
     */
    public Map<String, String> getCustomHttpHeaders() {
        String androidBuild = "n/a";
        String androidVersion = "n/a";
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo != null) {
            androidVersion = packageInfo.versionName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                androidBuild = "" + packageInfo.getLongVersionCode();
            }
        }
        Map<String, String> header = new HashMap<>();
        header.put("CSN-minasidor-app", "Android");
        header.put("CSN-minasidor-app-version", androidVersion);
        header.put("CSN-minasidor-app-build", androidBuild);
        return Collections.unmodifiableMap(header);
    }

    /**
     * Returns null, after logging, if the package manager cannot find this package.
     */
    public PackageInfo getPackageInfo() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The PackageInfoFlags overload exists from API 33; older releases use the
                // VersionedPackage form, asking for the highest installed version.
                return getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0L));
            }
            return getPackageManager().getPackageInfo(new VersionedPackage(getPackageName(), PackageManager.VERSION_CODE_HIGHEST), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "csn-log: Unable to load PackageInfo.", e);
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "csn-log: onCreate");
        super.onCreate(savedInstanceState);
        // The layout must contain a view with id minasidorWebView; otherwise the field is null and
        // the settings calls below throw.
        setContentView(R.layout.webview);
        this.minasidorWebView = findViewById(R.id.minasidorWebView);
        this.minasidorWebView.setBackgroundColor(getResources().getColor(R.color.app_background_color, this.minasidorWebView.getContext().getTheme()));
        this.minasidorWebView.getSettings().setJavaScriptEnabled(true);
        this.minasidorWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.minasidorWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        this.minasidorWebView.getSettings().setDatabaseEnabled(true);
        this.minasidorWebView.getSettings().setDomStorageEnabled(true);
        // The name "Android" must match the object that the script from getBase64StringFromBlobUrl
        // calls.
        this.minasidorWebView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        this.minasidorWebView.setWebViewClient(new MinaSidorClient(this));
        this.minasidorWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The loading title is set on every progress event and replaced by the app name
                // only when progress reaches 100.
                minaSidorActivity.setTitle("Laddar sida...");
                if (progress == 100) {
                    minaSidorActivity.setTitle(R.string.app_name);
                }
            }
        });
        // Every download, whatever its MIME type, is treated as a blob PDF; non-blob URLs only
        // produce a console message.
        this.minasidorWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> downloadFilePDF(url));
        // The headers go with this request only; links the page follows later do not carry them.
        this.minasidorWebView.loadUrl(getResources().getString(R.string.app_url), getCustomHttpHeaders());
    }

    public void downloadFilePDF(String blobUrl) {
        try {
            // The script's result is not needed, so the callback is null; the file arrives later
            // through the JavaScript bridge.
            this.minasidorWebView.evaluateJavascript(JavaScriptInterface.getBase64StringFromBlobUrl(blobUrl), null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "csn-log: Unable to download file", e);
        }
    }

    private void showDialog() {
        // "Ja" ends the whole process with System.exit(0); "Nej" only dismisses the dialog.
        new AlertDialog.Builder(this).setCancelable(true).setTitle("Avsluta").setMessage("Vill du avsluta Mina Sidor").setPositiveButton("Ja", (dialog, which) -> System.exit(0)).setNegativeButton("Nej", (dialog, which) -> {
        }).show();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never navigates the WebView history or finishes the
        // activity; it only opens the exit dialog.
        showDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LOG_TAG, "csn-log: onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "csn-log: onResume: " + this.minasidorWebView.getSettings().toString());
        super.onResume();
        // Logs the certificate of the current page, which is null when none is loaded.
        Log.w(LOG_TAG, "csn-log: onReceivedCert: " + this.minasidorWebView.getCertificate());
        if (this.reloadOnResume) {
            Log.d(LOG_TAG, "reload...");
            this.minasidorWebView.loadUrl(getResources().getString(R.string.app_url), getCustomHttpHeaders());
            this.reloadOnResume = false;
        }
    }

    /**
     * Launches the deep link in a new task when some activity can handle it, and clears
     * reloadOnResume. Otherwise it shows a non-cancelable alert whose OK button only dismisses it:
     * each of the two recognised app names gets its own resource texts, and any other name gets a
     * generic message.
     */
    public void callAuthenticationApplication(String deepLink, String app) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deepLink));
        // setFlags replaces any flags already on the intent rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isCallable(intent)) {
            Log.i(LOG_TAG, "csn-log: " + app + "  is callable");
            startActivity(intent);
            this.reloadOnResume = false;
        } else if (app.equals("FrejaEID")) {
            Log.w(LOG_TAG, "csn-log: Cannot find intent for " + app);
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.alert_frejaeid_saknas_title).setMessage(R.string.alert_frejaeid_saknas_message).setCancelable(false).setPositiveButton(R.string.alert_ok, (dialog, which) -> {
            }).create().show();
        } else if (app.equals("BankID")) {
            Log.w(LOG_TAG, "csn-log: Cannot find intent for " + app);
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.alert_bankid_saknas_title).setMessage(R.string.alert_bankid_saknas_message).setCancelable(false).setPositiveButton(R.string.alert_ok, (dialog, which) -> {
            }).create().show();
        } else {
            Log.w(LOG_TAG, "csn-log: Cannot find intent for " + app);
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Försöker anropa okänd applikation").setMessage("Finns just nu inte stöd för denna applikation").setCancelable(false).setPositiveButton(R.string.alert_ok, (dialog, which) -> {
            }).create().show();
        }
    }

    /**
     * Reports whether any activity can take the intent. The API 33 overload needs
     * ResolveInfoFlags, while older releases take the plain int flag.
     */
    public boolean isCallable(Intent i) {
        List<ResolveInfo> list;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // MATCH_DEFAULT_ONLY counts only activities that an implicit startActivity could
            // launch.
            list = getPackageManager().queryIntentActivities(i, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
        } else {
            list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        }
        // An empty result means nothing can handle the intent, so this returns false.
        return list.size() > 0;
    }
}
