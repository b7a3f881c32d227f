/*
 * Tests options kept in the record store across a restart, the track recorder and the file
 * chooser. The record store lives in memory, so options saved here stay for later tests in the
 * same run. Results on disk are read with java.io under ROOT_C. The recorder test needs a fix fed
 * into GPS before Start and relies on the 1 s delay to count points. The chooser test drives
 * FileChooser's commands and reads its list, state and filename.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gps.BluetoothConnection;
import gps.GPS;
import gps.tracker.FileIO;
import gps.tracker.Tracker;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Options kept across restarts, the track recorder and the file chooser. */
public class TrackerTest {
	/**
	 * The folder behind the file root /c/; "/c/track.txt" is ROOT_C/track.txt.
	 */
	private static final File ROOT_C = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

	@Test
	public void optionsAreKeptAcrossARestart() throws Exception {
		ViewMap viewmap = Phone.start();
		viewmap.menuItemChoosen(7);
		OptionsForm form = (OptionsForm) Phone.waitFor(OptionsForm.class);
		((ChoiceGroup) form.get(0)).setSelectedIndex(Options.ALTITUDE_FORMAT_FEET, true);
		((ChoiceGroup) form.get(1)).setSelectedIndex(Options.AUTO_CONNECT_DISABLE, true);
		((ChoiceGroup) form.get(2)).setSelectedIndex(Options.COORDINATES_FORMAT_LAMBERT_72, true);
		((ChoiceGroup) form.get(3)).setSelectedIndex(Options.SPEED_MPH, true);
		((StringItem) form.get(5)).setText("/c/tracks.txt");
		// A delay of 0 is refused with Illegal number.
		TextField delay = (TextField) form.get(4);
		delay.setString("0");
		Phone.command("Save");
		Phone.waitForAlert("Illegal number");
		delay.setString("7");
		// Back to the form after the alert, so the second Save finds its command.
		viewmap.setCurrent(form);
		Phone.command("Save");

		Phone.start();
		// A fresh Options after the restart reads what Save stored.
		Options options = new Options();
		assertEquals(Options.ALTITUDE_FORMAT_FEET, options.getMeters());
		assertEquals(Options.AUTO_CONNECT_DISABLE, options.getConnectLast());
		assertEquals(Options.COORDINATES_FORMAT_LAMBERT_72, options.getCoordinatesFormat());
		assertEquals(Options.SPEED_MPH, options.getSpeedFormat());
		assertEquals(7, options.getTrackerDelay());
		assertEquals("/c/tracks.txt", options.getFilepath());
	}

	@Test
	public void recordsAndSavesATrack() throws Exception {
		ViewMap viewmap = Phone.start();
		GPS gps = new GPS(new BluetoothConnection());
		Options options = new Options();
		options.setTrackerDelay(1);
		options.setMeters(Options.ALTITUDE_FORMAT_METERS);
		options.setCoordinatesFormat(Options.COORDINATES_FORMAT_DECIMAL_DEGREES);
		options.setFilepath(options.getFilepathDefault());
		TrackerForm form = new TrackerForm(viewmap, viewmap.mainMenu, options, gps);
		form.show(viewmap.mainMenu);
		// With no point recorded yet, Save alerts Can't save.
		Phone.command("Save");
		Phone.waitForAlert("Can't save");

		gps.messageReceived(Phone.nmea("GPGGA,101500,4630.0000,N,00637.5000,E,1,08,0.9,372.0,M,48.0,M,,"));
		form.show(viewmap.mainMenu);
		Phone.command("Start");
		// With a 1 s delay, 2.5 s running gives points at 0, 1 and 2 s, the 2 s pause none, and
		// 1.2 s after Resume one more.
		Thread.sleep(2500);
		Phone.command("Pause");
		Thread.sleep(2000);
		Phone.command("Resume");
		Thread.sleep(1200);
		Phone.command("Pause");
		Phone.command("Save");
		// The default path gives Error when saving.
		Phone.waitForAlert("Error when saving");

		File file = new File(ROOT_C, "track.txt");
		// Removed first, so the lines read back are only this save's.
		file.delete();
		options.setFilepath("/c/track.txt");
		form.show(viewmap.mainMenu);
		Phone.command("Save");
		assertEquals("your file has been saved", Phone.waitForAlert("save").getString());
		// The check that the file exists leaves no connection open.
		FileIO fileIO = new FileIO(form);
		fileIO.exists("/c/track.txt");
		assertFalse(((FileConnection) Phone.field(fileIO, "fc")).isOpen());
		LineNumberReader lines = new LineNumberReader(new FileReader(file));
		assertEquals("10:15:00 46.5 6.625 372.0 m", lines.readLine());
		// Reads to the end so getLineNumber counts every line.
		while (lines.readLine() != null) {
		}
		// At 0, 1 and 2 s, none while paused, one after Resume.
		assertEquals(4, lines.getLineNumber());
		lines.close();
		viewmap.setCurrent(form);
		Phone.command("Stop");
		// Phone.command throws an AssertionError if Stop, or Start after it, is not on the form.
		Phone.command("Start");

		// The menu's own tracker, started again with the options.
		viewmap.startTracker();
		((Tracker) Phone.field(viewmap, "tracker")).stop();
	}

