/*
 * Static helpers for an offerwall: endpoint URLs and query strings, launching FlexOfferwall,
 * tracking pending install offers, reading device attributes and identifiers, and querying or
 * spending points on a server. Most state goes through someAction, which reads device properties
 * and also reads and writes a private SharedPreferences area holding the CPI record list, the AES
 * key and a saved account. insert_cpi_data records a package and cpi_action later checks each one,
 * handing installed ones to CpiResultSender. The point tasks post device data and report through
 * listener callbacks, passing results via the static fields at the end.
 */
package net.torleza.sdk;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Besides being a static toolbox, the class is an Application whose only override installs
 * MultiDex; the static members work without it being registered.
 */
public class FlexTools extends Application {


    /**
     * SharedPreferences file used by someAction's get, save, google and remove branches; renaming
     * it orphans stored CPI records, the AES key and the saved account.
     */
    public static final String saveArea = "FlexOfferArea";

    // 팝업메시지
    public static String accountNotice = "보다 많은 광고 참여를 위해 사용하시는 구글 계정을 선택해 주세요.";
    public static String permissionNotice = "사용자 인증을 위한\n장치 식별 정보 확인을 위해 권한을 모두 허용해 주세요!";

    /**
     * txt must contain no single quote or backslash, since it is inserted between single quotes as
     * is.
     */
    public static String jsAlertAction(String txt) {
        return "javascript:func_alert_action('"+txt+"');";
    }

    public static String jsConfirm1(String txt) {
        return "javascript:func_confirm1('"+txt+"');";
    }

    public static String jsConfirm2(String txt) {
        return "javascript:func_confirm2('"+txt+"');";
    }

    public static String jsConfirm3(String txt) {
        return "javascript:func_confirm3('"+txt+"');";
    }

    /**
     * These produce fixed javascript: calls with no arguments.
     */
    public static String jsPermissionErr() {
        return "javascript:func_permission_err();";
    }

    public static String jsPermissionOk() {
        return "javascript:func_permission_ok();";
    }

    public static String jsPause() {
        return "javascript:func_pause();";
    }

    public static String jsResume() {
        return "javascript:func_resume();";
    }

    public static String jsBack() {
        return "javascript:func_back();";
    }


