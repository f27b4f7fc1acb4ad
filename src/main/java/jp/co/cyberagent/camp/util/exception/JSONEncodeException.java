package jp.co.cyberagent.camp.util.exception;

/**
 * JSONエンコード失敗時の例外です.
 */
public class JSONEncodeException extends Exception {

    /**
     * UID.
     */
    private static final long serialVersionUID = 1L;
}
