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

/**
 * Exposed to page script under the name given at registration; the activity registers it as
 * "Android".
 */
public class JavaScriptInterface {
    private static final String LOG_TAG = "MinaSidor";
    private final Context context;

    public JavaScriptInterface(Context context) {
        this.context = context;
    }

    /**
     * Only methods annotated like this are callable from page script. Receives the data URL that
     * the script from getBase64StringFromBlobUrl hands back.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) throws IOException {
        convertBase64StringToPdfAndStoreIt(base64Data);
    }

    // Builds JavaScript that fetches the blob and passes it back as a data URL through the "Android" interface.
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        Log.d(LOG_TAG, "csn-log: 2 JSI getBase64StringFromBlobUrl: " + blobUrl);
        // Any other URL yields a script that only logs, so evaluating the result is always valid
        // JavaScript.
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

    private void convertBase64StringToPdfAndStoreIt(String base64PDf) throws IOException {
        try {
            // Name comes from the locale's date-time format with spaces turned to dashes and
            // commas, dots and colons removed, so two saves within the same second share a name.
            String fileName = DateFormat.getDateTimeInstance().format(new Date()).replace(" ", "-").replace(",", "").replace(".", "").replaceAll(":", "");
            File dwldsPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/CSN_" + fileName + ".pdf");
            // false truncates any existing file of that name instead of appending.
            try (FileOutputStream writer = new FileOutputStream(dwldsPath, false)) {
                // Strips the data-URL prefix so only the payload is decoded; flag 0 is Base64.DEFAULT.
                writer.write(Base64.decode(base64PDf.replaceFirst("^data:application/pdf;base64,", ""), 0));
                writer.flush();
            }
            if (dwldsPath.exists()) {
                Intent pdfIntent = new Intent();
                pdfIntent.setAction("android.intent.action.VIEW");
                // The authority must equal the one the provider is declared under: package name
                // plus ".provider".
                pdfIntent.setDataAndType(FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", dwldsPath), MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"));
                // 1 is FLAG_GRANT_READ_URI_PERMISSION, letting the viewer read the content URI.
                pdfIntent.addFlags(1);
                // 67108864 is FLAG_IMMUTABLE, required for PendingIntents from API 31.
                PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 1, pdfIntent, 67108864);
                NotificationManager notifAlert = (NotificationManager) this.context.getSystemService("notification");
                if (Build.VERSION.SDK_INT >= 33) {
                    // Importance 3 is IMPORTANCE_DEFAULT; the channel id and name are both
                    // LOG_TAG.
                    NotificationChannel notificationChannel = new NotificationChannel(LOG_TAG, LOG_TAG, 3);
                    Notification notif = new Notification.Builder(this.context, LOG_TAG).setContentText("Du har laddat ned en PDF från Mina sidor!").setContentTitle("Mina sidor").setContentIntent(pendingIntent).setChannelId(LOG_TAG).setSmallIcon(android.R.drawable.sym_action_chat).build();
                    if (notifAlert != null) {
                        notifAlert.createNotificationChannel(notificationChannel);
                        // Id 1 replaces any earlier download notification instead of stacking.
                        notifAlert.notify(1, notif);
                    }
                } else {
                    // -1 is DEFAULT_ALL: default sound, vibration and lights.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context, LOG_TAG).setDefaults(-1).setWhen(System.currentTimeMillis()).setSmallIcon(android.R.drawable.sym_action_chat).setContentIntent(pendingIntent).setContentTitle("Mina sidor").setContentText("Du har laddat ner en fil från Mina sidor!");
                    if (notifAlert != null) {
                        notifAlert.createNotificationChannel(new NotificationChannel(LOG_TAG, LOG_TAG, 3));
                        notifAlert.notify(1, mBuilder.build());
                        Handler handler = new Handler(Looper.myLooper());
                        // Removes the notification again after one second.
                        handler.postDelayed(() -> notifAlert.cancel(1), 1000L);
                    }
                }
            }
            // Shown whenever nothing above threw, even if the file check failed.
            Toast.makeText(this.context, "PDF nedladdad!", 1).show();
        } catch (Exception e) {
            // Every failure is told to the user and reaches the caller as an IOException.
            Toast.makeText(this.context, "PDF kunde inte laddas ned!", 1).show();
            throw new IOException(e.getMessage(), e);
        }
    }
}
