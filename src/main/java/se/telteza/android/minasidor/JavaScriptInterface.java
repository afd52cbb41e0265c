/*
 * Carries a PDF from the WebView's page into the device's Downloads folder. The static builder
 * returns a javascript: snippet that the activity runs in the WebView. That snippet fetches the
 * blob, reads it as a data URL and calls getBase64FromBlobData through the object registered under
 * the name "Android". That call decodes the payload into a PDF file, posts a notification whose
 * tap opens the file through the FileProvider, and shows a toast. The snippet only works if an
 * instance is registered under exactly that name before it runs.
 */
package se.telteza.android.minasidor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class JavaScriptInterface {
    private static final String LOG_TAG = "MinaSidor";
    /**
     * Used for the FileProvider URI, the notification service and the toasts; the activity passes
     * itself.
     */
    private final Context context;

    public JavaScriptInterface(Context context) {
        this.context = context;
    }

    /**
     * The annotation exposes this method to page JavaScript, and the generated snippet calls it
     * with the whole data URL, prefix included. Any failure in the conversion reaches the bridge
     * caller as an IOException.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) throws IOException {
        convertBase64StringToPdfAndStoreIt(base64Data);
    }

    // Builds JavaScript that fetches the blob and passes it back as a data URL through the "Android" interface.
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        // The blob URL is inserted as-is between single quotes in the returned script.
        Log.d(LOG_TAG, "csn-log: 2 JSI getBase64StringFromBlobUrl: " + blobUrl);
        // Only URLs that start with "blob" get the fetch script; anything else, such as an https
        // link, gets a snippet that only logs to the browser console, so no file is written.
        if (blobUrl.startsWith("blob")) {
            return "javascript: var xhr = new XMLHttpRequest();xhr.open('GET', '" + blobUrl + "', true);"
                    + "xhr.setRequestHeader('Content-type','application/pdf');"
                    + "xhr.responseType = 'blob';"
                    + "xhr.onload = function(e) {"
                    + "    if (this.status == 200) {"
                    + "        var blobPdf = this.response;"
                    + "        var reader = new FileReader();"
                    + "        reader.readAsDataURL(blobPdf);"
                    + "        reader.onloadend = function() {"
                    + "            base64data = reader.result;"
                    + "            Android.getBase64FromBlobData(base64data);"
                    + "        }"
                    + "    }"
                    + "};"
                    + "xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }

    private void convertBase64StringToPdfAndStoreIt(String base64Pdf) throws IOException {
        try {
            // The name is the current time in the locale's default date-time format, with spaces
            // turned into hyphens and commas, dots and colons removed. Names are therefore only as
            // fine as the formatted time.
            String fileName = DateFormat.getDateTimeInstance().format(new Date()).replace(" ", "-").replace(",", "").replace(".", "").replaceAll(":", "");
            // The file goes in the shared public Downloads directory under a fixed prefix with a
            // .pdf suffix.
            File pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/CSN_" + fileName + ".pdf");
            // The false flag truncates any existing file with the same name. Try-with-resources
            // closes the stream before the existence check and before any viewer opens the file.
            try (FileOutputStream writer = new FileOutputStream(pdfFile, false)) {
                // Strips the data-URL prefix so only the payload is decoded.
                writer.write(Base64.decode(base64Pdf.replaceFirst("^data:application/pdf;base64,", ""), Base64.DEFAULT));
                writer.flush();
            }
            // If the file does not exist, no notification is posted, but the success toast below
            // still shows.
            if (pdfFile.exists()) {
                Intent pdfIntent = new Intent();
                pdfIntent.setAction(Intent.ACTION_VIEW);
                // The authority is the package name plus ".provider". It must match the authority
                // under which the FileProvider is registered, or getUriForFile throws and the
                // failure path is taken.
                pdfIntent.setDataAndType(FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", pdfFile), MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"));
                // Lets the viewer read the content URI.
                pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // FLAG_IMMUTABLE is required for PendingIntents from API 31.
                PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 1, pdfIntent, PendingIntent.FLAG_IMMUTABLE);
                // getSystemService may return null; both branches below check for this before
                // creating the channel or posting.
                NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel id and name are both LOG_TAG.
                NotificationChannel notificationChannel = new NotificationChannel(LOG_TAG, LOG_TAG, NotificationManager.IMPORTANCE_DEFAULT);
                // From API 33 the platform builder is used with an explicit channel id. Older
                // releases use the compat builder, and their notification is removed again shortly
                // after it is posted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Notification notif = new Notification.Builder(this.context, LOG_TAG).setContentText("Du har laddat ned en PDF från Mina sidor!").setContentTitle("Mina sidor").setContentIntent(pendingIntent).setChannelId(LOG_TAG).setSmallIcon(android.R.drawable.sym_action_chat).build();
                    if (notificationManager != null) {
                        // The channel is created before every notify; creating a channel with an
                        // id that already exists does not make a duplicate.
                        notificationManager.createNotificationChannel(notificationChannel);
                        // The notification id is always 1, so a newer download replaces the
                        // earlier notification.
                        notificationManager.notify(1, notif);
                    }
                } else {
                    // Default sound, vibration and lights.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, LOG_TAG).setDefaults(NotificationCompat.DEFAULT_ALL).setWhen(System.currentTimeMillis()).setSmallIcon(android.R.drawable.sym_action_chat).setContentIntent(pendingIntent).setContentTitle("Mina sidor").setContentText("Du har laddat ner en fil från Mina sidor!");
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(notificationChannel);
                        notificationManager.notify(1, builder.build());
                        // The notification is cancelled 1000 ms after posting, using a handler on
                        // the calling thread's looper, so below API 33 it shows only briefly.
                        Handler handler = new Handler(Looper.myLooper());
                        handler.postDelayed(() -> notificationManager.cancel(1), 1000L);
                    }
                }
            }
            // Reached after a successful write, whether or not the notification was posted.
            Toast.makeText(this.context, "PDF nedladdad!", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Every failure is told to the user and reaches the caller as an IOException.
            Toast.makeText(this.context, "PDF kunde inte laddas ned!", Toast.LENGTH_LONG).show();
            throw new IOException(e.getMessage(), e);
        }
    }
}
