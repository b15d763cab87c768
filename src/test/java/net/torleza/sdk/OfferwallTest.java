/*
 * Drives FlexOfferwall from the outside in Robolectric tests. Each test opens the screen through
 * HostApp, then acts as the page or the system would: WebViewClient callbacks, calls on the flexjs
 * bridge, key and lifecycle events, permission and activity results. It then asserts what came
 * back: the posted form, the javascript: URLs loaded into the page, toasts, dialogs, started
 * intents and whether the screen is finishing. Effects that arrive through the main looper are
 * waited for with HostApp.await or flushed with idle before the assertion.
 */
package net.torleza.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registering the recording WebView shadow is what lets HostApp.web cast the shadow and read
 * postedUrl and postedBody.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostApp.PostRecordingWebView.class)
public class OfferwallTest {

    Application app;

    @Before
    public void hostApp() {
        // This runs before every test, so each screen opened by a test finds the offercode in its
        // app's meta-data.
        app = HostApp.withOfferCode();
    }

    FlexOfferwall open() {
        // Portrait with fixed flex code and user key; get returns the activity after setup has
        // finished.
        return HostApp.open(app, "FC1", "user1", "PORTRAIT").get();
    }

    static String lastLoaded(FlexOfferwall offerwall) {
        // ShadowWebView records the last loadUrl argument; every callback into the page shows up
        // here as a javascript: URL.
        return HostApp.web(offerwall).getLastLoadedUrl();
    }

