/*
 * Shows a remote desktop on a MIDP canvas and turns keys and menu commands into text messages for
 * the server. Received packets enter handleCommand with both arguments null. Type 1 sets the
 * desktop geometry and bit depth; types 1 and 2 then carry a rectangle whose pixel data is wrapped
 * into an image and drawn into frameBuffer. paintScreen copies that buffer to the display and
 * draws the pointer, overview rectangle or key menu on top. Keys pass through keyPressed and
 * handleKey, and commands through commandAction; both end in a showScreen sub-screen or in
 * sendMessage, which builds "K", "M" or "S" lines and queues them. Commands, keys and painting
 * that go through the synchronized dispatch run one at a time, and awaitingReply holds input until
 * a requested frame's header arrives.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import crypto.Checksum;
import crypto.Cipher;
import crypto.Encryptor;

/**
 * Uses addCommand, discardCommand and findCommand and the key-menu flags inherited from
 * BaseCanvas, and acts as listener both for its own commands and for every sub-screen it opens.
 */
public class RemoteCanvas extends BaseCanvas implements CommandListener {
    /**
     * Sub-screen ids stored in activeMode; handleCommand uses them to tell which display a command
     * came from, with MODE_MAIN being the canvas itself.
     */
    public static int MODE_MAIN = 0;
    public static int MODE_MOUSE = 1;
    public static int MODE_SIZE = 2;

    /**
     * MODE_TEXT is the text editor, MODE_KEYS the named-key list, MODE_FKEYS the F1 to F12 list
     * and MODE_PREV_KEY the repetition-count form.
     */
    public static int MODE_TEXT = 3;
    public static int MODE_KEYS = 4;
    public static int MODE_FKEYS = 5;
    public static int MODE_PREV_KEY = 6;

    /**
     * Canvas size taken from main in the constructor; screenHeight is main.viewHeight, which can
     * be smaller than main.screenHeight, and paintScreen blacks out the difference.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * Off-screen copy of the remote picture in canvas pixels. Server rectangles are drawn into it,
     * sendMessage clears it while a new frame is awaited, and a scroll replaces it with a shifted
     * copy.
     */
    public volatile Image frameBuffer;

    /**
     * Size, in buffer pixels, of the picture the server sends; read from every type 1 packet.
     */
    public int imageWidth;
    public int imageHeight;
    /**
     * Desktop area the server currently covers, in desktop pixels; when it equals desktopMaxX by
     * desktopMaxY the whole desktop is shown, and the scroll and fit commands are removed.
     */
    public int desktopWidth = 0;
    public int desktopHeight = 0;
    /**
     * Full desktop size, used as the limit when scrollX0 and scrollY0 are moved.
     */
    public int desktopMaxX = 0;
    public int desktopMaxY;
    /**
     * Part of the picture that fits on the canvas: the image size capped at the canvas size.
     */
    public volatile int visibleWidth;
    public volatile int visibleHeight;
    /**
     * Size of the overview rectangle computed by setZoom, in buffer pixels.
     */
    public volatile int zoomedWidth;
    public volatile int zoomedHeight;

    /**
     * Set from a stored setting in the constructor. When true, keyPressed drops keys while a
     * scroll reply or another event is pending, and only one scroll request may be outstanding
     * instead of three.
     */
    public boolean lowLatency;
    /**
     * Desktop coordinates of the top-left corner of the area the server sends, set by type 1
     * packets and moved by scroll requests in sendMessage.
     */
    public int scrollX0 = 0;
    public int scrollY0 = 0;
    /**
     * Pointer position in pointer mode, or top-left corner of the overview rectangle in overview
     * mode, in buffer pixels.
     */
    public volatile int viewX, viewY;
    /**
     * Pixels moved per arrow key; it grows while keys arrive less than 500 ms apart, see
     * handleKey.
     */
    public volatile int moveStep;
    private long lastKeyTime = 0;
    /**
     * Reused checksum for the header fields of each rebuilt image; it is reset before each use.
     */
    private Checksum frameChecksum;
    private byte bitDepth;
    public volatile boolean edgeScroll;

    // pointer states:
    // 0 - overview mode
    // 1 - pointer mode
    // 2 - scroll mode
    // 3 - keyboard mode
    public volatile int pointerState = -1;
    /**
     * Becomes true on the first type 1 packet; until then showScreen does not add the main menu
     * commands.
     */
    public volatile boolean screenReady;
    /**
     * True from the moment a new frame is requested until its type 1 header arrives. Meanwhile
     * rectangles are not drawn, dispatch drops keys, and main-screen commands other than back are
     * ignored.
     */
    public volatile boolean awaitingReply;
    /**
     * When true, paintScreen draws icon 6 on a white square at the top centre.
     */
    public boolean showIcon;
    /**
     * Set by dispatch for the length of each event; keyPressed reads it in low-latency mode.
     */
    public volatile boolean handlingEvent;
    /**
     * Makes the first paint fill the whole display black; it stays false afterwards.
     */
    public volatile boolean needsClear = true;
    /**
     * Chooses where named keys go: true inserts them into inputText at caretPos and returns to the
     * editor, false sends them at once.
     */
    private boolean withModifiers;
    /**
     * Payload of the packet being processed; readShort reads from it.
     */
    private byte[] receivedData;

    // tracks spawned commands
    public Command refreshCommand = null;
    /**
     * Zoom-in command, present while the overview rectangle is shown (see setZoom) and removed
     * whenever pointer mode is entered again.
     */
    public Command pendingCommand = null;
    /**
     * scaleCommand, fitCommand and scrollCommand are added or removed as the desktop and image
     * sizes require, so a null field means that menu entry is absent.
     */
    public Command scaleCommand = null;
    public Command fitCommand = null;
    public Command scrollCommand = null;
    /**
     * Direct-input command, used only on the communicator device type and removed while keyboard
     * mode is on.
     */
    private Command inputCommand = null;

    // states
    public volatile boolean menuBuilt = false;

    /**
     * Which sub-screen is current; set at the end of showScreen, so commands are read against the
     * screen shown last.
     */
    private volatile int activeMode = -1;
    // owning application
    private main owner;
    // aux
    private String inputText;
    /**
     * Caret position in inputText, saved whenever the editor issues a command; key names are
     * inserted there.
     */
    private int caretPos;
    /**
     * Decrypted header and palette template, loaded on the first frame that is not 24 bit and kept
     * for later frames.
     */
    private byte[] headerTemplate;
    /**
     * Modifier names collected from the key menu, each with '#' in front, for example "#Ctrl#Alt";
     * they are prefixed to the next key sent and then cleared.
     */
    private String pendingKeys = "";

    /**
     * Marks named keys in "K" messages, as in "#Esc" or "#F05".
     */
    private String keyPrefix = "#";
    private boolean menuOpen;
    private Font plainFont, boldFont, italicFont;
    /**
     * menuStart is the item drawn at the left end of the key menu, and menuCursor is the selected
     * position counted from it; both wrap around menuItems.
     */
    private int menuStart, menuCursor;
    /**
     * Compared with the pressed key while the menu is open; every assignment in this class sets it
     * to 0.
     */
    private int heldKey = 0;
    private int lineHeight;

    /**
     * Sizes the canvas and a black frame buffer from main's screen values, adds help and back with
     * priorities 12 and 13 (which handleCommand maps), reads the scroll and low-latency settings,
     * and prepares the three menu fonts.
     */
    public RemoteCanvas(main app) {
        main.updateScreenSize(this);

        screenWidth = main.screenWidth;
        screenHeight = main.viewHeight;
        frameBuffer = Image.createImage(screenWidth, main.viewHeight);
        Graphics imgGraph = frameBuffer.getGraphics();

        imgGraph.setColor(0);
        imgGraph.fillRect(0, 0, screenWidth, main.viewHeight);

        owner = app;
        addCommand(this, main.keyHelp, Command.HELP, 12);
        addCommand(this, main.keyBack, Command.BACK, 13);

        frameChecksum = new Checksum();
        edgeScroll = false;
        if (main.settings.getInt(main.keyAutoScroll) == 0) {
            edgeScroll = true;             // auto-scroll - любит скроллировать если курсор у краей. Отрицательный параметр из db!
        }
        if (main.settings.getInt("E21") != 0) {
            lowLatency = true;
        }
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        lineHeight = plainFont.getHeight();
    }

