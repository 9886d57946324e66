package com.eltanix.bf_core.security;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Simple utility to provide a wrapper for the java SHA1 calculations
 */
public class SHA1 {
	// ======================================
	// Instance Members
	// ======================================
	private MessageDigest m_digester = null;
	
  // ======================================
  // Public Methods
  // ======================================
	
  /**
   * Returns the length of the SHA1 digest in bytes.
   * Always returns zero when SHA1 is not available.
   */
  public static int getDigestLength() {
    // A throwaway digester is created only to read the length; for SHA1 that is 20 bytes, or 0
    // when the algorithm is missing.
    MessageDigest digester = null;
    try {
      digester = MessageDigest.getInstance("SHA1");
    } catch (NoSuchAlgorithmException e) {
      return 0;
    }
    return digester.getDigestLength();
  }

  /**
   * Calculates the SHA1 digest for a given byte array.
   * @param a_inBytes Bytes to digest.
   * @return The digest bytes.
   * @throws NoSuchAlgorithmException thrown when SHA1 is not available.
   */
  public static byte[] digest(byte[] a_inBytes) throws NoSuchAlgorithmException {
    // A new instance per call, so static use shares no state between threads.
    SHA1 sha = new SHA1();
    sha.update(a_inBytes);
    return sha.finish();
  }

  /**
   * Create an SHA1 digester.
   * @throws NoSuchAlgorithmException thrown when SHA1 is not available.
   */
  public SHA1() throws NoSuchAlgorithmException {
    // The name "SHA1" has no hyphen; only a provider that accepts this alias can create the
    // digester.
    m_digester = MessageDigest.getInstance("SHA1");
    // A freshly created digest is already clean, so this reset changes nothing.
    m_digester.reset();
  }

  /**
   * Update the digested data.
   * @param a_inBytes Bytes to add to the digest.
   */
  public void update(byte[] a_inBytes) {
    m_digester.update(a_inBytes);
  }

  /**
   * Update the digested data.
   * @param a_inBytes Bytes to add to the digest.
   * @param a_inOffset Start offset in array.
   * @param a_inLength Number of bytes to digest.
   */
  public void update(byte[] a_inBytes, int a_inOffset, int a_inLength) {
    m_digester.update(a_inBytes, a_inOffset, a_inLength);
  }

  /**
   * Update the digested data.
   * @param a_inBuffer Bytes to add to the digest.
   */
  public void update(ByteBuffer a_inBuffer) {
    // Reads from the buffer position up to its limit and moves the position forward.
    m_digester.update(a_inBuffer);
  }

  /**
   * Finish the digest calculation.
   */
  public byte[] finish() {
    // digest() also resets the state, so the instance can be reused for a new hash.
    return m_digester.digest();
  }

  
}
