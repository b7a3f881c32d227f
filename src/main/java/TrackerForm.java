/*
 * Controls a GPS position Tracker through Start, Stop, Pause, Resume, Reset and Save commands, and
 * shows its status and record delay. Each Start builds a new Tracker from the current Options.
 * show() then updates the command set by comparing the new status with the previous one. As a
 * FileIOListener, the form turns the tracker's file-write results into alerts that return here.
 */
import gps.GPS;
import gps.tracker.FileIOListener;
import gps.tracker.Tracker;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class TrackerForm extends Form implements CommandListener, FileIOListener {

    private static final int RUNNING = 0;
    private static final int STOPPED = 1;
    private static final int PAUSED = 2;
    private Options options;
    /**
     * status is the state the commands have reached. previousStatus is the state the command set
     * was last built for, and show() uses it to decide which commands to remove.
     */
    private int status = STOPPED;
    private Command back;
    private Command start;
    private Command stop;
    private Command pause;
    private Command save;
    private Command reset;
    private Command resume;
    private ViewMap viewmap;
    private Displayable nextDisplayable;
    private Tracker tracker;
    private StringItem statusItem;
    private StringItem delay;
    private GPS gps;
    private int previousStatus = STOPPED;

    public TrackerForm(ViewMap v, Displayable next, Options o, GPS gps) {
        super("Options");

        viewmap = v;
        nextDisplayable = next;
        options = o;
        this.gps = gps;

        setCommandListener(this);

        start = new Command("Start", Command.ITEM, 1);
        addCommand(start);
        stop = new Command("Stop", Command.ITEM, 2);
        pause = new Command("Pause", Command.ITEM, 4);
        resume = new Command("Resume", Command.ITEM, 5);
        save = new Command("Save", Command.ITEM, 3);
        addCommand(save);
        reset = new Command("Reset", Command.ITEM, 6);
        back = new Command("Back", Command.STOP, 0);
        addCommand(back);

        statusItem = new StringItem("Status: ", "Stopped");
        append(statusItem);
        delay = new StringItem("Delay between records: ", Integer.toString(options.getTrackerDelay()));
        append(delay);
    }

    /**
     * Installs a tracker from outside. A later Start replaces it with a freshly built one.
     */
    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Traced transitions: STOPPED to RUNNING removes Start and adds Stop, Reset and Pause. RUNNING
     * to PAUSED swaps Pause for Resume, and PAUSED to RUNNING swaps it back. Either of those to
     * STOPPED removes Pause or Resume, plus Stop and Reset, and adds Start.
     */
    public void show(Displayable next) {
        nextDisplayable = next;
        switch (status) {
            case RUNNING:
                statusItem.setText("Running");
                if (previousStatus == STOPPED) {
                    removeCommand(start);
                    addCommand(stop);
                    addCommand(reset);
                } else if (previousStatus == PAUSED) {
                    removeCommand(resume);
                }
                addCommand(pause);
                previousStatus = RUNNING;
                break;
            case STOPPED:
                statusItem.setText("Stopped");
                if (previousStatus == PAUSED) {
                    removeCommand(resume);
                } else if (previousStatus == RUNNING) {
                    removeCommand(pause);
                }
                removeCommand(stop);
                removeCommand(reset);
                addCommand(start);
                previousStatus = STOPPED;
                break;
            case PAUSED:
                statusItem.setText("Paused");
                removeCommand(pause);
                addCommand(resume);
                previousStatus = PAUSED;
                break;
        }
        delay.setText(Integer.toString(options.getTrackerDelay()));
        viewmap.setCurrent(this);
    }

    /**
     * Needs a tracker, set either through setTracker or by a Start.
     */
    public void setTime(int time) {
        tracker.setTime(time);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.equals(back)) {
            viewmap.setCurrent(nextDisplayable);
        }
        if (c.equals(save)) {
            if (status == STOPPED) {
                Alert alert = new Alert("Can't save", "Can't save when the tracker is stopped", null, AlertType.INFO);
                viewmap.setCurrent(alert);
            } else {
                Alert alert = new Alert("Saving...", "Your file is saving", null, AlertType.INFO);
                // With a FOREVER timeout the saving alert stays until it is dismissed or replaced
                // by the result alert from fileWritten.
                alert.setTimeout(Alert.FOREVER);
                viewmap.setCurrent(alert);

                try {
                    tracker.saveCoordinates(options.getFilepath());
                } catch (IOException e) {
                }
            }
        } else if (c.equals(start)) {
            // Meters creates the tracker with true, and feet with false. Each Start builds a new
            // Tracker from the current options.
            if (options.getMeters() == Options.ALTITUDE_FORMAT_METERS) {
                tracker = new Tracker(gps, options.getTrackerDelay(), options.getCoordinatesFormat(), true, this);
            } else if (options.getMeters() == Options.ALTITUDE_FORMAT_FEET) {
                tracker = new Tracker(gps, options.getTrackerDelay(), options.getCoordinatesFormat(), false, this);
            }
            tracker.start();
            status = RUNNING;
            show(nextDisplayable);
        } else if (c.equals(stop)) {
            tracker.stop();
            status = STOPPED;
            show(nextDisplayable);
        } else if (c.equals(pause)) {
            // Pausing is forwarded only if the tracker is not already paused, and the status
            // changes only from RUNNING, so a repeated Pause has no effect beyond redrawing.
            if (!tracker.isPaused()) {
                tracker.pause();
            }
            if (status == RUNNING) {
                status = PAUSED;
            }
            show(nextDisplayable);
        } else if (c.equals(resume)) {
            if (tracker.isPaused()) {
                tracker.resume();
            }
            if (status == PAUSED) {
                status = RUNNING;
            }
            show(nextDisplayable);
        } else if (c.equals(reset)) {
            // Reset does not call show(), so the status and command set stay as they were.
            tracker.reset();
        }

    }

    /**
     * STATE_PROBLEM shows an error alert and STATE_OK a success alert, both returning to this form.
     * Other codes are ignored.
     */
    public void fileWritten(int errorCode) {
        if (errorCode == STATE_PROBLEM) {
            Alert a = new Alert("Error when saving", "An error has occured when the file was saving", null, AlertType.ERROR);
            viewmap.setCurrent(a, this);
        } else if (errorCode == STATE_OK) {
            Alert a = new Alert("save", "your file has been saved", null, AlertType.INFO);
            viewmap.setCurrent(a, this);
        }
    }

    /**
     * Reads and appends are not reported to the user by this form. Only write results are.
     */
    public void fileRead(int errorCode, byte[] block) {
    }

    public void fileAppended(int errorCode) {
    }
}
