import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: the MIDlet started in MicroEmulator (one per JVM), driven as a user drives it. */
public class Phone {
	public static void start(String... extra) throws Exception {
		// The classloader flag goes first, the extra arguments next, and the MIDlet class "main"
		// last.
		String[] args = new String[extra.length + 2];
		args[0] = "--usesystemclassloader";
		System.arraycopy(extra, 0, args, 1, extra.length);
		args[args.length - 1] = "main";
		// as the emulator's window app sets them from its config (Headless does not)
		System.setProperty("microedition.profiles", "MIDP-2.0");
		System.setProperty("microedition.configuration", "CLDC-1.0");
		Headless.main(args);
		// An instance alone is not enough; initialized must be set too.
		waitFor("the MIDlet", () -> main.getInstance() != null && main.initialized);
	}

	/**
	 * Starts the MIDlet anew after it exited: in a class loader of its own, as the emulator's app
	 * does, so that only the record stores are kept (start the first with "--rms", "file").
	 */
	public static void restart() throws Exception {
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "file", "main"});
		// A new MIDlet object shows that the restart has taken place.
		waitFor("the MIDlet again", () -> MIDletBridge.getCurrentMIDlet() != before);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		// Polls every 50 ms for at most 15 s, then fails and describes the screen shown.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Checks under the MIDlet's lock, or under Phone.class before the MIDlet exists.
			synchronized (main.getInstance() == null ? Phone.class : main.getInstance()) {
				try {
					if (condition.holds()) {
						break;
					}
				} catch (RuntimeException e) {
					// not there yet
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; showing " + describe(current()));
			}
			Thread.sleep(50);
		}
		// Lets the events queued when the condition came true finish before the test reads
		// screens.
		settle();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	public static String title() {
		return current() == null ? null : current().getTitle();
	}

	@SuppressWarnings("unchecked")
	static Vector<Command> commands(Displayable d) throws Exception {
		// Displayable has no public getter for its commands, so MicroEmulator's own method is
		// reached by reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<Command>) m.invoke(d);
	}

	public static boolean hasCommand(String label) throws Exception {
		for (Command c : commands(current())) {
			if (c.getLabel().equals(label)) {
				return true;
			}
		}
		return false;
	}

	/** Chooses the command with this label on the screen shown. */
	public static void command(String label) throws Exception {
		Displayable d = current();
		for (Command c : commands(d)) {
			if (c.getLabel().equals(label)) {
				// Goes through the display, as a soft key press does, so the MIDlet's listener
				// gets the command.
				display().commandAction(c, d);
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + describe(d));
	}

	/** Picks row i of the list shown, as the select key does. */
	public static void select(int i) throws Exception {
		List list = (List) current();
		// Selects without firing; SELECT_COMMAND then acts as the select key.
		list.setSelectedIndex(i, true);
		display().commandAction(List.SELECT_COMMAND, list);
		settle();
	}

	public static void key(int code) throws Exception {
		display().keyPressed(code);
		settle();
	}

	/** Waits until the events queued so far (a new screen shown, say) have been handled. */
	public static void settle() throws Exception {
		// twice: an event handled now may queue the next screen behind the first mark
		for (int round = 0; round < 2; round++) {
			final boolean[] done = {false};
			// callSerially runs after the events already queued, so the marker shows that they
			// have been handled.
			javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			});
			synchronized (done) {
				// At most about 10 s per round. A timeout is not reported; the assertion that
				// follows fails instead.
				for (int i = 0; i < 100 && !done[0]; i++) {
					done.wait(100);
				}
			}
		}
	}

	public static String label(String key) {
		return main.labels.get(key);
	}

	public static ChoiceGroup choice(int item) {
		return (ChoiceGroup) ((Form) current()).get(item);
	}

	public static String text(int item) {
		return ((TextField) ((Form) current()).get(item)).getString();
	}

	public static void type(int item, String text) {
		((TextField) ((Form) current()).get(item)).setString(text);
	}

	public static void typeBox(String text) {
		((TextBox) current()).setString(text);
	}

	public static String row(int i) {
		return ((List) current()).getString(i);
	}

	public static String describe(Displayable d) {
		if (d == null) {
			return "nothing";
		}
		StringBuffer s = new StringBuffer(d.getClass().getName() + " '" + d.getTitle() + "'");
		if (d instanceof List) {
			for (int i = 0; i < ((List) d).size(); i++) {
				s.append(" [").append(((List) d).getString(i)).append("]");
			}
		}
		try {
			for (Command c : commands(d)) {
				s.append(" <").append(c.getLabel()).append(">");
			}
		} catch (Exception e) {}
		return s.toString();
	}

	/** Highlights the first row of the list shown that starts with text, without choosing it. */
	public static void highlight(String text) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(text)) {
				// Sets the highlight only; no command is fired.
				list.setSelectedIndex(i, true);
				return;
			}
		}
		throw new AssertionError("no row " + text + " on " + describe(list));
	}

	/** Waits for an alert still shown once queued screens are, dismisses it and returns its text. */
	public static String alert() throws Exception {
		// Settling first skips an alert that a queued screen is about to replace.
		settle();
		waitFor("an alert", () -> current() instanceof javax.microedition.lcdui.Alert);
		Displayable alert = current();
		String text = ((javax.microedition.lcdui.Alert) alert).getString();
		command(javax.microedition.lcdui.Alert.DISMISS_COMMAND.getLabel());
		// Waits until the alert is gone, so the next command reaches the screen behind it.
		waitFor("the alert gone", () -> current() != alert);
		return text;
	}
}
