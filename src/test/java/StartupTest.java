/*
 * Starts the app and checks its first screens: the splash, then an address book holding only the
 * Demo record with a Connect command, and an empty "E" setting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartupTest {
	@Test
	public void splashGoesOnToTheAddressBookWithTheDemoRecord() throws Exception {
		Phone.start();
		Phone.waitFor("the splash", () -> Phone.current() instanceof SplashScreen);
		Phone.waitFor("the address book", () -> Phone.current() instanceof List
				&& Phone.title().equals(main.labels.get(main.keyAddressBook)));
		assertEquals(1, ((List) Phone.current()).size());
		assertTrue(Phone.row(0).startsWith("Demo@relay.example"));
		assertTrue(Phone.hasCommand(main.labels.get(main.keyConnect)));
		assertEquals("no error reported", "", main.settings.get("E"));
	}
}
