/*
 * Holds the SDK's shared constants: request parameter keys, log tags and message prefixes, server
 * URLs, date formatting settings, conversion-period limits and the names of the private files the
 * SDK stores values in. Values are fixed at class load, including the user agent assembled from
 * the device's Build fields and CV_URL, read once from the camp.cv.url system property with a
 * built-in default, so changing that property afterwards has no effect. The parser and the JSON
 * converter share these key strings, so renaming a key changes both the referrer map and the JSON
 * they exchange.
 */
package jp.co.cyberagent.camp.util;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 本SDKで利用する定数・変数をまとめたクラスです.
 */
public final class TrackingConst {

    /**
     * パラメタ値: ネイティブアプリ
     */
    public static final String KEY_PRC = "prc";

    /**
     * パラメタ値: APIバージョン
     */
    public static final String KEY_VER = "ver";

    /**
     * パラメタ値: トラッキングID
     */
    public static final String KEY_I4C = "i4c";

    /**
     * パラメタ値: ネイティブアプリID
     */
    public static final String KEY_I4U = "i4u";

    /**
     * パラメタ値: リファラ
     */
    public static final String KEY_SBR = "sbr";

    /**
     * パラメタ値: 呼び出しメソッド
     */
    public static final String KEY_METHOD = "method";

    /**
     * パラメタ値: アプリダウンロード日
     */
    public static final String KEY_APP_DL_DATE = "CAMP_APP_DL_DATE";

    /**
     * パラメタ値: リファラ文字列全体
     */
    public static final String KEY_RF = "rf";

    /**
     * RF以外の情報が詰め込まれるリファラヘッダの項目名
     */
    public static final String CAMP_REFERRER_HEADER = "camp";

    /**
     * パラメタ値:CV判定情報
     */
    public static final String KEY_CV = "cv";

    /**
     * パラメタ値事前定義
     */
    public static final String KEY_EX1 = "ex1";
    /**
     * パラメタ値事前定義
     */
    public static final String KEY_EX2 = "ex2";
    /**
     * パラメタ値事前定義
     */
    public static final String KEY_EX3 = "ex3";
    /**
     * パラメタ値事前定義
     */
    public static final String KEY_EX4 = "ex4";
    /**
     * パラメタ値事前定義
     */
    public static final String KEY_EX5 = "ex5";
    /**
     * パラメタ値事前定義
     */
    public static final String KEY_EX6 = "ex6";
    /**
     * パラメタ値事前定義
     */
    public static final String KEY_EX7 = "ex7";
    /**
     * パラメタ値事前定義
     */
    public static final String KEY_EX8 = "ex8";
    /**
     * パラメタ値事前定義
     */
    public static final String KEY_EX9 = "ex9";
    /**
     * パラメタ値事前定義
     */
    public static final String KEY_EX10 = "ex10";

    /**
     * ロガー識別用のタグです.
     */
    public static final String SDK_TAG = "CAMP_SDK";

    /**
     * SDKのバージョン
     */
    public static final String SDK_VER = "1.0";

    /**
     * ログメッセージ種別
     */
    public static final String MESSAGE_TYPE_DEBUG = "[CAMP:DEBUG]";
    /**
     * ログメッセージ種別
     */
    public static final String MESSAGE_TYPE_INFO = "[CAMP:INFO]";
    /**
     * ログメッセージ種別
     */
    public static final String MESSAGE_TYPE_WARN = "[CAMP:WARN]";
    /**
     * ログメッセージ種別
     */
    public static final String MESSAGE_TYPE_ERROR = "[CAMP:ERROR]";

    /**
     * HTTP通信で使用するユーザーエージェント
     */
    public static final String SDK_USER_AGENT = "CAMP_SDK Version/" + SDK_VER + "  (Android "
            + Build.VERSION.RELEASE + "; SDK/" + Build.VERSION.SDK + "; "
            + Build.PRODUCT + " " + Build.MODEL + ")";

    /**
     * サーバのベースURL
     */
    private static final String PG_URL = "http://sp.tracker.example";

