// Stand-in for a phone's item focus, which MicroEmulator 2.0.4 lacks (it never gives a StringItem
// the focus, so the commands set on an item can't be chosen in its window); no part of the program.
// Starts ViewMap in MicroEmulator's window, then reads lines on the console: a line that is the
// label of a command set on an item of the current form chooses it, as a phone does when that item
// has the focus; any other line prints the labels that the current form's items offer.
//   from the project's root: mvn -q compile exec:exec@phone

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import org.microemu.MIDletBridge;
import org.microemu.app.Main;

@SuppressWarnings("unchecked")
public class ItemFocus {
	public static void main(String[] args) throws Exception {
		Main.main(new String[] {"--appclassloader", "system", "--quit", "ViewMap"});
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;) {
			choose(line.trim());
		}
	}

	// Runs the item command of that label on the display's thread, or prints those offered
	static void choose(String label) throws Exception {
		final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Displayable current = display.getCurrent();
		StringBuilder offered = new StringBuilder();
		if (current instanceof Form) {
			Form form = (Form) current;
			Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
			getCommands.setAccessible(true);
			Vector formCommands = (Vector) getCommands.invoke(form);
			for (int i = 0; i < form.size(); i++) {
				final Item item = form.get(i);
				final ItemCommandListener listener = (ItemCommandListener) field(item, "commandListener");
				if (listener == null)
					continue;
				// MicroEmulator drops default commands from the item: the listener's fields hold them
				Vector commands = new Vector((Vector) field(item, "commands"));
				commands.addElement(field(item, "defaultCommand"));
				Field[] fields = listener.getClass().getDeclaredFields();
				for (int j = 0; j < fields.length; j++) {
					fields[j].setAccessible(true);
					if (fields[j].getType() == Command.class)
						commands.addElement(fields[j].get(listener));
				}
				for (int j = 0; j < commands.size(); j++) {
					final Command command = (Command) commands.elementAt(j);
					if (command == null || formCommands.contains(command) || commands.indexOf(command) < j)
						continue;
					if (command.getLabel().equals(label)) {
						display.callSerially(new Runnable() {
							public void run() {
								listener.commandAction(command, item);
							}
						});
						return;
					}
					offered.append(offered.length() == 0 ? "" : ", ").append(command.getLabel());
				}
			}
		}
		System.out.println("Commands of the current form's items: " + (offered.length() == 0 ? "none" : offered.toString()));
	}

	// A field of MicroEmulator's Item, which MIDP doesn't show
	static Object field(Item item, String name) throws Exception {
		Field field = Item.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(item);
	}
}