    /**
     * Names offered by the key list. keyShortNames has the same length and order and gives the
     * text to send when its entry is non-empty. The first three are modifiers, offered only for
     * the editor, and index length-3 ("F 1-12") opens the F key list.
     */
    private String[] keyNames = {
        "Shift",
        "Ctrl",
        "Alt",
        "Escape",
        "Backspace",
        "Enter",
        "Tab",
        "Up",
        "Down",
        "Left",
        "Right",
        "PgUp",
        "PgDn",
        "Home",
        "End",
        "Space",
        "Delete",
        "CtrlAltDel",
        "F 1-12",
        "Windows",
        "Menu"
    };
    /**
     * Short send names parallel to keyNames; an empty entry means the full name is sent, so
     * "Escape" goes out as "#Esc" and "Enter" as "#Enter".
     */
    private String[] keyShortNames = {
        "",
        "",
        "",
        "Esc",
        "vk08",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "Sp",
        "Del",
        "",
        "",
        "Win",
        "App"
    };

    //--------------- show sub-screen -----------------
    public void showScreen(int mode) {
        // Builds the display for a mode, records the mode in activeMode and makes the display
        // current with this canvas as its listener. For MODE_MAIN the canvas itself is shown once
        // its commands are brought up to date.
        Displayable disp = null;
        // refresh
        if (mode == MODE_MAIN) {

            // Runs once per connection because the flag is set here. Zoom is reset and a
            // full-desktop request (mode 2) is sent; sendMessage sets awaitingReply, so input
            // waits for the request's header.
            if (owner.connection != null && !owner.connection.connected) { // only once
                zoomSaved = 1;
                zoom = 1;
                awaitingReply = true;
                pointerState = 1;
                viewX = imageWidth / 2;
                viewY = imageHeight / 2;
                if (pendingCommand != null) {
                    discardCommand(pendingCommand);
                }
                pendingCommand = null;
                owner.connection.connected = true;
                sendMessage(2, null);
            }

            // Main commands are added once, after the first type 1 packet; scaleCommand may
            // already exist because that packet can add it.
            if (screenReady && !menuBuilt) {
                menuBuilt = true;
                addCommand(this, main.keyMouse, Command.ITEM, 4);
                if (scaleCommand == null) {
                    scaleCommand = addCommand(this, main.keyMagnifier, Command.ITEM, 6);
                }
                addCommand(this, main.keyKeyboard, Command.ITEM, 8);
                addCommand(this, main.keySendKey, Command.ITEM, 9);
            }

            // A zero interval-refresh setting means manual refresh, so the refresh command is
            // shown; any other value removes it.
            if (main.settings.getInt(main.keyIntervalRefresh) == 0) {
                if (refreshCommand == null) {
                    refreshCommand = addCommand(this, main.keyRefresh, Command.ITEM, 11);
                }
            } else {
                if (refreshCommand != null) {
                    discardCommand(refreshCommand);
                }
                refreshCommand = null;
            }

            // Keyboard mode removes the direct-input command (see handleKey), so it is re-added
            // only outside that mode.
            if (main.deviceType == main.deviceNokiaCommunicator) {
                if (pointerState != 3) {     // keyboard mode
                    if (inputCommand == null) {
                        inputCommand = addCommand(this, main.keyDirectIn, Command.ITEM, 10);
                    }
                }
            }
            disp = this;
        }
        // mouse actions
        if (mode == MODE_MOUSE) {
            // Entry order matters: handleCommand maps indexes 0 to 3 onto keys 1, 2 and 3 and the
            // "B" mouse message.
            disp = new List(main.labels.get(main.keyMouse), List.IMPLICIT, new String[]{"Click", "Double Click", "Right Click", "Click and hold"}, null);
            Utils.createCommand(disp, main.keyCancel, Command.CANCEL, 9);
        }
        // 3x size selector
        if (mode == MODE_SIZE) {
            // Entries run from the largest factor down and appear only where the image scaled up
            // still fits inside the desktop. An image of 160x120 and a desktop of 640x480 give "1
            // x 3", "1 x 2" and "1 x 1", so entry index i means factor size minus i.
            List list = new List(main.labels.get(main.keyMagnifier), List.IMPLICIT);
            for (int i = 3; i > 0; i--) {
                if (imageWidth * i < desktopWidth && imageHeight * i < desktopHeight) {
                    list.append("1 x " + Utils.intToString(i), null);
                }
            }
            // With a single possible factor there is nothing to choose, so factor 1 is applied
            // directly and the list is never shown.
            if (list.size() == 1) {
                setZoom(1);
                repaint();
                return;
            }
            disp = list;
            Utils.createCommand(disp, main.keyCancel, Command.CANCEL, 9);
        }
        if (mode == MODE_TEXT) {
            // The editor opens on inputText, which handleKey clears on '#' and the key lists
            // extend at caretPos; the limit is 1024 characters.
            disp = new TextBox(main.labels.get(main.keyKeyboard), inputText, 1024, TextField.ANY);
            Utils.createCommand(disp, main.keyBack, Command.BACK, 9);
            // Priorities 2, 3 and 4 identify send, insert key and repetition in handleCommand; 9
            // is back.
            Utils.createCommand(disp, main.keySend, Command.ITEM, 2);
            Utils.createCommand(disp, main.keyInsertKey, Command.ITEM, 3);
            Utils.createCommand(disp, main.keyRepetition, Command.ITEM, 4);

        }
        if (mode == MODE_KEYS) {
            List list = new List(main.labels.get(main.keyKeys), List.IMPLICIT);
            disp = list;
            // Shift, Ctrl and Alt are offered only when the key goes into the editor. Otherwise
            // the list starts at Escape and handleCommand adds 3 to the selected index.
            if (withModifiers) {
                for (int i = 0; i < 3; i++) {
                    list.append(keyNames[i], null);
                }
            }
            for (int i = 3; i < keyNames.length; i++) {
                list.append(keyNames[i], null);
            }
            Utils.createCommand(disp, main.keyBack, Command.BACK, 9);
        }
        if (mode == MODE_FKEYS) {
            // The title is the "F 1-12" entry of keyNames; entry i stands for F(i+1).
            List list = new List(keyNames[keyNames.length - 3], List.IMPLICIT);
            disp = list;
            for (int i = 1; i < 13; i++) {
                list.append("F " + Utils.intToString(i), null);
            }
            Utils.createCommand(disp, main.keyBack, Command.BACK, 9);
        }
        if (mode == MODE_PREV_KEY) {
            Form form = new Form(main.labels.get(main.keyRepetition));
            // The stored repetition count is shown as the default, or 5 when nothing is stored;
            // the field takes at most two digits.
            int prevKey = main.settings.getInt(main.keyRepetition);
            if (prevKey == 0) {
                prevKey = 5;
            }

            form.append(new TextField(main.labels.get("RepPrevKey"), Utils.intToString(prevKey), 2, TextField.DECIMAL));
            Utils.createCommand(form, main.keyBack, Command.BACK, 9);
            Utils.createCommand(form, main.keyOk, Command.OK, 1);
            disp = form;
        }
        // Recorded for handleCommand, which uses it to tell which display a command came from.
        activeMode = mode;

        main.setCurrent(disp, null);
        Utils.setListener(disp, this);
    }

    /**
     * All commands go through dispatch, so they are serialised with painting and key handling.
     */
    public void commandAction(Command command, Displayable displayable) {
        dispatch(0, command, displayable, null, 0);
    }