    /**
     * アプリ起動時とトラッキングIDの一意性検査APIリクエストURL
     */
    public static final String ALIVE_CHECK_URL = "http://sp.tracker.example/alive.check";

    /**
     * URLチェックのタイムアウト時間(ミリ秒)
     */
    public static final int URL_CHECK_TIMEOUT = 3000;

    /**
     * CVページサーバURL
     */
    public static final String CV_URL = System.getProperty("camp.cv.url", "http://sp.tracker.example/s/");

    /**
     * パラメータとして使用する日付のPATTERN
     */
    public static final String CAMP_DATE_FORMAT_PATTERN = "yyyyMMdd";

    /**
     * パラメータとして使用する日付のLOCALE
     */
    public static final Locale CAMP_DATE_LOCALE = Locale.JAPAN;

    /**
     * パラメータとして使用する日付のTimeZone
     */
    public static final TimeZone CAMP_DATE_TIMEZONE = TimeZone.getTimeZone("Asia/Tokyo");

    /**
     * デフォルトのCVPERIOD日数
     */
    public static final int DEFAULT_CV_PERIOD_DAY = 90;

    /**
     * カスタムCVPERIOD日数のMAX
     */
    public static final int CUSTOM_CV_PERIOD_MAX_DAY = 180;

    /**
     * アプリCVIDのMAXID値
     */
    public static final int MAX_CV_ID = 999;

    /**
     * ファイル保存系でリソースの場所を参照する場合のキー.
     */
    public static final String KEY_LAUNCH_FLAG = "KEY_BROWSER_LAUNCH_FLAG";

    /**
     * ファイル保存系でリソースの場所を参照する場合のキー.
     */
    public static final String KEY_CV_PARAM = "KEY_CV_PARAMETER";

    /**
     * ファイル保存系でリソースの場所を参照する場合のキー.
     */
    public static final String KEY_URL = "KEY_CVPAGE_URL";

    /**
     * ファイル保存系でリソースの場所を参照する場合のキー.
     */
    public static final String KEY_CV_PERIOD = "KEY_CV_PERIOD";

    /**
     * ファイル保存系で使用するファイル名.
     */
    public static final String URL_CONFIG_FILE = "camp_url.config";

    /**
     * ファイル保存系で使用するファイル名.
     */
    public static final String LAUNCH_CONFIG_FILE = "camp_launch.config";

    /**
     * ファイル保存系で使用するファイル名.
     */
    public static final String CV_PARAM_CONFIG_FILE = "camp_cv_param.config";

    /**
     * ファイル保存系で使用するファイル名.
     */
    public static final String CV_PERIOD_CONFIG_FILE = "camp_cv_period.config";

    /**
     * 遷移先: CVページ.
     */
    public static final int DEST_CV_PAGE = 0;

    /**
     * 遷移先: CAMPページサーバ.
     */
    public static final int DEST_CAMP_PAGE_SERVER = 1;

    /**
     * キーとファイル名の対応マップ
     */
    public static final Map<String, String> FILE_MAP = new HashMap<String, String>();

    static {
        // FILE_MAP is filled once here during class initialisation and is the only route from a
        // storage key to a file name: FileValueManager looks up every key it reads, writes or
        // probes in this map, so a new storage key needs an entry added here before it can be
        // used, and two keys pointing at the same file name would overwrite each other's value.
        FILE_MAP.put(KEY_LAUNCH_FLAG, LAUNCH_CONFIG_FILE);
        FILE_MAP.put(KEY_CV_PARAM, CV_PARAM_CONFIG_FILE);
        // Each key gets its own file, so saving under KEY_URL rewrites only camp_url.config and
        // leaves the launch, parameter and period files untouched.
        FILE_MAP.put(KEY_URL, URL_CONFIG_FILE);
        // Values read back through these keys are single lines, since FileValueManager returns
        // only the first line of each file.
        FILE_MAP.put(KEY_CV_PERIOD, CV_PERIOD_CONFIG_FILE);
    }

    /**
     * constructor
     */
    private TrackingConst() {
    }
}
