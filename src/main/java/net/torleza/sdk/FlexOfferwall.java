/*
 * Hosts an offerwall web page in a full-screen WebView and bridges it to native features. onCreate
 * and onNewIntent copy three intent extras into fields, then initOfferwall rebuilds the whole
 * screen: it sets orientation, adds an overlay shown until the first page finishes, registers a
 * package-install receiver, connects to the install referrer, and creates a fresh WebView that
 * POSTs a query string to the offerwall URL. Page script calls back through the AndroidBroker
 * object registered as flexjs, and native code answers by loading script strings built by
 * FlexTools. Lifecycle callbacks re-register the receiver and pass pause, resume and back presses
 * to the page.
 */
package net.torleza.sdk;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.util.Objects;

/**
 * Implements InstallReferrerStateListener so the activity itself can be passed to startConnection
 * in initOfferwall and receive the setup result.
 */
public class FlexOfferwall extends AppCompatActivity implements InstallReferrerStateListener {

    /**
     * The no-argument constructor binds this static Handler to the looper of the thread that first
     * loads the class; AndroidBroker posts to it so dialog and finish work leaves the WebView's
     * script thread.
     */
    public static Handler mainHandler = new Handler();
    /**
     * Replaced on every initOfferwall call, after the previous instance is destroyed; the null
     * checks elsewhere cover the time before creation and after onDestroy.
     */
    public WebView webView;
    /**
     * Non-null exactly while a receiver is registered; registerPackageReceiver and
     * unregisterPackageReceiver keep this so the same activity never registers two receivers.
     */
    public BroadcastReceiver mReceiver;
    /**
     * Read from the intent extras flexcode, ScreenMode and userkey; each is null when its extra is
     * absent.
     */
    public String flexCode;
    public String userKey;
    public String screenMode;

    // Referrer 값 수집하기 위해서 전역변수선언
    public InstallReferrerClient mReferrerClient;

    // 화면 전환될떄 view를 컨트롤 하기 위함
    public View overlayView;

    // Hardware Back Button Process
    public long firstPressTime = 0;
    /**
     * With firstPressTime and backPressed this drives the press-twice-to-close rule in
     * AndroidBroker.closeWindow, where backPressed is set on a first press and cleared once more
     * than 2000 ms have passed.
     */
    public long lastPressTime = 0;
    public boolean backPressed = false;


