package gps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/** BluetoothConnectionToGPS
 *  JSR-82 client of the GPS: searches devices and their
 *  serial port service, connects, reads the NMEA sentences
 *  and sends the commands
 */
public class BluetoothConnectionToGPS {
	private static final String STORE_NAME = "ViewMap device";	// keeps the last URL
	private static final UUID SPP = new UUID(0x1101);

	private MessageListener listener;
	private Vector devices = new Vector();	// RemoteDevices, in found order

	// State, polled by ConnectForm from its own thread
	private volatile int attempt = 0;	// threads of an older attempt compare it and give up
	private volatile boolean deviceFound = false;
	private volatile boolean serviceConnected = false;
	private volatile boolean notConnected = false;
	private volatile int searchDeviceTime = 30000;
	private volatile int searchServiceTime = 20000;
	private volatile DiscoveryAgent agent;
	private volatile Search search;	// inquiry or service search running
	private volatile StreamConnection connection;
	private volatile InputStream in;
	private volatile OutputStream out;
	private volatile String url;	// current or last URL

	public BluetoothConnectionToGPS(MessageListener listener) {
		this.listener = listener;
	}

	/** Starts a GIAC inquiry, on a thread */
	public void searchDevices() {
		final int id = restart();
		devices.removeAllElements();
		new Thread() {
			public void run() {
				Search s = new Search(id, true);
				try {
					agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
					synchronized (BluetoothConnectionToGPS.this) {
						if (id != attempt)
							return;
						search = s;
					}
					Debug.setDebug("Searching devices", 1);
					if (!agent.startInquiry(DiscoveryAgent.GIAC, s))
						throw new IOException("inquiry not started");
				} catch (Exception e) {	// no stack, or it refused
					failed(id, "Device search", e);
					return;
				}
				limit(s, searchDeviceTime);
			}
		}.start();
	}

	/** Searches the SPP service of a found device, on a thread, then connects */
	public void connectDevice(final int index) {
		final int id = restart();
		new Thread() {
			public void run() {
				Search s = new Search(id, false);
				try {
					RemoteDevice device = (RemoteDevice) devices.elementAt(index);
					synchronized (BluetoothConnectionToGPS.this) {
						if (id != attempt)
							return;
						search = s;
					}
					Debug.setDebug("Searching service on " + device.getBluetoothAddress(), 1);
					s.transID = agent.searchServices(null, new UUID[] { SPP }, device, s);
				} catch (Exception e) {	// no such device, no stack, or it refused
					failed(id, "Service search", e);
					return;
				}
				limit(s, searchServiceTime);
			}
		}.start();
	}

	/** Connects the URL kept in RMS, without search */
	public void connectLastDevice() {
		int id = restart();
		String u = getDeviceUrl();
		if (u == null)
			notConnected = true;
		else
			open(u, id);
	}

	public boolean isLastDevice() {
		return getDeviceUrl() != null;
	}

	public String getDeviceUrl() {
		if (url == null)
			url = loadUrl();
		return url;
	}

	public boolean isDeviceFound() {
		return deviceFound;
	}

	public boolean isServiceConnected() {
		return serviceConnected;
	}

	public boolean isServiceDefinitelyNotConnected() {
		return notConnected;
	}

	public void setSearchDeviceTime(int time) {
		if (time > 0)
			searchDeviceTime = time;
	}

	public void setSearchServiceTime(int time) {
		if (time > 0)
			searchServiceTime = time;
	}

	/** Names of the found devices, their address when the name can't be read */
	public List getDevicesList() {
		List list = new List("Devices", List.EXCLUSIVE);
		for (int i = 0; i < devices.size(); i++) {
			RemoteDevice device = (RemoteDevice) devices.elementAt(i);
			String name = null;
			try {
				name = device.getFriendlyName(false);
			} catch (IOException e) {
			}
			if (name == null || name.length() == 0)
				name = device.getBluetoothAddress();
			list.append(name, null);
		}
		return list;
	}

	/** Sends the text as it is ($, checksum and CR LF included) */
	public void sendNMEAMessage(String message) {
		send(message.getBytes());
	}

	/** Sends each int as one byte */
	public void sendSirfMessage(int[] message) {
		byte[] bytes = new byte[message.length];
		for (int i = 0; i < message.length; i++)
			bytes[i] = (byte) message[i];
		send(bytes);
	}

	/** Closes the connection, cancels a search and resets the state */
	public void stopGPS() {
		restart();
	}

	/** Ends what runs, resets the flags and returns the number of the new attempt */
	private int restart() {
		Search s;
		StreamConnection c;
		InputStream i;
		OutputStream o;
		int id;
		synchronized (this) {
			id = ++attempt;
			deviceFound = false;
			serviceConnected = false;
			notConnected = false;
			s = search;
			c = connection;
			i = in;
			o = out;
			search = null;
			connection = null;
			in = null;
			out = null;
		}
		cancel(s);
		close(i, o, c);
		return id;
	}

	/** Cancels the search s if it still runs after time ms */
	private void limit(Search s, int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
		if (s.id == attempt && !s.done) {
			Debug.setDebug("Search time over", 1);
			cancel(s);
		}
	}

