/*
 * Sends a conversion in several steps. It reads the JSON parameters that the referrer receiver
 * stored and checks that the current time falls inside a window counted from the stored download
 * date. It builds a URL through Conversion and requests it over HTTP. The window length comes from
 * an assets value limited to 1–180 days, with 90 days as the fallback. launchBrowserForCvTracking
 * separately opens a configured http(s) page once, writing a flag file before starting the view
 * intent. Problems are logged or silently end the call; nothing is thrown to the caller.
 */
package jp.co.cyberagent.camp.tracking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import jp.co.cyberagent.camp.entity.Conversion;
import jp.co.cyberagent.camp.util.JSONConverter;
import jp.co.cyberagent.camp.util.TrackingConst;
import jp.co.cyberagent.camp.util.exception.JSONDecodeException;
import jp.co.cyberagent.camp.util.exception.LaunchCheckFailException;
import jp.co.cyberagent.camp.util.http.HttpManager;
import jp.co.cyberagent.camp.util.http.exception.InValidResponseCodeException;
import jp.co.cyberagent.camp.util.http.exception.UnKnownHttpComunicateException;
import jp.co.cyberagent.camp.util.io.FileValueManager;
import jp.co.cyberagent.camp.util.io.exception.CvURLEncodingException;
import jp.co.cyberagent.camp.util.io.exception.FileFoundException;
import jp.co.cyberagent.camp.util.io.exception.FileReadException;
import jp.co.cyberagent.camp.util.io.exception.FileWriteException;

/**
 * <h1>&lt;効果測定を行うパブリッククラス&gt;</h1>
 * <ul>
 * <li>[概要]<br>
 * CAMP広告から配信されたユーザが、目的を達成した場合に行うコンバージョンの通知を行うクラスです。</li>
 * <br>
 * <li>[使用するDBのテーブル]<br>
 *  無し <br></li>
 * <br>
 * <li>[依存関係]<br>
 * CAMPSDKに含まれる下記CAMPクラスと依存関係がある</br>
 * <ul>
 * <li>[HttpManager]
 * </ul>
 * </ul>
 */
public final class CampCvTracking {

	/** このクラスの識別コード　：　デバッグログや例外発生時に設定 **/
	private static final String CLASS_ID = "CampCvTracking";

	/** ブラウザ起動済みフラグの値 */
	public static final String APP_LAUNCH_FLAG_ON = "1";

	/**
	 * constructor:<br>
	 * privateなので、呼び出さないでください。
	 */
	private CampCvTracking(){}

