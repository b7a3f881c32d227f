package gps;

import java.util.Vector;

/**
 * Keeps what the GPS device last reported, from the NMEA sentences that the Bluetooth connection
 * hands on (GGA, RMC, GSA, GSV, VTG; a sentence whose checksum is wrong is dropped), and sends it
 * configuration commands.
 */
public class GPS implements MessageListener {
	private static final float KNOT_TO_KMH = 1.852f;
	private static final float KNOT_TO_MPH = 1.150779f;
	private static final float KNOT_TO_MS = 0.514444f;

	private BluetoothConnection bt;
	private SIRFMessages sirfMessages;

	private boolean fix = false;
	private String time = null;
	private Coordinates coordinates = new Coordinates(0, 0, 0);
	private float altitudeDifference;
	private float azimuth;
	private float speedKnot;
	private Satellite[] satellitesInView = new Satellite[0];
	/**
	 * Filled over the sentences of one GSV group, and shown only once its last sentence is in.
	 */
	private Satellite[] satellitesPending;

	public GPS(BluetoothConnection bt) {
		this.bt = bt;
		sirfMessages = new SIRFMessages(bt);
		bt.setMessageListener(this);
	}

	public void messageReceived(String message) {
		Debug.setDebug("Received: " + message, 3);
		int star = message.lastIndexOf('*');
		if (!message.startsWith("$") || star < 0 || message.length() < 7
				|| !message.substring(star + 1).trim().equalsIgnoreCase(checksum(message.substring(1, star)))) {
			Debug.setDebug("Bad sentence dropped: " + message, 1);
			return;
		}
		String[] f = split(message.substring(1, star));
		try {
			// The talker (GP, GN...) is left aside.
			String type = f[0].substring(2);
			if (type.equals("GGA")) {
				setTime(f[1]);
				fix = toInt(f[6]) > 0;
				altitudeDifference = toFloat(f[11]);
				setPosition(f[2], f[3], f[4], f[5], toFloat(f[9]));
			} else if (type.equals("RMC")) {
				setTime(f[1]);
				fix = f[2].equals("A");
				setPosition(f[3], f[4], f[5], f[6], coordinates.getAltitude());
				speedKnot = toFloat(f[7]);
				azimuth = toFloat(f[8]);
			} else if (type.equals("GSA")) {
				// Fix mode 1 is no fix, 2 and 3 a 2D and 3D fix.
				fix = toInt(f[2]) > 1;
			} else if (type.equals("VTG")) {
				azimuth = toFloat(f[1]);
				speedKnot = toFloat(f[5]);
			} else if (type.equals("GSV")) {
				int total = toInt(f[1]);
				int number = toInt(f[2]);
				if (number == 1) {
					satellitesPending = new Satellite[toInt(f[3])];
				}
				// Four satellites a sentence, from field 4 on.
				for (int i = 0; i < 4 && 7 + 4 * i < f.length; i++) {
					int index = (number - 1) * 4 + i;
					if (satellitesPending != null && index < satellitesPending.length) {
						Satellite satellite = new Satellite();
						satellite.setPRN(toInt(f[4 + 4 * i]));
						satellite.setElevation(toInt(f[5 + 4 * i]));
						satellite.setAzimuth(toInt(f[6 + 4 * i]));
						satellite.setSNR(toInt(f[7 + 4 * i]));
						satellitesPending[index] = satellite;
					}
				}
				if (number == total && satellitesPending != null) {
					satellitesInView = satellitesPending;
					satellitesPending = null;
				}
			}
		} catch (RuntimeException e) {
			Debug.setDebug("Unreadable sentence: " + message + " " + e, 1);
		}
	}