	private void cancel(Search s) {
		if (s == null || s.done)
			return;
		try {
			if (s.inquiry)
				agent.cancelInquiry(s);
			else
				agent.cancelServiceSearch(s.transID);
		} catch (Exception e) {
		}
	}

	private void failed(int id, String what, Exception e) {
		Debug.setDebug(what + " failed: " + e, 0);
		if (id == attempt)
			notConnected = true;
	}

	/** Opens u on a thread, which then reads it */
	private void open(final String u, final int id) {
		new Thread() {
			public void run() {
				StreamConnection c = null;
				InputStream i = null;
				OutputStream o = null;
				try {
					Debug.setDebug("Connecting " + u, 1);
					c = (StreamConnection) Connector.open(u);
					i = c.openInputStream();
					o = c.openOutputStream();
				} catch (Exception e) {
					close(i, o, c);
					failed(id, "Connection", e);
					return;
				}
				saveUrl(u);
				boolean current;
				synchronized (BluetoothConnectionToGPS.this) {
					current = id == attempt;
					if (current) {
						url = u;
						connection = c;
						in = i;
						out = o;
						serviceConnected = true;
					}
				}
				if (!current) {	// stopped meanwhile
					close(i, o, c);
					return;
				}
				Debug.setDebug("Connected", 1);
				read(i, id);
			}
		}.start();
	}

	/** Cuts the stream into sentences on LF and hands those starting with $ to the listener */
	private void read(InputStream i, int id) {
		StringBuffer sentence = new StringBuffer();
		byte[] buffer = new byte[256];
		try {
			int n;
			while ((n = i.read(buffer)) != -1 && id == attempt) {
				for (int k = 0; k < n; k++) {
					char ch = (char) (buffer[k] & 0xFF);
					if (ch == '\n') {
						if (sentence.length() > 0 && sentence.charAt(0) == '$') {
							Debug.setDebug(sentence.toString(), 3);
							try {
								listener.messageReceived(sentence.toString());
							} catch (RuntimeException e) {
								Debug.setDebug("Listener failed: " + e, 0);
							}
						}
						sentence.setLength(0);
					} else if (ch != '\r' && sentence.length() < 200) {	// binary data has no LF
						sentence.append(ch);
					}
				}
			}
		} catch (IOException e) {
		}
		StreamConnection c;
		OutputStream o;
		synchronized (this) {
			if (id != attempt)
				return;
			c = connection;
			o = out;
			connection = null;
			in = null;
			out = null;
			serviceConnected = false;
		}
		close(i, o, c);
		Debug.setDebug("Connection ended", 1);
	}

	private void send(byte[] bytes) {
		OutputStream o = out;
		if (o == null)
			return;
		try {
			synchronized (o) {
				o.write(bytes);
				o.flush();
			}
		} catch (IOException e) {
			Debug.setDebug("Send failed: " + e, 0);
		}
	}

	private static void close(InputStream i, OutputStream o, StreamConnection c) {
		try {
			if (i != null)
				i.close();
		} catch (IOException e) {
		}
		try {
			if (o != null)
				o.close();
		} catch (IOException e) {
		}
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	private static String loadUrl() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE_NAME, false);
			if (rs.getNumRecords() > 0)
				return new String(rs.getRecord(1));
		} catch (Exception e) {	// no store yet
		} finally {
			closeStore(rs);
		}
		return null;
	}

	private static void saveUrl(String u) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE_NAME, true);
			byte[] bytes = u.getBytes();
			if (rs.getNumRecords() == 0)
				rs.addRecord(bytes, 0, bytes.length);
			else
				rs.setRecord(1, bytes, 0, bytes.length);
		} catch (Exception e) {
			Debug.setDebug("Can't keep the device: " + e, 0);
		} finally {
			closeStore(rs);
		}
	}

	private static void closeStore(RecordStore rs) {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Listener of one inquiry or service search; those of an older attempt are ignored */
	private class Search implements DiscoveryListener {
		int id;
		boolean inquiry;
		volatile int transID = -1;
		volatile boolean done = false;
		ServiceRecord record;

		Search(int id, boolean inquiry) {
			this.id = id;
			this.inquiry = inquiry;
		}

		public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
			if (id == attempt && !devices.contains(device)) {
				Debug.setDebug("Device found: " + device.getBluetoothAddress(), 1);
				devices.addElement(device);
			}
		}

		public void inquiryCompleted(int discType) {
			done = true;
			if (id != attempt)
				return;
			Debug.setDebug("Inquiry ended (" + discType + "), " + devices.size() + " device(s)", 1);
			if (devices.size() > 0)
				deviceFound = true;
			else
				notConnected = true;
		}

		public void servicesDiscovered(int transID, ServiceRecord[] records) {
			if (record == null && records.length > 0)
				record = records[0];
		}

		public void serviceSearchCompleted(int transID, int respCode) {
			done = true;
			if (id != attempt)
				return;
			if (record == null) {
				Debug.setDebug("No service found (" + respCode + ")", 1);
				notConnected = true;
				return;
			}
			String u = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			if (u == null)
				notConnected = true;
			else
				open(u, id);
		}
	}
}
