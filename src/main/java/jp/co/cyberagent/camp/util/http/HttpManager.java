/*
 * Performs simple HTTP or HTTPS requests that send the SDK user agent: accessURL issues a GET and
 * reports failure through exceptions, while isAccessibleUrl issues a HEAD with a connect timeout
 * and reports reachability as a boolean without throwing. Both open a fresh connection per call,
 * disconnect it in finally, and install the default SSL socket factory as the process-wide default
 * when the target is HTTPS.
 */
package jp.co.cyberagent.camp.util.http;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jp.co.cyberagent.camp.util.TrackingConst;
import jp.co.cyberagent.camp.util.http.exception.InValidResponseCodeException;
import jp.co.cyberagent.camp.util.http.exception.UnKnownHttpComunicateException;

/**
 * HTTP/HTTPS通信を管理するクラスです.
 */
public final class HttpManager {

    /**
     * 本クラスのID.ログに使用します.
     */
    private static final String CLASS_ID = "HttpManager";

    /**
     * ユーティリティクラスとするためnewさせないようにする.
     */
    private HttpManager() {
    }

    /**
     * 指定のURLへアクセスし、200以外が返された場合Exceptionを投げます.
     * @param targetUrl アクセス先のURL
     * @throws InValidResponseCodeException アクセスしたけどレスポンスが期待しないものの場合
     * @throws UnKnownHttpComunicateException その他の理由で失敗した場合
     */
    public static void accessURL(final String targetUrl) throws InValidResponseCodeException,
            UnKnownHttpComunicateException {

        String methodName = "accessURL";
        HttpURLConnection conn = null;
        try {
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("USER-AGENT", TrackingConst.SDK_USER_AGENT);
            conn.setRequestMethod("GET");
            // This sets a static default, so it affects every HttpsURLConnection created
            // afterwards in the process, not only this one.
            if (conn instanceof HttpsURLConnection) {
                Log.i(TrackingConst.SDK_TAG, TrackingConst.MESSAGE_TYPE_INFO + CLASS_ID + ":" + methodName + "; "
                        + "Use SSL Socket");
                SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
                f.createSocket();
                HttpsURLConnection.setDefaultSSLSocketFactory(f);
            }
            // getContent sends the request and reads the body; if reading fails, for example on an
            // error status, an IOException arrives before the status check below.
            conn.getContent();
            int responseCode = conn.getResponseCode();
            if (200 != responseCode) {
                // For example, a 500 reply becomes InValidResponseCodeException("HTTP CODE:500");
                // it is not an IOException, so it skips the catch but still passes through
                // finally.
                throw new InValidResponseCodeException(responseCode);
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL string also ends up here,
            // wrapped as the cause.
            throw new UnKnownHttpComunicateException(e);
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    /**
     * 指定のURLにアクセス可能がどうかのチェックを行います.
     * @param targetUrl アクセス先のURL
     * @return アクセス結果
     */
    public static boolean isAccessibleUrl(final String targetUrl) {

        HttpURLConnection conn = null;
        try {
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("USER-AGENT", TrackingConst.SDK_USER_AGENT);
            conn.setRequestMethod("HEAD");
            // Only the connect phase is bounded by URL_CHECK_TIMEOUT (3000 ms); no read timeout is
            // set.
            conn.setConnectTimeout(TrackingConst.URL_CHECK_TIMEOUT);
            if (conn instanceof HttpsURLConnection) {
                SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
                f.createSocket();
                HttpsURLConnection.setDefaultSSLSocketFactory(f);
            }
            conn.getContent();
            int responseCode = conn.getResponseCode();
            // 成功またはリダイレクトの場合はアクセス可能とみなす
            if (responseCode == 200 || responseCode == 301 || responseCode == 302) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            // Catching Exception means any failure, including a runtime one, yields false, so
            // callers never see an exception from this method.
            return false;
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }
}