    /**
     * Handles either a received packet (both arguments null) or a command from the canvas or a
     * sub-screen. Commands are told apart by their priority and by activeMode. Any exception is
     * reported with the mode, x and step values.
     */
    public void handleCommand(Command command, Displayable displayable) {
        int x = -1;
        int step = 0;
        try {// menu commands
            String keyText = "";
            if (command == null && displayable == null)// standard commands use the same function
            {
                // incoming request
                if (owner.connection == null) {
                    return;
                }
                // Byte 0 is the packet type. Type 1 adds the scroll origin, desktop size, full
                // size and image size as little-endian 16-bit values, followed by a bit-depth
                // byte. A rectangle header of x, y, width and height then follows, and after it
                // the pixel data.
                receivedData = owner.connection.payload;

                // reply with
                // desktop dimensions
                // screen size
                // bit depth
                // update rect from server to screen buffer
                int offset = 0;
                // x and step only tag how far processing got. The catch block puts them in
                // the error report: x holds the negated packet type, and step is a progress
                // marker. Renumbering them changes the report codes.
                x = -receivedData[0];
                step++;
                // Type 1 is the frame header: bytes 1-4 hold the scroll origin, 5-16 the six sizes
                // and 17 the bit depth, so the rectangle starts at offset 18.
                if (receivedData[0] == 1) {
                    step++;
                    offset++;
                    scrollX0 = readShort(offset);
                    offset += 2;
                    scrollY0 = readShort(offset);
                    offset += 2;

                    // desktop size changed: back to pointer mode, pointer centered
                    if (readShort(offset) != desktopWidth || readShort(offset + 2) != desktopHeight) {
                        // Only overview mode is left here; the pointer is recentred in every mode.
                        if (pointerState == 0) {
                            pointerState = 1;
                            if (pendingCommand != null) {
                                discardCommand(pendingCommand);
                            }
                            pendingCommand = null;
                        }
                        viewX = screenWidth / 2;
                        viewY = screenHeight / 2;
                    }
                    step = 10;
                    // These assignments must follow the size comparison above, which reads the
                    // same bytes and compares them with the old values; moved above it, that test
                    // would never fire.
                    desktopWidth = readShort(offset);
                    offset += 2;
                    desktopHeight = readShort(offset);
                    offset += 2;
                    desktopMaxX = readShort(offset);
                    offset += 2;
                    desktopMaxY = readShort(offset);
                    offset += 2;
                    imageWidth = readShort(offset);
                    offset += 2;
                    imageHeight = readShort(offset);
                    offset += 2;
                    bitDepth = receivedData[offset];
                    offset += 1;
                    // add/remove/change commands according to screen size
                    if (desktopWidth != desktopMaxX || desktopHeight != desktopMaxY) {
                        // Only part of the desktop is being sent, so the command that requests all
                        // of it is offered.
                        if (fitCommand == null) {
                            fitCommand = addCommand(this, main.keyFullDesk, Command.ITEM, 5);
                        }
                    }

                    // Whole desktop shown: no scroll or fit commands, and pointer mode centred on
                    // the image.
                    if (desktopWidth == desktopMaxX && desktopHeight == desktopMaxY) {
                        if (scrollCommand != null) {
                            discardCommand(scrollCommand);
                        }
                        scrollCommand = null;
                        if (fitCommand != null) {
                            discardCommand(fitCommand);
                            fitCommand = null;
                        }
                        pointerState = 1;
                        viewX = imageWidth / 2;
                        viewY = imageHeight / 2;
                    } else {
                        if (scrollCommand == null) {
                            scrollCommand = addCommand(this, main.keyScroll, Command.ITEM, 7);
                        }
                    }

                    // The magnifier is offered only while the desktop is bigger than the image in
                    // at least one direction.
                    if (desktopWidth > imageWidth || desktopHeight > imageHeight) {
                        if (scaleCommand == null) {
                            scaleCommand = addCommand(this, main.keyMagnifier, Command.ITEM, 6);
                        }
                    } else {
                        if (scaleCommand != null) {
                            discardCommand(scaleCommand);
                        }
                        scaleCommand = null;
                    }

                    // For example, a 320x240 image on a 176x208 canvas gives a visible area of
                    // 176x208, while a 160x120 image gives 160x120.
                    visibleWidth = imageWidth;
                    if (imageWidth > screenWidth) {
                        visibleWidth = screenWidth;
                    }

                    visibleHeight = imageHeight;
                    if (imageHeight > screenHeight) {
                        visibleHeight = screenHeight;
                    }

                    // make sure pointer is in visible area
                    if (viewX > visibleWidth) {
                        viewX = visibleWidth;
                    }
                    if (viewY > visibleHeight) {
                        viewY = visibleHeight;
                    }

                    // First header after connecting: the main menu can now be built, and the main
                    // screen is shown if the remote screen is the current one.
                    if (!screenReady) {
                        screenReady = true;
                        pointerState = 1;
                        if (owner.currentScreen == main.screenRemote) {
                            showScreen(MODE_MAIN);
                        }
                    }
                    // The header answers any outstanding scroll requests, so pendingMoves is
                    // cleared. zoomSaved fixes the zoom in force for mapping this frame's
                    // rectangles, and clearing awaitingReply lets rectangles and input through
                    // again.
                    step = 100;
                    pendingMoves = 0;
                    zoomSaved = zoom;
                    awaitingReply = false;
                }
                // Type 2 is a rectangle-only update that answers one scroll request; pendingMoves
                // is decremented but kept at zero or above.
                if (receivedData[0] == 2) {
                    step = 1000;
                    offset++;
                    pendingMoves--;
                    if (pendingMoves < 0) {
                        pendingMoves = 0;
                    }
                }
                step++;

                // Rectangle origin in desktop pixels; it is used unchanged when the whole desktop
                // is being sent.
                int desktopX = readShort(offset);
                int desktopY = readShort(offset + 2);
                // update the rest of screen buffer
                int toX = desktopX;
                int toY = desktopY;

                if (desktopWidth != desktopMaxX || desktopHeight != desktopMaxY) {
                    // Partial view: the origin is made relative to scrollX0 and scrollY0 and
                    // divided by the zoom, so x 840 with scrollX0 640 and zoomSaved 2 lands at
                    // buffer x 100.
                    toX = (readShort(offset) - scrollX0) / zoomSaved;
                    toY = (readShort(offset + 2) - scrollY0) / zoomSaved;
                }
                step++;
                //--------------- UPDATE RECT image processing
                if (!awaitingReply && toX < screenWidth && toY < screenHeight) {

                    // Rectangles are dropped while a new frame is awaited or when they start
                    // beyond the canvas; everything from offset+8 onward is the encoded image.
                    byte[] data = receivedData;
                    // len covers everything after the 8-byte rectangle header up to the end of the
                    // packet.
                    int len = receivedData.length - (offset + 8);

                    int imgOffset = offset + 8;
                    step++;
                    // The defaults describe the template part used for bit depths other than 4 and
                    // 8: 18 bytes taken from template offset 28.
                    int paletteSize = 18, paletteOffset = 28;
                    // rebuild an image file around the data unless it is 24 bit
                    if (bitDepth != 24) {
                        step = 50;
                        step++;

                        // The template is loaded and decrypted once, with the Encryptor digest of
                        // owner.keyError as the Cipher key, and cached in headerTemplate.
                        if (headerTemplate == null) {
                            Cipher decoder = new Cipher();
                            step++;
                            headerTemplate = Utils.loadResource("p", 896);
                            step++;
                            Encryptor keyHash = new Encryptor();
                            keyHash.update(owner.keyError);
                            decoder.init(keyHash.digest());
                            step++;
                            headerTemplate = decoder.decrypt(headerTemplate, 0, headerTemplate.length);
                            step++;
                        }

                        // 4-bit frames take 60 bytes from template offset 46, and 8-bit frames
                        // take 780 bytes from offset 106.
                        if (bitDepth == 4) {
                            paletteSize = 60;
                            paletteOffset = 46;
                        }
                        step++;
                        if (bitDepth == 8) {
                            paletteSize = 780;
                            paletteOffset = 106;
                        }
                        // Layout of the rebuilt file: bytes 0-15 come from the template; 16-19
                        // hold the width and 20-23 the height, big-endian; 24 holds the bit depth;
                        // 25-28 hold the value 3, little-endian; 29-32 hold the checksum; from 33
                        // comes the template part, then the pixel data, then 12 bytes from
                        // template offset 16. For 8 bit with 1000 data bytes that is
                        // 14+19+780+1000+12 = 1825 bytes.
                        step = 80;
                        // allocate space for all data, headers and footer
                        byte[] newData = new byte[14 + 19 + paletteSize + len + 12];
                        // header start from template
                        System.arraycopy(headerTemplate, 0, newData, 0, 16);
                        step++;
                        // rect dimensions
                        System.arraycopy(Utils.longToBytesBE(readShort(offset + 4)), 0, newData, 16, 4);
                        step++;
                        System.arraycopy(Utils.longToBytesBE(readShort(offset + 6)), 0, newData, 16 + 4, 4);
                        step++;
                        // bit depth
                        newData[24] = bitDepth;
                        step++;
                        // type
                        System.arraycopy(Utils.longToBytesLE(3L), 0, newData, 25, 4);
                        step++;
                        // checksum over the header fields
                        frameChecksum.reset();

                        // The checksum covers the 17 bytes from offset 12 to 28, so every field
                        // written above must already be in place. The result is stored at offset
                        // 29 as four bytes from Utils.longToBytesBE.
                        frameChecksum.update(newData, 12, 17);
                        step++;
                        System.arraycopy(Utils.longToBytesBE(frameChecksum.getValue()), 0, newData, 25 + 4, 4);
                        step++;
                        // header part for this bit depth
                        System.arraycopy(headerTemplate, paletteOffset, newData, 14 + 19, paletteSize);
                        step++;
                        // image data
                        System.arraycopy(receivedData, imgOffset, newData, 14 + 19 + paletteSize, len);
                        step++;
                        // footer from template
                        System.arraycopy(headerTemplate, 16, newData, newData.length - 12, 12);

                        // From here on, data, imgOffset and len describe the rebuilt file instead
                        // of the raw packet.
                        data = newData;
                        imgOffset = 0;
                        len = newData.length;
                    }
                    // Steps -1 and -2 mark the image decode and the draw in error reports; each
                    // has its own catch, so a failed rectangle is reported and processing
                    // continues to the repaint.
                    step = -1;
                    // paint on screen
                    Image image = null;

                    try {
                        image = Image.createImage(data, imgOffset, len);
                    } catch (Exception sub) {
                        Utils.reportError("sc_-1" + imgOffset + " " + len, this, sub);
                    }

                    step = -2;

                    if (image != null) {
                        try {
                            // Anchor 0 places the rectangle's top-left corner at toX, toY in the
                            // buffer.
                            frameBuffer.getGraphics().drawImage(image, toX, toY, 0);
                        } catch (Exception sub) {
                            Utils.reportError("sc_-2" + toX + " " + toY, this, sub);
                        }
                    } else {
                        Utils.reportError("sc_ci", this, null);
                    }
                }

                // Repaints after every packet, even when the rectangle was skipped.
                repaint();

            } else {
                // local take command if active
                x = command.getPriority();
                // index is the selected list entry, or -1 when the display is not a List.
                int index = -1;
                if (displayable instanceof List) {
                    index = ((List) displayable).getSelectedIndex();
                }

                // form0 commands
                // awaiting reply: only back is accepted
                if (awaitingReply && activeMode == MODE_MAIN && x != 13) {
                    return;
                }

                // Main-screen priorities map to keys: 2 (zoom in) to 8; 5 (fit) to 9; 4 (mouse) to
                // the mouse list in pointer mode, otherwise key 1; 6 to the magnifier list; 7
                // (scroll) to '*'; 8 (keyboard) to '#'; 9 (send key) to 0; 10 (direct input) to
                // key code 9; 11 (refresh) to 7; 12 to help; 13 to back.
                if (activeMode == MODE_MAIN) {
                    // Any main command except back leaves keyboard mode first.
                    if (main.deviceType == main.deviceNokiaCommunicator && x != 13) {
                        cancelInput();
                    }

                    if (x == 2) {
                        handleKey(Canvas.KEY_NUM8);
                    }
                    if (x == 5) {
                        handleKey(Canvas.KEY_NUM9);
                    }
                    if (x == 4) {
                        if (pointerState != 1) {
                            handleKey(Canvas.KEY_NUM1);
                        } else {
                            showScreen(MODE_MOUSE);
                        }
                    }
                    if (x == 6) {
                        showScreen(MODE_SIZE);
                    }

                    if (x == 7) {
                        handleKey(Canvas.KEY_STAR);
                    }
                    if (x == 8) {
                        handleKey(Canvas.KEY_POUND);
                    }
                    if (x == 9) {
                        handleKey(Canvas.KEY_NUM0);
                    }
                    if (x == 10) {
                        handleKey(9);
                    }
                    if (x == 11) {
                        handleKey(Canvas.KEY_NUM7);
                    }
                    // help
                    if (x == 12) {
                        // The help text is a resource turned into a String with the platform
                        // default encoding and shown in an AlertDialog over main.canvas.
                        byte[] help = Utils.loadResource("d", 1000);
                        if (help != null) {
                            new AlertDialog(new String(help), main.canvas, 0);
                        }
                    }
                    // back
                    if (x == 13) {
                        // stop resending
                        if (owner.connection != null) {
                            owner.connection.fastPoll = false;
                        }
                        owner.showScreen(main.screenSession);
                    }
                    return;
                }
                // -----------------------------------------------------
                // mouse actions
                if (activeMode == MODE_MOUSE) {
                    // Priority 9 is cancel. Any other command, including a list selection, acts on
                    // the chosen entry: click, double click and right click go through keys 1 to
                    // 3, and hold sends the "B" mouse message.
                    if (x != 9) {
                        if (index == 0) {
                            handleKey(Canvas.KEY_NUM1);
                        }
                        if (index == 1) {
                            handleKey(Canvas.KEY_NUM2);
                        }
                        if (index == 2) {
                            handleKey(Canvas.KEY_NUM3);
                        }
                        if (index == 3) {
                            sendMessage(0, "B");
                        }
                    }
                    // The main screen is shown again whatever was chosen.
                    showScreen(MODE_MAIN);
                    return;
                }

                // -----------------------------------------------------
                // screen size selector
                if (activeMode == MODE_SIZE) {
                    if (x != 9 && index != -1) {
                        // The factor is list size minus index because entries run from the largest
                        // factor down to 1; with three entries, index 0 gives 3.
                        setZoom(((List) displayable).size() - index);
                    }
                    showScreen(MODE_MAIN);
                    return;
                }

                // -----------------------------------------------------
                // text input
                if (activeMode == MODE_TEXT) {
                    // Text and caret are saved on every command, so the editor reopens with the
                    // user's edits.
                    inputText = ((TextBox) displayable).getString();
                    caretPos = ((TextBox) displayable).getCaretPosition();
                    if (x == 9) {
                        showScreen(MODE_MAIN);
                    }

                    if (x == 2) {// send
                        sendMessage(4, inputText);
                        showScreen(MODE_MAIN);
                    }
                    if (x == 3) {// modifier keys
                        withModifiers = true;
                        showScreen(MODE_KEYS);
                    }
                    if (x == 4) {// repeat
                        // Repetition needs text before the caret; otherwise an alert is shown
                        // instead of the form.
                        if (inputText.length() == 0 || caretPos == 0) {
                            main.showAlert(main.labels.get(main.keyError), main.labels.get("ErrRep"), null);
                        } else {
                            showScreen(MODE_PREV_KEY);
                        }

                    }
                    return;
                }
                // -----------------------------------------------------
                // key selector
                if (activeMode == MODE_KEYS) {
                    if (x != 9 && index >= 0) {
                        // Without modifiers the list left out the first three keyNames, so shift
                        // maps the list index back onto keyNames. Index 15 without modifiers is
                        // keyNames[18], the F key entry.
                        int shift = withModifiers ? 0 : 3;
                        if (index == keyNames.length - shift - 3) {
                            showScreen(MODE_FKEYS);
                            return;
                        }

                        // The short name is preferred over the full name, and the '#' prefix is
                        // always added: "Delete" becomes "#Del", and "Tab" is sent as "#Tab".
                        String text = "";
                        if (keyShortNames[index + shift].length() == 0) {
                            text = keyNames[index + shift];
                        } else {
                            text = keyShortNames[index + shift];
                        }
                        text = keyPrefix + text;

                        // insert into editor or send straight
                        if (withModifiers) {
                            inputText = inputText.substring(0, caretPos) + text + inputText.substring(caretPos);
                        } else {
                            sendMessage(4, text);
                        }
                    }
                    if (withModifiers) {
                        showScreen(MODE_TEXT);
                    } else {
                        showScreen(MODE_MAIN);
                    }
                    return;
                }
                // -----------------------------------------------------
                // F key selector
                if (activeMode == MODE_FKEYS) {
                    // F key names always have two digits: index 4 gives "#F05" and index 11 gives
                    // "#F12".
                    if (x != 9 && index >= 0) {
                        keyText = keyPrefix + "F";
                        if (index < 9) {
                            keyText += "0";
                        }
                        keyText += Utils.intToString(index + 1);
                    }
                    // On the editor path keyText is inserted even after cancel left it empty,
                    // which inserts nothing.
                    if (withModifiers) {
                        inputText = inputText.substring(0, caretPos) + keyText + inputText.substring(caretPos);
                        showScreen(MODE_TEXT);
                    } else {
                        // Sent only when a key was chosen.
                        if (keyText.length() > 0) {
                            sendMessage(4, keyText);
                        }
                        showScreen(MODE_MAIN);
                    }
                }
                // Priority 1 is OK. An empty field returns without leaving the form; otherwise the
                // count is stored, padded to two digits and inserted, so 7 becomes "#07".
                if (activeMode == MODE_PREV_KEY) {
                    if (x == 1) {
                        String text = ((TextField) ((Form) displayable).get(0)).getString();
                        if (text.length() == 0) {
                            return;
                        } else {
                            main.settings.put(main.keyRepetition, text);
                        }
                        if (text.length() == 1) {
                            text = "0" + text;
                        }
                        text = keyPrefix + text;
                        inputText = inputText.substring(0, caretPos) + text + inputText.substring(caretPos);
                    }
                    showScreen(MODE_TEXT);
                }
            }
        } catch (Exception ex) {
            // Errors are reported with the code "sc<mode>:<x>:<step>" and swallowed, so a bad
            // packet or command does not stop later events.
            Utils.reportError("sc" + activeMode + ":" + x + ":" + step, this, ex);
        }
    }