    @Test
    public void flexAdListOpensOfferwallAndPostsItsQuery() {
        FlexOfferwall offerwall = HostApp.open(app, "FC1", "user1", "LANDSCAPE").get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, offerwall.getRequestedOrientation());
        assertNotNull(HostApp.broker(offerwall));
        assertEquals("https://api.torleza.net/offerwall/index.php", HostApp.web(offerwall).postedUrl);
        // The body is compared as an exact string, so the field order (sdkver, offercode, userkey,
        // screenmode, flexcode) is part of what is tested. The offercode comes from the meta-data,
        // not from the FlexAdList arguments.
        assertEquals("sdkver=4.1.2&offercode=OC77&userkey=user1&screenmode=LANDSCAPE&flexcode=FC1", HostApp.web(offerwall).postedBody);
    }

    @Test
    public void reopeningTheScreenOnTopPostsTheNewExtras() {
        ActivityController<FlexOfferwall> controller = HostApp.open(app, "FC1", "user1", "PORTRAIT");

        FlexTools.FlexAdList(app, "FC2", "user2", "SENSOR");
        // newIntent delivers the second FlexAdList intent to the same activity instance. The
        // assertions therefore show that the new extras both change the orientation and cause a
        // fresh post, which overwrites postedBody.
        controller.newIntent(shadowOf(app).getNextStartedActivity());

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, controller.get().getRequestedOrientation());
        assertEquals("sdkver=4.1.2&offercode=OC77&userkey=user2&screenmode=SENSOR&flexcode=FC2",
                HostApp.web(controller.get()).postedBody);
    }

    @Test
    public void noNetworkAtOpenToastsAndFinishes() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking the mobile network disconnected before open makes the screen toast and finish
        // during setup.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));

        FlexOfferwall offerwall = open();

        assertEquals("인터넷 연결 상태를 확인해 주세요!!", ShadowToast.getTextOfLatestToast());
        assertTrue(offerwall.isFinishing());

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a Wi-Fi-only device
        // With no mobile NetworkInfo registered at all, checkInternet still answers "no" rather
        // than failing.
        assertEquals("no", FlexTools.checkInternet(app));
    }

    static WebResourceRequest request(boolean mainFrame) {
        // Only isForMainFrame and methods returning a Uri get a usable answer; every other method,
        // including toString, receives a Uri and would fail its cast.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse("https://x"));
    }

    static WebResourceError error(String description) {
        // The error code is fixed at -2; only the description varies, and it is the part that
        // appears in the toast.
        return new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void pageLoadErrorsFinishExceptTwoAndAFinishedPageHidesTheOverlay() {
        FlexOfferwall offerwall = open();
        View overlay = offerwall.overlayView;
        WebViewClient client = HostApp.web(offerwall).getWebViewClient();

        // A finished page load hides the overlay that covers the WebView while loading.
        client.onPageFinished(offerwall.webView, "https://api.torleza.net/offerwall/index.php");
        assertEquals(View.GONE, overlay.getVisibility());

        // These two legacy-callback errors are the ones the screen tolerates; it keeps running
        // after both.
        client.onReceivedError(offerwall.webView, -11, "net::ERR_SSL_PROTOCOL_ERROR", "https://x");
        client.onReceivedError(offerwall.webView, -2, "net::ERR_INSUFFICIENT_RESOURCES", "https://x");
        assertFalse(offerwall.isFinishing());

        // Errors in sub-frames are ignored even when their description would finish a main-frame
        // load.
        client.onReceivedError(offerwall.webView, request(false), error("net::ERR_NAME_NOT_RESOLVED"));
        assertFalse(offerwall.isFinishing());

        client.onReceivedError(offerwall.webView, request(true), error("net::ERR_NAME_NOT_RESOLVED"));
        // A main-frame error appends its description to the toast and then finishes the screen.
        assertEquals("인터넷 연결 상태를 확인해 주세요! : net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertTrue(offerwall.isFinishing());
    }

    @Test
    public void backKeyPauseAndResumeCallThePage() {
        ActivityController<FlexOfferwall> controller = HostApp.open(app, "FC1", "user1", "PORTRAIT");
        FlexOfferwall offerwall = controller.get();

        // Each assertion reads only the last loaded URL, so every event must be checked before the
        // next one is sent.
        offerwall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:func_back();", lastLoaded(offerwall));
        controller.pause();
        assertEquals("javascript:func_pause();", lastLoaded(offerwall));
        controller.resume();
        assertEquals("javascript:func_resume();", lastLoaded(offerwall));
    }

    @Test
    public void closeWindowToastsOnAFirstCloseAndFinishesOnASecondOrAnUnknownAction() throws Exception {
        FlexOfferwall offerwall = open();
        FlexOfferwall.AndroidBroker page = HostApp.broker(offerwall);

        // The first "close" only shows the given text as a toast and does not finish the screen.
        // The effect arrives through the main looper, so it is awaited.
        page.closeWindow("close", "press again to close");
        HostApp.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("press again to close", ShadowToast.getTextOfLatestToast());
        assertFalse(offerwall.isFinishing());
        page.closeWindow("close", "press again to close");
        HostApp.await(offerwall::isFinishing); // and the host app's process lives on

        FlexOfferwall other = open();
        // A second screen is needed because the first is already finishing. Any action other than
        // "close" finishes at once, with no toast first.
        HostApp.broker(other).closeWindow("other", "");
        HostApp.await(other::isFinishing);
    }

    AlertDialog shownDialog() throws InterruptedException {
        // This waits until ShadowDialog has recorded any dialog, then returns the latest one
        // shown.
        HostApp.await(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void click(FlexOfferwall offerwall, AlertDialog dialog, int button, String expectedUrl) throws InterruptedException {
        dialog.getButton(button).performClick();
        // Idling runs whatever the button's handler posted before the page's last loaded URL is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expectedUrl, lastLoaded(offerwall));
    }

    @Test
    public void dialogsShowTheMessageAndTheirButtonsCallThePage() throws Exception {
        FlexOfferwall offerwall = open();
        FlexOfferwall.AndroidBroker page = HostApp.broker(offerwall);

        page.alert("<b>Done</b>", "OK", "cb0");
        AlertDialog alert = shownDialog();
        // The message is rendered as HTML, so the bold tags do not show in the text. The alert's
        // single button is the negative one.
        assertEquals("Done", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        click(offerwall, alert, DialogInterface.BUTTON_NEGATIVE, "javascript:func_alert_action('cb0');");

        page.confirm("Sure?", "Yes", "cb1", "No", "cb2");
        // Positive calls func_confirm1 with the first callback id, and negative calls
        // func_confirm2 with the second. Each confirm gets its own dialog because clicking
        // dismisses the previous one.
        click(offerwall, shownDialog(), DialogInterface.BUTTON_POSITIVE, "javascript:func_confirm1('cb1');");
        page.confirm("Sure?", "Yes", "cb1", "No", "cb2");
        click(offerwall, shownDialog(), DialogInterface.BUTTON_NEGATIVE, "javascript:func_confirm2('cb2');");

        page.confirm_three("Which?", "A", "ca", "B", "cb", "C", "cc");
        // With three choices, the neutral button carries the third label and calls func_confirm3
        // with the third callback id.
        click(offerwall, shownDialog(), DialogInterface.BUTTON_NEUTRAL, "javascript:func_confirm3('cc');");
    }

    @Test
    public void someActionSavesReadsCopiesAndToasts() {
        FlexOfferwall.AndroidBroker page = HostApp.broker(open());

        assertEquals("ok", page.some_action("save", "k", "v"));
        assertEquals("v", page.some_action("get", "k", ""));
        page.some_action("remove", "k", "");
        // After "remove", "get" answers an empty string, not null.
        assertEquals("", page.some_action("get", "k", ""));

        page.some_action("google", "me@example.com", "");
        assertEquals("me@example.com", page.some_action("get_google", "", ""));
        page.some_action("save", "FlexCheckCpi", "FC|m|com.x|1#");
        // get_cpi reads the same "FlexCheckCpi" entry that "save" writes, so all of these actions
        // share one storage area.
        assertEquals("FC|m|com.x|1#", page.some_action("get_cpi", "", ""));

        // With nothing on the clipboard, text_paste answers an empty string.
        assertEquals("", page.some_action("text_paste", "", ""));
        page.some_action("text_copy", "copied", "abc");
        // text_copy shows its first argument as a toast and puts its second on the clipboard.
        assertEquals("copied", ShadowToast.getTextOfLatestToast());
        assertEquals("abc", page.some_action("text_paste", "", ""));
        page.some_action("toast", "hi", "");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        // Robolectric's default connectivity reports a mobile network, which this action answers
        // as "lte".
        assertEquals("lte", page.some_action("internet", "", ""));
        assertEquals("no", page.some_action("check_pack", "com.example.game", ""));
        HostApp.installLauncher(app, "com.example.game");
        // check_pack answers "ok" only once the package has a launch intent, which installLauncher
        // provides.
        assertEquals("ok", page.some_action("check_pack", "com.example.game", ""));
        assertEquals("error", page.some_action("unknown", "", ""));
    }

    @Test
    public void someActionAnswersTheDevicesValues() {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setManufacturer("Maker");
        // An absent SIM is what makes more_usim answer "no".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        FlexOfferwall.AndroidBroker page = HostApp.broker(open());

        assertEquals("Pixel 9", page.some_action("more_model", "", ""));
        assertEquals("Maker", page.some_action("more_mft", "", ""));
        assertEquals(Build.VERSION.RELEASE, page.some_action("more_osver", "", ""));
        assertEquals(Build.FINGERPRINT, page.some_action("more_finger", "", ""));
        // This is "en" because Robolectric's default locale is English.
        assertEquals("en", page.some_action("more_lang", "", ""));
        assertEquals("no", page.some_action("more_usim", "", ""));
        // The rooting check runs on the machine executing the tests, so the expected answer is
        // computed from whether an executable su exists on the host PATH.
        boolean suRuns = Arrays.stream(System.getenv("PATH").split(":")).anyMatch(dir -> new File(dir, "su").canExecute());
        assertEquals(suRuns ? "ok" : "no", page.some_action("more_rooting", "", ""));
    }

    static String decrypt(String ivAndCipherHex, String key) throws Exception {
        // The input is the hex of a 16-byte IV followed by the ciphertext. For example, 64 hex
        // digits give 32 bytes: 16 of IV and one 16-byte block. An odd trailing digit is dropped
        // because length/2 rounds down.
        byte[] bytes = new byte[ivAndCipherHex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt followed by a byte cast turns values above 127 into negative bytes, for
            // example "ff" gives 255 and then -1.
            bytes[i] = (byte) Integer.parseInt(ivAndCipherHex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is used as its UTF-8 bytes, so the 32-character key in the test gives AES-256.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(bytes, 0, 16));
        return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
    }

    @Test
    public void deviceIdsAnswerEncryptedWithTheSavedKeyOrNothingWithoutIt() throws Exception {
        // The permissions and device values are set before open, so the only thing missing at
        // first is the key.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        ShadowBuild.setSerial("SER123");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        FlexOfferwall.AndroidBroker page = HostApp.broker(open());

        // Until "flexAesKey" is saved, each identifier comes back empty rather than in plain text.
        assertEquals("", page.user_serial());
        assertEquals("", page.uniq_imei());
        assertEquals("", page.uniq_aid());
        assertEquals("", page.uniq_email());

        String key = "0123456789abcdef0123456789abcdef";
        page.some_action("save", "flexAesKey", key);
        // Once the key is saved, each identifier comes back as IV plus ciphertext in hex under
        // that key.
        assertEquals("SER123", decrypt(page.user_serial(), key));
        assertEquals("356938035643809", decrypt(page.uniq_imei(), key));
        assertEquals("a1b2c3d4", decrypt(page.uniq_aid(), key));
        assertEquals("me@example.com", decrypt(page.uniq_email(), key));
    }

    @Test
    public void permissionsAreCheckedRequestedAndTheirResultGoesToThePage() {
        FlexOfferwall offerwall = open();
        FlexOfferwall.AndroidBroker page = HostApp.broker(offerwall);
        ShadowActivity screen = shadowOf(offerwall);

        assertEquals("no", page.checkPermission());
        page.checkPermissionAction();
        // All three permissions are requested, but only GET_ACCOUNTS and READ_PHONE_STATE decide
        // whether checkPermission answers "ok".
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, screen.getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        assertEquals("no", page.checkPermission());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("ok", page.checkPermission());

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Request code 1 with every permission granted calls func_permission_ok. It also starts an
        // activity for result with 1000, the same request code send_googleEmail uses for its
        // account chooser.
        offerwall.onRequestPermissionsResult(1, screen.getLastRequestedPermission().requestedPermissions, granted);
        assertEquals("javascript:func_permission_ok();", lastLoaded(offerwall));
        assertEquals(1000, screen.getNextStartedActivityForResult().requestCode);

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        offerwall.onRequestPermissionsResult(1, screen.getLastRequestedPermission().requestedPermissions, denied);
        // When every permission is denied, the page gets func_permission_err instead.
        assertEquals("javascript:func_permission_err();", lastLoaded(offerwall));
    }

    @Test
    public void chosenGoogleAccountIsSavedForThePage() {
        FlexOfferwall offerwall = open();
        FlexOfferwall.AndroidBroker page = HostApp.broker(offerwall);

        page.send_googleEmail();
        ShadowActivity.IntentForResult chooser = shadowOf(offerwall).getNextStartedActivityForResult();
        assertEquals(1000, chooser.requestCode);
        // An OK result carrying KEY_ACCOUNT_NAME is saved where get_google reads it.
        shadowOf(offerwall).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "chosen@example.com"));

        assertEquals("chosen@example.com", page.some_action("get_google", "", ""));
    }

    @Test
    public void pageLinksStartTheirIntents() {
        FlexOfferwall offerwall = open();
        FlexOfferwall.AndroidBroker page = HostApp.broker(offerwall);
        ShadowActivity screen = shadowOf(offerwall);

        page.share_link("Share", "Subject", "https://example.com/a");
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // share_link wraps an ACTION_SEND intent inside a chooser; the subject and the link travel
        // as extras of the inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.com/a", send.getStringExtra(Intent.EXTRA_TEXT));

        WebViewClient client = HostApp.web(offerwall).getWebViewClient();
        // URLs on the offerwall's own host stay in the WebView (false). Any other URL is handed to
        // an outside activity (true), whose intent carries that URL as its data.
        assertFalse(client.shouldOverrideUrlLoading(offerwall.webView, "https://api.torleza.net/offerwall/view.php"));
        assertTrue(client.shouldOverrideUrlLoading(offerwall.webView, "https://other.example/page"));
        assertEquals("https://other.example/page", screen.getNextStartedActivity().getDataString());

        page.outlink("https://example.com/b");
        Intent view = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/b", view.getDataString());

        page.send_permission();
        Intent settings = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opened is the app-details page of the host app's own package.
        assertEquals("package:net.torleza.sdk", settings.getDataString());

        page.some_action("send_sms", "hello%20there", "");
        Intent sms = screen.getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // The message text is URL-decoded before it is sent, so "%20" becomes a space.
        assertEquals("hello there", sms.getStringExtra("sms_body"));
    }
}
