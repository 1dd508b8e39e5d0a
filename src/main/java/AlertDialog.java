/*
 * Shows text a screen at a time on a double-buffered canvas, with keys and menu commands for
 * paging, horizontal scrolling and switching soft wrapping on or off. The constructor splits the
 * text at newlines into decimal-string offsets. KEY_NUM3 computes wrapped row offsets once and
 * then swaps the two offset vectors, so drawing always reads lineOffsets. Commands, paints and key
 * presses from the platform pass through the synchronized dispatch, which runs them one at a time.
 * In mode 2, moveCursor keeps a block of rows selected that KEY_NUM7 hands to the file manager,
 * and moving past either end of the text asks it for the previous or next page.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable text viewer. lineOffsets holds decimal-string character offsets: entry i is where row
 * i starts, and row i ends where entry i+1 begins. In mode 2 its commands and keys page through
 * the file manager's PC.
 */
public class AlertDialog extends BaseCanvas implements CommandListener {
	private int viewWidth; // Width available for drawing
	private int viewHeight; // Height available for drawing
	private int visibleLines; // Number of lines that can be displayed
	private int lastLine; // Index of the last entry in lineOffsets (the end of the text)
	private int mode; // 0 - plain display with a title bar; 2 - linked to the file manager's PC pages
	private int fontSize=Font.SIZE_SMALL;
	private Font font;
	private int lineHeight; // Height of each line of text
	/**
	 * Off-screen image the page is drawn into and then copied to the screen; it covers the full
	 * screen height, while rows use the possibly smaller main.viewHeight.
	 */
	Image backBuffer;
	private int[] pageLineCounts; // Number of wrapped rows belonging to each unwrapped line
	/**
	 * Both hold decimal-string offsets into text; lineOffsets is always the layout on screen, and
	 * each wrap toggle swaps the two references, so wrappedOffsets holds the other layout.
	 */
	private Vector lineOffsets, wrappedOffsets;
	private int topLine=0; // 0-relative offset in lineOffsets of top line, used to index lineOffsets
	/**
	 * Key presses less than 500 ms apart raise repeatCount, which multiplies scrolling so that
	 * rapid or held keys move faster.
	 */
	private int repeatCount;
	private long lastKeyTime=0;
	/**
	 * Target for Back; null means the viewer was opened without a parent, which is also the only
	 * case where Help is offered.
	 */
	private Canvas canvas;
	private boolean wrapped=false;
	private String text;
	private int textLength;
	private Command wrapCommand, modeCommand, selectCommand;

	private int scrollX=0; // Amount the unwrapped view is scrolled horizontally
	private boolean paging; // Whether line selection mode is on
	private int selectedOffset; // if paging, offset of selected group relative to topLine
	private int selectedLines; // if paging, length of selected group
	private int subPage; // if paging and wrapped, index of the selected unwrapped line
	private main app;

