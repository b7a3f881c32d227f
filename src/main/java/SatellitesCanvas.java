/*
 * Shows a table of the satellites in view (PRN, elevation, azimuth, SNR) read from a GPS object.
 * start() launches a background loop that repaints every five seconds until stop() or the Back
 * command sets the stop flag. The header is red while there is no fix.
 */
import gps.GPS;
import gps.Satellite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class SatellitesCanvas extends Canvas implements CommandListener, Runnable {

    private ViewMap viewmap;
    private Displayable nextDisplayable;
    private Command back;
    private GPS gps;
    /**
     * Volatile so that the worker loop sees a stop set from the command callback thread.
     */
    private volatile boolean stop = false;
    /**
     * Latches to true at the first fix and is never cleared, so the table keeps being drawn after
     * the fix is lost.
     */
    private boolean firstFix = false;
    private Thread thread;

    public SatellitesCanvas(ViewMap v, Displayable next, GPS gps) {
        this.gps = gps;
        viewmap = v;
        nextDisplayable = next;
        back = new Command("Back", Command.STOP, 0);
        addCommand(back);
        setCommandListener(this);
    }

    public void stop() {
        stop = true;
    }

    /**
     * Raises the stop flag and joins any previous thread before starting a new one, so only one
     * repaint loop runs. The join can wait through up to one five-second sleep.
     */
    public void start() {
        stop = true;
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (java.lang.InterruptedException e) {
        }
        stop = false;
        thread = new Thread(this, "main");
        thread.start();
    }

    public void commandAction(Command c, Displayable d) {
        if (c.equals(back)) {
            stop();
            viewmap.setCurrent(nextDisplayable);
        }
    }

    protected void paint(Graphics g) {
        g.setGrayScale(0xff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setGrayScale(0);

        if (gps.hasFix()) {
            g.setColor(0, 0, 0);
            firstFix = true;
        } else {
            g.setColor(230, 0, 0);
        }

        g.drawString("Informations about satellites in view", 10, 5, Graphics.TOP | Graphics.LEFT);

        if (!firstFix) {
            g.drawString("No data received.", 10, 40, Graphics.TOP | Graphics.LEFT);
        } else {
            try {
                Satellite[] satellites = gps.getSatellitesInView();
                Satellite satellite = new Satellite();

                g.drawString("PRN  Elevation  Azimuth  SNR", 10, 25, Graphics.TOP | Graphics.LEFT);

                // Row i is drawn at y = 17*i + 43; for example, the third satellite (i = 2) lands
                // at 77. The catch inside the loop skips a row whose entry cannot be read and
                // carries on with the rest.
                for (int i = 0; i < gps.getNumberOfSatellitesInView(); i++) {
                    try {
                        satellite = satellites[i];
                        g.drawString(Integer.toString(satellite.getPRN()), 10, 17 * i + 43, Graphics.TOP | Graphics.LEFT);
                        g.drawString(Integer.toString(satellite.getElevation()), 55, 17 * i + 43, Graphics.TOP | Graphics.LEFT);
                        g.drawString(Integer.toString(satellite.getAzimuth()), 110, 17 * i + 43, Graphics.TOP | Graphics.LEFT);
                        g.drawString(Integer.toString(satellite.getSNR()), 157, 17 * i + 43, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public void run() {
        while (!stop) {
            repaint();
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }
}
