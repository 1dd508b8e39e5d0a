import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionTest {
	@BeforeClass
	public static void start() throws Exception {
		PcSession.startPhone();
	}

	@Test
	public void connectShowsReadyWithTheServerVersionAndTheSessionCommands() throws Exception {
		PcSession.connect();
		assertTrue(Phone.row(0), Phone.row(0).startsWith(main.labels.get(main.keyReady)));
		assertTrue(Phone.hasCommand(main.labels.get(main.keyDesktop)));
	}
}
