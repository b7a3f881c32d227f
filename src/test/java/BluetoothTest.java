/*
 * Runs ViewMap in MicroEmulator against a Bluetooth GPS device thread on BlueCove's emulated air
 * in this JVM. The device accepts one SPP client at a time, streams a fixed GGA fix to it and
 * records every byte the phone sends in received. The static fields are shared by the test thread
 * and the device's threads. Test a runs before the device starts. Test b starts the device, and
 * nothing stops it, so c, d and e reuse both it and the device that ViewMap remembers from b. Test
 * d compares everything received since b, so the earlier tests must send the device nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gps.BluetoothConnection;
import gps.GPS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * Connect, Disconnect, auto connect and GPS config against a GPS device on BlueCove's emulated
 * air in this JVM. The methods run in name order: the air holds no device until the second.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
	/** What the device has received from its client, and whether that client is connected. */
	static ByteArrayOutputStream received = new ByteArrayOutputStream();
	/**
	 * Volatile because the device's threads write it while the test thread and the sender loop
	 * poll it.
	 */
	static volatile boolean clientConnected;
	/**
	 * The connection that was accepted last, and its streams, overwritten on each accept; e closes
	 * them to drop the link from the device side.
	 */
	static StreamConnection client;
	static InputStream clientIn;
	static OutputStream clientOut;

	@BeforeClass
	public static void startAir() throws Exception {
		System.setProperty("bluecove.emulator.properties", "stubs/emulator.properties");
		// Both stacks (the phone's and the device's) must meet on this one in-process air.
		EmulatorTestsHelper.startInProcessServer();
		// The phone's stack, for all its threads; the device gets one of its own.
		EmulatorTestsHelper.useThreadLocalEmulator();
		// Threads that ViewMap starts later pick no stack themselves, so they fall back to the
		// phone's.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
	}

	@AfterClass
	public static void forgetTheDevice() throws Exception {
		// ViewMap keeps the last connected device under this record store name, which c's auto
		// connect relies on; deleting it keeps later test classes in the same run from connecting
		// at start.
		RecordStore.deleteRecordStore("ViewMap device");
	}

	/** The GPS device: an SPP service named GPS that sends a fix every 200 ms to its client. */
	static void startDevice() throws Exception {
		new Thread() {
			public void run() {
				try {
					// A second emulated stack with its own address, so the phone finds a separate
					// device.
					EmulatorTestsHelper.useThreadLocalEmulator(null, "001B2C3D4E5F");
					// 1101 is the Serial Port Profile's short UUID; the name is the service name.
					StreamConnectionNotifier server = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:1101;name=GPS");
					// Goes back to accept after each disconnect, which is what lets e connect a
					// second time.
					while (true) {
						client = server.acceptAndOpen();
						final InputStream in = clientIn = client.openInputStream();
						final OutputStream out = clientOut = client.openOutputStream();
						// Set before the sender starts, since its loop runs only while this is
						// true.
						clientConnected = true;
						new Thread() {
							public void run() {
								try {
									while (clientConnected) {
										// 4630.0000 is 46 degrees 30 minutes, which is 46.5, the
										// latitude that b checks.
										out.write((Phone.nmea("GPGGA,101500,4630.0000,N,00637.5000,E,1,08,0.9,372.0,M,48.0,M,,") + "\r\n").getBytes());
										Thread.sleep(200);
									}
								} catch (Exception e) {
								}
							}
						}.start();
						// Any IOException or end of stream means the phone or e closed the link.
						try {
							int b;
							while ((b = in.read()) != -1) {
								received.write(b);
							}
						} catch (IOException e) {
						}
						// Stops this connection's sender and lets waitForClient(false) pass.
						clientConnected = false;
					}
				} catch (Exception e) {
					clientConnected = false;
				}
			}
		}.start();
	}

	/**
	 * Polls 200 times at 50 ms, up to 10 s, then asserts the state.
	 */
	private static void waitForClient(boolean connected) throws InterruptedException {
		for (int i = 0; i < 200 && clientConnected != connected; i++) {
			Thread.sleep(50);
		}
		assertEquals(connected, clientConnected);
	}

	@Test
	public void a_searchWithNoDeviceOnTheAir() throws Exception {
		ViewMap viewmap = Phone.start();
		viewmap.menuItemChoosen(0);
		Phone.command("Search");
		assertEquals("No device found.", Phone.waitForAlert("No device found.").getString());
	}

	@Test
	public void b_connectsThroughTheFoundDeviceAndDisconnects() throws Exception {
		// Started once here; it keeps running for the rest of the class.
		startDevice();
		ViewMap viewmap = Phone.start();
		viewmap.menuItemChoosen(0);
		Phone.command("Search");
		List devices = (List) Phone.waitFor(List.class);
		assertEquals("GPS stand-in", devices.getString(0));
		Phone.command("Select");
		Phone.waitForAlert("Connection done");
		waitForClient(true);
		GPS gps = (GPS) Phone.field(viewmap, "gps");
		// Waits up to 5 s for a sentence from the sender to give a fix.
		for (int i = 0; i < 100 && !gps.hasFix(); i++) {
			Thread.sleep(50);
		}
		assertEquals(46.5, gps.getCoordinates().getLatitude(), 0);

		viewmap.menuItemChoosen(0);
		Phone.command("Disconnect");
		waitForClient(false);
	}

	@Test
	public void c_connectsTheLastDeviceAtStartWhenTheOptionSaysSo() throws Exception {
		// With AUTO_CONNECT_DISABLE saved, a restart must leave the device from b unconnected for
		// a second.
		Options options = new Options();
		options.setConnectLast(Options.AUTO_CONNECT_DISABLE);
		options.save();
		Phone.start();
		Thread.sleep(1000);
		assertFalse(clientConnected);

		options.setConnectLast(Options.AUTO_CONNECT_ENABLE);
		options.save();
		// Now the restart connects to the remembered device with no search.
		ViewMap viewmap = Phone.start();
		Phone.waitForAlert("Connection done");
		waitForClient(true);
		// Item 8 ends the link, as the device's read loop sees.
		viewmap.menuItemChoosen(8);
		waitForClient(false);
	}

	/** GPS config commands, as the device receives them; none without a connection. */
	@Test
	public void d_configurationCommandsReachTheDevice() throws Exception {
		Options options = new Options();
		// Disabled so the restart does not connect before Set SBAS is tried without a link.
		options.setConnectLast(Options.AUTO_CONNECT_DISABLE);
		options.save();
		ViewMap viewmap = Phone.start();
		viewmap.menuItemChoosen(6);
		ConfigurationForm form = (ConfigurationForm) Phone.waitFor(ConfigurationForm.class);
		// Sent shows even with no link, yet nothing reaches the device, as the final comparison
		// proves.
		Phone.command("Set SBAS");
		Phone.waitForAlert("Sent");

		viewmap.menuItemChoosen(0);
		Phone.command("Connect");
		Phone.waitForAlert("Connection done");
		viewmap.setCurrent(form);
		((ChoiceGroup) form.get(4)).setSelectedIndex(3, true);
		// The rate's first value is refused, and so is 256; 255, the highest accepted, goes
		// through.
		TextField rate = (TextField) form.get(5);
		Phone.command("Set message");
		Phone.waitForAlert("Illegal number");
		rate.setString("256");
		viewmap.setCurrent(form);
		Phone.waitFor(ConfigurationForm.class);
		Phone.command("Set message");
		Phone.waitForAlert("Illegal number");
		rate.setString("255");
		viewmap.setCurrent(form);
		Phone.command("Set message");
		Phone.waitForAlert("Sent");
		viewmap.setCurrent(form);
		Phone.command("Set protocol");
		Phone.waitForAlert("Sent");
		// Gives the device's read loop time to take in the bytes before the comparison.
		Thread.sleep(500);
		// The sentence that Set message must send, with the chosen index 03 and the rate 255.
		byte[] nmea = (Phone.nmea("PSRF103,03,00,255,01") + "\r\n").getBytes();
		// Written as ints because several of the bytes are above 127.
		int[] frame = {0xA0, 0xA2, 0x00, 0x18, 0x81, 0x02, 0x01, 0x01, 0x00, 0x01, 0x05, 0x01, 0x05, 0x01, 0x00, 0x01,
				0x00, 0x01, 0x00, 0x01, 0x00, 0x01, 0x00, 0x01, 0x00, 0x01, 0x12, 0xC0, 0x01, 0x6A, 0xB0, 0xB3};
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(nmea);
		for (int i = 0; i < frame.length; i++) {
			expected.write(frame[i]);
		}
		// ISO-8859-1 maps each byte to one char, so the strings compare byte for byte.
		assertEquals(new String(expected.toByteArray(), "ISO-8859-1"), new String(received.toByteArray(), "ISO-8859-1"));
		viewmap.menuItemChoosen(8);
	}

	/** A new connection after the device dropped the link, with no hang. */
	@Test(timeout = 30000)
	public void e_connectsAgainAfterTheLinkDrops() throws Exception {
		ViewMap viewmap = Phone.start();
		viewmap.menuItemChoosen(0);
		Phone.command("Connect");
		Phone.waitForAlert("Connection done");
		waitForClient(true);
		// Drops the link from the device side; its read loop then ends and it returns to accept.
		clientOut.close();
		clientIn.close();
		client.close();
		BluetoothConnection bt = (BluetoothConnection) Phone.field(viewmap, "bt");
		// Up to 5 s for the phone to see the drop; the 30 s test timeout fails it if the next
		// Connect hangs.
		for (int i = 0; i < 100 && bt.isServiceConnected(); i++) {
			Thread.sleep(50);
		}
		viewmap.menuItemChoosen(0);
		Phone.command("Connect");
		Phone.waitForAlert("Connection done");
		waitForClient(true);
		viewmap.menuItemChoosen(8);
	}
}
