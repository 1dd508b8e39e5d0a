/*
 * Drives the Setup list through Phone in one app session. The @BeforeClass method starts the app,
 * waits for the address book and opens Setup. The tests then run in name order, and each one
 * starts on the Setup list that the test before it left on screen. A test opens a row, edits its
 * form and saves, then checks the screen it returns to and the values in main.settings. j_ leaves
 * Setup for the address book, so it has to stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Setup O0..O7 and the connection type entry, each through its form and back to the list (O4's
 * message list size and viewer mode: KeyMenuTest, where the session shows them).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest {
	/**
	 * The integer settings that Setup forms write, compared all at once through ints(). "O7" is
	 * the key that h_ reads for the file system type.
	 */
	static final String[] INTS = {main.keyIntervalRefresh, main.keyFullScreenMode, main.keyPropDesk, main.keyAutoScroll,
			main.keyScrOffset, main.keyScreenPal, main.keySizeItem, main.keyMessageMode, main.keyEncPic, "O7"};

	@BeforeClass
	public static void openSetup() throws Exception {
		Phone.start();
		Phone.waitFor("the address book", () -> Phone.title().equals(Phone.label(main.keyAddressBook)));
		Phone.command(Phone.label(main.keySetup));
	}

	static void save() throws Exception {
		Phone.command(Phone.label(main.keySave));
	}

	static void assertList(String title, int row) {
		assertEquals(title, Phone.title());
		assertEquals(row, ((List) Phone.current()).getSelectedIndex());
	}

	/**
	 * Joins each key with its stored int, for example "O7=-1 ", so one assertEquals compares every
	 * value and a failure shows both whole strings.
	 */
	static String ints() {
		String s = "";
		for (String key : INTS) {
			s += key + "=" + main.settings.getInt(key) + " ";
		}
		return s;
	}

	@Test
	public void a_eachFormSavesWhatItShows() throws Exception {
		String before = ints();
		// Rows 3 and 8 are skipped. Row 3 opens the key assignment list (d_) and row 8 the
		// connection type list (i_), not forms with a save command.
		for (int row : new int[] {0, 1, 2, 4, 5, 6, 7}) {
			Phone.select(row);
			save();
			assertList(Phone.label(main.keySetup), row);
		}
		assertEquals(before, ints());
		// Saving row 6 with its fields untouched must not turn on a startup password.
		assertEquals("", main.settings.get(main.keyStartPass));
	}

	@Test
	public void b_refreshIntervalOnlyFrom0To1000000() throws Exception {
		Phone.select(0);
		Phone.type(0, "5000");
		save();
		Phone.select(0);
		assertEquals("5000", Phone.text(0));
		// This is one above the upper bound. The save still returns to the list, but the stored
		// value stays at the 5000 saved before.
		Phone.type(0, "1000001");
		save();
		assertList(Phone.label(main.keySetup), 0);
		assertEquals(5000, main.settings.getInt(main.keyIntervalRefresh));
	}

	@Test
	public void c_screenOptionsAndFullScreenRefusedWithoutMenuKey() throws Exception {
		Phone.select(1);
		// Ticks the first two boxes, including full screen, and leaves the third unticked. Full
		// screen is refused here because no menu key has been assigned yet.
		Phone.choice(0).setSelectedFlags(new boolean[] {true, true, false});
		Phone.type(1, "20");
		save();
		assertEquals(Phone.label("PSKMENU"), Phone.alert());
		// After the alert the form stays open with full screen unticked, so the second save goes
		// through and keeps the other choices.
		assertFalse(Phone.choice(0).isSelected(0));
		save();
		assertList(Phone.label(main.keySetup), 1);
		assertEquals(0, main.settings.getInt(main.keyFullScreenMode));
		assertEquals(1, main.settings.getInt(main.keyPropDesk));
		assertEquals("auto scroll unticked is stored as 1", 1, main.settings.getInt(main.keyAutoScroll));
		assertEquals(20, main.settings.getInt(main.keyScrOffset));
	}

	@Test
	public void d_keyAssignmentAndClear() throws Exception {
		// Row 3 is a list titled O3 whose rows open a KeyAssignScreen. The next key pressed there
		// is stored as-is (-7 for row 1, -6 for row 0), and the screen returns to the list.
		Phone.select(3);
		Phone.select(1);
		assertTrue(Phone.current() instanceof KeyAssignScreen);
		Phone.key(-7);
		assertEquals(Phone.label("O3"), Phone.title());
		assertTrue(Phone.row(1).endsWith(Phone.label(main.keyAssigned)));
		assertEquals(-7, main.settings.getInt(main.keyAutoMenu));
		Phone.select(0);
		Phone.key(-6);
		assertEquals(-6, main.settings.getInt(main.keyAutoSelect));
		// Clear acts on the selected row 0 and stores 0 for it, while row 1 keeps -7.
		Phone.command(Phone.label(main.keyClear));
		assertTrue(Phone.row(0).endsWith(Phone.label(main.keyUnassigned)));
		assertEquals(0, main.settings.getInt(main.keyAutoSelect));
		Phone.command(Phone.label(main.keyBack));
		assertList(Phone.label(main.keySetup), 3);
	}

	@Test
	public void e_fullScreenMeasuresTheCanvasOnAKey() throws Exception {
		// d_ has left a menu key assigned, so the same tick that c_ saw refused is now accepted,
		// and a ModeSwitch canvas appears instead of the alert.
		Phone.select(1);
		Phone.choice(0).setSelectedIndex(0, true);
		save();
		Canvas canvas = (Canvas) Phone.current();
		assertTrue(canvas instanceof ModeSwitch);
		Phone.key(Canvas.KEY_NUM5);
		assertList(Phone.label(main.keySetup), 1);
		assertEquals(1, main.settings.getInt(main.keyFullScreenMode));
		// The sizes stored under xFSM and yFSM must equal the canvas's own width and height.
		assertEquals(canvas.getWidth(), main.settings.getInt("xFSM"));
		assertEquals(canvas.getHeight(), main.settings.getInt("yFSM"));
	}

	@Test
	public void f_paletteAndEncoding() throws Exception {
		Phone.select(2);
		// Index 3 is stored as the string "24", and reopening the form selects index 3 again.
		Phone.choice(0).setSelectedIndex(3, true);
		save();
		assertEquals("24", main.settings.get(main.keyScreenPal));
		Phone.select(2);
		assertEquals(3, Phone.choice(0).getSelectedIndex());
		Phone.command(Phone.label(main.keyBack));
		Phone.select(5);
		Phone.choice(0).setSelectedIndex(0, false);
		save();
		assertEquals("encoding unticked is stored as 1", 1, main.settings.getInt(main.keyEncPic));
	}

	@Test
	public void g_startupPasswordStoredHashedAndMismatchRefused() throws Exception {
		Phone.select(6);
		Phone.type(0, "secret");
		Phone.type(1, "secrets");
		save();
		// The two fields differ, so the alert names the option and the retype field, and the form
		// stays open for a corrected retype.
		assertEquals(Phone.label(main.keyIncorrectField) + " " + Phone.label(main.keyOption6) + ", " + Phone.label(main.keyRePass), Phone.alert());
		Phone.type(1, "secret");
		save();
		String hash = md5("secret");
		assertEquals(hash, main.settings.get(main.keyStartPass));
		Phone.select(6);
		// When reopened, the form shows main.passwordPlaceholder instead of the password, and
		// saving it untouched keeps the stored digest.
		assertEquals(main.passwordPlaceholder, Phone.text(0));
		save();
		assertEquals("the placeholder keeps the password", hash, main.settings.get(main.keyStartPass));
		Phone.select(6);
		Phone.type(0, "");
		Phone.type(1, "");
		save();
		assertEquals("empty turns it off", "", main.settings.get(main.keyStartPass));
	}

	@Test
	public void h_fileSystemType() throws Exception {
		Phone.select(7);
		// Index 2 stores 1 and index 0 stores -1, in both "O7" and main.fileSystemType at once,
		// which fits a value of index minus one.
		Phone.choice(0).setSelectedIndex(2, true);
		save();
		assertEquals(1, main.settings.getInt("O7"));
		assertEquals(1, main.fileSystemType);
		Phone.select(7);
		Phone.choice(0).setSelectedIndex(0, true);
		save();
		assertEquals(-1, main.settings.getInt("O7"));
		assertEquals(-1, main.fileSystemType);
	}

	@Test
	public void i_onlineServerThroughConnectionType() throws Exception {
		// Row 8 opens a second list. Its row 0 is the online server form: a choice at item 0, then
		// address, user and password in fields 1 to 3.
		Phone.select(8);
		assertList(Phone.label(main.keyConnType), 0);
		Phone.select(0);
		assertEquals(Phone.label(main.keyOnlineServer), Phone.title());
		Phone.choice(0).setSelectedIndex(0, true);
		Phone.type(1, "gate.example");
		Phone.type(2, "gateuser");
		Phone.type(3, "gatepass");
		save();
		assertList(Phone.label(main.keyConnType), 0);
		assertEquals(1, main.settings.getInt(main.keyEnableDirectServer));
		assertEquals("gate.example", main.settings.get("Gate"));
		assertEquals("gateuser", main.settings.get("GateUsername"));
		assertEquals(md5("gatepass"), main.settings.get("GatePassword"));
		Phone.select(0);
		assertEquals(main.passwordPlaceholder, Phone.text(3));
		save();
		assertEquals(md5("gatepass"), main.settings.get("GatePassword"));
		Phone.command(Phone.label(main.keyBack));
		assertList(Phone.label(main.keySetup), 8);
	}

	@Test
	public void j_withItsDirectAccessOnANewRecordMayBeForTheOnlineServer() throws Exception {
		// Back from Setup leads to the address book, where a new record is created through the
		// ConnThr screen.
		Phone.command(Phone.label(main.keyBack));
		Phone.command(Phone.label(main.keyNewAddress));
		assertEquals(Phone.label("ConnThr"), Phone.title());
		Phone.select(0);
		Phone.type(0, "4711");
		Phone.type(1, "me");
		Phone.command(Phone.label(main.keyAddOnlineServer));
		save();
		// The online server was added without an address, so the save is refused until field 5 is
		// filled.
		assertEquals(Phone.label(main.keyIncorrectField) + " " + Phone.label(main.keyOnlineServer) + " " + Phone.label(main.keyServerAddress), Phone.alert());
		Phone.type(5, "relay2.example");
		save();
		// The row puts field 1 before the @ and field 0 after it, so "me" and "4711" read as
		// me@4711.
		assertEquals("me@4711 " + Phone.label(main.keyNoPassword) + ", " + Phone.label(main.keyOnlineServer) + ": relay2.example", Phone.row(0));
		// The newly added record is the last key of main.addressBook, and its stored text must
		// begin with G.
		assertTrue(main.addressBook.get((String) main.addressBook.keys.lastElement()).startsWith("G"));
	}

	/**
	 * Produces the digest string of crypto.Encryptor, the form in which the settings are expected
	 * to hold passwords.
	 */
	static String md5(String s) {
		crypto.Encryptor hash = new crypto.Encryptor();
		hash.reset();
		hash.update(s);
		return hash.digestString();
	}
}
