import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Represents a file chooser displayed for the user to choose
 * a file. It also allows the creation of files and directories,
 * and deleting files and directories.
 *
 * A user must watch the state variable (or call waitUntilFinished())
 * and take the desired action when the state changes to something
 * different from NOT_CHOOSEN.
 */
public class FileChooser implements CommandListener, Runnable {
	/**
	 * Represents that the file-choosing process has not
	 * finished.
	 */
	public static final int NOT_CHOOSEN = -1;
	
	/**
	 * Represents that the user cancelled the operation.
	 */
	public static final int CANCELED = 0;
	
	/** 
	 * Represents that the user choosed to set filename to null.
	 */
	public static final int CHOOSEN_NULL = 1;
	
	/** 
	 * Represents that the user choose a file.
	 */
	public static final int CHOOSEN = 2;
	
	// Constants for operations
	// Each new operation replaces the previous one,
	// the old operation is forgotten.
	
	/** Initializing. */
	static final int OPERATION_INIT = 0;
	/** Jumping into a directory. */
	static final int OPERATION_GOTO = 1;
    /** Choosing a file or entering a directory. */
	static final int OPERATION_CHOOSE = 2;
    /** Creating a file. */
	static final int OPERATION_CREATE_FILE = 3;
    /** Creating a directory. */
	static final int OPERATION_CREATE_DIR = 4;
    /** Deleting a file or a directory. */
	static final int OPERATION_DELETE = 5;

    /** The file name. */
	String filename;
    
    /** 
     * The current state. Can be NOT_CHOOSEN, CANCELED,
     * CHOOSEN_NULL or CHOOSEN.
     */
	int state = NOT_CHOOSEN;
    
    /** The current operation. Can be OPERATION_INIT, OPERATION_GOTO,
     * OPERATION_CHOOSE, OPERATION_CREATE_FILE, OPERATION_CREATE_DIR
     * or OPERATION_DELETE.
     */
	int operation;

    /** The Display. */
	Display display;
    
    /** The current FileConnection. */
	FileConnection fc;
    
    /** The List used to display the list of files. */
	List list;
    
    /** 
     * A TextBox used to enter the filename of a file
     * or a directory to be created.
     */
	TextBox tb;

    /** The Back command. */
	Command cmdBack; 

    /** The Create File command. */
	Command cmdCreateFile;

    /** The OK command. */
	Command cmdOKCreateFile;
    
    /** The Create Dir command. */
	Command cmdCreateDir;
	
    /** The OK command. */
	Command cmdOKCreateDir;
    
    /** The Delete command. */
	Command cmdDelete;
    
    /** The OK command. */
	Command cmdOKDelete;

    /** The Cancel command. */
	Command cmdCancelDelete;
    
    // ------------------------------ ctor -----------------------------------

    /** 
     * Creates a new FileChooser with the specified Display,
     * and with 'filename' used to determine to which file 
     * the FileChooser will initially goTo. An internal thread
     * will automatically goTo the directory of the specified
     * file and select the file. If filename is null, the roots
     * are listed. If the file can't be opened, the FileChooser
     * goes back to the roots. A "Please wait..." Form is shown
     * while working.
     * @param display the Display used
     * @param filename the initial file, or null
     */
public FileChooser(Display display, String filename) {
    this.display = display;
    this.filename = filename;

    // The title "." marks the roots view.
    list = new List(".", Choice.IMPLICIT);
    
    cmdBack = new Command("Back", Command.ITEM, 0);
    cmdCreateFile = new Command("Create file", Command.ITEM, 0);
    cmdOKCreateFile = new Command("OK", Command.OK, 0);
    cmdCreateDir = new Command("Create dir", Command.ITEM, 0);
    cmdOKCreateDir = new Command("OK", Command.OK, 0);
    cmdDelete = new Command("Delete", Command.ITEM, 0);
    // Three commands share the label "OK". commandAction tells them apart by instance, not by
    // label.
    cmdOKDelete = new Command("OK", Command.ITEM, 0);
    cmdCancelDelete = new Command("Cancel", Command.ITEM, 0);

    list.addCommand(cmdBack);
    list.setCommandListener(this);

    // The constructor already starts a worker thread, which first shows the "Please wait..." form.
    if (filename==null)	start(OPERATION_INIT);
    else start(OPERATION_GOTO);
}

// ---------------------------- interface ----------------------------------
    