	public AlertDialog(String text, Canvas parent, int myMode) {
		try {
			main.updateScreenSize(this);
			viewWidth=main.screenWidth;
			viewHeight=main.screenHeight;
			backBuffer=Image.createImage(viewWidth, viewHeight);
			viewHeight=main.viewHeight;
			this.mode=myMode;

			canvas=parent;

			this.textLength=text.length();
			app = main.getInstance();
			if (main.settings.getInt(main.keyMessageMode) == 1) fontSize=Font.SIZE_MEDIUM;
			font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
			lineHeight=font.getHeight();
			// Counts only rows that fit completely; drawPage draws one more, cut off at the
			// bottom.
			visibleLines=viewHeight/lineHeight;

			lineOffsets=new Vector();
			lineOffsets.addElement("0");
			int sNewline=0, sNewline1;
			while ((sNewline1=text.indexOf("\n", sNewline))!=-1) {
				sNewline=sNewline1+1;
				// For "ab\ncd" the loop adds "3", and the check below adds "5", giving rows [0,3)
				// and [3,5) with lastLine 2.
				lineOffsets.addElement(Utils.intToString(sNewline));
			}
			// A text ending in a newline already has textLength as its last entry. This adds the
			// end only when text follows the last newline (or the start, in a text without one).
			if (textLength-sNewline>0)
				lineOffsets.addElement(Utils.intToString(textLength));

			lastLine=lineOffsets.size()-1;

			// The replacement keeps the length, so the offsets stay valid; each row's newline
			// shows as a trailing space.
			this.text=text.replace('\n', ' '); // The rest of this code works best without newlines

			// Restore the saved preference for the wrapped view
			if (app.settings.getInt("gt") == 1)
				handleKey(KEY_NUM3); // /t
			else
				wrapCommand=addCommand(this, main.keyWrap, Command.ITEM, 2); // /t

			addCommand(this, main.keyBack, Command.BACK, 12);
			// In mode 0 the Help command is added only until help has been shown once, since
			// KEY_POUND stores that flag.
			if (canvas == null) {
				if (mode == 2 || app.settings.getInt(main.keyHelp) == 0)
					addCommand(this, main.keyHelp, Command.HELP, 11);
			}
			if (mode == 2) {
				// When the file manager's pendingKey is 'p' or 'b', the viewer opens on the last
				// full screen of text; the key is cleared so this happens only once.
				if (app.fileManager.pendingKey == 'p' || app.fileManager.pendingKey == 'b') {
					if (lastLine - visibleLines > 0)
						topLine = lastLine - visibleLines;
					app.fileManager.pendingKey = '\0';
				}
				// Top and Prev appear only while unreadCount is nonzero, Next and Bottom only
				// while unread plus read differs from totalCount; handleCommand and handleKey
				// check these again before sending anything.
				if (app.fileManager.unreadCount != 0) {
					addCommand(this, main.keyTop, Command.ITEM, 4);
					addCommand(this, main.keyPrev, Command.ITEM, 5);
				}
				if (app.fileManager.unreadCount + app.fileManager.readCount != app.fileManager.totalCount) {
					addCommand(this, main.keyNext, Command.ITEM, 6);
					addCommand(this, main.keyBottom, Command.ITEM, 7);
				}
			}
			Utils.setListener(this, this);
			main.setCurrent(this, null);
			if (mode == 2) {
				if (app.settings.getInt(main.keyLineMode) == 0) {
					modeCommand=addCommand(this, main.keyLineMode, Command.ITEM, 9); // /e
					paging=false;
				} else {
					modeCommand=addCommand(this, main.keyViewMode, Command.ITEM, 9); // /e
					paging=true;
					selectCommand=addCommand(this, main.keyEditLine, Command.ITEM, 1); // /s
				}
				// Restores any selection the file manager kept and places the cursor.
				moveCursor(0);
			}
			repaint();
		} catch (Exception e) {
			Utils.reportError("g", this, e);
		}
	}

	public void commandAction(Command c, Displayable s) {
		dispatch(0, c, s, null, 0);
	}

	/**
	 * Command priorities act as identifiers: most are turned into the key press with the same
	 * effect, while Top and Bottom go straight to the file manager. Priority 8 maps to KEY_STAR,
	 * which does nothing.
	 */
	public void handleCommand(Command c, Displayable s) {
		int type = -1;
		try {
		type = c.getPriority();
		if (type == 1) // /s
			keyPressed(KEY_NUM7);

		if (type == 2) // /t
			keyPressed(KEY_NUM3);

		if (type == 4 && mode == 2 // Top
			&& app.fileManager.unreadCount != 0)
			app.fileManager.sendCommand(3, "t");

		if (type == 5)
			keyPressed(KEY_NUM6);

		if (type == 6)
			keyPressed(KEY_NUM9);

		if (type == 7 && mode == 2 // Bottom
			&& app.fileManager.unreadCount + app.fileManager.readCount
			!= app.fileManager.totalCount)
			app.fileManager.sendCommand(3, "b");

		if (type == 8)
			keyPressed(KEY_STAR);

		if (type == 9) // /e
			keyPressed(KEY_NUM4);

		if (type == 11) // Help
			keyPressed(KEY_POUND);

		if (type == 12) // Back
			keyPressed(KEY_NUM1);
		} catch (Exception e) { Utils.reportError("gc" + type, this, e); }
	}

	/**
	 * The single entry point for commands (0), painting (1) and keys (2); being synchronized, it
	 * keeps these callbacks from interleaving while offsets and cursor state change.
	 */
	public synchronized void dispatch(int reason, Command c, Displayable s,
		Graphics g, int keyCode) {
		if (reason == 0) // commandAction()
			handleCommand(c, s);
		if (reason == 1) // paint()
			drawPage(g);
		if (reason == 2) // keyPressed()
			handleKey(keyCode);
	}

