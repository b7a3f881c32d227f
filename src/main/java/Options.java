/*
 * Holds the user's settings in memory, loads them from the record store named "ViewMap save1"
 * through SaveLoad when constructed, and writes them back only when save() is called; the setters
 * alone change nothing stored. The public constants are the codes the settings take, the
 * coordinate codes being those FindCoordinates switches on. When loading fails in any way, all six
 * settings fall back to their defaults.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * This class contains all the user's options
 */
public class Options {

    // Constants for auto connect
    public static final int AUTO_CONNECT_ENABLE = 0,
            AUTO_CONNECT_DISABLE = 1;
    // Constants for altitude format
    public static final int ALTITUDE_FORMAT_METERS = 0,
            ALTITUDE_FORMAT_FEET = 1;
    // Constants for coordinates format
    public static final int COORDINATES_FORMAT_DECIMAL_DEGREES = 0,
            COORDINATES_FORMAT_DEG_MIN_SEC = 1,
            COORDINATES_FORMAT_CH1903 = 2,
            COORDINATES_FORMAT_NTF = 3,
            COORDINATES_FORMAT_LAMBERT_I = 4,
            COORDINATES_FORMAT_LAMBERT_II = 5,
            COORDINATES_FORMAT_LAMBERT_II_ETENDU = 6,
            COORDINATES_FORMAT_LAMBERT_III = 7,
            COORDINATES_FORMAT_LAMBERT_IV = 8,
            COORDINATES_FORMAT_LAMBERT_93 = 9,
            COORDINATES_FORMAT_BD_72 = 10,
            COORDINATES_FORMAT_LAMBERT_72 = 11;
    // Constants for speed format
    public static final int SPEED_KMH = 0,
            SPEED_MPH = 1,
            SPEED_KNOTS = 2,
            SPEED_MS = 3;
    // Default values for the options
    private static final int meters_Default = ALTITUDE_FORMAT_METERS,
            coordinatesFormat_Default = COORDINATES_FORMAT_CH1903,
            connectLast_Default = AUTO_CONNECT_ENABLE,
            speedFormat_Default = SPEED_KMH,
            trackerDelay_Default = 5;
    private static final String filepath_Default = "No file";
    private SaveLoad saveLoad = new SaveLoad("ViewMap save1");
    private int meters;
    private int coordinatesFormat;
    private int connectLast;
    private int trackerDelay;
    private int speedFormat;
    private String filepath;
    /**
     * The raw strings last read from the store; stays null if loading threw before assigning it.
     */
    private Vector values;

    /**
     * Creates a new instance of Options
     */
    public Options() {
        // Load the options from the store
        try {
            // Any failure here, such as a missing store, fewer than six values or a non-numeric
            // string, lands in the catch.
            values = saveLoad.loadRecordStore();
            
            // Values are stored in this order: SpeedFormat Filepath TrackerDelay ConnectLast CoordinatesFormat Meters
            meters = Integer.parseInt((String) values.elementAt(0));
            // The positions read here are the reverse of the order save() writes; a new option
            // needs matching positions in both.
            coordinatesFormat = Integer.parseInt((String) values.elementAt(1));
            connectLast = Integer.parseInt((String) values.elementAt(2));
            trackerDelay = Integer.parseInt((String) values.elementAt(3));
            filepath = (String) values.elementAt(4);
            speedFormat = Integer.parseInt((String) values.elementAt(5));
        } catch (Exception e) {
            // Applies the default values if there is no available saved options
            
            this.meters = meters_Default;
            // All six are reset, including any already parsed before the failure, so no mix of
            // stored and default values survives.
            this.coordinatesFormat = coordinatesFormat_Default;
            this.connectLast = connectLast_Default;
            this.trackerDelay = trackerDelay_Default;
            this.filepath = filepath_Default;
            this.speedFormat = speedFormat_Default;
        }
    }

    public void setMeters(int meters) {
        this.meters = meters;
    }

    /**
     * No range check: a code outside the twelve coordinate constants makes FindCoordinates leave
     * its result null.
     */
    public void setCoordinatesFormat(int coordinatesFormat) {
        this.coordinatesFormat = coordinatesFormat;
    }

    public void setConnectLast(int connectLast) {
        this.connectLast = connectLast;
    }

    public void setSpeedFormat(int speedFormat) {
        this.speedFormat = speedFormat;
    }

    public void setTrackerDelay(int trackerDelay) {
        // Values below 1 reset to the default of 5, e.g. 0 or -3 both store 5.
        if (trackerDelay >= 1) {
            this.trackerDelay = trackerDelay;
        } else {
            this.trackerDelay = Options.trackerDelay_Default;
        }
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public int getMeters() {
        return meters;
    }

    public int getCoordinatesFormat() {
        return coordinatesFormat;
    }

    public int getConnectLast() {
        return connectLast;
    }

    public int getTrackerDelay() {
        return trackerDelay;
    }

    public int getSpeedFormat() {
        return speedFormat;
    }

    public String getFilepath() {
        return filepath;
    }

    /**
     * These return the fixed defaults, whatever the current settings are.
     */
    public int getMetersDefault() {
        return meters_Default;
    }

    public int getConnectLastDefault() {
        return connectLast_Default;
    }

    public int getCoordinatesFormatDefault() {
        return coordinatesFormat_Default;
    }

    public int getTrackerDelayDefault() {
        return trackerDelay_Default;
    }

    public int getSpeedFormatDefault() {
        return speedFormat_Default;
    }

    public String getFilepathDefault() {
        return filepath_Default;
    }

    /**
     * Returns false when the store could not be written, so the caller can tell the user.
     */
    public boolean save() {
        try {
            // Records are cleared before the six writes, and a failure partway stops the remaining
            // writes.
            saveLoad.deleteAllRecordStore();

            saveLoad.saveRecordStore(Integer.toString(speedFormat));
            saveLoad.saveRecordStore(filepath);
            saveLoad.saveRecordStore(Integer.toString(trackerDelay));
            saveLoad.saveRecordStore(Integer.toString(connectLast));
            saveLoad.saveRecordStore(Integer.toString(coordinatesFormat));
            saveLoad.saveRecordStore(Integer.toString(meters));
        } catch (RecordStoreException ex) {
            // Only RecordStoreException is caught; any unchecked exception from SaveLoad
            // propagates to the caller.
            ex.printStackTrace();
            return false;
        }
        return true;
    }
}
