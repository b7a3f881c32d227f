package gps.utilities;

/**
 * Conversions for the coordinate screens: WGS84 degrees to D.MMSSss text, meters to feet,
 * great-circle distance, and WGS84 to the Swiss, French and Belgian datums and grids.
 * CLDC 1.1 has no atan, log or exp, so private series below stand in for them.
 */
public class Utilities {
	private static final double LN2 = 0.6931471805599453;
	private static final double RAD = Math.PI / 180;

	/** WGS84 and GRS80 (Lambert 93): a and e^2. */
	private static final double A_WGS84 = 6378137.0, E2_WGS84 = 0.00669437999014;
	private static final double E2_GRS80 = 0.00669438002290;
	/** Clarke 1880 IGN (NTF): a = 6378249.2, b = 6356515. */
	private static final double A_CLARKE = 6378249.2, E2_CLARKE = 1 - (6356515.0 / 6378249.2) * (6356515.0 / 6378249.2);
	/** International 1924 (BD 72): a = 6378388, 1/f = 297. */
	private static final double A_INTL = 6378388.0, E2_INTL = (2 - 1 / 297.0) / 297.0;

	/** Paris meridian east of Greenwich, 2°20'14.025". */
	private static final double PARIS = 2 + 20 / 60.0 + 14.025 / 3600;

	/**
	 * Lambert constants {n, C, Xs, Ys, central meridian in degrees}: IGN's for Lambert I, II,
	 * II étendu, III, IV (Paris meridian) and 93; Belgian Lambert 72 is filled in below.
	 */
	private static final double[][] LAMBERT = {
		{0.7604059656, 11603796.98, 600000.0, 5657616.674, PARIS},
		{0.7289686274, 11745793.39, 600000.0, 6199695.768, PARIS},
		{0.7289686274, 11745793.39, 600000.0, 8199695.768, PARIS},
		{0.6959127966, 11947992.52, 600000.0, 6791905.085, PARIS},
		{0.6712679322, 12136281.99, 234.358, 7239161.542, PARIS},
		{0.7256077650, 11754255.426, 700000.0, 12655612.050, 3},
		null
	};

	static {
		// Lambert 72 (EPSG:31370): standard parallels 51°10'00.00204" and 49°50'00.00204",
		// origin 90°N, 4°22'02.952"E, false easting 150000.013, false northing 5400088.438.
		// EPSG guidance note 7-2 (LCC 2SP): n = ln(m1 / m2) / (L2 - L1), C = a m1 e^(n L1) / n.
		double e = Math.sqrt(E2_INTL);
		double p1 = (51 + 10 / 60.0 + 0.00204 / 3600) * RAD, p2 = (49 + 50 / 60.0 + 0.00204 / 3600) * RAD;
		double m1 = Math.cos(p1) / Math.sqrt(1 - E2_INTL * Math.sin(p1) * Math.sin(p1));
		double m2 = Math.cos(p2) / Math.sqrt(1 - E2_INTL * Math.sin(p2) * Math.sin(p2));
		double n = log(m1 / m2) / (isometricLatitude(p2, e) - isometricLatitude(p1, e));
		double c = A_INTL * m1 * exp(n * isometricLatitude(p1, e)) / n;
		LAMBERT[6] = new double[] {n, c, 150000.013, 5400088.438, 4 + 22 / 60.0 + 2.952 / 3600};
	}

	/**
	 * Formats degrees as D.MMSSss (degrees, then two digits each of minutes, seconds and hundredths
	 * of a second), rounded to the hundredth of a second, negative for south and west, e.g.
	 * 46°31'12.34" gives "46.311234". The text parses as a double.
	 * @param latOrLon 0 for a latitude (degrees padded to 2 digits), 1 for a longitude (3 digits)
	 */
	public static String degreesToDegreesMinSec(double degrees, int latOrLon) {
		long hundredths = (long) Math.floor(Math.abs(degrees) * 360000 + 0.5);
		StringBuffer text = new StringBuffer(degrees < 0 && hundredths > 0 ? "-" : "");
		String deg = Long.toString(hundredths / 360000);
		for (int i = deg.length(); i < (latOrLon == 0 ? 2 : 3); i++) {
			text.append('0');
		}
		text.append(deg).append('.');
		long rest = hundredths % 360000;
		appendTwoDigits(text, rest / 6000);
		appendTwoDigits(text, rest % 6000 / 100);
		appendTwoDigits(text, rest % 100);
		return text.toString();
	}

