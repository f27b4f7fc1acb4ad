/*
 * Final checked exception with only the default constructor, so it carries no message or cause.
 */
package jp.co.cyberagent.camp.util.io.exception;

public final class FileFoundException extends Exception {

	private static final long serialVersionUID = 1L;

}
