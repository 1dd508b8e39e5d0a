import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * File manager: a list of the phone's files (roots, then folders) and, in a session, the PC's
 * files, shown page by page in an AlertDialog of mode 2.
 * Requests to the PC: "F1 <folder>" lists a folder ("" for the drives), "F2 <path>" asks for a
 * file, "F3 t|b|p|n" pages, "F4 <name>" followed by the file's data sends a file.
 * A page from the PC: "<first row> <rows> <total rows> <folder>\n<row>\n...", where a folder
 * row ends with '/' or '\' and a file row is "name" or "name\tsize".
 */
public class FileManager implements CommandListener {
	// Label keys this class adds
	static final String keyRename = "Ren";
	static final String keyNewFolder = "NewDir";
	static final String keyCopy = "Copy";
	static final String keyPaste = "Paste";
	static final String keySendToPC = "ToPC";
	static final String keyPCFiles = "PCF";
	static final String keyExists = "Exists";
	static final String keySaved = "Saved";
	static final String keySent = "Sent";

	/** The action AlertDialog asks for on a chosen row. */
	static final int ACTION = 1;

	private main app;
	/** The phone's file system, made on first use; main sets it null when the type changes. */
	FileSystem view;
	/** Set on exit: a transfer in progress stops. */
	volatile boolean stopped;

	private int mode; // 1 - phone files only (address book); 0 - phone and PC files (session)
	private String path = ""; // the open phone folder, ending with its separator; "" - the roots
	private List list;
	private Vector entries; // FileEntry per list row; null for ".."
	private String copied, copiedName; // the file remembered by Copy
	private int editing; // 1 - rename, 2 - new folder, 3 - delete
	private FileEntry editEntry;

	// The PC side, read and written by AlertDialog mode 2
	char pendingKey;
	int unreadCount, readCount, totalCount;
	String pageLabel, sourceText = "", selectedText;
	int selectionStart, selectionLength;
	boolean selecting, hasSelection;
	int selectedLine = -1, selectedOffset;
	/** The phone folder the PC pages belong to; received files are written there. */
	String lastPrompt = "";
	private String pcFolder = ""; // the PC folder of the last page, "" - the drives
	private String page; // the last page as shown, reopened by the PC files command
	private String pendingFile; // the phone path a requested PC file is written to

	public FileManager(main app) {
		this.app = app;
	}

	/** Forgets the PC side's state (on connect, disconnect and exit). */
	public void reset() {
		unreadCount = readCount = totalCount = 0;
		pendingKey = '\0';
		sourceText = "";
		selectedLine = -1;
		pcFolder = "";
		page = null;
		pendingFile = null;
	}

	/** Shows the phone's files; mode 1 from the address book, 0 from the session. */
	public void show(int mode) {
		this.mode = mode;
		stopped = false;
		showPrompt(path);
	}