    /**
     * Scroll requests sent but not yet answered; sendMessage allows at most 3 of them, or 1 in
     * low-latency mode.
     */
    public volatile int pendingMoves;

    /**
     * Single entry point for commands (mode 0), painting (mode 1) and keys (mode 2). Being
     * synchronized, it runs them one at a time, and keys are dropped while a frame is awaited.
     */
    public synchronized void dispatch(int mode, Command command, Displayable screen, Graphics graph, int key) {
        handlingEvent = true;
        if (mode == 0) {
            handleCommand(command, screen);
        }
        if (mode == 1) {
            paintScreen(graph);
        }
        if (mode == 2) {
            if (!awaitingReply) {
                handleKey(key);
            }
        }
        handlingEvent = false;
    }

    /**
     * Unsigned little-endian 16-bit value from receivedData: the bytes 0x34, 0x12 give 0x1234,
     * which is 4660.
     */
    int readShort(int offset) {
        return (receivedData[offset] & 255) + (receivedData[offset + 1] & 255) * 256;
    }

    /**
     * Leaves keyboard mode and drops collected modifiers and the key menu. pointerState -1 matches
     * none of the pointer modes, so nothing is drawn over the picture until a key picks a mode.
     * The direct-input command is restored only when the main screen is current.
     */
    public void cancelInput() {
        if (pointerState == 3) {
            pendingKeys = "";
            menuOpen = false;
            menuItems = null;
            heldKey = 0;
            pointerState = -1;
            if (activeMode == MODE_MAIN) {
                inputCommand = addCommand(this, main.keyDirectIn, Command.ITEM, 10);
            }
        }
    }

