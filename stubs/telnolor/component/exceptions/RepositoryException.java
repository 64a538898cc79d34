// Stand-in for the Telnolor server's class.
package telnolor.component.exceptions;

public class RepositoryException extends Exception {

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
