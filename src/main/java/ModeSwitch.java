/*
 * Shows four centred label lines on a framed canvas. On a nonzero key, it stores the canvas size
 * that paint last measured under the full-screen-mode setting keys, recreates RemoteCanvas if one
 * exists and returns to the setup screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ModeSwitch extends BaseCanvas {

	public ModeSwitch() {
		main.setCurrent(this, null);
	}

	protected void keyPressed(int keyCode) {
		if (keyCode != 0) {
			main.getInstance().settings.putInt("x"+main.keyFullScreenMode, width);
			main.getInstance().settings.putInt("y"+main.keyFullScreenMode, height);
			if (main.canvas != null)
				main.canvas =
					new RemoteCanvas(main.getInstance());
			main.getInstance().setupItem = -1;
			main.getInstance().showScreen(main.screenSetup);
		}
	}

	/**
	 * Set only by paint, so a key pressed before the first paint stores zeros.
	 */
	int width, height;
	protected void paint(Graphics g) {
		try {
		width = getWidth();
		height = getHeight();
		g.setColor(0xffffe9);
		g.fillRect(0,0,width,height);
		g.setColor(0x000000);
		g.drawRect(0,0,width-1,height-1);
		g.drawRect(2,2,width-5,height-5);
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(f);
		int fh = f.getHeight();
		int top = (height - (4*fh)) / 2;
		for (int i = 0; i < 4; i++)
			g.drawString(main.getInstance().labels.get("FST"+i), width/2, top+(fh*i), Graphics.HCENTER|Graphics.TOP);
		} catch (Exception e) { }
	}
}