    // 오퍼월 URL
    public static String getOfferwallUrl() {
        // Chooses HTTP below API 21 and HTTPS otherwise; the initial empty value is always
        // overwritten.
        String url = "";
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            url = "http://api.torleza.net/offerwall/index.php";
        }else{
            url = "https://api.torleza.net/offerwall/index.php";
        }
        return url;
    }

    // 데이터 전송용 queryString 만들기
    public static String buildQueryString(Context context, String userkey, String ScreenMode, String FlexCode){
        // Builds e.g. "sdkver=4.1.2&offercode=X&userkey=u1&screenmode=p&flexcode=F" by plain
        // concatenation: nothing is URL-encoded, and a null argument appears as the text "null".
        // This version literal is distinct from the "more_appver" value the point tasks send as
        // sdkver.
        String sdkVer = "4.1.2";
        // OfferCode gives "" when the meta-data cannot be read, leaving this field empty.
        String offercode = OfferCode(context); // OfferCode 읽어옴
        StringBuilder queryString;
        queryString = new StringBuilder();
        queryString.append("sdkver=").append(sdkVer);
        queryString.append("&offercode=").append(offercode);
        queryString.append("&userkey=").append(userkey);
        queryString.append("&screenmode=").append(ScreenMode);
        queryString.append("&flexcode=").append(FlexCode);

        return queryString.toString();
    }


    // 매니페스트 파일에 있는 OfferCode 읽어오는 방법
    public static String OfferCode(Context context) {
        // A missing meta-data bundle raises NullPointerException, which, like a lookup failure,
        // yields ""; a bundle lacking the key makes getString return null, and that null is
        // returned.
        try {
            ApplicationInfo ai;
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle;
            bundle = ai.metaData;
            String myData;
            myData = bundle.getString("offercode");
            return myData;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return "";
    }


    // 오퍼월 화면 열기
    public static void FlexAdList(Context context, String FlexCode, String userkey, String ScreenMode) {
        // The values travel as intent extras; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
        // such as the application context start the activity.
        Intent intent;
        intent = new Intent(context, FlexOfferwall.class);
        intent.putExtra("flexcode",FlexCode);
        intent.putExtra("userkey",userkey);
        intent.putExtra("ScreenMode",ScreenMode);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }



    // 네트워크 종류 반환
    public static String checkInternet(Context context) {

        // Wi-Fi is checked first. "wifi" needs a nonzero IP and a supplicant state mapping to
        // CONNECTED or OBTAINING_IPADDR; otherwise a connected TYPE_MOBILE network gives "lte"
        // whatever its generation, else "no". The asserts only run with assertions enabled, so a
        // missing service would surface as a NullPointerException.
        WifiManager manager;
        manager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assert manager != null;
        WifiInfo wifi;
        NetworkInfo.DetailedState state;

        wifi = manager.getConnectionInfo();
        state = WifiInfo.getDetailedStateOf(wifi.getSupplicantState());

        ConnectivityManager manage;
        NetworkInfo info;

        manage = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert manage != null;
        info = manage.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Example: OBTAINING_IPADDR while the IP is still 0 fails this test and falls through to
        // the mobile check.
        if (wifi.getIpAddress() != 0 && (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
            return "wifi";
        } else {
            if (info != null && info.isConnected()) {
                return "lte";
            } else {
                return "no";
            }
        }
    }

    // CPI 리시버 대상 저장
    public static void insert_cpi_data(Context mContext, String flexCode, String type, String packname){
        // 쓰리드 스타트 +
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking FlexTools.class serialises this read-modify-write of "FlexCheckCpi" with
                // cpi_action, which takes the same lock. Without it, two threads could each read
                // the old list and one save would lose the other's record. apply() updates the
                // in-memory preferences at once, so the next reader inside the lock sees the new
                // value.
                synchronized (FlexTools.class) {

                    // 현재 저장된 기록 가져오기
                    String rst_data;
                    // The value is a list of "flexCode|type|packname|millis" records, each ending
                    // in '#' and newest first, e.g. "F1|t|p.one|5000#F0|t|p.two|4000#".
                    rst_data = FlexTools.someAction(mContext,"get", "FlexCheckCpi", "");
                    long lastact;
                    // One timestamp serves both as the new record's time and as "now" for the
                    // 24-hour cutoff.
                    lastact = System.currentTimeMillis();
                    StringBuilder str_return;
                    str_return = new StringBuilder();

                    if(rst_data != null && !rst_data.equals("")){
                        // 내용이 있다면 중복된 기록 있을지 여기서 확인

                        if(rst_data.contains("#")){
                            String[] rec_arr;
                            rec_arr = rst_data.split("#");
                            String[] chk_arr;
                            int rcnt = rec_arr.length;
                            if(rcnt != 0){

                                // Only the first ten records, which are the newest since new ones
                                // are prepended, are considered, so the saved list holds at most
                                // eleven. Walking from the last index down and inserting each kept
                                // record at the front preserves their order.
                                if(rcnt >= 10){ rcnt = 10; }

                                // 10개까지만 가져와서 만들어 보자
                                for(int i=rcnt-1;i>=0;i--){

                                    // 패키지명 유/무 확인 먼저!
                                    if(rec_arr[i].contains("|")){
                                        // 패키지명 분리
                                        chk_arr = rec_arr[i].split("\\|");
                                        // Field 2 is the package. Records for the package being
                                        // inserted are dropped so it appears only once, as the new
                                        // first record. Records older than DAY_IN_MILLIS
                                        // (86,400,000 ms) are also dropped: now=100,000,000 and
                                        // saved=20,000,000 differ by 80,000,000, so that record is
                                        // kept. Field 3 must be a decimal long, which holds for
                                        // records written here.
                                        if(chk_arr[2]!=null){
                                            // 비어 있지 않고 삽입할 패키지명과 같지 않은것만 저장해야 겠지
                                            if(!chk_arr[2].equals("") && !chk_arr[2].equals(packname)){
                                                // 24시간 안쪽의 기록만 저장
                                                long savetime;
                                                savetime = Long.parseLong(chk_arr[3]);
                                                if((lastact-savetime) < DateUtils.DAY_IN_MILLIS){
                                                    // 24시간 이내대만 저장에 포함
                                                    str_return.insert(0,rec_arr[i]+"#");
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }

                        // Either branch puts the new record first, followed by the kept ones.
                        if(str_return.toString().equals("")){
                            // 저장된 내용이 있건 없건 현재 데이터는 추가
                            str_return = new StringBuilder(flexCode + "|" + type + "|" + packname + "|" + lastact + "#");
                        }else{
                            // 추가할 레코드가 먼저 출력되도록
                            str_return.insert(0, flexCode + "|" + type + "|" + packname + "|" + lastact + "#");
                        }

                    }else{
                        // 새로운 레코드를 저장 하자
                        str_return = new StringBuilder(flexCode + "|" + type + "|" + packname + "|" + lastact + "#");
                    }


                    // The whole list is rewritten as one value, which is why this must stay inside
                    // the lock.
                    FlexTools.someAction(mContext,"save", "FlexCheckCpi", str_return.toString());

                }
            }
        }).start();
        // - 쓰리드 종료

    }

    // CPI 검사
    public static void cpi_action(Context mContext){

        // 쓰리드 스타트 +
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same lock as insert_cpi_data, so a check never interleaves with an insertion.
                synchronized (FlexTools.class) {
                    // 현재 저장된 기록 가져오기
                    String rst_data;
                    // With nothing stored this is "", which has no '#' and so leads to "" being
                    // saved back.
                    rst_data = FlexTools.someAction(mContext,"get", "FlexCheckCpi", "");
                    String[] rec_arr;
                    StringBuilder p_data_rst;
                    p_data_rst = new StringBuilder();

                    String[] setting_data;

                    int rcnt;

                    // Records are visited from last to first and survivors are inserted at the
                    // front, keeping their order; entries without '|' are kept untouched. Records
                    // are not age-filtered here, only in insert_cpi_data.
                    if(rst_data.contains("#")){
                        rec_arr = rst_data.split("#");
                        rcnt = rec_arr.length;
                        if(rcnt != 0){

                            for(int ij=rcnt-1; ij>=0; ij--) {

                                if(!rec_arr[ij].contains("|")){
                                    p_data_rst.insert(0,rec_arr[ij]+"#");
                                    continue;
                                }

                                // 데이터를 분리
                                setting_data = rec_arr[ij].split("\\|");

                                // 어플이 설치되었는지 검사
                                String install_chk = FlexTools.checkAppInstall(mContext, setting_data[2]);
                                // For an installed package, a CpiResultSender gets the record's
                                // code and type fields on a new thread, and the record is left out
                                // of the saved list whether or not the send succeeds, so each
                                // install is reported at most once. Packages not yet launchable
                                // stay for the next check.
                                if(install_chk.equals("ok")){
                                    // 필요한 데이터 넘김
                                    new Thread(new CpiResultSender(mContext, setting_data[0], setting_data[1])).start();

                                }else{
                                    // 저장해둠
                                    p_data_rst.insert(0,rec_arr[ij]+"#");
                                }

                            }
                        }
                    }

                    // Rewrites the list with only the pending records; with none left it stores
                    // "".
                    FlexTools.someAction(mContext,"save", "FlexCheckCpi",  p_data_rst.toString());

                }
            }
        }).start();

    }

    // 앱 설치 되었는지 확인
    public static String checkAppInstall(Context context, String packageName){
        // A package counts as installed only if it has a launch intent, so an installed app with
        // no launchable activity reports "no".
        String isInstalled = "no";
        PackageManager pm;
        pm = context.getPackageManager();
        if(pm.getLaunchIntentForPackage(packageName) != null){
            isInstalled = "ok";
        }
        return isInstalled;
    }


    // AES KEY 가져오기
    public static String getAesKey(Context context) {
        // Returns whatever string was saved under "flexAesKey", or "" when none, which makes every
        // identifier getter below return "".
        return someAction(context, "get", "flexAesKey", "");
    }


    // 디바이스 식별정보
    @SuppressLint("HardwareIds")
    public static String getSerial(Context context) {
        // Each identifier getter follows one pattern: read the raw value and turn null into "",
        // then return it encrypted with the stored key, or "" if the key or value is empty or
        // encryption throws. A raw identifier is never returned.
        String aes_chiper_key = getAesKey(context);
        String serial = "";

        // From API 26 Build.getSerial() needs READ_PHONE_STATE; without it the deprecated
        // Build.SERIAL field is read instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                serial = Build.getSerial();
            }else{
                serial = Build.SERIAL;
            }
        }else{
            serial = Build.SERIAL;
        }
        if(serial == null){ serial = "";}

        if(!aes_chiper_key.equals("") && !serial.equals("")){
            try {
                serial = AES256Chiper.encrypt(serial, aes_chiper_key);
                return serial;
            } catch (Exception e) {
                return "";
            }
        }else{
            return "";
        }
    }

    // 외부장치 식별정보(IMEI) 가져오기
    @SuppressLint("HardwareIds")
    public static String getImei(Context context) {
        String aes_chiper_key = getAesKey(context);
        String imei = "";
        // Below API 23 there are no runtime permissions, so getDeviceId is called directly; from
        // 23 it runs only with READ_PHONE_STATE granted, otherwise the value stays "".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                TelephonyManager tel;
                tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                assert tel != null;
                imei = tel.getDeviceId();
                if(imei==null){ imei = "";}
            }
        }else{
            TelephonyManager tel;
            tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            assert tel != null;
            imei = tel.getDeviceId();
            if(imei==null){ imei = "";}
        }
        if(!aes_chiper_key.equals("") && !imei.equals("")){
            try {
                imei = AES256Chiper.encrypt(imei, aes_chiper_key);
                return imei;
            } catch (Exception e) {
                return "";
            }
        }else{
            return "";
        }
    }

    // Android id 가져오기
    @SuppressLint("HardwareIds")
    public static String getAid(Context context) {
        String aes_chiper_key = getAesKey(context);
        String android_id = "";
        // Reading ANDROID_ID needs no permission itself, but here from API 23 it is skipped unless
        // READ_PHONE_STATE is granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                android_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if(android_id==null){ android_id = "";}
            }
        }else{
            android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if(android_id==null){ android_id = "";}
        }
        if(!aes_chiper_key.equals("") && !android_id.equals("")){
            try {
                android_id = AES256Chiper.encrypt(android_id, aes_chiper_key);
                return android_id;
            } catch (Exception e) {
                return "";
            }
        }else{
            return "";
        }
    }

    // 저장된 구글계정 가져오기
    public static String getEmail(Context context) {

        String savedAccount = someAction(context, "get", "google_account", "");
        String aes_chiper_key, email = "";

        aes_chiper_key = getAesKey(context);

        // 아이디가 없지만 권한이 있다면
        if(savedAccount==null || savedAccount.equals("")){
            // A saved account, stored by someAction "google", takes precedence; device accounts
            // are read only when none is saved, which needs GET_ACCOUNTS from API 23.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                Account[] accounts;
                accounts = AccountManager.get(context.getApplicationContext()).getAccounts();
                // Each pass overwrites email, so the last account returned wins; with no accounts
                // email stays "".
                for (Account account : accounts) {
                    email = account.name;
                }
            }
        }else{
            email = savedAccount;
        }
        if(email==null){
            email = "";
        }

        if(!aes_chiper_key.equals("") && !email.equals("")){
            try {
                email = AES256Chiper.encrypt(email, aes_chiper_key);
                return email;
            } catch (Exception e) {
                return "";
            }
        }else{
            return "";
        }
    }

    // 광고 ID 가져오기
    public static String getIdThred(Context context) throws GooglePlayServicesRepairableException {
        // The Play Services advertising ID call blocks and may not run on the main thread, so
        // callers use background threads. IOException or unavailable Play Services leave "", while
        // a repairable error is passed up to getAdid.
        String adid = "";
        AdvertisingIdClient.Info adInfo;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            adid = adInfo.getId();
        } catch (IOException | GooglePlayServicesNotAvailableException e) {
        }
        return adid;
    }

    // 광고 ID 가져오기 (복구 가능한 오류는 "error")
    public static String getAdid(Context context){
        // The result is the ID, "" when it could not be read, or "error" for a repairable Play
        // Services problem; callers send whichever comes back as the adid field.
        String adid = "";
        try {
            adid = FlexTools.getIdThred(context);
        } catch (GooglePlayServicesRepairableException gpse) {
            adid = "error";
        }
        return adid;
    }

    /**
     * A dispatcher keyed by act. "more_*" keys read device properties, text_copy and text_paste
     * use the clipboard, send_sms and outlink start activities, the toast keys show messages, and
     * get, save, remove and the google and cpi variants use the saveArea preferences. txt1 and
     * txt2 mean different things per act, e.g. key and value for save, or URL for outlink. An
     * unknown act returns "error".
     */
    public static String someAction(Context context, String act, String txt1, String txt2) {

        switch (act) {
            case "more_model": {
                String mdl;
                mdl = Build.MODEL;
                if(mdl==null){ mdl = ""; }
                return mdl;
            }
            case "more_mft": {
                String mfr;
                mfr = Build.MANUFACTURER;
                if(mfr==null){ mfr = ""; }
                return mfr;
            }
            case "more_usim": {
                String rtn_u_sim;
                TelephonyManager tm;
                // TELEPHONY_SERVICE resolves through Context, which this class extends. Only
                // SIM_STATE_ABSENT reports "no"; unknown or locked SIM states report "ok".
                tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
                assert tm != null;
                if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                    rtn_u_sim = "no";
                } else {
                    rtn_u_sim = "ok";
                }
                return rtn_u_sim;
            }
            case "more_finger": {
                String fingerprint;
                fingerprint = Build.FINGERPRINT;
                if(fingerprint==null){ fingerprint = ""; }
                return fingerprint;
            }
            case "more_osver": {
                String osVersion;
                osVersion = Build.VERSION.RELEASE;
                if(osVersion==null){ osVersion = ""; }
                return osVersion;
            }
            case "more_appver":{
                PackageInfo pInfo;
                String ver;
                try {
                    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    ver = pInfo.versionName;
                    if(ver==null){ ver = ""; }
                    return ver;
                } catch (PackageManager.NameNotFoundException e) {
                    return "";
                }
            }
            case "more_lang":
                // Reads the deprecated Configuration.locale and returns its language code, e.g.
                // "en".
                return context.getResources().getConfiguration().locale.getLanguage();
            case "more_rooting": {
                String str;
                try {
                    // Reports "ok" whenever the su command can be started at all, and "no" when
                    // launching it throws; the process is never waited for.
                    Runtime.getRuntime().exec("su");
                    str = "ok";
                } catch (Exception e) {
                    str = "no";
                }
                return str;
            }
            case "text_copy": {
                ClipboardManager clipboard;
                clipboard = (ClipboardManager)context.getSystemService(CLIPBOARD_SERVICE);
                assert clipboard != null;
                // txt2 is the copied text and txt1 an optional toast message, shown only when
                // non-empty.
                clipboard.setPrimaryClip(ClipData.newPlainText("text", txt2));
                if(!txt1.equals("")){ Toast.makeText(context.getApplicationContext(), txt1, Toast.LENGTH_SHORT).show(); }
                return "ok";
            }
            case "text_paste": {
                ClipboardManager clipboard;
                clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
                assert clipboard != null;
                ClipData clip ;
                clip = clipboard.getPrimaryClip();
                // Only the first item of the primary clip is read; no clip or a non-text item
                // gives "".
                if (clip == null || clip.getItemAt(0).getText() == null) { return ""; }
                return clip.getItemAt(0).getText().toString();
            }
            case "send_sms": {
                Intent mms;
                // Opens the messaging app with an empty recipient. txt1 is URL-decoded first, so
                // "a+b%21" becomes the body "a b!".
                mms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                mms.setType("vnd.android-dir/mms-sms");
                mms.putExtra("address", "");
                try {
                    mms.putExtra("sms_body", URLDecoder.decode(txt1, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Nothing
                }
                context.startActivity(mms);
                return "ok";
            }
            case "outlink":
                Intent intent;
                // txt1 must be a URI some activity can handle, or startActivity throws
                // ActivityNotFoundException.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(txt1));
                context.startActivity(intent);
                return "ok";
            case "toast":
                Toast.makeText(context.getApplicationContext(), txt1, Toast.LENGTH_SHORT).show();
                return "ok";
            case "toast1":
                Toast.makeText(context.getApplicationContext(), "사용자 인증을 위한\n장치 식별 정보 확인을 위해 권한을 모두 허용해 주세요!", Toast.LENGTH_SHORT).show();
                return "ok";
            case "internet":
                return checkInternet(context);
            case "check_pack":
                return checkAppInstall(context, txt1);
            case "get":
                // A missing key reads as "". Because remove writes "" rather than deleting the
                // key, removed and never-set keys look the same. get_google and get_cpi are
                // fixed-key forms for "google_account" and "FlexCheckCpi".
                return context.getSharedPreferences(saveArea, MODE_PRIVATE).getString(txt1, "");
            case "get_google":
                return context.getSharedPreferences(saveArea, MODE_PRIVATE).getString("google_account", "");
            case "get_cpi":
                return context.getSharedPreferences(saveArea, MODE_PRIVATE).getString("FlexCheckCpi", "");
            case "save":
                context.getSharedPreferences(saveArea, MODE_PRIVATE).edit().putString(txt1, txt2).apply();
                return "ok";
            case "google":
                context.getSharedPreferences(saveArea, MODE_PRIVATE).edit().putString("google_account", txt1).apply();
                return "ok";
            case "remove":
                context.getSharedPreferences(saveArea, MODE_PRIVATE).edit().putString(txt1, "").apply();
                return "ok";
        }
        return "error";

    }

    /**
     * Queries a user's point balance. doInBackground posts device data with the reward key and
     * parses a "code|points" reply. onPostExecute runs on the main thread and calls onSuccess only
     * for code "1000", otherwise onFail with the code. Results travel through the static rewardKey
     * and userPoint, which the constructor resets and which every instance shares.
     */
    public static class StartGetTask extends AsyncTask<String, Object, String> {

        @SuppressLint("StaticFieldLeak")
        public Context context;
        public FlexGetPointListener listener;

        public StartGetTask(Context context, FlexGetPointListener listener) {
            this.context = context;
            this.listener = listener;
            rewardKey = "";
            userPoint = 0;
        }

        @Override
        public String doInBackground(String... sParam) {
            // Only sParam[1], the reward key, is read; the offercode is looked up again when the
            // body is built.
            rewardKey = sParam[1];

            StringBuilder response = new StringBuilder();
            String line;
            String url;

            // With no connection, or after any IOException, response stays empty and the
            // listener's onFail receives "".
            if(!checkInternet(context).equals("no")) {

                url = "https://api.torleza.net/point/userpoint_check.php";

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    url = "http://api.torleza.net/point/userpoint_check.php";
                }

                try {
                    URL phpurl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)phpurl.openConnection();

                    // 전송 컨넥션 작업 시작
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setDefaultUseCaches(false);
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                    try (OutputStream outputStream = conn.getOutputStream()) {
                        // 개인 정보

                        // PHP 파일로 보내는 변수와 데이터 설정
                        StringBuilder postData = new StringBuilder();
                        // As elsewhere, values are not URL-encoded. The sdkver field carries the
                        // host app's versionName. Serial, IMEI and Android ID are sent encrypted,
                        // or as "" when unavailable. Several calls here block (advertising ID, su
                        // probe), which the AsyncTask worker thread allows.
                        postData.append("offercode=").append(OfferCode(context));
                        postData.append("&rewardkey=").append(rewardKey);
                        postData.append("&adid=").append(getAdid(context));
                        postData.append("&model=").append(FlexTools.someAction(context,"more_model", "", ""));
                        postData.append("&sdkver=").append(FlexTools.someAction(context,"more_appver", "", ""));
                        postData.append("&networktype=").append(checkInternet(context));
                        postData.append("&osver=").append(FlexTools.someAction(context,"more_osver", "", ""));
                        postData.append("&serial=").append(getSerial(context));
                        postData.append("&manufacturer=").append(FlexTools.someAction(context,"more_mft", "", ""));
                        postData.append("&rutings=").append(FlexTools.someAction(context,"more_rooting", "", ""));
                        postData.append("&usim=").append(FlexTools.someAction(context,"more_usim", "", ""));
                        postData.append("&lang=").append(FlexTools.someAction(context,"more_lang", "", ""));
                        postData.append("&data_imei_enc=").append(getImei(context));
                        postData.append("&data_android_enc=").append(getAid(context));

                        outputStream.write(postData.toString().getBytes(StandardCharsets.UTF_8));
                    }

                    // 해당 URL로 부터 결과물을 읽어온다.
                    InputStream inputStream = conn.getInputStream();

                    // The reply is decoded with the platform default charset, and its lines are
                    // joined without separators.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                    while ((line = bufferedReader.readLine()) != null) {
                        response.append(line);
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }

            // Example: a reply "1000|250" returns code "1000" and sets userPoint to 250; a reply
            // with no '|' is returned whole as the code.
            if(response.toString().contains("|")){
                String[] output;
                output = response.toString().split("\\|");
                userPoint = Integer.parseInt(output[1]);
                return output[0];
            }else{
                return response.toString();
            }

        }

        @Override
        public void onPostExecute(String str) {
            // str comes from doInBackground, which returns either the text before '|' or the whole
            // response, never null.
            if(str.equals("1000")){
                listener.onSuccess(rewardKey, userPoint);
            }else{
                listener.onFail(str);
            }
        }

    }

    /**
     * The offercode is passed as the first task parameter. execute() runs tasks on AsyncTask's
     * serial executor on modern Android, so this starts after any earlier queued task.
     */
    public static void setOnPointGet(Context context, String rewardkey, FlexGetPointListener listener) {
        String offercode;
        offercode = OfferCode(context);
        new StartGetTask(context, listener).execute(offercode, rewardkey);
    }


    /**
     * Spends points for a purchase and reports success with the total cost or failure with the
     * server code. Unlike the balance query, any second field in the reply is ignored. Its results
     * also pass through shared static fields that the constructor resets.
     */
    public static class StartUseTask extends AsyncTask<String, Object, String> {

        @SuppressLint("StaticFieldLeak")
        public Context context;
        public FlexUsePointListener listener;

        public StartUseTask(Context context, FlexUsePointListener listener) {
            this.context = context;
            this.listener = listener;
            userKey = "";
            itemId = "";
            purchasePoint = 0;
            purchaseCount = 0;
            totalPoint = 0;

        }

        @Override
        public String doInBackground(String... sParam) {

            userKey = sParam[1];
            itemId = sParam[2];
            // sParam[3] and sParam[4] are decimal strings from setOnPointUse; totalPoint is their
            // int product, e.g. 150 points times 3 gives 450.
            purchasePoint = Integer.parseInt(sParam[3]);
            purchaseCount = Integer.parseInt(sParam[4]);
            totalPoint = purchasePoint * purchaseCount;

            StringBuilder response = new StringBuilder();
            String line;
            String url;

            // With no connection, or after an IOException, the empty response reaches onFail as
            // the code "".
            if(!checkInternet(context).equals("no")) {
                url = "https://api.torleza.net/point/userpoint_use.php";

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    url = "http://api.torleza.net/point/userpoint_use.php";
                }

                try {
                    URL phpurl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)phpurl.openConnection();

                    // 전송 컨넥션 작업 시작
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setDefaultUseCaches(false);
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                    try (OutputStream outputStream = conn.getOutputStream()) {
                        // 개인 정보

                        StringBuilder postData = new StringBuilder();

                        postData.append("offercode=").append(OfferCode(context));
                        // The rewardkey field carries the userKey passed by setOnPointUse.
                        postData.append("&rewardkey=").append(userKey);
                        postData.append("&itemid=").append(itemId);
                        postData.append("&purchasecnt=").append(purchaseCount);
                        postData.append("&purchasepoint=").append(purchasePoint);
                        postData.append("&adid=").append(getAdid(context));
                        postData.append("&model=").append(FlexTools.someAction(context, "more_model", "", ""));
                        postData.append("&sdkver=").append(FlexTools.someAction(context, "more_appver", "", ""));
                        postData.append("&networktype=").append(checkInternet(context));
                        postData.append("&osver=").append(FlexTools.someAction(context, "more_osver", "", ""));
                        postData.append("&serial=").append(getSerial(context));
                        postData.append("&manufacturer=").append(FlexTools.someAction(context, "more_mft", "", ""));
                        postData.append("&rutings=").append(FlexTools.someAction(context, "more_rooting", "", ""));
                        postData.append("&usim=").append(FlexTools.someAction(context, "more_usim", "", ""));
                        postData.append("&lang=").append(FlexTools.someAction(context, "more_lang", "", ""));
                        postData.append("&data_imei_enc=").append(getImei(context));
                        postData.append("&data_android_enc=").append(getAid(context));

                        outputStream.write(postData.toString().getBytes(StandardCharsets.UTF_8));
                    }

                    // 해당 URL로 부터 결과물을 읽어온다.
                    InputStream inputStream = conn.getInputStream();

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                    while ((line = bufferedReader.readLine()) != null) {
                        response.append(line);
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }

            if(response.toString().contains("|")){
                String[] output;
                output = response.toString().split("\\|");
                return output[0];
            }else{
                return response.toString();
            }

        }

        @Override
        public void onPostExecute(String str) {
            if(str.equals("1000")){
                listener.onSuccess(userKey, itemId, purchasePoint, purchaseCount, totalPoint);
            }else{
                // On failure the listener still gets the item and count, so the caller can tell
                // which purchase failed.
                listener.onFail(itemId, purchaseCount, str);
            }
        }

    }

    public static void setOnPointUse(Context context, String userKey, String itemid, int purchasePoint, int purchaseCnt, FlexUsePointListener listener) {

        // 파라미터를 문자열로 변환
        String purchase_point = String.valueOf(purchasePoint);
        // AsyncTask parameters here are all Strings, so the ints are converted and parsed back in
        // doInBackground.
        String purchase_cnt = String.valueOf(purchaseCnt);
        String offercode;
        offercode = OfferCode(context);
        new StartUseTask(context, listener).execute(offercode, userKey, itemid, purchase_point, purchase_cnt);
    }

    // 위드바인 아이디 가져오기
    @SuppressLint("WrongConstant")
    public static String getWidevine(String property){
        // Opens a MediaDrm for the scheme named by the UUID and reads the device-unique-ID bytes
        // as unwrapped Base64 and the "securityLevel" string. It then frees the instance with
        // close() from API 28 or release() before. Any Throwable leaves both values "". property
        // "widevine" selects the ID; any other value returns the security level.
        String szDeviceUniqueId = "",widevineVal = "";
        try {
            UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
            MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
            // 위드바인 ID 가져오기
            byte[] widevineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            szDeviceUniqueId = Base64.encodeToString(widevineId, Base64.NO_WRAP).trim();
            // 위드바인 보안 레벨 가져오기
            widevineVal = wvDrm.getPropertyString("securityLevel");
            // 자원 해제
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                wvDrm.close();
            }else{
                wvDrm.release();
            }
        } catch (Throwable e) {
            // do nothing..
        }
        if(property.equals("widevine")){
            return szDeviceUniqueId;
        }else{
            return widevineVal;
        }
    }


    @Override
    public void attachBaseContext(Context base) {
        // MultiDex.install must run here, before secondary-dex classes load, and takes effect only
        // when this class is the app's Application.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Shared by every StartGetTask: written on the worker thread and read in onPostExecute on the
     * main thread.
     */
    public static String rewardKey = "";
    public static int userPoint = 0;

    /**
     * Shared by every StartUseTask: reset in its constructor, filled in doInBackground and read
     * back in onPostExecute.
     */
    public static String userKey = "";
    public static String itemId = "";
    public static int purchasePoint = 0;
    public static int purchaseCount = 0;
    public static int totalPoint = 0;

}
