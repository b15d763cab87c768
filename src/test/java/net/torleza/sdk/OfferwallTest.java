package net.torleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.pm.ActivityInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostApp.PostRecordingWebView.class)
public class OfferwallTest {

    Application app;

    @Before
    public void hostApp() {
        app = HostApp.withOfferCode();
    }

    @Test
    public void flexAdListOpensOfferwallAndPostsItsQuery() {
        FlexOfferwall offerwall = HostApp.open(app, "FC1", "user1", "LANDSCAPE").get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, offerwall.getRequestedOrientation());
        assertNotNull(HostApp.broker(offerwall));
        assertEquals("https://api.torleza.net/offerwall/index.php", HostApp.web(offerwall).postedUrl);
        assertEquals("sdkver=4.1.2&offercode=OC77&userkey=user1&screenmode=LANDSCAPE&flexcode=FC1", HostApp.web(offerwall).postedBody);
    }
}
