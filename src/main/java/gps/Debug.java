package gps;

/**
 * Prints debug messages: level 0 errors, 1 events, 2 sent commands, 3 every received sentence.
 * Only messages at or below LEVEL are printed.
 */
public class Debug {
	private static final int LEVEL = 2;

	public static void setDebug(String message, int level) {
		if (level <= LEVEL) {
			System.out.println("[" + level + "] " + message);
		}
	}
}
