/*
 * Computes an MD5 digest. Bytes are buffered into a 64-byte block, and each full block is folded
 * into the four-word state by transform. digest() pads the message, appends its bit length, reads
 * the state out as bytes and then resets, so one instance can hash several messages in turn.
 */
package crypto;

/**
 * MD5 (RFC 1321). update(String) feeds the low byte of each char, so callers pass text that
 * Utils.escapeUnicode has already reduced to chars of 0xFF or less.
 */
public class Encryptor {
    /**
     * Left-rotate amounts, four per round: step i uses S[(i / 16) * 4 + i % 4], so step 17 uses
     * S[5] = 9.
     */
    private static final int[] S = {
        7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21
    };
    // K[i] = floor(abs(sin(i + 1)) * 2^32)
    private static final int[] K = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee,
        0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be,
        0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa,
        0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed,
        0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c,
        0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05,
        0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039,
        0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1,
        0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
    };

    /**
     * Running hash words A to D; block holds 0 to 63 pending bytes between calls; count is every
     * byte fed, including padding.
     */
    private int[] state = new int[4];
    private byte[] block = new byte[64];
    private int blockLength;
    private long count;

    public Encryptor() {
        reset();
    }

    public void reset() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        blockLength = 0;
        count = 0;
    }

    public void update(String s) {
        for (int i = 0; i < s.length(); i++) {
            update((byte) s.charAt(i));
        }
    }

    private void update(byte b) {
        block[blockLength++] = b;
        count++;
        if (blockLength == 64) {
            transform();
            blockLength = 0;
        }
    }

    /** Returns the 16-byte digest and resets the state. */
    public byte[] digest() {
        // The bit count is taken before padding, because the padding bytes pass through update and
        // raise count.
        long bits = count * 8;
        update((byte) 0x80);
        // Example: after 55 message bytes, 0x80 fills byte 56 and no zeros follow; after 56, the
        // zeros run through a transform into the next block.
        while (blockLength != 56) {
            update((byte) 0);
        }
        for (int i = 0; i < 8; i++) {
            // Length low byte first; the eighth byte fills the block and triggers the final
            // transform.
            update((byte) (bits >>> (8 * i)));
        }
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Each state word is written low byte first: byte i comes from word i / 4, shifted by
            // 8 * (i % 4).
            out[i] = (byte) (state[i / 4] >>> (8 * (i % 4)));
        }
        reset();
        return out;
    }

    /** The digest as 32 lower-case hex digits. */
    public String digestString() {
        byte[] d = digest();
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < d.length; i++) {
            // The & 15 drops the sign extension of a negative byte.
            sb.append("0123456789abcdef".charAt((d[i] >> 4) & 15));
            sb.append("0123456789abcdef".charAt(d[i] & 15));
        }
        return sb.toString();
    }

    private void transform() {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            // Sixteen little-endian message words.
            x[i] = (block[i * 4] & 0xff) | ((block[i * 4 + 1] & 0xff) << 8)
                | ((block[i * 4 + 2] & 0xff) << 16) | ((block[i * 4 + 3] & 0xff) << 24);
        }
        int a = state[0], b = state[1], c = state[2], d = state[3];
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) % 16;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) % 16;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) % 16;
            }
            // Registers rotate each step: the new a is the old d, and only b gets the freshly
            // mixed value.
            int t = d;
            d = c;
            c = b;
            int r = S[(i / 16) * 4 + i % 4];
            int sum = a + f + K[i] + x[g];
            // Rotate left; r is between 4 and 23, so 32 - r is a valid shift.
            b = b + ((sum << r) | (sum >>> (32 - r)));
            a = t;
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
