package app.core.util;

/**
 * A build that ran out of memory; the message says so to the user.
 */
public class BuildOutOfMemoryException extends Exception {
	public BuildOutOfMemoryException(String message) {
		super(message);
	}
}
