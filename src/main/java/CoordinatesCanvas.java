/*
 * Shows the GPS time, the position in the coordinate format chosen in the options, the altitude,
 * the direction and the speed, repainted by a background thread. start() ends any earlier refresh
 * thread by raising the stop flag and joining it, then starts a new thread that calls repaint()
 * every 500 ms until stop() is called. The Back command stops that thread and switches to the
 * screen given at construction. paint reads the GPS and the options on every repaint, so a changed
 * format shows at the next refresh.
 */
import gps.Coordinates;
import gps.GPS;
import gps.utilities.Utilities;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class CoordinatesCanvas extends Canvas implements CommandListener, Runnable {
    private ViewMap viewmap;
    private Displayable nextDisplayable;
    private Command back;
    private GPS gps;
    /**
     * Volatile so that a stop set from the UI thread is seen by the loop in run() on its next
     * pass.
     */
    private volatile boolean stop = false;
    /**
     * Latched by paint on the first fix and never cleared here, so after a fix is lost the last
     * values stay on screen, drawn in red.
     */
    private boolean firstFix = false;
    /**
     * The current refresh thread, which start() joins before replacing it.
     */
    private Thread t;
    private Options options;

    public CoordinatesCanvas(ViewMap viewmap, Displayable next, GPS gps,
            Options options) {
        this.gps = gps;
        this.viewmap = viewmap;
        this.nextDisplayable = next;
        this.options = options;
        back = new Command("Back", Command.EXIT, 0);
        this.addCommand(back);
        this.setCommandListener(this);
    }

    public void stop() {
        stop = true;
    }
    
    public void start() {
    	// Raised before the join so the old loop ends; without it join() would wait on a thread
    	// that never exits.
    	stop = true;
        try {
            if (t!= null) {
                t.join();
            }
        } catch (InterruptedException ie) {
        }
        // Cleared only after the old thread has ended, so the new loop runs and the old one cannot
        // start again.
        stop = false;
        t = new Thread(this, "main");
        t.start();
    }

    public void commandAction(Command c, Displayable d) {
        if (c.equals(back)) {
            // Ends the refresh loop before leaving, so no thread keeps repainting a hidden canvas.
            stop();
            viewmap.setCurrent(nextDisplayable);
        }
    }

    protected void paint(Graphics g) {
        g.setGrayScale(255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setGrayScale(0);
        // The text colour tells the fix state: black while the GPS has a fix, red while it has
        // none.
        if (gps.hasFix()) {
            g.setColor(0, 0, 0);
            firstFix = true;
        } else {
        	g.setColor(230, 0, 0);
        }
        Coordinates coord = gps.getCoordinates();
        // No fix received yet
        if (!firstFix) {
            // Drawn only until the first fix; after that the fields below are drawn even without a
            // fix.
            g.drawString("No data received.", 10, 30, Graphics.TOP|Graphics.LEFT);
        // Once we got first fix
        } else {	
        	// Rows are laid out 20 pixels apart from y = 10 down to y = 130.
        	g.drawString("Time: " + gps.getTime(),10,10,Graphics.TOP|Graphics.LEFT);
        	// Any format not in the case labels draws no coordinate lines, but time, altitude,
        	// speed and direction are still drawn.
        	switch (options.getCoordinatesFormat()) {
        		case Options.COORDINATES_FORMAT_DECIMAL_DEGREES: // LatLong WGS84
        			g.drawString("Decimal Degrees",10,30,Graphics.TOP|Graphics.LEFT);
        			// Multiplying by 1000000, flooring and dividing keeps six decimals: 46.1234567
        			// gives 46.123456. Floor rounds down, so -6.1234567 gives -6.123457.
        			g.drawString("Latitude: "+Math.floor(coord.getLatitude()* 1000000) / 1000000, 10, 50, Graphics.TOP|Graphics.LEFT);
        			g.drawString("Longitude: "+Math.floor(coord.getLongitude()* 1000000) / 1000000, 10, 70, Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.COORDINATES_FORMAT_DEG_MIN_SEC: // DMS WGS84
        			g.drawString("Degrees minutes seconds",10,30,Graphics.TOP|Graphics.LEFT);
        			// The same helper serves both axes; the second argument is 0 for latitude and
        			// 1 for longitude.
        			g.drawString("Latitude: "+Utilities.degreesToDegreesMinSec(coord.getLatitude(),0), 10, 50, Graphics.TOP|Graphics.LEFT);
        			g.drawString("Longitude: "+Utilities.degreesToDegreesMinSec(coord.getLongitude(),1), 10, 70, Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.COORDINATES_FORMAT_CH1903: // CH1903
        			double[] xychvd = {0,0,0};
        			g.drawString("CH1903",10,30,Graphics.TOP|Graphics.LEFT);
        			// Only this datum adds gps.getAltitudeDifference() to the altitude. The last
        			// argument is the case's format. Index 1 of the result is shown as X and
        			// index 0 as Y.
        			xychvd = Utilities.toDatum(coord.getLatitude(),coord.getLongitude(),coord.getAltitude() + gps.getAltitudeDifference(),Options.COORDINATES_FORMAT_CH1903);
        			g.drawString("X: "+xychvd[1], 10, 50, Graphics.TOP|Graphics.LEFT);
        			g.drawString("Y: "+xychvd[0], 10, 70, Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.COORDINATES_FORMAT_NTF: // NTF
        			double[] xylt = {0,0,0};
        			g.drawString("NTF",10,30,Graphics.TOP|Graphics.LEFT);
        			// As for CH1903, index 1 of the result is drawn as X and index 0 as Y, but the
        			// altitude is passed without the GPS altitude difference.
        			xylt = Utilities.toDatum(coord.getLatitude(),coord.getLongitude(),coord.getAltitude(),Options.COORDINATES_FORMAT_NTF);
        			g.drawString("X: "+xylt[1], 10, 50, Graphics.TOP|Graphics.LEFT);
        			g.drawString("Y: "+xylt[0], 10, 70, Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.COORDINATES_FORMAT_LAMBERT_I: // Lambert I
        			double[] xyl1 = {0,0,0};
        			g.drawString("Lambert I",10,30,Graphics.TOP|Graphics.LEFT);
        			xyl1 = Utilities.toDatum(coord.getLatitude(),coord.getLongitude(),coord.getAltitude(),Options.COORDINATES_FORMAT_LAMBERT_I);
        			g.drawString("X: "+xyl1[1], 10, 50, Graphics.TOP|Graphics.LEFT);
        			g.drawString("Y: "+xyl1[0], 10, 70, Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.COORDINATES_FORMAT_LAMBERT_II: // Lambert II
        			double[] xyl2 = {0,0,0};
        			g.drawString("Lambert II",10,30,Graphics.TOP|Graphics.LEFT);
        			xyl2 = Utilities.toDatum(coord.getLatitude(),coord.getLongitude(),coord.getAltitude(),Options.COORDINATES_FORMAT_LAMBERT_II);
        			g.drawString("X: "+xyl2[1], 10, 50, Graphics.TOP|Graphics.LEFT);
        			g.drawString("Y: "+xyl2[0], 10, 70, Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.COORDINATES_FORMAT_LAMBERT_II_ETENDU: // Lambert II étendu
        			double[] xyl2et = {0,0,0};
        			g.drawString("Lambert II étendu",10,30,Graphics.TOP|Graphics.LEFT);
        			xyl2et = Utilities.toDatum(coord.getLatitude(),coord.getLongitude(),coord.getAltitude(),Options.COORDINATES_FORMAT_LAMBERT_II_ETENDU);
        			g.drawString("X: "+xyl2et[1], 10, 50, Graphics.TOP|Graphics.LEFT);
        			g.drawString("Y: "+xyl2et[0], 10, 70, Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.COORDINATES_FORMAT_LAMBERT_III: // Lambert III
        			double[] xyl3 = {0,0,0};
        			g.drawString("Lambert III",10,30,Graphics.TOP|Graphics.LEFT);
        			xyl3 = Utilities.toDatum(coord.getLatitude(),coord.getLongitude(),coord.getAltitude(),Options.COORDINATES_FORMAT_LAMBERT_III);
        			g.drawString("X: "+xyl3[1], 10, 50, Graphics.TOP|Graphics.LEFT);
        			g.drawString("Y: "+xyl3[0], 10, 70, Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.COORDINATES_FORMAT_LAMBERT_IV: // Lambert IV
        			double[] xyl4 = {0,0,0};
        			g.drawString("Lambert IV",10,30,Graphics.TOP|Graphics.LEFT);
        			xyl4 = Utilities.toDatum(coord.getLatitude(),coord.getLongitude(),coord.getAltitude(),Options.COORDINATES_FORMAT_LAMBERT_IV);
        			g.drawString("X: "+xyl4[1], 10, 50, Graphics.TOP|Graphics.LEFT);
        			g.drawString("Y: "+xyl4[0], 10, 70, Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.COORDINATES_FORMAT_LAMBERT_93: // Lambert 93
        			double[] xyl93 = {0,0,0};
        			g.drawString("Lambert 93",10,30,Graphics.TOP|Graphics.LEFT);
        			xyl93 = Utilities.toDatum(coord.getLatitude(),coord.getLongitude(),coord.getAltitude(),Options.COORDINATES_FORMAT_LAMBERT_93);
        			g.drawString("X: "+xyl93[1], 10, 50, Graphics.TOP|Graphics.LEFT);
        			g.drawString("Y: "+xyl93[0], 10, 70, Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.COORDINATES_FORMAT_BD_72: // BD72
        			double[] bd72 = {0,0,0};
        			g.drawString("BD 72",10,30,Graphics.TOP|Graphics.LEFT);
        			bd72 = Utilities.toDatum(coord.getLatitude(),coord.getLongitude(),coord.getAltitude(),Options.COORDINATES_FORMAT_BD_72);
        			g.drawString("X: "+bd72[1], 10, 50, Graphics.TOP|Graphics.LEFT);
        			g.drawString("Y: "+bd72[0], 10, 70, Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.COORDINATES_FORMAT_LAMBERT_72: // Lambert 72
        			double[] xyl72 = {0,0,0};
        			g.drawString("Lambert 72",10,30,Graphics.TOP|Graphics.LEFT);
        			xyl72 = Utilities.toDatum(coord.getLatitude(),coord.getLongitude(),coord.getAltitude(),Options.COORDINATES_FORMAT_LAMBERT_72);
        			g.drawString("X: "+xyl72[1], 10, 50, Graphics.TOP|Graphics.LEFT);
        			g.drawString("Y: "+xyl72[0], 10, 70, Graphics.TOP|Graphics.LEFT);
        			break;
        	}
        	// Only the meters format shows meters. Every other value shows feet.
        	if (options.getMeters()==Options.ALTITUDE_FORMAT_METERS) {
        		// The altitude comes from the coordinates read at the top of paint, not from a
        		// fresh GPS call.
        		g.drawString("Altitude (meters): "+Float.toString(coord.getAltitude()),10,90,Graphics.TOP|Graphics.LEFT);
            } else {
            	g.drawString("Altitude (feets): "+Float.toString(Utilities.metersToFeet(coord.getAltitude())),10,90,Graphics.TOP|Graphics.LEFT);
            }		
        	// Drawn at y = 130, one row below the speed line at y = 110.
        	g.drawString("Direction: "+Float.toString(gps.getAzimuth()),10,130,Graphics.TOP|Graphics.LEFT);
        	// The four speed formats pick the unit. Any other value draws no speed line.
        	switch (options.getSpeedFormat()) {
        		case Options.SPEED_KMH:
        			g.drawString("Speed (kmh): "+Float.toString(gps.getSpeedKmh()),10,110,Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.SPEED_MPH:
        			g.drawString("Speed (mph): "+Float.toString(gps.getSpeedMph()),10,110,Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.SPEED_KNOTS:
        			g.drawString("Speed (knot): "+Float.toString(gps.getSpeedKnot()),10,110,Graphics.TOP|Graphics.LEFT);
        			break;
        		case Options.SPEED_MS:
        			g.drawString("Speed (m/s): "+Float.toString(gps.getSpeedMS()),10,110,Graphics.TOP|Graphics.LEFT);
        			break;
        	}
        }
    }
    
    /**
     * Each pass checks the stop flag and then sleeps, so after stop() the thread ends within about
     * one 500 ms sleep.
     */
    public void run() {
        while (!stop) {
            repaint();
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                // An interrupt only prints its trace; the loop goes on until the stop flag is set.
                ie.printStackTrace();
            }
        }
    }

}
