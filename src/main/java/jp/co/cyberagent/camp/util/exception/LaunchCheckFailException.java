package jp.co.cyberagent.camp.util.exception;

/**
 * 起動チェック失敗時に発生する例外です.
 */
public class LaunchCheckFailException extends Exception {

    /**
     * UID.
     */
    private static final long serialVersionUID = 1L;
}
