import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Waits for a key, stores its code under the setting (ASelect or AMenu) and returns to the key
 * assignment list.
 */
public class KeyAssignScreen extends Canvas {
	private String settingKey;

	public KeyAssignScreen(String settingKey) {
		this.settingKey = settingKey;
		main.setCurrent(this, null);
	}

	protected void keyPressed(int keyCode) {
		// The raw code of the first key pressed is stored; no key is refused, not even one already
		// assigned.
		main.settings.putInt(settingKey, keyCode);
		main.getInstance().setupItem = 3;
		main.getInstance().showScreen(main.screenSetup);
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		g.drawString(main.labels.get("A1") + " " + main.labels.get(settingKey) + ": ?", getWidth() / 2, getHeight() / 2,
				Graphics.HCENTER | Graphics.BASELINE);
	}
}