	@Test
	public void chooserCreatesAndDeletes() throws Exception {
		ViewMap viewmap = Phone.start();
		new File(ROOT_C, "new.txt").delete();
		final Display display = viewmap.getDisplay();
		// A null file name starts at the list of roots.
		final FileChooser chooser = new FileChooser(display, null);
		final List list = (List) Phone.waitFor(List.class);
		// Moves the selection down until the c root's entry is selected.
		for (int i = 0; !list.getString(list.getSelectedIndex()).equals("r c/"); i++) {
			list.setSelectedIndex(i, true);
		}
		chooser.commandAction(List.SELECT_COMMAND, list);
		// Gives the chooser time to list the folder.
		Thread.sleep(500);
		Phone.command("Create dir");
		((TextBox) Phone.waitFor(TextBox.class)).setString("maps");
		Phone.command("OK");
		Phone.waitFor(List.class);
		assertTrue(new File(ROOT_C, "maps").isDirectory());
		// As the window's Menu list runs a command: the list asked for again, then the command.
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(list);
				chooser.commandAction(chooser.cmdDelete, list);
			}
		});
		Phone.waitFor(Alert.class);
		Phone.command("OK");
		Thread.sleep(500);
		// Confirming with OK deletes the folder on disk.
		assertTrue(!new File(ROOT_C, "maps").exists());
		// "d .." refused: its error comes after the "Please wait..." form, not under it.
		list.setSelectedIndex(0, true);
		chooser.commandAction(chooser.cmdOKDelete, list);
		Thread.sleep(500);
		Phone.waitForAlert("Error");
		Phone.command("OK");
		Phone.waitFor(List.class);

		Phone.command("Create file");
		((TextBox) Phone.waitFor(TextBox.class)).setString("new.txt");
		Phone.command("OK");
		Thread.sleep(500);
		assertTrue(new File(ROOT_C, "new.txt").isFile());
		chooser.commandAction(List.SELECT_COMMAND, list);
		// Choosing a file sets the state to CHOOSEN; polled up to 5 s.
		for (int i = 0; i < 100 && chooser.getState() == FileChooser.NOT_CHOOSEN; i++) {
			Thread.sleep(50);
		}
		assertEquals(FileChooser.CHOOSEN, chooser.getState());
		assertEquals("/c/new.txt", chooser.getFilename());

		// A folder that is gone when it is listed again: back to the roots.
		File gone = new File(ROOT_C, "gone");
		gone.mkdir();
		new File(gone, "a.txt").createNewFile();
		// Opens the chooser on the folder holding the file, then waits till it lists at least two
		// entries.
		FileChooser goneChooser = new FileChooser(display, "/c/gone/a.txt");
		for (int i = 0; i < 100 && goneChooser.list.size() < 2; i++) {
			Thread.sleep(50);
		}
		// Removed after the listing, so the next choice lists a folder that is gone.
		new File(gone, "a.txt").delete();
		gone.delete();
		goneChooser.list.setSelectedIndex(0, true);
		goneChooser.commandAction(List.SELECT_COMMAND, goneChooser.list);
		for (int i = 0; i < 100 && !(goneChooser.list.size() > 0 && goneChooser.list.getString(0).startsWith("r ")); i++) {
			Thread.sleep(50);
		}
		// Root entries start with "r ".
		assertEquals("r ", goneChooser.list.getString(0).substring(0, 2));
	}
}