    //--------------- key moves pointer or moves desktop rect
    protected void keyPressed(int key) {
        if (lowLatency) {         // key presses cancel scrollings... if pending
            if (pendingMoves != 0 || handlingEvent) {
                return;
            }
        }
        // keys mapped to commands
        if (keyMenuEnabled && (keyMenuActive || key == main.autoMenu)) {
            // Key-menu path from BaseCanvas: the key is looked up as a command and run through
            // commandAction, and the canvas is repainted even when no command matches.
            Command cmd = findCommand(key);
            if (cmd != null) {
                commandAction(cmd, this);
            }
            repaint();
            return;
        }
        // Every other key reaches handleKey through dispatch.
        dispatch(2, null, null, null, key);
    }
    /**
     * Entries of the keyboard-mode menu in display order; paintScreen draws index 0 in bold and
     * the three before the last (Ctrl, Alt, Shift) in italic.
     */
    private String[] fullKeyNames = {
        "Input off",
        "Tab",
        "PgUp",
        "PgDn",
        "Home",
        "End",
        "Delete",
        "CtrlAltDel",
        "Windows",
        "Menu",
        "Ctrl",
        "Alt",
        "Shift",
        "F 1-12",};

    /**
     * Menu entries handled specially on confirm: index 0 leaves keyboard mode, 4 opens the F key
     * list, and 1 to 3 are collected as held modifiers. Matching uses ==, which works because
     * these literals and those in fullKeyNames are the same interned strings.
     */
    private String[] modifierNames = {
        "Input off",
        "Ctrl",
        "Alt",
        "Shift",
        "F 1-12",};

    /**
     * Items of the open key menu, filled from fullKeyNames when the menu opens and set to null
     * when it closes.
     */
    private Vector menuItems;

