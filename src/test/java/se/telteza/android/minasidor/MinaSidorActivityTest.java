/*
 * Checks the main activity as Robolectric builds it. The first load of the configured app URL must
 * carry three identifying headers. The title must read as loading until the page reports full
 * progress. The back key must ask before leaving. JUnit creates a new instance for each test
 * method, so every test gets its own freshly set-up activity.
 */
package se.telteza.android.minasidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MinaSidorActivityTest {

    private final MinaSidorActivity activity = Robolectric.buildActivity(MinaSidorActivity.class).setup().get();

    @Test
    public void startLoadsAppUrlWithVersionHeaders() {
        ShadowWebView webView = shadowOf(activity.minasidorWebView);
        // The expected header values are literals, so this assertion must be updated whenever the
        // values the activity sends change.
        assertEquals(activity.getString(R.string.app_url), webView.getLastLoadedUrl());
        assertEquals(Map.of("CSN-minasidor-app", "Android", "CSN-minasidor-app-version", "2.0.0",
                "CSN-minasidor-app-build", "230009"), webView.getLastAdditionalHttpHeaders());
    }

    @Test
    public void loadingTitleUntilProgressReaches100() {
        WebChromeClient chromeClient = shadowOf(activity.minasidorWebView).getWebChromeClient();
        // 99 is the highest progress that still shows the loading title; only 100 switches it to
        // the app name.
        chromeClient.onProgressChanged(activity.minasidorWebView, 99);
        assertEquals("Laddar sida...", activity.getTitle().toString());
        chromeClient.onProgressChanged(activity.minasidorWebView, 100);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void backShowsExitDialogAndNejClosesIt() {
        // Both down and up events are sent, as a real key press would deliver them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Avsluta", shadowOf(dialog).getTitle().toString());
        assertEquals("Vill du avsluta Mina Sidor", shadowOf(dialog).getMessage().toString());
        // Idling the main looper lets the dismissal run before the checks; declining must close
        // the dialog and leave the activity running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
