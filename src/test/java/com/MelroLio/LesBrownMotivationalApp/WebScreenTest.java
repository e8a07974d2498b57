/*
 * Tests the Facebook69987 web screen against Robolectric's WebView shadow. start builds the
 * activity through setup and drains the main looper. client reads back the WebViewClient the
 * activity installed, so each test can call its callbacks directly, as the WebView would. The
 * cases cover the first load and the refresh indicator, Back through history, a bundled asset page
 * chosen by an extra, handing non-web links to other apps or showing a toast when none exists,
 * downloads, main-page load errors with a retry dialog, loss of the renderer, and keeping the page
 * across recreation.
 */
package com.MelroLio.LesBrownMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * The page the screen loads when no extra is given; loaded URLs are compared against it.
     */
    private static final String START = "http://webpage.invalid/";

    private final Application app = RuntimeEnvironment.getApplication();

    private static Facebook69987 start(Intent intent) {
        // A null intent starts the screen with no NAVIGATION_PAGE extra.
        Facebook69987 activity = Robolectric.buildActivity(Facebook69987.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WebViewClient client(Facebook69987 activity) {
        // The client is read from the view's shadow, so the tests exercise exactly the client the
        // activity set on the view.
        return shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void showsConfiguredPageRefreshesAndStepsBack() {
        Facebook69987 activity = start(null);
        WebView webView = activity.webView;
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.Facebook69987_activity_title), activity.getActionBar().getTitle());

        // the refresh item shows its loading indicator while a page loads
        assertNotNull(activity.refreshItem);
        // The refresh item's action view must be expanded between onPageStarted and onPageFinished
        // and collapsed afterwards.
        client(activity).onPageStarted(webView, START, null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        client(activity).onPageFinished(webView, START);
        assertFalse(activity.refreshItem.isActionViewExpanded());

        // a plain link loads in the view; Back steps back through the page history
        assertFalse(client(activity).shouldOverrideUrlLoading(webView, "http://webpage.invalid/next"));
        shadowOf(webView).pushEntryToHistory(START);
        shadowOf(webView).pushEntryToHistory("http://webpage.invalid/next");
        // With two history entries, Back is consumed (true) and steps one page back, leaving START
        // with nothing before it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(START, webView.getUrl());
        assertFalse(webView.canGoBack());
    }

    @Test
    public void opensBundledPageNamedByExtra() throws Exception {
        Intent intent = new Intent(app, Facebook69987.class)
                .putExtra("com.MelroLio.LesBrownMotivationalApp.NAVIGATION_PAGE", "/index.html");
        Facebook69987 activity = start(intent);
        assertEquals("file:///android_asset/Facebook69987/index.html", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void linksOfOtherAppsStartTheirIntents() {
        Facebook69987 activity = start(null);
        // Each pair holds a link and the action of the intent that must start for it: tel dials,
        // sms and smsto send, and the rest view. The intent's data must be the unchanged link.
        String[][] cases = {
                {"tel:5551234", Intent.ACTION_DIAL},
                {"sms:5551234", Intent.ACTION_SENDTO},
                {"smsto:5551234", Intent.ACTION_SENDTO},
                {"mailto:someone@example.invalid", Intent.ACTION_VIEW},
                {"geo:0,0?q=park", Intent.ACTION_VIEW},
                {"market://details?id=some.app", Intent.ACTION_VIEW},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW},
        };
        for (String[] c : cases) {
            assertTrue(c[0], client(activity).shouldOverrideUrlLoading(activity.webView, c[0]));
            // getNextStartedActivity removes the intent it returns, so each iteration sees only
            // its own.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(Uri.parse(c[0]), started.getData());
        }
    }

    @Test
    public void linkNoAppTakesShowsToast() {
        Facebook69987 activity = start(null);
        // With this check on, starting an activity that no installed app resolves throws, so every
        // link below takes the no-app path.
        shadowOf(app).checkActivities(true);
        String[][] cases = {
                {"tel:5551234", activity.getString(R.string.dialer_not_available)},
                {"sms:5551234", activity.getString(R.string.no_app_found_to_open_url)},
                {"mailto:someone@example.invalid", activity.getString(R.string.no_email_clients_configured)},
                {"geo:0,0", activity.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=some.app", activity.getString(R.string.no_app_found_to_open_market_link)},
                {"andromo://NoSuchScreen", activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen")},
        };
        for (String[] c : cases) {
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, c[0]));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadStartsViewIntent() {
        Facebook69987 activity = start(null);
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(
                "http://webpage.invalid/file.pdf", "agent", "attachment", "application/pdf", 10);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://webpage.invalid/file.pdf"), started.getData());
        assertEquals("application/pdf", started.getType());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void failedMainPageShowsBlankPageAndRetry() {
        Facebook69987 activity = start(null);
        WebView webView = activity.webView;
        // Starting START first gives the errors below a page to compare against: a failure on
        // another URL is ignored, while a failure on START itself fails the page.
        client(activity).onPageStarted(webView, START, null);

        // a failing sub-resource is ignored
        client(activity).onReceivedError(webView, -2, "lookup failed", "http://webpage.invalid/style.css");
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        client(activity).onReceivedError(webView, -2, "lookup failed", START);
        // A failed main page is replaced by about:blank, and a dialog offers a retry.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", shadowOf(dialog).getTitle());
        // The positive button retries by reloading START.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());

        // Refresh also reloads the failed page, not the blank one shown after the error
        webView.loadUrl("about:blank");
        // The view now shows about:blank, yet Refresh must reload the remembered failed page
        // rather than the one currently shown.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void afterTheRendererIsLostBackAndStateSavingStillWork() {
        ActivityController<Facebook69987> controller = Robolectric.buildActivity(Facebook69987.class).setup();
        Facebook69987 activity = controller.get();
        // True tells WebView that the app handled the lost renderer; after that, Back and saving
        // state must run without throwing, and the saved bundle still holds the view hierarchy.
        assertTrue(client(activity).onRenderProcessGone(activity.webView, null));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state);
        assertTrue(state.containsKey("android:viewHierarchyState"));
    }

    @Test
    public void pageSurvivesRecreate() {
        ActivityController<Facebook69987> controller = Robolectric.buildActivity(Facebook69987.class).setup();
        shadowOf(controller.get().webView).pushEntryToHistory(START);
        shadowOf(controller.get().webView).pushEntryToHistory("http://webpage.invalid/deep");
        // The recreated activity has a new WebView, which must come back on the deep page with
        // START still behind it in its history.
        controller.recreate();
        WebView webView = controller.get().webView;
        assertEquals("http://webpage.invalid/deep", webView.getUrl());
        assertTrue(webView.canGoBack());
    }
}
