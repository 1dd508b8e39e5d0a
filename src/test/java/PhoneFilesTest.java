/*
 * Drives the address book's file manager in MicroEmulator over two temporary trees. The first is
 * set as siemens.root and shows as drive a:. The second lies under ~/.microemulator/filesystem,
 * and its folders c and e become the JSR-75 roots. The tests run in name order on one started
 * phone: a works on drive a: and ends back on the address book, and b switches the backend in
 * Setup and checks that every file connection was closed. Test c hands a PC directory page
 * straight to FileManager.showText in both views. Tests b and c end by checking that setting E is
 * still empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The file manager from the address book: the phone's files, Siemens API then JSR-75; PC pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneFilesTest {
	/**
	 * Root folders of the two trees, kept so the tests can check on disk what the phone's commands
	 * did.
	 */
	static File siemens, jsr75;

	@BeforeClass
	public static void start() throws Exception {
		// Everything lives under a fresh temporary home; big.bin holds 3000 zero bytes so that its
		// listed size and the partial reads below have known numbers.
		File home = Files.createTempDirectory("home").toFile();
		siemens = new File(home, "siemens-a");
		new File(siemens, "docs").mkdirs();
		Files.write(new File(siemens, "docs/note.txt").toPath(), "hello".getBytes());
		Files.write(new File(siemens, "big.bin").toPath(), new byte[3000]);
		// MicroEmulator's JSR-75 roots are the folders of ~/.microemulator/filesystem
		jsr75 = new File(home, ".microemulator/filesystem");
		new File(jsr75, "c").mkdirs();
		new File(jsr75, "e/pics").mkdirs();
		Files.write(new File(jsr75, "e/pics/a.png").toPath(), new byte[100]);
		// user.home points at the temporary home so that ~/.microemulator/filesystem resolves to
		// jsr75; both properties are set before Phone.start.
		System.setProperty("user.home", home.getPath());
		System.setProperty("siemens.root", siemens.getPath());
		Phone.start("--impl", "org.microemu.cldc.file.FileSystem");
		Phone.waitFor("the address book", () -> Phone.title().equals(Phone.label(main.keyAddressBook)));
	}


	/**
	 * Activates a row by its text: highlight moves the list's selection to it, and select is then
	 * given that selected index.
	 */
	static void open(String text) throws Exception {
		Phone.highlight(text);
		Phone.select(((List) Phone.current()).getSelectedIndex());
	}

	/**
	 * Runs a command that asks for a name: the command opens a text box, the text is typed in and
	 * OK confirms it.
	 */
	static void name(String command, String text) throws Exception {
		Phone.command(Phone.label(command));
		Phone.typeBox(text);
		Phone.command(Phone.label(main.keyOk));
	}

	/**
	 * Delete asks for confirmation, hence the OK after it.
	 */
	static void delete(String row) throws Exception {
		Phone.highlight(row);
		Phone.command(Phone.label(main.keyDelete));
		Phone.command(Phone.label(main.keyOk));
	}

	@Test
	public void a_siemensFilesAreDetectedListedAndChanged() throws Exception {
		Phone.command(Phone.label(main.keyFileManager));
		// The first row of the drive list is drive a followed by the free-space label.
		assertTrue(Phone.row(0), Phone.row(0).startsWith("a: " + Phone.label(main.keyFree)));
		Phone.select(0);
		assertEquals("a:\\", Phone.title());
		assertEquals("..", Phone.row(0));
		// Folders end in a backslash and come before files: docs\ precedes big.bin although b
		// sorts first. Files show two spaces and their formatted size.
		assertEquals("docs\\", Phone.row(1));
		assertEquals("big.bin  " + Utils.formatSize(3000), Phone.row(2));
		open("docs");
		assertEquals("a:\\docs\\", Phone.title());
		Phone.highlight("note.txt");
		Phone.command(Phone.label(FileManager.keyCopy));
		// Row 0, "..", goes up to a:\, so the paste writes note.txt into the root of the tree.
		Phone.select(0); // ..
		Phone.command(Phone.label(FileManager.keyPaste));
		assertEquals("hello", new String(Files.readAllBytes(new File(siemens, "note.txt").toPath())));
		name(FileManager.keyNewFolder, "made");
		assertTrue(new File(siemens, "made").isDirectory());
		// The highlight now picks the pasted copy in the root, which is renamed and then deleted,
		// while docs/note.txt stays.
		Phone.highlight("note.txt");
		name(FileManager.keyRename, "renamed.txt");
		assertTrue(new File(siemens, "renamed.txt").isFile());
		delete("renamed.txt");
		assertFalse(new File(siemens, "renamed.txt").exists());
		// substring(0, 7) keeps "big.bin" and drops the size.
		assertEquals("..|docs\\|made\\|big.bin", String.join("|", Phone.row(0), Phone.row(1), Phone.row(2),
				Phone.row(3).substring(0, 7)));
		// Reads the 3000-byte big.bin through FileSystemImpl. With 0 as second argument the read
		// returns 1000 bytes. With -1 it goes on from where that read stopped and returns only the
		// 2000 left, though 5000 were asked. At 4000, past the end, it returns none.
		FileSystemImpl view = new FileSystemImpl();
		view.open("a:\\big.bin", true, 1);
		assertEquals(1000, view.read(1000, 0).length);
		assertEquals("the rest from where it stands", 2000, view.read(-5000, -1).length);
		assertEquals("past the end", 0, view.read(-10, 4000).length);
		view.close();
		// Deleting a folder that still holds note.txt fails with an error alert and leaves the
		// file on disk.
		delete("docs"); // not empty
		assertEquals(Phone.label(main.keyError), Phone.alert());
		assertTrue(new File(siemens, "docs/note.txt").exists());
		// Row 0 leads up out of a:\, and Back then closes the file manager.
		Phone.select(0);
		Phone.command(Phone.label(main.keyBack));
		assertEquals(Phone.label(main.keyAddressBook), Phone.title());
	}

	@Test
	public void b_jsr75ChosenInSetupGivesANewView() throws Exception {
		// Setup item 7 is a form whose first choice group picks the file backend; index 2 there is
		// JSR-75, and Save stores it before the file manager is reopened.
		Phone.command(Phone.label(main.keySetup));
		Phone.select(7);
		((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(2, true); // JSR-75
		Phone.command(Phone.label(main.keySave));
		Phone.command(Phone.label(main.keyBack));
		Phone.command(Phone.label(main.keyFileManager));
		// The JSR-75 roots are the folders c and e, listed with forward slashes instead of
		// backslashes.
		assertEquals("c/|e/", Phone.row(0) + "|" + Phone.row(1));
		open("e/");
		name(FileManager.keyNewFolder, "made");
		Phone.highlight("made/");
		name(FileManager.keyRename, "box");
		// Rename works on folders too: made/ is now box on disk.
		assertTrue(new File(jsr75, "e/box").isDirectory());
		open("pics/");
		assertEquals("a.png  " + Utils.formatSize(100), Phone.row(1));
		Phone.highlight("a.png");
		Phone.command(Phone.label(FileManager.keyCopy));
		// Row 0 goes up to e/, from where box/ is opened as the paste target.
		Phone.select(0);
		open("box/");
		Phone.command(Phone.label(FileManager.keyPaste));
		assertEquals(100, new File(jsr75, "e/box/a.png").length());
		// A second paste of the same file is refused, and the alert names the existing path
		// relative to the roots.
		Phone.command(Phone.label(FileManager.keyPaste)); // again: already there
		assertEquals(Phone.label(FileManager.keyExists) + ": e/box/a.png", Phone.alert());
		Phone.select(0);
		// After going up to e/, deleting pics/, which still holds a.png, fails with an error alert
		// that carries text after the label.
		delete("pics/"); // not empty: JSR-75 throws
		assertTrue(Phone.alert().startsWith(Phone.label(main.keyError) + ": "));
		// LocalFileStore reads a.png through JSR-75: from position 0, the -1 read yields all 100
		// bytes, and a read at 500 yields none.
		LocalFileStore store = new LocalFileStore();
		store.open("e/box/a.png", false, 1);
		assertEquals("from where it stands to the end", 100, store.read(-500, -1).length);
		assertEquals("past the end", 0, store.read(-10, 500).length);
		store.close();
		open("box/");
		delete("a.png");
		assertFalse(new File(jsr75, "e/box/a.png").exists());
		// Reflection reaches MicroEmulator's connection implementation for LocalFileStore.baseUrl
		// and checks that its openConnection list is empty.
		Object files = org.microemu.microedition.ImplFactory.getCGFImplementation(LocalFileStore.baseUrl);
		java.lang.reflect.Field open = files.getClass().getDeclaredField("openConnection");
		open.setAccessible(true);
		assertEquals("every file connection closed", 0, ((java.util.List) open.get(files)).size());
		assertEquals("", main.settings.get("E"));
	}

	/** A page as Connection hands it over, with a header too long for one row of the wrapped view. */
	@Test
	public void c_pageHeaderCountsAndTheChosenRowInBothViews() throws Exception {
		// The page is shown twice, with setting gt at 1 and then 0, and reset is called before
		// each showText.
		FileManager fm = main.fileManager;
		for (int wrapped = 1; wrapped >= 0; wrapped--) {
			main.settings.putInt("gt", wrapped);
			fm.reset();
			// The header line holds three numbers and a long path; the rows after it are ..\, sub\
			// and report.doc, with its size after a tab.
			fm.showText("20 3 25 C:\\Documents and Settings\\a rather long folder name\\\n..\\\nsub\\\nreport.doc\t12 KB\n");
			Phone.waitFor("the page", () -> Phone.current() instanceof AlertDialog && Phone.hasCommand(Phone.label(main.keyBack)));
			// unreadCount, readCount and totalCount take 20, 3 and 25 from the header, in that
			// order.
			assertEquals("20 3 25", fm.unreadCount + " " + fm.readCount + " " + fm.totalCount);
			for (String key : new String[] {main.keyTop, main.keyPrev, main.keyNext, main.keyBottom}) {
				assertTrue(key, Phone.hasCommand(Phone.label(key)));
			}
			// Edit line is offered only in line mode, so Line mode is chosen first when that
			// command is absent.
			if (!Phone.hasCommand(Phone.label(main.keyEditLine))) {
				Phone.command(Phone.label(main.keyLineMode));
			}
			Phone.command(Phone.label(main.keyEditLine));
			// The first chosen row is ..\, the first row after the header, in both views, even
			// when the long header spans more than one screen row.
			assertEquals("view " + wrapped, "..\\\n", fm.selectedText);
			Canvas page = (Canvas) Phone.current();
			// Two presses of DOWN move from ..\ past sub\ to report.doc, the third of three rows,
			// hence 3/3.
			Phone.key(page.getKeyCode(Canvas.DOWN));
			Phone.key(page.getKeyCode(Canvas.DOWN));
			Phone.command(Phone.label(main.keyEditLine));
			assertEquals("view " + wrapped, "report.doc\t12 KB\n", fm.selectedText);
			assertEquals("view " + wrapped, "3/3", fm.pageLabel);
			// Back leaves the page for a List.
			Phone.command(Phone.label(main.keyBack));
			assertTrue(Phone.current() instanceof List);
		}
		assertEquals("", main.settings.get("E"));
	}
}
