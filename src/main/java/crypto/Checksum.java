package crypto;

/**
 * CRC-32 as PNG and zip use it (polynomial 0xEDB88320, table driven).
 */
public class Checksum {
    private static int[] table;
    private int crc;

    public Checksum() {
        // Built once, by the first instance, and shared by all; two threads racing here would both
        // build the same values.
        if (table == null) {
            int[] t = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
                }
                t[n] = c;
            }
            table = t;
        }
        reset();
    }

    public void reset() {
        crc = 0xFFFFFFFF;
    }

    public void update(byte[] b, int off, int len) {
        int c = crc;
        for (int i = off; i < off + len; i++) {
            c = table[(c ^ b[i]) & 0xff] ^ (c >>> 8);
        }
        crc = c;
    }

    /** The CRC of the bytes so far, 0 to 0xFFFFFFFF. */
    public long getValue() {
        // The register starts at all ones and is inverted here; the mask gives the unsigned value
        // as a long.
        return (~crc) & 0xFFFFFFFFL;
    }
}
