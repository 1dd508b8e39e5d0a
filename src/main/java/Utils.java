/*
 * Static helpers for a MIDP application: error reporting into the main instance's settings and
 * message list, hex and escape encoding, parsing of length-prefixed field records, byte-order
 * conversion, and loading of jar resources and cached images. Records read by getField and
 * buildAddress use the format prefixWithLength produces: a hex length, a space, then the value,
 * repeated. On the Nokia Communicator device type, createCommand and setListener share the static
 * command state. Each screen's createCommand calls must come before its setListener call, which
 * may add an exit command and then resets that state for the next screen.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class Utils {
  /**
   * Counts commands created since the last setListener call, but only on the Communicator device
   * type.
   */
  public static int commandCount = 0;
  public static Displayable currentDisplay = null;
  /**
   * Set when a back, exit or cancel command was remapped to EXIT, so setListener adds no second
   * exit command.
   */
  public static boolean commandFlagged= false;

  /**
   * Lazily built cache of 15 images indexed by id; getImage fills it.
   */
  private static Image [] images = null;

  /**
   * Builds "place:class:" plus the exception's message and toString, appends place and "_" to the
   * settings key "E", alerts the user, prints the text, and logs it as a type 2 Message.
   */
  public static void reportError(String place, Object obj, Exception e) {
    String msg = place + ":" + (obj == null ? "null" : obj.getClass().getName()) + ":";
    if (e != null) {
      msg += e.getMessage() + ":" + e.toString();
    }

    if (main.getInstance().settings != null) {
      main.getInstance().settings.put("E", main.getInstance().settings.get("E") + place + "_");
    }

    // The place "aa" is recorded and logged but shows no alert.
    if (!place.equals("aa")) {
      main.getInstance().showAlert(main.keyError, "Crash " + msg, null);
    }

    printLine(msg);
    if (main.getInstance().messages != null) {
      main.getInstance().messages.addElement(new Message(2, msg));
    }
  }

  /**
   * The length is in lowercase hex, so prefixWithLength("hello", "") gives "5 hello", and a
   * 26-character string gets the prefix "1a ".
   */
  public static String prefixWithLength(String s, String pre) {
    return pre + toHexString(s.length()) + " " + s;
  }

  /**
   * Each byte becomes two lowercase hex digits and a space, so {0x0A, 0xFF} gives "0a ff ".
   */
  public static String toHex(byte [] k) {
    StringBuffer key = new StringBuffer(k.length * 2);
    for (int i = 0; i < k.length; i++) {
      if ((k[i] & 0xFF) < 0x10) {
        key.append("0");
      }
      key.append(Long.toString(k[i] & 0xFF, 16));
      key.append(" ");
    }
    return key.toString();
  }

  /**
   * Little-endian: b[off] is the lowest byte, so {1, 0, 0, 0} reads as 1.
   */
  public static long readLong(byte [] b, int off) {
    // The top byte is widened before the shift, so the result is the unsigned 32-bit value.
    return (((long)(b[3+off] & 0xff) << 24) | ((b[2+off] & 0xff) << 16) |
           ((b[1+off] & 0xFF) << 8)  | (b[off] & 0xFF));
  }

  /**
   * On the Communicator, back, exit and cancel become EXIT and every other type becomes ITEM. The
   * parent is remembered for setListener. The command is added to the parent only when it is
   * non-null.
   */
  public static Command createCommand(Displayable parent, String label, int type, int pri) {
    if (main.deviceType == main.deviceNokiaCommunicator) {
      if (type == Command.BACK || type == Command.EXIT || type == Command.CANCEL) {
        type = Command.EXIT;
        commandFlagged = true;
      } else {
        type = Command.ITEM;
      }

      commandCount += 1;
      currentDisplay = parent;
    }

    // Label is a key into main.labels, not the shown text.
    Command c = new Command(main.getInstance().labels.get(label), type, pri);
    if (parent != null) {
      parent.addCommand(c);
    }

    return c;
  }

  /**
   * True only when ref.length equals len and the len bytes of data from index from equal ref. A
   * range past the end of data returns false before any byte is read.
   */
  public static boolean regionMatches(byte [] ref, byte [] data, int from, int len) {
    if (ref.length != len || from + len > data.length) {
      return false;
    }

    int i = 0;
    // Stops at the first differing byte, leaving i below ref.length.
    while (i < ref.length && ref[i] == data[i + from])
      i += 1;

    if (i < ref.length) {
      return false;
    }
    return true;
  }

  /**
   * Returns 2 when the Siemens file class exists. Returns 1 when the FileConnection version
   * property is longer than one character and the JSR-75 class loads. Otherwise, or on any
   * exception, it returns -1.
   */
  public static int detectFileApi() {
    try {
      if (Utils.classExists("com.siemens.mp.io.File")) {
        return 2;
      }

      String proto = System.getProperty("microedition.io.file.FileConnection.version");
      if (proto == null || proto.length() <= 1 || !Utils.classExists("javax.microedition.io.file.FileConnection")) {
        return -1;
      }

      return 1;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Joins two record fields with '@': fields 0 and 1, or fields 4 and 5 when multi is set. For
   * example, "4 user7 example" gives "user@example".
   */
  public static String buildAddress(String record, boolean multi) {
    int base = 0;
    if (multi) {
      base = 4;
    }

    return Utils.getField(0 + base, record) + '@' + Utils.getField(1 + base, record);
  }

  /**
   * Reads "/r/<name>.c" from the jar, up to maxSize bytes, and returns a copy trimmed to the bytes
   * read. It returns null when the resource is missing or empty.
   */
  public static byte [] loadResource(String name, int maxSize) {
    byte [] ret = null;
    InputStream in = null;

    try {
      in = main.getInstance().getClass().getResourceAsStream("/r/" + name + ".c");
      if (in == null) {
        return null;
      }

      byte [] data = new byte[maxSize];

      int start = 0;
      int b = 0;
      // Runs until end of stream or until the buffer is full; a read that returns 0 simply loops
      // again.
      while (b != -1 && start < maxSize) {
        if (start == 0) {
          b = in.read(data);
        } else {
          // Later reads ask for 64 bytes, or what is left of the array.
          b = in.read(data, start, Math.min(64, maxSize - start));
        }

        if (b > 0) {
          start += b;
        }
      }

      // No bytes read at all is treated like end of stream, giving null.
      if (start > 0) {
        b = start;
      } else {
        b = -1;
      }

      if (b == -1) {
        ret = null;
      } else {
        ret = new byte[b];
        System.arraycopy(data, 0, ret, 0, b);
      }

      in.close();
    } catch (Exception e) {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Exception closing) {
      }
    }

    return ret;
  }

  /**
   * id must be 0 to 14. A failed load leaves the slot null, so the next call tries to load it
   * again.
   */
  public static Image getImage(int id) {
    if (images == null) {
      images = new Image[15];
      for (int i = 0; i < 15; i++) {
        images[i] = null;
      }
    }

    if (images[id] == null) {
      images[id] = loadImage("/r/" + intToString(id) + ".png");
    }

    return images[id];
  }

  /**
   * Sizes of 100 or more are shown in hundreds of bytes with one decimal, truncated. So 1536
   * becomes 15, shown as "1.5 Kb", and 250 becomes "2", padded to "02", shown as "0.2 Kb".
   */
  public static String formatSize(int size) {
    String str = "";

    if (size < 100) {
      str = size + " Bytes";
    } else {
      str = intToString(size / 100);
      if (str.length() == 1) {
        str = "0" + str;
      }

      str = str.substring(0, str.length() - 1) + "." + str.substring(str.length() - 1) + " Kb";
    }

    return str;
  }

  /**
   * Returns the text between the idx-th start character (zero-based) and the next end character,
   * or null if there are fewer pairs. The search for each pair resumes at the previous end
   * character. For example, ("[a][b]", 1, '[', ']') gives "b".
   */
  public static String substringBetween(String str, int idx, char start, char end) {
    String ret = null;
    int startidx = 0;
    int endidx = 0;

    int i = 0;
    while ((startidx = str.indexOf(start, endidx)) != -1 && (endidx = str.indexOf(end, startidx + 1)) != -1 && i != idx) {
      i += 1;
    }

    if (startidx != -1 && endidx != -1 && i == idx) {
      ret = str.substring(startidx + 1, endidx);
    }

    return ret;
  }

  /**
   * The appended space lets the last token end like the others. Runs of spaces count as one
   * separator, so getToken("a  bc", 1) gives "bc". A missing token gives "".
   */
  public static String getToken(String str, int idx) {
    String tmp = "";

    str = str + " ";
    int last = -1, curr = -1, i = 0;
    while ((curr = str.indexOf(" ", curr + 1)) != -1) {
      if (last + 1 != curr) {
        if (i == idx) {
          tmp = str.substring(last + 1, curr);
          break;
        } else {
          i += 1;
        }
      }
      last = curr;
    }

    return tmp;
  }

  /**
   * Formats epoch seconds in the default time zone as "YYYY.MM.DD HH:MM". One is added to the
   * month because Calendar months start at 0.
   */
  public static String formatDate(int date) {
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    calendar.setTime(new Date((long)(date) * 1000L));

    return intToString(calendar.get(Calendar.YEAR)) + "."
        + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + "."
        + padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + " "
        + padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
        + padTwoDigits(calendar.get(Calendar.MINUTE));
  }

  // fields are stored as "<hex length> <value>" pairs, one after another
  public static String getField(int arg, String str) {
    // Each pass parses the hex length before a space and jumps last past the value, returning the
    // arg-th value. A length that runs past the end makes substring throw, which yields "".
    try {
      int last = 0, curr = 0, i = 0;
      while ((curr = str.indexOf(" ", last)) != -1) {
        last = curr + 1 + parseHex(str.substring(last, curr));

        if (i == arg) {
          return str.substring(curr + 1, last);
        }
        i += 1;
      }
    } catch (Exception e) {}

    return "";
  }

  /**
   * Two hex digits per byte; an odd trailing digit is ignored. A bad pair stops parsing and leaves
   * the remaining bytes zero. The cast maps "ff" to -1.
   */
  public static byte[] hexToBytes(String str) {
    byte[] tmp = new byte[str.length() / 2];

    try {
      for (int i = 0; i < tmp.length; i += 1) {
        String cur = str.substring(i * 2, (i * 2) + 2);
        tmp[i] = (byte) Integer.parseInt(cur, 16);
      }
    } catch (Exception exp) {
      return tmp;
    }

    return tmp;
  }

  public static boolean classExists(String str) {
    try {
      Class.forName(str);
      return true;
    } catch (Exception exp) {
      return false;
    }
  }

  public static Image loadImage(String name) {
    Image img = null;
    try {
      img = Image.createImage(name);
    } catch (Exception e) {}
    return img;
  }

  /**
   * Only the low 32 bits are kept, lowest byte first, so 0x01020304 gives {04, 03, 02, 01}.
   */
  public static byte[] longToBytesLE(long val) {
    byte [] tmp = new byte[4];

    tmp[0] = (byte) val;
    tmp[1] = (byte) (val >>> 8);
    tmp[2] = (byte) (val >>> 16);
    tmp[3] = (byte) (val >>> 24);

    return tmp;
  }

  /**
   * Same four bytes as longToBytesLE, highest byte first.
   */
  public static byte[] longToBytesBE(long val) {
    byte [] tmp = new byte[4];

    tmp[3] = (byte) val;
    tmp[2] = (byte) (val >>> 8);
    tmp[1] = (byte) (val >>> 16);
    tmp[0] = (byte) (val >>> 24);

    return tmp;
  }

  public static String intToString(int val) {
    return Integer.toString(val);
  }

  /**
   * Values below 10 get a leading zero, so 7 gives "07".
   */
  public static String padTwoDigits(int val) {
    if (val >= 10) {
      return intToString(val);
    } else {
      return "0" + Integer.toString(val);
    }
  }

  public static String toHexString(int val) {
    return Integer.toHexString(val);
  }

  public static void printLine(String msg) {
    System.out.println(msg);
  }

  public static void printAndLog(String msg) {
    System.out.println(msg);
    // Unlike reportError, this assumes messages is not null.
    main.getInstance().messages.addElement(new Message(2, msg));
  }

  /**
   * Replaces non-overlapping matches from left to right, so replaceAll("aaa", "aa", "b") gives
   * "ba". An empty pattern returns the input unchanged.
   */
  public static String replaceAll(String where, String from, String to) {
    if (from == null || from.length() == 0) {
      return where;
    }

    String tmp = "";
    int idx = 0, oldidx = 0;
    while (idx < where.length() && (oldidx = where.indexOf(from, idx)) != -1) {
      tmp += where.substring(idx, oldidx) + to;
      idx = oldidx + from.length();
    }

    if (idx < where.length()) {
      tmp += where.substring(idx, where.length());
    }

    return tmp;
  }

  /**
   * On the Communicator, a screen that got commands but no remapped exit receives an EXIT command
   * with label key "_" at priority 30000. The shared state is then cleared so the next screen
   * starts counting from zero.
   */
  public static void setListener(Displayable display, CommandListener listener) {
    if (main.deviceType == main.deviceNokiaCommunicator) {
      if (commandCount != 0 && display == currentDisplay) {
        if (!commandFlagged) {
          createCommand(display, "_", Command.EXIT, 30000);
        }
      }
    }

    display.setCommandListener(listener);

    commandFlagged = false;
    commandCount = 0;
    currentDisplay = null;
  }

  /**
   * Unparseable input returns -1, the same as the string "-1".
   */
  public static int parseInt(String s) {
    int result = -1;

    try {
      result = Integer.parseInt(s);
    } catch (Exception e) {}

    return result;
  }

  public static int parseHex(String s) {
    int result = -1;

    try {
      result = Integer.parseInt(s, 16);
    } catch (Exception e) {}

    return result;
  }

  public static String unescape(byte[] buff, int off, int len) {
    StringBuffer result = new StringBuffer(len);
    boolean plain = true;
    char c;

    for (int i = 0; i < len; i += 1) {
      c = (char) buff[i + off];

      // i + 5 <= len guarantees the four hex digits after 'u' lie within the range.
      if (!plain && c == 'u' && i + 5 <= len) {
        c = (char) parseHex(new String(buff, i + off + 1, 4));
        i += 4;
        plain = true;
      }

      if (c == '\\') {
        plain = !plain;
      }

      if (plain) {
        result.append(c);
      }
    }

    return result.toString();
  }

  public static String escapeUnicode(String thing) {
    if (thing == null) {
      return null;
    }

    int j = thing.length();
    StringBuffer s = new StringBuffer(j);
    for (int i = 0; i < j; i++) {
      char c = thing.charAt(i);
      if (c > 0xFF) {
        String s1 = Integer.toHexString(c);
        while (s1.length() < 4) {
          s1 = '0' + s1;
        }
        s.append("\\u" + s1);
      } else {
        if (c == '\\') {
          s.append(c);  // add '\'
        }
        s.append(c);
      }
    }

    return s.toString();
  }

  /**
   * Writes the low byte and then the next byte, each as two hex digits; higher bits are dropped.
   * For example, 258 gives bits1 1 and bits0 2, so "0201".
   */
  public static String toHexLE(int val) {
    int bits1 = val / 256;
    int bits0 = val - (bits1 * 256);

    String str = "";
    if ((bits0 & 0xFF) < 0x10) {
      str += "0";
    }
    str += Long.toString(bits0 & 0xFF, 16);
    if ((bits1 & 0xFF) < 0x10) {
      str += "0";
    }
    str += Long.toString(bits1 & 0xFF, 16);

    return str;
  }
}