    /**
     * Gets the filename 'choosen'. Returns the chosen file name
     * when the state is CHOOSEN.
     * @see NOT_CHOOSEN
     * @see CHOOSEN
     * @see CANCELED
     * @see CHOOSEN_NULL
     * @return The filename
     */
public String getFilename() { return filename; }

    /**
     * Return the state of the FileChooser. Return NOT_CHOOSEN if the operation is
     * still running (or uninitialized). Return CANCELED if the user
     * canceled the operation. Return CHOOSEN_NULL is the user choose
     * to set the filename to null (chosen nothing). Return CHOOSEN
     * if the user choosed a file, and this file is now in filename.
     * @see NOT_CHOOSEN
     * @see CHOOSEN
     * @see CANCELED
     * @see CHOOSEN_NULL
     * @return The state
     */
public int getState() { return state; }

    /**
     * Waits until the state is different from NOT_CHOOSEN.
     */
public void waitUntilFinished() {
    while (state == NOT_CHOOSEN) Thread.yield();
}

    /**
     * Reacts on commands, mostly by calling start().
     */
public void commandAction(Command c, Displayable d) {
    // The checks are independent ifs, and each command matches only one of them. In the roots view
    // fc can still be null, so close() throws and the exception is ignored.
    if (c.equals(cmdBack)) {
        try { fc.close(); } catch (Exception e) {} // Close the connection.
        state = CANCELED;
    }
    if (c.equals(cmdCreateFile)) {
        tb = new TextBox("Create file", null, 40, TextField.ANY);
        tb.addCommand(cmdOKCreateFile);
        tb.setCommandListener(this);
        display.setCurrent(tb);
    }
    if (c.equals(cmdOKCreateFile)) {
        start(OPERATION_CREATE_FILE);
    }
    if (c.equals(cmdCreateDir)) {
        tb = new TextBox("Create directory", null, 40, TextField.ANY);
        tb.addCommand(cmdOKCreateDir);
        tb.setCommandListener(this);
        display.setCurrent(tb);
    }
    if (c.equals(cmdOKCreateDir)) {
        start(OPERATION_CREATE_DIR);
    }
    if (c.equals(cmdDelete)) {
        // Queued like the list that the menu asks for, so the alert comes after it, not hidden by
        // it; the list, current before it, comes back once it is dismissed.
        Alert t = new Alert("Delete", "Delete selected file?", null, AlertType.CONFIRMATION);
        t.addCommand(cmdOKDelete);
        t.addCommand(cmdCancelDelete);
        t.setCommandListener(this);
        display.setCurrent(t);
    }
    if (c.equals(cmdOKDelete)) {
        start(OPERATION_DELETE);
    }
    if (c.equals(cmdCancelDelete)) {
        display.setCurrent(list);
    }
    if (c.equals(List.SELECT_COMMAND)) {
        start(OPERATION_CHOOSE);
    }
}

/**
 * Main operation running in separated thread.
 * What it does depends on the current operation.
 * Initializing (empty filename) will display all roots
 * with the title ".". If the path doesn't exist the
 * Display will change back to initializing/roots.
 * One operation runs at a time, to its end.
 */
public synchronized void run() {
    // Display a progress screen.
    display.setCurrent(new Form("Please wait..."));
    
    // If we have no file use roots.
    if (operation == OPERATION_INIT) {
    	// Each label's first character drives OPERATION_CHOOSE and OPERATION_DELETE: "r" for a
    	// root, "d" for a directory, "f" for a file, "-" for the null entry.
    	list.deleteAll();
        list.setTitle(".");
        
        Enumeration e = FileSystemRegistry.listRoots();
        while (e.hasMoreElements()) {
            list.append("r " + e.nextElement(),null);
        }
        list.append("- NULL (no file)",null);
        display.setCurrent(list);
    }
    
    // Go to the directory of filename and select the file.
    if (operation == OPERATION_GOTO) {
        try {
            fc = (FileConnection) Connector.open("file://" + filename, Connector.READ);
            // The name is kept before fc is replaced, so the file's row can be selected in the
            // directory listing.
            String nm = fc.getName();
            if (!fc.isDirectory()) { // we want to be in the directory anyway
                // getPath() ends with "/", so this opens the containing directory; the file's
                // connection is closed then.
                FileConnection file = fc;
                fc = (FileConnection) Connector.open("file://" + fc.getPath(), Connector.READ);
                file.close();
            }
            updateList();
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).equals("f " + nm)) list.setSelectedIndex(i, true);
            }
            display.setCurrent(list);
        } catch (Exception e) {
            // Back to roots if failling.
            start(OPERATION_INIT);
        }
    }
    
    // Used to choose either a file or jump to a directory.
    if (operation == OPERATION_CHOOSE) {
        try {
            // substring(2) removes the two-character prefix, such as "f " or "d ".
            String filenameRead = list.getString(list.getSelectedIndex());
            if (filenameRead.startsWith("f")) {
                // Choosing.
                filename = fc.getPath() + fc.getName() + filenameRead.substring(2);
                state = CHOOSEN;
                return;
            } else if (filenameRead.startsWith("d")) {
                // Jump into a folder.
                fc.setFileConnection(filenameRead.substring(2));
            } else if (filenameRead.startsWith("r")) {
                // Enter the root. A connection still open, such as the one left when a listing
                // failed, is closed first.
                if (fc != null) fc.close();
                fc = (FileConnection) Connector.open("file:///" + filenameRead.substring(2), Connector.READ);
            } else if (filenameRead.startsWith("-")) {
                // Choosing NULL .
                state = CHOOSEN_NULL;
                // The early returns leave the current screen as it is and skip the command update
                // at the end of run.
                return;
            }
            updateList();
        } catch (IllegalArgumentException e) {
            // Back to roots if failling.
            start(OPERATION_INIT);
        } catch (java.io.IOException ioee) {
            // Do nothing.
        }
        display.setCurrent(list);
    }
    
    // Used to create a new file.
    if (operation == OPERATION_CREATE_FILE) {
        // The directory URL is saved before fc is replaced, so the directory can be reopened
        // whether creation succeeds or fails; its connection is closed until then.
        String s = fc.getURL(); 
        try {
            fc.close();
            fc = (FileConnection) Connector.open(s + tb.getString(), Connector.READ_WRITE);
            fc.create(); 
            // The new entry is appended rather than reloaded, so it sits after the existing files
            // until the list is next rebuilt.
            list.append("f " + tb.getString(),null);
            list.setSelectedIndex(list.size()-1,true);
            display.setCurrent(list);
        } catch (Exception e) {
            Alert t = new Alert("Error","Impossible to create the file. Possible reasons include that the file already exists.", null, AlertType.ERROR);
            t.setTimeout(Alert.FOREVER);
            showError(t);
        }
        // Re-open the current directory, once the new file's connection is closed.
        try {
            fc.close();
            fc = (FileConnection) Connector.open(s, Connector.READ);
        } catch (java.io.IOException ioe) {
            // Nothing can be done here.
        }
    }
    // Used to create a new directory.
    if (operation == OPERATION_CREATE_DIR) {
        String s = fc.getURL(); 
        try {
            // If it doesn't end by a /, add it.
            String s2 = tb.getString();
            // The trailing "/" matches how updateList recognizes directories in fc.list output.
            if (!s2.endsWith("/")) s2 = s2 + "/";
            
            fc.close();
            fc = (FileConnection) Connector.open(s + s2, Connector.READ_WRITE);
            fc.mkdir(); 
            list.append("d " + s2,null);
            list.setSelectedIndex(list.size()-1,true);
            display.setCurrent(list);
        } catch (Exception e) {
            Alert t = new Alert("Error","Impossible to create the directory. Possible reasons include that the directory already exists.", null, AlertType.ERROR);
            t.setTimeout(Alert.FOREVER);
            showError(t);
        }
        // Re-open it, once the new directory's connection is closed.
        try {
            fc.close();
            fc = (FileConnection) Connector.open(s, Connector.READ);
        } catch (java.io.IOException ioe) { /* see above */ }
    }
    // Used to delete a file.
    if (operation == OPERATION_DELETE) {
    	// fc is null only while no directory has been opened, such as in the first roots view.
    	if (fc == null) {
        	// No directory has been opened yet.
        	display.setCurrent(list);
        	return;
        }
        String s = fc.getURL(); // current path
        try {
            String fileToDelete = list.getString(list.getSelectedIndex());
            // Roots, the null entry and the parent link are refused through the same error alert
            // as a failed delete.
            if (fileToDelete.startsWith("r") || fileToDelete.startsWith("-") || fileToDelete.startsWith("d ..")) {
                throw new java.io.IOException();
            }
            // For a directory, the stripped label keeps its trailing "/".
            fc.close();
            fc = (FileConnection) Connector.open(s + fileToDelete.substring(2), Connector.READ_WRITE);
            fc.delete(); 
            display.setCurrent(list);
        } catch (Exception e) {
    		Alert t = new Alert("Error","Impossible to delete. Possible reasons include either it is a root or a non-empty directory.", null, AlertType.ERROR);
            t.setTimeout(Alert.FOREVER);
            showError(t);
        }
        try {
            fc.close();
            fc = (FileConnection) Connector.open(s, Connector.READ);
        } catch (java.io.IOException ioe) { /* see above */ }
        // The list is rebuilt from the reopened directory, so the deleted entry disappears.
        updateList();
    }

    // Change the list after each command.
    if (operation == OPERATION_INIT) {
        list.removeCommand(cmdCreateFile);
        list.removeCommand(cmdCreateDir);
        list.removeCommand(cmdDelete);
    } else { 
        list.addCommand(cmdCreateFile);
        list.addCommand(cmdCreateDir);
        list.addCommand(cmdDelete);
    }
}