    /**
     * Opens the system account picker limited to the com.google account type, showing the given
     * notice; the pick comes back in onActivityResult under request code 1000. Below API 26
     * newChooseAccountIntent is unavailable, so nothing opens and no result arrives.
     */
    public void chooseGoogleAccount(String accountNotice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent accountChooser = AccountManager.newChooseAccountIntent(null,
                    null,
                    new String[]{"com.google"},
                    accountNotice,
                    null,
                    null,
                    null);
            startActivityForResult(accountChooser, 1000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1000 from chooseGoogleAccount is handled. A cancelled picker gives
        // null data and is ignored; otherwise the chosen account name goes to FlexTools.someAction
        // with the action google.
        switch (requestCode) {
            case 1000:
                if (null != data) {
                    Bundle extras = data.getExtras();
                    assert extras != null;
                    String accountName = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
                    FlexTools.someAction(FlexOfferwall.this, "google", accountName, "");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Only the first two results are checked; in the request from checkPermissionAction they
        // are GET_ACCOUNTS and READ_PHONE_STATE, so WRITE_EXTERNAL_STORAGE at index 2 never
        // changes the outcome. An interrupted request with an empty array counts as denied.
        // requestCode is not checked; checkPermissionAction, which always uses 1, is the only
        // requester here.
        if (grantResults.length >= 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // 권한을 부여 받았을때...
            if (webView != null) {
                String result;
                // When get_google yields null or an empty string, the account picker opens before
                // the page is told permission was granted.
                result = FlexTools.someAction(FlexOfferwall.this, "get_google", "", "");
                if(result==null ||result.equals("")){
                    chooseGoogleAccount(FlexTools.accountNotice);
                }

                webView.loadUrl(FlexTools.jsPermissionOk());
            }

        } else {
            // With no WebView there is no page to notify, so the denial notice is shown as a
            // toast.
            if (webView == null) {
                FlexTools.someAction(FlexOfferwall.this, "toast", FlexTools.permissionNotice, "");
            } else {
                webView.loadUrl(FlexTools.jsPermissionErr());
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The fields are set before initOfferwall because it reads all three.
        flexCode = intent.getStringExtra("flexcode");
        screenMode = intent.getStringExtra("ScreenMode");
        userKey = intent.getStringExtra("userkey");
        // requestWindowFeature has to run before any content is set, and setContentView only
        // happens inside initOfferwall.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initOfferwall();
    }


    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // A relaunch carrying new extras replaces the fields and the stored intent; with a null
        // intent the previous values stay. The screen is rebuilt in both cases.
        if (intent != null) {
            flexCode = intent.getStringExtra("flexcode");
            screenMode = intent.getStringExtra("ScreenMode");
            userKey = intent.getStringExtra("userkey");
            setIntent(intent);
        }
        initOfferwall();
    }


    /**
     * Back is not handled natively while a page exists: the page receives the FlexTools.jsBack
     * script and decides, for example by calling closeWindow. With no WebView the activity simply
     * finishes. Returning true stops the default back behaviour either way.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null) {
                webView.loadUrl(FlexTools.jsBack());
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }


    /**
     * Shows the overlay only while the reference is still held; once hideOverlay has run this does
     * nothing until initOfferwall makes a new overlay.
     */
    public void showOverlay() {
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dropping the reference means only the first onPageFinished after initOfferwall hides the
     * overlay; later page loads find null and skip it.
     */
    public void hideOverlay() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
            overlayView = null;
        }
    }


    /**
     * Builds the screen from scratch every time it runs, from onCreate and from onNewIntent.
     * Window flags and orientation come before setContentView. The overlay is the first
     * MATCH_PARENT child of a vertical LinearLayout, so it takes the full height and keeps the
     * WebView out of sight until hideOverlay sets it GONE. The WebView gets its settings, client
     * and script interface before postUrl starts loading.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void initOfferwall() {

        // Fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Screen Mode setting
        // ScreenMode : "PORTRAIT", "LANDSCAPE", "SENSOR"

        if (screenMode == null || screenMode.equals("")) {
            // Null or empty ScreenMode means portrait. LANDSCAPE gives landscape and SENSOR
            // follows the device sensor. Any other string, such as landscape in lower case, also
            // gives portrait, because equals is case-sensitive.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (screenMode.equals("LANDSCAPE")) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (screenMode.equals("SENSOR")) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }


        // Calls onConfigurationChanged directly with the configuration from Resources.getSystem
        // instead of waiting for the system to deliver one.
        onConfigurationChanged(Resources.getSystem().getConfiguration());

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        LinearLayout layout = new LinearLayout(FlexOfferwall.this);
        layout.setLayoutParams(params);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);


        // Show Indicator
        overlayView = new View(this);
        overlayView.setLayoutParams(params);
        layout.addView(overlayView);
        showOverlay();

        // CPI
        unregisterPackageReceiver();
        // Unregistering first forces a new receiver, because registerPackageReceiver returns early
        // while mReceiver is set.
        registerPackageReceiver();

        // Load CPI Datas...
        FlexTools.cpi_action(FlexOfferwall.this);

        // Gather Referrer Info
        mReferrerClient = InstallReferrerClient.newBuilder(this).build();
        // A new client is built on every call. Its setup result arrives asynchronously in
        // onInstallReferrerSetupFinished, since this activity is the listener.
        mReferrerClient.startConnection(this);

        // Make webview
        if (webView != null) {
            // A WebView left from an earlier call is destroyed before a new one is made;
            // setContentView above has already swapped out the layout that held it.
            webView.destroy();
        }
        webView = new WebView(FlexOfferwall.this);
        webView.setLayoutParams(params);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setMinimumHeight(ActionBar.LayoutParams.MATCH_PARENT);
        layout.addView(webView);

        // hide scroll bar
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        WebSettings websettings = webView.getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setDomStorageEnabled(true);
        // Fixing text zoom at 100 percent keeps the system font-size setting from rescaling the
        // page.
        webView.getSettings().setTextZoom(100);

        /*
	      캐쉬 삭제
		 */
        webView.clearHistory();
        // WebView cache is shared by the whole application, so clearCache(true) with disk files
        // included also drops resources cached by any other WebView in the app. Cookies are still
        // accepted, so cookie state survives a rebuild.
        webView.clearCache(true);
        webView.clearView();
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieSyncManager.sync();

        //웹뷰셋팅

        websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // With LOAD_NO_CACHE every resource is fetched from the network and the cache is never
        // used.
        websettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        websettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 스크립트 인터페이스 설정
        webView.addJavascriptInterface(new AndroidBroker(), "flexjs");


        webView.setLongClickable(false);
        // Returning true consumes every long press, so no text-selection or context menu appears.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links whose host matches the offerwall URL's host load inside the WebView. Any
                // other host, or a URI without one such as a market link, goes to someAction with
                // the action outlink and is not loaded here. Only hosts are compared, so scheme
                // and path do not matter, and Objects.equals counts two null hosts as equal.
                if (Objects.equals(Uri.parse(url).getHost(), Uri.parse(FlexTools.getOfferwallUrl()).getHost())) {
                    return false;
                }
                FlexTools.someAction(FlexOfferwall.this, "outlink", url, "");
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The first finished page removes the loading overlay and shows the WebView.
                hideOverlay();

            }


            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures are forwarded to the four-argument overload, so a
                // failed image or subresource does not close the screen.
                if (request.isForMainFrame()) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Integer.toString never returns an empty string, so the outer check always passes
                // and only the description decides what happens.
                String checkstr = Integer.toString(errorCode);


                if (!(checkstr.equals(""))) {
                    // Two network error descriptions are tolerated and leave the page open. Any
                    // other error shows a toast with its description and closes the activity.
                    if (!(description.equals("net::ERR_INSUFFICIENT_RESOURCES") || description.equals("net::ERR_SSL_PROTOCOL_ERROR"))) {
                        Toast.makeText(getApplicationContext(), "인터넷 연결 상태를 확인해 주세요! : " + description, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                }

            }
        });


        String check_internet = FlexTools.checkInternet(FlexOfferwall.this);
        // Only the exact value no counts as offline; any other string goes on to load the page.
        if (check_internet.equals("no")) { //인터넷 연결상태가 no 일 경우
            Toast.makeText(getApplicationContext(), "인터넷 연결 상태를 확인해 주세요!!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            //인터넷이 연결되어 있다면 아래 코드가 실행됩니다.
            String url = FlexTools.getOfferwallUrl();
            String post = FlexTools.buildQueryString(this, userKey, screenMode, flexCode);
            // Opens the offerwall with a POST whose body is the query string built from userKey,
            // screenMode and flexCode. getBytes encodes it in the platform default charset.
            webView.postUrl(url, post.getBytes());
        }
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Only OK is acted on: the referrer details are fetched, handleInstallReferrer is called,
        // and the connection is ended. A RemoteException from the client is only printed. The
        // other response codes do nothing.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established
                try {
                    mReferrerClient.getInstallReferrer();
                    handleInstallReferrer();
                    mReferrerClient.endConnection();

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;

            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established
                break;

            default:

        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // The page learns about pause by running the script from FlexTools.jsPause; onResume
            // does the same with jsResume.
            webView.loadUrl(FlexTools.jsPause());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The receiver is rebuilt on every resume, so install broadcasts are picked up again after
        // the activity returns to the front.
        unregisterPackageReceiver();
        registerPackageReceiver();
        if (webView != null) {
            webView.loadUrl(FlexTools.jsResume());
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver goes first so no install broadcast reaches the destroyed activity. The
        // WebView is then cleared and destroyed, and both view references are nulled so later
        // callbacks take their null branches.
        unregisterPackageReceiver();
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearView();
        webView.destroy();
        webView = null;
        overlayView = null;
    }


    public class AndroidBroker {


        public final FlexOfferwall offerwall;

        public AndroidBroker() {
            offerwall = FlexOfferwall.this;
        }


        /**
         * exit finishes and ends the whole process. close needs two presses within 2000 ms. For
         * example, a first close at t=0 sets backPressed and toasts the backpress text, and a
         * second at t=1500 finishes; a second at t=2500 is over 2000 ms, so backPressed resets and
         * the toast shows again. Any other action just finishes.
         */
        @JavascriptInterface
        public void closeWindow(final String action, final String backpress) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (action) {
                        case"exit":
                            finish();
                            System.exit(0);
                            android.os.Process.killProcess(android.os.Process.myPid());
                            break;
                        case "close":
                            lastPressTime = System.currentTimeMillis();
                            if ((lastPressTime - firstPressTime) > 2000) {
                                backPressed = false;
                            }
                            if (!backPressed) {
                                backPressed = true;
                                firstPressTime = System.currentTimeMillis();
                                FlexTools.someAction(offerwall, "toast", backpress, "");
                            } else {
                                finish();
                            }
                            break;
                        default:
                            finish();
                    }
                }
            });

        }


