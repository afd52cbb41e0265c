/*
 * Builds the activity on temporary, device-like storage and prints the window title, the last
 * loaded URL and its extra headers to standard output, asserting nothing. The download test reuses
 * deviceStorage for the same storage layout.
 */
package se.telteza.android.minasidor;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: launches MinaSidorActivity on Robolectric, the device here, and prints what it shows.
 * Surefire's default includes skip it; run it with mvn test -Dtest=MinaSidorStart.
 */
@RunWith(RobolectricTestRunner.class)
public class MinaSidorStart {

    /** Puts Downloads under external storage, as on a device. */
    static void deviceStorage() throws Exception {
        // Each call makes a new temp directory, so every run starts with an empty Downloads; the
        // same path serves as the storage root and the public-directory base.
        Path storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
    }

    @Test
    public void start() throws Exception {
        // Storage is set before the activity is built, in the same order as the download test.
        deviceStorage();
        MinaSidorActivity activity = Robolectric.buildActivity(MinaSidorActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.minasidorWebView);
        System.out.println("Title: " + activity.getTitle());
        System.out.println("URL: " + webView.getLastLoadedUrl());
        System.out.println("Headers: " + webView.getLastAdditionalHttpHeaders());
    }
}
