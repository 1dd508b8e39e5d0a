/*
 * Opens Traffic and About from the address book in name order on the emulated phone, setting the
 * traffic values directly before reading what the screen shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The address book's Traffic and About (Exit: StartupPasswordTest). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.waitFor("the address book", () -> Phone.title().equals(Phone.label(main.keyAddressBook)));
	}

	static String shown() {
		return ((StringItem) ((Form) Phone.current()).get(0)).getText();
	}

	@Test
	public void a_trafficShowsTheTotalsAndTheLastSessionUntilCleared() throws Exception {
		// as earlier sessions left them
		main.settings.putInt(main.keyIncoming, 1234);
		main.settings.putInt(main.keyOutgoing, 99);
		main.incomingBytes = 150;
		// Totals come from settings and the last session from incomingBytes: 1234 shows as 1.2 Kb,
		// 150 as 0.1 Kb, and 99 stays 99 Bytes.
		Phone.command(Phone.label(main.keyTraffic));
		String in = Phone.label(main.keyIncoming) + " - ", out = Phone.label(main.keyOutgoing) + " - ";
		assertEquals(Phone.label(main.keyTotal) + ":\n" + in + "1.2 Kb\n" + out + "99 Bytes\n\n" + Phone.label(main.keyLastSession) + ":\n" + in
				+ "0.1 Kb\n" + out + "0 Bytes", shown());
		// Clear zeroes the totals and the last session on screen, as well as the stored incoming
		// total.
		Phone.command(Phone.label(main.keyClear));
		assertEquals(Phone.label(main.keyTotal) + ":\n" + in + "0 Bytes\n" + out + "0 Bytes\n\n" + Phone.label(main.keyLastSession) + ":\n" + in
				+ "0 Bytes\n" + out + "0 Bytes", shown());
		assertEquals(0, main.settings.getInt(main.keyIncoming));
		Phone.command(Phone.label(main.keyBack));
		assertEquals(Phone.label(main.keyAddressBook), Phone.title());
	}

	@Test
	public void b_aboutStaysUntilAKey() throws Exception {
		Phone.command(Phone.label(main.keyAbout));
		// After 2.5 seconds the About splash is still shown; a key press then returns to the
		// address book.
		Thread.sleep(2500);
		assertTrue(Phone.current() instanceof SplashScreen);
		Phone.key(Canvas.KEY_NUM1);
		assertEquals(Phone.label(main.keyAddressBook), Phone.title());
	}
}
