import java.io.File;
import java.nio.file.Files;

import standin.PcServer;

/** Test helper: the stand-in PC server, and a session with it entered and connected as a user does. */
public class PcSession {
	public static PcServer server;
	public static File folder;

	/** Starts the phone and waits for its address book. */
	public static void startPhone() throws Exception {
		Phone.start();
		Phone.waitFor("the address book", () -> Phone.title().equals(main.labels.get(main.keyAddressBook)));
	}

	public static void startServer() throws Exception {
		folder = Files.createTempDirectory("pc").toFile();
		// connect() types this user and password.
		server = new PcServer(0, "demo", "secret", folder);
		server.start();
	}

	/** From the address book: a new record for the stand-in, saved, then Connect; waits for Ready. */
	public static void connect() throws Exception {
		// connect() also works from a fresh JVM without startServer(), as RemoteDesktopTest uses
		// it.
		if (server == null) {
			startServer();
		}
		Phone.command(main.labels.get(main.keyNewAddress));
		// The port is taken from getPort(), not assumed.
		Phone.type(0, "127.0.0.1:" + server.getPort());
		Phone.type(1, "demo");
		Phone.type(2, "secret");
		Phone.command(main.labels.get(main.keySave));
		Phone.command(main.labels.get(main.keyConnect));
		// Ready means both things at once: state 1 and the session screen shown.
		Phone.waitFor("the Ready message", () -> main.getInstance().connectionState == 1
				&& main.getInstance().currentScreen == main.screenSession);
	}
}
