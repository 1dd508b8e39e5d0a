/*
 * Connects the emulated phone in name-ordered steps that share one session with the PcServer from
 * PcSession: directly, with a prompted password, with a wrong password, to an unreachable port,
 * through a proxy and through the online gate. The last step serves a hand-built reply from its
 * own socket. awaitState polls until connectionState reaches the given value while the session
 * screen is shown, and newest reads the last session message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Connecting to the stand-in PC: directly, with the password asked, through a proxy and the gate. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {
	@BeforeClass
	public static void start() throws Exception {
		PcSession.startPhone();
	}


	static String newest() {
		return ((Message) main.getInstance().messages.lastElement()).text;
	}

	/** A new record from the address book's form; proxy = {address, user, password} or null. */
	static void newRecord(String host, String password, boolean savePassword, String[] proxy) throws Exception {
		Phone.command(Phone.label(main.keyNewAddress));
		if (Phone.current() instanceof javax.microedition.lcdui.List) {
			Phone.select(1); // with the online server on: a direct record
		}
		// Host, user and password go to items 0 to 2, and the save-password flag goes to index 0
		// of the choice at item 3; after Add proxy, the proxy's fields are items 5 to 7.
		Phone.type(0, host);
		Phone.type(1, "demo");
		Phone.type(2, password);
		((ChoiceGroup) ((Form) Phone.current()).get(3)).setSelectedIndex(0, savePassword);
		if (proxy != null) {
			Phone.command(Phone.label(main.keyAddProxy));
			for (int i = 0; i < 3; i++) {
				Phone.type(5 + i, proxy[i]);
			}
		}
		Phone.command(Phone.label(main.keySave));
	}

	static void awaitState(int state) throws Exception {
		Phone.waitFor("connection state " + state, () -> main.getInstance().connectionState == state
				&& main.getInstance().currentScreen == main.screenSession);
	}

	@Test
	public void a_connectShowsReadyWithTheServerVersionAndTheSessionCommands() throws Exception {
		PcSession.connect();
		assertTrue(newest(), newest().startsWith(Phone.label(main.keyReady) + "\n\n" + Phone.label(main.keySerVer) + " 2.0"));
		assertTrue(Phone.hasCommand(Phone.label(main.keyDesktop)));
	}

	@Test
	public void b_disconnectKeepsTheTrafficCounters() throws Exception {
		Phone.command(Phone.label(main.keyDisconnect));
		assertEquals(Phone.label(main.keyAddressBook), Phone.title());
		// Disconnecting returns to the address book, and the incoming and outgoing totals stay in
		// settings above 33 and 48 bytes.
		assertTrue(main.settings.getInt(main.keyIncoming) > 33 && main.settings.getInt(main.keyOutgoing) > 48);
	}

	@Test
	public void c_passwordIsAskedWhenNotSaved() throws Exception {
		newRecord("127.0.0.1:" + PcSession.server.getPort(), "", false, null);
		Phone.command(Phone.label(main.keyConnect));
		assertEquals(Phone.label(main.keyEnterPass), ((javax.microedition.lcdui.TextField) ((Form) Phone.current()).get(0)).getLabel());
		Phone.type(0, "secret");
		Phone.command(Phone.label(main.keyOk));
		awaitState(1);
		Phone.command(Phone.label(main.keyDisconnect));
	}

	@Test
	public void d_wrongPasswordEndsInItsErrorThenCancel() throws Exception {
		// Because the wrong password is saved, no prompt appears; the session ends in state 2 with
		// the E5 label and offers Reconnect.
		newRecord("127.0.0.1:" + PcSession.server.getPort(), "wrong", true, null);
		Phone.command(Phone.label(main.keyConnect));
		awaitState(2);
		assertEquals(Phone.label("E5"), newest());
		assertTrue(Phone.hasCommand(Phone.label(main.keyReconnect)));
		Phone.command(Phone.label(main.keyCancel));
		assertEquals(Phone.label(main.keyAddressBook), Phone.title());
	}

	@Test
	public void e_unreachableHostEndsInItsErrorAndReconnectTriesAgain() throws Exception {
		newRecord("127.0.0.1:1", "secret", true, null);
		Phone.command(Phone.label(main.keyConnect));
		awaitState(2);
		// The E2 label has each ~ replaced with the address, followed by a blank CRLF line and the
		// exception text.
		assertTrue(newest(), newest().startsWith(Utils.replaceAll(Phone.label("E2"), "~", "127.0.0.1:1") + "\r\n\r\nException: "));
		// Reconnect must add at least two messages beyond this count before the state is 2 again.
		int count = main.getInstance().messages.size();
		Phone.command(Phone.label(main.keyReconnect));
		Phone.waitFor("the error again", () -> main.getInstance().messages.size() > count + 1 && main.getInstance().connectionState == 2);
		Phone.command(Phone.label(main.keyCancel));
	}

	@Test
	public void f_throughAProxyTheStandInPlaysProxyThenThePc() throws Exception {
		// the password not saved, the proxy's saved
		newRecord("pc.example", "secret", false, new String[] {"127.0.0.1:" + PcSession.server.getPort(), "demo", "secret"});
		assertTrue(Phone.row(0).indexOf(Phone.label(main.keyProxy) + ": demo@127.0.0.1") != -1);
		Phone.command(Phone.label(main.keyConnect));
		Phone.type(0, "secret");
		Phone.command(Phone.label(main.keyOk));
		awaitState(1);
		Phone.command(Phone.label(main.keyDisconnect));
	}

	@Test
	public void g_throughTheOnlineGateWithAComputerNumber() throws Exception {
		// Setup row 8, then row 0, opens the gate form: the first choice turns the gate on, items
		// 1 to 3 take its address, user and password, and two Backs return to the address book.
		Phone.command(Phone.label(main.keySetup));
		Phone.select(8);
		Phone.select(0);
		Form form = (Form) Phone.current();
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
		Phone.type(1, "127.0.0.1:" + PcSession.server.getPort());
		Phone.type(2, "demo");
		Phone.type(3, "secret");
		Phone.command(Phone.label(main.keySave));
		Phone.command(Phone.label(main.keyBack));
		Phone.command(Phone.label(main.keyBack));
		Phone.command(Phone.label(main.keyNewAddress));
		// With the gate on, New address opens a list whose row 0 makes a gate record, and its
		// first field is labelled with the computer number.
		Phone.select(0);
		assertEquals(Phone.label(main.keyComputerNumber), ((javax.microedition.lcdui.TextField) ((Form) Phone.current()).get(0)).getLabel());
		Phone.type(0, "4711");
		Phone.type(1, "demo");
		Phone.type(2, "secret");
		Phone.command(Phone.label(main.keySave));
		Phone.command(Phone.label(main.keyConnect));
		awaitState(1);
		assertTrue(newest().startsWith(Phone.label(main.keyReady)));
	}

	@Test
	public void h_aReplyWithAWrongChecksumEndsTheSession() throws Exception {
		Phone.command(Phone.label(main.keyDisconnect));
		ServerSocket fake = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket socket = fake.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				// The socket reads the phone's 4 opening bytes, answers with 16 zero bytes and
				// reads 48 more before sending its own frames.
				in.readFully(new byte[4]);
				out.write(new byte[16]);
				in.readFully(new byte[48]);
				crypto.Encryptor md5 = new crypto.Encryptor();
				md5.reset();
				md5.update("secret");
				crypto.Cipher cipher = new crypto.Cipher();
				// The 23-byte hello after byte 1 is encrypted with the MD5 digest of the password,
				// taken as 16 bytes.
				cipher.init(Utils.hexToBytes(md5.digestString()));
				byte[] hello = new byte[23];
				hello[21] = 2;
				out.write(1);
				out.write(cipher.encrypt(hello));
				// The cipher is re-keyed before the phone's next frame; bytes 1 to 24 of that
				// frame's header are decrypted to read the body length as a long at offset 9.
				cipher.init(new byte[16]);
				byte[] header = new byte[25];
				in.readFully(header);
				int length = (int) Utils.readLong(cipher.decrypt(header, 1, 24), 9);
				// The body is skipped at its encrypted size, length/8*8+16: a 13-byte body takes
				// 24 bytes, as CryptoTest checks.
				in.readFully(new byte[length / 8 * 8 + 16]);
				// The reply carries the encrypted "hi" body with its length in header byte 9, and
				// the header's bytes other than 4 and 9 stay zero; the phone must end in state 2
				// with a message ending in ": N7".
				byte[] body = cipher.encrypt("hi".getBytes());
				byte[] reply = new byte[13];
				reply[4] = 1;
				reply[9] = (byte) body.length;
				out.write(3);
				out.write(cipher.encrypt(reply));
				out.write(body);
				// Blocks until the phone sends or closes, which keeps the socket open while the
				// phone reads the reply.
				in.read();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		newRecord("127.0.0.1:" + fake.getLocalPort(), "secret", true, null);
		Phone.command(Phone.label(main.keyConnect));
		awaitState(2);
		assertTrue(newest(), newest().endsWith(": N7"));
		fake.close();
	}
}
