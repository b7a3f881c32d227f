package gps;

/**
 * A WGS84 position: latitude and longitude in degrees (south and west negative), altitude in
 * meters above mean sea level.
 */
public class Coordinates {
	private double latitude;
	private double longitude;
	private float altitude;

	public Coordinates(double latitude, double longitude, float altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAltitude() {
		return altitude;
	}
}
