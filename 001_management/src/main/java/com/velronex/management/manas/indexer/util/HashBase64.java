/*
 * Hashes a string into a short fixed-length key: its UTF-16LE bytes are digested once with MD2 and
 * no salt, then Base64-encoded and cut to 22 characters.
 */
package com.velronex.management.manas.indexer.util;

import java.nio.charset.Charset;

import net.iharder.Base64;
import org.jasypt.digest.StandardByteDigester;
import org.jasypt.digest.config.SimpleDigesterConfig;

public class HashBase64 {
	final private static Charset UTF_16LE = Charset.forName( "UTF-16LE" );
	private static StandardByteDigester digester = new  StandardByteDigester ( ) ;
	
	static 
	{
		// set up
		SimpleDigesterConfig config = new SimpleDigesterConfig();
		config.setIterations(1);
		config.setAlgorithm("MD2");
		config.setSaltSizeBytes(0);
		digester.setConfig(config);
	}
	
	 

	/**
	 * MD2 yields 16 bytes, which encode to 24 characters ending in "==". The first 22 carry all
	 * 128 bits and drop only the padding.
	 */
	public static String toDigestedBase64String(String str) {
		byte [] bytes = digester.digest(str.getBytes(UTF_16LE));
		return Base64.encodeBytes(bytes).substring(0, 22);

	}
}
