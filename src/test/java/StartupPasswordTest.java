/*
 * Checks what a start asks for once a startup password is set. Record stores are kept in files, so
 * each test is one run of the app that sees what the run before it saved. In name order, a_ sets
 * things up and exits, b_ and c_ restart into the password form, and d_ checks the state that
 * Reset settings leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What a start asks: the startup password, auto-connect; Reset settings; each test one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupPasswordTest {
	@BeforeClass
	public static void start() throws Exception {
		// record stores in files under a home of this test's own, kept from one run to the next
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		Phone.start("--rms", "file");
	}

	static void waitFor(String titleKey) throws Exception {
		Phone.waitFor(Phone.label(titleKey), () -> Phone.title().equals(Phone.label(titleKey)));
	}

	static void exit() throws Exception {
		Phone.command(Phone.label(main.keyExit));
		// Exit must end the app, leaving main.getInstance() null, before the next test restarts
		// it.
		assertNull(main.getInstance());
	}

	@Test
	public void a_firstRunMarksAutoConnectAndSetsTheStartupPassword() throws Exception {
		waitFor(main.keyAddressBook);
		Phone.select(0);
		// Row 0 is the Demo record. Ticking item 1 of its choice 3 is what b_ later sees as the
		// question whether to connect.
		Phone.choice(3).setSelectedIndex(1, true);
		Phone.command(Phone.label(main.keySave));
		Phone.command(Phone.label(main.keySetup));
		Phone.select(6);
		Phone.type(0, "secret");
		Phone.type(1, "secret");
		Phone.command(Phone.label(main.keySave));
		Phone.command(Phone.label(main.keyBack));
		exit();
	}

	@Test
	public void b_nextRunAsksThePasswordThenWhetherToConnect() throws Exception {
		Phone.restart();
		waitFor(main.keyOption6);
		Phone.type(0, "wrong");
		Phone.command(Phone.label(main.keyOk));
		assertEquals(Phone.label(main.keyIncorrectField) + " " + Phone.label(main.keyPassword), Phone.alert());
		Phone.type(0, "secret");
		Phone.command(Phone.label(main.keyOk));
		assertEquals(Phone.label(main.keyPermission), Phone.title());
		// The question names the Demo record ticked in a_, so the auto-connect mark survived the
		// restart along with the password.
		assertEquals(Phone.label(main.keyConnectTo) + " Demo@relay.example?", ((StringItem) ((Form) Phone.current()).get(0)).getText());
		Phone.command(Phone.label(main.keyCancel));
		waitFor(main.keyAddressBook);
		Phone.command(Phone.label(main.keyExit));
	}

	@Test
	public void c_resetSettingsAfterTwoConfirmationsClearsAllAndExits() throws Exception {
		Phone.restart();
		waitFor(main.keyOption6);
		Phone.command(Phone.label(main.keyResetSettings));
		assertEquals(Phone.label("RS1"), ((StringItem) ((Form) Phone.current()).get(0)).getText());
		// Cancel on the first question goes back to the password form. The reset happens only
		// after OK on both RS1 and RS2, and then the Launcher appears.
		Phone.command(Phone.label(main.keyCancel));
		waitFor(main.keyOption6);
		Phone.command(Phone.label(main.keyResetSettings));
		Phone.command(Phone.label(main.keyOk));
		assertEquals(Phone.label("RS2"), ((StringItem) ((Form) Phone.current()).get(0)).getText());
		Phone.command(Phone.label(main.keyOk));
		waitFor("Launcher");
	}

	@Test
	public void d_soTheNextRunIsAFirstRun() throws Exception {
		Phone.restart();
		waitFor(main.keyAddressBook);
		// After the reset no password is asked, and the address book again holds only the Demo
		// record without a password, as on a first run.
		assertEquals(1, ((javax.microedition.lcdui.List) Phone.current()).size());
		assertEquals("Demo@relay.example " + Phone.label(main.keyNoPassword), Phone.row(0));
	}
}
