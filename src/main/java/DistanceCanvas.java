/*
 * Shows the distance, in meters, between an origin the user sets with the "Set origin" command and
 * the current GPS position. A background thread repaints once a second, and start() and stop()
 * control it as in the coordinates screen. Back only switches to the screen given at construction
 * and does not stop the thread.
 */
import gps.Coordinates;
import gps.GPS;
import gps.utilities.Utilities;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class DistanceCanvas extends Canvas implements CommandListener, Runnable {
    private Command back;
    private Command set;
    private ViewMap viewmap;
    private Displayable nextDisplayable;
    private GPS gps;
    private double originLong;
    private double originLat; 
    private Thread t;
    private volatile boolean stop = false;
    /**
     * Stays false until the first successful "Set origin" and is never cleared, so paint keeps
     * showing a distance after that.
     */
    private boolean gotOrigin = false;
    
    public DistanceCanvas(ViewMap viewmap, Displayable next, GPS gps) {
        this.viewmap = viewmap;
        this.nextDisplayable = next;
        this.gps = gps;
        this.setCommandListener(this);
        back = new Command("Back", Command.EXIT, 0);
        this.addCommand(back);
        set = new Command("Set origin", Command.ITEM, 1);
        this.addCommand(set);
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c.equals(back)) {
            viewmap.setCurrent(nextDisplayable);
        } else if (c.equals(set) && gps.hasFix()) {
            originLat = gps.getCoordinates().getLatitude();
            originLong = gps.getCoordinates().getLongitude();
            gotOrigin = true;
        } else if (c.equals(set) && !gps.hasFix()) {
            // Without a fix the origin is left as it was, and a warning alert is shown.
            viewmap.setCurrent(new Alert("No fix", "Origin cannot be set because the GPS has currently no fix", null, AlertType.WARNING));
        }
    }
    
    public void stop() {
        stop = true;
    }
    
    public void start() {
    	stop = true;
        try {
            if (t!= null) {
                t.join();
            }
        } catch (InterruptedException ie) {
        }
        // Cleared after the join so the new loop runs.
        stop = false;
        t = new Thread(this, "main");
        t.start();
    }
    
    public void run() {
        while (!stop) {
            repaint();
            try {
                // A one-second repaint period, slower than the 500 ms of the coordinates screen.
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }
    
    protected void paint(Graphics g) {
        g.setGrayScale(255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setGrayScale(0);
        // No origin has been set yet
        if (!gotOrigin) {
            g.setColor(0, 0, 0);
            g.drawString("Distance from origin :",10,10,Graphics.TOP|Graphics.LEFT);
        	g.drawString("No origin.",10,30,Graphics.TOP|Graphics.LEFT);
        // Once we have a fix we show the distance
        } else if (gps.hasFix()) {
            Coordinates coord = gps.getCoordinates();
            double distance = Utilities.distanceBetween(originLat,originLong,coord.getLatitude(),coord.getLongitude());
            // For example, 1234.5678 becomes 123456.78, floors to 123456 and gives 1234.56; the
            // digits are cut, not rounded.
            distance = Math.floor(distance*100)/100; // Round the result at two digits
            g.setColor(0, 0, 0);
            g.drawString("Distance from origin :",10,10,Graphics.TOP|Graphics.LEFT);
        	g.drawString(Double.toString(distance)+" meters",10,30,Graphics.TOP|Graphics.LEFT);
        } else if (!gps.hasFix()) {
        	// With an origin set but no fix, the screen shows 0 in red rather than a stale
        	// distance.
        	g.setColor(230, 0, 0);
        	g.drawString("Distance from origin :",10,10,Graphics.TOP|Graphics.LEFT);
            g.drawString("0",10,30,Graphics.TOP|Graphics.LEFT);
        }
    }

}
