/*
 * Checks the crypto classes against fixed output sizes and standard digests, one self-contained
 * test each.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

import crypto.Checksum;
import crypto.Cipher;
import crypto.Encryptor;

/** The sizes and digests that Connection and the PC server rely on. */
public class CryptoTest {
	@Test
	public void cipherGivesTheSizesConnectionExpectsAndDecryptsBack() {
		Cipher cipher = new Cipher();
		cipher.init(new byte[16]);
		// Output sizes: 13 bytes give 24, 16 give 32 and 23 give 32, and decrypting those 32
		// returns exactly the 23 plain bytes.
		assertEquals(24, cipher.encrypt(new byte[13]).length);
		assertEquals(32, cipher.encrypt(new byte[16]).length);
		byte[] plain = "twenty-three bytes long".getBytes();
		byte[] sealed = cipher.encrypt(plain);
		assertEquals(32, sealed.length);
		assertArrayEquals(plain, cipher.decrypt(sealed, 0, 32));
	}

	@Test
	public void chainingHidesRepeatedBlocksAndEachBlockAloneDoesNot() {
		Cipher cipher = new Cipher();
		cipher.init("0123456789abcdef".getBytes());
		byte[] twoEqualBlocks = new byte[16];
		byte[] alone = cipher.encrypt(twoEqualBlocks);
		// Without chaining, the two equal 8-byte blocks encrypt to equal output at bytes 8 to 15
		// and 16 to 23; with chaining they differ, and decrypting still restores them.
		assertArrayEquals(Arrays.copyOfRange(alone, 8, 16), Arrays.copyOfRange(alone, 16, 24));
		cipher.chaining = true;
		byte[] chained = cipher.encrypt(twoEqualBlocks);
		assertFalse(Arrays.equals(Arrays.copyOfRange(chained, 8, 16), Arrays.copyOfRange(chained, 16, 24)));
		assertArrayEquals(twoEqualBlocks, cipher.decrypt(chained, 0, chained.length));
	}

	@Test
	public void md5AndCrc32MatchTheirStandardValues() {
		Encryptor md5 = new Encryptor();
		md5.reset();
		md5.update("abc");
		// The MD5 of "abc" and the CRC-32 of "123456789" must equal their standard check values.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.digestString());
		Checksum crc = new Checksum();
		crc.reset();
		crc.update("123456789".getBytes(), 0, 9);
		assertEquals(0xCBF43926L, crc.getValue());
	}
}
