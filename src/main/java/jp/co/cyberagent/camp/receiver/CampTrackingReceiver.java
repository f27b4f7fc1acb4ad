/*
 * Handles a broadcast whose "referrer" extra holds URL-encoded text. It keeps the text only if,
 * once decoded and trimmed, it starts with "camp". It parses the text into a key/value map, adds
 * today's date as CAMP_APP_DL_DATE in yyyyMMdd, and stores the map as JSON under KEY_CV_PARAMETER
 * for later conversion sends. Every failure ends the handler without logging or throwing.
 */
package jp.co.cyberagent.camp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import jp.co.cyberagent.camp.util.IntentReferrerParser;
import jp.co.cyberagent.camp.util.JSONConverter;
import jp.co.cyberagent.camp.util.TrackingConst;
import jp.co.cyberagent.camp.util.exception.IntentReferrerParseException;
import jp.co.cyberagent.camp.util.exception.JSONEncodeException;
import jp.co.cyberagent.camp.util.io.FileValueManager;
import jp.co.cyberagent.camp.util.io.exception.FileFoundException;
import jp.co.cyberagent.camp.util.io.exception.FileWriteException;

/**
 * <ul>
 * <li>[概要]<br>
 * Referrerを受信し、CV通知に使用するパラメータを保存するクラスです。</li>
 * <br>
 * <br>
 * <li>[使用するDBのテーブル]<br>
 *  無し <br></li>
 * </ul>
 */
public class CampTrackingReceiver extends BroadcastReceiver {

	/* (非 Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public final void onReceive(Context context, Intent intent1) {

		// Referrerを取得
		String referrer1 = intent1.getStringExtra("referrer");


		// 未存在終了
		if(referrer1 == null || referrer1.length() == 0){
			return;
		}

		// Referrerのデコード
		String referrerStr = null;
		try {
			referrerStr = URLDecoder.decode(referrer1,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			return;
		}
		referrerStr = referrerStr.trim();

		// campで始まらなければ終了
		if(referrerStr.length() <= 3 || !referrerStr.substring(0,4).equals("camp")){
			return;
		}

		Map<String,String> refParam = null;
		// Referrerのパース
		try {
			refParam = IntentReferrerParser.parse(referrerStr);
		} catch (IntentReferrerParseException e) {
			return;
		}

		// Referrerに含まれないオプション項目を作成
		// ex)アプリ端末DL日
		Date pcDate = new Date();
		// フォーマットを作成
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",TrackingConst.CAMP_DATE_LOCALE);
		sdf.setTimeZone(TrackingConst.CAMP_DATE_TIMEZONE);
		// The stored date is the start of the measurement window that CampCvTracking checks before
		// sending a conversion.
		refParam.put("CAMP_APP_DL_DATE", sdf.format(pcDate));

		String strJSON = null;
		try {
			strJSON = JSONConverter.encode(refParam);
		} catch (JSONEncodeException e) {
			return;
		}

		try {
			// The first stored referrer wins: once the file exists it is never overwritten, so
			// later broadcasts change neither the parameters nor the download date.
			if(!FileValueManager.isFoundApplicationContextFile(context, "KEY_CV_PARAMETER")){
				try {
					FileValueManager.setApplicationContextValue(context, "KEY_CV_PARAMETER", strJSON);
				} catch (FileWriteException e) {
					return;
				}
			}
		} catch (FileFoundException e) {
			return;
		}

		return;
	}
}