    /**
     * Handles one key in order: the keyboard-mode path on the communicator device type, then
     * autoSelect, then the digit, '*' and '#' shortcuts, and finally the arrows, which move the
     * pointer or overview rectangle or scroll the desktop. x only tracks progress for the error
     * report.
     */
    protected void handleKey(int key) {
        int x = 0;
        try {
            x++;
            // Keyboard mode and its menu exist only on this device type; elsewhere keys go
            // straight to the shortcuts below.
            if (main.deviceType == main.deviceNokiaCommunicator) {
                String keyName = "";
                if (menuOpen) {
                    // confirm the selected menu entry
                    if (key == 10) {
                        // The selected item is menuStart plus menuCursor, wrapped: with 14 items,
                        // start 12 and cursor 3 give 15, which wraps to item 1, "Tab".
                        int found = menuStart + menuCursor;
                        if (found >= menuItems.size()) {
                            found -= menuItems.size();
                        }
                        String name = (String) menuItems.elementAt(found);
                        if (heldKey == 0) {
                            // modifiers are collected, other entries are sent
                            int i = 0;
                            for (; i < modifierNames.length; i++) {
                                if (modifierNames[i] == name) {
                                    break;
                                }
                            }
                            if (i < modifierNames.length) {
                                switch (i) {
                                    case 0:
                                        cancelInput();
                                        break;
                                    case 4:
                                        withModifiers = false;
                                        showScreen(MODE_FKEYS);
                                        break;
                                    default:
                                        // Modifiers accumulate: choosing Ctrl and then Alt gives
                                        // "#Ctrl#Alt", which paintScreen shows at the top.
                                        pendingKeys += "#" + name;
                                        break;
                                }
                            } else {
                                // special keys
                                i = 0;
                                for (; i < keyNames.length; i++) {
                                    if (keyNames[i] == name) {
                                        break;
                                    }
                                }
                                // Only names found in keyNames with a non-empty short form are
                                // shortened: "Windows" is sent as "#Win", while "Tab" and "PgUp"
                                // are sent as they are.
                                if (i < keyNames.length && keyShortNames[i].length() > 0) {
                                    sendMessage(4, "#" + keyShortNames[i]);
                                } else {
                                    sendMessage(4, "#" + name);
                                }

                            }
                        } else {
                            // send with the held keys
                            sendMessage(4, pendingKeys + name);
                            pendingKeys = "";
                        }

                        // Any confirm closes the menu and resets heldKey.
                        heldKey = 0;
                        menuOpen = false;
                        menuItems = null;
                        repaint();
                        return;
                    }
                    // move the menu cursor
                    if (heldKey == 0 || heldKey != key) {
                        // Key code 9 steps forward; the game actions UP and LEFT step back, and
                        // RIGHT and DOWN step forward. menuCursor may leave 0 to size-1 here;
                        // paintScreen folds it back into range and moves menuStart.
                        if (key == 9) {
                            menuCursor++;
                            repaint();
                            return;
                        }
                        switch (getGameAction(key)) {
                            case UP:
                                menuCursor--;
                                break;

                            case LEFT:
                                menuCursor--;
                                break;

                            case RIGHT:
                                menuCursor++;
                                break;

                            case DOWN:
                                menuCursor++;
                                break;
                        }
                        repaint();
                        return;
                    } else {
                        // set cycled to next
                        menuCursor++;
                        repaint();
                        return;
                    }
                }

                // Keyboard mode: every key except code 9 is sent at once, prefixed with any
                // collected modifiers, which are then cleared.
                if (pointerState == 3) {
                    if (key == 9) {
                        // Key code 9 opens the menu at its first entry.
                        menuItems = new Vector();
                        for (int i = 0; i < fullKeyNames.length; i++) {
                            menuItems.addElement(fullKeyNames[i]);
                        }
                        // show menu
                        menuCursor = 0;
                        menuStart = 0;
                        heldKey = 0;
                        menuOpen = true;
                        repaint();
                        return;
                    }
                    // special keys
                    if (key == 8) {
                        keyName = "#vk08";
                    }
                    if (key == 27) {
                        keyName = "#Esc";
                    }
                    if (key == 32) {
                        keyName = "#Sp";
                    }
                    if (key == 10) {
                        keyName = "#Enter";
                    }
                    if (key == 131) {
                        keyName = "#Left";
                    }
                    if (key == 132) {
                        keyName = "#Right";
                    }
                    // letters
                    if (keyName.length() == 0) {
                        // Any other code is sent as the character with that value, so 'a' (97)
                        // goes out as "a", or as "#Ctrla" with Ctrl held.
                        keyName = "" + (char) key;
                    }
                    if (keyName.length() > 0) {
                        sendMessage(4, pendingKeys + keyName);
                    }

                    // Repaints only when modifiers were shown, so their label is removed.
                    if (pendingKeys.length() > 0) {
                        repaint();
                    }
                    pendingKeys = "";
                    return;
                }
                // action of the current pointer mode
                if (key == 10) {
                    // Outside keyboard mode, key code 10 runs the current mode's action, the same
                    // as main.autoSelect below: overview zooms in, pointer clicks, and scroll
                    // requests the whole desktop.
                    switch (pointerState) {
                        case 0:
                            sendMessage(1, "");
                            break;
                        case 1:
                            sendMessage(0, "C");
                            break;
                        case 2:
                            zoomSaved = 1;
                            zoom = 1;
                            sendMessage(2, "");
                            break;
                    }
                    repaint();
                    return;
                }
            }
            x++;
            x++;
            boolean scrolling = false;
            x++;   // find key actions
            // A zero main.autoSelect never matches, so no select key is active then.
            if (main.autoSelect != 0 && main.autoSelect == key) {
                switch (pointerState) {
                    case 0:
                        sendMessage(1, "");
                        break;
                    case 1:
                        sendMessage(0, "C");
                        break;
                    case 2:
                        zoomSaved = 1;
                        zoom = 1;
                        sendMessage(2, "");
                        break;
                }
                repaint();
                return;
            }
            x++;
            // Shortcut keys; any key not listed falls through to the arrow handling below.
            switch (key) {
                case 9:
                    // Enters keyboard mode on the communicator device type and removes the
                    // direct-input and zoom-in commands while that mode lasts.
                    if (main.deviceType == main.deviceNokiaCommunicator) {
                        pointerState = 3;
                        if (inputCommand != null) {
                            discardCommand(inputCommand);
                        }
                        inputCommand = null;
                        if (pendingCommand != null) {
                            discardCommand(pendingCommand);
                        }
                        pendingCommand = null;
                        repaint();
                    }
                    break;
                // '#' opens an empty editor.
                case KEY_POUND:
                    inputText = "";
                    showScreen(MODE_TEXT);
                    break;

                // Scroll mode is available only while scrollCommand exists, that is, while only
                // part of the desktop is sent.
                case KEY_STAR:
                    if (scrollCommand != null) {
                        pointerState = 2;
                        repaint();
                    }
                    break;

                // 0 opens the key list in its send-at-once form.
                case KEY_NUM0:
                    withModifiers = false;
                    showScreen(MODE_KEYS);
                    break;

                // 1 enters pointer mode centred on the image and removes the zoom-in command; if
                // pointer mode is already on, it clicks at the pointer.
                case KEY_NUM1:
                    if (pointerState != 1) {
                        pointerState = 1;
                        viewX = imageWidth / 2;
                        viewY = imageHeight / 2;
                        if (pendingCommand != null) {
                            discardCommand(pendingCommand);
                        }
                        pendingCommand = null;
                        repaint();
                    } else {
                        sendMessage(0, "C");
                    }
                    break;
                // 2 and 3 send a double click and a right click in pointer mode; in any other mode
                // they only switch to pointer mode through the 1 case.
                case KEY_NUM2:
                    if (pointerState != 1) {
                        handleKey(Canvas.KEY_NUM1);
                    } else {
                        sendMessage(0, "D");
                    }
                    break;

                case KEY_NUM3:
                    if (pointerState != 1) {
                        handleKey(Canvas.KEY_NUM1);
                    } else {
                        sendMessage(0, "R");
                    }
                    break;

                // 4, 5 and 6 open the overview rectangle for factor 1, 2 or 3, only where the
                // scaled image still fits inside the desktop, matching the size list in
                // showScreen.
                case KEY_NUM4:
                    if (imageWidth < desktopWidth && imageHeight < desktopHeight) {
                        setZoom(1);
                    }
                    break;

                case KEY_NUM5:
                    if (imageWidth * 2 < desktopWidth && imageHeight * 2 < desktopHeight) {
                        setZoom(2);
                    }
                    break;

                case KEY_NUM6:
                    if (imageWidth * 3 < desktopWidth && imageHeight * 3 < desktopHeight) {
                        setZoom(3);
                    }
                    break;

                // 7 is also the refresh command's key; sendMessage mode 3 only sets the
                // connection's messageType.
                case KEY_NUM7:
                    sendMessage(3, "");
                    break;

                // 8 zooms into the overview rectangle and is ignored in other modes.
                case KEY_NUM8:
                    if (pointerState == 0) {
                        sendMessage(1, "");
                    }
                    break;

                // 9 requests the whole desktop at zoom 1.
                case KEY_NUM9:
                    zoomSaved = 1;
                    zoom = 1;
                    sendMessage(2, "");
                    break;
                default:
                    scrolling = true;
            }
            x++;
            if (scrolling == false) {
                return;
            }

            x = 20;
            int scrollDirection = 0;
            x++;

            // Arrows are read as game actions; other unlisted keys also reach here but pass
            // through the direction switch without moving anything.
            scrollDirection = getGameAction(key);
            long t = System.currentTimeMillis();
            // Keys less than 500 ms apart accelerate, with moveStep going 1, 4, 10, 22 and staying
            // at 22 once 20 is passed; a slower key resets it to 1.
            if (lastKeyTime + 500 > t) {
                if (moveStep < 20) {
                    moveStep++;
                    moveStep *= 2;
                }
            } else {
                moveStep = 1;
            }
            lastKeyTime = t;
            x++;
            boolean scrollAtEdge = false;
            // Edge scrolling needs a known desktop of which only part is sent, the setting turned
            // on, and pointer mode.
            if (desktopWidth != 0 && (desktopWidth != desktopMaxX || desktopHeight != desktopMaxY)) {
                if (edgeScroll) {
                    if (pointerState == 1) {
                        scrollAtEdge = true;
                    }
                }
            }
            x++;
            switch (scrollDirection) {
                // In pointer and overview modes the position moves and stops at 0. At the edge in
                // pointer mode the desktop scrolls up by 30 percent, and the pointer is placed
                // where the old top edge will appear: desktopHeight 480 and scrollY0 100 give 144,
                // capped at 100, then divided by zoom.
                case UP:

                    if (pointerState < 2) {
                        viewY -= moveStep;
                        if (viewY < 0) {
                            viewY = 0;
                            if (scrollAtEdge) {
                                viewY = desktopHeight * 30 / 100;
                                if (scrollY0 - viewY < 0) {
                                    viewY = scrollY0;
                                }
                                viewY /= zoom;
                                sendMessage(12, "");
                            }
                        }
                    }
                    // In scroll mode the arrow only scrolls the desktop.
                    if (pointerState == 2) {
                        sendMessage(12, "");
                    }
                    break;
                // Left mirrors up, with mode 10 scrolling left.
                case LEFT:
                    if (pointerState < 2) {
                        viewX -= moveStep;
                        if (viewX < 0) {
                            viewX = 0;
                            if (scrollAtEdge) {
                                viewX = desktopWidth * 30 / 100;
                                if (scrollX0 - viewX < 0) {
                                    viewX = scrollX0;
                                }
                                viewX /= zoom;
                                sendMessage(10, "");
                            }
                        }
                    }
                    if (pointerState == 2) {
                        sendMessage(10, "");
                    }

                    break;
                case RIGHT:
                    // The position moves in every mode and is then clamped: in pointer mode at the
                    // image edge, and in overview mode so the rectangle stays inside the visible
                    // area.
                    viewX += moveStep;
                    if (pointerState == 1 && viewX > imageWidth) {
                        viewX = imageWidth;
                        if (scrollAtEdge) {
                            // Right-edge scroll: the shift is 30 percent of the desktop width,
                            // capped by the room left before desktopMaxX, divided by zoom and
                            // measured back from the right edge. A 640-wide area at scrollX0 0
                            // with desktopMaxX 1024 gives 192 at zoom 1, so viewX becomes
                            // imageWidth minus 192.
                            viewX = desktopWidth * 30 / 100;
                            if (scrollX0 + desktopWidth + viewX > desktopMaxX) {
                                viewX = desktopMaxX - (scrollX0 + desktopWidth);
                            }
                            viewX /= zoom;
                            viewX = imageWidth - viewX;
                            sendMessage(11, "");
                        }

                    }
                    if (pointerState == 0 && viewX > visibleWidth - zoomedWidth) {
                        viewX = visibleWidth - zoomedWidth;
                    }
                    if (pointerState == 2) {
                        sendMessage(11, "");
                    }

                    break;
                case DOWN:
                    // Down mirrors right, with mode 13 scrolling down.
                    viewY += moveStep;
                    if (pointerState == 1 && viewY > imageHeight) {
                        viewY = imageHeight;
                        if (scrollAtEdge) {
                            viewY = desktopHeight * 30 / 100;
                            if (scrollY0 + desktopHeight + viewY > desktopMaxY) {
                                viewY = desktopMaxY - (scrollY0 + desktopHeight);
                            }
                            viewY /= zoom;
                            viewY = imageHeight - viewY;
                            sendMessage(13, "");
                        }
                    }
                    if (pointerState == 0 && viewY > visibleHeight - zoomedHeight) {
                        viewY = visibleHeight - zoomedHeight;
                    }
                    if (pointerState == 2) {
                        sendMessage(13, "");
                    }

                    break;
            }
            x++;
            repaint();
        } catch (Exception ex) {
            // The report code "sk<key>:<x>" gives the key and how far handling got.
            Utils.reportError("sk" + key + ":" + x, this, ex);
        }
    }

    /**
     * Held keys repeat through keyPressed, so they share its low-latency drop and the arrow
     * acceleration.
     */
    protected void keyRepeated(int key) {
        keyPressed(key);
    }
    /**
     * Zoom of the frame being requested. An overview zoom-in sets it from zoomLevel, full-desktop
     * requests reset it to 1, and scroll steps are scaled by it.
     */
    public volatile int zoom = 1;
    /**
     * Zoom fixed when a frame header arrives and used to map that frame's rectangles into the
     * buffer.
     */
    private int zoomSaved = 1;
    /**
     * Factor chosen through the size list or keys 4 to 6; it takes effect on the next overview
     * zoom-in.
     */
    public volatile int zoomLevel = 1;

