/*
 * Hashes "abc" with MD5, SHA1 and SHA256 in two ways: through the static one-shot digest and
 * through instances fed in pieces, as byte arrays with offset and length or as ByteBuffers. Both
 * ways must match the same lowercase hex constants. The second test shows that reset throws away
 * input fed since the last finish, so the next digest covers only new bytes.
 */
package com.eltanix.bf_core.security;

import com.eltanix.testing.AppTestCase;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The engine's digests, one-shot and fed in parts, against the published "abc" vectors. */
public class DigestTest extends AppTestCase {
	/**
	 * Lowercase hex digests of "abc": 32, 40 and 64 characters for the 16, 20 and 32 byte digests.
	 */
	private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";
	private static final String SHA1_ABC = "a9993e364706816aba3e25717850c26c9cd0d89d";
	private static final String SHA256_ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

	@Test
	public void oneShotAndIncrementalDigestsAgreeWithKnownDigests() throws Exception {
		byte[] abc = "abc".getBytes("US-ASCII");
		assertEquals(MD5_ABC, hex(MD5.digest(abc), MD5.getDigestLength()));
		assertEquals(SHA1_ABC, hex(SHA1.digest(abc), SHA1.getDigestLength()));
		assertEquals(SHA256_ABC, hex(SHA256.digest(abc), SHA256.getDigestLength()));

		MD5 md5 = new MD5();
		// Offset 1 and length 2 of "xab" feed only "ab", so a digest that also took the 'x' would
		// not match.
		md5.update("xab".getBytes("US-ASCII"), 1, 2);
		md5.update(ByteBuffer.wrap("c".getBytes("US-ASCII")));
		assertEquals(MD5_ABC, hex(md5.finish(), 16));
		SHA1 sha1 = new SHA1();
		sha1.update("a".getBytes("US-ASCII"));
		sha1.update("bc".getBytes("US-ASCII"));
		assertEquals(SHA1_ABC, hex(sha1.finish(), 20));
		SHA256 sha256 = new SHA256();
		sha256.update("ab".getBytes("US-ASCII"));
		sha256.update(ByteBuffer.wrap("c".getBytes("US-ASCII")));
		assertEquals(SHA256_ABC, hex(sha256.finish(), 32));
	}

	@Test
	public void finishAndResetStartTheNextDigestAfresh() throws Exception {
		MD5 md5 = new MD5();
		md5.update("abc".getBytes("US-ASCII"));
		md5.finish();
		// These bytes come after finish and are discarded by reset, so only the second "abc"
		// reaches the final digest.
		md5.update("junk".getBytes("US-ASCII"));
		md5.reset();
		md5.update("abc".getBytes("US-ASCII"));
		assertEquals(MD5_ABC, hex(md5.finish(), 16));
	}

	private static String hex(byte[] digest, int length) {
		assertEquals(length, digest.length);
		// BigInteger(1, ...) reads the bytes as a positive number and the width, twice the byte
		// count, keeps leading zeros; a digest starting with 0x00 would otherwise print two
		// characters short.
		return String.format("%0" + (length * 2) + "x", new BigInteger(1, digest));
	}
}
