package com.velronex.management.manas.indexer.parser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class MD5Hash {

	/**
	 * Standard Base64 of the MD5 digest of the UTF-8 bytes of str.
	 */
	public static String getMD5_Base64(String str) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return Base64.getEncoder().encodeToString(md5.digest(str.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
