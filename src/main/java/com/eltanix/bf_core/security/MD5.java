package com.eltanix.bf_core.security;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Simple utility to provide a wrapper for the java MD5 calculations
 */
public class MD5 {
	// ======================================
	// Instance Members
	// ======================================
	private MessageDigest m_digester = null;
	
  // ======================================
  // Public Methods
  // ======================================
	
  /**
   * Returns the length of the MD5 digest in bytes.
   * Always returns zero when MD5 is not available.
   */
  public static int getDigestLength() {
    // A throwaway digester is created only to read the length; for MD5 that is 16 bytes.
    MessageDigest digester = null;
    try {
      digester = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      return 0;
    }
    return digester.getDigestLength();
  }

  /**
   * Calculates the MD5 digest for a given byte array.
   * @param a_inBytes Bytes to digest.
   * @return The digest bytes.
   * @throws NoSuchAlgorithmException thrown when MD5 is not available.
   */
  public static byte[] digest(byte[] a_inBytes) throws NoSuchAlgorithmException {
    // A new instance per call, so static use shares no state between threads.
    MD5 md5 = new MD5();
    md5.update(a_inBytes);
    return md5.finish();
  }

  /**
   * Create an MD5 digester.
   * @throws NoSuchAlgorithmException thrown when MD5 is not available.
   */
  public MD5() throws NoSuchAlgorithmException {
    // Each instance owns its MessageDigest and keeps state across update calls, so it must not be
    // shared between threads without locking.
    m_digester = MessageDigest.getInstance("MD5");
  }

  /**
   * Reset the digester state.
   */
  public void reset() {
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
