/*
 * Reads the installed app's own version and posts forms to one fixed update URL. post_to_server
 * URL-encodes the pairs into a single form body and POSTs it with 10 s connect and read timeouts.
 * It then returns the whole reply, decoded as UTF-8. The version getters look up this package's
 * own PackageInfo, so the -1 and empty fallbacks apply only when the package manager does not know
 * the running package.
 */
package com.vm.shadowsocks.upgrade;

import android.content.Context;
import android.content.pm.PackageManager;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class DownloadProcess {
    private static final String update_service = "http://203.0.113.10/zebravpn/version";

    public static int getVerCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // 以表单形式向升级服务器发送post请求，返回服务器应答
    public static StringBuilder post_to_server(List<NameValuePair> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            // A '&' goes only between pairs, so one pair gives "name=value" and an empty list
            // gives an empty body.
            if (form.length() > 0)
                form.append('&');
            // Each name and value is UTF-8 URL-encoded, so a space becomes '+', and a '&' or '='
            // inside a value becomes %26 or %3D and cannot split the form; a null name or value
            // throws NullPointerException.
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(update_service).openConnection();
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(10 * 1000);
        // Output must be enabled before getOutputStream is called, or that call throws.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body has to be written and closed before getInputStream, which completes the request
        // and reads the status.
        OutputStream os = conn.getOutputStream();
        os.write(form.toString().getBytes("UTF-8"));
        os.close();

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // For an HTTP status of 400 or above getInputStream throws, so a 404 reaches the caller as
        // an exception, not as an empty reply.
        InputStream is = conn.getInputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = is.read(buf)) > 0) {
            result.write(buf, 0, n);
        }
        is.close();
        conn.disconnect();
        // The reply is buffered whole and decoded once, so a UTF-8 character split across two
        // 512-byte reads stays intact.
        return new StringBuilder(result.toString("UTF-8"));
    }
}
