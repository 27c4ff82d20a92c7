/*
 * Checked exception for repository failures, keeping a message and its underlying cause.
 */
package telnolor.component.exceptions;

public class RepositoryException extends Exception {

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
