package gps.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks Utilities against published values; each toDatum point is a WGS84 position whose
 * result was published with the same datum shift.
 */
public class UtilitiesTest {
	/** One meter, in degrees of latitude. */
	private static final double METER = 1 / 111000.0;

	/** Asserts {north, east} of toDatum within 1 m. */
	private static void assertGrid(double lat, double lon, int format, double north, double east) {
		double[] r = Utilities.toDatum(lat, lon, 0, format);
		assertEquals("north, format " + format, north, r[0], 1);
		assertEquals("east, format " + format, east, r[1], 1);
	}

	@Test
	public void formatsDegreesMinutesSeconds() {
		assertEquals("46.311234", Utilities.degreesToDegreesMinSec(46 + 31 / 60.0 + 12.34 / 3600, 0));
		// 59.996" rounds into the next minute; 7°59'59.999" into the next degree.
		assertEquals("46.320000", Utilities.degreesToDegreesMinSec(46 + 31 / 60.0 + 59.996 / 3600, 0));
		assertEquals("008.000000", Utilities.degreesToDegreesMinSec(7 + 59 / 60.0 + 59.999 / 3600, 1));
		String west = Utilities.degreesToDegreesMinSec(-(6 + 4 / 60.0 + 30.12 / 3600), 1);
		assertEquals("-006.043012", west);
		assertEquals(-6.043012, Double.parseDouble(west), 0);
	}

	@Test
	public void measuresGreatCircleDistance() {
		// Rosetta Code "Haversine formula": BNA (36.12, -86.67) to LAX (33.94, -118.40) is
		// 2887.2599506 km with R = 6372.8 km, hence 2886.4444 km with R = 6371 km.
		assertEquals(2886444.4, Utilities.distanceBetween(36.12, -86.67, 33.94, -118.40), 1);
	}

	@Test
	public void convertsToSwissGrid() {
		// swisstopo, approximate formulas WGS84 -> CH1903, worked example:
		// 46°02'38.87" N 8°43'49.79" E, h 650.60 m -> y 699999.76, x 99999.97, H 600.05 m.
		double[] r = Utilities.toDatum(46 + 2 / 60.0 + 38.87 / 3600, 8 + 43 / 60.0 + 49.79 / 3600, 650.60, 2);
		assertEquals(99999.97, r[0], 1);
		assertEquals(699999.76, r[1], 1);
		assertEquals(600.05, r[2], 1);
	}

	@Test
	public void convertsToFrenchGrids() {
		// orbisgis/cts test data (crstransform.csv, PROJ with NTF shift -168, -60, 320):
		// 50.345609791 N 2.114551393 E -> EPSG:27561 to 27564 (Lambert I to IV), 27572, 2154.
		double lat = 50.345609791, lon = 2.114551393;
		assertGrid(lat, lon, 4, 294079.132, 584202.918);
		assertGrid(lat, lon, 5, 594514.828, 584173.736);
		assertGrid(lat, lon, 6, 2594514.828, 584173.736);
		assertGrid(lat, lon, 7, 895712.712, 584106.985);
		assertGrid(lat, lon, 8, 1098366.118, -15731.795);
		assertGrid(lat, lon, 9, 7027895.263, 636890.740);
		// cs2cs output quoted in yageek/lambert: 48.8741427818 N 2.58331732871 E, h 0 ->
		// Lambert II étendu 618115.000 / 2430676.000, NTF height -43.055 m.
		assertGrid(48.8741427818, 2.58331732871, 6, 2430676.000, 618115.000);
		double[] ntf = Utilities.toDatum(48.8741427818, 2.58331732871, 0, 3);
		assertEquals(-43.055, ntf[2], 0.01);
		// orbisgis/cts: RGF93 48.844445839 N 2.424971108 E -> NTF 48.84451225 N 2.42567186 E,
		// computed with IGN's grid, which is 1.4 m from the 3-parameter shift here.
		ntf = Utilities.toDatum(48.844445839, 2.424971108, 0, 3);
		assertEquals(48.84451225, ntf[0], 2 * METER);
		assertEquals(2.42567186, ntf[1], 2 * METER / Math.cos(Math.toRadians(48.8)));
	}

	@Test
	public void convertsToBelgianGrids() {
		// PROJ 9.8.1 cs2cs (BD72 to WGS 84 (3), EPSG:15929) quoted in a proj_core test:
		// 50.95 N 3.12 E -> BD 72 50.9505346220 N 3.1187682820 E, Lambert 72 62252.8708 / 182927.9605.
		double[] bd72 = Utilities.toDatum(50.95, 3.12, 0, 10);
		assertEquals(50.9505346220, bd72[0], METER);
		assertEquals(3.1187682820, bd72[1], METER / Math.cos(Math.toRadians(50.95)));
		assertGrid(50.95, 3.12, 11, 182927.9605, 62252.8708);
		// proj4php test (cs2cs.mygeodata.eu, same NGI parameters):
		// 50.8044261264 N 3.35249345076 E -> 78367.0446 / 166486.5650.
		assertGrid(50.8044261264, 3.35249345076, 11, 166486.5650, 78367.0446);
	}
}
