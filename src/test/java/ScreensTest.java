/*
 * Checks what the Coordinates, Satellites, Compass and Distance screens draw, and how GPS parses
 * sentences, with no device. Each test restarts ViewMap for its menu and display. It builds a
 * fresh GPS on an unconnected BluetoothConnection and feeds it checksummed sentences through
 * messageReceived. The screens are built directly on that gps and painted with Phone.paint, and
 * the assertions read the recorded texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gps.BluetoothConnection;
import gps.GPS;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Coordinates, Satellites, Compass and Distance draw what the GPS reports. */
public class ScreensTest {
	private ViewMap viewmap;
	/**
	 * New for each test, so no fix carries over between tests.
	 */
	private GPS gps;

	@Before
	public void setUp() throws Exception {
		viewmap = Phone.start();
		gps = new GPS(new BluetoothConnection());
	}

	/** Feeds the sentences as the Bluetooth connection hands them on. */
	private void feed(String[] bodies) {
		for (int i = 0; i < bodies.length; i++) {
			gps.messageReceived(Phone.nmea(bodies[i]));
		}
	}

	/**
	 * GGA, RMC and VTG at one place: a fix, course 90 and speed 10 knots (18.5 km/h in VTG).
	 */
	private void fixAt(String lat, String lon) {
		feed(new String[] {"GPGGA,123519," + lat + ",N," + lon + ",E,1,08,0.9,372.0,M,48.0,M,,",
				"GPRMC,123519,A," + lat + ",N," + lon + ",E,010.0,090.0,171226,,", "GPVTG,090.0,T,,M,010.0,N,018.5,K"});
	}

	@Test
	public void coordinatesShowTheFixInTheChosenUnits() throws Exception {
		Options options = new Options();
		CoordinatesCanvas canvas = new CoordinatesCanvas(viewmap, viewmap.mainMenu, gps, options);
		// Before any sentence the screen says so.
		assertTrue(Phone.paint(canvas).texts.toString().indexOf("No data received.") >= 0);

		fixAt("4630.0000", "00637.5000");
		options.setCoordinatesFormat(Options.COORDINATES_FORMAT_DECIMAL_DEGREES);
		options.setMeters(Options.ALTITUDE_FORMAT_METERS);
		options.setSpeedFormat(Options.SPEED_KMH);
		String screen = Phone.paint(canvas).texts.toString();
		// 4630.0000 gives 46 + 30/60 = 46.5; 00637.5000 gives 6 + 37.5/60 = 6.625; 123519 gives
		// 12:35:19.
		assertTrue(screen, screen.indexOf("Time: 12:35:19\nDecimal Degrees\nLatitude: 46.5\nLongitude: 6.625\n") >= 0);
		// 18.52 matches 10 knots × 1.852, not VTG's 018.5.
		assertTrue(screen, screen.indexOf("Altitude (meters): 372.0\nDirection: 90.0\nSpeed (kmh): 18.52") >= 0);

		options.setCoordinatesFormat(Options.COORDINATES_FORMAT_DEG_MIN_SEC);
		options.setMeters(Options.ALTITUDE_FORMAT_FEET);
		options.setSpeedFormat(Options.SPEED_KNOTS);
		screen = Phone.paint(canvas).texts.toString();
		// 46.300000 is 46°30'00" and 006.373000 is 6°37'30"; 372 m / 0.3048 = 1220.47 ft.
		assertTrue(screen, screen.indexOf("Latitude: 46.300000\nLongitude: 006.373000\nAltitude (feets): 1220.47") >= 0);
		assertTrue(screen, screen.indexOf("Speed (knot): 10.0") >= 0);

		options.setCoordinatesFormat(Options.COORDINATES_FORMAT_LAMBERT_93);
		options.setSpeedFormat(Options.SPEED_MS);
		screen = Phone.paint(canvas).texts.toString();
		// 5.14 is 18.52 km/h / 3.6.
		assertTrue(screen, screen.indexOf("Lambert 93\nX: ") >= 0 && screen.indexOf("Speed (m/s): 5.14") >= 0);
	}