        @JavascriptInterface
        public void alert(final String msg, final String label, final String callback) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(offerwall);
                    builder.setMessage(Html.fromHtml(msg))
                            .setCancelable(false)
                            .setNegativeButton(label, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    if (!callback.equals("")) {
                                        if (webView != null) {
                                            webView.loadUrl(FlexTools.jsAlertAction(callback));
                                        }
                                    }
                                    dialog.cancel();
                                }
                            });
                    builder.show();

                }
            });
        }


        @JavascriptInterface
        public void confirm(final String msg, final String label1, final String callback1, final String label2, final String callback2) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(offerwall);
                    builder.setMessage(Html.fromHtml(msg))
                            .setCancelable(false)
                            .setPositiveButton(label1, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    if (webView != null) {
                                        webView.loadUrl(FlexTools.jsConfirm1(callback1));
                                    }
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(label2, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {

                                    if (webView != null) {
                                        webView.loadUrl(FlexTools.jsConfirm2(callback2));
                                    }
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
            });
        }


        @JavascriptInterface
        public void confirm_three(final String msg, final String label1, final String callback1, final String label2, final String callback2, final String label3, final String callback3) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(offerwall);
                    builder.setMessage(Html.fromHtml(msg))
                            .setCancelable(false)
                            .setPositiveButton(label1, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {

                                    if (webView != null) {

                                        webView.loadUrl(FlexTools.jsConfirm1(callback1));
                                    }
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(label2, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {

                                    if (webView != null) {
                                        webView.loadUrl(FlexTools.jsConfirm2(callback2));
                                    }
                                    dialog.cancel();
                                }
                            })
                            .setNeutralButton(label3, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {

                                    if (webView != null) {
                                        webView.loadUrl(FlexTools.jsConfirm3(callback3));
                                    }
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
            });
        }


        @JavascriptInterface
        public void share_link(final String target, final String subject, final String url) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, url);
            Intent intent = Intent.createChooser(i, target);
            startActivity(intent);
        }


        @JavascriptInterface
        public void outlink(final String url) {

            // Hands the URL to whatever app handles ACTION_VIEW for it, outside the WebView.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

        }


        @JavascriptInterface
        public void insert_cpi(final String token, final String app_key, final String json_arr) {
            // Passes the page's token, app key and JSON array string to FlexTools.insert_cpi_data
            // unchanged.
            FlexTools.insert_cpi_data(offerwall, token, app_key, json_arr);
        }


        @JavascriptInterface
        public void send_googleEmail() {
            // Lets the page open the account picker directly. The chosen name returns through
            // onActivityResult, not as a return value.
            chooseGoogleAccount(FlexTools.accountNotice);
        }


        @JavascriptInterface
        public void send_permission() {
                // Opens this app's page in system settings so the user can change permissions by
                // hand; nothing reports the outcome back to the page.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
        }


        @JavascriptInterface
        public String user_serial() {
            // This and the other identifier getters return FlexTools' value to the calling script
            // in the same call.
            return FlexTools.getSerial(offerwall);
        }


        @JavascriptInterface
        public String getWidevine(){
            // getWidevine and getWidevineLevel share one FlexTools method, choosing the value with
            // the keys widevine and level.
            return FlexTools.getWidevine("widevine");
        }

        @JavascriptInterface
        public String getWidevineLevel(){
            return FlexTools.getWidevine("level");
        }

        @JavascriptInterface
        public String uniq_imei() {
            return FlexTools.getImei(offerwall);
        }


        @JavascriptInterface
        public String uniq_aid() {
            return FlexTools.getAid(offerwall);
        }


        @JavascriptInterface
        public String uniq_email() {
            return FlexTools.getEmail(offerwall);
        }


        @JavascriptInterface
        public String get_adid() {
            return FlexTools.getAdid(offerwall);
        }



        @JavascriptInterface
        public String some_action(final String jsfunction, final String values, final String count) {
            // A generic passthrough: the page names the someAction action and gets its string
            // result back. Native code uses the same entry point with toast, google, get_google,
            // outlink and get_cpi.
            return FlexTools.someAction(offerwall, jsfunction, values,count);
        }


        @JavascriptInterface
        public String checkPermission() {
            // Returns ok only when both GET_ACCOUNTS and READ_PHONE_STATE are granted;
            // WRITE_EXTERNAL_STORAGE is not checked. Below API 23 permissions are granted at
            // install, so the answer is always ok.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int accountsCheck = checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
                int phoneStateCheck = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

                if (accountsCheck == PackageManager.PERMISSION_DENIED) {
                    return "no";
                } else {
                    if (phoneStateCheck == PackageManager.PERMISSION_DENIED) {
                        return "no";
                    } else {
                        return "ok";
                    }
                }
            } else {
                return "ok";
            }
        }

        @JavascriptInterface
        public void checkPermissionAction() {
            // Requests all three permissions with request code 1 when either checked permission is
            // denied, and the result arrives in onRequestPermissionsResult. When both are granted,
            // or below API 23, no request is made and the page gets no callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int accountsCheck = checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
                int phoneStateCheck = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                // 이미 허용된 상태라면  퍼미션 허용을 요청하는 창이 생성되지 않습니다.
                if (accountsCheck == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{
                            Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 1);
                } else {
                    if (phoneStateCheck == PackageManager.PERMISSION_DENIED) {
                        requestPermissions(new String[]{
                                Manifest.permission.GET_ACCOUNTS,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, 1);
                    }


                }
            }
        }

    }


    // 설치 리퍼러를 받은 뒤 호출됨 (현재 처리 없음)
    public final void handleInstallReferrer() {
    }


    /**
     * Returns early when a receiver exists, so callers that need a fresh one unregister first. The
     * receiver listens for ACTION_PACKAGE_ADDED on the package scheme and reloads CPI data when
     * the installed package appears in the get_cpi string.
     */
    public final void registerPackageReceiver() {

        if(mReceiver!=null){
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Package broadcasts carry a URI such as package:com.example.app, and
                // getSchemeSpecificPart gives com.example.app. requireNonNull throws when a
                // broadcast has no data.
                Uri uri = Objects.requireNonNull(intent.getData());
                String data = uri.getSchemeSpecificPart();

                // Objects.equals tolerates a null action, so both empty and null actions are
                // ignored without throwing.
                if(Objects.equals(intent.getAction(), "") || intent.getAction() == null){

                }else{
                    if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                        String cpi_data;
                        cpi_data = FlexTools.someAction(FlexOfferwall.this, "get_cpi", "", "");
                        // contains is a substring test, so a name found anywhere in the get_cpi
                        // string matches, including one that is a prefix of a longer listed
                        // package.
                        if (cpi_data.contains(data)) {
                            FlexTools.cpi_action(FlexOfferwall.this);
                        }
                    }
                }

            }
        };

        registerReceiver(mReceiver, filter);
    }

    public final void unregisterPackageReceiver() {
        // Does nothing when no receiver is registered, and clears the field so
        // registerPackageReceiver can register again.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

}
