/*
 * Runs a Java ME remote-control client: showScreen builds each LCDUI screen from shared state, and
 * commandAction passes every softkey or list selection to handleCommand, which branches on
 * currentScreen and the command's priority. Commands are told apart only by the priority numbers
 * given to Utils.createCommand, so the two methods must agree on them. The connection feeds
 * messages through postMessage, which stores incomingMessage and calls handleCommand(null, null).
 * Fields such as selectedIndex, messageMode, setupItem, connTypeItem, recordKeys, title and text
 * are set before showScreen and read back when the next command arrives. startApp loads storage
 * and resources once; proceedStartup and connect pick the first screen and start sessions.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class main extends MIDlet implements CommandListener {
	/**
	 * Screen identifiers, assigned in the static block (0 to 10, with screenRemote at -2 for the
	 * canvas) and compared against currentScreen by handleCommand.
	 */
	static int screenAddressBook;
	static int screenKeyAssign;
	static int screenCommands;
	static int screenList;
	static int screenAddressEdit;
	static int screenFileManager;
	static int screenMessage;
	/**
	 * Variant of the message screen: 0 delete confirm, 1 start password, 2 auto-connect
	 * permission, 3 password prompt before connecting, 4 exit confirm, 6 text with Back, 7 traffic
	 * totals, 9 attention notice, 10 connection-type choice, 11 and 12 the two reset
	 * confirmations.
	 */
	int messageMode;
	static int screenHistory;
	static int screenSession;
	/**
	 * 0 is a new address on first start (Cancel button), 1 a new address from the book (Back
	 * button), 2 editing the record at selectedIndex in recordKeys.
	 */
	int editMode;
	/**
	 * Where Back on the setup menu leads: 0 to the address book, 1 to the session log.
	 */
	int setupReturn;
	static int screenSetup;
	/**
	 * -1 is the setup menu, 0 to 8 the option screens, and -2 the key-assignment list that option
	 * 3 switches to.
	 */
	int setupItem;
	/**
	 * -1 outside the connection-type submenu, -2 while its list is shown, and a positive entry
	 * number once a form is open, where 1 is the online-server form.
	 */
	int connTypeItem;
	public static int deviceType;
	public static int deviceNokiaCommunicator;
	static int screenRemote;
	static int screenTextBox;
	/**
	 * 0 shows text read-only, 1 is the Run entry box with Send and History, 2 sends its text with
	 * a "P " prefix and offers Clear.
	 */
	int textBoxMode;
	static String keyAbout;
	static Displayable currentDisplayable;
	Command proxyCommand;
	static String keyAddOnlineServer;
	static String keyAddProxy;
	/**
	 * True while the address editor holds the proxy items at form indices 4 to 8; the save handler
	 * reads those indices only when this is set.
	 */
	static boolean proxyShown;
	static String keyAddressBook;
	static String keyAddress;
	static Storage addressBook;
	/**
	 * When true, setCurrent puts alerts over currentDisplayable rather than the displayable passed
	 * in.
	 */
	static boolean alertOverCurrent;
	static String keyAssigned;
	static String keyAutoMenu;
	static String keyAutoSelect;
	static String keyAttention;
	static String keyAutoConnect;
	static String keyAutoScroll;
	static String keyBack;
	static String keyBottom;
	/**
	 * Cleared when a user command starts and set by showScreen, so a handler can tell that no
	 * command matched and treat the event as a plain list selection.
	 */
	boolean screenChanged;
	static String keyCancel;
	static String keyClear;
	static String keyClearList;
	static int numColors;
	static Resources commandResources;
	static String keyCommands;
	/**
	 * Number of the command template being filled in; its template is looked up as this number
	 * followed by 'p'.
	 */
	volatile int commandIndex;
	/**
	 * 1 shows the list of command names, 2 the form built from one template.
	 */
	volatile int commandsMode;
	String listText;
	static String keyComputerNumber;
	static String keyConnect;
	/**
	 * 0 after a connection is created, 1 after a message of type 1 arrives, 2 after type 2; the
	 * session screen chooses its commands from it.
	 */
	volatile int connectionState;
	static String keyConnectTo;
	static String keyConnType;
	static int screenWidth;
	static int viewHeight;
	static int screenHeight;
	static String keyDelAccount;
	static String keyDelete;
	static String keyDelOnlineServer;
	static String keyDelProxy;
	static String keyDesktop;
	static String keyDirectAccess;
	static String keyDirectIn;
	static String keyDisabled;
	static String keyDisconnect;
	static String keyEdit;
	static String keyEditLine;
	static String keyEnable;
	static String keyEncPic;
	static String keyEnableDirectServer;
	static String keyEnterPassword;
	static String keyEnterPass;
	static String keyError;
	static String keyExit;
	static String keyFileManager;
	static FileManager fileManager;
	static String keyFree;
	static String keyFullScreenMode;
	static String keyFullDesk;
	static String keyGate;
	static boolean onlineServer;
	static String keyHelp;
	static String keyHistory;
	static Storage history;
	static String keyHost;
	/**
	 * Session log, newest last and capped at 30 entries; the session list shows it in reverse
	 * order.
	 */
	volatile Vector messages;
	static String keyIncoming;
	static int incomingBytes;
	static String keyIncorrectField;
	static String keyInsertKey;
	static main instance;
	static String keyIntervalRefresh;
	static String keyKeyboard;
	static String keyKeys;
	/**
	 * Key of the record saved last, with the passwords typed for it, so connect can use them
	 * without prompting when that record does not store a hash.
	 */
	String savedRecordKey = "";
	String savedPassword;
	String savedProxyPassword;
	static String keyLastSession;
	static int fileSystemType;
	static String keyLineMode;
	/**
	 * Storage keys in the same order as the rows of the address-book or history list, so a
	 * selected row index maps to its key.
	 */
	volatile Vector recordKeys;
	static String listPrefix;
	static Resources labels;
	static String keyMagnifier;
	static crypto.Encryptor hasher;
	static int autoMenu;
	static int returnScreen;
	static String keyMessageMode;
	static String propertyPrefix;
	static String keyMouse;
	static Connection connection;
	static String keyNewAddress;
	String selectedRecordKey;
	static String keyNext;
	/**
	 * Shown in password fields instead of a stored hash; a field still holding it on save means
	 * the stored hash stays unchanged.
	 */
	static String passwordPlaceholder;
	static String keyNone;
	static String keyNoPassword;
	static String keyOk;
	/**
	 * Screen to go back to from a text box or viewer opened from the session or list screen.
	 */
	volatile int previousScreen;
	static String keyOnlineServer;
	static String keyOnlineServerAddress;
	static Storage settings;
	static String keyOutgoing;
	static int outgoingBytes;
	static Message incomingMessage;
	String title;
	String text;
	static String keyPassword;
	String password;
	String passwordHash;
	static String keyPermission;
	static String keyPleaseWait;
	static String keyPrev;
	static String propertyProfiles;
	static String keyPropDesk;
	static String keyProxy;
	String proxyPassword;
	String proxyPasswordHash;
	String proxyAddress;
	String proxyUsername;
	static String keyReady;
	static String keyReconnect;
	static String keyRefresh;
	static String keyRePass;
	static String keyRepetition;
	static String keyResetSettings;
	static String keyRun;
	static String keySave;
	static String keySavePass;
	static RemoteCanvas canvas;
	static String keyScrOffset;
	static String keyScreenPal;
	static String keyScroll;
	static int autoSelect;
	/**
	 * Row chosen on the current list, read at the start of handleCommand; -1 means an empty list.
	 */
	volatile int selectedIndex;
	volatile int currentScreen;
	static String keySend;
	static String keySendKey;
	static String keyServerAddress;
	String host;
	static String keySerVer;
	static String keySetup;
	static String keySizeItem;
	static boolean initialized;
	static String keyStartPass;
	static String keyOption6;
	static String keySure;
	static int listColumns;
	static String keyTop;
	static String keyTotal;
	static String keyTraffic;
	static String keyType;
	static String keyUnassigned;
	static String keyUnwrap;
	static String keyUsername;
	String username;
	static String appVersion = "2.0.4";
	static String keyViewMode;
	static String keyWrap;
	static String keyZoomIn;

	static {
		// Screen numbers and the label keys below are fixed here; the keys are looked up in labels
		// for text and some also name settings entries.
		screenAddressBook = 0;
		screenAddressEdit = 1;
		screenMessage = 2;
		screenSetup = 3;
		screenSession = 4;
		screenTextBox = 5;
		screenRemote = -2;
		screenHistory = 6;
		screenCommands = 7;
		screenList = 8;
		screenFileManager = 9;
		screenKeyAssign = 10;
		keySetup = "Setup";
		keyExit = "Exit";
		keyAddressBook = "AddressBook";
		keyDelete = "Delete";
		keyBack = "Back";
		keySend = "Send";
		keyNewAddress = "NewAddress";
		keySave = "Save";
		keyPassword = "Password";
		keyAddress = "Address";
		keyEdit = "Edit";
		keyError = "Error";
		keyIncorrectField = "IncorrectField";
		keyScreenPal = "ScreenPal";
		keyPermission = "Permission";
		keyMessageMode = "mm";
		keyConnectTo = "ConnectTo";
		keyReady = "Ready";
		keyReconnect = "Reconnect";
		keyNoPassword = "NoPassword";
		keyPleaseWait = "PleaseWait";
		keyAbout = "About";
		keyUsername = "Username";
		keyConnect = "Connect";
		keyDisconnect = "Disconnect";
		keyServerAddress = "ServerAddress";
		keyCancel = "Cancel";
		keySizeItem = "SizeItem";
		keyRefresh = "Refresh";
		keyMouse = "Mouse";
		keyMagnifier = "Magnifier";
		keyZoomIn = "ZoomIn";
		keyFullDesk = "FullDesk";
		keyAutoConnect = "AutoConnect";
		keyScroll = "Scroll";
		keyKeyboard = "Keyboard";
		keyKeys = "Keys";
		keyRun = "Run";
		keyPropDesk = "PropDesk";
		keyEnterPass = "EnterPass";
		keyRePass = "RePass";
		keySavePass = "SavePass";
		keyWrap = "Wrap";
		keyUnwrap = "Unwrap";
		keyDelAccount = "DelAccount";
		keySure = "Sure";
		keyOk = "Ok";
		keyDesktop = "Desktop";
		keyCommands = "Commands";
		keyHistory = "History";
		keyHelp = "Help";
		keyIntervalRefresh = "IntervalRefresh";
		keyInsertKey = "InsertKey";
		keyFileManager = "FM";
		keyAttention = "Attention";
		keyClearList = "ClearList";
		keyClear = "Clear";
		keySendKey = "SendKey";
		keyAddProxy = "AddProxy";
		keyDelProxy = "DelProxy";
		keyProxy = "Proxy";
		keyTraffic = "Traffic";
		keyLastSession = "LastSess";
		keyIncoming = "Incoming";
		keyOutgoing = "Outgoing";
		keyTotal = "Total";
		keySerVer = "SerVer";
		keyAutoSelect = "ASelect";
		keyEncPic = "EncPic";
		keyEnterPassword = "EnterPass";
		keyEnable = "enable";
		keyDisabled = "disabled";
		keyOption6 = "O6";
		keyAutoScroll = "Auto scroll";
		keyScrOffset = "ScrOffset";
		keyPrev = "Prev";
		keyNext = "Next";
		keyTop = "Top";
		keyBottom = "Bottom";
		keyFree = "free";
		keyLineMode = "LineMode";
		keyEditLine = "EditLine";
		keyType = "Type";
		keyViewMode = "ViewMode";
		keyAutoMenu = "AMenu";
		keyNone = "none";
		keyFullScreenMode = "FSM";
		keyUnassigned = "unass";
		keyAssigned = "ass";
		keyRepetition = "Repetition";
		keyGate = "Gate";
		keyOnlineServerAddress = "OnSerAddr";
		keyComputerNumber = "CompNum";
		keyConnType = "ConnType";
		keyOnlineServer = "OnSer";
		keyAddOnlineServer = "AddOnSer";
		keyDelOnlineServer = "DelOnSer";
		keyEnableDirectServer = "EnDirSer";
		keyDirectAccess = "DirAcc";
		keyHost = "Host";
		keyResetSettings = "ResetSett";
		keyDirectIn = "DirIn";
		deviceType = -1;
		deviceNokiaCommunicator = 0;
		// Compared by equality against password fields, so its exact characters matter only in
		// that they differ from typical input.
		passwordPlaceholder = "+_-`;1c3,.";
		keyStartPass = "StartPass";
		// Eight characters long, which is why handleCommand compares the first eight characters of
		// a message against it.
		listPrefix = "//@List:";
		propertyPrefix = "microedition.";
		propertyProfiles = "profiles";
		currentDisplayable = null;
		canvas = null;
		fileManager = null;
		initialized = false;
		alertOverCurrent = false;
		settings = null;
		screenWidth = 0;
		incomingBytes = 0;
		outgoingBytes = 0;
		fileSystemType = -1;
	}

	public main() {
		instance = this;
	}

	/**
	 * Appends five items after the four base items of the editor form, so the proxy address,
	 * username, password and save group sit at indices 5, 6, 7 and 8, with the heading label at 4.
	 * It swaps the add-proxy command for a delete command with priority 4.
	 */
	public void appendProxyFields(Form form, boolean savePassword) {
		ChoiceGroup group = new ChoiceGroup("", Choice.MULTIPLE);
		group.append(labels.get(keySavePass), null);
		group.setSelectedIndex(0, savePassword);
		form.append(new StringItem(new StringBuffer().append(labels.get(!onlineServer ? keyProxy : keyOnlineServer)).append(":").toString(), ""));
		form.append(new TextField(labels.get(!onlineServer ? keyServerAddress : keyOnlineServerAddress), proxyAddress, 255, TextField.ANY));
		form.append(new TextField(labels.get(keyUsername), proxyUsername, 255, TextField.ANY));
		// An empty stored proxy hash leaves the field empty; otherwise the placeholder stands for
		// the hash, which is kept if the user leaves it untouched.
		if (proxyPasswordHash.equals("")) {
			proxyPassword = "";
		} else {
			proxyPassword = passwordPlaceholder;
		}
		form.append(new TextField(labels.get(keyPassword), proxyPassword, 255, TextField.PASSWORD));
		form.append(group);
		if (proxyCommand != null) {
			form.removeCommand(proxyCommand);
		}
		// The delete command goes on currentDisplayable, which is the form being built or shown.
		proxyCommand = Utils.createCommand(currentDisplayable, !onlineServer ? keyDelProxy : keyDelOnlineServer, Command.ITEM, 4);
	}

	/**
	 * The alert has no timeout and stays until dismissed; any failure, such as the icon not
	 * loading, is dropped silently.
	 */
	public static synchronized void showAlert(String title, String message, Displayable displayable) {
		try {
			Alert alert = new Alert(title, message, Utils.loadImage("/icons/icon.png"), AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			if (displayable != null) {
				setCurrent(displayable, alert);
			} else {
				setCurrent(null, alert);
			}
		} catch (Exception e) {}
	}

	/**
	 * Builds the displayable for one screen number from the shared fields, attaches its commands
	 * with the priorities handleCommand expects, and shows it only if one was built.
	 * previousScreen and currentScreen change only at the end, so an exception leaves them as they
	 * were and goes to Utils.reportError.
	 */
	public void showScreen(int screen) {
		// progress marker reported together with any error
		int step = 0;
		try {
			int index = 0;
			int value = 0;
			screenChanged = true;
			if (screen == screenAddressBook) {
				List list = new List(labels.get(keyAddressBook), List.IMPLICIT);
				Vector records = new Vector();
				// Rebuilt together with the rows so that row n of the list is the record under
				// recordKeys element n.
				recordKeys = new Vector();
				addressBook.loadList(recordKeys, records);
				for (index = 0; index < records.size(); index++) {
					// Also sets onlineServer for this record, which the label choices further down
					// in the loop depend on.
					String record = stripOnlinePrefix((String) records.elementAt(index));
					String suffix = "";
					// Field 2 is the password hash; an empty one marks the row as having no saved
					// password.
					if (Utils.getField(2, record).equals("")) {
						suffix = new StringBuffer().append(" ").append(labels.get(keyNoPassword)).toString();
					}
					String line = new StringBuffer().append(Utils.buildAddress(record, false)).append(suffix).toString();
					if (Utils.getField(5, record).length() > 0) {
						// Online-server records with no proxy username show the raw field 5; other
						// records show the address built with the proxy fields.
						line = new StringBuffer().append(line).append(", ").append(labels.get(!onlineServer ? keyProxy : keyOnlineServer)).append(": ")
								.append(onlineServer && Utils.getField(4, record).length() == 0 ? Utils.getField(5, record) : Utils.buildAddress(record, true)).toString();
						if (!onlineServer && Utils.getField(6, record).equals("")) {
							line = new StringBuffer().append(line).append(" ").append(labels.get(keyNoPassword)).toString();
						}
					}
					list.append(line, null);
				}
				currentDisplayable = list;
				// Connect and Delete are offered only when the book has records.
				if (addressBook.keys.size() > 0) {
					Utils.createCommand(currentDisplayable, keyConnect, Command.ITEM, 2);
					Utils.createCommand(currentDisplayable, keyDelete, Command.ITEM, 5);
				}
				Utils.createCommand(currentDisplayable, keyNewAddress, Command.ITEM, 4);
				// A file manager command appears only when fileSystemType is positive, meaning a
				// file API was chosen or detected.
				if (fileSystemType > 0) {
					Utils.createCommand(currentDisplayable, keyFileManager, Command.ITEM, 6);
				}
				Utils.createCommand(currentDisplayable, keyTraffic, Command.ITEM, 7);
				Utils.createCommand(currentDisplayable, keySetup, Command.ITEM, 8);
				Utils.createCommand(currentDisplayable, keyAbout, Command.ITEM, 9);
				Utils.createCommand(currentDisplayable, keyExit, Command.EXIT, 11);
				// Restores the previous selection only if it still falls inside the rebuilt list.
				if (selectedIndex > -1 && selectedIndex < recordKeys.size()) {
					list.setSelectedIndex(selectedIndex, true);
				}
			}
			if (screen == screenAddressEdit) {
				Form form = new Form(labels.get(keyAddress));
				currentDisplayable = form;
				ChoiceGroup group = new ChoiceGroup("", Choice.MULTIPLE);
				group.append(labels.get(keySavePass), null);
				group.append(labels.get(keyAutoConnect), null);
				// Cleared first so a new address starts empty; edit mode then fills them from the
				// record.
				password = "";
				username = "";
				host = "";
				boolean saveProxyPassword = true;
				proxyPasswordHash = "";
				proxyAddress = "";
				proxyUsername = "";
				if (editMode == 2) {
					// Edit mode relies on selectedIndex still pointing at the record chosen in the
					// address book.
					String key = (String) recordKeys.elementAt(selectedIndex);
					String record = stripOnlinePrefix(addressBook.get(key));
					username = Utils.getField(0, record);
					host = Utils.getField(1, record);
					passwordHash = Utils.getField(2, record);
					group.setSelectedIndex(0, Utils.parseInt(Utils.getField(3, record)) == 1);
					if (passwordHash.equals("")) {
						password = "";
					} else {
						password = passwordPlaceholder;
					}
					// Ticks auto-connect when this record's key is the one stored under the
					// AutoConnect setting.
					if (key.equals(settings.get(keyAutoConnect))) {
						group.setSelectedIndex(1, true);
					}
					proxyAddress = Utils.getField(5, record);
					// Proxy fields load when the record has a proxy address or proxyShown is
					// already set; the save-password flag for the proxy defaults to true
					// otherwise.
					if (proxyAddress.length() > 0 || proxyShown) {
						proxyShown = true;
						proxyUsername = Utils.getField(4, record);
						proxyPasswordHash = Utils.getField(6, record);
						saveProxyPassword = Utils.parseInt(Utils.getField(7, record)) == 1;
					}
				} else {
					// New records start with the save-password box ticked.
					group.setSelectedIndex(0, true);
				}
				// Items 0 to 3 are host, username, password and the flag group; the save handler
				// reads them by these indices.
				form.append(new TextField(labels.get(!onlineServer ? keyHost : keyComputerNumber), host, 255, TextField.ANY));
				form.append(new TextField(labels.get(keyUsername), username, 255, TextField.ANY));
				form.append(new TextField(new StringBuffer().append(labels.get(keyPassword)).append(":").toString(), password, 255, TextField.PASSWORD));
				form.append(group);
				// The new form carries no proxy command yet, so the old reference is dropped
				// before one is added.
				proxyCommand = null;
				if (proxyShown) {
					appendProxyFields(form, saveProxyPassword);
				} else {
					proxyCommand = Utils.createCommand(currentDisplayable, !onlineServer ? keyAddProxy : keyAddOnlineServer, Command.ITEM, 3);
				}
				Utils.createCommand(currentDisplayable, keySave, Command.ITEM, 1);
				if (editMode != 0) {
					Utils.createCommand(currentDisplayable, keyBack, Command.BACK, 2);
				} else {
					Utils.createCommand(currentDisplayable, keyCancel, Command.CANCEL, 2);
				}
			}
			if (screen == screenMessage) {
				// title holds a label key here, so the form title is its looked-up text.
				Form form = new Form(labels.get(title));
				currentDisplayable = form;
				// Modes 11 and 12 ask twice before a reset; text holds a label key, unlike most
				// other modes.
				if (messageMode == 11 || messageMode == 12) {
					Utils.createCommand(currentDisplayable, keyCancel, Command.CANCEL, 3);
					Utils.createCommand(currentDisplayable, keyOk, Command.OK, 6);
					form.append(new StringItem("", labels.get(text)));
				}
				// Mode 10 replaces the form with a list; handleCommand treats row 0 as the online
				// server and any other row as direct access.
				if (messageMode == 10) {
					List list = new List(labels.get("ConnThr"), List.IMPLICIT);
					list.append(labels.get("useonl"), null);
					list.append(labels.get("usedir"), null);
					Utils.createCommand(list, keyBack, Command.BACK, 10);
					currentDisplayable = list;
				}
				if (messageMode == 9) {
					Utils.createCommand(currentDisplayable, keyOk, Command.OK, 6);
					form.append(new StringItem("", text));
				}
				if (messageMode == 7) {
					form.append(new StringItem("",
							new StringBuffer().append(labels.get(keyTotal)).append(":\n").append(labels.get(keyIncoming)).append(" - ")
							.append(Utils.formatSize(settings.getInt(keyIncoming))).append("\n").append(labels.get(keyOutgoing)).append(" - ")
							.append(Utils.formatSize(settings.getInt(keyOutgoing))).append("\n\n").append(labels.get(keyLastSession)).append(":\n").append(labels.get(keyIncoming))
							.append(" - ").append(Utils.formatSize(incomingBytes)).append("\n").append(labels.get(keyOutgoing)).append(" - ")
							.append(Utils.formatSize(outgoingBytes)).toString()));
					Utils.createCommand(currentDisplayable, keyClear, Command.ITEM, 6);
					Utils.createCommand(currentDisplayable, keyBack, Command.BACK, 10);
				}
				if (messageMode == 6) {
					Utils.createCommand(currentDisplayable, keyBack, Command.BACK, 6);
					form.append(new StringItem("", text));
				}
				// Modes 0 to 4 share an Ok with priority 2; 0, 2 and 4 show plain text with
				// Cancel, 1 and 3 ask for a password.
				if (messageMode < 5) {
					Utils.createCommand(currentDisplayable, keyOk, Command.OK, 2);
					if (messageMode == 0 || messageMode == 2 || messageMode == 4) {
						Utils.createCommand(currentDisplayable, keyCancel, Command.CANCEL, 3);
						form.append(new StringItem("", text));
					}
					if (messageMode == 1 || messageMode == 3) {
						if (messageMode == 3) {
							Utils.createCommand(currentDisplayable, keyCancel, Command.CANCEL, 3);
						}
						// The field label comes from the label key in text, and its entry is read
						// back as form item 0.
						form.append(new TextField(labels.get(text), "", 255, TextField.PASSWORD));
						if (messageMode == 1) {
							// The start-password prompt offers reset settings (priority 14) and
							// Exit (16) instead of Cancel, so it cannot be skipped.
							Utils.createCommand(currentDisplayable, keyResetSettings, Command.CANCEL, 14);
							Utils.createCommand(currentDisplayable, keyExit, Command.EXIT, 16);
						}
					}
				}
			}
			if (screen == screenSetup) {
				if (setupItem == -1) {
					// The menu rows use labels O0 to O7 followed by ConnType, so a row index
					// equals the setupItem number 0 to 8 it opens.
					List list = new List(labels.get(keySetup), List.IMPLICIT);
					value = 7;
					for (index = 0; index <= value; index++) {
						list.append(labels.get(new StringBuffer().append("O").append(index).toString()), null);
					}
					list.append(labels.get(keyConnType), null);
					currentDisplayable = list;
					if (selectedIndex > -1 && selectedIndex < list.size()) {
						list.setSelectedIndex(selectedIndex, true);
					}
					connTypeItem = -1;
				} else {
					Form form = new Form(labels.get(new StringBuffer().append("O").append(setupItem).toString()));
					currentDisplayable = form;
					if (setupItem == 0) {
						form.append(new TextField(labels.get(keyIntervalRefresh), settings.get(keyIntervalRefresh), 100, TextField.NUMERIC));
					}
					if (setupItem == 1) {
						ChoiceGroup group = new ChoiceGroup("", Choice.MULTIPLE);
						// The full-screen box exists only on MIDP-2 or later, so the remaining
						// boxes shift by one; the save handler shifts its choiceIndex the same
						// way.
						if (!isMidp1()) {
							group.append(labels.get(keyFullScreenMode), null);
							group.setSelectedIndex(index++, settings.getInt(keyFullScreenMode) != 0);
						}
						group.append(labels.get(keyPropDesk), null);
						group.append(labels.get(keyAutoScroll), null);
						group.setSelectedIndex(index++, settings.getInt(keyPropDesk) != 0);
						// Auto scroll is stored inverted: a setting of 0 shows the box ticked.
						group.setSelectedIndex(index++, settings.getInt(keyAutoScroll) == 0);
						form.append(group);
						form.append(new TextField(labels.get(keyScrOffset), Utils.intToString(settings.getInt(keyScrOffset)), 100, TextField.NUMERIC));
					}
					if (setupItem == 2) {
						String bits = " bits";
						ChoiceGroup group = new ChoiceGroup(labels.get(keyScreenPal), Choice.EXCLUSIVE,
								new String[]{new StringBuffer().append("1").append(bits).toString(),
								new StringBuffer().append("4").append(bits).toString(),
								new StringBuffer().append("8").append(bits).toString(),
								new StringBuffer().append("24").append(bits).toString()}, null);
						// Depths 1, 4, 8 and 24 bits divide by 4 to 0, 1, 2 and 6; 6 is mapped to
						// 3, so 24 bits selects the fourth option.
						index = settings.getInt(keyScreenPal) / 4;
						if (index == 6) {
							index = 3;
						}
						group.setSelectedIndex(index, true);
						form.append(group);
					}
					if (setupItem == 3) {
						// Reloaded from settings so the list reflects any change made on the
						// key-assignment screen.
						autoSelect = settings.getInt(keyAutoSelect);
						autoMenu = settings.getInt(keyAutoMenu);
						List list = new List(labels.get(new StringBuffer().append("O").append(setupItem).toString()), List.IMPLICIT);
						list.append(new StringBuffer().append(labels.get("A1")).append(" ").append(labels.get(keyAutoSelect)).append(" ")
								.append(autoSelect == 0 ? labels.get(keyUnassigned) : labels.get(keyAssigned)).toString(), null);
						if (!isMidp1()) {
							list.append(new StringBuffer().append(labels.get("A1")).append(" ").append(labels.get(keyAutoMenu)).append(" ")
									.append(autoMenu == 0 ? labels.get(keyUnassigned) : labels.get(keyAssigned)).toString(), null);
						}
						currentDisplayable = list;
						// Marks that the key-assignment list is showing, which is how
						// handleCommand tells it apart from the setup menu.
						setupItem = -2;
						Utils.createCommand(currentDisplayable, keyClear, Command.ITEM, 1);
					}
					if (setupItem == 4) {
						form.append(new TextField(labels.get(keySizeItem), settings.get(keySizeItem), 10, TextField.NUMERIC));
						ChoiceGroup group = new ChoiceGroup(labels.get(keyMessageMode), Choice.EXCLUSIVE,
								new String[]{labels.get("m0"), labels.get("m1"), labels.get("m2")}, null);
						// The stored value is the option index 0 to 2 and is used directly as the
						// selection.
						group.setSelectedIndex(settings.getInt(keyMessageMode), true);
						form.append(group);
					}
					if (setupItem == 5) {
						ChoiceGroup group = new ChoiceGroup("", Choice.MULTIPLE);
						group.append(labels.get(keyEncPic), null);
						group.setSelectedIndex(0, settings.getInt(keyEncPic) == 0);
						form.append(group);
					}
					if (setupItem == 6) {
						String startPassword = settings.get(keyStartPass);
						// A stored start-password hash is never shown; both fields get the
						// placeholder so an untouched save leaves it as is.
						if (startPassword.length() > 0) {
							startPassword = passwordPlaceholder;
						}
						form.append(new TextField(labels.get(keyOption6), startPassword, 100, TextField.PASSWORD));
						form.append(new TextField(labels.get(keyRePass), startPassword, 100, TextField.PASSWORD));
					}
					if (setupItem == 7) {
						ChoiceGroup group = new ChoiceGroup(labels.get(keyType), Choice.EXCLUSIVE);
						// Option index is the stored O7 value plus one, so O7 ranges from -1 to 2;
						// option 1 adds the detected type's label when O7 is 0 and detection found
						// something.
						for (index = 0; index < 4; index++) {
							String detected = "";
							if (index == 1 && fileSystemType != 0 && settings.getInt("O7") == 0) {
								detected = new StringBuffer().append(" [")
										.append(labels.get(new StringBuffer().append("fs").append(1 + fileSystemType).toString()))
										.append("]").toString();
							}
							group.append(new StringBuffer()
									.append(labels.get(new StringBuffer().append("fs").append(index).toString())).append(detected)
									.toString(), null);
						}
						group.setSelectedIndex(settings.getInt("O7") + 1, true);
						form.append(group);
					}
					if (setupItem == 8) {
						// The first visit shows a one-row list and switches connTypeItem to -2;
						// the handler then turns row 0 into entry 1, the online-server form.
						if (connTypeItem == -1) {
							List list = new List(labels.get(keyConnType), List.IMPLICIT);
							list.append(labels.get(keyOnlineServer), null);
							if (selectedIndex > -1 && selectedIndex < list.size()) {
								list.setSelectedIndex(selectedIndex, true);
							}
							currentDisplayable = list;
							connTypeItem = -2;
						} else {
							if (connTypeItem == 0) {}
							if (connTypeItem == 1) {
								// The form's items are 0 the enable group, 1 host, 2 username and
								// 3 password, matching what the save handler reads.
								form.setTitle(labels.get(keyOnlineServer));
								ChoiceGroup group = new ChoiceGroup("", Choice.MULTIPLE);
								group.append(labels.get(keyEnableDirectServer), null);
								group.setSelectedIndex(0, settings.getInt(keyEnableDirectServer) != 0);
								form.append(group);
								form.append(new TextField(labels.get(keyHost), settings.get(keyGate), 255, TextField.ANY));
								form.append(new TextField(labels.get(keyUsername),
										settings.get(new StringBuffer().append(keyGate).append(keyUsername).toString()), 255, 0));
								String gatePassword = settings.get(new StringBuffer().append(keyGate).append(keyPassword).toString());
								// A stored gate password hash is shown as the placeholder, which
								// the save handler treats as unchanged.
								if (gatePassword.length() > 0) {
									gatePassword = passwordPlaceholder;
								}
								form.append(new TextField(labels.get(keyPassword), gatePassword, 255, TextField.PASSWORD));
							}
						}
					}
					// Save (priority 3) goes on every setup form but not on the key-assignment
					// list or the connection-type list.
					if (setupItem != -2 && setupItem != 8 || connTypeItem != -2 && setupItem == 8) {
						Utils.createCommand(currentDisplayable, keySave, Command.ITEM, 3);
					}
				}
				// Back with priority 2 is added to every setup screen, menu included.
				Utils.createCommand(currentDisplayable, keyBack, Command.BACK, 2);
			}
			if (screen == screenSession) {
				// step marks progress so an error report shows how far the session list got.
				step++;
				List list = new List(new StringBuffer().append(username).append("@").append(host).toString(), List.IMPLICIT);
				step++;
				// Walks the log backwards so the newest message is row 0; row r is log entry
				// size-1-r, which handleCommand relies on.
				for (index = messages.size() - 1; index >= 0; index--) {
					step = 3;
					value = ((Message) messages.elementAt(index)).type;
					Image image = null;
					String line = "";
					step++;
					// The icon depends on the message type, with image 6 used when no type
					// matched.
					if (value < 2) {
						image = Utils.getImage(2);
					}
					if (value == 2) {
						image = Utils.getImage(1);
					}
					if (value == 4 || value == 8) {
						image = Utils.getImage(7);
					}
					if (value == 6) {
						image = Utils.getImage(4);
					}
					if (value == 7) {
						image = Utils.getImage(5);
						step++;
						// A list message is shown by the text before its first colon, which is the
						// list's title.
						line = ((Message) messages.elementAt(index)).text.substring(0, ((Message) messages.elementAt(index)).text.indexOf(":"));
					}
					step++;
					if (image == null) {
						image = Utils.getImage(6);
					}
					step++;
					if (line.length() == 0) {
						step++;
						// Longer texts are cut to the SizeItem setting; with 30 and a 45-character
						// text the row shows 30 characters and "...".
						if (((Message) messages.elementAt(index)).text.length() > settings.getInt(keySizeItem)) {
							line = new StringBuffer().append(((Message) messages.elementAt(index)).text.substring(0, settings.getInt(keySizeItem)))
									.append("...").toString();
						} else {
							line = ((Message) messages.elementAt(index)).text;
						}
					}
					step++;
					list.append(line.replace('\n', ' ').replace('\r', ' ').trim(), image);
				}
				step++;
				currentDisplayable = list;
				// A connected session gets the full menu, a pending one only Cancel, a dropped one
				// Reconnect and Cancel.
				if (connectionState == 1) {
					Utils.createCommand(currentDisplayable, keyDesktop, Command.ITEM, 2);
					Utils.createCommand(currentDisplayable, keyFileManager, Command.ITEM, 3);
					Utils.createCommand(currentDisplayable, keyCommands, Command.ITEM, 4);
					Utils.createCommand(currentDisplayable, keyRun, Command.ITEM, 5);
					Utils.createCommand(currentDisplayable, keyClearList, Command.ITEM, 7);
					Utils.createCommand(currentDisplayable, keyDisconnect, Command.ITEM, 9);
					Utils.createCommand(currentDisplayable, keySetup, Command.ITEM, 10);
					Utils.createCommand(currentDisplayable, keyExit, Command.EXIT, 11);
				}
				if (connectionState == 0) {
					Utils.createCommand(currentDisplayable, keyCancel, Command.CANCEL, 9);
				}
				if (connectionState == 2) {
					Utils.createCommand(currentDisplayable, keyReconnect, Command.OK, 8);
					Utils.createCommand(currentDisplayable, keyCancel, Command.CANCEL, 9);
				}
				step++;
				if (selectedIndex > -1 && selectedIndex < messages.size()) {
					list.setSelectedIndex(selectedIndex, true);
				}
			}
			if (screen == screenTextBox) {
				try {
					// Room for 1024 more characters than the initial text; the TextBox constructor
					// throws when this exceeds what the device allows, which leads to the catch
					// below.
					currentDisplayable = new TextBox(title, text, text.length() + 1024, TextField.ANY);
					if (textBoxMode == 1 || textBoxMode == 2) {
						Utils.createCommand(currentDisplayable, keySend, Command.ITEM, 2);
					}
					// History is offered only in Run mode and only once the history store holds
					// entries.
					if (textBoxMode == 1 && history.keys.size() > 0) {
						Utils.createCommand(currentDisplayable, keyHistory, Command.ITEM, 6);
					}
					if (textBoxMode == 2) {
						Utils.createCommand(currentDisplayable, keyClear, Command.ITEM, 4);
					}
					Utils.createCommand(currentDisplayable, keyBack, Command.BACK, 10);
				} catch (Exception e) {
					// text too long for a TextBox: show it in the viewer instead
					this.currentScreen = -1;
					new AlertDialog(new StringBuffer().append(title).append("\n").append(text).toString(), null, 0);
					return;
				}
			}
			if (screen == screenHistory) {
				List list = new List(labels.get(keyHistory), List.IMPLICIT);
				Vector entries = new Vector();
				recordKeys = new Vector();
				// recordKeys is reused for history keys so row n maps to the key of entry n.
				history.loadList(recordKeys, entries);
				for (index = 0; index < entries.size(); index++) {
					list.append((String) entries.elementAt(index), null);
				}
				currentDisplayable = list;
				Utils.createCommand(currentDisplayable, keyEdit, Command.ITEM, 3);
				Utils.createCommand(currentDisplayable, keyDelete, Command.ITEM, 4);
				Utils.createCommand(currentDisplayable, keyBack, Command.BACK, 10);
				if (selectedIndex > -1 && selectedIndex < recordKeys.size()) {
					list.setSelectedIndex(selectedIndex, true);
				}
			}
			if (screen == screenCommands) {
				if (commandsMode == 2) {
					// Mode 2 builds a form from the template stored under the command number plus
					// 'p'; each piece between '<' and '>' becomes one item, in order.
					Form form = new Form(labels.get(commandResources.lookup(Utils.intToString(commandIndex))));
					String template = commandResources.lookup(new StringBuffer().append(Utils.intToString(commandIndex)).append('p').toString());
					String field;
					while ((field = Utils.substringBetween(template, index++, '<', '>')) != null) {
						int part = 0;
						value = 0;
						ChoiceGroup group = null;
						String option;
						// The first piece between ':' and ';' is the group title and the rest are
						// options; without any such piece the field stays a text field.
						while ((option = Utils.substringBetween(new StringBuffer().append(field).append(';').toString(), part++, ':', ';')) != null) {
							if (part == 1) {
								// A non-empty title makes a single-choice group, an empty one a
								// checkbox group.
								group = new ChoiceGroup(option, option.length() > 0 ? Choice.EXCLUSIVE : Choice.MULTIPLE);
								continue;
							}
							// a trailing '+' marks the preselected option
							if (option.charAt(option.length() - 1) == '+') {
								// part was already advanced, so part-2 is this option's index; the
								// second option has part 3 and is preselected as index 1.
								value = part - 2;
								option = option.substring(0, option.length() - 1);
							}
							group.append(option, null);
						}
						if (group != null) {
							group.setSelectedIndex(value, true);
							form.append(group);
						} else {
							String defaultText = "";
							int indexOf;
							// In a text field, text after '!' is the default value and the part
							// before it the label.
							if ((indexOf = field.indexOf('!')) != -1) {
								defaultText = field.substring(indexOf + 1);
								field = field.substring(0, indexOf);
							}
							form.append(new TextField(field, defaultText, 1024, TextField.ANY));
						}
					}
					currentDisplayable = form;
					Utils.createCommand(currentDisplayable, keySend, Command.ITEM, 2);
				} else {
					List list = new List(labels.get(keyCommands), List.IMPLICIT);
					String name;
					// Command names are stored under "0", "1" and so on; the list stops at the
					// first missing number, so row index equals command number.
					while ((name = commandResources.lookup(Utils.intToString(index++))) != null) {
						list.append(name, null);
					}
					currentDisplayable = list;
					// Index 0 is never restored, as it is already the default selection.
					if (commandIndex > 0 && commandIndex < list.size()) {
						list.setSelectedIndex(commandIndex, true);
					}
				}
				Utils.createCommand(currentDisplayable, keyBack, Command.BACK, 10);
			}
			if (screen == screenList) {
				// The first line of listText is "title:columns"; each following line holds
				// tab-separated "name:value" pairs.
				int indexOf = listText.indexOf(":");
				title = "";
				if (indexOf != -1) {
					title = listText.substring(0, indexOf);
				}
				List list = new List(title, List.IMPLICIT);
				int lineStart = listText.indexOf("\n");
				listColumns = 0;
				if (indexOf != -1 && lineStart != -1 && lineStart > indexOf) {
					// The column count is read only if a colon comes before the first newline;
					// otherwise listColumns stays 0 and rows are empty.
					listColumns = Utils.parseInt(listText.substring(indexOf + 1, lineStart).trim());
				}
				lineStart++;
				int lineEnd;
				// Only lines ending in a newline become rows, so a last line without one is
				// skipped.
				for (; (lineEnd = listText.indexOf("\n", lineStart)) != -1; lineStart = lineEnd + 1) {
					String line = listText.substring(lineStart, lineEnd);
					int column = 0;
					String entry = "";
					int position = 0;
					while (column < listColumns) {
						column++;
						// Joins the first listColumns values; for "a:1\tb:2\t" with 2 columns the
						// row reads "12". A value is taken only when a tab follows it.
						int colon = line.indexOf(":", position);
						if (colon != -1) {
							position = colon;
							int tab = line.indexOf('\t', position);
							if (tab != -1) {
								position = tab;
								entry = new StringBuffer().append(entry).append(line.substring(colon + 1, tab))
										.toString();
							}
						}
					}
					if (entry.length() > settings.getInt(keySizeItem)) {
						entry = new StringBuffer().append(entry.substring(0, settings.getInt(keySizeItem))).append("...").toString();
					}
					list.append(entry, null);
				}
				currentDisplayable = list;
				Utils.createCommand(currentDisplayable, keyBack, Command.BACK, 2);
				if (selectedIndex > -1 && selectedIndex < list.size()) {
					list.setSelectedIndex(selectedIndex, true);
				}
				if (title.length() > 0) {
					String name;
					// Extra commands are stored as title0, title1 and so on with priorities 10 and
					// up; handleCommand subtracts 10 to find the matching template.
					for (int i = 0; (name = commandResources.lookup(new StringBuffer().append(title).append(i).toString())) != null; i++) {
						Utils.createCommand(currentDisplayable, name, Command.ITEM, 10 + i);
					}
				}
			}
			// The screen switch and listener are applied only when a displayable was built, so an
			// unknown screen number changes nothing.
			if (currentDisplayable != null) {
				previousScreen = this.currentScreen;
				this.currentScreen = screen;
				setCurrent(currentDisplayable, null);
				Utils.setListener(currentDisplayable, this);
			}
		} catch (Exception e) {
			// The error code joins "mb", the screen, the selection and the step reached.
			Utils.reportError(new StringBuffer().append("mb").append(screen).append(":").append(selectedIndex).append(":").append(step).toString(),
					this, e);
		}
	}

	// records of the online server carry a leading 'G'
	public static String stripOnlinePrefix(String record) {
		// Resets onlineServer on every call, so the flag always reflects the record read most
		// recently; an empty record gives false and "".
		onlineServer = false;
		if (record.length() > 0 && record.charAt(0) == 'G') {
			record = record.substring(1);
			onlineServer = true;
		}
		return record;
	}

	public void commandAction(Command command, Displayable displayable) {
		// Every LCDUI command goes through the synchronized handler, which also serialises it with
		// connection messages.
		handleCommand(command, displayable);
	}

	/**
	 * Handles both connection messages (both arguments null) and user commands, which it routes by
	 * the screen current on entry and the command priority. Most branches end by calling
	 * showScreen, which updates currentScreen; later branches test the saved screen value, so only
	 * one screen branch runs per call.
	 */
	public synchronized void handleCommand(Command command, Displayable displayable) {
		int priority = -1;
		int value = 0;
		int choiceIndex = 0;
		int screen = this.currentScreen;
		try {
			// both null: a message from the connection is waiting in incomingMessage
			if (command == null && displayable == null) {
				// Negative values mark these numbers in an error report as message type and text
				// length rather than priority and selection.
				priority = -incomingMessage.type;
				// the text's length goes in an error report, not over the selection of the screen shown
				if (incomingMessage.text != null) {
					value = -incomingMessage.text.length();
				}
				int type = incomingMessage.type;
				// Types 0 to 3 and 6 go into the log; type 1 marks the session connected and type
				// 2 disconnected.
				if (type < 4 || type == 6) {
					if (type == 1) {
						connectionState = 1;
					}
					if (type == 2) {
						connectionState = 2;
					}
					// A text starting with listPrefix becomes a type 7 list message; an older list
					// whose first line equals this list's name is removed, so the log keeps one
					// copy of each list.
					if (incomingMessage.text.length() > 10 && incomingMessage.text.substring(0, 8).equals(listPrefix)) {
						int lineEnd = incomingMessage.text.indexOf("\n");
						String listName = "";
						if (lineEnd != -1) {
							listName = incomingMessage.text.substring(8, lineEnd);
							incomingMessage.text = incomingMessage.text.substring(8);
						}
						incomingMessage.type = 7;
						for (int i = 0; i < messages.size(); i++) {
							if (((Message) messages.elementAt(i)).type == 7) {
								int end = ((Message) messages.elementAt(i)).text.indexOf("\n");
								if (end != -1 && ((Message) messages.elementAt(i)).text.substring(0, end).equals(listName)) {
									messages.removeElementAt(i);
									i--;
								}
							}
						}
					}
					canvas.showIcon = true;
					messages.addElement(incomingMessage);
					// Keeps at most 30 entries by dropping the oldest.
					if (messages.size() > 30) {
						messages.removeElementAt(0);
					}
					// The session list is redrawn when it is showing, or on disconnect from any
					// screen, unless an attention notice (mode 9) is up.
					if ((this.currentScreen == screenSession || type == 2) && (this.currentScreen != screenMessage || messageMode != 9)) {
						showScreen(screenSession);
					}
				}
				if (type == 4) {
					canvas.showIcon = true;
					messages.addElement(incomingMessage);
					if (this.currentScreen == screenSession) {
						showScreen(screenSession);
						// Set after redrawing so the alert lands over the new session list rather
						// than the old one.
						alertOverCurrent = true;
					}
					showAlert(labels.get(keyAttention), incomingMessage.text, null);
				}
				if (type == 8) {
					canvas.showIcon = true;
					messages.addElement(incomingMessage);
					// A second one over the first keeps the screen that the first came over.
					if (this.currentScreen != screenMessage || messageMode != 9) {
						returnScreen = this.currentScreen;
					}
					// Mode 9 shows the text with Ok; Ok later returns to returnScreen.
					messageMode = 9;
					title = keyAttention;
					text = incomingMessage.text;
					showScreen(screenMessage);
				}
				if (type == 5) {
					// Type 5 is passed straight to the remote canvas.
					canvas.dispatch(0, null, null, null, 0);
				}
				// Type 20 only refreshes the text of a mode 6 message screen that is already
				// showing.
				if (type == 20 && this.currentScreen == screenMessage && messageMode == 6) {
					text = incomingMessage.text;
					if (this.currentScreen == screenMessage && messageMode == 9) {
						return;
					}
					showScreen(screenMessage);
				}
				return;
			}
			screenChanged = false;
			if (displayable instanceof List) {
				if (((List) displayable).size() > 0) {
					// Read before dispatch so every branch sees the row chosen on the list being
					// left.
					selectedIndex = ((List) displayable).getSelectedIndex();
				} else {
					selectedIndex = -1;
				}
			}
			// The priority is the only command identity used below.
			priority = command.getPriority();
			if (screen == screenAddressBook) {
				// Connect: re-puts the record with a null value and uses the returned key from
				// then on, moving the auto-connect setting along if it held the old key.
				if (priority == 2 && selectedIndex > -1 && selectedIndex < recordKeys.size()) {
					String key = addressBook.put((String) recordKeys.elementAt(selectedIndex), null);
					if (((String) recordKeys.elementAt(selectedIndex)).equals(settings.get(keyAutoConnect))) {
						settings.put(keyAutoConnect, key);
					}
					selectedRecordKey = key;
					// Clearing both passwords makes connect use stored hashes or prompt.
					password = null;
					proxyPassword = null;
					connect(null);
				}
				if (priority == 4) {
					// With the direct server enabled, a new address first asks which connection
					// type to use (mode 10).
					if (settings.getInt(keyEnableDirectServer) != 0) {
						onlineServer = true;
						messageMode = 10;
						title = "";
						showScreen(screenMessage);
						return;
					}
					onlineServer = false;
					editMode = 1;
					proxyShown = false;
					showScreen(screenAddressEdit);
				}
				if (priority == 5 && selectedIndex > -1 && selectedIndex < recordKeys.size()) {
					messageMode = 0;
					title = "";
					text = new StringBuffer().append(labels.get(keyDelAccount)).append(" ").append(((List) displayable).getString(selectedIndex))
							.append(" \r\n").append(labels.get(keySure)).toString();
					showScreen(screenMessage);
				}
				if (priority == 6) {
					// The file manager is created on first use and then kept.
					if (fileManager == null) {
						fileManager = new FileManager(this);
						fileManager.reset();
					}
					this.currentScreen = screenFileManager;
					fileManager.show(1);
					return;
				}
				if (priority == 7) {
					messageMode = 7;
					title = keyTraffic;
					showScreen(screenMessage);
				}
				if (priority == 8) {
					selectedIndex = 0;
					setupItem = -1;
					setupReturn = 0;
					showScreen(screenSetup);
				}
				if (priority == 9) {
					// About reuses the splash screen with a very long duration.
					SplashScreen splash = new SplashScreen();
					splash.duration = 1000000L;
					splash.ready = true;
					return;
				}
				if (priority == 11) {
					exit();
					return;
				}
				// No command matched, so a plain selection opens the record in the editor.
				if (!screenChanged && selectedIndex > -1 && selectedIndex < recordKeys.size()) {
					editMode = 2;
					proxyShown = false;
					showScreen(screenAddressEdit);
				}
			}
			if (screen == screenAddressEdit) {
				if (priority == 3) {
					proxyShown = true;
					// Adds the proxy fields to the form already on screen instead of rebuilding
					// it.
					appendProxyFields((Form) displayable, true);
					return;
				}
				if (priority == 4) {
					proxyShown = false;
					if (proxyCommand != null) {
						((Form) displayable).removeCommand(proxyCommand);
					}
					proxyCommand = Utils.createCommand(currentDisplayable, !onlineServer ? keyAddProxy : keyAddOnlineServer, Command.ITEM, 3);
					// Deletes from index 8 down to 4 so the earlier indices stay valid while items
					// are removed.
					for (int i = 8; i >= 4; i--) {
						((Form) displayable).delete(i);
					}
					return;
				}
				if (priority == 1) {
					// Save reads items 0 to 2 by position, so the form layout from showScreen must
					// not change.
					host = ((TextField) ((Form) displayable).get(0)).getString();
					username = ((TextField) ((Form) displayable).get(1)).getString();
					password = ((TextField) ((Form) displayable).get(2)).getString();
					if (host.length() == 0) {
						showAlert(labels.get(keyError), new StringBuffer().append(labels.get(keyIncorrectField)).append(" ").append(labels.get(keyServerAddress)).toString(),
								displayable);
						return;
					}
					if (username.length() == 0) {
						showAlert(labels.get(keyError), new StringBuffer().append(labels.get(keyIncorrectField)).append(" ").append(labels.get(keyUsername)).toString(),
								displayable);
						return;
					}
					if (proxyShown) {
						proxyAddress = ((TextField) ((Form) displayable).get(5)).getString();
						proxyUsername = ((TextField) ((Form) displayable).get(6)).getString();
						proxyPassword = ((TextField) ((Form) displayable).get(7)).getString();
						if (proxyAddress.length() == 0) {
							showAlert(labels.get(keyError),
									new StringBuffer().append(labels.get(keyIncorrectField)).append(" ").append(labels.get(onlineServer ? keyOnlineServer : keyProxy)).append(" ")
									.append(labels.get(keyServerAddress)).toString(), displayable);
							return;
						}
						if (!onlineServer && proxyUsername.length() == 0) {
							showAlert(labels.get(keyError),
									new StringBuffer().append(labels.get(keyIncorrectField)).append(" ").append(labels.get(keyProxy)).append(" ")
									.append(labels.get(keyUsername)).toString(), displayable);
							return;
						}
					}
					// flags[0] is save password, flags[1] auto-connect.
					boolean[] flags = new boolean[2];
					((ChoiceGroup) ((Form) displayable).get(3)).getSelectedFlags(flags);
					// The placeholder means the field was untouched, so the hash loaded with the
					// record is kept.
					if (!password.equals(passwordPlaceholder)) {
						hasher.reset();
						hasher.update(Utils.escapeUnicode(password));
						passwordHash = hasher.digestString();
					}
					String savePassword;
					if (flags[0]) {
						savePassword = "1";
					} else {
						savePassword = "0";
					}
					// No hash is stored when the password is empty or saving is off; connect then
					// hashes the password typed at connect time.
					if (password.equals("") || !flags[0]) {
						passwordHash = "";
					}
					// Record fields are nested with Utils.prefixWithLength: 0 username, 1 host, 2 password
					// hash, 3 save flag, then 4 proxy username, 5 proxy address, 6 proxy hash, 7
					// proxy save flag.
					String record = Utils.prefixWithLength(savePassword, Utils.prefixWithLength(passwordHash, Utils.prefixWithLength(host, Utils.prefixWithLength(username, ""))));
					if (proxyShown) {
						if (!proxyPassword.equals(passwordPlaceholder)) {
							hasher.reset();
							hasher.update(Utils.escapeUnicode(proxyPassword));
							proxyPasswordHash = hasher.digestString();
						}
						boolean selected = ((ChoiceGroup) ((Form) displayable).get(8)).isSelected(0);
						if (proxyPassword.equals("") || !selected) {
							proxyPasswordHash = "";
						}
						// Proxy fields wrap around the first four so they read back as fields 4 to
						// 7.
						record = Utils.prefixWithLength(selected ? "1" : "0", Utils.prefixWithLength(proxyPasswordHash, Utils.prefixWithLength(proxyAddress, Utils.prefixWithLength(proxyUsername, record))));
					}
					if (onlineServer) {
						// The leading 'G' marks an online-server record and is removed again by
						// stripOnlinePrefix.
						record = new StringBuffer().append("G").append(record).toString();
					}
					String key;
					// Editing writes under the old key, then re-puts with null to obtain the key
					// the record now has.
					if (editMode == 2) {
						addressBook.put((String) recordKeys.elementAt(selectedIndex), record);
						key = addressBook.put((String) recordKeys.elementAt(selectedIndex), null);
					} else {
						key = addressBook.put(null, record);
					}
					// Only setting auto-connect is handled here; unticking it leaves any stored
					// key.
					if (flags[1]) {
						settings.put(keyAutoConnect, key);
					}
					// Keeps the typed passwords so connect can use them once for this record
					// without prompting.
					savedRecordKey = key;
					savedPassword = password;
					savedProxyPassword = proxyPassword;
					selectedIndex = 0;
				}
				// Any other editor command, including Back or Cancel, and a completed save return
				// to the address book.
				showScreen(screenAddressBook);
			}
			if (screen == screenMessage) {
				if (messageMode != 11 && messageMode != 12) {
					// Back (priority 10) returns to the book; a selection picks online server for
					// row 0 and direct access otherwise.
					if (messageMode == 10) {
						if (priority == 10) {
							showScreen(screenAddressBook);
							return;
						}
						onlineServer = false;
						if (selectedIndex == 0) {
							onlineServer = true;
						}
						editMode = 1;
						proxyShown = false;
						showScreen(screenAddressEdit);
						return;
					}
					if (messageMode == 9) {
						// Returns to the screen that was up when the notice arrived, unless that
						// was the text box or a negative screen, in which case the session list
						// shows.
						if (screenTextBox != returnScreen && returnScreen >= 0) {
							showScreen(returnScreen);
							return;
						}
						showScreen(screenSession);
						return;
					}
					if (messageMode == 7) {
						// Clear zeros both the session counters and the saved totals, then redraws
						// the traffic screen.
						if (priority == 6) {
							outgoingBytes = 0;
							incomingBytes = 0;
							settings.putInt(keyIncoming, 0);
							settings.putInt(keyOutgoing, 0);
							showScreen(screenMessage);
							return;
						}
						showScreen(screenAddressBook);
						return;
					}
					if (priority == 6) {
						messageMode = 5;
						connection = null;
						showScreen(screenMessage);
					}
					if (priority == 10) {
						showScreen(screenAddressBook);
					}
					if (messageMode == 0) {
						// Ok (priority 2) deletes the selected record; Cancel just returns.
						if (priority == 2) {
							addressBook.remove((String) recordKeys.elementAt(selectedIndex));
						}
						showScreen(screenAddressBook);
						return;
					}
					if (messageMode == 1) {
						if (priority == 16) {
							exit();
						}
						if (priority == 14) {
							messageMode = 11;
							title = keyAttention;
							text = "RS1";
							showScreen(screenMessage);
						}
						if (priority == 2) {
							// The typed start password is hashed the same way it was stored and
							// compared with the stored hash.
							String string = ((TextField) ((Form) displayable).get(0)).getString();
							hasher.reset();
							hasher.update(Utils.escapeUnicode(string));
							if (settings.get(keyStartPass).equals(hasher.digestString())) {
								// Stage 1 skips the password check but may still ask about
								// auto-connect.
								proceedStartup(1);
								return;
							}
							showAlert(labels.get(keyError), new StringBuffer().append(labels.get(keyIncorrectField)).append(" ").append(labels.get(keyPassword)).toString(),
									displayable);
						}
						return;
					}
					if (messageMode == 2) {
						if (priority == 2) {
							// Stage 3 connects to the auto-connect record; stage 2 skips that
							// question.
							proceedStartup(3);
							return;
						}
						proceedStartup(2);
						return;
					}
					if (messageMode == 3) {
						if (priority == 2) {
							// The typed password goes to connect, which fills whichever of the
							// account or proxy password is still missing.
							connect(((TextField) ((Form) displayable).get(0)).getString());
						} else {
							showScreen(screenAddressBook);
						}
					}
					if (messageMode == 4) {
						if (priority == 2) {
							// Exit adds this session's traffic to the saved totals before leaving.
							settings.putInt(keyIncoming, settings.getInt(keyIncoming) + incomingBytes);
							settings.putInt(keyOutgoing, settings.getInt(keyOutgoing) + outgoingBytes);
							exit();
							return;
						}
						showScreen(screenSession);
					}
					return;
				}
				// Cancel on either reset confirmation goes back to the start-password prompt.
				if (priority == 3) {
					messageMode = 1;
					title = keyOption6;
					text = keyEnterPass;
					showScreen(screenMessage);
				}
				if (priority == 6) {
					// The first Ok leads to the second confirmation; the second clears the address
					// book, settings and history and exits.
					if (messageMode == 11) {
						messageMode++;
						text = "RS2";
						showScreen(screenMessage);
						return;
					}
					addressBook.clear();
					settings.clear();
					history.clear();
					exit();
				}
				return;
			}
			if (screen == screenSetup) {
				if (connTypeItem == -2) {
					if (priority == 2) {
						// Back from the connection-type list returns to the setup menu with row 8
						// selected.
						selectedIndex = setupItem;
						setupItem = -1;
						showScreen(screenSetup);
						return;
					}
					selectedIndex++;
					// Adds one, so list row 0 becomes entry 1, the online-server form.
					connTypeItem = selectedIndex;
					showScreen(screenSetup);
					return;
				}
				if (connTypeItem >= 0) {
					if (priority == 3 && connTypeItem == 1) {
						settings.putInt(keyEnableDirectServer, ((ChoiceGroup) ((Form) displayable).get(0)).isSelected(0) ? 1 : 0);
						settings.put(keyGate, ((TextField) ((Form) displayable).get(1)).getString());
						settings.put(new StringBuffer().append(keyGate).append(keyUsername).toString(),
								((TextField) ((Form) displayable).get(2)).getString());
						// An empty field clears the stored gate password, the placeholder keeps
						// it, and any other text is stored as its hash.
						String string = ((TextField) ((Form) displayable).get(3)).getString();
						if (string.length() == 0) {
							settings.put(new StringBuffer().append(keyGate).append(keyPassword).toString(), "");
						} else if (!string.equals(passwordPlaceholder)) {
							crypto.Encryptor hash = new crypto.Encryptor();
							hash.reset();
							hash.update(Utils.escapeUnicode(string));
							String digest = hash.digestString();
							settings.put(new StringBuffer().append(keyGate).append(keyPassword).toString(), digest);
						}
					}
					// Returning to the list, connTypeItem minus one gives back the row the form
					// was opened from.
					selectedIndex = connTypeItem;
					selectedIndex--;
					connTypeItem = -1;
					showScreen(screenSetup);
					return;
				}
				if (setupItem == -2) {
					// On the key-assignment list, rows 0 and 1 are auto select and auto menu; Back
					// (2) falls through to the menu with row 3 selected.
					if (priority != 2 && selectedIndex >= 0 && selectedIndex < 2) {
						String key = selectedIndex == 0 ? keyAutoSelect : keyAutoMenu;
						if (priority == 1) {
							// Clear (priority 1) unassigns the key and redraws option 3.
							settings.putInt(key, 0);
							setupItem = 3;
							if (connection != null) {
								connection.connected = false;
							}
							showScreen(screenSetup);
							return;
						}
						this.currentScreen = screenKeyAssign;
						// Any other selection hands the choice to KeyAssignScreen with the setting
						// name.
						new KeyAssignScreen(key);
						return;
					}
					selectedIndex = 3;
					setupItem = -1;
					showScreen(screenSetup);
				} else if (setupItem == -1) {
					// Back from the menu goes to where setup was opened from.
					if (priority == 2) {
						selectedIndex = 0;
						if (setupReturn == 0) {
							showScreen(screenAddressBook);
						} else {
							showScreen(screenSession);
						}
					} else {
						setupItem = selectedIndex;
						showScreen(screenSetup);
					}
				} else {
					// selectedIndex still holds the menu row, because a Form does not update it at
					// the start of this method.
					if (priority == 3) {
						if (selectedIndex == 0) {
							value = Utils.parseInt(((TextField) ((Form) displayable).get(0)).getString());
							// Accepts 0 to 1000000; a live connection takes the value at once,
							// with 0 replaced by a very long poll timeout.
							if (value >= 0 && value <= 1000000) {
								settings.putInt(keyIntervalRefresh, value);
								if (connection != null) {
									connection.pollTimeout = settings.getInt(keyIntervalRefresh);
									if (connection.pollTimeout == 0L) {
										connection.pollTimeout = 1000000000L;
									}
								}
							}
						}
						if (selectedIndex == 1) {
							if (!isMidp1()) {
								int fullScreen = ((ChoiceGroup) ((Form) displayable).get(0)).isSelected(choiceIndex) ? 1 : 0;
								if (fullScreen != settings.getInt(keyFullScreenMode)) {
									// Full screen may only be turned on after the auto-menu key is
									// assigned, as the soft-key menu is hidden.
									if (fullScreen == 1 && autoMenu == 0) {
										((ChoiceGroup) ((Form) displayable).get(0)).setSelectedIndex(0, false);
										showAlert(labels.get(keyError), labels.get("PSKMENU"), currentDisplayable);
										return;
									}
									settings.putInt(keyFullScreenMode, fullScreen);
									if (connection != null) {
										connection.connected = false;
									}
									if (fullScreen == 1) {
										this.currentScreen = screenKeyAssign;
										// Turning full screen on hands control to ModeSwitch;
										// turning it off rebuilds an existing canvas.
										new ModeSwitch();
										return;
									}
									if (main.canvas != null) {
										main.canvas = new RemoteCanvas(this);
									}
								}
								choiceIndex++;
							}
							int propDesk = ((ChoiceGroup) ((Form) displayable).get(0)).isSelected(choiceIndex++) ? 1 : 0;
							if (settings.getInt(keyPropDesk) != propDesk) {
								settings.putInt(keyPropDesk, propDesk);
								if (connection != null) {
									connection.connected = false;
								}
							}
							// Stored inverted, as in showScreen: ticked saves 0.
							int autoScrollOff = ((ChoiceGroup) ((Form) displayable).get(0)).isSelected(choiceIndex) ? 0 : 1;
							settings.putInt(keyAutoScroll, autoScrollOff);
							if (main.canvas != null) {
								main.canvas.edgeScroll = ((ChoiceGroup) ((Form) displayable).get(0)).isSelected(choiceIndex);
							}
							value = Utils.parseInt(((TextField) ((Form) displayable).get(1)).getString());
							// The offset must stay below screenHeight-1; with a height of 208 and
							// offset 20 the view becomes 188 rows and the frame buffer is
							// recreated at that size.
							if (value >= 0 && value < screenHeight - 1 && value != settings.getInt(keyScrOffset)) {
								settings.putInt(keyScrOffset, value);
								if (main.canvas != null) {
									main.canvas.needsClear = true;
								}
								viewHeight = screenHeight - value;
								if (connection != null) {
									connection.connected = false;
								}
								if (main.canvas != null) {
									main.canvas.screenHeight = viewHeight;
									main.canvas.frameBuffer = Image.createImage(screenWidth, viewHeight);
								}
							}
						}
						if (selectedIndex == 2) {
							ChoiceGroup group = (ChoiceGroup) ((Form) displayable).get(0);
							// The depth is the option text up to its first space, so "24 bits"
							// stores "24".
							String string = group.getString(group.getSelectedIndex());
							value = string.indexOf(' ');
							String bits = string.substring(0, value);
							if (!settings.get(keyScreenPal).equals(bits)) {
								settings.put(keyScreenPal, bits);
								if (connection != null) {
									connection.connected = false;
								}
							}
						}
						if (selectedIndex == 4) {
							value = Utils.parseInt(((TextField) ((Form) displayable).get(0)).getString());
							// The item size changes only for a new positive value.
							if (settings.getInt(keySizeItem) != value && value > 0) {
								settings.putInt(keySizeItem, value);
							}
							settings.putInt(keyMessageMode, ((ChoiceGroup) ((Form) displayable).get(1)).getSelectedIndex());
						}
						if (selectedIndex == 5) {
							// Ticked stores 0, which turns encryption on for a live connection.
							value = ((ChoiceGroup) ((Form) displayable).get(0)).isSelected(0) ? 0 : 1;
							if (settings.getInt(keyEncPic) != value) {
								settings.putInt(keyEncPic, value);
								if (connection != null) {
									if (value == 0) {
										connection.useEncryption = true;
									} else {
										connection.useEncryption = false;
									}
								}
							}
						}
						if (selectedIndex == 6) {
							String string = ((TextField) ((Form) displayable).get(0)).getString();
							// Both entries must match before anything is stored.
							if (!string.equals(((TextField) ((Form) displayable).get(1)).getString())) {
								showAlert(labels.get(keyError),
										new StringBuffer().append(labels.get(keyIncorrectField)).append(" ").append(labels.get(keyOption6)).append(", ")
										.append(labels.get(keyRePass)).toString(), displayable);
								return;
							}
							// An unchanged placeholder keeps the old hash; an empty entry stores
							// an empty string, which turns the startup prompt off.
							if (!string.equals(passwordPlaceholder)) {
								hasher.reset();
								hasher.update(Utils.escapeUnicode(string));
								if (string.length() != 0) {
									string = hasher.digestString();
								}
								settings.put(keyStartPass, string);
							}
						}
						if (selectedIndex == 7) {
							value = fileSystemType;
							// The stored type is the option index minus one; a change drops the
							// file manager so it is rebuilt for the new type.
							settings.putInt("O7", fileSystemType = ((ChoiceGroup) ((Form) displayable).get(0)).getSelectedIndex() - 1);
							if (value != fileSystemType && fileManager != null) {
								fileManager.view = null;
								fileManager = null;
							}
							// A stored 0 means automatic, so detection runs while settings keep 0.
							if (fileSystemType == 0) {
								fileSystemType = Utils.detectFileApi();
							}
						}
						if (selectedIndex == 8) {
							connTypeItem = -1;
							showScreen(screenSetup);
							return;
						}
					}
					// After Save or Back on an option form, the menu is shown again.
					setupItem = -1;
					showScreen(screenSetup);
				}
			}
			if (screen == screenSession) {
				if (priority == 2) {
					// Desktop (priority 2) hands the screen to the remote canvas.
					this.currentScreen = screenRemote;
					if (connection != null) {
						connection.fastPoll = true;
					}
					canvas.showIcon = false;
					// A pointer state other than -1 or 1 is reset to 1 and centred on the image; a
					// 640 by 480 image puts it at 320, 240.
					if (canvas.pointerState != -1 && canvas.pointerState != 1) {
						canvas.pointerState = 1;
						canvas.viewX = canvas.imageWidth / 2;
						canvas.viewY = canvas.imageHeight / 2;
					}
					// Any command left pending on the canvas is discarded before the main view
					// shows.
					if (canvas.pendingCommand != null) {
						canvas.discardCommand(canvas.pendingCommand);
					}
					canvas.pendingCommand = null;
					if (deviceType == deviceNokiaCommunicator) {
						// deviceType is set in startApp from the platform string.
						canvas.cancelInput();
					}
					canvas.showScreen(RemoteCanvas.MODE_MAIN);
					return;
				}
				if (priority == 3) {
					if (fileManager == null) {
						fileManager = new FileManager(this);
						fileManager.reset();
					}
					this.currentScreen = screenFileManager;
					fileManager.show(0);
					return;
				}
				if (priority == 4) {
					commandsMode = 1;
					commandIndex = 0;
					showScreen(screenCommands);
				}
				if (priority == 5) {
					title = labels.get(keyRun);
					text = "";
					textBoxMode = 1;
					showScreen(screenTextBox);
				}
				if (priority == 7) {
					messages.removeAllElements();
					showScreen(screenSession);
				}
				if (priority == 8) {
					// Reconnect stops the old connection and starts from state 0 with a new one.
					if (connection != null) {
						connection.stopped = true;
					}
					connection = new Connection();
					connectionState = 0;
					showScreen(screenSession);
				}
				if (priority == 10) {
					setupItem = -1;
					setupReturn = 1;
					selectedIndex = 0;
					showScreen(screenSetup);
				}
				// Priorities 9 and 8 end a session, so its traffic counters are added to the saved
				// totals first; 11 (Exit) adds them once the exit is confirmed.
				if (priority == 9 || priority == 8) {
					settings.putInt(keyIncoming, settings.getInt(keyIncoming) + incomingBytes);
					settings.putInt(keyOutgoing, settings.getInt(keyOutgoing) + outgoingBytes);
					if (fileManager != null) {
						fileManager.reset();
					}
				}
				if (priority == 11) {
					messageMode = 4;
					title = "";
					text = new StringBuffer().append(labels.get(keyExit)).append("\r\n").append(labels.get(keySure)).toString();
					showScreen(screenMessage);
					return;
				}
				// Disconnect stops the connection, resets the file manager and returns to the
				// address book.
				if (priority == 9) {
					if (connection != null) {
						connection.stopped = true;
					}
					connection = null;
					selectedIndex = 0;
					if (fileManager != null) {
						fileManager.reset();
					}
					showScreen(screenAddressBook);
				}
				if (!screenChanged && selectedIndex > -1 && selectedIndex < messages.size()) {
					// Rows are in reverse order, so with 5 messages row 0 is log entry 4, the
					// newest.
					Message message = (Message) messages.elementAt(messages.size() - 1 - selectedIndex);
					title = Utils.formatDate(message.time);
					// Lists open the list screen; type 6 opens an editable text box that sends
					// with "P "; other messages use the viewer, or a read-only text box when the
					// message-mode setting is 2.
					if (message.type == 7) {
						listText = message.text;
						selectedIndex = 0;
						showScreen(screenList);
						return;
					}
					text = message.text;
					previousScreen = screen;
					if (message.type == 6) {
						textBoxMode = 2;
						showScreen(screenTextBox);
					} else if (settings.getInt(keyMessageMode) != 2) {
						this.currentScreen = -1;
						new AlertDialog(new StringBuffer().append(title).append("\n").append(text).toString(), null, 0);
					} else {
						textBoxMode = 0;
						showScreen(screenTextBox);
					}
				}
			}
			if (screen == screenTextBox) {
				String string = ((TextBox) displayable).getString();
				if (priority == 2) {
					// Empty text is not sent; Run text is sent with "E " and added to history.
					if (connection != null && string.length() > 0) {
						if (textBoxMode == 2) {
							connection.enqueue(new StringBuffer().append("P ").append(string).toString());
						} else {
							connection.enqueue(new StringBuffer().append("E ").append(string).toString());
							history.add(string);
						}
					}
					showScreen(screenSession);
				}
				if (priority == 4) {
					((TextBox) displayable).setString("");
				}
				if (priority == 10) {
					// Back from Run returns to the session list; other modes return to
					// previousScreen.
					if (textBoxMode == 1) {
						selectedIndex = 0;
						showScreen(screenSession);
					} else {
						showScreen(previousScreen);
					}
				}
				if (priority == 6) {
					// The typed text is kept in text so Back from history restores it.
					text = ((TextBox) displayable).getString();
					selectedIndex = 0;
					showScreen(screenHistory);
				}
			}
			if (screen == screenHistory) {
				if (priority == 10) {
					// Back from history reopens the Run box with the kept text.
					textBoxMode = 1;
					showScreen(screenTextBox);
				}
				if (selectedIndex >= 0 && selectedIndex < recordKeys.size()) {
					String key = (String) recordKeys.elementAt(selectedIndex);
					if (priority == 3) {
						title = labels.get(keyRun);
						text = history.get(key);
						textBoxMode = 1;
						showScreen(screenTextBox);
					}
					if (priority == 4) {
						history.remove(key);
						// Deleting the last entry goes back to the Run box, since the history
						// would be empty.
						if (recordKeys.size() > 1) {
							showScreen(screenHistory);
						} else {
							textBoxMode = 1;
							showScreen(screenTextBox);
						}
					}
					// A plain selection sends the entry at once and adds it to history again.
					if (!screenChanged) {
						String entry = history.get(key);
						if (connection != null) {
							connection.enqueue(new StringBuffer().append("E ").append(entry).toString());
						}
						history.add(entry);
						selectedIndex = 0;
						showScreen(screenSession);
					}
				}
			}
			if (screen == screenCommands) {
				if (priority == 10 && commandsMode == 1) {
					selectedIndex = 0;
					showScreen(screenSession);
				}
				if (priority == 10 && commandsMode == 2) {
					commandsMode = 1;
					showScreen(screenCommands);
				}
				if (priority == 2) {
					// Rebuilds the command line by replacing each <field> of the template, in
					// order, with the matching form item's value. For "kill <PID>" with 42 typed,
					// start is 5, the result is "kill 42", and position moves past "<PID>".
					String result = "";
					int position = 0;
					String template = commandResources.lookup(new StringBuffer().append(Utils.intToString(commandIndex)).append('p').toString());
					String field;
					for (; (field = Utils.substringBetween(template, value, '<', '>')) != null; value++) {
						int start;
						result = new StringBuffer().append(result)
								.append(template.substring(position,
								start = template.indexOf(new StringBuffer().append('<').append(field).append('>').toString())))
								.toString();
						position = start + (field.length() + 2);
						if (((Form) displayable).get(value) instanceof TextField) {
							String string = ((TextField) ((Form) displayable).get(value)).getString();
							int mark;
							// A text field whose spec has a default value ('!') may not be left
							// empty.
							if ((mark = field.indexOf('!')) != -1 && string.length() == 0) {
								showAlert(labels.get(keyError),
										new StringBuffer().append(labels.get(keyIncorrectField)).append(" ").append(field.substring(0, mark))
										.toString(), displayable);
								return;
							}
							result = new StringBuffer().append(result).append(string).toString();
						} else {
							ChoiceGroup group = (ChoiceGroup) ((Form) displayable).get(value);
							int selected;
							// A one-option group acts as a checkbox: unticked adds nothing, ticked
							// adds that option's value.
							if (group.size() != 1) {
								selected = group.getSelectedIndex();
							} else {
								selected = group.isSelected(0) ? 0 : -1;
							}
							if (selected >= 0) {
								result = new StringBuffer().append(result).append(Utils.substringBetween(field, selected, ';', ':')).toString();
							}
						}
					}
					String commandLine = new StringBuffer().append(result).append(template.substring(position)).toString();
					if (connection != null) {
						connection.enqueue(commandLine);
					}
					selectedIndex = 0;
					showScreen(screenSession);
				}
				// A list selection with no matching command opens the chosen template: "[]" opens
				// a free text box, a template with fields opens the form, any other is sent as it
				// stands.
				if (commandsMode == 1 && !screenChanged && selectedIndex >= 0 && selectedIndex < commandResources.items.size()) {
					String template = commandResources.lookup(new StringBuffer().append(Utils.intToString(selectedIndex)).append('p').toString());
					if (template.equals("[]")) {
						title = commandResources.lookup(Utils.intToString(selectedIndex));
						text = "";
						textBoxMode = 2;
						showScreen(screenTextBox);
					} else if (Utils.substringBetween(template, 0, '<', '>') != null) {
						commandIndex = selectedIndex;
						commandsMode = 2;
						showScreen(screenCommands);
					} else {
						if (connection != null) {
							connection.enqueue(template);
						}
						selectedIndex = 0;
						showScreen(screenSession);
					}
				}
			}
			if (screen == screenList) {
				// Any command but Back, with a valid row, walks the data lines to the selected
				// row, skipping the header line.
				if (priority != 2 && selectedIndex >= 0 && selectedIndex < ((List) displayable).size()) {
					int row = 0;
					int lineStart = listText.indexOf("\n");
					lineStart++;
					int lineEnd;
					for (; (lineEnd = listText.indexOf("\n", lineStart)) != -1; lineStart = lineEnd + 1) {
						if (row == selectedIndex) {
							text = listText.substring(lineStart, lineEnd).trim();
							// A plain selection (priority below 10) shows the row's pairs on
							// separate lines with the names of the first listColumns fields
							// removed.
							if (priority < 10) {
								text = new StringBuffer().append("\n").append(text.replace('\t', '\n')).toString();
								for (lineEnd = 0; lineEnd < listColumns; lineEnd++) {
									String name = Utils.substringBetween(text, 0, '\n', ':');
									if (name != null) {
										text = Utils.replaceAll(text, new StringBuffer().append("\n").append(name).append(":").toString(),
												"");
									}
								}
								if (settings.getInt(keyMessageMode) != 2) {
									this.currentScreen = -1;
									previousScreen = screen;
									new AlertDialog(text, null, 0);
								} else {
									textBoxMode = 0;
									showScreen(screenTextBox);
								}
							} else {
								// A list command takes the template title plus (priority-10) plus
								// "p"; its first <column> is replaced with that column's value
								// from the row. For row "pid:42\tname:x" and "kill <pid>" it sends
								// "kill 42".
								String template = commandResources.lookup(new StringBuffer().append(title).append(priority - 10).append("p").toString());
								if (template != null) {
									String column = Utils.substringBetween(template, 0, '<', '>');
									if (column != null) {
										text = new StringBuffer().append("\t").append(text).append("\t").toString();
										String name;
										for (lineEnd = 0; (name = Utils.substringBetween(text, lineEnd, '\t', ':')) != null && !name.equals(column); lineEnd++) {}
										if (name != null) {
											String columnValue = Utils.substringBetween(text, lineEnd, ':', '\t');
											if (columnValue != null) {
												String commandLine = Utils.replaceAll(template,
														new StringBuffer().append("<").append(column).append(">").toString(),
														columnValue.trim());
												if (connection != null) {
													connection.enqueue(commandLine);
												}
											}
										}
									}
								}
								selectedIndex = 0;
								showScreen(screenSession);
							}
						}
						row++;
					}
					return;
				}
				// Back returns to the session list.
				selectedIndex = 0;
				showScreen(screenSession);
			}
		} catch (Exception e) {
			// The error code holds "mc", the screen, the priority and either the message length or
			// the selected row.
			Utils.reportError(new StringBuffer().append("mc").append(screen).append(":").append(priority).append(":")
					.append(command == null && displayable == null ? value : selectedIndex).toString(),
					this, e);
		}
	}

	public void destroyApp(boolean unconditional) {
		// Only the connection streams are closed here; exit also stops the connection and file
		// manager first.
		if (connection != null) {
			connection.closeStreams();
		}
	}

	public static synchronized void setCurrent(Displayable displayable, Alert alert) {
		// Without an alert the displayable just becomes current.
		if (alert == null) {
			Display.getDisplay(instance).setCurrent(displayable);
		} else {
			if (alertOverCurrent) {
				displayable = currentDisplayable;
			}
			// With no target given, the alert is shown over whatever the display currently holds.
			if (displayable == null) {
				displayable = Display.getDisplay(instance).getCurrent();
			}
			Display.getDisplay(instance).setCurrent(alert, displayable);
		}
	}

	/**
	 * Builds a '|'-separated report: stored id, version, platform with profiles, configuration and
	 * locale, total memory and free storage in KB, screen size with colour count, file system
	 * label, and the stored error when asked. Any failure returns "Error".
	 */
	public String getDeviceInfo(boolean includeError) {
		String result = "Error";
		try {
			try {
				numColors = Display.getDisplay(this).numColors();
			} catch (Exception e) {
				numColors = -1;
			}
			String info = settings.get("I");
			info = new StringBuffer().append(info).append("|").append(appVersion).toString();
			info = new StringBuffer().append(info).append("|")
					.append(System.getProperty(new StringBuffer().append(propertyPrefix).append("platform").toString())).toString();
			info = new StringBuffer().append(info).append(" (")
					.append(System.getProperty(new StringBuffer().append(propertyPrefix).append(propertyProfiles).toString())).toString();
			info = new StringBuffer().append(info).append(",")
					.append(System.getProperty(new StringBuffer().append(propertyPrefix).append("configuration").toString()))
					.toString();
			info = new StringBuffer().append(info).append(") [")
					.append(System.getProperty(new StringBuffer().append(propertyPrefix).append("locale").toString())).toString();
			info = new StringBuffer().append(info).append("]|")
					.append((int) Runtime.getRuntime().totalMemory() / 1024).toString();
			info = new StringBuffer().append(info).append("|").append(settings.freeSpace / 1024).toString();
			info = new StringBuffer().append(info).append("|").append(screenWidth).append("x").append(screenHeight).append(":")
					.append(numColors).append("|").toString();
			if (fileSystemType > 0) {
				info = new StringBuffer().append(info)
						.append(labels.get(new StringBuffer().append("fs").append(1 + fileSystemType).toString())).toString();
			} else {
				info = new StringBuffer().append(info).append(labels.get("fs0")).toString();
			}
			info = new StringBuffer().append(info).append("|").toString();
			if (includeError) {
				String error = settings.get("E");
				if (error.length() > 0) {
					info = new StringBuffer().append(info).append(error).toString();
					// The stored error is cleared once included, so it is reported only once.
					settings.put("E", "");
				}
			}
			result = new StringBuffer().append(info).append("|").toString();
		} catch (Exception e) {}
		return result;
	}

	/**
	 * Returns null after exit has run.
	 */
	public static main getInstance() {
		return instance;
	}

	public boolean isMidp1() {
		// Counts as MIDP-1 when the profiles property mentions neither MIDP-2 nor MIDP-3.
		if (System.getProperty(new StringBuffer().append(propertyPrefix).append(propertyProfiles).toString()).indexOf("MIDP-2") == -1
				&& System.getProperty(new StringBuffer().append(propertyPrefix).append(propertyProfiles).toString()).indexOf("MIDP-3") == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Starts a session with the record under selectedRecordKey, possibly in several passes:
	 * whenever a password is needed and unknown it shows a mode 3 prompt and returns, and the
	 * prompt's Ok calls this again with the typed text. Once both passwords are known it hashes
	 * them, resets the log, counters, connection and canvas, and shows the session list.
	 */
	public void connect(String enteredPassword) {
		String record = stripOnlinePrefix(addressBook.get(selectedRecordKey));
		// The typed password fills the account password first and the proxy password on the next
		// pass.
		if (enteredPassword != null) {
			if (this.password == null) {
				this.password = enteredPassword;
			} else if (proxyPassword == null) {
				proxyPassword = enteredPassword;
			}
		}
		// Field 3 of 0 means the account password is not saved; the password typed when the record
		// was saved is reused for that record only.
		if (Utils.parseInt(Utils.getField(3, record)) == 0) {
			if (savedRecordKey.equals(selectedRecordKey)) {
				this.password = savedPassword;
			}
			if (this.password == null) {
				messageMode = 3;
				title = Utils.buildAddress(record, false);
				text = labels.get(keyEnterPass);
				showScreen(screenMessage);
				return;
			}
		}
		// A proxy password is asked only when the record has a proxy username and field 7 is 0.
		if (Utils.getField(4, record).length() > 0 && Utils.parseInt(Utils.getField(7, record)) == 0) {
			if (savedRecordKey.equals(selectedRecordKey)) {
				proxyPassword = savedProxyPassword;
			}
			if (proxyPassword == null) {
				if (this.password == null) {
					// Setting the account password to "" makes the next typed entry go to the
					// proxy password.
					this.password = "";
				}
				messageMode = 3;
				title = Utils.buildAddress(record, true);
				text = labels.get(keyEnterPass);
				showScreen(screenMessage);
				return;
			}
		}
		username = Utils.getField(0, record);
		host = Utils.getField(1, record);
		passwordHash = Utils.getField(2, record);
		// A stored hash is used as is; otherwise the typed password, or an empty one, is hashed.
		if (Utils.parseInt(Utils.getField(3, record)) == 0 || passwordHash.equals("")) {
			hasher.reset();
			if (this.password == null) {
				this.password = "";
			}
			hasher.update(Utils.escapeUnicode(this.password));
			passwordHash = hasher.digestString();
		}
		proxyPasswordHash = "";
		proxyAddress = "";
		proxyUsername = "";
		if (Utils.getField(5, record).length() > 0) {
			proxyUsername = Utils.getField(4, record);
			proxyAddress = Utils.getField(5, record);
			proxyPasswordHash = Utils.getField(6, record);
			if (Utils.parseInt(Utils.getField(7, record)) == 0 || proxyPasswordHash.equals("")) {
				hasher.reset();
				if (proxyPassword == null) {
					proxyPassword = "";
				}
				hasher.update(Utils.escapeUnicode(proxyPassword));
				proxyPasswordHash = hasher.digestString();
			}
		}
		// Counters, log and canvas are reset for the new session before the connection state goes
		// to 0.
		outgoingBytes = 0;
		incomingBytes = 0;
		selectedIndex = 0;
		messages.removeAllElements();
		connection = new Connection();
		canvas = new RemoteCanvas(this);
		if (fileManager != null) {
			fileManager.reset();
		}
		connectionState = 0;
		showScreen(screenSession);
	}

	public void pauseApp() {}

	public static void exit() {
		if (connection != null) {
			connection.stopped = true;
			connection.closeStreams();
		}
		if (fileManager != null) {
			fileManager.stopped = true;
		}
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// Clearing instance makes getInstance return null from then on.
		instance = null;
	}

	public static void postMessage(int type, String text) {
		// Only one message is held at a time; handleCommand runs on the caller's thread and, being
		// synchronized, waits for any user command in progress.
		incomingMessage = new Message(type, text);
		getInstance().handleCommand(null, null);
	}

	public static void updateScreenSize(Canvas displayCanvas) {
		// In full-screen mode the stored xFSM and yFSM sizes are used, each falling back to the
		// canvas size when not positive.
		if (settings.getInt(keyFullScreenMode) != 0) {
			screenWidth = settings.getInt(new StringBuffer().append("x").append(keyFullScreenMode).toString());
			if (screenWidth <= 0) {
				screenWidth = displayCanvas.getWidth();
			}
			screenHeight = settings.getInt(new StringBuffer().append("y").append(keyFullScreenMode).toString());
			if (screenHeight <= 0) {
				screenHeight = displayCanvas.getHeight();
			}
		} else {
			screenWidth = displayCanvas.getWidth();
			screenHeight = displayCanvas.getHeight();
		}
		// The view is shorter than the screen by the ScrOffset setting.
		viewHeight = screenHeight - settings.getInt(keyScrOffset);
	}

	public void startApp() {
		int step = 0;
		SplashScreen splash = null;
		try {
			// Setup runs once per application; step counts progress for the error code "m" plus
			// step.
			if (!initialized) {
				step++;
				// Settings are opened first because most of the following steps read them.
				settings = new Storage(keySetup, 0);
				step++;
				splash = new SplashScreen();
				step++;
				fileSystemType = settings.getInt("O7");
				step++;
				if (fileSystemType == 0) {
					fileSystemType = Utils.detectFileApi();
				}
				step++;
				hasher = new crypto.Encryptor();
				step++;
				autoSelect = settings.getInt(keyAutoSelect);
				autoMenu = settings.getInt(keyAutoMenu);
				step++;
				messages = new Vector();
				step++;
				labels = new Resources("l", false);
				step++;
				commandResources = new Resources("c", true);
				step++;
				history = new Storage(keyHistory, 100);
				addressBook = new Storage(keyAddressBook, 1000);
				step++;
				// On the first run lFSM is set and full screen switched off.
				if (settings.getInt(new StringBuffer().append("l").append(keyFullScreenMode).toString()) == 0) {
					settings.putInt(new StringBuffer().append("l").append(keyFullScreenMode).toString(), 1);
					settings.putInt(keyFullScreenMode, 0);
				}
				// Full screen stays off until both stored dimensions are known.
				if (settings.getInt(new StringBuffer().append("x").append(keyFullScreenMode).toString()) == 0
						|| settings.getInt(new StringBuffer().append("y").append(keyFullScreenMode).toString()) == 0) {
					settings.putInt(keyFullScreenMode, 0);
				}
				// first run: default settings
				if (settings.getInt(keySizeItem) == 0) {
					// These defaults are written only while SizeItem is still 0.
					settings.putInt("gt", 1);
					settings.putInt(keySizeItem, 30);
					settings.putInt(keyIntervalRefresh, 2000);
					settings.putInt(keyScreenPal, 8);
					step++;
				}
				if (settings.getInt("S1") == 0) {
					settings.putInt("S1", 1);
					// S1 marks that one sample record has been added: username "Demo", a fixed
					// host, no hash and save flag 1, plus the same host as gate if none is set.
					addressBook.put(null, Utils.prefixWithLength("1", Utils.prefixWithLength("", Utils.prefixWithLength("relay.example", Utils.prefixWithLength("Demo", "")))));
					if (settings.get(keyGate).length() == 0) {
						settings.put(keyGate, "relay.example");
					}
				}
				step++;
				try {
					if (settings.getInt("I") == 0) {
						// The id joins the current time in seconds and the millisecond remainder
						// as text.
						settings.put("I",
								new StringBuffer().append((int) (System.currentTimeMillis() / 1000L)).append("")
								.append((int) (System.currentTimeMillis() % 1000L)).toString());
					}
				} catch (Exception e) {}
				initialized = true;
				step++;
				String platform = System.getProperty(new StringBuffer().append(propertyPrefix).append("platform").toString());
				int indexOf;
				// A platform string matching a fixed model pattern, with '0' eight characters
				// after the match, sets deviceType to deviceNokiaCommunicator.
				if (platform != null && (indexOf = platform.indexOf("Nokia9")) != -1 && platform.length() >= indexOf + 9
						&& platform.substring(indexOf + 8, indexOf + 9).equals("0")) {
					deviceType = deviceNokiaCommunicator;
				}
				String brand = "RDM";
				step++;
				// The brand text is prefixed to one label and replaces '|' in the others listed
				// here.
				labels.put(keyOnlineServer, new StringBuffer().append(brand).append(" ").append(labels.get(keyOnlineServer)).toString());
				labels.put(keyAddOnlineServer, Utils.replaceAll(labels.get(keyAddOnlineServer), "|", brand));
				labels.put(keyDelOnlineServer, Utils.replaceAll(labels.get(keyDelOnlineServer), "|", brand));
				for (int i = 13; i <= 15; i++) {
					labels.put(new StringBuffer().append("E").append(i).toString(),
							Utils.replaceAll(labels.get(new StringBuffer().append("E").append(i).toString()), "|", brand));
				}
				step++;
			}
		} catch (Exception e) {
			Utils.reportError(new StringBuffer().append("m").append(step).toString(), this, e);
		}
		// The splash is released even when setup failed.
		if (splash != null) {
			splash.ready = true;
		}
	}

	/**
	 * Stage 0 asks for the start password when one is set; stages below 2 ask permission when an
	 * auto-connect record exists; stage 3 connects to it. Otherwise an empty book opens the
	 * editor, or the connection-type choice when the direct server is enabled, and a non-empty
	 * book opens the address book.
	 */
	public void proceedStartup(int stage) {
		if (settings.get(keyStartPass).length() > 0 && stage == 0) {
			messageMode = 1;
			title = keyOption6;
			text = keyEnterPass;
			showScreen(screenMessage);
			return;
		}
		// Also sets onlineServer from the auto-connect record; an empty record means no
		// auto-connect.
		String record = stripOnlinePrefix(addressBook.get(settings.get(keyAutoConnect)));
		if (record.length() > 0 && stage < 2) {
			messageMode = 2;
			title = keyPermission;
			text = new StringBuffer().append(labels.get(keyConnectTo)).append(' ').append(Utils.buildAddress(record, false)).append("?").toString();
			showScreen(screenMessage);
			return;
		}
		if (stage == 3) {
			selectedRecordKey = settings.get(keyAutoConnect);
			password = null;
			proxyPassword = null;
			connect(null);
			return;
		}
		if (addressBook.keys.size() == 0) {
			if (settings.getInt(keyEnableDirectServer) != 0) {
				onlineServer = true;
				messageMode = 10;
				title = "";
				showScreen(screenMessage);
				return;
			}
			onlineServer = false;
			// editMode 0 gives the editor Cancel rather than Back.
			editMode = 0;
			proxyShown = false;
			showScreen(screenAddressEdit);
		} else {
			showScreen(screenAddressBook);
		}
	}
}
