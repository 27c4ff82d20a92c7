/*
 * Checked exception for input that fails JID preparation or checks.
 */
package telnolor.util.stringprep;

public class TelnolorStringprepException extends Exception {

	public TelnolorStringprepException(String message, Throwable cause) {
		super(message, cause);
	}
}
