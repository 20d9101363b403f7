package com.brisaria.blackberry.app;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts credentials with AES under the configured key (CRENDENTIAL_ENCRYPKEY), as Base64 text.
 */
public class CrenDentialEncryption {

	public String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Constants.CRENDENTIAL_ENCRYPKEY.getBytes("UTF-8"), "AES"));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
