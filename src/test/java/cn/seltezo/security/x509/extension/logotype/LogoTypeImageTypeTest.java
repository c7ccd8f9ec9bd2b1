package cn.seltezo.security.x509.extension.logotype;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The logotype image type is INTEGER 0 (grey scale) or 1 (colour). */
public class LogoTypeImageTypeTest {

	@Test
	public void encodesGreyScaleAndColour() {
		// DER INTEGER: tag 2, length 1, then the value 0 or 1.
		assertArrayEquals(new byte[] { 2, 1, 0 }, new LogoTypeImageType(false).getDEREncoded());
		assertArrayEquals(new byte[] { 2, 1, 1 }, new LogoTypeImageType(true).getDEREncoded());
	}
}
