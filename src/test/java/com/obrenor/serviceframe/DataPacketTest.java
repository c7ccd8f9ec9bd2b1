/*
 * Round-trips DataPacket through serialize and getInstance for versions 1 to 3, reading with the
 * second argument true only for version 2, and checks version, status and the name-value pairs.
 * Duplicate names are kept, getValue returns the one added first, and an empty value reads back as
 * null, like a missing name. Further tests read back a 40000-byte value in version 1 and expect
 * IOException for version 4, both when reading and when writing.
 */
package com.obrenor.serviceframe;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class DataPacketTest {

	private static DataPacket roundTrip(int version) throws IOException {
		DataPacket dp = new DataPacket(version);
		dp.setStatus(0x1234);
		dp.getNVRepository().add(new NameValuePair("name", "first".getBytes()));
		dp.getNVRepository().add(new NameValuePair("empty", new byte[0]));
		dp.getNVRepository().add(new NameValuePair("name", "second".getBytes()));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		dp.serialize(os);
		// getLength must predict exactly the number of bytes that serialize writes.
		assertEquals(dp.getLength(), os.size());
		return DataPacket.getInstance(new ByteArrayInputStream(os.toByteArray()), version == 2);
	}

	@Test
	public void serializesAndReadsBackInEachVersion() throws IOException {
		for (int version = 1; version <= 3; version++) {
			DataPacket read = roundTrip(version);
			assertEquals(version, read.getVersion());
			assertEquals(0x1234, read.getStatus());
			assertEquals(3, read.getNVRepository().size());
			assertEquals("first", DataPacket.getValue("name", read));
			assertNull(DataPacket.getValue("empty", read));
			assertNull(DataPacket.getValue("missing", read));
		}
	}

	@Test
	public void readsBackVersion1ValueOf40000Bytes() throws IOException {
		// 40000 is above 32767, the largest signed 16-bit value, but below 65535. The last byte is
		// set to 7, so a value cut short or padded with zeros fails the comparison.
		byte[] value = new byte[40000];
		value[39999] = 7;
		DataPacket dp = new DataPacket(1);
		dp.getNVRepository().add(new NameValuePair("big", value));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		dp.serialize(os);
		DataPacket read = DataPacket.getInstance(new ByteArrayInputStream(os.toByteArray()), false);
		assertArrayEquals(value, read.getNVRepository().find("big").elementAt(0).getValue());
	}

	@Test
	public void refusesUnsupportedVersion() throws IOException {
		byte[] v4 = { (byte) 0x80, 0, 0, 5, 4, 0, 0, 0, 0 };
		try {
			DataPacket.getInstance(new ByteArrayInputStream(v4), false);
			fail();
		} catch (IOException expected) {
		}
		try {
			// Constructing version 4 succeeds; only serialize is expected to throw.
			new DataPacket(4).serialize(new ByteArrayOutputStream());
			fail();
		} catch (IOException expected) {
		}
	}
}
