import gps.Coordinates;
import gps.GPS;
import gps.tracker.FileIO;
import gps.tracker.FileIOListener;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form that, on its own thread, converts the current GPS fix into the chosen coordinate format,
 * scans the .txt map descriptions under path and opens the map whose bounds contain the fix.
 * Back on the map shows nextDisplayable again.
 */
class FileFinder extends Form implements Runnable,
        FileIOListener, CommandListener {

    private double latitude;
    private double longitude;
   
    public String monurl;
    public String monurlFinal;
    private String myfile;
    boolean mapFound;
    
    private ViewMap viewmap;
    private GPS gps;
    private Options options;
    private double[] result;
    private FindCoordinates findcoordinates;
    private Displayable nextDisplayable;
   
    public String drives; 	
    private String[] coord;
    private String path;
     
    double lonPerPixel;
    double latPerPixel;
    double west;
    double north;
    double pixelWidth;
    double pixelHeight;
    
    Command cmdBack;
    

    public FileFinder(ViewMap viewmap, Displayable nextDisplayable, GPS gps,
            Options options, String path) {
        super("Where to search");
        
        this.gps = gps;
        this.options = options;
        this.nextDisplayable = nextDisplayable;
        this.viewmap = viewmap;
        this.path = path;
   		mapFound =false;
        cmdBack = new Command("Back", Command.EXIT, 0);
        
    }

    public void run() {

        Coordinates coordinates = gps.getCoordinates();

        findcoordinates = new FindCoordinates(coordinates, options, gps);
        result = findcoordinates.getResult();
        latitude = result[0];
        longitude = result[1];
        // Read from the store
        FileConnection fc = null;
        try {
    		fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
    		// List the .txt files, hidden ones included
    		Enumeration e = fc.list("*.txt", true);

    		while (e.hasMoreElements()) {
    			// Get each exposed file/directory name 
    			String fileName = (String)e.nextElement();
    			
    			 final String url=path+fileName;

    		     // Each read calls back on its own thread: this listener gives fileRead its own
    		     // file's path, one description at a time.
    		     new FileIO(new FileIOListener() {
    		    	 public void fileRead(int result, byte[] content) {
    		    		 synchronized (FileFinder.this) {
    		    			 monurl = url;
    		    			 FileFinder.this.fileRead(result, content);
    		    		 }
    		    	 }

    		    	 public void fileWritten(int result) {
    		    	 }

    		    	 public void fileAppended(int result) {
    		    	 }
    		     }).read(url);
    		}
    		fc.close();
    	}
    	catch (IOException ioe) {
    		System.out.println(ioe);
    		// The folder's connection is closed, and the user told that it can't be read.
    		try { if (fc != null) fc.close(); } catch (IOException e) {}
    		viewmap.showAlert("The map folder can't be read: " + path, false, viewmap.mainMenu);
    	}

    }

    public void start() {

        // Runs the lookup off the event thread, because opening and listing files can block or ask
        // the user for permission.
        Thread t = new Thread(this);
        
        try {
            t.start();
        } catch (Exception exc) {
            System.err.println(exc);
        }
    }

    /**
     * Called for each listed file, with monurl set to its path; the result code is only printed
     * and the content is parsed whatever it is.
     */
    public void fileRead(int result, byte[] content) {

        printResult(result);
        //content contient les infos du fichiers.txt
        String coord = new String(content);
                
        // The file holds fixed columns, one separator between fields: 0-8 lonPerPixel, 10-20
        // latPerPixel, 22-28 west, 30-36 north, 38-42 pixelWidth, then pixelHeight to the end.
        // Shorter content throws StringIndexOutOfBoundsException and a non-numeric field throws
        // NumberFormatException; neither is caught here.
        lonPerPixel = Double.parseDouble(coord.substring(0, 9));
        latPerPixel = Double.parseDouble(coord.substring(10, 21));
        west = Double.parseDouble(coord.substring(22, 29));
        north = Double.parseDouble(coord.substring(30, 37));
        pixelWidth = Double.parseDouble(coord.substring(38, 43));
        pixelHeight = Double.parseDouble(coord.substring(44,coord.length()));
        
        
        boolean insideLongitude=false;
        boolean insideLatitude=false;
        
        // The east edge is west + lonPerPixel * pixelWidth, e.g. 6.5 + 0.0001 * 1000 = 6.6; both
        // bounds are strict.
        if (west < longitude
        		 && longitude < (west + (lonPerPixel * pixelWidth)))
        {
        	insideLongitude=true;
        	
        }
        
        if ((north > latitude)
                && (latitude > (north + (latPerPixel * pixelHeight))))
        {
        	insideLatitude=true;
        }
        
        if (insideLongitude && insideLatitude){
        	
        	mapFound = true;

            // Pixel offsets into the image; dividing by -latPerPixel makes y grow downward, e.g.
            // lon 6.55 gives cx = 0.05 / 0.0001 = 500.
            double cx = (longitude - west) / lonPerPixel;
            double cy = (north - latitude) / (-latPerPixel);
                 
            // Swaps the last three characters for "jpg", so the image must sit beside its
            // description: "/maps/a.txt" becomes "/maps/a.jpg".
            monurlFinal = monurl.substring(0,monurl.length()-3) + "jpg";
            
            MapCanvas map = new MapCanvas(monurlFinal, (int)cx, (int)cy);
            map.addCommand(cmdBack);
            map.setCommandListener(this);
            viewmap.setCurrent(map);

        }else if (!mapFound) {
        	// Shown for each file whose bounds do not contain the fix, until one does.
        	viewmap.showAlert("No map corresponding...",
	                 false, viewmap.mainMenu);
        	
        }
    }

    public void fileWritten(int result) {
        printResult(result);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.equals(cmdBack)) {
            viewmap.setCurrent(nextDisplayable);
        }
    }

    public void fileAppended(int result) {
    }

    /**
     * FileIO result codes: STATE_OK success, the others errors; any other value prints nothing.
     */
    private void printResult(int result) {

        if (result == STATE_OK) {
            System.out.println("OK: Operation done successfully");
        }
        if (result == STATE_PROBLEM) {
            System.out.println("ERROR: A problem occured.");
        }
        if (result == STATE_NOT_READY) {
            System.out.println("ERROR: The class is not ready.");
        }
        if (result == STATE_FILENAME_NULL) {
            System.out.println("ERROR: Filename is null.");
        }
        if (result == FileIO.STATE_CONTENT_NULL) {
            System.out.println("ERROR: Content is null.");
        }
    }
    
    
}
