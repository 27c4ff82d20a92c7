/*
 * Checked exception for failed database setup, such as schema loading or connecting.
 */
package telnolor.db;

public class DBInitException extends Exception {

	public DBInitException(String message, Throwable cause) {
		super(message, cause);
	}
}
