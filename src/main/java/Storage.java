import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * One RMS record store: each record holds a key and its value. Entries added with put(null, v)
 * are keyed by their record id, so a higher key is a newer entry; keys lists them oldest first.
 */
public class Storage {
	public Vector keys = new Vector();
	public int freeSpace;
	private Hashtable values = new Hashtable();
	private Hashtable recordIds = new Hashtable();
	private RecordStore store;
	private String name;
	private int max;

	public Storage(String name, int max) {
		this.name = name;
		this.max = max;
		try {
			store = RecordStore.openRecordStore(name, true);
			int count = store.getNextRecordID();
			// Ids run from 1 to below the next id; a deleted id throws and is skipped, so keys end
			// up in id order, oldest first.
			for (int id = 1; id < count; id++) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
					String key = in.readUTF();
					values.put(key, in.readUTF());
					recordIds.put(key, new Integer(id));
					keys.addElement(key);
				} catch (Exception e) {
					// a deleted record id
				}
			}
			freeSpace = store.getSizeAvailable();
		} catch (Exception e) {
			Utils.reportError("st" + name, this, e);
		}
	}

	public String get(String key) {
		String value = key == null ? null : (String) values.get(key);
		return value == null ? "" : value;
	}

	/** 0 when absent, -1 when the value is not a number. */
	public int getInt(String key) {
		// get gives "" for an absent key, hence 0.
		return get(key).length() == 0 ? 0 : Utils.parseInt(get(key));
	}

	public void putInt(String key, int value) {
		put(key, Integer.toString(value));
	}

	/**
	 * A null key adds a new entry and a null value moves the entry to the top; both return the
	 * key the entry is kept under now.
	 */
	public synchronized String put(String key, String value) {
		try {
			if (key != null && value == null) {
				if (!values.containsKey(key)) {
					return key;
				}
				// Moving to the top is a delete and a fresh add under a new, higher record id key.
				value = get(key);
				remove(key);
				key = null;
			}
			byte[] record;
			if (key == null) {
				// The key is the id the new record is expected to get, so later entries have
				// higher keys.
				key = Integer.toString(store.getNextRecordID());
				record = encode(key, value);
				store.addRecord(record, 0, record.length);
				recordIds.put(key, new Integer(Integer.parseInt(key)));
				keys.addElement(key);
			} else {
				record = encode(key, value);
				Integer id = (Integer) recordIds.get(key);
				if (id == null) {
					recordIds.put(key, new Integer(store.addRecord(record, 0, record.length)));
					keys.addElement(key);
				} else {
					store.setRecord(id.intValue(), record, 0, record.length);
				}
			}
			values.put(key, value);
			// freeSpace is refreshed after each write.
			freeSpace = store.getSizeAvailable();
		} catch (Exception e) {
			Utils.reportError("sp" + name, this, e);
		}
		return key;
	}

	public synchronized void remove(String key) {
		Integer id = (Integer) recordIds.get(key);
		if (id == null) {
			return;
		}
		try {
			store.deleteRecord(id.intValue());
		} catch (Exception e) {
			Utils.reportError("sr" + name, this, e);
		}
		// The entry is forgotten even when the record could not be deleted.
		recordIds.remove(key);
		values.remove(key);
		keys.removeElement(key);
	}

	public synchronized void clear() {
		while (keys.size() > 0) {
			remove((String) keys.elementAt(0));
		}
	}

	/**
	 * Adds a history entry as the newest, dropping an equal older one and the oldest past max.
	 */
	public synchronized void add(String value) {
		// Scanned from the end so a removal does not shift the indexes still to visit.
		for (int i = keys.size() - 1; i >= 0; i--) {
			if (get((String) keys.elementAt(i)).equals(value)) {
				remove((String) keys.elementAt(i));
			}
		}
		put(null, value);
		// max 0 means no limit; index 0 is the oldest.
		while (max > 0 && keys.size() > max) {
			remove((String) keys.elementAt(0));
		}
	}

	public synchronized void loadList(Vector listKeys, Vector listValues) {
		// Newest first.
		for (int i = keys.size() - 1; i >= 0; i--) {
			listKeys.addElement(keys.elementAt(i));
			listValues.addElement(get((String) keys.elementAt(i)));
		}
	}

	private static byte[] encode(String key, String value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeUTF throws for more than 65535 encoded bytes; put then reports it and stores
		// nothing.
		out.writeUTF(key);
		out.writeUTF(value);
		out.close();
		return bytes.toByteArray();
	}
}
