import gps.GPS;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Compass screen.
 * 
 * The heading shown is an average of the last azimuth values, each taken within 180 degrees of
 * the latest.
 * 
 * This class is basically a Canvas that displays the compass and a list that is 
 * used to display various options.
 */
public class Compass extends Canvas implements Runnable, CommandListener
{
	/**
	 * All average options.
	 */
	final String[] VALUES_STRING = {
  				 "No average",     "Every 2 values",     "Every 3 values", 
					 "Every 5 values", 	 "Every 7 values",   "Every 10 values", 
                       "Every 15 values",    "Every 20 values" };
	
	/**
	 * Corresponding integer values to VALUES_STRING.
	 */
	final int[]    VALUES_INT    = {	1, 2, 3, 5, 7, 10, 15, 20 };
	
	/**
	 * Viewmap of the application.
	 */
	ViewMap viewmap;
	
	/**
	 * GPS object used to store common gps information.
	 */
	GPS gps;
	
	/**
	 * Next screen to be shown.
	 */
	Displayable nextDisplayable;
	
  /**
   * List that is used to show the options.
   */
	List list;
	
	/**
	 * Commands of the various buttons.
	 */
	Command cmdBack,
	        cmdAvg;
  
	Command cmdListBack;
	
	/**
	 * Whether the compass thread should stop; volatile, as Back sets it on another thread.
	 */
	volatile boolean stop;
  
  /**
   * Array used to store the last values that should be averaged.
   */
  double[] values = new double[20];
  
  /**
   * Number of values to take into account when calculating the mean.
   */
  int nbVal;
  
  /**
   * Array index used to store the various azimuth values.
   */
  int index;
  
  /**
   * Current average.
   */
  int avg;
  
  /**
   * Whether the current azimuth is outdated.
   */
  boolean outdated;
  
	/**
	 * Constructs a new compass screen.
	 * 
	 * @param viewmap          Viewmap used for the screen management.
	 * @param nextDisplayable  Screen to be shown once it's finished.
	 * @param gps              GPS object to get the latest location information.
	 */
	public Compass(ViewMap viewmap, Displayable nextDisplayable, GPS gps)
	{
		this.viewmap = viewmap;
		this.gps = gps;
		this.nextDisplayable = nextDisplayable;
		
		cmdBack = new Command("Back", Command.EXIT, 0);
		addCommand(cmdBack);
		
		cmdAvg = new Command("Average", Command.ITEM, 0);
		addCommand(cmdAvg);
    
    setCommandListener(this);
    
    // run() divides by nbVal, so it starts at 3 values until one is picked from the Average list.
    if (nbVal == 0)
    {
      nbVal = 3;
    }
		
		stop = false;
		
		// Starts the compass
		new Thread(this).start();
		
		this.viewmap.setCurrent(this);
	}
	
	/**
	 * This thread keeps the compass updated.
	 */
	public void run()
	{
    double sum;
		String time = gps.getTime();
		// Starting at 3 makes the first pass count as outdated until the GPS time has changed at
		// least once.
		int count = 3;
		
		while (!stop)
		{
			String time2 = gps.getTime();
			if(time2 != null)
			{
				// A new GPS time resets the counter. The same time seen on more than three passes
				// in a row (about three seconds at one pass per second) marks the heading as
				// outdated.
				if(!time2.equals(time)) count = 0;
				time = time2;
				outdated = (++count > 3);
			}
      
      // Computes the mean.
      index = (index >= (nbVal - 1)) ? 0 : index + 1;
      try
      {
        // Slots 0 to nbVal-1 form a ring buffer. Slots past nbVal are ignored, and after nbVal
        // grows the new slots keep older values until the ring reaches them.
        values[index] = gps.getAzimuth();
      }
      catch(Exception e)
      {
        // A failed read is averaged in as 0, which counts as a heading of north.
        values[index] = 0;
      }
      sum = 0;
      // Each value counts within 180 degrees of the latest one, so 359 and 1 average to 0, not 180.
      for(int i=0; i<nbVal; i++)	sum += values[i] + ((values[i] - values[index] > 180) ? -360 : ((values[index] - values[i] > 180) ? 360 : 0));
      sum /= nbVal;
      // Back between 0 and 360 degrees.
      sum = (sum + 360) % 360;
      avg = (int) sum;
      // Rounds half up: a mean of 12.5 gives 13, and 12.4 gives 12.
      if((sum - Math.floor(sum)) >= 0.5)
      {
        avg++;
      }
      // 359.5 and above round to 360, which is north: shown as 0.
      avg %= 360;
      
      repaint();
      
      try 
      { 
        // One pass per second. Both the average window and the outdated check count passes, not
        // seconds.
        Thread.sleep(1000);
      }
      catch(Exception e)
      {
      
      }
		}
    
    System.out.println("Compass.run: finished execution");
	}