	/** Converts meters to international feet (0.3048 m). */
	public static float metersToFeet(float meters) {
		return (float) (meters / 0.3048);
	}

	/**
	 * Great-circle distance in meters between two points given in degrees (haversine formula,
	 * mean Earth radius 6371000 m).
	 */
	public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
		double sinLat = Math.sin((lat2 - lat1) * RAD / 2), sinLon = Math.sin((lon2 - lon1) * RAD / 2);
		double a = sinLat * sinLat + Math.cos(lat1 * RAD) * Math.cos(lat2 * RAD) * sinLon * sinLon;
		return 6371000.0 * 2 * atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Converts a WGS84 position (degrees, ellipsoidal height in meters) to {north, east, height}:
	 * 2 CH1903 {x, y, H} (swisstopo's approximate formulas), 3 NTF {latitude, longitude east of
	 * Greenwich, height}, 4 to 8 Lambert I, II, II étendu, III, IV (NTF) and 9 Lambert 93 {Y, X,
	 * height}, 10 BD 72 {latitude, longitude, height}, 11 Lambert 72 {y, x, height}. Any other
	 * format returns the input.
	 */
	public static double[] toDatum(double lat, double lon, double height, int format) {
		switch (format) {
		case 2:
			return toCH1903(lat, lon, height);
		case 3:
			return toNTF(lat, lon, height);
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			return lambert(toNTF(lat, lon, height), LAMBERT[format - 4], Math.sqrt(E2_CLARKE));
		case 9:
			return lambert(new double[] {lat, lon, height}, LAMBERT[5], Math.sqrt(E2_GRS80));
		case 10:
			return toBD72(lat, lon, height);
		case 11:
			return lambert(toBD72(lat, lon, height), LAMBERT[6], Math.sqrt(E2_INTL));
		default:
			return new double[] {lat, lon, height};
		}
	}

	private static void appendTwoDigits(StringBuffer text, long value) {
		if (value < 10) {
			text.append('0');
		}
		text.append(value);
	}

	/** swisstopo's approximate formulas WGS84 -> CH1903 (LV03): {x, y, H}, about 1 m. */
	private static double[] toCH1903(double lat, double lon, double height) {
		double p = (lat * 3600 - 169028.66) / 10000, l = (lon * 3600 - 26782.5) / 10000;
		double x = 200147.07 + 308807.95 * p + 3745.25 * l * l + 76.63 * p * p
				- 194.56 * l * l * p + 119.79 * p * p * p;
		double y = 600072.37 + 211455.93 * l - 10938.51 * l * p - 0.36 * l * p * p - 44.54 * l * l * l;
		return new double[] {x, y, height - 49.55 + 2.73 * l + 6.94 * p};
	}

	/** WGS84 -> NTF with IGN's 3 parameters (+168, +60, -320 m), Clarke 1880 IGN. */
	private static double[] toNTF(double lat, double lon, double height) {
		double[] c = toCartesian(lat, lon, height, A_WGS84, E2_WGS84);
		return toGeographic(c[0] + 168, c[1] + 60, c[2] - 320, A_CLARKE, E2_CLARKE);
	}

	/**
	 * WGS84 -> BD 72 (International 1924) by inverting the NGI's BD 72 -> WGS84 Helmert shift,
	 * EPSG:15929: T = -106.8686, 52.2978, -103.7239 m, scale -1.2747 ppm, rotations 0.3366",
	 * -0.457", 1.8422" as a position vector (EPSG lists them as coordinate frame, signs reversed).
	 * The inverse subtracts T, divides by the scale and applies the transposed rotation.
	 */
	private static double[] toBD72(double lat, double lon, double height) {
		double[] c = toCartesian(lat, lon, height, A_WGS84, E2_WGS84);
		double s = 1 - 1.2747e-6, r = RAD / 3600;
		double rx = 0.3366 * r, ry = -0.457 * r, rz = 1.8422 * r;
		double x = (c[0] + 106.8686) / s, y = (c[1] - 52.2978) / s, z = (c[2] + 103.7239) / s;
		return toGeographic(x + rz * y - ry * z, -rz * x + y + rx * z, ry * x - rx * y + z, A_INTL, E2_INTL);
	}

