package jp.co.cyberagent.camp.util.exception;

/**
 * JSONデコード失敗時の例外です.
 */
public class JSONDecodeException extends Exception {

    /**
     * UID.
     */
    private static final long serialVersionUID = 1L;
}
