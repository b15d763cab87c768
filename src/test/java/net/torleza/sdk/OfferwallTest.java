package net.torleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OfferwallTest.PostRecordingWebView.class)
public class OfferwallTest {

    /** ShadowWebView records no postUrl; this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        String postedUrl;
        String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedBody = new String(postData, StandardCharsets.UTF_8);
        }
    }

    Application app;

    @Before
    public void hostAppWithOfferCode() {
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("offercode", "OC77");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    ActivityController<FlexOfferwall> open(String flexCode, String userKey, String screenMode) {
        FlexTools.FlexAdList(app, flexCode, userKey, screenMode);
        return Robolectric.buildActivity(FlexOfferwall.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    static PostRecordingWebView shadowWebView(FlexOfferwall offerwall) {
        return Shadow.extract(offerwall.webView);
    }

    @Test
    public void flexAdListOpensOfferwallAndPostsItsQuery() {
        FlexOfferwall offerwall = open("FC1", "user1", "LANDSCAPE").get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, offerwall.getRequestedOrientation());
        PostRecordingWebView web = shadowWebView(offerwall);
        assertTrue(web.getJavascriptInterface("flexjs") instanceof FlexOfferwall.AndroidBroker);
        assertEquals("https://api.torleza.net/offerwall/index.php", web.postedUrl);
        assertEquals("sdkver=4.1.2&offercode=OC77&userkey=user1&screenmode=LANDSCAPE&flexcode=FC1", web.postedBody);
    }
}
