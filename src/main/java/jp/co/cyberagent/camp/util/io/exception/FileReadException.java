/*
 * Checked exception built only through the default constructor, leaving its message and cause
 * null.
 */
package jp.co.cyberagent.camp.util.io.exception;

public class FileReadException extends Exception {

	private static final long serialVersionUID = 1L;

}
