/*
 * Acts as the host application in the tests. It writes the offercode meta-data into the app's
 * package info, opens FlexOfferwall the way a host would, and reaches into the WebView's shadow
 * and its "flexjs" bridge. It can also install launchable packages and pump the main looper until
 * work from background threads shows up. web and broker only work in test classes that register
 * PostRecordingWebView in their @Config shadows.
 */
package net.torleza.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** What the tests do as a host app: its offercode meta-data, opening the offerwall, waiting for the SDK's threads. */
final class HostApp {
    /**
     * Tests expect this value in the posted form and use it in point-account keys, so it must
     * match what withOfferCode writes.
     */
    static final String OFFER_CODE = "OC77";

    /** ShadowWebView records no postUrl; this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Only the most recent postUrl call is kept, because each call overwrites both fields;
         * they stay null until the screen posts.
         */
        String postedUrl;
        String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedBody = new String(postData, StandardCharsets.UTF_8);
        }
    }

    /**
     * The whole meta-data Bundle of the app's own package is replaced, so any other keys are lost.
     * This must run before open, since the SDK reads the offercode when it builds its query.
     */
    static Application withOfferCode() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("offercode", OFFER_CODE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        return app;
    }

    static ActivityController<FlexOfferwall> open(Application app, String flexCode, String userKey, String screenMode) {
        FlexTools.FlexAdList(app, flexCode, userKey, screenMode);
        // getNextStartedActivity removes the intent that FlexAdList started from the shadow queue.
        // setup then drives the screen through create, start, resume and visible, so the WebView
        // has already posted by the time this returns.
        return Robolectric.buildActivity(FlexOfferwall.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    static PostRecordingWebView web(FlexOfferwall offerwall) {
        // The cast only succeeds when PostRecordingWebView is the registered shadow for WebView;
        // otherwise this throws ClassCastException.
        return Shadow.extract(offerwall.webView);
    }

    static FlexOfferwall.AndroidBroker broker(FlexOfferwall offerwall) {
        // The page reaches the bridge under the name "flexjs". This gives null if no interface was
        // added under that name.
        return (FlexOfferwall.AndroidBroker) web(offerwall).getJavascriptInterface("flexjs");
    }

    /** Installs a package with a launcher activity, so that getLaunchIntentForPackage finds it. */
    static void installLauncher(Application app, String packageName) {
        // The activity name is arbitrary: only the MAIN/LAUNCHER filter below matters to the
        // launch-intent lookup.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    /** Runs the main looper until the SDK's background work has done what is awaited. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 seconds of wall-clock time from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs anything that background threads posted to the main thread, so a
            // result delivered that way is visible to the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which also ends the loop.
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }
}
