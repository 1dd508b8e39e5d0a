/*
 * Checks Storage and Utils directly, without screens, on the record stores that Phone.start makes
 * available. It covers Storage's newest-first order, moving an entry under a new key, reading a
 * store back by name, the capped history, resource loading and length-prefixed record fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the address book and history rest on: Storage's order and keys, record fields. */
public class RulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start(); // for the record stores
	}

	static String newestFirst(Storage storage) {
		Vector keys = new Vector(), values = new Vector();
		// loadList fills keys and values in stored order, and only the values are returned,
		// printed as [a, b].
		storage.loadList(keys, values);
		return values.toString();
	}

	@Test
	public void storageKeepsEntriesNewestFirstAndMovesOneToTheTopUnderANewKey() {
		Storage storage = new Storage("rules", 0);
		String a = storage.put(null, "a");
		storage.put(null, "b");
		// A null value with an existing key moves that entry to the top under a fresh key, and the
		// old key then reads as an empty string.
		String moved = storage.put(a, null);
		assertNotEquals(a, moved);
		assertEquals("", storage.get(a));
		assertEquals("a", storage.get(moved));
		assertEquals("[a, b]", newestFirst(storage));
		// A second Storage of the same name sees the same entries in the same order.
		assertEquals("read back from the record store", "[a, b]", newestFirst(new Storage("rules", 0)));
		assertEquals(0, storage.getInt("absent"));
	}

	@Test
	public void aResourceIsReadWholeWithinAFewBytesOfItsSize() {
		int size = Utils.loadResource("d", 16384).length;
		// Asking for one byte more than the resource's size still returns all of it.
		assertEquals(size, Utils.loadResource("d", size + 1).length);
	}

	@Test
	public void historyAddsNewestFirstWithoutDuplicatesUpToItsMax() {
		Storage history = new Storage("rulesHistory", 2);
		// With a maximum of 2, adding x again moves it to the top instead of storing a second
		// copy; adding z then drops y, the oldest.
		for (String line : Arrays.asList("x", "y", "x")) {
			history.add(line);
		}
		assertEquals("[x, y]", newestFirst(history));
		history.add("z");
		assertEquals("[z, x]", newestFirst(history));
	}

	@Test
	public void recordFieldsReadBackAsWritten() {
		String host = "a host name with spaces and 1f chars:6100";
		// The record is built inside out, so joe is field 0 and the empty tail is field 4; the
		// spaces and colon in the host don't split fields.
		String record = Utils.prefixWithLength("1", Utils.prefixWithLength("", Utils.prefixWithLength(host, Utils.prefixWithLength("joe", ""))));
		assertEquals(Arrays.asList("joe", host, "", "1", ""),
				Arrays.asList(Utils.getField(0, record), Utils.getField(1, record), Utils.getField(2, record), Utils.getField(3, record),
						Utils.getField(4, record)));
	}
}