	/**
	 * Shared body of both public send methods: methodName is passed through as the method query
	 * parameter, and options may be null, in which case Conversion appends no option pairs.
	 */
	private static final void communicateCV(Context context, String methodName, int cvId, Map<String, String> options) {
		// cvId 1-999　値の範囲外なら返却
		if(cvId <= 0 || cvId > 999){
			// Ids outside 1 to 999, such as 0 or 1000, stop here before any file is read.
			Log.e("CAMP_SDK", "[CAMP:ERROR]" + CLASS_ID + ":" + "comunicateCV" + "; " + "CvId　InValid　ERROR");
			return;
		}
		String storedParameterStr = null;
		Map<String, String> SBRParams = null;

		try {
			// With no stored parameter file there is nothing to attribute the conversion to, so
			// the call ends without a log.
			if(!FileValueManager.isFoundApplicationContextFile(context, "KEY_CV_PARAMETER")){
				return;
			}
			storedParameterStr = FileValueManager.getApplicationContextValue(
					context.getApplicationContext(), "KEY_CV_PARAMETER");
			if(storedParameterStr == null){
				Log.e("CAMP_SDK", "[CAMP:ERROR]" + CLASS_ID + ":" + "comunicateCV" + "; " + "CV Parameter Has No Value");
				return;
			}
			// Convert JSONString into JSONObject
			try {
				// The keys read further down are i4c, sbr, i4u, rf and the CAMP_APP_DL_DATE that
				// the receiver added.
				SBRParams = JSONConverter.decode(storedParameterStr);
			} catch (JSONDecodeException e) {
				return;
			}
		} catch (FileFoundException e) {
			return;
		} catch (FileReadException e) {
			return;
		}

		// noPermissionDays holds the configured window length. hasPeriodValue records whether it
		// passed the 1–180 check; when it did not, the 90-day default applies.
		int noPermissionDays = 0;
		int DEFAULT_CV_PEARMISION_DAYS = 90;
		boolean hasPeriodValue = false;
		// assetsからCV計測期間を読み取る
		try {
			// A missing assets entry leaves hasPeriodValue false without any warning, unlike the
			// read errors caught below.
			if(FileValueManager.isFoundAssetsFile(context, "KEY_CV_PERIOD")){
				String strDays = FileValueManager.getAssetsValue(context, "KEY_CV_PERIOD");
				if(strDays != null){
					// Spaces and tabs are stripped first, so " 30\t" parses as 30; a null from
					// excludeInvalidCharacter makes parseInt throw NumberFormatException, which
					// the catch below turns into the default.
					noPermissionDays = Integer.parseInt(excludeInvalidCharacter(strDays));

					// Zero, negative numbers and anything over 180, for example 365, only log a
					// warning and fall back to 90 days.
					if(noPermissionDays > 0 && noPermissionDays <= 180){
						hasPeriodValue = true;
					} else {
						Log.w("CAMP_SDK", "[CAMP:WARN]" + CLASS_ID + ":" + "comunicateCV" + "; " + "CV Period Value InValid　ERROR");
					}
				}
			}
		} catch (FileFoundException e) {
			Log.w("CAMP_SDK", "[CAMP:WARN]" + CLASS_ID + ":" + "comunicateCV" + "; " + "CV Period File is Not Found ERROR:Use Default Value");
			// Use Default Value
		} catch (FileReadException e) {
			Log.w("CAMP_SDK", "[CAMP:WARN]" + CLASS_ID + ":" + "comunicateCV" + "; " + "CV Period File Can't Read ERROR:Use Default Value");
			// Use Default Value
		} catch (NumberFormatException e) {
			Log.w("CAMP_SDK", "[CAMP:WARN]" + CLASS_ID + ":" + "comunicateCV" + "; " + "CV Period Value NumberFormat ERROR:Use Default Value");
			// Use Default Value
		}

		// Exactly one of the two permitCVComunicate calls runs: the configured day count when
		// hasPeriodValue is set, otherwise the 90-day default.
		if( (hasPeriodValue && permitCVComunicate(SBRParams.get("CAMP_APP_DL_DATE"), noPermissionDays)) ||
				(!hasPeriodValue && permitCVComunicate(SBRParams.get("CAMP_APP_DL_DATE"), DEFAULT_CV_PEARMISION_DAYS))){
			// 計測期間内の場合は計測可
			// Conversion NewInstance
			Conversion comunicator = new Conversion(
					cvId, 
					SBRParams.get("i4c"), 
					SBRParams.get("sbr"), 
					SBRParams.get("i4u"), 
					SBRParams.get("rf"),
					"1.0",
					methodName, 
					options);
			String url = null;
			try {
				url = comunicator.generateCvUrl();
			} catch (CvURLEncodingException e1) {
				// CV情報のパラメータをEncodingに失敗
				return;
			}
			if(url == null){
				return;
			}
			// generateCvUrl begins with TrackingConst.CV_URL, so this test passes only when that
			// prefix starts with "http".
			if (!url.substring(0, 4).equals("http")) {
				return;
			}
			// CV URLへアクセス
			try {
				// Response-code and communication errors are swallowed, so callers never learn
				// whether the conversion reached the server.
				HttpManager.accessURL(url);
			} catch (InValidResponseCodeException e) {
			} catch (UnKnownHttpComunicateException e) {
			}
			return;
		} else {
			Log.i("CAMP_SDK", "[CAMP:INFO]" + CLASS_ID + ":" + "comunicateCV" + "; " + "CV Period Permission Denied");
			// 計測期間外の場合は計測不可
			return;
		}
	}

	/**
	 * Reads the chars back as ISO-8859-1 bytes and decodes those bytes as UTF-8, so text holding
	 * one UTF-8 byte per char becomes proper characters. It then removes half-width spaces,
	 * full-width spaces and tabs. Any exception, including one from null input, makes it return
	 * null.
	 */
	private static String excludeInvalidCharacter(String invalidString){
		String validString = null;
		try {
			validString = new String(invalidString.getBytes("ISO-8859-1"), "UTF-8");
			validString = validString.replaceAll(" ", "");// 半角スペース削除
			validString = validString.replaceAll("　", "");// 全角スペース削除
			validString = validString.replaceAll("\t", "");// タブ削除
		} catch (Exception e) {
			validString = null;
		}
		return validString;
	}

	/**
	 * True only when the flag file exists and holds APP_LAUNCH_FLAG_ON; file errors become
	 * LaunchCheckFailException, so the caller aborts instead of launching.
	 */
	private static boolean isLaunched(Context context) throws LaunchCheckFailException{
		try {
			return FileValueManager.isFoundApplicationContextFile(context, "KEY_BROWSER_LAUNCH_FLAG") && 
					CampCvTracking.APP_LAUNCH_FLAG_ON.equals(FileValueManager.getApplicationContextValue(context, "KEY_BROWSER_LAUNCH_FLAG"));
		} catch (FileFoundException e) {
			throw new LaunchCheckFailException();
		} catch (FileReadException e) {
			throw new LaunchCheckFailException();
		}
	}

