/*
 * Tests the SDK's network jobs against a ServerStandIn on the loopback address: point checks and
 * point use reported through listeners, and CPI records kept under "FlexCheckCpi" that are
 * reported when their package gets installed. Each test starts a new server, which also routes the
 * SDK's host to it, and stops it afterwards. Listener callbacks are appended to calls, and tests
 * wait on its size, which fixes the order in which callbacks are compared.
 */
package net.torleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The WebView shadow is needed because the CPI test opens the offerwall screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostApp.PostRecordingWebView.class)
public class ServerJobsTest {

    Application app;
    ServerStandIn server;
    SharedPreferences saved;
    /**
     * Each callback adds one List of its arguments, so a whole callback can be checked with a
     * single equals.
     */
    final List<Object> calls = new ArrayList<>();

    @Before
    public void hostAppAndServer() throws Exception {
        app = HostApp.withOfferCode();
        server = new ServerStandIn();
        // This is the same preferences file FlexTools uses, so tests can seed CPI records and read
        // them back.
        saved = app.getSharedPreferences(FlexTools.saveArea, Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        // Stopping frees the port. The next test's server publishes its own port, which the
        // routing reads on every connection.
        server.stop();
    }

    FlexGetPointListener getListener() {
        return new FlexGetPointListener() {
            public void onSuccess(String rewardKey, int points) { calls.add(List.of("success", rewardKey, points)); }
            public void onFail(String error) { calls.add(List.of("fail", error)); }
        };
    }

    FlexUsePointListener useListener() {
        return new FlexUsePointListener() {
            public void onSuccess(String userKey, String itemId, int point, int count, int total) {
                calls.add(List.of("success", userKey, itemId, point, count, total));
            }
            public void onFail(String itemId, int count, String error) { calls.add(List.of("fail", itemId, count, error)); }
        };
    }

    @Test
    public void pointCheckReportsTheAccountsPointsOrTheServersError() throws Exception {
        server.credit(HostApp.OFFER_CODE, "alice", 350);

        FlexTools.setOnPointGet(app, "alice", getListener());
        // The second lookup starts only after the first callback has arrived, so calls.get(0)
        // always belongs to the credited user.
        HostApp.await(() -> calls.size() == 1);
        assertEquals(Build.MODEL, server.lastPointRequest.get("model"));
        FlexTools.setOnPointGet(app, "nobody", getListener());
        HostApp.await(() -> calls.size() == 2);

        assertEquals(List.of("success", "alice", 350), calls.get(0));
        // An unknown user key makes onFail receive the server's error code string unchanged.
        assertEquals(List.of("fail", ServerStandIn.UNKNOWN_ACCOUNT), calls.get(1));
    }

    @Test
    public void pointUseSpendsTheUsersPointsOnlyWhenTheyCoverThePurchase() throws Exception {
        server.credit(HostApp.OFFER_CODE, "bob", 100);

        FlexTools.setOnPointUse(app, "bob", "item7", 30, 3, useListener());
        HostApp.await(() -> calls.size() == 1);
        // Worked example: 30 points × 3 items = 90, which the balance of 100 covers. The listener
        // gets the total of 90, and 10 points remain.
        assertEquals(List.of("success", "bob", "item7", 30, 3, 90), calls.get(0));
        assertEquals(10, (int) server.points(HostApp.OFFER_CODE, "bob"));

        FlexTools.setOnPointUse(app, "bob", "item8", 20, 1, useListener());
        HostApp.await(() -> calls.size() == 2);
        // Now 20 × 1 = 20 is more than the 10 remaining, so the use fails with TOO_FEW_POINTS and
        // the balance stays at 10.
        assertEquals(List.of("fail", "item8", 1, ServerStandIn.TOO_FEW_POINTS), calls.get(1));
        assertEquals(10, (int) server.points(HostApp.OFFER_CODE, "bob"));
    }

    String pending() {
        // This returns null until some CPI record has been saved. Records are joined as
        // flexcode|media|package|time#.
        return saved.getString("FlexCheckCpi", null);
    }

    @Test
    public void installOfAPendingCpiPackageIsReportedAndCleared() throws Exception {
        FlexOfferwall offerwall = HostApp.open(app, "FC1", "user1", "PORTRAIT").get();
        HostApp.await(() -> pending() != null); // the check the screen runs as it opens
        FlexOfferwall.AndroidBroker page = HostApp.broker(offerwall);
        page.insert_cpi("FC8", "media8", "com.example.absent");
        // Each insert is awaited before the next one, so the two records cannot overwrite each
        // other's save.
        HostApp.await(() -> pending().contains("com.example.absent"));
        page.insert_cpi("FC9", "media9", "com.example.game");
        HostApp.await(() -> pending().contains("com.example.game"));

        HostApp.installLauncher(app, "com.example.game");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        // The added-package broadcast must reach the SDK's receiver, which reports only the record
        // whose package was installed and removes just that record.
        HostApp.await(() -> !server.reports.isEmpty() && !pending().contains("com.example.game"));

        Map<String, String> report = server.reports.get(0);
        assertEquals("FC9", report.get("flexcode"));
        assertEquals("media9", report.get("media"));
        assertEquals(1, server.reports.size());
        // The record for the package that is still absent stays pending, and it is not reported.
        assertTrue(pending().contains("FC8|media8|com.example.absent|"));
    }

    @Test
    public void insertCpiReplacesTheSamePackageAndDropsRecordsOlderThanADay() throws Exception {
        long now = System.currentTimeMillis();
        String fresh = "FC2|m2|com.b|" + now + "#";
        // The first record is 25 × 3600 × 1000 = 90,000,000 ms old, which is more than a day, so
        // the next insert drops it. The com.c record is fresh but shares a package with the insert
        // below.
        saved.edit().putString("FlexCheckCpi", "FC1|m1|com.a|" + (now - 25 * 3600 * 1000L) + "#" + fresh
                + "FC3|m3|com.c|" + now + "#").apply();

        FlexTools.insert_cpi_data(app, "FC4", "m4", "com.c");
        // The new record is written first. The old com.c record is replaced instead of kept as a
        // duplicate.
        HostApp.await(() -> pending().startsWith("FC4|m4|com.c|"));

        String[] records = pending().split("#");
        // Only the new com.c record and the fresh com.b record remain, in that order.
        assertEquals(2, records.length);
        assertEquals(fresh, records[1] + "#");
        assertFalse(pending().contains("com.a"));
    }
}
