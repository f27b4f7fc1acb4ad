package jp.co.cyberagent.camp.util.exception;

/**
 * リファラパース時に発生する例外です.
 */
public class IntentReferrerParseException extends Exception {

    /**
     * UID.
     */
    private static final long serialVersionUID = 1L;
}
