import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: runs ViewMap in MicroEmulator as its Headless launcher does (RMS in memory, kept
 * across restarts in one test run), and reads and drives its screens.
 */
public class Phone {
	private static Common emulator;

	/** Starts ViewMap, or restarts it (destroying the one that runs) as the emulator does. */
	public static synchronized ViewMap start() throws Exception {
		if (emulator == null) {
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			emulator = (Common) field.get(new Headless());
			emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system", "ViewMap"})),
					new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		}
		emulator.initMIDlet(true);
		return (ViewMap) MIDletBridge.getCurrentMIDlet();
	}

	public static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Waits up to ten seconds for a screen of that class (an Alert, a Form...) to be current. */
	public static Displayable waitFor(Class type) throws InterruptedException {
		for (int i = 0; i < 200 && !type.isInstance(current()); i++) {
			Thread.sleep(50);
		}
		return current();
	}

	/** Waits up to ten seconds for an alert that shows that title or text to be current. */
	public static Alert waitForAlert(String title) throws InterruptedException {
		for (int i = 0; i < 200 && !(current() instanceof Alert && (title.equals(((Alert) current()).getTitle())
				|| title.equals(((Alert) current()).getString()))); i++) {
			Thread.sleep(50);
		}
		Assert.assertTrue(title.equals(((Alert) current()).getTitle()) || title.equals(((Alert) current()).getString()));
		return (Alert) current();
	}

	/** Chooses the command of that label on the current screen, as the soft key would; waits up
	 * to ten seconds for a screen that has it. */
	public static void command(String label) throws Exception {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			Vector commands = (d == null) ? new Vector() : (Vector) call(Displayable.class, d, "getCommands");
			for (int j = 0; j < commands.size(); j++) {
				Command c = (Command) commands.elementAt(j);
				if (c.getLabel().equals(label)) {
					((CommandListener) call(Displayable.class, d, "getCommandListener")).commandAction(c, d);
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No command " + label + " on " + current());
	}

	/** Paints the canvas on a Screen that records what is drawn. */
	public static Screen paint(Canvas canvas) throws Exception {
		Screen screen = new Screen();
		Method paint = canvas.getClass().getDeclaredMethod("paint", new Class[] {Graphics.class});
		paint.setAccessible(true);
		paint.invoke(canvas, new Object[] {screen});
		return screen;
	}

	/** A private field of the object, such as ViewMap's gps or options. */
	public static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/** An NMEA sentence: $, body, * and its checksum (XOR of the body's characters). */
	public static String nmea(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++) {
			sum ^= body.charAt(i);
		}
		return "$" + body + "*" + (sum < 16 ? "0" : "") + Integer.toHexString(sum).toUpperCase();
	}

	private static Object call(Class type, Object target, String name) throws Exception {
		Method method = type.getDeclaredMethod(name, new Class[0]);
		method.setAccessible(true);
		return method.invoke(target, new Object[0]);
	}

	/** Records what is drawn on it: the texts, each followed by a line feed, the last image's
	 * and the last filled rectangle's places. */
	public static class Screen extends Graphics {
		public StringBuffer texts = new StringBuffer();
		public int imageX, imageY, markX, markY;

		public void drawString(String s, int x, int y, int anchor) {
			texts.append(s).append('\n');
		}

		public void drawImage(Image image, int x, int y, int anchor) {
			imageX = x;
			imageY = y;
		}

		public void fillRect(int x, int y, int width, int height) {
			markX = x;
			markY = y;
		}

		// What the screens call besides, drawn nowhere.
		public void setColor(int rgb) {
		}

		public void setColor(int red, int green, int blue) {
		}

		public void setGrayScale(int value) {
		}

		public void setFont(Font font) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		}

		public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		}
	}
}
