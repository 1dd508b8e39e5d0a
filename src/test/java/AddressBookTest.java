/*
 * Drives the address book on the emulated phone in steps that run in name order and share the
 * MIDlet's records and settings, so each test starts where the previous one stopped. The helpers
 * choose Save, build the expected alert texts and read fields of the record whose key is last in
 * addressBook.keys, which is the top row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The address book: new record, its errors, the proxy block, edit, connect, delete. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddressBookTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.waitFor("the address book", () -> Phone.title().equals(Phone.label(main.keyAddressBook)));
	}

	static void save() throws Exception {
		Phone.command(Phone.label(main.keySave));
	}

	static String error(String... fields) {
		// Each field label follows after one space: error(keyProxy, keyUsername) is the
		// incorrect-field, proxy and username labels joined by spaces.
		String s = Phone.label(main.keyIncorrectField);
		for (String field : fields) {
			s += " " + Phone.label(field);
		}
		return s;
	}

	/** The newest record, the one on top. */
	static String top(int field) {
		return Utils.getField(field, main.addressBook.get((String) main.addressBook.keys.lastElement()));
	}

	@Test
	public void a_newRecordAndItsErrors() throws Exception {
		Phone.command(Phone.label(main.keyNewAddress));
		save();
		// An empty form is rejected on the server address first, then, once that is typed, on the
		// username.
		assertEquals(error(main.keyServerAddress), Phone.alert());
		Phone.type(0, "pc.example");
		save();
		assertEquals(error(main.keyUsername), Phone.alert());
		Phone.type(1, "joe");
		Phone.command(Phone.label(main.keyAddProxy));
		// Add proxy grows the form from 4 to 9 items, and the proxy's fields start at item 5.
		assertEquals(9, ((Form) Phone.current()).size());
		save();
		assertEquals(error(main.keyProxy, main.keyServerAddress), Phone.alert());
		Phone.type(5, "proxy.example");
		save();
		assertEquals(error(main.keyProxy, main.keyUsername), Phone.alert());
		// Deleting the proxy drops its half-filled fields, so the next save succeeds and Add proxy
		// is offered again.
		Phone.command(Phone.label(main.keyDelProxy));
		assertEquals(4, ((Form) Phone.current()).size());
		assertTrue(Phone.hasCommand(Phone.label(main.keyAddProxy)));
		save();
		assertEquals("joe@pc.example " + Phone.label(main.keyNoPassword), Phone.row(0));
	}

	@Test
	public void b_editKeepsTheSavedHashBehindThePlaceholder() throws Exception {
		Phone.select(0);
		assertEquals("pc.example", Phone.text(0));
		Phone.type(2, "pw");
		Phone.command(Phone.label(main.keyAddProxy));
		Phone.type(5, "proxy.example");
		Phone.type(6, "pu");
		Phone.type(7, "ppw");
		save();
		assertEquals("joe@pc.example, " + Phone.label(main.keyProxy) + ": pu@proxy.example", Phone.row(0));
		// Both passwords are stored as MD5 hex digests, not as typed.
		assertEquals(SetupTest.md5("pw"), top(2));
		assertEquals(SetupTest.md5("ppw"), top(6));
		String record = main.addressBook.get((String) main.addressBook.keys.lastElement());
		Phone.select(0);
		// The edit form shows the placeholder, not the stored hash, in both password fields;
		// saving it unchanged must leave the record string identical.
		assertEquals(main.passwordPlaceholder, Phone.text(2));
		assertEquals(main.passwordPlaceholder, Phone.text(7));
		save();
		assertEquals(record, main.addressBook.get((String) main.addressBook.keys.lastElement()));
		Phone.select(0);
		// Clearing the first flag and setting the second empties the saved password, stores "0" in
		// field 3 and makes this record auto-connect.
		Phone.choice(3).setSelectedFlags(new boolean[] {false, true});
		save();
		assertEquals("", top(2));
		assertEquals("0", top(3));
		assertEquals(main.addressBook.keys.lastElement(), main.settings.get(main.keyAutoConnect));
	}

	@Test
	public void c_connectMovesTheRecordToTheTop() throws Exception {
		Phone.command(Phone.label(main.keyNewAddress));
		Phone.type(0, "ann.example");
		Phone.type(1, "ann");
		save();
		Phone.highlight("joe@");
		// Connect asks for joe's password because none is saved; after Cancel, joe is on top and
		// the auto-connect setting follows his new last key.
		Phone.command(Phone.label(main.keyConnect));
		assertEquals("joe@pc.example", Phone.title());
		assertEquals(Phone.label(main.keyEnterPass), ((Form) Phone.current()).get(0).getLabel());
		Phone.command(Phone.label(main.keyCancel));
		assertTrue(Phone.row(0).startsWith("joe@pc.example"));
		assertEquals("auto-connect follows the record", main.addressBook.keys.lastElement(), main.settings.get(main.keyAutoConnect));
	}

	@Test
	public void d_deleteAfterItsConfirmation() throws Exception {
		Phone.highlight("ann@");
		String row = Phone.row(1);
		Phone.command(Phone.label(main.keyDelete));
		// The confirmation quotes the row after some leading text; Cancel keeps all three rows,
		// and OK removes only ann.
		assertTrue(((StringItem) ((Form) Phone.current()).get(0)).getText().indexOf(row) > 0);
		Phone.command(Phone.label(main.keyCancel));
		assertEquals(3, ((List) Phone.current()).size());
		Phone.highlight("ann@");
		Phone.command(Phone.label(main.keyDelete));
		Phone.command(Phone.label(main.keyOk));
		assertEquals(2, ((List) Phone.current()).size());
		assertTrue(Phone.row(0).startsWith("joe@") && Phone.row(1).startsWith("Demo@"));
	}

	@Test
	public void e_untickingAutoConnectTurnsItOff() throws Exception {
		Phone.select(0);
		assertTrue(Phone.choice(3).isSelected(1));
		Phone.choice(3).setSelectedIndex(1, false);
		save();
		// After unticking, looking up the auto-connect setting in the address book gives an empty
		// string.
		assertEquals("", main.addressBook.get(main.settings.get(main.keyAutoConnect)));
	}
}
