/*
 * Calls the callbacks of the WebViewClient that the activity installs directly, using hand-built
 * requests and errors. Sign-in scheme links are intercepted and either start the matching app or
 * show an alert when none resolves. Portal start URLs are reloaded with the custom headers. The
 * messages page is left to the WebView but asks for notification or storage permission, depending
 * on the SDK level. Blob URLs go to the download script. Certificate errors can only be cancelled,
 * and network errors show one reload dialog at a time.
 */
package se.telteza.android.minasidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MinaSidorClientTest {

    private final MinaSidorActivity activity = Robolectric.buildActivity(MinaSidorActivity.class).setup().get();
    private final ShadowWebView webView = shadowOf(activity.minasidorWebView);
    private final WebViewClient client = webView.getWebViewClient();

    /**
     * Builds a main-frame GET request with a gesture and no headers, so only the URL varies
     * between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The error code chooses which dialog appears; the description is always the same.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net error"; }
        };
    }

    /**
     * Reads the newest alert, so each assertion checks the dialog raised by the call just before
     * it.
     */
    private static String latestAlertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void signInLinksOpenTheAppOrExplainItIsMissing() {
        String bankId = "bankid:///?autostarttoken=abc&redirect=null";
        // With no app registered for the scheme, the link is still consumed (true), and an
        // explanatory alert appears instead of navigation.
        assertTrue(client.shouldOverrideUrlLoading(activity.minasidorWebView, request(bankId)));
        assertEquals(activity.getString(R.string.alert_bankid_saknas_title), latestAlertTitle());
        assertTrue(client.shouldOverrideUrlLoading(activity.minasidorWebView, request("frejaeid://bindUserToTransaction?token=abc")));
        assertEquals(activity.getString(R.string.alert_frejaeid_saknas_title), latestAlertTitle());
        // A scheme the activity does not recognise gets a generic unknown-application alert.
        activity.callAuthenticationApplication("other://login", "Other");
        assertEquals("Försöker anropa okänd applikation", latestAlertTitle());

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.bankid.bus";
        app.activityInfo.name = "com.bankid.bus.MainActivity";
        // Registering an activity that resolves exactly this VIEW intent makes the same link start
        // it instead of alerting; the intent keeps the original URI and carries only
        // FLAG_ACTIVITY_NEW_TASK.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(bankId)), app);
        assertTrue(client.shouldOverrideUrlLoading(activity.minasidorWebView, request(bankId)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(bankId, started.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void pageRoutesPortalStartMessagesAndBlobs() {
        // A portal start URL is intercepted and replaced by a load of the configured app URL, with
        // the same headers as the first load.
        assertTrue(client.shouldOverrideUrlLoading(activity.minasidorWebView, request("https://www.telteza.se/mina-sidor/")));
        assertEquals(activity.getString(R.string.app_url), webView.getLastLoadedUrl());
        assertEquals(activity.getCustomHttpHeaders(), webView.getLastAdditionalHttpHeaders());

        WebResourceRequest messages = request("https://www.portal.example/mina-sidor-mobil/meddelanden-och-beslut.html");
        // False lets the WebView load the page itself; as a side effect, notification permission
        // is requested with request code 1 at the test's default SDK level.
        assertFalse(client.shouldOverrideUrlLoading(activity.minasidorWebView, messages));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertEquals(1, asked.requestCode);
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT down to S_V2 (API 32) takes the older branch, which asks for external
        // storage read and write instead; the finally block restores the level for later code.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            client.shouldOverrideUrlLoading(activity.minasidorWebView, messages);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Blob URLs are consumed and routed to the same download script that downloadFilePDF
        // injects.
        assertTrue(client.shouldOverrideUrlLoading(activity.minasidorWebView, request("blob:https://www.portal.example/42")));
        assertTrue(webView.getLastEvaluatedJavascript().contains("'blob:https://www.portal.example/42'"));
    }

    @Test
    public void certificateErrorInShippedBuildOnlyCancels() {
        SslCertificate certificate = new SslCertificate("www.portal.example", "Okänd CA", "2026-01-01", "2027-01-01");
        // A one-element array lets the anonymous handler record the cancel; proceed throws, so any
        // path that continues past a certificate error fails the test.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() { cancelled[0] = true; }
            @Override
            public void proceed() { throw new AssertionError("proceeded"); }
        };

        client.onReceivedSslError(activity.minasidorWebView, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://www.portal.example/"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_sslerror_title), shadowOf(dialog).getTitle().toString());
        // The message ends with the error's constant name and number; SSL_UNTRUSTED is 3.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\n\nFelkod: SSL_UNTRUSTED [3]"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);

        // A code outside the named ones is shown as Unknown [-1], not as the code that was passed
        // in.
        client.onReceivedSslError(activity.minasidorWebView, handler, new SslError(SslError.SSL_MAX_ERROR, certificate, "https://www.portal.example/"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Felkod: Unknown [-1]"));
    }

    @Test
    public void networkErrorsKeepOneDialogWhoseOkReloads() {
        // Host lookup and connect errors each get their own titled dialog; pressing OK reloads the
        // WebView once per press.
        client.onReceivedError(activity.minasidorWebView, request("https://www.portal.example/"), error(WebViewClient.ERROR_HOST_LOOKUP));
        AlertDialog hostLookup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_hostlookup_title), shadowOf(hostLookup).getTitle().toString());
        hostLookup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, webView.getReloadInvocations());

        client.onReceivedError(activity.minasidorWebView, request("https://www.portal.example/"), error(WebViewClient.ERROR_HOST_LOOKUP));
        hostLookup = ShadowAlertDialog.getLatestAlertDialog();

        // A different error arriving while a dialog is open must dismiss the older dialog, so only
        // one is ever showing.
        client.onReceivedError(activity.minasidorWebView, request("https://www.portal.example/"), error(WebViewClient.ERROR_CONNECT));
        AlertDialog noConnection = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(hostLookup.isShowing());
        assertTrue(noConnection.isShowing());
        assertEquals(activity.getString(R.string.alert_noconnection_title), shadowOf(noConnection).getTitle().toString());
        noConnection.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, webView.getReloadInvocations());

        // After clearing the record of dialogs, a timeout error raises no dialog, so timeouts are
        // not among the codes that alert.
        ShadowAlertDialog.reset();
        client.onReceivedError(activity.minasidorWebView, request("https://www.portal.example/"), error(WebViewClient.ERROR_TIMEOUT));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