	/** Shows the phone file list of the given folder ("" for the roots). */
	public void showPrompt(String folder) {
		try {
			if (view == null) {
				if (main.fileSystemType == 1)
					view = new LocalFileStore();
				else if (main.fileSystemType == 2)
					view = new FileSystemImpl();
			}
			// The selected row survives only a refresh of the same folder; opening another one
			// starts at the top.
			int selected = (list != null && folder.equals(path)) ? list.getSelectedIndex() : 0;
			path = folder;
			entries = new Vector();
			list = new List(path.length() == 0 ? label(main.keyFileManager) : path, List.IMPLICIT);
			if (path.length() == 0) {
				String info = view == null ? null : view.getStorageInfo();
				int start = 0, end;
				while (info != null && start < info.length()) {
					end = info.indexOf('\n', start);
					if (end == -1)
						end = info.length();
					String line = info.substring(start, end);
					start = end + 1;
					// Only storage info lines starting with "+ " become roots: "+ E: card\tx"
					// gives name "E:" and row "E: card".
					if (!line.startsWith("+ "))
						continue;
					line = line.substring(2);
					int tab = line.indexOf('\t');
					if (tab != -1)
						line = line.substring(0, tab);
					line = line.trim();
					int space = line.indexOf(' ');
					FileEntry root = new FileEntry();
					root.name = space == -1 ? line : line.substring(0, space);
					root.directory = true;
					root.extra = line;
					entries.addElement(root);
					list.append(line, null);
				}
			} else {
				// Row 0 of a folder is "..", held as a null entry so entries and list rows keep
				// the same indexes.
				entries.addElement(null);
				list.append("..", null);
				Vector files = view.listFiles(path);
				// Folders first, each group in the order given
				for (int pass = 0; files != null && pass < 2; pass++) {
					for (int i = 0; i < files.size(); i++) {
						FileEntry e = (FileEntry) files.elementAt(i);
						if (e.directory != (pass == 0))
							continue;
						entries.addElement(e);
						list.append(e.directory ? e.name + separator()
							: e.name + "  " + (e.sizeText == null ? "" : e.sizeText), null);
					}
				}
			}
			if (selected > 0 && selected < list.size())
				list.setSelectedIndex(selected, true);
			// Priorities are the ids commandAction switches on: 1 Back, 2 to 8 the item commands,
			// 10 Ok, 11 Cancel.
			Utils.createCommand(list, main.keyBack, Command.BACK, 1);
			if (path.length() > 0) {
				Utils.createCommand(list, main.keyDelete, Command.ITEM, 2);
				Utils.createCommand(list, keyRename, Command.ITEM, 3);
				Utils.createCommand(list, keyNewFolder, Command.ITEM, 4);
				Utils.createCommand(list, keyCopy, Command.ITEM, 5);
				if (copied != null)
					Utils.createCommand(list, keyPaste, Command.ITEM, 6);
				if (connected()) {
					Utils.createCommand(list, keySendToPC, Command.ITEM, 7);
					Utils.createCommand(list, keyPCFiles, Command.ITEM, 8);
				}
			}
			Utils.setListener(list, this);
			main.setCurrent(list, null);
		} catch (Exception e) {
			// A folder that cannot be listed leads back to the roots, with the error over them.
			if (path.length() > 0)
				showPrompt("");
			Utils.reportError("fs", this, e);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// The implicit select has no priority of its own, so it is taken as 0, Choose.
		int type = c == List.SELECT_COMMAND ? 0 : c.getPriority();
		try {
			if (type == 11) { // Cancel
				showPrompt(path);
				return;
			}
			if (type == 10) { // Ok on the name box or the delete question
				// editing is cleared before acting, so a second Ok cannot repeat the action.
				int kind = editing;
				editing = 0;
				boolean done = true;
				// An empty name does nothing and counts as done, so no error is shown.
				if (kind == 1 || kind == 2) {
					String name = ((TextBox) d).getString().trim();
					if (name.length() > 0 && kind == 1)
						done = view.renameFile(fullPath(editEntry), name);
					if (name.length() > 0 && kind == 2)
						done = view.touchDirectory(view instanceof LocalFileStore ? path + name + "/" : path + name);
				}
				if (kind == 3)
					done = view.deleteFile(fullPath(editEntry), false);
				showPrompt(path);
				if (!done)
					tell(label(main.keyError));
				return;
			}
			if (type == 1) { // Back
				if (mode == 1)
					app.showScreen(main.screenAddressBook);
				else
					app.showScreen(main.screenSession);
				return;
			}
			int index = list.getSelectedIndex();
			// e is null for ".." and for an index outside the rows.
			FileEntry e = (index < 0 || index >= entries.size()) ? null : (FileEntry) entries.elementAt(index);
			if (type == 0) { // Choose: open a folder, ".." goes up
				if (index == 0 && path.length() > 0)
					showPrompt(parent(path));
				else if (e != null && e.directory)
					showPrompt(view.addSeparator(path + e.name));
				return;
			}
			if (type == 4) { // New folder
				editing = 2;
				edit(keyNewFolder, "");
				return;
			}
			if (type == 6) { // Paste
				String target = path + copiedName;
				if (view.exists(target))
					tell(label(keyExists) + ": " + target);
				else {
					boolean done = view.copyFile(copied, target);
					showPrompt(path);
					if (!done)
						tell(label(main.keyError));
				}
				return;
			}
			if (type == 8) { // PC files
				// Files received from the PC go to the phone folder open now.
				lastPrompt = path;
				if (page != null)
					new AlertDialog(page, null, 2);
				else
					sendCommand(1, pcFolder);
				return;
			}
			// The commands below act on a real entry inside a folder, never on ".." or the roots.
			if (e == null || path.length() == 0)
				return;
			editEntry = e;
			if (type == 2) { // Delete, after a question
				editing = 3;
				Alert alert = new Alert(label(main.keyDelete), e.name + "\n" + label(main.keySure), null, AlertType.CONFIRMATION);
				alert.setTimeout(Alert.FOREVER);
				Utils.createCommand(alert, main.keyOk, Command.OK, 10);
				Utils.createCommand(alert, main.keyCancel, Command.CANCEL, 11);
				Utils.setListener(alert, this);
				main.setCurrent(alert, null);
			}
			if (type == 3) { // Rename
				editing = 1;
				edit(keyRename, e.name);
			}
			// Delete and Rename also take folders; Copy and Send take files only.
			if (e.directory)
				return;
			if (type == 5) { // Copy
				copied = fullPath(e);
				copiedName = e.name;
				showPrompt(path);
			}
			if (type == 7 && connected()) { // Send to the PC
				byte[] data = null;
				if (view.open(fullPath(e), false, 1))
					data = view.read(-Integer.MAX_VALUE, 0);
				// Closed even when open failed.
				view.close();
				if (data == null) {
					tell(label(main.keyError));
				} else {
					// A request with data carries no name, so the name goes first as text.
					main.connection.enqueue("F4 " + e.name);
					main.connection.queue("F4 " + e.name, false, data);
					page = null; // the PC folder has changed; list it afresh
					tell(label(keySent) + ": " + e.name);
				}
			}
		} catch (IOException ex) {
			// A folder not empty, a name taken, a file that cannot be read: an error over the list.
			showPrompt(path);
			tell(label(main.keyError) + ": " + ex.getMessage());
		} catch (Exception ex) {
			Utils.reportError("fc" + type, this, ex);
		}
	}

	/** Sends "F<type> <arg>" to the PC: 1 lists a folder, 2 asks for a file, 3 pages. */
	public void sendCommand(int type, String arg) {
		if (main.connection == null)
			return;
		// Only "p" and "b" are remembered as pending; any other page request clears it.
		if (type == 3)
			pendingKey = (arg.equals("p") || arg.equals("b")) ? arg.charAt(0) : '\0';
		// A new listing or page clears the chosen row; asking for a file keeps it.
		if (type != 2)
			selectedLine = -1;
		main.connection.enqueue("F" + type + " " + arg);
	}

	/** A page of the PC's files: "<first row> <rows> <total rows> <folder>\n<row>\n...". */
	public void showText(String text) {
		try {
			int nl = text.indexOf('\n');
			// '\r' becomes a space, so a head ending in CRLF still parses; the last field is
			// trimmed.
			String head = (nl == -1 ? text : text.substring(0, nl)).replace('\r', ' ');
			sourceText = nl == -1 ? "" : text.substring(nl + 1);
			int a = head.indexOf(' ');
			int b = a == -1 ? -1 : head.indexOf(' ', a + 1);
			int c = b == -1 ? -1 : head.indexOf(' ', b + 1);
			unreadCount = readCount = totalCount = 0;
			// With fewer than two spaces all counts stay 0. "0 20 57 C:\docs" gives "(1-20/57)"
			// and folder "C:\docs"; a -1 from a bad number resets all three.
			if (b != -1) {
				unreadCount = Utils.parseInt(head.substring(0, a));
				readCount = Utils.parseInt(head.substring(a + 1, b));
				totalCount = Utils.parseInt(c == -1 ? head.substring(b + 1).trim() : head.substring(b + 1, c));
				pcFolder = c == -1 ? "" : head.substring(c + 1).trim();
				if (unreadCount < 0 || readCount < 0 || totalCount < 0)
					unreadCount = readCount = totalCount = 0;
			}
			String header = label(keyPCFiles) + ": " + pcFolder;
			if (totalCount > 0)
				header += " (" + (unreadCount + 1) + "-" + (unreadCount + readCount) + "/" + totalCount + ")";
			page = header + "\n" + sourceText.replace('\t', ' '); // a tab is drawn as nothing
			// The page is always kept but shown only over the file manager; the PC files command
			// reopens it later.
			if (app.currentScreen == main.screenFileManager)
				new AlertDialog(page, null, 2);
		} catch (Exception e) {
			Utils.reportError("ft", this, e);
		}
	}

	/** Acts on the row chosen in the PC page: a folder is listed, a file is asked for. */
	public void perform(int action) {
		if (action != ACTION || selectedText == null)
			return;
		selecting = false;
		hasSelection = false;
		String name = selectedText;
		int tab = name.indexOf('\t');
		if (tab != -1)
			name = name.substring(0, tab);
		name = name.trim();
		if (name.length() == 0)
			return;
		String folder = pcFolder;
		// A separator of the folder's own style is added: "C:\docs" becomes "C:\docs\".
		if (folder.length() > 0 && !isSeparator(folder.charAt(folder.length() - 1)))
			folder += folder.indexOf('\\') != -1 ? "\\" : "/";
		if (isSeparator(name.charAt(name.length() - 1))) {
			if (name.equals("../") || name.equals("..\\"))
				sendCommand(1, parent(folder));
			else
				sendCommand(1, folder + name);
		} else if (lastPrompt.length() > 0) {
			pendingFile = lastPrompt + name;
			sendCommand(2, folder + name);
		}
	}

	/** The data of a requested PC file: written into the phone folder the pages belong to. */
	public void notifyProgress(int percent, String text, byte[] data) {
		String target = pendingFile;
		// Cleared first, so data arriving with no request pending is dropped and a file is written
		// at most once.
		pendingFile = null;
		if (stopped || target == null || data == null || view == null)
			return;
		String message;
		try {
			// An existing file is never overwritten.
			if (view.exists(target)) {
				message = label(keyExists) + ": " + target;
			} else {
				boolean done = view.open(target, true, 0);
				// Written in 4096-byte pieces, checking stopped between them: 10000 bytes go as
				// 4096, 4096 and 1808.
				for (int off = 0; done && off < data.length && !stopped; off += 4096)
					done = view.write(data, off, Math.min(4096, data.length - off));
				view.close();
				message = (done ? label(keySaved) : label(main.keyError)) + ": " + target;
			}
		} catch (Exception e) {
			view.close();
			Utils.reportError("fw", this, e);
			return;
		}
		// After exit no screen or alert is shown.
		if (stopped)
			return;
		if (app.currentScreen == main.screenFileManager) {
			showPrompt(lastPrompt);
			tell(message);
		} else
			main.showAlert(label(main.keyFileManager), message, null);
	}

	private boolean connected() {
		return mode == 0 && main.connection != null;
	}

	private String label(String key) {
		return main.labels.get(key);
	}

	private String separator() {
		return view instanceof LocalFileStore ? "/" : "\\";
	}

	private static boolean isSeparator(char c) {
		return c == '/' || c == '\\';
	}

	/** The path of an entry of the open folder; JSR-75 folders end with '/'. */
	private String fullPath(FileEntry e) {
		return path + e.name + (e.directory && view instanceof LocalFileStore ? "/" : "");
	}

	/** The folder above one ending with its separator; "" above a root. */
	private static String parent(String folder) {
		// Trailing separators are skipped, then the last name: "C:\a\b\" gives "C:\a\".
		int end = folder.length() - 1;
		while (end >= 0 && isSeparator(folder.charAt(end)))
			end--;
		while (end >= 0 && !isSeparator(folder.charAt(end)))
			end--;
		return folder.substring(0, end + 1);
	}

	private void edit(String titleKey, String text) {
		TextBox box = new TextBox(label(titleKey), text, 255, TextField.ANY);
		Utils.createCommand(box, main.keyOk, Command.OK, 10);
		Utils.createCommand(box, main.keyCancel, Command.CANCEL, 11);
		Utils.setListener(box, this);
		main.setCurrent(box, null);
	}

	/**
	 * An alert over the file list (main's alertOverCurrent would return to another screen), shown
	 * after the list that was just set: MicroEmulator shows an alert at once but a list later.
	 */
	private void tell(String message) {
		final Alert alert = new Alert(label(main.keyFileManager), message, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(app).callSerially(new Runnable() {
			public void run() {
				Display.getDisplay(app).setCurrent(alert, list);
			}
		});
	}
}