    /**
     * Painting also goes through dispatch, so it never runs during packet or key handling; the
     * base class paint runs afterwards on the same Graphics.
     */
    protected void paint(Graphics graph) {
        dispatch(1, null, null, graph, 0);
        super.paint(graph);
    }

    protected void paintScreen(Graphics graph) {
        try {
            // solid background
            if (needsClear) {
                graph.setColor(0);
                graph.fillRect(0, 0, screenWidth, main.screenHeight);
                needsClear = false;
            }
            // draw current screen

            graph.drawImage(frameBuffer, 0, 0, 0);

            // draw pointer
            if (pointerState == 1) {
                // The pointer image is drawn with its top-left corner at viewX, viewY.
                graph.drawImage(Utils.getImage(3), viewX, viewY, 0);
            }

            // draw arrows and zoom
            if (pointerState == 2) {
                graph.drawImage(Utils.getImage(0), 5, 5, 0);
            }

            // keyboard mode
            if (pointerState == 3) {
                if (!menuOpen) {
                    // The keyboard-mode icon sits at the bottom left and is hidden while the menu
                    // covers that area.
                    graph.drawImage(Utils.getImage(13), 5, screenHeight - 6 - 11, 0);
                }
                // held keys
                graph.setFont(plainFont);
                if (pendingKeys.length() > 0) {
                    // Collected modifiers are shown as "Ctrl+Alt+" for "#Ctrl#Alt", in a white box
                    // 6 pixels wider than the text, centred at the top.
                    String prn = pendingKeys.substring(1);
                    prn = prn.replace('#', '+') + '+';
                    graph.setColor(0xffffff);
                    int ms = plainFont.stringWidth(prn) + 6;
                    graph.fillRect((screenWidth - ms) / 2, 0, ms, lineHeight + 4);
                    graph.setColor(0x000000);
                    graph.drawString(prn, screenWidth / 2, 3, Graphics.TOP | Graphics.HCENTER);
                    graph.drawLine((screenWidth - ms) / 2, 0, (screenWidth - ms) / 2, lineHeight + 4);
                    graph.drawLine((screenWidth + ms) / 2, 0, (screenWidth + ms) / 2, lineHeight + 4);
                    graph.drawLine((screenWidth - ms) / 2, 0, (screenWidth + ms) / 2, 0);
                    graph.drawLine((screenWidth - ms) / 2, lineHeight + 4, (screenWidth + ms) / 2, lineHeight + 4);

                }
            }

            //draw menu
            if (menuOpen) {
                // The menu occupies one text line plus 4 pixels at the bottom of the canvas.
                int menuLevel = screenHeight - lineHeight - 4;
                int mSize = 0;

                // Cursor past the right end: menuStart advances, wrapping, and the cursor is held
                // on the last item. The loop then walks left from the selected item, adding item
                // widths until the screen is full, the start is reached or every item has been
                // counted.
                if (menuCursor > 0) {
                    if (menuCursor >= menuItems.size()) {
                        // correct cursor value add to shift size
                        menuStart++;
                        if (menuStart >= menuItems.size()) {
                            menuStart = 0;
                        }
                        menuCursor = menuItems.size() - 1;
                    }

                    // menu buildup from cursor back towards start
                    int x = 1;
                    int i = menuStart + menuCursor;
                    if (i >= menuItems.size()) {
                        i -= menuItems.size();
                    }

                    do {
                        // Widths follow the same font rules as the drawing loop, each plus 6
                        // pixels: bold for item 0 or when heldKey is set, italic for the three
                        // items before the last, plain otherwise.
                        String text = (String) menuItems.elementAt(i);
                        // active bold
                        if (heldKey != 0) {
                            x += boldFont.stringWidth(text) + 6;
                        } else {
                            if (i == 0) {
                                x += boldFont.stringWidth(text) + 6;
                            } else {
                                if (i < menuItems.size() - 4 || i >= menuItems.size() - 1) {
                                    x += plainFont.stringWidth(text) + 6;
                                } else {
                                    x += italicFont.stringWidth(text) + 6;
                                }
                            }
                        }
                        mSize++;

                        i--;
                        if (i == -1) {
                            i = menuItems.size() - 1;
                        }

                        // while not enough buildwidth
                    } while (x < screenWidth && mSize - 1 != menuCursor && mSize < menuItems.size());

                    // cursor does not fit the screen -> roll the list
                    if (x >= screenWidth) {
                        mSize -= 2; // dismiss the last successfully placed element
                        // Start and cursor shift by the same amount, so the selected item stays
                        // the same but is now drawn at position mSize, the last one that fits.
                        menuStart += menuCursor - mSize;
                        if (menuStart >= menuItems.size()) {
                            menuStart -= menuItems.size();
                        }
                        menuCursor -= menuCursor - mSize;
                    }
                }

                // Cursor before the left end: menuStart moves back by the overshoot, wrapping, and
                // the first visible item is selected.
                if (menuCursor < 0) {
                    // correct cursor value add to shift size
                    menuStart += menuCursor;
                    if (menuStart < 0) {
                        menuStart = menuItems.size() + menuStart;
                    }
                    menuCursor = 0;
                }

                // menu buildup from start to end
                int i = menuStart;
                int x = 1;
                mSize = 0;

                // draw
                graph.setFont(plainFont);
                // Items are drawn left to right from menuStart until the screen width or the item
                // count is reached; the selected position is drawn inverted.
                do {
                    // emphasize first elements
                    if (heldKey != 0) {	// buttons
                        graph.setFont(boldFont);
                    } else {			// bottom switch
                        if (i == 0) {
                            graph.setFont(boldFont);
                        } else {
                            if (i >= menuItems.size() - 4 && i < menuItems.size() - 1) {
                                graph.setFont(italicFont);
                            }
                        }
                    }

                    String text = (String) menuItems.elementAt(i);
                    int width = graph.getFont().stringWidth(text);
                    if (mSize == menuCursor) {
                        graph.setColor(0x000000);
                    } else {
                        graph.setColor(0xffffff);
                    }
                    graph.fillRect(x, menuLevel, width + 6, screenHeight);
                    if (mSize == menuCursor) {
                        graph.setColor(0xffffff);
                    } else {
                        graph.setColor(0x000000);
                    }
                    graph.drawString(text, x + 2, menuLevel + 3, Graphics.TOP | Graphics.LEFT);
                    graph.setColor(0x000000);
                    // Bold and italic are undone after each item, so the next one starts plain.
                    if (i == 0) {
                        graph.setFont(plainFont);
                    }
                    if (i >= menuItems.size() - 4 && i < menuItems.size() - 1) {
                        graph.setFont(plainFont);
                    }
                    // Each item gets a left border; the end and bottom borders follow the loop.
                    graph.drawLine(x - 1, menuLevel, x - 1, screenHeight);
                    x += width + 6;

                    // inc
                    i++;
                    if (i >= menuItems.size()) {
                        i = 0;
                    }

                    mSize++;
                    // while enough left
                } while (x < screenWidth && mSize < menuItems.size());

                // end border
                graph.setColor(0x000000);
                graph.drawLine(x, menuLevel, x, screenHeight);
                graph.drawLine(0, menuLevel, x, menuLevel);

                // bottom border
                graph.drawLine(0, screenHeight - 1, x, screenHeight - 1);
            }

            // draw icon
            if (showIcon) {
                graph.setColor(0xffffff);
                graph.fillRect(screenWidth / 2 - 6, 5, 12, 12);
                graph.drawImage(Utils.getImage(6), screenWidth / 2 - 6, 5, 0);
            }

            // The overview rectangle is drawn twice, black outside and white one pixel in, so it
            // shows against dark and light pictures.
            if (pointerState == 0) {
                graph.setColor(0);
                graph.drawRect(viewX, viewY, zoomedWidth, zoomedHeight);
                graph.setColor(0xffffff);
                graph.drawRect(viewX + 1, viewY + 1, zoomedWidth - 2, zoomedHeight - 2);
            }

            // clear the area below the screen buffer
            if (main.screenHeight != screenHeight) {
                graph.setColor(0);
                graph.fillRect(0, screenHeight, screenWidth, main.screenHeight - screenHeight);
            }
        } catch (Exception ex) {
            // Paint errors are reported with the code "sp", and the rest of that frame's drawing
            // is skipped.
            Utils.reportError("sp", this, ex);
        }

    }

