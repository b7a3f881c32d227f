import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gps.GPS;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Directory and View: the scanned map that holds the fix, with the mark on the fix. */
public class MapTest {
	private static final File CARTES = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/Cartes");

	/** Lausanne, a 400 x 300 map from 6.60 to 6.64 E and 46.53 to 46.50 N in decimal degrees,
	 * and two maps that hold neither fix. */
	@BeforeClass
	public static void makeMaps() throws Exception {
		CARTES.mkdirs();
		String[] names = {"geneve", "lausanne", "zurich"};
		String[] descriptions = {"0.0001000 -0.00010000 6.12000 46.2200 00400 300\n",
				"0.0001000 -0.00010000 6.60000 46.5300 00400 300\n", "0.0001000 -0.00010000 8.52000 47.3900 00400 300\n"};
		for (int i = 0; i < names.length; i++) {
			ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(CARTES, names[i] + ".jpg"));
			FileWriter description = new FileWriter(new File(CARTES, names[i] + ".txt"));
			description.write(descriptions[i]);
			description.close();
		}
	}

	private ViewMap viewWithFixAt(String lat, String lon) throws Exception {
		ViewMap viewmap = Phone.start();
		((Options) Phone.field(viewmap, "options")).setCoordinatesFormat(Options.COORDINATES_FORMAT_DECIMAL_DEGREES);
		((GPS) Phone.field(viewmap, "gps")).messageReceived(Phone.nmea("GPGGA,101500," + lat + ",N," + lon + ",E,1,08,0.9,372.0,M,48.0,M,,"));
		viewmap.menuItemChoosen(11);
		Phone.waitFor(Form.class);
		viewmap.siFilename.setText("/c/Cartes/lausanne.txt");
		viewmap.commandAction(viewmap.cmdSelect, viewmap.siFilename);
		assertEquals("/c/Cartes/", Phone.waitForAlert("Status").getString());
		// View is chosen on the menu, the screen that Back shows again.
		Phone.waitFor(Menu.class);
		viewmap.menuItemChoosen(10);
		return viewmap;
	}

	/** The fix's pixel on the map, from where the map and the mark are drawn. */
	private static void assertMarkOn(int x, int y, MapCanvas map) throws Exception {
		Phone.Screen screen = Phone.paint(map);
		assertEquals(x, screen.markX + 2 - screen.imageX);
		assertEquals(y, screen.markY - 2 - screen.imageY);
		assertTrue(screen.texts.toString().indexOf("You are here") >= 0);
	}

	@Test
	public void viewOpensTheMapAroundTheFixScrollsAndGoesBack() throws Exception {
		ViewMap viewmap = viewWithFixAt("4630.9000", "00637.5000");
		MapCanvas map = (MapCanvas) Phone.waitFor(MapCanvas.class);
		for (int i = 0; i < 100 && map.mImage == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("/c/Cartes/lausanne.jpg", map.monurl);
		// 6.625 E is 250 pixels right of 6.60; 46.515 N is 150 pixels below 46.53.
		assertMarkOn(250, 150, map);
		Phone.Screen screen = Phone.paint(map);
		assertEquals(map.getWidth() / 2, screen.markX + 2);

		int[] keys = {Canvas.UP, Canvas.UP, Canvas.UP, Canvas.UP, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT,
				Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.DOWN, Canvas.RIGHT};
		for (int i = 0; i < keys.length; i++) {
			map.keyPressed(map.getKeyCode(keys[i]));
			assertMarkOn(250, 150, map);
		}
		assertSame(map, Phone.current());
		Phone.command("Back");
		assertSame(viewmap.mainMenu, Phone.waitFor(Menu.class));

		// A map read by Download reaches the viewmap.
		new Download(viewmap, "/c/Cartes/lausanne.jpg").start();
		for (int i = 0; i < 100 && viewmap.im == null; i++) {
			Thread.sleep(50);
		}
		assertEquals(400, viewmap.im.getWidth());
	}

	@Test
	public void noMapHoldsAFixOutsideEveryMap() throws Exception {
		viewWithFixAt("4700.0000", "00637.5000");
		Phone.waitForAlert("No map corresponding...");
	}
}
