package jp.co.cyberagent.camp.entity;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.cyberagent.camp.tracking.CampCvOptionKey;
import jp.co.cyberagent.camp.util.TrackingConst;
import jp.co.cyberagent.camp.util.io.exception.CvURLEncodingException;

/**
 * Holds the values for one conversion notification and builds its URL. The constructor and setters
 * store references as passed, so later changes to the options map show up in generateCvUrl.
 */
public final class Conversion {

	/** このクラスの識別コード　：　デバッグログや例外発生時に設定 **/
	private static final String CLASS_ID = "Conversion";

	/** CVのカテゴリーID */
	private int cvid;

	/** 広告配信に使用された i4c の値 */
	private String i4c;

	/** 広告配信に使用された sbr の値 */
	private String sbr;

	/** 広告配信に使用された i4u の値 */
	private String i4u;

	/** 広告配信に使用された rf の値 */
	private String rf;

	/** CAMPのアプリSDKが取得したバージョン */
	private String ver;

	/** ComunicateCV use Method Name */
	private String method;

	/** CV時に渡された任意のオプションキーと値のセット */
	private Map<String,String> options;

	/**
	 * コンストラクタ
	 * すべてのMembar変数の初期化を行う。<br>
	 * <br>
	 * @param 各Membar変数の同範囲内の値
	 */
	public Conversion(int cvid, String i4c, String sbr,String i4u, String rf, String ver, String method, Map<String, String> options) {
		this.cvid = cvid;
		this.i4c = i4c;
		this.sbr = sbr;
		this.i4u = i4u;
		this.rf = rf;
		this.ver = ver;
		this.method = method;
		this.options = options;
	}

	/**
	 * ＜getアクセッサ＞<br>
	 * CVのカテゴリーIDを取得する。<br>
	 * <br>
	 * @return int
	 */
	public int getCvid() {
		return this.cvid;
	}

	/**
	 * ＜setアクセッサ＞<br>
	 * CVのカテゴリーIDを設定する。<br>
	 * <br>
	 * @param int
	 */
	public void setCvid(int cvid) {
		this.cvid = cvid;
	}

	/**
	 * ＜getアクセッサ＞<br>
	 * 広告配信に使用された i4c の値を取得する。<br>
	 * <br>
	 * @return String
	 */
	public String getI4c() {
		return this.i4c;
	}

	/**
	 * ＜setアクセッサ＞<br>
	 * 広告配信に使用された i4c の値を設定する。<br>
	 * <br>
	 * @param String
	 */
	public void setI4c(String i4c) {
		this.i4c = i4c;
	}

	/**
	 * ＜getアクセッサ＞<br>
	 * 広告配信に使用された i4u の値を取得する。<br>
	 * <br>
	 * @return String
	 */
	public String getI4u() {
		return this.i4u;
	}

	/**
	 * ＜setアクセッサ＞<br>
	 * 広告配信に使用された i4u の値を設定する。<br>
	 * <br>
	 * @param String
	 */
	public void setI4u(String i4u) {
		this.i4u = i4u;
	}

	/**
	 * ＜getアクセッサ＞<br>
	 * comunicateCV Method NAme<br>
	 * <br>
	 * @return String
	 */
	public String getMethod() {
		return this.method;
	}

	/**
	 * ＜setアクセッサ＞<br>
	 * comunicateCV Method NAme<br>
	 * <br>
	 * @param String
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * ＜getアクセッサ＞<br>
	 * CV時に渡された任意のオプションキーと値のセット<br>
	 * <br>
	 * @return Map<String,String>
	 */
	public Map<String, String> getOptions() {
		return this.options;
	}

	/**
	 * ＜setアクセッサ＞<br>
	 * CV時に渡された任意のオプションキーと値のセット<br>
	 * <br>
	 * @param Map<String,String>
	 */
	public void setOptions(Map<String, String> options) {
		this.options = options;
	}

	/**
	 * ＜getアクセッサ＞<br>
	 * 広告配信に使用された rf の値<br>
	 * <br>
	 * @return String
	 */
	public String getRf() {
		return this.rf;
	}

