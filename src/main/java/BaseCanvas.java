import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A Canvas that keeps the commands it adds. In full-screen mode (setting FSM) no soft keys are
 * shown, so the assigned menu key opens a key menu of those commands instead.
 */
public abstract class BaseCanvas extends Canvas {
	public boolean keyMenuEnabled;
	public boolean keyMenuActive;
	private Vector commands = new Vector();
	private int menuIndex;

	public BaseCanvas() {
		keyMenuEnabled = main.settings.getInt(main.keyFullScreenMode) != 0;
		setFullScreenMode(keyMenuEnabled);
	}

	public Command addCommand(Displayable parent, String label, int type, int priority) {
		Command command = Utils.createCommand(parent, label, type, priority);
		int i = 0;
		// Inserted after every command of equal or lower priority, so the menu runs by priority
		// and equal ones keep the order they were added.
		while (i < commands.size() && ((Command) commands.elementAt(i)).getPriority() <= priority) {
			i++;
		}
		commands.insertElementAt(command, i);
		return command;
	}

	public void discardCommand(Command command) {
		if (command != null) {
			removeCommand(command);
		}
		commands.removeElement(command);
	}

	/**
	 * Takes a key while the menu is open or the menu key is pressed; returns the command picked
	 * with the select key or fire, else null.
	 */
	public Command findCommand(int key) {
		int action = 0;
		// getGameAction throws for a code that is no key; action then stays 0 and matches no
		// direction.
		try {
			action = getGameAction(key);
		} catch (Exception e) {}
		if (key == main.autoMenu || commands.size() == 0) {
			// The menu key toggles the menu, but it never opens with no commands; any key then
			// just keeps it closed.
			keyMenuActive = !keyMenuActive && commands.size() > 0;
			menuIndex = 0;
			return null;
		}
		if (key == main.autoSelect || action == FIRE) {
			keyMenuActive = false;
			return (Command) commands.elementAt(menuIndex);
		}
		if (action == UP) {
			// Size is added first so the index cannot go negative: at 0 with 3 commands UP gives
			// 2, the last row.
			menuIndex = (menuIndex + commands.size() - 1) % commands.size();
		}
		if (action == DOWN) {
			menuIndex = (menuIndex + 1) % commands.size();
		}
		return null;
	}

	/** Draws the open key menu over the subclass's drawing, at the bottom of the screen. */
	protected void paint(Graphics g) {
		if (!keyMenuActive) {
			return;
		}
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int lineHeight = font.getHeight() + 2;
		// The box grows up from the bottom: with lineHeight 14 and 3 commands it starts 44 px
		// above it.
		int top = getHeight() - lineHeight * commands.size() - 2;
		g.setFont(font);
		g.setColor(0xffffff);
		g.fillRect(0, top, getWidth(), getHeight() - top);
		g.setColor(0x000000);
		g.drawRect(0, top, getWidth() - 1, getHeight() - top - 1);
		for (int i = 0; i < commands.size(); i++) {
			int y = top + 1 + i * lineHeight;
			if (i == menuIndex) {
				g.fillRect(1, y, getWidth() - 2, lineHeight);
				g.setColor(0xffffff);
			}
			g.drawString(((Command) commands.elementAt(i)).getLabel(), 3, y + 1, Graphics.LEFT | Graphics.TOP);
			g.setColor(0x000000);
		}
	}
}
