import gps.BluetoothConnection;
import gps.GPS;
import gps.tracker.Tracker;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet that owns the one Bluetooth connection, GPS and tracker, builds every screen once, and
 * routes main-menu choices to them by index.
 */
public class ViewMap extends MIDlet implements MenuListener, Runnable, ItemCommandListener {
	private Form form;
	private Alert alStatus;
	private static final int ALERT_DISPLAY_TIME = 3000;
	Image im;
	public static final String NO_FILE = "/MemoryStick/Cartes/";
	private FileFinder filefinder; 
	private String monurl;
	private String monurlFinal;
	String monurl2  = null;	

	private boolean alpha;
	
	private static GPS gps;
	private static Tracker tracker;
	private Display display;
	public Menu mainMenu;
	/**
	 * Parallel to itemsFull, and menuItemChoosen dispatches on these positions, so reordering or
	 * inserting entries changes what each index opens.
	 */
	private static final String[] items = {"Connect", "Coordinates", "Satellites", "Tracker", "Compass", "Distance",  "GPS config", "Options", "Disconnect", "Exit", "View","Directory"};
	private static final String[] itemsFull = {"Search and connect", "Show were you are", "Infos about satellites", "Records your movements", "Compass", "Distance from a point", "Configure your GPS device", "Change the options", "Disconnect", "Exit", "View on the Map", "Choose directory"};
	private Options options;
	private OptionsForm optionsForm;
	private TrackerForm trackerForm;
	private CoordinatesCanvas coordinatesCanvas;
	private FlashbackLight flashbackLight;
	private SatellitesCanvas satelliteCanvas;
	private ConfigurationForm configurationForm;
	private DistanceCanvas distanceCanvas;
	private ConnectForm connectForm;
	private static BluetoothConnection bt;
	
	
	
	
	//FILE CHOOSER
	StringItem siFilename;
	StringItem siFilename2;
	StringItem siFilenameCurrent;
	Command cmdBrowse;
	Command cmdSelect;
	Command cmdReturn;

	String mapsFolder = "Cartes/";
	
	
	
	public ViewMap() {
		alpha = false; 
							
		bt = new BluetoothConnection();
		gps = new GPS(bt);
		display = Display.getDisplay(this);
		mainMenu = new Menu(items, itemsFull, this);
		
		// Each screen below is handed mainMenu as the screen to go back to: display.getCurrent()
		// can still be null here, as the display may show the menu only later.
		display.setCurrent(mainMenu);

		connectForm = new ConnectForm(this, mainMenu, bt);
		distanceCanvas = new DistanceCanvas(this, mainMenu, gps);

		options = new Options();
		
		flashbackLight = new FlashbackLight(display);
		coordinatesCanvas = new CoordinatesCanvas(this, mainMenu, gps, options);
		satelliteCanvas = new SatellitesCanvas(this, mainMenu, gps);
		trackerForm = new TrackerForm(this, mainMenu, options, gps);
		// A tracker is built only when getMeters() is meters or feet; any other value leaves it
		// null.
		if (options.getMeters() == Options.ALTITUDE_FORMAT_METERS) { //if using m
			tracker = new Tracker(gps, options.getTrackerDelay(), options.getCoordinatesFormat(), true, trackerForm);
		}
		else if (options.getMeters() == Options.ALTITUDE_FORMAT_FEET) { //if using ft
			tracker = new Tracker(gps, options.getTrackerDelay(), options.getCoordinatesFormat(), false, trackerForm);
		}
		optionsForm = new OptionsForm(this, mainMenu, options, tracker);
		configurationForm = new ConfigurationForm(this, mainMenu, gps);
		//START VIEW ON MAP
		form = new Form("FileChooser");
		cmdBrowse = new Command("Browse", Command.ITEM, 0);
		cmdSelect = new Command("Select dir", Command.ITEM, 1);	
		cmdReturn = new Command("Return to Main Menu", Command.ITEM, 1);
		siFilename = new StringItem("Filename: ", NO_FILE, Item.HYPERLINK);
		// Each setDefaultCommand call also adds its command to the item, so all three show up, and
		// cmdReturn, set last, ends up as the default.
		siFilename.setDefaultCommand(cmdBrowse); 
		siFilename.setDefaultCommand(cmdSelect); 
		siFilename.setDefaultCommand(cmdReturn); 
		siFilename.setItemCommandListener(this);
		form.append(siFilename);
		//END VIEW ON MAP
		if (options.getConnectLast() == Options.AUTO_CONNECT_ENABLE && bt.isLastDevice()) {
			connectForm.connectLastDevice();
		}
	}//constructor
	
	/**
	 * Returns mainUrl up to and including the first occurrence of file2Find, e.g.
	 * "/MemoryStick/Cartes/a.png" with "Cartes/" gives indexOf 13 + length 7 = 20, so
	 * "/MemoryStick/Cartes/". file2Find must occur in mainUrl.
	 */
	public String getDir(String mainUrl, String file2Find){
		return mainUrl.substring(0, mainUrl.indexOf(file2Find)+file2Find.length());
	}
	
