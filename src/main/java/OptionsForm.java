/*
 * Lets the user edit the stored options through a form of choice groups, a numeric delay field and
 * a file-path item. show() loads the widgets from Options each time the form opens, and the
 * Default command fills them with the Options defaults. Save checks the delay, copies the widget
 * values into the fields and the setters, pushes the delay and coordinate format to the Tracker,
 * and then persists the options. The file path is picked on a separate thread that waits on a
 * FileChooser and then returns focus to this form.
 */
import gps.tracker.Tracker;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class OptionsForm extends Form implements CommandListener, ItemCommandListener, Runnable {

    private Options options;
    /**
     * Working copies of the settings. The constructor loads them from options, and a valid Save
     * overwrites them from the widgets before handing them to the Options setters.
     */
    private int meters = 0;
    private int coordinatesFormat = 0;
    private int connectLast = 0;
    private int trackerDelay = 0;
    private int speedFormat = 0;
    private String filepath = new String();
    private Command cancel;
    private Command cDefault;
    private Command save;
    private Command browse;
    private ViewMap viewmap;
    private Displayable nextDisplayable;
    private ChoiceGroup fieldMeters;
    private ChoiceGroup fieldConnectLast;
    private ChoiceGroup fieldCoordinatesFormat;
    private ChoiceGroup fieldSpeedFormat;
    private TextField fieldTrackerDelay;
    private StringItem fieldFilepath;
    private Tracker tracker;

    /**
     * Builds the widgets but selects nothing and leaves the text empty. show() fills them, so it
     * must run before the form is displayed.
     */
    public OptionsForm(ViewMap v, Displayable next, Options o, Tracker t) {
        super("Options");

        viewmap = v;
        nextDisplayable = next;
        options = o;
        tracker = t;

        setCommandListener(this);

        meters = options.getMeters();
        coordinatesFormat = options.getCoordinatesFormat();
        connectLast = options.getConnectLast();
        trackerDelay = options.getTrackerDelay();
        speedFormat = options.getSpeedFormat();
        filepath = options.getFilepath();

        cancel = new Command("Cancel", Command.ITEM, 1);
        addCommand(cancel);
        cDefault = new Command("Default", Command.ITEM, 2);
        addCommand(cDefault);
        save = new Command("Save", Command.ITEM, 0);
        addCommand(save);

        fieldMeters = new ChoiceGroup("Altitude units", Choice.EXCLUSIVE);
        fieldMeters.append("meters", null);
        fieldMeters.append("feet", null);
        append(fieldMeters);

        fieldConnectLast = new ChoiceGroup("Auto connect with last device at start", Choice.EXCLUSIVE);
        fieldConnectLast.append("yes", null);
        fieldConnectLast.append("no", null);
        append(fieldConnectLast);

        fieldCoordinatesFormat = new ChoiceGroup("Format of coordinates", Choice.EXCLUSIVE);
        fieldCoordinatesFormat.append("Decimal degrees", null);
        fieldCoordinatesFormat.append("Degrees minutes seconds", null);
        fieldCoordinatesFormat.append("CH1903", null);
        fieldCoordinatesFormat.append("NTF", null);
        fieldCoordinatesFormat.append("Lambert I", null);
        fieldCoordinatesFormat.append("Lambert II", null);
        fieldCoordinatesFormat.append("Lambert II étendu", null);
        fieldCoordinatesFormat.append("Lambert III", null);
        fieldCoordinatesFormat.append("Lambert IV", null);
        fieldCoordinatesFormat.append("Lambert 93", null);
        fieldCoordinatesFormat.append("BD 72", null);
        fieldCoordinatesFormat.append("Lambert 72", null);
        append(fieldCoordinatesFormat);

        fieldSpeedFormat = new ChoiceGroup("Speed units", Choice.EXCLUSIVE);
        fieldSpeedFormat.append("Kilometers per hour", null);
        fieldSpeedFormat.append("Miles per hour", null);
        fieldSpeedFormat.append("Nautical miles per hour", null);
        fieldSpeedFormat.append("Meters per second", null);
        append(fieldSpeedFormat);

        // NUMERIC with a maximum size of three characters caps the delay at 999. The lower bound
        // is checked only when Save is pressed.
        fieldTrackerDelay = new TextField("Delay between records (sec)", "", 3, TextField.NUMERIC);
        append(fieldTrackerDelay);

        fieldFilepath = new StringItem("Records file", null);
        browse = new Command("Browse", Command.ITEM, 0);
        // Making Browse the item's default command means that selecting the path item calls
        // commandAction(Command, Item) without opening a menu.
        fieldFilepath.setDefaultCommand(browse);
        fieldFilepath.setItemCommandListener(this);
        append(fieldFilepath);

    }

    /**
     * Reloads every widget from options on each call, so edits abandoned with Cancel are gone the
     * next time the form opens.
     */
    public void show(Displayable next) {
        nextDisplayable = next;
        fieldMeters.setSelectedIndex(options.getMeters(), true);
        fieldConnectLast.setSelectedIndex(options.getConnectLast(), true);
        fieldCoordinatesFormat.setSelectedIndex(options.getCoordinatesFormat(), true);
        fieldFilepath.setText(options.getFilepath());
        fieldTrackerDelay.setString(Integer.toString(options.getTrackerDelay()));
        fieldSpeedFormat.setSelectedIndex(options.getSpeedFormat(), true);
        viewmap.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.equals(cancel)) {
            viewmap.setCurrent(nextDisplayable);
        } else if (c.equals(cDefault)) {
            // Changes only the widgets. The stored options keep their values until Save succeeds.
            fieldMeters.setSelectedIndex(options.getMetersDefault(), true);
            fieldConnectLast.setSelectedIndex(options.getConnectLastDefault(), true);
            fieldCoordinatesFormat.setSelectedIndex(options.getCoordinatesFormatDefault(), true);
            fieldTrackerDelay.setString(Integer.toString(options.getTrackerDelayDefault()));
            fieldSpeedFormat.setSelectedIndex(options.getSpeedFormatDefault(), true);
        } else if (c.equals(save)) {
            // An empty delay field counts as an illegal number
            int delayValue;
            try {
                delayValue = Integer.parseInt(fieldTrackerDelay.getString());
            } catch (NumberFormatException e) {
                delayValue = 0;
            }
            // For example, "0", "-5" or an empty field all end below 1, so the warning is shown
            // and no option changes. "30" passes and is stored.
            if (delayValue < 1) {
                Alert alert = new Alert("Illegal number", "Delay must be between 1 and 999", null, AlertType.WARNING);
                viewmap.setCurrent(alert);
            } else {
                coordinatesFormat = fieldCoordinatesFormat.getSelectedIndex();
                meters = fieldMeters.getSelectedIndex();
                connectLast = fieldConnectLast.getSelectedIndex();
                // Parses the same string that already parsed above without error, so it cannot
                // throw here.
                trackerDelay = Integer.parseInt(fieldTrackerDelay.getString());
                speedFormat = fieldSpeedFormat.getSelectedIndex();
                filepath = fieldFilepath.getText();

                options.setMeters(meters);
                options.setConnectLast(connectLast);
                options.setCoordinatesFormat(coordinatesFormat);
                options.setSpeedFormat(speedFormat);
                options.setFilepath(filepath);
                options.setTrackerDelay(trackerDelay);
                // Hands the new delay and coordinate format straight to the tracker, so a
                // recording in progress uses them without a restart. options.save() then persists
                // everything, and only a successful save leaves the form.
                tracker.setTime(trackerDelay);
                tracker.setCoordinatesFormat(coordinatesFormat);
                if (options.save()) {
                    viewmap.setCurrent(nextDisplayable);
                } else {
                    // The form stays open behind the alert, so Save can be tried again.
                    viewmap.setCurrent(new Alert("Error when saving", "The options could not be saved", null, AlertType.ERROR));
                }
            }
        }
    }

    public void commandAction(Command c, Item item) {
        if (c.equals(browse)) {
            // The chooser runs on its own thread because run() blocks in waitUntilFinished, which
            // would otherwise hold up the command callback.
            new Thread(this).start();
        }
    }

    public void run() {
        String f = fieldFilepath.getText();
        FileChooser fileChooser;
        // When the field still holds the default path, the chooser gets null instead of that path.
        if (f.equals(options.getFilepathDefault())) {
            fileChooser = new FileChooser(viewmap.getDisplay(), null);
        } else {
            fileChooser = new FileChooser(viewmap.getDisplay(), f);
        }
        fileChooser.waitUntilFinished();
        // CHOOSEN_NULL puts the default path back and CHOOSEN takes the chosen file. Any other
        // state leaves the field unchanged.
        if (fileChooser.getState() == FileChooser.CHOOSEN_NULL) {
            fieldFilepath.setText(options.getFilepathDefault());
        }
        if (fileChooser.getState() == FileChooser.CHOOSEN) {
            fieldFilepath.setText(fileChooser.getFilename());
        }

        viewmap.setCurrent(this);
        // Moving focus to the path item is queued through callSerially, so it happens after the
        // form has been made current again.
        viewmap.callSerially(new Runnable() {

            public void run() {
                viewmap.setCurrentItem(fieldFilepath);
            }
        });

    }
}
