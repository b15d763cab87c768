/*
 * Posts one install result to a remote form endpoint. run() sends the stored code and media value
 * together with the device advertising ID, then opens the reply and discards it.
 * FlexTools.cpi_action creates one of these for each installed package and runs it on its own
 * thread, because the request blocks.
 */
package net.torleza.sdk;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class CpiResultSender implements Runnable {
    public final String flexCode;
    public final Context context;
    public final String media;

    public CpiResultSender(Context mContext, String flexCode, String media) {
        this.context = mContext;
        this.flexCode = flexCode;
        this.media = media;
    }

    @Override
    public void run() {
        String network = FlexTools.checkInternet(context);
        // Any state other than "no" sends the request; when offline the result is dropped, not
        // retried.
        if (!network.equals("no")) {
            HttpURLConnection conn;
            String str_url = "https://api.torleza.net/v1/return_result.php";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                str_url = "http://api.torleza.net/v1/return_result.php";
            }
            try {
                URL url = new URL(str_url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // Values are appended without URL encoding, so they must hold no '&', '=' or '%'.
                try (OutputStream outputStream = conn.getOutputStream()) {
                    StringBuilder postData;
                    postData = new StringBuilder();
                    postData.append("flexcode=").append(flexCode);
                    postData.append("&media=").append(media);
                    postData.append("&adid=").append(FlexTools.getAdid(context));
                    outputStream.write(postData.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Requesting the response stream completes the exchange; an IOException anywhere
                // ends run() silently.
                conn.getInputStream().close();
            } catch (IOException e) {
            }
        }
    }
}
