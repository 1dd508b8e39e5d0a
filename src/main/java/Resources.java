import java.util.Hashtable;
import java.util.Vector;

/**
 * The key=value lines of /r/<name>.c (UTF-8); items keeps the keys in file order when listed.
 */
public class Resources {
	public Vector items = new Vector();
	private Hashtable table = new Hashtable();

	public Resources(String name, boolean listed) {
		try {
			// Anything past 16384 bytes is cut off, possibly mid-line.
			byte[] data = Utils.loadResource(name, 16384);
			String text = new String(data, "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end == -1) {
					end = text.length();
				}
				String line = text.substring(start, end);
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				int equals = line.indexOf('=');
				// Lines with no '=' or starting with '=' are skipped; the value keeps any later
				// '='. A repeated key keeps its last value but is listed twice.
				if (equals > 0) {
					table.put(line.substring(0, equals), line.substring(equals + 1));
					if (listed) {
						items.addElement(line.substring(0, equals));
					}
				}
				start = end + 1;
			}
		} catch (Exception e) {
			// On failure the table keeps what was read so far.
			Utils.reportError("r" + name, this, e);
		}
	}

	/** The text under key, or the key itself when there is none. */
	public String get(String key) {
		String value = lookup(key);
		return value == null ? key : value;
	}

	public String lookup(String key) {
		return (String) table.get(key);
	}

	public void put(String key, String value) {
		table.put(key, value);
	}
}