    // ------------------ network communication
    public void sendMessage(int mode, String text) {
        // take and send command
        int scrollX = scrollX0;
        int scrollY = scrollY0;
        int width = desktopWidth;
        int height = desktopHeight;
        int screenX = screenWidth;
        int screenY = screenHeight;
        boolean reply = false;

        String message = "";
        // send key
        if (mode == 4) {
            // A key message is "K " plus the text, for example "K #Esc".
            message = "K " + text;
        }
        // mouse action
        if (mode == 0) {
            // The pointer is mapped to desktop pixels: viewX 80 on a 160-wide image of a 640-wide
            // area at scrollX0 100 gives 100 + 320 = 420.
            scrollX = scrollX0 + viewX * desktopWidth / imageWidth;
            scrollY = scrollY0 + viewY * desktopHeight / imageHeight;
            String data = Utils.intToString(scrollX) + " " + Utils.intToString(scrollY);
            // Hold ("B") uses a hex field form instead of decimal coordinates.
            if (text.equals("B")) {
                data = "0000" + Utils.toHexLE(scrollX) + Utils.toHexLE(scrollY) + "0100";
            }
            message = "M " + text + " " + data;
        }

        // update image
        if (mode == 1 || mode == 2) {
            if (mode == 1) {
                // Zoom-in: the rectangle's corner is mapped to desktop pixels, clamped so that the
                // screen size times zoom still fits inside desktopMaxX by desktopMaxY, and rounded
                // down to a multiple of zoom, so 301 at zoom 2 becomes 300.
                zoom = zoomLevel;
                scrollX = scrollX0 + viewX * desktopWidth / imageWidth;
                scrollY = scrollY0 + viewY * desktopHeight / imageHeight;
                if(scrollX+screenWidth*zoom>desktopMaxX){
                    scrollX=desktopMaxX-screenWidth*zoom;
                }
                if(scrollY+screenHeight*zoom>desktopMaxY){
                    scrollY=desktopMaxY-screenHeight*zoom;
                }
                scrollY=scrollY/zoom*zoom;                
                scrollX=scrollX/zoom*zoom;

                // The requested area is the canvas size times zoom, so 176x208 at zoom 2 asks for
                // 352x416.
                width = screenWidth * zoom;
                height = screenHeight * zoom;
            }

            if (mode == 2) {
                // Full desktop: area and origin are zero, and with main.keyPropDesk set to 1 the
                // screen size is sent negated.
                if (main.settings.getInt(main.keyPropDesk) == 1) {
                    screenX *= -1;
                    screenY *= -1;
                }
                height = 0;
                width = 0;
                scrollX = 0;
                scrollY = 0;
            }
            // clear screen buffer
            Graphics ig = frameBuffer.getGraphics();
            ig.setColor(0x000000);
            ig.fillRect(0, 0, screenWidth, screenHeight);

            // The wait label is split at its first space into two centred lines; a label without a
            // space is not drawn.
            String line1 = main.labels.get(main.keyPleaseWait);
            if (line1.indexOf(" ") != -1) {
                String line2 = line1.substring(line1.indexOf(" ") + 1);
                line1 = line1.substring(0, line1.indexOf(" "));
                ig.setColor(0xffffff);
                ig.fillRect((screenWidth - ig.getFont().stringWidth(line1)) / 2 - 2, (screenHeight - ig.getFont().getHeight()) / 2 - 2, ig.getFont().stringWidth(line1) + 4, ig.getFont().getHeight() * 2 + 4);
                ig.setColor(0x000000);
                ig.drawString(line1, (screenWidth - ig.getFont().stringWidth(line1)) / 2, (screenHeight - ig.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                ig.drawString(line2, (screenWidth - ig.getFont().stringWidth(line2)) / 2, (screenHeight + ig.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }

            // update screen setup parameters
            pointerState = 1;
            viewX = imageWidth / 2;
            viewY = imageHeight / 2;
            if (pendingCommand != null) {
                discardCommand(pendingCommand);
            }
            pendingCommand = null;
            awaitingReply = true;

            // A frame request is "S x y width height screenX screenY palette", with the palette
            // taken from settings.
            message = "S " + Utils.intToString(scrollX) + " " + Utils.intToString(scrollY) + " " + Utils.intToString(width) + " " + Utils.intToString(height) + " " + Utils.intToString(screenX) + " " + Utils.intToString(screenY) + " " + main.settings.get(main.keyScreenPal);
            reply = true;
            repaint();
        }

        // Mode 3 queues nothing; it only sets the connection's messageType.
        if (mode == 3) {
            if (owner.connection != null) {
                owner.connection.messageType = 1;
            }
            return;
        }

        // do all the moves if not awaiting results
        if (!awaitingReply) {
            // Scroll modes are sent only while fewer than 3 scrolls (1 in low-latency mode) are
            // unanswered; further ones are dropped.
            if (mode >= 10 && pendingMoves < (lowLatency ? 1 : 3)) {
                int delta = 30;
                int dx = 0, dy = 0;

                if (mode == 10) {
                    // The shift is 30 percent of the area width, such as 192 for 640, and negative
                    // to the left; it is then clamped so the area stays within 0 to desktopMaxX.
                    dx = -(width * delta) / 100;
                }
                if (mode == 11) {
                    dx = width * delta / 100;
                }

                if (dx != 0) {
                    if (scrollX0 + dx + width > desktopMaxX) {
                        dx = desktopMaxX - scrollX0 - width;
                    }
                    if (scrollX0 + dx < 0) {
                        dx = -scrollX0;
                    }
                    // Rounding to the zoom: p moves dx one zoom step toward zero. If less than one
                    // step is left the scroll is cancelled; otherwise dx becomes p truncated to a
                    // zoom multiple, minus zoom. At zoom 1, dx 192 gives p 191 and dx 190.
                    int p = dx;
                    if (p > 0) {
                      p += -zoom;
                    } else {
                      p += zoom;
                    }
                    if (p < zoom && p > -zoom) {
                        dx = 0;
                    } else {
                        dx = p / zoom * zoom - zoom;
                        scrollX0 += dx;
                    }
                }

                // The vertical shift works the same way on height and desktopMaxY.
                if (mode == 12) {
                    dy = -(height * delta) / 100;
                }
                if (mode == 13) {
                    dy = height * delta / 100;
                }

                if (dy != 0) {
                    if (scrollY0 + dy + height > desktopMaxY) {
                        dy = desktopMaxY - scrollY0 - height;
                    }
                    if (scrollY0 + dy < 0) {
                        dy = -scrollY0;
                    }

                    int p = dy;
                    if (p > 0) {
                      p += -zoom;
                    } else {
                      p += zoom;
                    }
                    if (p < zoom && p > -zoom) {
                        dy = 0;
                    } else {
                        dy = p / zoom * zoom - zoom;
                        scrollY0 += dy;
                    }
                }
                // The buffer is replaced by a black copy shifted against the scroll (divided by
                // zoom), so the kept part shows at once while new rectangles are awaited.
                if (dx != 0 || dy != 0) {
                    Image i = Image.createImage(screenWidth, screenHeight);
                    Graphics g = i.getGraphics();
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(frameBuffer, -dx / zoom, -dy / zoom, 0);
                    frameBuffer = i;

                    // The scroll message carries only the shift, and pendingMoves counts it until
                    // a type 2 or type 1 packet arrives.
                    message = "S " + Utils.intToString(dx) + " " + Utils.intToString(dy) + " 0 0 0 0 0";
                    pendingMoves++;
                }
            }
        }

        // send to remote
        if (owner.connection != null && message.length() > 0) {
            // reply is true only for frame requests. An empty message, such as a scroll that
            // rounded to zero or one blocked by awaitingReply, is not queued.
            owner.connection.queue(message, reply, null);
        }
    }

    /**
     * Enters overview mode for a zoom factor. The rectangle shows which part of the picture a
     * zoomed frame would cover and is centred in the visible area; the zoom-in command is added
     * only if it is missing.
     */
    private void setZoom(int level) {
        zoomLevel = level;
        pointerState = 0;

        if (pendingCommand == null) {
            pendingCommand = addCommand(this, main.keyZoomIn, Command.ITEM, 2);
        }

        // The rectangle size is the image size times the canvas share of the desktop times the
        // factor: image 160, canvas 176, desktop 1024 and factor 2 give 160*176*2/1024 = 55.
        zoomedWidth = (imageWidth * screenWidth) * zoomLevel / desktopWidth;
        zoomedHeight = (imageHeight * screenHeight) * zoomLevel / desktopHeight;

        viewX = (visibleWidth - zoomedWidth) / 2;
        viewY = (visibleHeight - zoomedHeight) / 2;
        // Centring above uses the unclamped size; these clamps only limit the drawn rectangle to
        // the image.
        if (zoomedWidth > imageWidth) {
            zoomedWidth = imageWidth;
        }
        if (zoomedHeight > imageHeight) {
            zoomedHeight = imageHeight;
        }
        repaint();
    }
}
