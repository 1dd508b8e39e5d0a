package crypto;

import java.util.Random;

/**
 * XTEA: 64-bit blocks, a 128-bit key, 32 cycles. encrypt() gives an 8-byte IV block, sent
 * plain, then the data padded PKCS#5 to a multiple of 8 and encrypted, chained to the IV when
 * chaining is true (CBC), else each block alone (ECB, the IV block is still sent).
 */
public class Cipher {
    private static final int DELTA = 0x9E3779B9;
    private static Random random = new Random(System.currentTimeMillis());

    public boolean chaining = false;
    private int[] key = new int[4];

    public void init(byte[] k) {
        for (int i = 0; i < 4; i++) {
            key[i] = readInt(k, i * 4);
        }
    }

    public byte[] encrypt(byte[] data) {
        // pad is 1 to 8, never 0, so decrypt can always read the count from the last byte: 13
        // bytes get pad 3 and 24 bytes out, 16 bytes get a whole block of eights and 32 out.
        int pad = 8 - data.length % 8;
        byte[] out = new byte[8 + data.length + pad];
        for (int i = 0; i < 8; i++) {
            // The IV bytes come from one Random shared by all instances and seeded with the clock.
            out[i] = (byte) random.nextInt();
        }
        System.arraycopy(data, 0, out, 8, data.length);
        for (int i = 8 + data.length; i < out.length; i++) {
            out[i] = (byte) pad;
        }
        // Without chaining v0 and v1 are still read and updated but never used.
        int v0 = readInt(out, 0), v1 = readInt(out, 4);
        for (int p = 8; p < out.length; p += 8) {
            int b0 = readInt(out, p), b1 = readInt(out, p + 4);
            if (chaining) {
                b0 ^= v0;
                b1 ^= v1;
            }
            int sum = 0;
            for (int r = 0; r < 32; r++) {
                b0 += (((b1 << 4) ^ (b1 >>> 5)) + b1) ^ (sum + key[sum & 3]);
                sum += DELTA;
                b1 += (((b0 << 4) ^ (b0 >>> 5)) + b0) ^ (sum + key[(sum >>> 11) & 3]);
            }
            writeInt(out, p, b0);
            writeInt(out, p + 4, b1);
            // Each ciphertext block chains into the next.
            v0 = b0;
            v1 = b1;
        }
        return out;
    }

    /**
     * Reverses encrypt for len bytes of data from off (the IV block first). A length that is
     * not a multiple of 8 or a bad padding gives back what could be decrypted, unpadded as far
     * as the last byte allows; the caller's checksum or comparison finds the damage.
     */
    public byte[] decrypt(byte[] data, int off, int len) {
        // The first 8 bytes are the IV, so 24 bytes give 2 blocks and anything under 16 an empty
        // array.
        int blocks = len / 8 - 1;
        if (blocks <= 0) {
            return new byte[0];
        }
        byte[] out = new byte[blocks * 8];
        int v0 = readInt(data, off), v1 = readInt(data, off + 4);
        for (int b = 0; b < blocks; b++) {
            int p = off + 8 + b * 8;
            int c0 = readInt(data, p), c1 = readInt(data, p + 4);
            int b0 = c0, b1 = c1;
            // Starts at the sum encrypt ends on and undoes the rounds in reverse, so the two key
            // choices swap order.
            int sum = DELTA * 32;
            for (int r = 0; r < 32; r++) {
                b1 -= (((b0 << 4) ^ (b0 >>> 5)) + b0) ^ (sum + key[(sum >>> 11) & 3]);
                sum -= DELTA;
                b0 -= (((b1 << 4) ^ (b1 >>> 5)) + b1) ^ (sum + key[sum & 3]);
            }
            if (chaining) {
                b0 ^= v0;
                b1 ^= v1;
            }
            writeInt(out, b * 8, b0);
            writeInt(out, b * 8 + 4, b1);
            // Chains from the ciphertext as read, not from the decrypted block.
            v0 = c0;
            v1 = c1;
        }
        int pad = out[out.length - 1] & 0xff;
        // A last byte outside 1 to 8 removes nothing.
        if (pad < 1 || pad > 8) {
            pad = 0;
        }
        byte[] plain = new byte[out.length - pad];
        System.arraycopy(out, 0, plain, 0, plain.length);
        return plain;
    }

    /**
     * Big-endian, both here and in writeInt.
     */
    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
            | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
