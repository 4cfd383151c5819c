/*
 * A command-line check that prints the digest key for one id, the result of bit-masking that id's
 * integer value, and hex hash values for several prefixed words.
 */
package com.velronex.management.manas.indexer.util;

import com.velronex.utility.JenkinsHash;

public class Junk {

	public static void main(String args[]) {
		
		String id = "1660944384";
		System.out.println( HashBase64.toDigestedBase64String(id) );
		
		int t0 =  1660944384;
		int t =  1660944384;
		String mask = "40000000";
		Integer m = Integer.parseInt(mask, 16);
		// 1660944384 is 0x63000000, which already has bit 30 set, so OR-ing in 0x40000000 leaves
		// it unchanged. The AND with 0x60000000 then gives 0x60000000, and clearing the low 24
		// bits of t0 leaves 0x63000000 as it is.
		t |= m;

		System.out.println(t);
		System.out.println( Integer.toBinaryString(t));

		t = t & 0x60000000;
		System.out.println(t );
		
	
		t0 |= m;
		
		t0 = t0 & ~(0xffffff);
		
		System.out.println( Integer.toBinaryString(t0));
		
		System.out.println( "manas-:" + Long.toHexString( JenkinsHash.hash("body__manas")));
		System.out.println( "computer+:" + Long.toHexString( JenkinsHash.hash("body__computer")));
		System.out.println( "give-:" + Long.toHexString( JenkinsHash.hash("body__give")));
	
		System.out.println( "pdf-:" + Long.toHexString( JenkinsHash.hash("body__pdf")));
		
		System.out.println( "mac+:" + Long.toHexString( JenkinsHash.hash("body__mac")));
		
		System.out.println("alto-:" + Long.toHexString( JenkinsHash.hash("body__alto")));

		System.out.println("alto-:" + Long.toHexString( JenkinsHash.hash("body__pdf")));
		
	}

	
}
