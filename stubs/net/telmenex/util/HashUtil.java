// Stand-in for the platform.
package net.telmenex.util;

import java.security.SecureRandom;

public final class HashUtil {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** A new random password of 12 letters and digits, with a lower-case letter, an upper-case letter and a digit. */
	public static String createRandomPassword() {
		String password = RANDOM.ints('0', 'z' + 1).filter(Character::isLetterOrDigit).limit(12)
				.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
		return password.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).*") ? password : createRandomPassword();
	}
}
