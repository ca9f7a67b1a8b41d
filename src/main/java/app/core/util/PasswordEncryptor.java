package app.core.util;

import com.lanvalio.sketch.lib.utils.FileUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;

/** The keystore password as it travels to the app server and back: in the app's one data cipher (FileUtil). */
public class PasswordEncryptor {
	public String encrypt(String password) throws GeneralSecurityException, IOException {
		return new FileUtil().encode(password);
	}

	public String decrypt(String encrypted) throws GeneralSecurityException, IOException {
		return new FileUtil().bytesToText(encrypted.getBytes("UTF-8"));
	}
}
