package gps.tracker;

import gps.Coordinates;
import gps.GPS;
import gps.utilities.Utilities;

import java.io.IOException;
import java.util.Vector;

/**
 * Records the GPS position every delay seconds while running, not paused and with a fix, as
 * lines of text in the chosen coordinate format, and saves them to a file through FileIO.
 */
public class Tracker implements Runnable {
	private GPS gps;
	private int delay;
	private int coordinatesFormat;
	private boolean meters;
	private FileIOListener listener;
	private Vector points = new Vector();
	private volatile boolean running = false;
	private volatile boolean paused = false;

	public Tracker(GPS gps, int delaySeconds, int coordinatesFormat, boolean meters, FileIOListener listener) {
		this.gps = gps;
		this.delay = delaySeconds;
		this.coordinatesFormat = coordinatesFormat;
		this.meters = meters;
		this.listener = listener;
	}

	public void start() {
		running = true;
		paused = false;
		new Thread(this).start();
	}

	/**
	 * The thread ends after its current wait.
	 */
	public void stop() {
		running = false;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	public void reset() {
		points.removeAllElements();
	}

	public void setTime(int delaySeconds) {
		delay = delaySeconds;
	}

	public void setCoordinatesFormat(int coordinatesFormat) {
		this.coordinatesFormat = coordinatesFormat;
	}

	public void run() {
		while (running) {
			if (!paused && gps.hasFix()) {
				points.addElement(toLine());
			}
			try {
				Thread.sleep(delay * 1000L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One point: time, the two values of the coordinate format, altitude and its unit.
	 */
	private String toLine() {
		Coordinates c = gps.getCoordinates();
		String position;
		if (coordinatesFormat == 0) {
			position = c.getLatitude() + " " + c.getLongitude();
		} else if (coordinatesFormat == 1) {
			position = Utilities.degreesToDegreesMinSec(c.getLatitude(), 0) + " "
					+ Utilities.degreesToDegreesMinSec(c.getLongitude(), 1);
		} else {
			// CH1903 takes the height above the ellipsoid, as the screens give it.
			double height = c.getAltitude() + ((coordinatesFormat == 2) ? gps.getAltitudeDifference() : 0);
			double[] xy = Utilities.toDatum(c.getLatitude(), c.getLongitude(), height, coordinatesFormat);
			position = xy[0] + " " + xy[1];
		}
		String altitude = meters ? c.getAltitude() + " m" : Utilities.metersToFeet(c.getAltitude()) + " ft";
		return gps.getTime() + " " + position + " " + altitude;
	}

	/**
	 * Writes the points, one a line, to file (created when missing); the listener's fileWritten
	 * gets the result.
	 */
	public void saveCoordinates(String file) throws IOException {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < points.size(); i++) {
			text.append((String) points.elementAt(i)).append("\n");
		}
		FileIO fileIO = new FileIO(listener);
		if (fileIO.exists(file) != FileIO.STATE_OK) {
			fileIO.create(file);
		}
		fileIO.write(file, text.toString().getBytes());
	}
}
