/*
 * Tests the path that takes a PDF from the page to the app, on an activity built by Robolectric. A
 * base64 data URL passed to the JavaScript bridge registered as "Android" must become one file in
 * public Downloads. It must also raise a notification whose tap opens that file through the
 * content provider, and show a success toast. A malformed payload must throw and show the failure
 * toast. The second test checks that downloadFilePDF injects fetching script only for blob: URLs.
 */
package se.telteza.android.minasidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {

    @Test
    public void pdfFromPageReachesDownloadsNotificationAndViewer() throws Exception {
        // Runs before the activity is built, so Downloads starts as a fresh, empty temp directory
        // and exactly one saved file can be expected.
        MinaSidorStart.deviceStorage();
        MinaSidorActivity activity = Robolectric.buildActivity(MinaSidorActivity.class).setup().get();
        byte[] pdf = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        JavaScriptInterface android = (JavaScriptInterface) shadowOf(activity.minasidorWebView).getJavascriptInterface("Android");

        android.getBase64FromBlobData("data:application/pdf;base64," + Base64.getEncoder().encodeToString(pdf));

        // The saved name is generated, so the file is found by listing the directory rather than
        // by a known path.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("CSN_.*\\.pdf"));
        assertArrayEquals(pdf, Files.readAllBytes(saved[0].toPath()));
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets a content URI made of the provider authority, a downloads path and the
        // saved name; reading it back through the resolver shows the provider maps that URI to the
        // same bytes.
        assertEquals("content://se.telteza.android.minasidor.provider/downloads/" + saved[0].getName(), view.getData().toString());
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(pdf, in.readAllBytes());
        }
        assertEquals("PDF nedladdad!", ShadowToast.getTextOfLatestToast());

        // Failure must both reach the caller as an IOException and replace the latest toast with
        // the failure text.
        assertThrows(IOException.class, () -> android.getBase64FromBlobData("data:application/pdf;base64,JVBER"));
        assertEquals("PDF kunde inte laddas ned!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFilePdfFetchesOnlyBlobUrls() {
        MinaSidorActivity activity = Robolectric.buildActivity(MinaSidorActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.minasidorWebView);
        // For a blob URL the script must quote that URL and send the data back through
        // getBase64FromBlobData; any other URL only logs to the console.
        activity.downloadFilePDF("blob:https://www.portal.example/1234");
        assertTrue(webView.getLastEvaluatedJavascript().contains("'blob:https://www.portal.example/1234'"));
        assertTrue(webView.getLastEvaluatedJavascript().contains("Android.getBase64FromBlobData(base64data)"));
        activity.downloadFilePDF("https://www.portal.example/beslut.pdf");
        assertEquals("javascript: console.log('It is not a Blob URL');", webView.getLastEvaluatedJavascript());
    }
}