	/** IGN ALG0009: geographic (degrees) -> geocentric cartesian. */
	private static double[] toCartesian(double lat, double lon, double height, double a, double e2) {
		double sinLat = Math.sin(lat * RAD), cosLat = Math.cos(lat * RAD);
		double n = a / Math.sqrt(1 - e2 * sinLat * sinLat);
		return new double[] {(n + height) * cosLat * Math.cos(lon * RAD), (n + height) * cosLat * Math.sin(lon * RAD),
				(n * (1 - e2) + height) * sinLat};
	}

	/** IGN ALG0012: geocentric cartesian -> {latitude, longitude (degrees), height}, iterated. */
	private static double[] toGeographic(double x, double y, double z, double a, double e2) {
		double p = Math.sqrt(x * x + y * y);
		double lat = atan2(z, p * (1 - a * e2 / Math.sqrt(x * x + y * y + z * z))), previous;
		do {
			previous = lat;
			lat = atan2(z, p * (1 - a * e2 * Math.cos(lat) / (p * Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat)))));
		} while (Math.abs(lat - previous) > 1e-12);
		double height = p / Math.cos(lat) - a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
		return new double[] {lat / RAD, atan2(y, x) / RAD, height};
	}

	/**
	 * IGN ALG0003: geographic {latitude, longitude, height} -> {Y, X, height} with the constants
	 * {n, C, Xs, Ys, central meridian}.
	 */
	private static double[] lambert(double[] geo, double[] k, double e) {
		double r = k[1] * exp(-k[0] * isometricLatitude(geo[0] * RAD, e));
		double gamma = k[0] * (geo[1] - k[4]) * RAD;
		return new double[] {k[3] - r * Math.cos(gamma), k[2] + r * Math.sin(gamma), geo[2]};
	}

	/** IGN ALG0001: isometric latitude of lat (radians) for eccentricity e. */
	private static double isometricLatitude(double lat, double e) {
		double esin = e * Math.sin(lat);
		return log(Math.tan(Math.PI / 4 + lat / 2)) - e / 2 * log((1 + esin) / (1 - esin));
	}

	/** Arc tangent: three halvings (atan x = 2 atan(x / (1 + sqrt(1 + x^2)))), then the series. */
	private static double atan(double x) {
		if (x < 0) {
			return -atan(-x);
		}
		if (x > 1) {
			return Math.PI / 2 - atan(1 / x);
		}
		for (int i = 0; i < 3; i++) {
			x = x / (1 + Math.sqrt(1 + x * x));
		}
		double sum = 0, term = x;
		for (int k = 1; Math.abs(term) > 1e-20; k += 2) {
			sum += term / k;
			term = -term * x * x;
		}
		return 8 * sum;
	}

	/** Angle of the point (x, y) in radians, -pi to pi. */
	private static double atan2(double y, double x) {
		if (x > 0) {
			return atan(y / x);
		}
		if (x < 0) {
			return atan(y / x) + (y < 0 ? -Math.PI : Math.PI);
		}
		return y > 0 ? Math.PI / 2 : (y < 0 ? -Math.PI / 2 : 0);
	}

	/** Natural logarithm of x > 0: x = m 2^k with m in [1, 2), ln m = 2 atanh((m - 1) / (m + 1)). */
	private static double log(double x) {
		int k = 0;
		for (; x >= 2; k++) {
			x /= 2;
		}
		for (; x < 1; k--) {
			x *= 2;
		}
		double s = (x - 1) / (x + 1), sum = 0, term = s;
		for (int i = 1; term > 1e-20; i += 2) {
			sum += term / i;
			term *= s * s;
		}
		return 2 * sum + k * LN2;
	}

	/** e^x: x = k ln 2 + r with |r| <= ln 2 / 2, the Taylor series of e^r, then k doublings. */
	private static double exp(double x) {
		int k = (int) Math.floor(x / LN2 + 0.5);
		double r = x - k * LN2, sum = 1, term = 1;
		for (int i = 1; Math.abs(term) > 1e-20; i++) {
			term *= r / i;
			sum += term;
		}
		for (; k > 0; k--) {
			sum *= 2;
		}
		for (; k < 0; k++) {
			sum /= 2;
		}
		return sum;
	}
}
