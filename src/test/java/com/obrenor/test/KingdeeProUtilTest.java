/*
 * Converts a hex string to the Base64 of its bytes with parser and back to upper-case hex with
 * turnParser, so lower-case hex input comes back in upper case after a round trip.
 */
package com.obrenor.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KingdeeProUtilTest {

	@Test
	public void hexAndBase64RoundTrip() {
		String hex = "E4B88AE6B5B7E699A8303330";
		String base64 = KingdeeProUtil.parser(hex);
		assertEquals("5LiK5rW35pmoMDMw", base64);
		assertEquals(hex, KingdeeProUtil.turnParser(base64));
		assertEquals(hex, KingdeeProUtil.turnParser(KingdeeProUtil.parser(hex.toLowerCase())));
	}
}