// ------------------------------ private ---------------------------------

    /**
     * Sets operation to the required one and
     * asynchronously calls the run function,
     * once the operation that runs has ended.
     */
private synchronized void start(int operation) {
    this.operation = operation;
    new Thread(this).start(); // Async access
}

    /**
     * Shows the error alert, then the list. Queued behind the "Please wait..." form, as
     * ViewMap.setCurrent does: MicroEmulator shows an alert at once but queues the other screens,
     * which would then hide it.
     */
private void showError(final Alert t) {
    display.callSerially(new Runnable() {
        public void run() {
            display.setCurrent(t, list);
        }
    });
}

    /**
     * Updates the file list according to the current fc.
     * The Display change does not happens here, but in
     * the above procedure. Directories come first, and
     * their labels start with a "d ". File labels start
     * with a "f ". Both are followed by the name
     * returned by fc.list(...).
     */
private void updateList() {
    list.deleteAll();
    // "d .." is always at index 0. Choosing it moves to the parent directory.
    list.append("d ..", null); // For "move to parent directory"
    Enumeration e = null;
    
    try {
        // List all files, including hidden ones.
        e = fc.list("*", true);
    } catch(IOException ioe) {
        // Back to roots if the listing fails, once this operation has ended.
        start(OPERATION_INIT);
        return;
    }
    
    // Vector that will contain files/folder to be added to list
    Vector dirs = new Vector();
    Vector files = new Vector();
    
    while (e.hasMoreElements()) {
        String item = (String) e.nextElement();
        // Directory
        if (item.endsWith("/") ) {
            // fc.list marks directories with a trailing "/". Directories are appended before
            // files, each in listing order.
            dirs.addElement("d " + item);
        } else {
            files.addElement("f " + item);
        }
    }
    
    for (int i = 0; i < dirs.size(); i++) {
        list.append((String) dirs.elementAt(i),null);
    }
    for (int i = 0; i < files.size(); i++) {
        list.append((String) files.elementAt(i),null);
    }
    // The title is the full path of the current directory, for example "/E:/tracks/".
    list.setTitle(fc.getPath()+fc.getName());
}

}
