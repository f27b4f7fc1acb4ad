/*
 * Wraps the underlying exception as its cause; HttpManager.accessURL uses it for each IOException,
 * so callers recover details through getCause().
 */
package jp.co.cyberagent.camp.util.http.exception;

/**
 * HTTP通信の失敗をラップしたクラスです.
 */
public class UnKnownHttpComunicateException extends Exception {

    /**
     * UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 指定の例外をラップした例外をもつ例外インスタンスを生成します.
     * @param e ラップする例外
     */
    public UnKnownHttpComunicateException(final Exception e) {
        super(e);
    }
}