	/**
	 * offsetFromTop is an absolute row index; the row is the text between its entry and the next
	 * one, and null past the last row ends the drawing loop.
	 */
	public String lineText(int offsetFromTop) {
		String lineText=null;
		if (offsetFromTop+1<lineOffsets.size())
			lineText=text.substring(Utils.parseInt((String)lineOffsets.elementAt(offsetFromTop)),
				Utils.parseInt((String)lineOffsets.elementAt(offsetFromTop+1)));
		return lineText;
	}

	protected void keyPressed(int keyCode) {
		// While the key menu is active, or autoMenu opens it, a key picks a command instead of
		// acting as a key.
		if (keyMenuEnabled && (keyMenuActive || keyCode == main.autoMenu)) {
			Command c=findCommand(keyCode);
			if (c!=null)
				commandAction(c, this);
			repaint();
		} else
			dispatch(2, null, null, null, keyCode);
	}

	protected void handleKey(int keyCode) {
		try {
		// The assigned select key acts like KEY_NUM7, which picks the selected line.
		if (main.autoSelect != 0 && main.autoSelect == keyCode) {
			handleKey(KEY_NUM7);
			return;
		}
		long now=System.currentTimeMillis();
		// Example: three presses 300 ms apart give repeatCount 1, 2 and 3, so the third quick
		// page-down jumps three screens.
		if (lastKeyTime+500>now) {
			repeatCount++;
		} else {
			repeatCount=1;
		}
		lastKeyTime=now;

		boolean doDefaultProcessing=false;
		switch (keyCode) {
			case KEY_POUND:
				// Help text is read from resource "m" (at most 1000 bytes) and opened as a mode 0
				// child viewer whose Back returns here.
				if (canvas == null) {
					final int HELP_SIZE = 1000;
					byte[] buf=Utils.loadResource("m", HELP_SIZE);
					if (buf != null)
						new AlertDialog(new String(buf), this, 0);
					app.settings.putInt(main.keyHelp, 1);
				}
				break;
			case KEY_NUM1:
				// Back: a mode 0 viewer without a parent returns to the previous screen, a child
				// viewer returns to its parent, and a mode 2 viewer without a parent returns to
				// the file manager's last prompt.
				if (mode == 0 && canvas == null)
					app.showScreen(app.previousScreen);
				else if (mode == 0)
					main.setCurrent(canvas, null);
				else {
					if (canvas==null) {
						app.fileManager.showPrompt(app.fileManager.lastPrompt);
					}
				}
				break;
			case KEY_STAR:
				break;
			case KEY_NUM4:
				// Switches line selection on or off, swaps the mode command's label, adds or
				// removes the select command and saves the choice for later viewers.
				if (mode == 2) {
					paging=!paging;
					boolean newMode=false;
					discardCommand(modeCommand);
					if (paging) {
						newMode=true;
						modeCommand=addCommand(this, main.keyViewMode, Command.ITEM, 9); // /e
						selectCommand=addCommand(this, main.keyEditLine, Command.ITEM, 1); // /s
						moveCursor(0);
					} else {
						modeCommand=addCommand(this, main.keyLineMode, Command.ITEM, 9); // /e
						discardCommand(selectCommand);
					}
					app.settings.putInt(main.keyLineMode, newMode?1:0);
				}
				break;
			case KEY_NUM5:
				topLine-=visibleLines*repeatCount;
				if (topLine<0)
					topLine=0;
				if (mode == 2 && paging)
					moveCursor(0);
				break;
			case KEY_NUM2:
				topLine=0;
				if (mode == 2 && paging)
					moveCursor(0);
				break;
			case KEY_NUM8:
				// Page down, never past the point where the last row sits at the bottom: lastLine
				// 30, visibleLines 10 and topLine 15 give 30-25=5, which is not above 10, so
				// topLine becomes 20.
				if (lastLine-(topLine+visibleLines*repeatCount)>visibleLines)
					topLine+=visibleLines*repeatCount;
				else
					topLine=lastLine-visibleLines;
				if (topLine<0)
					topLine=0;
				if (mode == 2 && paging)
					moveCursor(0);
				break;
			case KEY_NUM6:
				if (mode == 2 && app.fileManager.unreadCount != 0)
					app.fileManager.sendCommand(3, "p");
				break;
			case KEY_NUM9:
				if (mode == 2 && app.fileManager.unreadCount + app.fileManager.readCount
					!= app.fileManager.totalCount)
					app.fileManager.sendCommand(3, "n");
				break;
			case KEY_NUM0:
				topLine=lastLine-visibleLines;
				if (topLine<0)
					topLine=0;
				if (mode == 2 && paging)
					moveCursor(0);
				break;
			case KEY_NUM7:
				if (mode == 2) {
					if (paging) {
						// After the swap, wrappedOffsets holds the unwrapped lines, so subPage
						// selects one whole line.
						if (wrapped) {
							app.fileManager.pageLabel=subPage + "/" + (pageLineCounts.length-1);
							app.fileManager.selectionStart=Utils.parseInt((String)wrappedOffsets.elementAt(subPage))
								-Utils.parseInt((String)wrappedOffsets.elementAt(1));
							app.fileManager.selectionLength=Utils.parseInt((String)wrappedOffsets.elementAt(subPage+1))
								-app.fileManager.selectionStart-
								Utils.parseInt((String)wrappedOffsets.elementAt(1));
						} else {
							// Entry 1 is the origin because sourceText starts at the second row.
							// Example: offsets 0,6,10,15 with topLine 0 and selectedOffset 2 give
							// start 10-6=4, length 15-4-6=5 and label "2/2".
							app.fileManager.pageLabel=topLine+selectedOffset + "/" + (lineOffsets.size()-2);
							app.fileManager.selectionStart=Utils.parseInt((String)lineOffsets.elementAt(topLine+selectedOffset))
								-Utils.parseInt((String)lineOffsets.elementAt(1));
							app.fileManager.selectionLength=Utils.parseInt((String)lineOffsets.elementAt(topLine+selectedOffset+1))
								-app.fileManager.selectionStart-
								Utils.parseInt((String)lineOffsets.elementAt(1));
						}
						app.fileManager.selectedText=app.fileManager.sourceText.substring(
							app.fileManager.selectionStart,
							app.fileManager.selectionStart+app.fileManager.selectionLength);
						app.fileManager.selecting=true;
						app.fileManager.hasSelection=true;
						// These saved values let moveCursor(0) restore the selection when the
						// viewer is opened again.
						app.fileManager.selectedLine=topLine;
						app.fileManager.selectedOffset=selectedOffset;
						app.fileManager.perform(app.fileManager.ACTION);
					}
				}
				break;
			case KEY_NUM3:
				// Wrapped rows are computed only once; later toggles just swap the vectors back
				// and forth.
				if (wrappedOffsets == null) {
					// This needn't be precisely accurate; it is used
					// for screen scrolling, so decisions about using
					// it would be based on worst-case scrolling
					wrappedOffsets=new Vector();
					Hashtable wideChars=new Hashtable();
					// Widths of chars below 256 are cached in a byte table, with -1 meaning not
					// yet measured; wider chars go in a hashtable keyed by the char code's decimal
					// string.
					byte charWidths[]=new byte[256];
					for (int i=0;i<256;i++)
						charWidths[i]=-1;
					charWidths[' ']=(byte)font.stringWidth(" ");
					int width=0; // Carries the width of the previous segment into the next one
					for (int line=1;line<lineOffsets.size();line++) {
						int lineStart=Utils.parseInt((String)lineOffsets.elementAt(line-1));
						int lineEnd=Utils.parseInt((String)lineOffsets.elementAt(line));
						String cachedText=text.substring(lineStart, lineEnd);
						int pos=0;
						if (cachedText.length()>0) 
						do { // For each segment of the line (due to soft wrapping of lines)...
							if (pos>0) 
								pos--; // Wrap at end of previous word instead
							// If a space lies close behind the break, the row ends just after it,
							// which keeps the word whole. Close means fewer chars than viewWidth
							// divided by the space width divided by 4, for example 10 for a
							// 120-pixel view with 3-pixel spaces.
							if (width>=viewWidth-2 && pos != 0) {
								int spacepos = cachedText.lastIndexOf(' ', pos);
								if (spacepos != -1) {
									if ((pos - spacepos) < (viewWidth / charWidths[' '] / 4))
										pos = spacepos + 1;
								}
							}
							wrappedOffsets.addElement(
								Utils.intToString(lineStart+pos));
							width=0;
							// Adds chars until the row is at least viewWidth-2 pixels wide; the
							// pos-- above then moves the char that reached the limit onto the next
							// row.
							do { // Measuring till we find the width we can paint
								char ch;
								if ((ch=cachedText.charAt(pos))<256) {
									if (charWidths[ch]==-1)
										charWidths[ch]=(byte)font.substringWidth(cachedText, pos, 1);
									width+=charWidths[ch];
								} else {
									String widthStr=(String)wideChars.get(Utils.intToString(ch));
									if (widthStr==null) {
										widthStr=Utils.intToString(font.substringWidth(cachedText, pos, 1));
										wideChars.put(Utils.intToString(ch), widthStr);
									}
									width+=Utils.parseInt(widthStr);
								}
								pos++;
							} while (width<viewWidth-2 && pos<cachedText.length());
						} while (pos<cachedText.length());
					}
					// The final end offset closes the last row, the same way lineOffsets ends.
					wrappedOffsets.addElement(lineOffsets.elementAt(lineOffsets.size()-1));
				}
				// Now translate current position in the current left-right view to
				// a position in the wrapped view
				int startOffset=Utils.parseInt((String)lineOffsets.elementAt(topLine));
				int wrapTopLine;
				for (wrapTopLine=0; startOffset > Utils.parseInt((String)wrappedOffsets.elementAt(wrapTopLine)) && wrapTopLine < wrappedOffsets.size()-1; wrapTopLine++);
				topLine=wrapTopLine;
				// After the swap, lineOffsets is the layout to show and lastLine is counted again;
				// topLine is clamped so the last screen is full.
				Vector tmpOffsets=wrappedOffsets;
				wrappedOffsets=lineOffsets;
				lineOffsets=tmpOffsets;
				lastLine=lineOffsets.size()-1;
				if (lastLine-topLine<=visibleLines)
					topLine=lastLine-visibleLines;
				if (topLine < 0)
					topLine = 0;
				// Horizontal scrolling applies only to the unwrapped view, so every toggle resets
				// it.
				scrollX=0;
				boolean newValue=!wrapped;
				app.settings.putInt("gt", newValue?1:0);
				wrapped=!wrapped;
				discardCommand(wrapCommand);
				if (newValue)
					wrapCommand=addCommand(this, main.keyUnwrap, Command.ITEM, 2); // /t
				else
					wrapCommand=addCommand(this, main.keyWrap, Command.ITEM, 2); // /t
				if (mode == 2 && paging)
					moveCursor(0);
				break;
			default:
				doDefaultProcessing=true;
				break;
		}

		if (doDefaultProcessing)
			switch (getGameAction(keyCode)) {
				case UP:
					// With selection on, the view scrolls only when moveCursor(1) reports that the
					// selection has reached its upper limit.
					if ((paging && moveCursor(1)) || !paging) {
						topLine -= repeatCount;
						if (topLine < 0) {
							topLine = 0;
							if (mode == 2 && app.fileManager.unreadCount != 0)
								app.fileManager.sendCommand(3, "p");
						}
					}
					// Row 0 cannot be the selection, so the cursor is moved back down.
					if (paging && (topLine == 0) && (selectedOffset == 0)) {
						moveCursor(2);
					}
					break;
				case LEFT:
					if (!wrapped) {
						// scrollX stays at or below 0, so LEFT stops at the left margin; RIGHT has
						// no limit.
						scrollX += viewWidth/3;
						if (scrollX>0)
							scrollX=0;
					}
					break;
				case RIGHT:
					if (!wrapped)
						scrollX -= viewWidth/3;
					break;
				case DOWN:
					if ((paging && moveCursor(2)) || !paging) {
						// At the bottom of the text, or when all of it fits on screen, DOWN asks
						// for the next page if one remains. Clamping at the end also resets
						// repeatCount, so scrolling speed drops back to normal there.
						if (((topLine == lastLine-visibleLines) || (lastLine<=visibleLines)) && mode == 2
							&& app.fileManager.unreadCount + app.fileManager.readCount
							!= app.fileManager.totalCount)
							app.fileManager.sendCommand(3, "n");
						if (lastLine-topLine-repeatCount>visibleLines)
							topLine += repeatCount;
						else {
							topLine=lastLine-visibleLines;
							repeatCount=1;
						}
						if (topLine < 0)
							topLine = 0;
					}
					break;
			}
		repaint();
		} catch (Exception e) { if (keyCode != -11) Utils.reportError("gk" + keyCode, this, e); }
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Returns true only when the unwrapped selection has hit an edge and the caller should scroll
	 * the view; the wrapped view and errors return false.
	 */
	private boolean moveCursor(int direction/*0=reset,1=up,2=down*/) {
		try {
		if (direction == 0) {
			selectedOffset=0;
			// A selection saved by the file manager is restored once if its row still exists, and
			// then cleared to -1.
			if (app.fileManager.selectedLine != -1) {
				if (lineOffsets.size() > app.fileManager.selectedLine) {
					topLine = app.fileManager.selectedLine;
					selectedOffset = app.fileManager.selectedOffset;
				}
				app.fileManager.selectedLine = -1;
			}
			selectedLines=1;
			if (topLine+selectedOffset > lineOffsets.size()-1) {
				topLine=lineOffsets.size()-1;
				selectedOffset=0;
			}
			if (topLine==0 && selectedOffset==0 && !wrapped) // No selection on top line
				selectedOffset=1;
			if (wrapped) {
				if (pageLineCounts==null) {
					pageLineCounts=new int[wrappedOffsets.size()-1];
					int lineCount=0;
					for (int i=1;i<wrappedOffsets.size();i++) {
						pageLineCounts[i-1]=lineCount;
						while (lineCount<lineOffsets.size() &&
							Utils.parseInt((String)lineOffsets.elementAt(lineCount))
							< Utils.parseInt((String)wrappedOffsets.elementAt(i))) lineCount++;
						pageLineCounts[i-1]=lineCount-pageLineCounts[i-1];
					}
				}
				int topLineInWrapped=topLine+selectedOffset;
				if (topLineInWrapped==0)
					topLineInWrapped=pageLineCounts[0]; // the first row after line 0, which may wrap
				int offsetInWrapped=Utils.parseInt((String)lineOffsets.elementAt(topLineInWrapped));
				// page stops at the first unwrapped line that starts after the selected row, so
				// subPage is the line that contains it. In the example, row 2 at offset 18 gives
				// subPage 1 and a block of 2 rows.
				int page;
				for (page=0;page<wrappedOffsets.size() // Page offsets
					&& offsetInWrapped>=Utils.parseInt((String)wrappedOffsets.elementAt(page)); page++);
				if (page<wrappedOffsets.size()) {
					subPage=page-1;
					if (topLine==0 && selectedOffset==0)
						selectedOffset=pageLineCounts[0]; // Select first page on very first move
					selectedLines=pageLineCounts[subPage];
				}
			}
		}
		if (direction == 1) {
			if (wrapped) {
				if (subPage==1 && topLine==0) {
					if (app.fileManager.unreadCount != 0)
						app.fileManager.sendCommand(3, "p");
					return false;
				}
				subPage--;
				if (subPage < 0)
					subPage=0;
				selectedLines=pageLineCounts[subPage];
				// The block moves up by the row count of the new line; if that goes above the
				// screen, the view scrolls up by the excess.
				selectedOffset-=selectedLines;
				if (selectedOffset<0) {
					topLine+=selectedOffset;
					selectedOffset=0;
				}
			} else {
				selectedOffset--;
				if (selectedOffset<0) {
					selectedOffset=0;
					return true;
				} else if (selectedOffset==1 && topLine==0)
					return true; // No selection possible on off-screen top line
			}
		}
		if (direction == 2) {
			if (wrapped) {
				// Moving past the last line asks for the next page if one remains.
				if (subPage+1==pageLineCounts.length) {
					int pageEnd = app.fileManager.readCount
						+ app.fileManager.unreadCount;
					if (pageEnd != app.fileManager.totalCount)
						app.fileManager.sendCommand(3, "n");
					return false;
				}
				subPage++;
				selectedOffset+=selectedLines;
				selectedLines=pageLineCounts[subPage];
				// A block running past the bottom scrolls the view until its last row is the last
				// visible one. A block taller than the screen then gets a negative offset, which
				// the next check turns into aligning the block with the top.
				if (selectedOffset+selectedLines>visibleLines) {
					topLine+=selectedOffset+selectedLines-visibleLines;
					selectedOffset-=(selectedOffset+selectedLines-visibleLines);
				}
				if (selectedOffset<0) {
					topLine+=selectedOffset;
					selectedOffset=0;
				}
			} else {
				// At the last row, returning true lets the caller's DOWN branch handle the end of
				// the text.
				if (topLine+selectedOffset+selectedLines>=lastLine)
					return true;
				selectedOffset++;
				// At the bottom of the screen the selection stays on the last visible row and the
				// caller scrolls.
				if (selectedOffset+selectedLines>visibleLines) {
					selectedOffset=visibleLines-1;
					return true;
				}
			}
		}
		return false;
		} catch (Exception e) { Utils.reportError("gl" + direction, this, e); }
		return false;
	}

	protected void paint(Graphics g) {
		dispatch(1, null, null, g, 0);
	}

	protected void drawPage(Graphics realg) {
		try {
		Graphics g=backBuffer.getGraphics();
		// With an immutable image, drawing goes straight to the screen graphics and no copy is
		// made.
		if (backBuffer.isMutable() == false)
			g = realg;
		g.setColor(0xffffff);
		g.fillRect(0, 0, viewWidth, main.screenHeight);
		g.setColor(0x000000);
		g.setFont(font);
		String s;
		int offsetFromTop;
		int yPixels=0;
		// Draws one row beyond visibleLines to fill the bottom of the screen.
		for (offsetFromTop=0;offsetFromTop < visibleLines+1 && (s=lineText(topLine+offsetFromTop)) != null; offsetFromTop++) {
			// The selection is a black band selectedLines rows tall with white text; the color
			// returns to black after its last row.
			if (paging && offsetFromTop==selectedOffset) {
				g.setColor(0x000000);
				g.fillRect(0, offsetFromTop * lineHeight, viewWidth, lineHeight*selectedLines);
				g.setColor(0xffffff);
			}
			// In mode 0, row 0 is a title on a colored bar, and yPixels moves every later row down
			// 4 pixels to clear it.
			if (topLine+offsetFromTop == 0 && mode == 0) { // Title bar
				g.setColor(0x42b1df);
				g.fillRect(0, 0, viewWidth*3, lineHeight+3);
				g.setColor(0xffffff);
				g.drawString(s, scrollX+2, (offsetFromTop * lineHeight)+2,
					Graphics.LEFT|Graphics.TOP);
				g.setColor(0x000000);
				yPixels = 4;
			}
			else
				g.drawString(s, scrollX+1, (offsetFromTop * lineHeight) + yPixels,
					Graphics.LEFT|Graphics.TOP);
			if (paging && offsetFromTop==selectedOffset+selectedLines-1)
				g.setColor(0x000000);
		}

		int scrollBarSize = 0;
		// Example: viewHeight 200, visibleLines 10 and lastLine 40 give a 51-pixel thumb, and
		// topLine 15 puts it at 149*15/30 = 74. The guard keeps lastLine-visibleLines above zero.
		if (lastLine > visibleLines) {
			g.setColor(0x000000);
			g.drawLine(viewWidth-1, 0, viewWidth-1, viewHeight);
			g.drawLine(viewWidth-2, 0, viewWidth-2, viewHeight);
			int barSize=(viewHeight*visibleLines/lastLine)+1;
			g.setColor(0xffffff);
			int barPos=(viewHeight-barSize)*topLine;
			barPos/=(lastLine-visibleLines);
			g.drawLine(viewWidth-1, barPos, viewWidth-1, barPos+barSize);
			scrollBarSize = 2;
		}

		// A second bar shows how much of the PC's pages is read. The guard keeps totalCount -
		// readCount above zero.
		if (mode == 2 && app.fileManager.readCount < app.fileManager.totalCount) {
			g.setColor(0x000000);
			g.drawLine(viewWidth-1-scrollBarSize, 0,
				viewWidth-1-scrollBarSize, viewHeight);
			g.drawLine(viewWidth-2-scrollBarSize, 0,
				viewWidth-2-scrollBarSize, viewHeight);
			// Thumb length follows the share of pages read, and its position follows unreadCount
			// against the rest; it sits left of the text scroll bar when that bar is drawn.
			int barSize = (viewHeight * app.fileManager.readCount
				/ app.fileManager.totalCount) + 1;
			int barPos = (viewHeight-barSize) * app.fileManager.unreadCount
				/ (app.fileManager.totalCount - app.fileManager.readCount);
			g.setColor(0xffffff);
			g.drawLine(viewWidth-1-scrollBarSize, barPos, viewWidth-1-scrollBarSize, barPos+barSize);
		}

		// The base class draws onto the same graphics before the buffer is copied, so its drawing
		// appears in the same frame.
		super.paint(g);
		if (g != realg)
			realg.drawImage(backBuffer, 0, 0, 0);
		} catch (Exception e) { Utils.reportError("gp", this, e); }
	}
}