	/**
	 * ＜setアクセッサ＞<br>
	 * 広告配信に使用された rf の値<br>
	 * <br>
	 * @param String
	 */
	public void setRf(String rf) {
		this.rf = rf;
	}

	/**
	 * ＜getアクセッサ＞<br>
	 * 広告配信に使用された sbr の値を取得する。<br>
	 * <br>
	 * @return String
	 */
	public String getSbr() {
		return this.sbr;
	}

	/**
	 * ＜setアクセッサ＞<br>
	 * 広告配信に使用された sbr の値を設定する。<br>
	 * <br>
	 * @param String
	 */
	public void setSbr(String sbr) {
		this.sbr = sbr;
	}
	/**
	 * ＜getアクセッサ＞<br>
	 * CAMPのアプリSDKが取得したバージョン<br>
	 * <br>
	 * @return String
	 */
	public String getVer() {
		return this.ver;
	}

	/**
	 * ＜setアクセッサ＞<br>
	 * CAMPのアプリSDKが取得したバージョン<br>
	 * <br>
	 * @param String
	 */
	public void setVer(String ver) {
		this.ver = ver;
	}

	/**
	 * Builds CV_URL + i4c + "/?cv=" followed by sbr, i4u, rf, the accepted options, ver and
	 * method. Example: cvid 5 with options {prc=100} gives
	 * "...?cv=5&sbr=..&i4u=..&rf=..&prc=100&ver=..&method=..". i4c is inserted without URL
	 * encoding.
	 */
	public String generateCvUrl() throws CvURLEncodingException {
		//ユーザー定義オプションの設定
		boolean hasOptions = options != null && options.isEmpty() == false;
		// This local shadows the options field. It stays empty when there are no options, so
		// nothing is added between rf and ver.
		String options = new String();
		if (hasOptions) {
			StringBuffer queryStrOptions = new StringBuffer("");
			for (Map.Entry<String, String> entry : this.options.entrySet()) {
				String key = entry.getKey();
				// Only prc and ex1 to ex10 are sent, compared case-sensitively. Any other key is
				// logged and dropped. Options appear in the map's iteration order.
				if (key.equals(CampCvOptionKey.PRC) || key.equals(CampCvOptionKey.EX1) || key.equals(CampCvOptionKey.EX2) || key.equals(CampCvOptionKey.EX3) ||
						key.equals(CampCvOptionKey.EX4) || key.equals(CampCvOptionKey.EX5) || key.equals(CampCvOptionKey.EX6) || key.equals(CampCvOptionKey.EX7) ||
						key.equals(CampCvOptionKey.EX8) || key.equals(CampCvOptionKey.EX9) || key.equals(CampCvOptionKey.EX10)) {
					try {
						// A null option value makes URLEncoder.encode throw NullPointerException.
						// It is not caught here.
						queryStrOptions.append("&" + key + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						queryStrOptions.append("&" + key + "=");
					}
				} else {
					Log.w("CAMP_SDK", "[CAMP:WARN]"+CLASS_ID+":generateCvUrl; In Valid CV Option Key:key("+key+"):Ignore");
				}
			}
			options = queryStrOptions.toString();
		}
		// An encoding failure for rf, ver or method leaves that value empty. A failure for sbr or
		// i4u throws CvURLEncodingException instead.
		String rf = "";
		try {
			rf = URLEncoder.encode(this.rf, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			rf = "";
		}
		String ver = "";
		try {
			ver = URLEncoder.encode(this.ver, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			ver = "";
		}
		String method = "";
		try {
			method = URLEncoder.encode(this.method, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			method = "";
		}
		String cvUrl = "";
		try {
			cvUrl = TrackingConst.CV_URL + i4c + "/?cv=" + this.cvid +
					"&sbr=" + URLEncoder.encode(this.sbr, "UTF-8") +
					"&i4u=" + URLEncoder.encode(this.i4u, "UTF-8") +
					"&rf=" + rf +
					options +
					"&ver=" + ver +
					"&method=" + method;
		} catch (UnsupportedEncodingException e) {
			throw new CvURLEncodingException(e);
		}
		return cvUrl;
	}
}
