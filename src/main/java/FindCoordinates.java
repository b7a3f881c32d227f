/*
 * Converts one GPS fix into the coordinate system selected in Options, once, in the constructor;
 * getResult then hands back the array. FileFinder takes result[0] and result[1] as the latitude
 * and longitude it tests against map bounds, so the array's units follow the chosen format. A
 * format code that no case matches, or an exception before the assignment, leaves the result null.
 */
import gps.Coordinates;
import gps.GPS;
import gps.utilities.Utilities;

class FindCoordinates {

    private GPS gps;
    private Options options;
    private Coordinates coordinates;
    /**
     * Null until a case of the switch assigns it; two entries for the degree formats, and whatever
     * length Utilities.toDatum returns for the others.
     */
    private double[] result;

    public FindCoordinates(Coordinates coordinates, Options options, GPS gps) {
        try {
            this.gps = gps;
            this.options = options;
            this.coordinates = coordinates;

            switch (options.getCoordinatesFormat()) {
                case Options.COORDINATES_FORMAT_DECIMAL_DEGREES:
                    result = new double[2];
                    // Truncates to six decimals with floor, which rounds toward minus infinity:
                    // 46.5191237 gives 46.519123, but -6.6322449 gives -6.632245.
                    result[0] = Math.floor(coordinates.getLatitude() * 1E6) / 1E6;
                    result[1] = Math.floor(coordinates.getLongitude() * 1E6) / 1E6;
                    break;
                case Options.COORDINATES_FORMAT_DEG_MIN_SEC:
                    result = new double[2];
                    // The string from degreesToDegreesMinSec must parse as a double, else the
                    // catch leaves the unparsed entries at 0.0 in the already created array; the
                    // second argument is 0 for latitude and 1 for longitude.
                    result[0] = Double.parseDouble(Utilities.degreesToDegreesMinSec(coordinates.getLatitude(), 0));
                    result[1] = Double.parseDouble(Utilities.degreesToDegreesMinSec(coordinates.getLongitude(), 1));
                    break;
                case Options.COORDINATES_FORMAT_CH1903:
                    // Only the CH1903 case adds the GPS altitude difference to the fix's altitude
                    // before the datum conversion; every other datum case passes the raw altitude.
                    result = Utilities.toDatum(coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getAltitude() + gps.getAltitudeDifference(), Options.COORDINATES_FORMAT_CH1903);
                    break;
                case Options.COORDINATES_FORMAT_NTF:
                    result = Utilities.toDatum(coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getAltitude(), Options.COORDINATES_FORMAT_NTF);
                    break;
                case Options.COORDINATES_FORMAT_LAMBERT_I:
                    result = Utilities.toDatum(coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getAltitude(), Options.COORDINATES_FORMAT_LAMBERT_I);
                    break;
                case Options.COORDINATES_FORMAT_LAMBERT_II:
                    result = Utilities.toDatum(coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getAltitude(), Options.COORDINATES_FORMAT_LAMBERT_II);
                    break;
                case Options.COORDINATES_FORMAT_LAMBERT_II_ETENDU:
                    result = Utilities.toDatum(coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getAltitude(), Options.COORDINATES_FORMAT_LAMBERT_II_ETENDU);
                    break;
                case Options.COORDINATES_FORMAT_LAMBERT_III:
                    result = Utilities.toDatum(coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getAltitude(), Options.COORDINATES_FORMAT_LAMBERT_III);
                    break;
                case Options.COORDINATES_FORMAT_LAMBERT_IV:
                    result = Utilities.toDatum(coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getAltitude(), Options.COORDINATES_FORMAT_LAMBERT_IV);
                    break;
                case Options.COORDINATES_FORMAT_LAMBERT_93:
                    result = Utilities.toDatum(coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getAltitude(), Options.COORDINATES_FORMAT_LAMBERT_93);
                    break;
                case Options.COORDINATES_FORMAT_BD_72:
                    result = Utilities.toDatum(coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getAltitude(), Options.COORDINATES_FORMAT_BD_72);
                    break;
                case Options.COORDINATES_FORMAT_LAMBERT_72:
                    result = Utilities.toDatum(coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getAltitude(), Options.COORDINATES_FORMAT_LAMBERT_72);
                    break;
            }
        } catch (Exception e) {
            // Every failure is only printed; the constructor still returns, so callers get a null
            // or partly filled result.
            System.err.println("Msg: " + e.toString());
        }
    }

    /**
     * Returns the stored array itself, so changes made by the caller show in later calls.
     */
    public double[] getResult() {
        return result;
    }
    
}
