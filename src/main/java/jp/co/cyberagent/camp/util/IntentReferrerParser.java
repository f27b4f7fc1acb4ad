/*
 * Checks that a referrer is four non-empty underscore-separated parts and maps it to the tracking
 * keys, or throws IntentReferrerParseException.
 */
package jp.co.cyberagent.camp.util;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.camp.util.exception.IntentReferrerParseException;

/**
 * Intentに載せられたReferrer情報から、トラッキングIDなどを抜き出すクラスです
 */
public final class IntentReferrerParser {

    // ユーティリティクラスなのでnewさせないようにする
    private IntentReferrerParser() {
    }

    /**
     * referrer文字列からCAMP SDKにて必要となるパラメーターを取得します.
     * @param referrer 解析対象の文字列
     * @return 解析結果Map
     * @throws IntentReferrerParseException 解析に失敗した場合
     */
    public static final Map<String, String> parse(final String referrer) throws IntentReferrerParseException {
        String[] splitedRef = referrer.split("_");
        // split drops trailing empties, so "a_b_c_" gives three parts and fails here; a leading
        // "_" gives an empty part that fails the loop below.
        if (4 != splitedRef.length) {
            throw new IntentReferrerParseException();
        }
        for (String value : splitedRef) {
            if (value == null || value.length() == 0) {
                throw new IntentReferrerParseException();
            }
        }
        Map<String, String> map = new HashMap<String, String>();
        // For "x_AB_CD_EF": rf holds the whole string, i4c AB, sbr CD, i4u EF; the first part
        // survives only inside rf.
        map.put(TrackingConst.KEY_RF, referrer);
        map.put(TrackingConst.KEY_I4C, splitedRef[1]);
        map.put(TrackingConst.KEY_SBR, splitedRef[2]);
        map.put(TrackingConst.KEY_I4U, splitedRef[3]);
        return map;
    }

}