  /**
   * Manages the various actions taken by the commands.
   */
	public void commandAction(Command c, Displayable s)
	{
		if(c.equals(cmdBack))
		{
			// The thread only sees this flag after it finishes its current pass and sleep.
			stop = true;
			viewmap.setCurrent(nextDisplayable);
		}
    
    if(c.equals(cmdAvg))
    {
      // The selected index is looked up in VALUES_INT, so VALUES_STRING and VALUES_INT must stay
      // in the same order and have the same length.
      list = new List("Average", List.IMPLICIT, VALUES_STRING, null);
      cmdListBack = new Command("Back", Command.ITEM, 0);
      list.addCommand(cmdListBack);
      list.setCommandListener(this);
      viewmap.setCurrent(list);
    }
    
    if(c.equals(cmdListBack))
    {
      viewmap.setCurrent(this);
    }
    
    if(c.equals(List.SELECT_COMMAND))
    {
      nbVal = VALUES_INT[list.getSelectedIndex()];
      viewmap.setCurrent(this);
    }
	}
	
	/**
	 * Paints the compass screen.
	 */
	public void paint(Graphics g)
	{
		int w = this.getWidth();   // Width of the canvas
		int h = this.getHeight();  // Height of the canvas
		int cx,  // X coordinate of the origin of the compass.
		    cy,  // Y coordinate of the origin of the compass.
		    r,   // Radius of the compass.
		    x,   // Variable used to store angle coords.
		    y;   // Same as x.
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h); // Starts by drawing a white background.
		
		// If there is no GPS data, we just print a warning message and return.
		if (!gps.hasFix())
		{
			g.setColor(0xFF0000);
			g.drawString("No data", 2, h, Graphics.BOTTOM|Graphics.LEFT);
			
			return;
		}
		
		// Determines the coordinates of the center of the compass and computes 
		// the compass radius.
		cx = w / 2;
		// Reserves 30 pixels at the bottom for the two text lines drawn below the compass.
		cy = (h - 30) / 2;
		// Keeps a 10-pixel margin between the circle and the drawing area's edge.
		r = Math.min(cx, cy) - 10;
		
		// Draws the compass and its axis.
		g.setColor(0x0000FF);
		g.drawArc(cx - r, cy - r, r * 2, r * 2, 0, 360);
		g.drawLine(cx, cy - r, cx, cy + r);
		g.drawLine(cx - r, cy, cx + r, cy);
		
		// With N = north = 0 deg and angles going from west to east, we can 
		// subtract the current heading to have the real heading position from 
		// 0 deg to 360 deg. The given position must also be shifted  by 90 
		// degrees.
		x = getCircleCoordX(r, 360 - (avg));
		// Example: with avg 90 (heading east), the angle is 270, which is drawn to the left. So
		// the red needle shows where north is relative to the heading.
		y = getCircleCoordY(r, 360 - (avg));
		
		// Draws the red point of the compass.
		g.setColor(0xFF0000);
		// Screen y grows downward, so y is subtracted to draw upward.
		g.drawLine(cx, cy, cx + x, cy - y);
		g.fillArc(cx + x - 4, cy - y - 4, 8, 8, 0, 360);
		
		// Draws the green point of the compass.
		g.setColor(0x00B400);
		// The green point is drawn opposite the red one.
		g.drawLine(cx, cy, cx - x, cy + y);
		g.fillArc(cx - x - 4, cy + y - 4, 8, 8, 0, 360);
    
    if(outdated)
    {
      g.setColor(0xFF0000);
    }
    else
    {
      g.setColor(0x0000FF);
    }
		// Shows the latest raw azimuth, not the average.
		g.drawString("Current heading: " + gps.getAzimuth() + "\u00B0", 2, h - 15, Graphics.BOTTOM|Graphics.LEFT);
    // nbVal 1 means only the latest value is averaged.
    if(nbVal == 1)
    {
      g.drawString("No average", 2, h, Graphics.BOTTOM|Graphics.LEFT);
    }
    else
    {
      g.drawString("Average: " + avg + "\u00B0   (" + nbVal + " values)", 2, h, Graphics.BOTTOM|Graphics.LEFT);
    }
	}

	/**
	 * Returns the x coordinate of a point in a circle.
	 */
	public static int getCircleCoordX(int radius, int angle)
	{
		// Converts a compass angle (0 up, clockwise) into a math angle (0 right,
		// counterclockwise). Angle 0 gives 90, pointing up, and angle 90 gives 0, pointing right.
		return (int) (radius * Math.cos(Math.toRadians(((450 - angle) % 360))));
	}

	/**
	 * Returns the y coordinate of a point in a circle.
	 */
	public static int getCircleCoordY(int radius, int angle)
	{
		// Same conversion as getCircleCoordX. A positive result means upward, so callers subtract
		// it from screen y.
		return (int) (radius * Math.sin(Math.toRadians(((450 - angle) % 360))));
	}
  
}
