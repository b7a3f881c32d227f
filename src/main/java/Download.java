import gps.tracker.FileIO;
import gps.tracker.FileIOListener;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Starts a FileIO read of the given URL. The content arrives later through fileRead.
 */
class Download implements Runnable,FileIOListener {

	private String monurl;
	private ViewMap viewmap;
	
	public Download (ViewMap viewmap,String url) {
		monurl = url;
		this.viewmap = viewmap;
	}
	
	/**
	 * Does nothing. The read is started by start() on the calling thread.
	 */
	public void run() {
		
	}

	/**
	 * Returns normally even when the read cannot be started; why is printed.
	 */
	public void start () {
		try {
			getImage(monurl);
		} catch(Exception e) {
			System.out.println(e);
		}
	}

	private void getImage(String url) throws IOException {
		FileIO fileIO = new FileIO(this);
		fileIO.read(url); // Download the file
	}

	/**
	 * Callback method for read.
	 *
	 * This method is called after fileIO.reading some data.
	 * If there were any errors during the reading,
	 * they would be reported through the returnCode parameter.
	 * The returnCode can have one of these values:
	 *
	 * OK: Operation done successfully
	 * ERROR: A problem occured.
	 * ERROR_FILENAME_NULL: Filename is null.
	 * ERROR_CONTENT_NULL: 'content' is null.
	 * ERROR_NOT_READY: The class is not ready.
	 */
	public void fileRead(int returnCode, byte[] content) {
		// print the result
		printResult(returnCode);
		Image monimg = null;
		try {
			// Get an image from the downloaded content
			// If content is null, content.length throws and the catch prints the exception. The
			// return code is printed a second time only when decoding succeeds.
			monimg = Image.createImage(content, 0, content.length);
			// Handed to the viewmap, which keeps the image.
			viewmap.im = monimg;
			printResult(returnCode);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public void fileWritten(int returnCode) {
	}

	public void fileAppended(int returnCode) {
	}

	/**
	 * Each FileIO result code prints one message. Any other code prints nothing.
	 */
	private void printResult(int returnCode) {
		if (returnCode == STATE_OK) {
			System.out.println("OK: Operation done successfully");
		}
		if (returnCode == STATE_PROBLEM) {
			System.out.println("ERROR: A problem occured.");
		}
		if (returnCode == STATE_NOT_READY) {
			System.out.println("ERROR: The class is not ready.");
		}
		if (returnCode == STATE_FILENAME_NULL) {
			System.out.println("ERROR: Filename is null.");
		}
		if (returnCode == FileIO.STATE_CONTENT_NULL) {
			System.out.println("ERROR: Content is null.");
		}
	}
}
