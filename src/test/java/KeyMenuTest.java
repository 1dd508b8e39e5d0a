import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Full screen: the assigned menu key opens the viewer's key menu and runs the command chosen
 * there. The viewer shows a message of a session: the error of a connection to a closed port.
 * Also setup's message list size and viewer mode as the session shows them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeyMenuTest {
	/**
	 * The key code these tests assign as the menu key and press.
	 */
	static final int MENU = -7;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.waitFor("the address book", () -> Phone.title().equals(Phone.label(main.keyAddressBook)));
		Phone.command(Phone.label(main.keyNewAddress));
		Phone.type(0, "127.0.0.1:1");
		Phone.type(1, "u");
		Phone.command(Phone.label(main.keySave));
		Phone.command(Phone.label(main.keySetup));
		// Setup items 3 then 1 take the next key press as the menu key.
		Phone.select(3);
		Phone.select(1);
		Phone.key(MENU);
		Phone.command(Phone.label(main.keyBack));
		// Item 1 holds the full screen tick.
		Phone.select(1);
		Phone.choice(0).setSelectedIndex(0, true);
		Phone.command(Phone.label(main.keySave));
		Phone.key(Canvas.KEY_NUM5);
	}

	/**
	 * Setup item 4: the list size in field 0, and the message mode, 0 a viewer and 2 a text box.
	 */
	static void setMessages(int size, int mode) throws Exception {
		Phone.select(4);
		Phone.type(0, "" + size);
		Phone.choice(1).setSelectedIndex(mode, true);
		Phone.command(Phone.label(main.keySave));
		Phone.command(Phone.label(main.keyBack));
	}

	/** Connects to the closed port and waits for its error in the session list. */
	static void session() throws Exception {
		Phone.command(Phone.label(main.keyConnect));
		Phone.waitFor("the error", () -> Phone.hasCommand(Phone.label(main.keyReconnect)));
	}

	@Test
	public void a_theMenuKeyOpensTheViewersMenuAndFireRunsTheCommand() throws Exception {
		setMessages(10, 0);
		session();
		for (int i = 0; i < ((List) Phone.current()).size(); i++) {
			// At this size every row stays within 13 characters.
			assertTrue(Phone.row(i), Phone.row(i).length() <= 13);
		}
		Phone.select(0);
		AlertDialog viewer = (AlertDialog) Phone.current();
		assertTrue(viewer.keyMenuEnabled);
		// Read first, so the test holds whichever way wrapping was set.
		int wrapped = main.settings.getInt("gt");
		Phone.key(MENU);
		assertTrue(viewer.keyMenuActive);
		// FIRE runs the highlighted entry, at first the first one.
		Phone.key(viewer.getKeyCode(Canvas.FIRE));
		assertFalse(viewer.keyMenuActive);
		assertEquals("the first command, Wrap or Unwrap, ran", 1 - wrapped, main.settings.getInt("gt"));
		Phone.key(MENU);
		// UP from the first entry reaches the last.
		Phone.key(viewer.getKeyCode(Canvas.UP));
		Phone.key(viewer.getKeyCode(Canvas.FIRE));
		assertTrue("the last, Back, ran", Phone.current() instanceof List);
		assertEquals("u@127.0.0.1:1", Phone.title());
	}

	@Test
	public void b_inTextBoxModeAMessageOpensInATextBox() throws Exception {
		// Cancel leaves the session for the address book, from where setup opens.
		Phone.command(Phone.label(main.keyCancel));
		Phone.command(Phone.label(main.keySetup));
		setMessages(10, 2);
		session();
		Phone.select(0);
		assertTrue(Phone.current() instanceof TextBox);
	}
}