	/**
	 * 設定ファイルのCVページURLを、未起動の場合に一度だけブラウザで開く。<br>
	 * @param context コンテキスト
	 */
	public static final void launchBrowserForCvTracking(Context context){
		if (context == null) {
			Log.e("CAMP_SDK", "[CAMP:ERROR]" + CLASS_ID + ":" + "launchBrowserForCvTracking" + "; " + "Null Argument ERROR");
			return;
		}
		try {
			// camp_url.configからCVページのURLを取得します。
			if (!FileValueManager.isFoundAssetsFile(context, "KEY_CVPAGE_URL")) {
				Log.e("CAMP_SDK", "[CAMP:ERROR]" + CLASS_ID + ":" + "launchBrowserForCvTracking" + "; " + "File not Found:"+"camp_url.config");
				return;
			}
			String url = FileValueManager.getAssetsValue(context, "KEY_CVPAGE_URL");
			// URLの中のInvalidな文字を削除・置換します。
			url = excludeInvalidCharacter(url);
			if (url == null || url.length() == 0) {
				// ConfigFileに対してのURL文字列が取得できない
				Log.e("CAMP_SDK", "[CAMP:ERROR]" + CLASS_ID + ":" + "launchBrowserForCvTracking" + "; " + "File dose not have URL value:"+"camp_url.config");
				return;
			} else if (!(url.substring(0,5).equals("http:")) && !(url.substring(0,6).equals("https:"))) {
				Log.e("CAMP_SDK", "[CAMP:ERROR]" + CLASS_ID + ":" + "launchBrowserForCvTracking" + "; " + "URI Scheme is not http(s):"+"camp_url.config");
				return;
			}

			URI uri = null;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				Log.e("CAMP_SDK", "[CAMP:ERROR]" + CLASS_ID + ":" + "launchBrowserForCvTracking" + "; " + "URI Syntax Error:"+"camp_url.config");
				// URIの構文が正しくない
				return;
			}
			// The flag is written before startActivity, so the page opens at most once even if the
			// activity then fails to start; when isAccessibleUrl returns false, the flag stays
			// unset and a later call checks again.
			if(isLaunched(context) == false){
				if(HttpManager.isAccessibleUrl(uri.toString())){
					FileValueManager.setApplicationContextValue(context, "KEY_BROWSER_LAUNCH_FLAG", "1");
					// The intent is built from the URI's string form, so the address has already
					// passed java.net.URI syntax parsing.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
					context.startActivity(intent);
				}
			}
		} catch (LaunchCheckFailException e1) {
			return;
		} catch (FileFoundException e1) {
			return;
		} catch (FileReadException e1) {
			return;
		} catch (FileWriteException e1) {
			return;
		}
		return;
	}

	/**
	 * Parses installDate twice so that start and end are separate Date objects, then moves end
	 * forward by the given days through a Calendar with the same zone and locale. Example: a date
	 * D parsed at midnight with 90 days gives an end of D plus 90 days at midnight. The current
	 * time must be strictly after start and strictly before end.
	 */
	private static boolean permitCVComunicate(String installDate,int days){
		// フォーマットの指定
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",TrackingConst.CAMP_DATE_LOCALE);
		sdf.setTimeZone(TrackingConst.CAMP_DATE_TIMEZONE);

		// installDateをDate型に変換
		Date start = null;
		Date end = null;
		try{
			start = sdf.parse(installDate);
			end = sdf.parse(installDate);
		} catch(ParseException e) {
			// A date string that does not match yyyyMMdd denies the conversion.
			return false;
		}

		// setTime移動
		Calendar cal = Calendar.getInstance(TrackingConst.CAMP_DATE_TIMEZONE,TrackingConst.CAMP_DATE_LOCALE);
		cal.setTime(end);
		// date分加算する
		cal.add(Calendar.DATE, days);
		end = cal.getTime();

		// 現在時刻を取得
		Date now = new Date();
		// フォーマットの指定
		sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",TrackingConst.CAMP_DATE_LOCALE);
		sdf.setTimeZone(TrackingConst.CAMP_DATE_TIMEZONE);

		// 起動日から指定日数以内の場合は計測可
		return now.after(start) && now.before(end);
	}

	/**
	 * CVを通知する。<br>
	 * @param context コンテキスト
	 * @param cvId CVのカテゴリーID
	 */
	public static final void sendConversion(Context context, int cvId){
		if (context == null) {
			Log.e("CAMP_SDK", "[CAMP:ERROR]" + CLASS_ID + ":" + "sendConversion" + "; " + "Null Argument ERROR");
			return;
		}
		// Passes no options, so the URL carries only the fixed parameters.
		communicateCV(context, "sendConversion", cvId, null);
	}

	/**
	 * オプション付きでCVを通知する。<br>
	 * @param context コンテキスト
	 * @param cvId CVのカテゴリーID
	 * @param options CVオプションのキーと値
	 */
	public static final void sendConversionWithOptions(Context context, int cvId, Map<String,String> options){
		// Unlike sendConversion, a null map is refused here; an empty map is accepted and adds
		// nothing to the URL.
		if (context == null || options == null) {
			Log.e("CAMP_SDK", "[CAMP:ERROR]" + CLASS_ID + ":" + "sendConversionWithOptions" + "; " + "Null Argument ERROR");
			return;
		}

		communicateCV(context, "sendConversionWithOptions", cvId, options);
	}
}
