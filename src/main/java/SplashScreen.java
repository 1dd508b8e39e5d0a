import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shown at once, before the labels are loaded. Once ready and duration ms have passed, or on a
 * key, the start-up splash goes on with proceedStartup(0); a later one (About) returns to the
 * address book.
 */
public class SplashScreen extends Canvas implements Runnable {
	private static boolean shownAtStart = false;
	public volatile boolean ready = false;
	public long duration = 2000L;
	private boolean atStart, done;
	private long shownAt = System.currentTimeMillis();
	private Image icon = Utils.loadImage("/icons/icon.png");

	public SplashScreen() {
		// Only the first splash of the run goes on with start-up.
		atStart = !shownAtStart;
		shownAtStart = true;
		// the first canvas: gives screenHeight, which setup's screen offset is checked against
		main.updateScreenSize(this);
		main.setCurrent(this, null);
		new Thread(this).start();
	}

	public void run() {
		try {
			// Polls every 100 ms, so closing can lag the condition by up to that.
			while (!done && !(ready && System.currentTimeMillis() - shownAt >= duration)) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {}
		close();
	}

	protected void keyPressed(int keyCode) {
		if (ready) {
			close();
		}
	}

	private void close() {
		// close may come from the key thread and from run; the flag under the lock lets only the
		// first go on, and it also ends the loop in run.
		synchronized (this) {
			if (done) {
				return;
			}
			done = true;
		}
		if (main.getInstance() == null) {
			return;
		}
		if (atStart) {
			main.getInstance().proceedStartup(0);
		} else {
			main.getInstance().showScreen(main.screenAddressBook);
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (icon != null) {
			g.drawImage(icon, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.setColor(0x000000);
		g.drawString("Remote " + main.appVersion, getWidth() / 2, getHeight() / 2 + 4, Graphics.HCENTER | Graphics.TOP);
	}
}