	public void commandAction(Command c, Item item) {
		
		// run() blocks until the chooser finishes, so it gets its own thread instead of holding up
		// the event thread that drives the chooser.
		if (c.equals(cmdBrowse)) {
			siFilenameCurrent = (StringItem)item;
			new Thread(this).start();

		}	
		// The chosen directory is kept in monurlFinal for "View"; until this runs it stays null. A
		// path without "Cartes/" (mapsFolder) is refused, and the directory chosen before stays.
		if (c.equals(cmdSelect)) {
			siFilenameCurrent = (StringItem)item;
			monurl = siFilenameCurrent.getText();
			if (monurl.indexOf(mapsFolder) < 0) {
				showAlert("Choose a file in a folder " + mapsFolder, false, form);
				return;
			}
			monurlFinal = getDir(monurl, mapsFolder);
			
			showAlert(monurlFinal, false, mainMenu);
		}
		if (c.equals(cmdReturn)) {
			display.setCurrent(mainMenu);
		}
	}//end commandAction
	
	public void run() {
		String path = siFilenameCurrent.getText();

		FileChooser browser;
		// The placeholder path opens the chooser with no start location.
		if (path.equals(NO_FILE)) 
			browser = new FileChooser(display, null);
		else
			browser = new FileChooser(display, path);
		browser.waitUntilFinished();
		
		// CHOOSEN_NULL resets the field to the placeholder, CHOOSEN takes the chosen file; any
		// other state leaves the text unchanged.
		if (browser.getState() == FileChooser.CHOOSEN_NULL)
			siFilenameCurrent.setText(NO_FILE);

		if (browser.getState() == FileChooser.CHOOSEN)
			siFilenameCurrent.setText(browser.getFilename());	

		display.setCurrent(form);
		// Queued so the focus change runs after the form has been made current.
		display.callSerially(new Runnable(){
			public void run() {
				display.setCurrentItem(siFilenameCurrent);
			}
		});
	}
	public void setCurrent(Displayable d) {
		display.setCurrent(d);
	}
	/**
	 * Queued behind the screens already asked for: MicroEmulator shows an alert at once but
	 * queues the other screens, which would then hide it.
	 */
	public void setCurrent(final Alert al, final Displayable d) {
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(al, d);
			}
		});
	}
	protected void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);
		// MicroEmulator drops the paints asked for before the MIDlet has started.
		mainMenu.repaint();
    }
		

	protected void pauseApp() {
    }

	/**
	 * Shows a waiting screen, then stops the workers on the event thread; notifyDestroyed comes
	 * last so nothing is still running when the MIDlet ends.
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		setCurrent(new Form("Please wait..."));
		display.callSerially(new Runnable() {
			public void run() {
				flashbackLight.stop();
				tracker.stop();
				coordinatesCanvas.stop();
				connectForm.stopThread();
				distanceCanvas.stop();
		        notifyDestroyed();	        
			}
		});
	        
	}
	public Display getDisplay() {
		return display;
	}
	public void callSerially(Runnable runnable) {
		display.callSerially(runnable);
	}
	
	public void setCurrentItem(Item item){
		display.setCurrentItem(item);
	}

	/**
	 * Stops and replaces the tracker so the current delay, format and unit options apply; the
	 * tracker form gets its save results, as for the one built at start.
	 */
	public void startTracker() {
		tracker.stop();
		if (options.getMeters() == Options.ALTITUDE_FORMAT_METERS) { //if using m
			tracker = new Tracker(gps, options.getTrackerDelay(), options.getCoordinatesFormat(), true, trackerForm);
		}
		else if (options.getMeters() == Options.ALTITUDE_FORMAT_FEET) { //if using ft
			tracker = new Tracker(gps, options.getTrackerDelay(), options.getCoordinatesFormat(), false, trackerForm);
		}
		tracker.start();
	}// end startTracker
	

	public void menuItemChoosen(int index) {
		if(index == 0) { //Connect
			display.setCurrent(connectForm);
			connectForm.connectDevice();
		}
		if(index == 1) {
			coordinatesCanvas.start();
			display.setCurrent(coordinatesCanvas);
		}
		if(index == 2) { //Satellites
			satelliteCanvas.start();
			display.setCurrent(satelliteCanvas);
		}
		if (index == 3) { //Tracker
			trackerForm.show(display.getCurrent());
		}
		if (index == 4) { //Compass
			new Compass(this, display.getCurrent(), gps);
		}
		if (index == 5) { //Distance
			distanceCanvas.start();
			display.setCurrent(distanceCanvas);
		}
		if (index == 6) { //Configuration
			display.setCurrent(configurationForm);
		}
		if (index == 7) { //Options
			optionsForm.show(display.getCurrent());
		}
		if(index == 8) { //Disconnect
			connectForm.stopThread();
			// With no next screen given, the display goes back to the previous screen once the
			// alert closes.
			display.setCurrent(new Alert("Disconnected", "Disconnected", null, AlertType.INFO));
		}
		if (index == 9) { //Exit
			try {
				destroyApp(true);
			} catch (MIDletStateChangeException e) {
				e.printStackTrace();
			}
		}	
		if (index == 10){ //View on Map
			filefinder = new FileFinder(this, display.getCurrent(), gps, options, monurlFinal);
			filefinder.start(); 
		}
		if (index == 11)	{
			display.setCurrent(form);
		}
	}
	
	
	
	/**
	 * With waitUntilUserIsReady the alert stays until dismissed; otherwise it closes after
	 * ALERT_DISPLAY_TIME (3000 ms) and then shows next.
	 */
	public void showAlert(String message, boolean waitUntilUserIsReady, Displayable next) {
		alStatus = new Alert("Status", message, null, AlertType.INFO);
		if (waitUntilUserIsReady)
			alStatus.setTimeout(Alert.FOREVER);
		else
			alStatus.setTimeout(ALERT_DISPLAY_TIME);
		display.setCurrent(alStatus, next);
	}
	



	
}
