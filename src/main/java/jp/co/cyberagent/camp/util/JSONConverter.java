/*
 * Converts between JSON text and string maps using org.json, logging each failure under the SDK
 * tag before turning it into the SDK's checked exceptions. decode pulls out five fixed tracking
 * keys and ignores any others, while encode writes whatever entries the map holds, so a map must
 * contain those five keys to survive a round trip.
 */
package jp.co.cyberagent.camp.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.camp.util.exception.JSONDecodeException;
import jp.co.cyberagent.camp.util.exception.JSONEncodeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON文字列とMapを相互変換するutilクラスです.
 */
public final class JSONConverter {

    /**
     * 自クラスのIDを保持します.
     */
    private static final String CLASS_ID = "JSONConveter";

    // ユーティリティクラスのため、newさせない
    private JSONConverter() {
    }

    /**
     * JSON文字列をデコードしてMapにします.
     * @param encodedString JSON文字列
     * @return デコード後Map
     * @throws JSONDecodeException 失敗時
     */
    public static final Map<String, String> decode(final String encodedString) throws JSONDecodeException {
        Map<String, String> reMap = new HashMap<String, String>();
        String methodName = "decode";

        try {
            // Malformed text, or any of the five keys missing, raises JSONException, which is
            // logged and rethrown as JSONDecodeException, so no partial map is ever returned.
            JSONObject json = new JSONObject(encodedString);
            reMap.put(TrackingConst.KEY_APP_DL_DATE, json.getString(TrackingConst.KEY_APP_DL_DATE));
            reMap.put(TrackingConst.KEY_I4C, json.getString(TrackingConst.KEY_I4C));
            reMap.put(TrackingConst.KEY_SBR, json.getString(TrackingConst.KEY_SBR));
            reMap.put(TrackingConst.KEY_I4U, json.getString(TrackingConst.KEY_I4U));
            reMap.put(TrackingConst.KEY_RF, json.getString(TrackingConst.KEY_RF));
        } catch (JSONException e) {
            Log.e(TrackingConst.SDK_TAG, TrackingConst.MESSAGE_TYPE_ERROR + CLASS_ID + ":" + methodName + "; "
                    + "JSONStringParseERROR");
            throw new JSONDecodeException();
        }
        // Reaching here means all five puts ran, so the returned map holds exactly those five
        // keys.
        return reMap;
    }

    /**
     * マップをJSON文字列にエンコードします.
     * @param decodedMap デコード後Map
     * @return JSON文字列
     * @throws JSONEncodeException 失敗時
     */
    public static final String encode(final Map<String, String> decodedMap) throws JSONEncodeException {

        String methodName = "encode";
        String reStr = null;
        try {
            // Only a NullPointerException from building or printing the JSONObject becomes
            // JSONEncodeException; other runtime exceptions pass through unchanged.
            JSONObject jsonObj = new JSONObject(decodedMap);
            reStr = jsonObj.toString();
        } catch (NullPointerException e) {
            Log.e(TrackingConst.SDK_TAG, TrackingConst.MESSAGE_TYPE_ERROR + CLASS_ID + ":" + methodName + "; "
                    + "MapKeyNotFoundERROR");
            throw new JSONEncodeException();
        }
        return reStr;
    }
}
