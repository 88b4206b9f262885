/*
 * Feeds hand-built and generated sensor bytes into ReadUtils and checks what it decodes: channel
 * values with their low bits, per-channel offsets, heart rate, device types, and an offset package
 * that counts only when its checksum matches. monitor builds one monitor package and decode pushes
 * it byte by byte through ReadSignals. answer captures what a SensorUnit sends back after a
 * command.
 */
package com.garlabex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garlabex.dashboard.Harness;
import com.garlabex.dashboard.WebaContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import standin.SensorUnit;

/** Decoding of the sensor's frames: channel bits, offsets, heart rate, device types, packages. */
@RunWith(RobolectricTestRunner.class)
public class ReadUtilsTest {

	private WebaContext app;
	private ReadUtils read;

	@Before
	public void setUp() throws Exception {
		Harness.freshProcess();
		app = (WebaContext) RuntimeEnvironment.getApplication();
		Handler handler = new Handler(Looper.getMainLooper());
		app.setHandler(handler);
		read = new ReadUtils(app, handler, handler);
	}

	/** A monitor package: start byte with the length, type, command 53, channels, low bits. */
	private static byte[] monitor(int type, int... ch) {
		// Each channel's value above its three low bits goes into bytes 3 to 7, and bit b of
		// channel n goes into bit n of byte 8+b. For example, 517 (binary 1000000101) puts 64 in
		// byte 3 and sets bit 0 in bytes 8 and 10. Channels below 1024 keep every byte under 0x80.
		byte[] p = new byte[11];
		p[0] = (byte) (0x80 | 11);
		p[1] = (byte) type;
		p[2] = 53;
		for (int n = 0; n < 5; n++) {
			p[3 + n] = (byte) (ch[n] >> 3);
			for (int bit = 0; bit < 3; bit++) p[8 + bit] |= ((ch[n] >> bit) & 1) << n;
		}
		return p;
	}

	private int[] decode(byte[] frame) {
		// ReadSignals is given the reader's own command and channel fields, so the returned array
		// belongs to the reader and each call overwrites it.
		for (byte b : frame) read.ReadSignals(b, read.m_nCommunicationCommand, read.m_nCommunicationKanal);
		return read.m_nCommunicationKanal;
	}

	@Test
	public void channelsCarryTheirLowBitsOffsetsAndHeartRate() {
		// With these offsets, channel 2 reads 300 - 20 = 280 and channel 4 reads 1023 - 10 = 1013,
		// while channel 1 keeps its raw 517.
		ReadUtils.m_nOffsetValue[1] = 100;
		ReadUtils.m_nOffsetValue[2] = 20;
		ReadUtils.m_nOffsetValue[3] = 50;
		ReadUtils.m_nOffsetValue[4] = 10;
		int[] k = decode(monitor(4, 517, 300, 40, 1023, 50));
		assertEquals(517, k[1]);
		assertEquals(280, k[2]);
		// A force below its offset reads as the offset.
		assertEquals(50, k[3]);
		assertEquals(1013, k[4]);
		assertEquals(120, k[5]);
		// The power grinder's markers on channels 2 and 4 keep their raw values.
		k = decode(monitor(7, 517, 300, 40, 1023, 50));
		assertEquals(300, k[2]);
		assertEquals(1023, k[4]);
		// A pulse above 240 is no reading.
		assertEquals(0, decode(monitor(4, 0, 0, 0, 0, 20))[5]);
	}

	@Test
	public void anUnknownDeviceTypeIsIgnored() {
		byte[] frame = monitor(99, 500, 500, 500, 500, 50);
		read.ReadData(frame, frame.length);
		assertEquals(0, app.getDeviceType());
		assertTrue(read.setDeviceType);
		frame = monitor(4, 500, 500, 500, 500, 50);
		read.ReadData(frame, frame.length);
		assertEquals(4, app.getDeviceType());
		assertFalse(read.setDeviceType);
	}

	/** What the stand-in sends for 300 ms after a command, its answer among the monitor packages. */
	private static byte[] answer(int deviceType, int... command) throws Exception {
		// A writer into a full pipe blocks until the pipe is read, so the 64 KiB buffer gives the
		// sensor room to write while nothing reads.
		PipedInputStream fromSensor = new PipedInputStream(1 << 16);
		PipedOutputStream commands = new PipedOutputStream();
		SensorUnit sensor = new SensorUnit(deviceType, new PipedInputStream(commands), new PipedOutputStream(fromSensor));
		sensor.start();
		for (int b : command) commands.write(b);
		commands.flush();
		Thread.sleep(300);
		sensor.stop();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		while (fromSensor.available() > 0) bytes.write(fromSensor.read());
		return bytes.toByteArray();
	}

	private static int indexOf(byte[] data, int start, int type, int command) {
		for (int i = 0; i + 2 < data.length; i++) {
			// The start byte is masked to 0-255 because 0x80 | 44 is 172, which is beyond a signed
			// byte. A missing package gives -1, and the caller then fails with an index out of
			// bounds.
			if ((data[i] & 0xFF) == start && data[i + 1] == type && data[i + 2] == command) return i;
		}
		return -1;
	}

	@Test
	public void theOffsetPackageCountsOnlyWithItsChecksum() throws Exception {
		byte[] data = answer(4, 0, 0, 2, 3, 0xFF);
		int at = indexOf(data, 0x80 | 44, 4, 23);
		// Flipping one bit at offset 10 of the package breaks its checksum, so ReadData must
		// ignore the package. Flipping it back restores the bytes for the second pass.
		data[at + 10] ^= 1;
		read.ReadData(data, data.length);
		assertFalse(read.coefsReceived);
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("forceCoeffAb", ""));
		data[at + 10] ^= 1;
		read.ReadData(data, data.length);
		assertTrue(read.coefsReceived);
		assertEquals(0.5, app.getkFAb(), 1e-9);
		assertEquals(100, app.getOFA(), 1e-9);
	}
}
