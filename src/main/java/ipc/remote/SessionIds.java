package ipc.remote;

import android.util.Base64;

import java.security.SecureRandom;

// Random session ids for the credentials options.
final class SessionIds {
	private static final SecureRandom random = new SecureRandom();

	// 16 random bytes as URL-safe Base64 without padding or line breaks.
	static String generate() {
		final byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
