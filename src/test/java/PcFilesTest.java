import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The file manager in a session: the PC's files in pages from the stand-in, files both ways. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PcFilesTest {
	static File phone;
	static FileManager fm;

	@BeforeClass
	public static void connect() throws Exception {
		phone = Files.createTempDirectory("siemens").toFile();
		new File(phone, "in").mkdirs();
		Files.write(new File(phone, "in/phone.txt").toPath(), "from the phone".getBytes());
		// The phone's a:\ is this folder, so a:\in\ is phone/in. It is set before the MIDlet
		// starts.
		System.setProperty("siemens.root", phone.getPath());
		PcSession.startServer();
		// f10.txt to f23.txt hold 0 to 13 bytes. With sub/ that makes 15 rows: a page of 10 (sub/
		// and f10 to f18) and a page of 5 starting at f19.txt, which holds 9 bytes.
		for (int i = 0; i < 14; i++) {
			Files.write(new File(PcSession.folder, "f" + (i + 10) + ".txt").toPath(), new byte[i]);
		}
		new File(PcSession.folder, "sub").mkdirs();
		Files.write(new File(PcSession.folder, "sub/pc.txt").toPath(), "from the PC".getBytes());
		// The files must be in the PC folder before the session lists them.
		PcSession.startPhone();
		PcSession.connect();
	}


	/** Chooses a command of the screen shown and waits for the PC's next page. */
	static void page(String key) throws Exception {
		// The old screen may itself be an AlertDialog, so a new instance is waited for.
		Displayable old = Phone.current();
		Phone.command(Phone.label(key));
		Phone.waitFor("a page after " + key, () -> Phone.current() != old && Phone.current() instanceof AlertDialog);
	}

	/** A page as Connection hands it over, shown. */
	static void show(String text) throws Exception {
		Displayable old = Phone.current();
		fm.showText(text);
		Phone.waitFor("the page", () -> Phone.current() != old && Phone.current() instanceof AlertDialog);
	}

	/** The counts and the first row of the page shown. */
	static String counts() {
		// Reads as "unread read total" and then the page's first row, for example "0 10 15 sub/".
		return fm.unreadCount + " " + fm.readCount + " " + fm.totalCount + " " + fm.sourceText.substring(0, fm.sourceText.indexOf('\n'));
	}

	@Test
	public void a_pcPagesAFileBroughtAndAFileSent() throws Exception {
		Phone.command(Phone.label(main.keyFileManager));
		fm = main.fileManager;
		Phone.select(0);
		Phone.select(1); // in\
		page(FileManager.keyPCFiles);
		// The first page is the one-row "/" root, so Next is not offered.
		assertEquals("0 1 1 /", counts());
		assertFalse(Phone.hasCommand(Phone.label(main.keyNext)));
		// In line mode Edit line opens the highlighted row.
		Phone.command(Phone.label(main.keyLineMode));
		page(main.keyEditLine); // "/"
		assertEquals("0 10 15 sub/", counts());
		assertFalse(Phone.hasCommand(Phone.label(main.keyPrev)));
		page(main.keyNext);
		assertEquals("10 5 15 f19.txt\t9 B", counts());
		assertFalse(Phone.hasCommand(Phone.label(main.keyNext)));
		page(main.keyPrev);
		assertEquals("0 10 15 sub/", counts());
		page(main.keyBottom);
		assertEquals("10 5 15 f19.txt\t9 B", counts());
		page(main.keyTop);
		assertEquals("0 10 15 sub/", counts());
		page(main.keyEditLine); // sub/
		assertEquals("../\npc.txt\t11 B\n", fm.sourceText);
		// DOWN moves from "../" to pc.txt.
		Phone.key(((Canvas) Phone.current()).getKeyCode(Canvas.DOWN));
		Phone.command(Phone.label(main.keyEditLine)); // pc.txt
		assertEquals(Phone.label(FileManager.keySaved) + ": a:\\in\\pc.txt", Phone.alert());
		assertEquals("from the PC", new String(Files.readAllBytes(new File(phone, "in/pc.txt").toPath())));
		assertEquals("a:\\in\\", Phone.title());
		assertTrue(Phone.row(1), Phone.row(1).startsWith("pc.txt"));

		// The page again, its chosen row kept; Back is the phone's list again
		Phone.command(Phone.label(FileManager.keyPCFiles));
		Phone.command(Phone.label(main.keyEditLine));
		assertEquals("pc.txt\t11 B\n", fm.selectedText);
		Phone.alert(); // already there
		Phone.command(Phone.label(FileManager.keyPCFiles));
		Phone.command(Phone.label(main.keyBack));
		assertEquals("a:\\in\\", Phone.title());

		Phone.highlight("phone.txt");
		Phone.command(Phone.label(FileManager.keySendToPC));
		assertEquals(Phone.label(FileManager.keySent) + ": phone.txt", Phone.alert());
		File sent = new File(PcSession.folder, "sub/phone.txt");
		// "from the phone" is 14 bytes, so the length shows when the write is complete.
		Phone.waitFor("the file on the PC", () -> sent.length() == 14);
		assertEquals("", main.settings.get("E"));
	}

	/** Folders of a PC that writes '\': a row chosen, ".." and a file under a folder without its end. */
	@Test
	public void b_pathsWithEitherSeparator() throws Exception {
		fm.reset(); // as a new connection: no row kept from the pages of another PC
		show("0 1 1 \\\nsub\\\n");
		page(main.keyEditLine); // asks for \sub\
		assertEquals("0 3 3 ../", counts()); // phone.txt came in a
		show("0 1 1 \\sub\\\n..\\\n");
		page(main.keyEditLine); // asks for \
		assertEquals("0 10 15 sub/", counts());
		// With the file gone, the save below gives a Saved alert and not an exists alert.
		new File(phone, "in/pc.txt").delete();
		// The header has no closing '\', yet the file is still asked for as \sub\pc.txt.
		show("0 1 1 \\sub\npc.txt\n");
		Phone.command(Phone.label(main.keyEditLine)); // asks for \sub\pc.txt
		assertEquals(Phone.label(FileManager.keySaved) + ": a:\\in\\pc.txt", Phone.alert());
	}

	@Test
	public void c_disconnectAndConnectForgetThePcPage() throws Exception {
		Phone.command(Phone.label(main.keyBack));
		Phone.command(Phone.label(main.keyDisconnect));
		Phone.command(Phone.label(main.keyFileManager));
		// After Disconnect the PC files command is gone from the file manager.
		assertFalse(Phone.hasCommand(Phone.label(FileManager.keyPCFiles)));
		Phone.command(Phone.label(main.keyBack));
		PcSession.connect();
		Phone.command(Phone.label(main.keyFileManager));
		page(FileManager.keyPCFiles);
		// After a new connection the first page is the root again, not sub/.
		assertEquals("0 1 1 /", counts());
	}
}
