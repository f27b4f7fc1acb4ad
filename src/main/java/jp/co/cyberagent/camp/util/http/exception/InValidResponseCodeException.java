/*
 * Carries an unexpected HTTP status in its message, so a 404 reply reads "HTTP CODE:404";
 * HttpManager.accessURL throws it for any non-200 code.
 */
package jp.co.cyberagent.camp.util.http.exception;

/**
 * HTTP通信時に想定外のレスポンスコードが返された場合に利用する例外クラスです.
 */
public class InValidResponseCodeException extends Exception {

    /**
     * UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 指定のコードを含む例外を生成します.
     * @param responseCode コード値
     */
    public InValidResponseCodeException(final int responseCode) {
        super("HTTP CODE:" + responseCode);
    }
}
