// Stand-in for a Bluetooth GPS receiver (a device, not part of the phone program).
// Runs on BlueCove's emulated stack and hosts its shared air (RMI registry), so start it first:
//   from the project's root: mvn -q exec:exec@gps -Dnmea=stubs/sample.nmea
// Publishes an SPP service named GPS, serves one client at a time, sends it the NMEA file
// one fix's burst a second (over and over), and prints every byte the client sends:
// NMEA text as lines, SiRF binary frames (A0 A2 ... B0 B3) as hex.

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

@SuppressWarnings("unchecked")
public class GpsDevice {
	static volatile boolean gone;

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.out.println("Usage: GpsDevice FILE.nmea");
			return;
		}
		Vector bursts = readBursts(args[0]);
		LocalDevice local = LocalDevice.getLocalDevice();
		System.out.println("GPS device " + local.getBluetoothAddress() + " \"" + local.getFriendlyName() + "\", "
				+ bursts.size() + " fixes from " + args[0]);
		StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open("btspp://localhost:1101;name=GPS");
		while (true) {
			System.out.println("Waiting for a client...");
			StreamConnection client = server.acceptAndOpen();
			System.out.println("Client connected: " + RemoteDevice.getRemoteDevice(client).getBluetoothAddress());
			gone = false;
			final InputStream in = client.openInputStream();
			Thread receiver = new Thread() {
				public void run() {
					receive(in);
					gone = true;
				}
			};
			receiver.start();
			OutputStream out = client.openOutputStream();
			try {
				for (int i = 0; !gone; i = (i + 1) % bursts.size()) {
					out.write(((String) bursts.elementAt(i)).getBytes("US-ASCII"));
					out.flush();
					Thread.sleep(1000);
				}
			} catch (IOException e) {
			}
			try {
				in.close();
				out.close();
				client.close();
			} catch (IOException e) {
			}
			receiver.join(2000);
			System.out.println("Client gone");
		}
	}

	// Groups the file's sentences into bursts: each starts at a sentence of the first one's type
	static Vector readBursts(String file) throws IOException {
		Vector bursts = new Vector();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String first = null;
		StringBuilder burst = new StringBuilder();
		for (String line; (line = reader.readLine()) != null;) {
			line = line.trim();
			if (!line.startsWith("$"))
				continue;
			int comma = line.indexOf(',');
			String type = comma < 0 ? line : line.substring(0, comma);
			if (first == null)
				first = type;
			else if (type.equals(first)) {
				bursts.addElement(burst.toString());
				burst.setLength(0);
			}
			burst.append(line).append("\r\n");
		}
		reader.close();
		if (burst.length() > 0)
			bursts.addElement(burst.toString());
		if (bursts.isEmpty())
			throw new IOException("No NMEA sentence in " + file);
		return bursts;
	}

	// Prints what the client sends until it goes
	static void receive(InputStream in) {
		StringBuilder text = new StringBuilder();
		try {
			int b;
			while ((b = in.read()) != -1) {
				if (b == 0xA0) {
					int b2 = in.read();
					if (b2 == 0xA2) {
						printText(text);
						readFrame(in);
						continue;
					}
					text.append((char) b);
					b = b2;
					if (b == -1)
						break;
				}
				if (b == '\n')
					printText(text);
				else if (b != '\r')
					text.append((char) b);
			}
		} catch (IOException e) {
		}
		printText(text);
	}

	// Reads the rest of a SiRF frame after A0 A2 and prints it as hex
	static void readFrame(InputStream in) throws IOException {
		StringBuilder hex = new StringBuilder("SiRF: A0 A2");
		int hi = in.read(), lo = in.read();
		int length = (((hi & 0x7F) << 8) | lo) + 4;	// payload, checksum (2), B0 B3
		hex.append(String.format(" %02X %02X", hi, lo));
		for (int i = 0; i < length; i++) {
			int b = in.read();
			if (b == -1)
				break;
			hex.append(String.format(" %02X", b));
		}
		System.out.println(hex);
	}

	static void printText(StringBuilder text) {
		if (text.length() > 0)
			System.out.println("Received: " + text);
		text.setLength(0);
	}
}
