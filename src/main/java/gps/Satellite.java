package gps;

/**
 * Stores the data describing location and properties of a particular satellite.
 */
public class Satellite {
    /**
     * Fields stay 0 until set, and no setter range-checks. Only setResidual is public, so other
     * values can only be changed by classes in package gps.
     */
    private int PRN; //internal ID of the satellite
    private int elev; //elevation of the satellite in degrees
    private int azi; //azimuth of the satellite in degrees
    private int SNR; //signal to noise ratio of the satelite in dB
    private float res; //residual

    /**
     * Set the internal prn of the satellite.
     * @param prn prn to set
     */
    void setPRN(int prn) {
        this.PRN = prn;
    }

    /**
     * Return the internal prn of the satellite
     * @return prn of the satellite
     */
    public int getPRN() {
        return this.PRN;
    }

    /**
     * Set elevation of the satellite.
     * @param elevation Elevation to set, in degrees.
     */
    void setElevation(int elevation) {
        this.elev = elevation;
    }

    /**
     * Return the elevation of the satellite.
     * @return Elevation of the satellite, in degrees.
     */
    public int getElevation() {
        return this.elev;
    }

    /**
     * Set the azimuth of the satellite.
     * @param azimuth Azimuth to set, in degrees.
     */
    void setAzimuth(int azimuth) {
        this.azi = azimuth;
    }

    /**
     * Return the azimuth of the satellite.
     * @return the azimuth of the satellite, in degrees.
     */
    public int getAzimuth() {
        return this.azi;
    }

    /**
     * Set SNR of the satellite.
     * @param SNR SNR to set, in dB
     */
    void setSNR(int SNR) {
        this.SNR = SNR;
    }

    /**
     * Return the SNR of the satellite.
     * @return SNR of the satellite, in dB.
     */
    public int getSNR() {
        return this.SNR;
    }
    
    /**
     * Returns the residual for the given satellite.
     * @return the residual
     */
    public float getResidual() {
        return this.res;
    }
    
    /**
     * Sets the residual for a satellite.
     * @param res new residual for the satellite
     */
    public void setResidual(float res) {
        this.res = res;
    }
}
