/*
 * Checked exception that wraps another exception, passed to the constructor, as its cause.
 */
package jp.co.cyberagent.camp.util.io.exception;

public class CvURLEncodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public CvURLEncodingException(Exception e) { super(e); };
	
}
