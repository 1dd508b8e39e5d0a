/*
 * Checks RemoteCanvas, the remote desktop, in two parts. Tests a to f run in name order on the one
 * canvas of a connected session and build on each other. Each starts from the pointer position,
 * zoom and scroll the previous test left, and PC-side requests are matched through the shared
 * index seen. Tests x and y stop the connection and feed hand-built packets to new canvases
 * through feed, then read the queued requests back with sent, so each request's numbers can be
 * checked without a network. Pointer positions are in canvas pixels, while requests carry desktop
 * pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The remote desktop (RemoteCanvas) opened from the session's Desktop command, against the
 * stand-in PC (an 800 x 600 desktop) on MicroEmulator's 176 x 176 canvas; then, with the
 * connection stopped, its coordinate rules on packets fed directly.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteDesktopTest {
	/**
	 * Index in PcSession.server.requests just past the last matched request; awaitRequest moves it
	 * past each match, so no request is matched twice, across tests too.
	 */
	static int seen;

	@BeforeClass
	public static void connect() throws Exception {
		PcSession.startPhone();
		PcSession.connect();
	}


	static RemoteCanvas canvas() {
		return main.canvas;
	}

	/** Waits for a request to the stand-in starting with text, after those seen; its text. */
	static String awaitRequest(String text) throws Exception {
		// found is a one-element array because a lambda can't assign a captured local. Each stored
		// request starts with two characters, its type and a space as counted in refreshes, and
		// substring(2) drops them.
		String[] found = {null};
		Phone.waitFor("a request " + text, () -> {
			java.util.List<String> r = PcSession.server.requests;
			// Reads under the list's own lock, as refreshes does, since requests keep arriving
			// while the test waits.
			synchronized (r) {
				for (int i = seen; i < r.size(); i++) {
					if (r.get(i).substring(2).startsWith(text)) {
						found[0] = r.get(i).substring(2);
						seen = i + 1;
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	/** Refresh requests (type 1) the stand-in got so far. */
	static int refreshes() {
		int n = 0;
		synchronized (PcSession.server.requests) {
			for (String r : PcSession.server.requests) {
				n += r.startsWith("1 ") ? 1 : 0;
			}
		}
		return n;
	}

	static void awaitFrame() throws Exception {
		// A frame is complete when no reply is awaited and no pointer moves are pending;
		// Phone.settle runs after that.
		Phone.waitFor("the frame", () -> !canvas().awaitingReply && canvas().pendingMoves == 0);
		Phone.settle();
	}

	static void keys(int gameAction, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			Phone.key(canvas().getKeyCode(gameAction));
		}
	}

	static int rgb(Image image, int x, int y) {
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		// Masks off the alpha byte so that colours compare as 0xRRGGBB.
		return p[0] & 0xffffff;
	}

	/** What the canvas paints now. */
	static Image painted(RemoteCanvas c) {
		// Code 1 of dispatch paints into the given Graphics, here an off-screen image of the
		// canvas's screen size.
		Image shot = Image.createImage(c.screenWidth, c.screenHeight);
		c.dispatch(1, null, null, shot.getGraphics(), 0);
		return shot;
	}

	/** A yellow or orange pixel (the stand-in's click marks) within 4 pixels of x, y of the frame. */
	static boolean markNear(int x, int y) {
		// Scans the 9 x 9 square around x, y in the frame buffer, accepting red above 150, green
		// above 120 and blue below 100.
		for (int i = x - 4; i <= x + 4; i++) {
			for (int j = y - 4; j <= y + 4; j++) {
				int p = rgb(canvas().frameBuffer, i, j);
				if ((p >> 16) > 150 && (p >> 8 & 255) > 120 && (p & 255) < 100) {
					return true;
				}
			}
		}
		return false;
	}

	/** White pixels of the frame in the stand-in's "Keys:" line (desktop y 123-145). */
	static int keysLine() {
		int n = 0;
		// Frame rows 34 to 45 cover desktop y 123 to 145 with a margin, since the 600-pixel height
		// maps to 176 rows: 123 × 176 / 600 ≈ 36 and 145 × 176 / 600 ≈ 42.5. Only pixels with all
		// channels above 200 count.
		for (int y = 34; y < 46; y++) {
			for (int x = 0; x < 176; x++) {
				int p = rgb(canvas().frameBuffer, x, y);
				n += (p >> 16) > 200 && (p >> 8 & 255) > 200 && (p & 255) > 200 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void a_desktopAsksForTheWholeScreenAndBuildsTheCommandsOnTheFirstFrame() throws Exception {
		Phone.command(Phone.label(main.keyDesktop));
		assertSame(canvas(), Phone.current());
		// Right after the command, the canvas is either waiting for its first reply or already has
		// a screen.
		assertTrue(canvas().awaitingReply || canvas().screenReady);
		// The first request has four zeros where the later zoom requests carry a desktop
		// rectangle, and asks for the 176 x 176 image.
		assertEquals("S 0 0 0 0 176 176 8", awaitRequest("S "));
		awaitFrame();
		RemoteCanvas c = canvas();
		// The 800-pixel desktop fills the 176-pixel image, and the pointer starts at the centre, x
		// 88.
		assertEquals(800, c.desktopWidth);
		assertEquals(176, c.imageWidth);
		assertEquals(1, c.pointerState);
		assertEquals(88, c.viewX);
		assertEquals("the stand-in's blue desktop", 0x2b5f8a, rgb(c.frameBuffer, 150, 150));
		assertTrue(Phone.hasCommand(Phone.label(main.keyMouse)) && Phone.hasCommand(Phone.label(main.keyMagnifier))
				&& Phone.hasCommand(Phone.label(main.keyKeyboard)) && Phone.hasCommand(Phone.label(main.keySendKey)));
		assertFalse("no Refresh at a 2 s interval", Phone.hasCommand(Phone.label(main.keyRefresh)));
		assertEquals("no error reported", "", main.settings.get("E"));
	}

	@Test
	public void b_arrowsAccelerateThePointerAndItsClicksComeBackInTheNextFrame() throws Exception {
		// Quick presses accelerate: the steps 1 + 4 + 10 + 22 + 22 = 59 take x from 88 to 147.
		keys(Canvas.RIGHT, 5);
		assertEquals("steps 1, 4, 10, 22, 22", 88 + 59, canvas().viewX);
		// A 600 ms pause lets the acceleration lapse, so the next press steps a single pixel.
		Thread.sleep(600);
		keys(Canvas.LEFT, 1);
		assertEquals("a slow press steps 1", 146, canvas().viewX);
		assertFalse(markNear(146, 88));
		Phone.key(Canvas.KEY_NUM1);
		// Key 1 sends a click at the pointer in desktop pixels: x 146 × 800 / 176 = 663.6 gives
		// 663, and y 88 × 600 / 176 = 300.
		assertEquals("M C 663 300", awaitRequest("M "));
		Phone.key(Canvas.KEY_NUM2);
		// Key 2 sends the D kind at the same point, and the Mouse menu's items 2 and 3 send the R
		// and B kinds.
		assertEquals("M D 663 300", awaitRequest("M "));
		Phone.command(Phone.label(main.keyMouse));
		Phone.select(2);
		assertEquals("M R 663 300", awaitRequest("M "));
		Phone.command(Phone.label(main.keyMouse));
		Phone.select(3);
		// In the B request, x 663 = 0x0297 appears as 9702 and y 300 = 0x012c as 2c01, low byte
		// first.
		assertEquals("click and hold: x, y as LE hex", "M B 000097022c010100", awaitRequest("M "));
		assertSame(canvas(), Phone.current());
		// The PC's click marks show up in a later frame at the pointer's canvas position.
		Phone.waitFor("the clicks drawn on the desktop", () -> markNear(146, 88));
	}

	@Test
	public void c_magnifierFrameZoomsInScrollsAndGoesBackToTheFullDesktop() throws Exception {
		RemoteCanvas c = canvas();
		Phone.command(Phone.label(main.keyMagnifier));
		// The Magnifier menu has three entries. Entry 0 is the 1 x 3 frame: 528 desktop pixels
		// wide, which is 528 × 176 / 800 = 116 image pixels.
		assertEquals(3, ((List) Phone.current()).size());
		Phone.select(0);
		assertEquals("1 x 3", 116, c.zoomedWidth);
		// Key 5 changes to the 1 x 2 frame, 352 × 176 / 800 = 77 wide and 352 × 176 / 600 = 103
		// high, with its left edge at (176 − 77) / 2 = 49.
		Phone.key(Canvas.KEY_NUM5);
		assertEquals("1 x 2: a frame of 352 x 352 desktop pixels", 0, c.pointerState);
		assertEquals(77, c.zoomedWidth);
		assertEquals(103, c.zoomedHeight);
		assertEquals(49, c.viewX);
		Image shot = painted(c);
		// The painted frame outline is black at its left edge and white one pixel inside.
		assertEquals(0, rgb(shot, c.viewX, c.viewY + 10));
		assertEquals(0xffffff, rgb(shot, c.viewX + 1, c.viewY + 10));
		// Six presses each way push the frame at the far corner, where it stops at 176 − 77 and
		// 176 − 103.
		keys(Canvas.RIGHT, 6);
		keys(Canvas.DOWN, 6);
		assertEquals("the frame stays on the image", 176 - 77, c.viewX);
		assertEquals(176 - 103, c.viewY);
		Phone.command(Phone.label(main.keyZoomIn));
		// x is 99 × 800 / 176 = 450, and y is 73 × 600 / 176 = 248.9, which comes out as 248, the
		// same as 600 − 352.
		assertEquals("x 450 clamped to 800 - 352 and rounded to even", "S 448 248 352 352 176 176 8", awaitRequest("S "));
		awaitFrame();
		assertEquals(448, c.scrollX0);
		assertEquals(352, c.desktopWidth);
		assertTrue(Phone.hasCommand(Phone.label(main.keyFullDesk)) && Phone.hasCommand(Phone.label(main.keyScroll)));
		// In the zoomed view each canvas pixel is two desktop pixels, so the pointer at 88, 88
		// clicks at 448 + 176 = 624 and 248 + 176 = 424.
		Phone.key(Canvas.KEY_NUM1);
		assertEquals("M C 624 424", awaitRequest("M "));
		Phone.waitFor("the click drawn in the zoomed frame", () -> markNear(88, 88));

		// In pointer state 2, arrows ask the PC to shift the view instead of moving the pointer.
		Phone.command(Phone.label(main.keyScroll));
		assertEquals(2, c.pointerState);
		keys(Canvas.LEFT, 1);
		// 30% of 352 is 105.6, and the request carries 104; the view's left edge goes from 448 to
		// 344.
		assertEquals("30% of 352, rounded by the zoom", "S -104 0 0 0 0 0 0", awaitRequest("S "));
		awaitFrame();
		assertEquals(344, c.scrollX0);

		// Key 1 in this state puts the pointer back at x 88.
		Phone.key(Canvas.KEY_NUM1);
		assertEquals(88, c.viewX);
		// Right presses, up to 40 of them, move the pointer until the view scrolls; 800 − 344 −
		// 352 leaves 104 desktop pixels to the right edge.
		for (int i = 0; i < 40 && c.scrollX0 == 344; i++) {
			keys(Canvas.RIGHT, 1);
		}
		assertEquals("edge scrolling: the 104 pixels left to the right edge", "S 100 0 0 0 0 0 0", awaitRequest("S "));
		assertEquals("the pointer moved back by 104 / 2", 176 - 52, c.viewX);
		awaitFrame();
		// The view's new left edge is 344 + 100 = 444.
		assertEquals(444, c.scrollX0);

		// Full desktop sends the same request as the first frame and removes the commands that
		// only a zoomed view offers.
		Phone.command(Phone.label(main.keyFullDesk));
		assertEquals("S 0 0 0 0 176 176 8", awaitRequest("S "));
		awaitFrame();
		assertEquals(800, c.desktopWidth);
		assertFalse(Phone.hasCommand(Phone.label(main.keyFullDesk)) || Phone.hasCommand(Phone.label(main.keyScroll)));
	}

	@Test
	public void d_textBoxInsertsKeysAndRepeatsAndTheKeyListSendsAtOnce() throws Exception {
		// White pixels on the Keys: line before any key is sent, to compare with afterwards.
		int before = keysLine();
		Phone.command(Phone.label(main.keyKeyboard));
		Phone.typeBox("ab");
		// Insert key entries are picked by list position: item 1, then item 18 followed by item 4.
		// Repetition with OK adds the count, and all of them go in at the caret after "ab".
		Phone.command(Phone.label(main.keyInsertKey));
		Phone.select(1);
		Phone.command(Phone.label(main.keyInsertKey));
		Phone.select(18);
		Phone.select(4);
		Phone.command(Phone.label(main.keyRepetition));
		Phone.command(Phone.label(main.keyOk));
		Phone.command(Phone.label(main.keySend));
		assertEquals("Ctrl, F5 and the count 5 at the caret", "K ab#Ctrl#F05#05", awaitRequest("K "));
		assertSame(canvas(), Phone.current());
		// Key 0 opens the key list straight from the canvas, and picking a row sends it at once,
		// without the text box.
		Phone.key(Canvas.KEY_NUM0);
		assertEquals("no modifiers in the key list", "Escape", Phone.row(0));
		Phone.select(0);
		assertEquals("K #Esc", awaitRequest("K "));
		// Send key reaches F12 through item 15 and then item 11.
		Phone.command(Phone.label(main.keySendKey));
		Phone.select(15);
		Phone.select(11);
		assertEquals("K #F12", awaitRequest("K "));
		// More than 20 new white pixels on the PC's Keys: line show that the keys arrived.
		Phone.waitFor("the keys drawn on the desktop", () -> keysLine() > before + 20);
	}

	@Test
	public void e_pollingFollowsTheIntervalWhileShownAndRefreshAsksAtZero() throws Exception {
		// Both the stored interval and the connection's poll timeout go to 300 ms, so at least two
		// refreshes fit into 1.5 s.
		main.settings.putInt(main.keyIntervalRefresh, 300);
		main.connection.pollTimeout = 300;
		int shown = refreshes();
		Thread.sleep(1500);
		assertTrue("a refresh every 300 ms or so", refreshes() >= shown + 2);
		// Leaving the canvas turns fast polling off; the 500 ms wait lets a refresh already sent
		// be counted before the baseline is taken.
		Phone.command(Phone.label(main.keyBack));
		assertFalse(main.connection.fastPoll);
		Thread.sleep(500);
		int back = refreshes();
		Thread.sleep(1000);
		assertEquals("no polling on the session screen", back, refreshes());

		// Interval 0 with a very long poll timeout leaves the Refresh command as the only source
		// of a new refresh.
		main.settings.putInt(main.keyIntervalRefresh, 0);
		main.connection.pollTimeout = 1000000000L;
		Phone.command(Phone.label(main.keyDesktop));
		Phone.command(Phone.label(main.keyRefresh));
		Phone.waitFor("a refresh asked", () -> refreshes() > back);
	}

	@Test
	public void f_helpComesBackToTheDesktopAndAMessageShowsTheIcon() throws Exception {
		Phone.command(Phone.label(main.keyHelp));
		assertTrue(Phone.current() instanceof AlertDialog);
		Phone.command(Phone.label(main.keyBack));
		assertSame(canvas(), Phone.current());

		// The message icon's column is 6 pixels left of the middle; at y 5 it shows the title-bar
		// grey until a message comes.
		int icon = canvas().screenWidth / 2 - 6;
		assertEquals("the title bar", 0xd8d8d8, rgb(painted(canvas()), icon, 5));
		// A message queued from the PC side sets showIcon without leaving the canvas, and the icon
		// paints white there.
		main.connection.enqueue("E echo from the PC");
		Phone.waitFor("the message", () -> canvas().showIcon);
		assertEquals(0xffffff, rgb(painted(canvas()), icon, 5));
		assertSame(canvas(), Phone.current());
		// Back goes to the session screen, titled user@host, and reopening the desktop clears the
		// icon.
		Phone.command(Phone.label(main.keyBack));
		assertEquals(main.getInstance().username + "@" + main.getInstance().host, Phone.title());
		Phone.command(Phone.label(main.keyDesktop));
		assertFalse(canvas().showIcon);
		Phone.command(Phone.label(main.keyBack));
	}

	// ---- the coordinate rules, on a new canvas fed packets while the connection is stopped

	static byte[] png(int w, int h, int rgb) throws Exception {
		// Builds a solid-colour PNG of w x h, the image part of a packet.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new java.awt.Color(rgb));
		g.fillRect(0, 0, w, h);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Packet 1 (eight shorts, depth 24, rectangle) or 2 (rectangle), as the connection hands it on. */
	static void feed(RemoteCanvas c, int kind, byte[] image, int... shorts) {
		// Each short goes low byte first, since ByteArrayOutputStream.write keeps only the low 8
		// bits of its int. For kind 1, the depth byte 24 follows the eighth short, before the four
		// rectangle shorts, and the image bytes come last. Dispatch code 0 then handles
		// main.connection.payload as a received packet.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(kind);
		for (int i = 0; i < shorts.length; i++) {
			b.write(shorts[i]);
			b.write(shorts[i] >> 8);
			if (kind == 1 && i == 7) {
				b.write(24);
			}
		}
		b.write(image, 0, image.length);
		main.connection.payload = b.toByteArray();
		c.dispatch(0, null, null, null, 0);
	}

	/** The requests queued since the last call, the newest one. */
	static String sent() {
		String last = null;
		// Each queue(null, false, null) call hands back one queued request until none is left, so
		// a call also empties the queue for the next check.
		for (Resource r; (r = main.connection.queue(null, false, null)) != null;) {
			last = r.name;
		}
		return last;
	}

	static void arrow(RemoteCanvas c, int gameAction) {
		c.keyPressed(c.getKeyCode(gameAction));
	}

	/** A new canvas showing the whole desktop, the 3x frame moved to the far corner. */
	static RemoteCanvas framedAtZoom3() throws Exception {
		// Stops the connection once for tests x and y and waits 1.5 s; sent then empties whatever
		// was queued before.
		if (!main.connection.stopped) {
			main.connection.stopped = true;
			Thread.sleep(1500);
		}
		sent();
		RemoteCanvas c = new RemoteCanvas(main.getInstance());
		// The first packet describes the full 800 x 600 desktop in a blue 176 x 176 image, with
		// the rectangle 0, 0, 176, 176.
		feed(c, 1, png(176, 176, 0x0000ff), 0, 0, 800, 600, 800, 600, 176, 176, 0, 0, 176, 176);
		// Key 6 picks the 1 x 3 frame, and six presses right and down push it to the bottom-right
		// corner.
		c.keyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < 6; i++) {
			arrow(c, Canvas.RIGHT);
			arrow(c, Canvas.DOWN);
		}
		return c;
	}

	@Test
	public void x_fullRequestShowsTheWaitTextAndZoomRequestsAreClampedAndRounded() throws Exception {
		RemoteCanvas c = framedAtZoom3();
		assertEquals(0x0000ff, rgb(c.frameBuffer, 100, 100));
		// The 1 x 3 frame is 116 wide and 528 × 176 / 600 = 154 high, so the corner puts it at 60,
		// 22, which the request turns into x 60 × 800 / 176 = 272.7 and y 22 × 600 / 176 = 75.
		assertEquals(176 - 116, c.viewX);
		assertEquals(176 - 154, c.viewY);
		c.keyPressed(Canvas.KEY_NUM8);
		assertEquals("x 272 and y 75 clamped to 600 - 528, both rounded to 3", "S 270 72 528 528 176 176 8", sent());

		// The proportional setting is on only for key 9 and set back to 0 at once, so later
		// requests don't carry it.
		main.settings.putInt(main.keyPropDesk, 1);
		c.handleKey(Canvas.KEY_NUM9);
		main.settings.putInt(main.keyPropDesk, 0);
		assertEquals("proportions kept: the screen size negated", "S 0 0 0 0 -176 -176 8", sent());
		assertTrue(c.awaitingReply);
		// The wait box's top lies 2 pixels above a centred font-height line. It is white just
		// inside its top at x 88 and black just above, and the blue frame is black elsewhere.
		int top = (176 - Font.getDefaultFont().getHeight()) / 2 - 2;
		assertEquals("the wait box", 0xffffff, rgb(c.frameBuffer, 88, top + 1));
		assertEquals(0, rgb(c.frameBuffer, 88, top - 1));
		assertEquals(0, rgb(c.frameBuffer, 100, 160));
	}

	@Test
	public void y_scrollsShiftTheFrameAtMostThreeInFlightAndAnswersLandAtTheirPlace() throws Exception {
		RemoteCanvas c = framedAtZoom3();
		c.keyPressed(Canvas.KEY_NUM8);
		// The zoom answer is a green image whose rectangle starts at 270, 72, the requested frame.
		feed(c, 1, png(176, 176, 0x00ff00), 270, 72, 528, 528, 800, 600, 176, 176, 270, 72, 176, 176);
		assertEquals("desktop 270, 72 is the frame's 0, 0", 0x00ff00, rgb(c.frameBuffer, 0, 0));
		c.keyPressed(Canvas.KEY_STAR);
		// Drains what key * queued, so the next sent sees only the scroll.
		sent();

		arrow(c, Canvas.LEFT);
		// 30% of 528 is 158.4, and the request carries 156, a multiple of the zoom 3; the view's
		// left edge goes from 270 to 114.
		assertEquals("30% of 528 is 158, rounded by the zoom", "S -156 0 0 0 0 0 0", sent());
		assertEquals(114, c.scrollX0);
		// The shown frame moves right at once by 156 / 3 = 52 canvas pixels, leaving x 0 to 51
		// black until an answer fills them.
		assertEquals("the uncovered band is black", 0, rgb(c.frameBuffer, 51, 100));
		assertEquals("the old frame moved by 156 / 3", 0x00ff00, rgb(c.frameBuffer, 52, 100));
		arrow(c, Canvas.LEFT);
		// Only 114 pixels remain to the left edge, so the second scroll asks for just those, and a
		// third left press asks for nothing.
		assertEquals("stopped at the left edge", "S -114 0 0 0 0 0 0", sent());
		arrow(c, Canvas.LEFT);
		assertEquals(null, sent());
		arrow(c, Canvas.UP);
		assertEquals("S 0 -72 0 0 0 0 0", sent());
		arrow(c, Canvas.RIGHT);
		// With three scroll requests unanswered, no fourth is queued.
		assertEquals("three scrolls in flight", null, sent());
		assertEquals(0, c.scrollX0);

		// The answer for the first scroll covers desktop 114, 72; with the view now at 0, it lands
		// at 114 / 3 = 38 and 72 / 3 = 24, next to the still-black 37.
		feed(c, 2, png(20, 20, 0xff0000), 114, 72, 20, 20);
		assertEquals("the first answer at (114 - 0) / 3, 72 / 3", 0xff0000, rgb(c.frameBuffer, 38, 24));
		assertEquals(0, rgb(c.frameBuffer, 37, 24));
		// Once one answer is in, a new scroll goes out.
		arrow(c, Canvas.RIGHT);
		assertEquals("S 150 0 0 0 0 0 0", sent());
		assertEquals(150, c.scrollX0);
		feed(c, 2, png(20, 20, 0xff0000), 0, 0, 20, 20);
		arrow(c, Canvas.RIGHT);
		assertEquals("the 800 - 150 - 528 left, rounded", "S 114 0 0 0 0 0 0", sent());

		RemoteCanvas wide = new RemoteCanvas(main.getInstance());
		// This frame is 528 wide and the full 600 high, starting at 200, 0, so the view is
		// scrolled horizontally only.
		feed(wide, 1, png(176, 176, 0x00ff00), 200, 0, 528, 600, 800, 600, 176, 176, 200, 0, 176, 176);
		assertEquals("scrolled one way only: desktop 200, 0 is the frame's 0, 0", 0x00ff00, rgb(wide.frameBuffer, 0, 0));
		// sent() in the loop condition also consumes the edge-scroll request; 800 − 200 − 528
		// leaves 72 pixels to the right edge.
		for (int i = 0; i < 40 && sent() == null; i++) {
			arrow(wide, Canvas.RIGHT);
		}
		assertEquals("edge scrolling: the 72 pixels left, less one zoom unit", 200 + 70, wide.scrollX0);
	}
}
