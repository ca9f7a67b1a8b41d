/*
 * Builds a random 16-character password. Each character is drawn on its own with SecureRandom from
 * a fixed 57-character alphabet that has no I, O, l, 0 or 1.
 */
package app.core.util;

import java.security.SecureRandom;

/** Makes the password of a new release keystore. */
public class KeyGenerator {
	private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

	public static String generatePassword() {
		SecureRandom random = new SecureRandom();
		StringBuilder password = new StringBuilder();
		// nextInt(57) gives an index from 0 to 56, so each alphabet character is equally likely at
		// each position.
		for (int i = 0; i < 16; i++) password.append(CHARS.charAt(random.nextInt(CHARS.length())));
		return password.toString();
	}
}
