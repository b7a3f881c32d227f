import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ViewMapTest {

	/** Start shows the 12-item main menu, each screen goes back to it, and Exit stops the threads
	 * and ends the MIDlet. */
	@Test
	public void startsOnTheMenuAndExits() throws Exception {
		ViewMap viewmap = Phone.start();
		Menu menu = viewmap.mainMenu;
		assertSame(menu, Phone.waitFor(Menu.class));
		assertEquals(12, menu.items.length);
		assertTrue(Phone.paint(menu).texts.toString().indexOf("Satellites\n") >= 0);

		// Each screen's Back (Cancel on Options) returns to the menu.
		int[] screens = {1, 2, 3, 4, 5, 6, 7};
		for (int i = 0; i < screens.length; i++) {
			viewmap.menuItemChoosen(screens[i]);
			Phone.command(screens[i] == 7 ? "Cancel" : "Back");
			assertSame(menu, Phone.waitFor(Menu.class));
		}

		// Down from the menu's first cell to "Exit" (index 9), then FIRE.
		menu.currentLine = 0;
		menu.currentCol = 9 % menu.nbCol;
		while (menu.currentLine * menu.nbCol + menu.currentCol != 9) {
			menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
		}
		menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == viewmap; i++) {
			Thread.sleep(50);
		}
		assertNotSame(viewmap, MIDletBridge.getCurrentMIDlet());
	}

	/** An item wider than the screen still gets a column, in which the arrows move. */
	@Test
	public void menuWithAnItemWiderThanTheScreen() throws Exception {
		Phone.start();
		Menu menu = new Menu(new String[] {"Records your movements, one point every delay, to the file of the options", "Exit"}, null, null);
		assertEquals(1, menu.nbCol);
		menu.keyPressed(menu.getKeyCode(Canvas.RIGHT));
		menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
		assertEquals(1, menu.currentLine);
	}
}
