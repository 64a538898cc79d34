// Stand-in for the Telnolor server's class.
package telnolor.db;

public class DBInitException extends Exception {

	public DBInitException(String message, Throwable cause) {
		super(message, cause);
	}
}