	@Test
	public void satellitesListEveryOneOfAGroupOfGSVSentences() throws Exception {
		SatellitesCanvas canvas = new SatellitesCanvas(viewmap, viewmap.mainMenu, gps);
		fixAt("4630.0000", "00637.5000");
		feed(new String[] {"GPGSV,3,1,09,02,10,100,30,04,20,110,31,05,30,120,32,07,40,130,33",
				"GPGSV,3,2,09,09,50,140,34,12,60,150,35,17,70,160,,20,80,170,37"});
		// Until the group's last sentence is in, the satellites of the group before stay.
		assertEquals(0, gps.getNumberOfSatellitesInView());
		feed(new String[] {"GPGSV,3,3,09,29,15,355,41"});
		// Nine satellites come in once sentence 3 of 3 arrives.
		assertEquals(9, gps.getNumberOfSatellitesInView());
		String screen = Phone.paint(canvas).texts.toString();
		// Each satellite draws number, elevation, azimuth and SNR; 17's empty SNR is drawn as 0.
		assertTrue(screen, screen.indexOf("17\n70\n160\n0\n20\n80\n170\n37\n29\n15\n355\n41\n") >= 0);
	}

	@Test
	public void compassAveragesTheCourse() throws Exception {
		fixAt("4630.0000", "00637.5000");
		Compass compass = new Compass(viewmap, viewmap.mainMenu, gps);
		// 3.5 s is long enough for the three readings of the 90° course that the text expects.
		Thread.sleep(3500);
		assertTrue(Phone.paint(compass).texts.toString().indexOf("Average: 90\u00B0   (3 values)") >= 0);

		Phone.command("Average");
		List list = (List) Phone.waitFor(List.class);
		list.setSelectedIndex(0, true);
		compass.commandAction(List.SELECT_COMMAND, list);
		assertTrue(Phone.paint(compass).texts.toString().indexOf("No average") >= 0);

		// Around north, 359 and 1 average to north, not to 180: a pass or two at 1 among 359s.
		feed(new String[] {"GPVTG,001.0,T,,M,010.0,N,018.5,K"});
		// Seeds three 359s while the course is 1 (from VTG 001.0); a plain mean would land near
		// 180.
		compass.nbVal = 3;
		compass.values[0] = compass.values[1] = compass.values[2] = 359;
		Thread.sleep(1500);
		assertEquals(0, compass.avg);
		Phone.command("Back");
	}

	@Test
	public void distanceFromTheOrigin() throws Exception {
		DistanceCanvas canvas = new DistanceCanvas(viewmap, viewmap.mainMenu, gps);
		viewmap.setCurrent(canvas);
		Phone.command("Set origin");
		// With no fix, Set origin raises an alert instead of setting an origin.
		Phone.waitForAlert("No fix");

		fixAt("4630.0000", "00637.5000");
		viewmap.setCurrent(canvas);
		Phone.command("Set origin");
		// 0.6 minute north is 0.01 degree from the origin.
		fixAt("4630.6000", "00637.5000");
		// 0.01 degree of latitude on a sphere of 6371 km.
		assertTrue(Phone.paint(canvas).texts.toString().indexOf("1111.94 meters") >= 0);
	}

	/** GPS's parsing rules: checksum, fix status. */
	@Test
	public void badChecksumOrNoFixIsNotTakenAsAFix() throws Exception {
		// GGA fix quality 0 is not a fix.
		feed(new String[] {"GPGGA,123519,4630.0000,N,00637.5000,E,0,00,,,M,,M,,"});
		assertFalse(gps.hasFix());
		fixAt("4630.0000", "00637.5000");
		assertTrue(gps.hasFix());
		// Checksum *00 does not match, so the sentence is dropped: latitude and time stay as
		// before.
		gps.messageReceived("$GPGGA,123520,4700.0000,N,00637.5000,E,1,08,0.9,372.0,M,48.0,M,,*00");
		assertEquals(46.5, gps.getCoordinates().getLatitude(), 0);
		assertEquals("12:35:19", gps.getTime());
		// RMC status V clears the fix.
		feed(new String[] {"GPRMC,123521,V,,,,,,,171226,,"});
		assertFalse(gps.hasFix());
	}
}