	/**
	 * NMEA checksum: the XOR of the characters between $ and *, as two upper-case hex digits.
	 */
	static String checksum(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++) {
			sum ^= body.charAt(i);
		}
		String hex = Integer.toHexString(sum).toUpperCase();
		return (hex.length() < 2) ? "0" + hex : hex;
	}

	private static String[] split(String s) {
		Vector fields = new Vector();
		int start = 0;
		int comma;
		while ((comma = s.indexOf(',', start)) >= 0) {
			fields.addElement(s.substring(start, comma));
			start = comma + 1;
		}
		fields.addElement(s.substring(start));
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}

	/**
	 * Empty fields, as NMEA sends for unknown values, count as 0.
	 */
	private static int toInt(String s) {
		return (s.length() == 0) ? 0 : Integer.parseInt(s);
	}

	private static float toFloat(String s) {
		return (s.length() == 0) ? 0 : Float.parseFloat(s);
	}

	private void setTime(String hhmmss) {
		if (hhmmss.length() >= 6) {
			time = hhmmss.substring(0, 2) + ":" + hhmmss.substring(2, 4) + ":" + hhmmss.substring(4, 6);
		}
	}

	/**
	 * NMEA positions are ddmm.mmmm (dddmm.mmmm for the longitude) with a hemisphere letter.
	 */
	private void setPosition(String lat, String ns, String lon, String ew, float altitude) {
		if (lat.length() == 0 || lon.length() == 0) {
			return;
		}
		double latitude = toDegrees(lat, 2);
		double longitude = toDegrees(lon, 3);
		coordinates = new Coordinates(ns.equals("S") ? -latitude : latitude,
				ew.equals("W") ? -longitude : longitude, altitude);
	}

	private static double toDegrees(String value, int degreeDigits) {
		return Integer.parseInt(value.substring(0, degreeDigits))
				+ Double.parseDouble(value.substring(degreeDigits)) / 60;
	}

	public boolean hasFix() {
		return fix;
	}

	/**
	 * UTC time of the last fix as hh:mm:ss, or null before any was received.
	 */
	public String getTime() {
		return time;
	}

	public Coordinates getCoordinates() {
		return coordinates;
	}

	/**
	 * Height of the geoid above the WGS84 ellipsoid, in meters, from GGA.
	 */
	public float getAltitudeDifference() {
		return altitudeDifference;
	}

	/**
	 * Course over ground, in degrees from true north.
	 */
	public float getAzimuth() {
		return azimuth;
	}

	public float getSpeedKmh() {
		return speedKnot * KNOT_TO_KMH;
	}

	public float getSpeedMph() {
		return speedKnot * KNOT_TO_MPH;
	}

	public float getSpeedKnot() {
		return speedKnot;
	}

	public float getSpeedMS() {
		return speedKnot * KNOT_TO_MS;
	}

	public Satellite[] getSatellitesInView() {
		return satellitesInView;
	}

	public int getNumberOfSatellitesInView() {
		return satellitesInView.length;
	}

	public void switchToNMEAProtocol(int gga, int gll, int gsa, int gsv, int rmc, int vtg, int mss, int baudRate) {
		sirfMessages.sendSIRFMessageToNMEAProtocol(gga, gll, gsa, gsv, rmc, vtg, mss, baudRate);
	}

	public void switchToSIRFProtocol(int baudRate) {
		sendNMEA("PSRF100,0," + baudRate + ",8,1,0");
	}

	public void setDGPSPort(int baudRate) {
		sendNMEA("PSRF102," + baudRate + ",8,1,0");
	}

	public void setSBAS(boolean on) {
		sendNMEA(on ? "PSRF151,01" : "PSRF151,00");
	}

	public void setGGARate(int rate) {
		setRate("00", rate);
	}

	public void setGLLRate(int rate) {
		setRate("01", rate);
	}

	public void setGSARate(int rate) {
		setRate("02", rate);
	}

	public void setGSVRate(int rate) {
		setRate("03", rate);
	}

	public void setRMCRate(int rate) {
		setRate("04", rate);
	}

	public void setVTGRate(int rate) {
		setRate("05", rate);
	}

	/**
	 * Message rate (seconds between two outputs, 0 turns it off) in SiRF's query/rate control.
	 */
	private void setRate(String messageId, int rate) {
		sendNMEA("PSRF103," + messageId + ",00," + ((rate < 10) ? "0" : "") + rate + ",01");
	}

	private void sendNMEA(String body) {
		bt.sendNMEAMessage("$" + body + "*" + checksum(body) + "\r\n");
	}
}
