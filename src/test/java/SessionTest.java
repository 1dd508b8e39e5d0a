/*
 * Runs session jobs on a phone connected to PcSession's server and checks the results on both
 * sides. On the phone these are messages in the session and its lists and forms; on the PC they
 * are files and processes. The tests run in name order on one session and start from where the
 * previous one left off. Test b expects a's command line in the history, and d expects the
 * notes.txt that c wrote. awaitMessage is the usual sync point, since it waits both for the
 * message and for the session screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The session jobs against the stand-in PC: run, history, commands, lists, prompts, messages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
	@BeforeClass
	public static void connect() throws Exception {
		PcSession.startPhone();
		PcSession.connect();
	}


	/** Waits for the newest message of the session to hold text, back on the session list. */
	static Message awaitMessage(String text) throws Exception {
		// Only the newest message is checked, and the screen condition makes the wait also cover
		// the return to the session list.
		Phone.waitFor("a message with " + text, () -> ((Message) main.getInstance().messages.lastElement()).text.indexOf(text) != -1
				&& main.getInstance().currentScreen == main.screenSession);
		return (Message) main.getInstance().messages.lastElement();
	}

	static void run(String commandLine) throws Exception {
		// The list is cleared before each run, and Run then opens a text box for the command line.
		Phone.command(Phone.label(main.keyClearList));
		Phone.command(Phone.label(main.keyRun));
		Phone.typeBox(commandLine);
		Phone.command(Phone.label(main.keySend));
	}

	@Test
	public void a_runSendsTheLineAndShowsItsOutput() throws Exception {
		run("echo hello from $0");
		// The PC's shell expands $0 to sh, so the output shows the line ran in a shell.
		assertEquals(0, awaitMessage("hello from sh").type >> 2);
	}

	@Test
	public void b_historyEditsDeletesAndSendsAgain() throws Exception {
		run("echo second");
		awaitMessage("second");
		Phone.command(Phone.label(main.keyRun));
		Phone.command(Phone.label(main.keyHistory));
		// History lists the newest line first.
		assertEquals("echo second", Phone.row(0));
		assertEquals("echo hello from $0", Phone.row(1));
		// Edit loads the highlighted line into the Run text box, and History goes back to the
		// list.
		Phone.command(Phone.label(main.keyEdit));
		assertEquals("echo second", ((TextBox) Phone.current()).getString());
		Phone.command(Phone.label(main.keyHistory));
		((List) Phone.current()).setSelectedIndex(1, true);
		// Deleting row 1 removes the older line, and picking row 0 sends echo second again,
		// leaving a single history entry.
		Phone.command(Phone.label(main.keyDelete));
		assertEquals(1, ((List) Phone.current()).size());
		Phone.select(0);
		awaitMessage("second");
		assertEquals(2, main.history.keys.size() + 1);
	}

	@Test
	public void c_commandFormRefusesAnEmptyRequiredFieldThenSendsTheFilledTemplate() throws Exception {
		Phone.command(Phone.label(main.keyCommands));
		assertEquals(main.commandResources.lookup("0"), Phone.row(0));
		// Command 2 is a form whose field 1 is required, and leaving it empty brings an alert
		// naming File name instead of sending.
		Phone.select(2);
		Phone.type(0, "a line");
		Phone.type(1, "");
		Phone.command(Phone.label(main.keySend));
		assertTrue(((javax.microedition.lcdui.Alert) Phone.current()).getString().startsWith(Phone.label(main.keyIncorrectField) + " File name"));
		// OK closes the alert back to the form, so field 1 can be filled and the form sent.
		Phone.command("OK");
		Phone.type(1, "notes.txt");
		Phone.command(Phone.label(main.keySend));
		awaitMessage("a line");
		assertEquals("a line\n", new String(Files.readAllBytes(new File(PcSession.folder, "notes.txt").toPath()), "UTF-8"));
	}

	@Test
	public void d_choiceGroupAndCheckBoxPickTheirValues() throws Exception {
		// A hidden file in the folder shows whether the check box took effect.
		new File(PcSession.folder, ".hidden").createNewFile();
		Phone.command(Phone.label(main.keyCommands));
		Phone.select(1);
		Form form = (Form) Phone.current();
		((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		// Choice 2 in group 0, with the first box of group 1 ticked, lists .hidden next to
		// notes.txt; a second run with the box unticked leaves .hidden out.
		Phone.command(Phone.label(main.keySend));
		assertTrue(awaitMessage(".hidden").text.indexOf("notes.txt") != -1);
		Phone.command(Phone.label(main.keyClearList));
		Phone.command(Phone.label(main.keyCommands));
		Phone.select(1);
		((ChoiceGroup) ((Form) Phone.current()).get(1)).setSelectedIndex(0, false);
		Phone.command(Phone.label(main.keySend));
		assertFalse(awaitMessage("notes.txt").text.indexOf(".hidden") != -1);
		// The template under key 1p is edited with two replaceAll calls, and restored right after
		// the form is built, so only this check sees the change.
		String template = main.commandResources.lookup("1p");
		main.commandResources.put("1p", Utils.replaceAll(Utils.replaceAll(template, "name+", "name"), "size>", "size+>"));
		Phone.command(Phone.label(main.keyCommands));
		Phone.select(1);
		main.commandResources.put("1p", template);
		assertEquals("a later option marked, then a smaller group", 2, ((ChoiceGroup) ((Form) Phone.current()).get(0)).getSelectedIndex());
		Phone.command(Phone.label(main.keyBack));
		Phone.command(Phone.label(main.keyBack));
	}

	@Test
	public void e_freeTextCommandSendsTheTypedLine() throws Exception {
		Phone.command(Phone.label(main.keyCommands));
		Phone.select(4);
		Phone.typeBox("lunch at one");
		Phone.command(Phone.label(main.keySend));
		awaitMessage("Noted on the PC's desktop: lunch at one");
	}

	@Test
	public void f_listAnswerOpensARowAndRunsAListCommandWithItsColumn() throws Exception {
		// A busy shell loop gives the process list a known process, and finally destroys it even
		// if a step fails.
		Process busy = new ProcessBuilder("sh", "-c", "while :; do :; done").start();
		try {
			// The loop gets half a second to start before the list is requested.
			Thread.sleep(500);
			Phone.command(Phone.label(main.keyCommands));
			Phone.select(0);
			awaitMessage("Processes");
			// Picking the message opens the list of processes.
			Phone.select(0);
			String pid = "PID:" + busy.pid() + " ";
			int row = main.getInstance().listText.indexOf(pid);
			assertTrue("the busy process is listed", row != -1);
			// The list row is the number of lines in listText before the PID entry: the split
			// count of the text up to it, less one.
			row = main.getInstance().listText.substring(0, row).split("\n").length - 1;
			Phone.select(row);
			assertTrue("the row's values are shown",
					String.valueOf(((AlertDialog) Phone.current()).lineText(0)).contains(String.valueOf(busy.pid())));
			// Key 1 leaves the row's view and goes back to the Processes list.
			Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM1);
			assertEquals("Processes", Phone.title());
			((List) Phone.current()).setSelectedIndex(row, true);
			// The list command named by Processes0 runs on the selected row, and the busy process
			// ends.
			Phone.command(main.commandResources.lookup("Processes0"));
			Phone.waitFor("the process ended", () -> !busy.isAlive());
		} finally {
			busy.destroyForcibly();
		}
	}

	@Test
	public void g_promptIsAnsweredFromTheTextBox() throws Exception {
		Phone.command(Phone.label(main.keyCommands));
		Phone.select(5);
		// The PC asks a question; picking the message opens a text box for the answer, which the
		// PC greets.
		awaitMessage("Your name?");
		Phone.select(0);
		Phone.typeBox("Ada");
		Phone.command(Phone.label(main.keySend));
		awaitMessage("Hello Ada!");
	}

	@Test
	public void h_attentionMessageShowsAFormThatReturns() throws Exception {
		Phone.command(Phone.label(main.keyCommands));
		Phone.select(6);
		Phone.command(Phone.label(main.keySend));
		// Command 6 makes the PC send an attention message, shown as a form. A second one queued
		// on the connection replaces its text, and OK returns to the session.
		Phone.waitFor("the attention form", () -> Phone.title().equals(Phone.label(main.keyAttention)));
		main.connection.enqueue("N a second one");
		Phone.waitFor("the second form", () -> main.getInstance().text.equals("a second one"));
		Phone.command(Phone.label(main.keyOk));
		assertEquals(main.screenSession, main.getInstance().currentScreen);

		// Setup item 0 is a form whose field 0 is changed while a message arrives in the
		// background.
		Phone.command(Phone.label(main.keySetup));
		Phone.select(0);
		Phone.type(0, "700");
		main.connection.enqueue("E echo over setup");
		Phone.waitFor("the message", () -> ((Message) main.getInstance().messages.lastElement()).text.indexOf("over setup") != -1);
		Phone.command(Phone.label(main.keySave));
		assertEquals("saved after a message came in", 700, main.settings.getInt(main.keyIntervalRefresh));
		Phone.command(Phone.label(main.keyBack));
	}

	@Test
	public void i_messageOpensInTheViewerAndWithModeM2InATextBox() throws Exception {
		// Sixty lines make the message long enough to scroll in the viewer.
		run("seq 1 60");
		awaitMessage("60");
		Phone.select(0);
		AlertDialog viewer = (AlertDialog) Phone.current();
		assertTrue(Phone.hasCommand(Phone.label(main.keyUnwrap)));
		// Key 3 turns wrapping off, which swaps Unwrap for Wrap. Key 0 then scrolls down and key 2
		// back to the top, both read through the private topLine field.
		Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM3);
		assertTrue(Phone.hasCommand(Phone.label(main.keyWrap)));
		java.lang.reflect.Field topLine = AlertDialog.class.getDeclaredField("topLine");
		topLine.setAccessible(true);
		Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM0);
		assertTrue(topLine.getInt(viewer) > 0);
		Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM2);
		assertEquals(0, topLine.getInt(viewer));
		// Help opens another screen; key 1 returns to the viewer, and key 1 there goes back to the
		// session.
		Phone.command(Phone.label(main.keyHelp));
		assertTrue(Phone.current() != viewer);
		Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM1);
		assertEquals(viewer, Phone.current());
		Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM1);
		assertEquals(main.screenSession, main.getInstance().currentScreen);
		// With message mode 2, the same message opens as a TextBox holding its text.
		main.settings.putInt(main.keyMessageMode, 2);
		Phone.select(0);
		assertTrue(((TextBox) Phone.current()).getString().startsWith("1\n2\n"));
	}
}
