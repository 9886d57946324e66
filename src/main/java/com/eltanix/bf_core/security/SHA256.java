package com.eltanix.bf_core.security;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Simple wrapper for the SHA-256 message digest.
 */
public class SHA256 {
  // ======================================
  // Member Variables
  // ======================================
  MessageDigest m_digester = null;
  
  // ======================================
  // Public Methods
  // ======================================
  
  /**
   * Determine the SHA256 length specification.
   * @return Length of bytes in a SHA256 digest format.
   */
  public static int getDigestLength() {
    // A throwaway digester is created only to read the length; for SHA-256 that is 32 bytes, or 0
    // when the algorithm is missing.
    MessageDigest digester = null;
    try {
      // The name "SHA256" has no hyphen; a provider that knows only "SHA-256" throws, and 0 is
      // returned.
      digester = MessageDigest.getInstance("SHA256");
    } catch (NoSuchAlgorithmException e) {
      // If we don't have SHA256 available - return 0 length.
      return 0;
    }
    return digester.getDigestLength();
  }

  /**
   * Calculates the SHA256 digest for a given byte array.
   * @param a_inBytes Source data to create digested data.
   * @return Digested array of bytes.
   * @throws NoSuchAlgorithmException Thrown if the digest cannot be created for the algorithm specified.
   */
  public static byte[] digest(byte[] a_inBytes) throws NoSuchAlgorithmException {
    // A new instance per call, so static use shares no state between threads.
    SHA256 sha = new SHA256();
    sha.update(a_inBytes);
    return sha.finish();
  }

  /**
   * Create an SHA256 digester.
   * @throws NoSuchAlgorithmException Thrown if the SHA256 algorithm is not available.
   */
  public SHA256() throws NoSuchAlgorithmException {
    // Uses the same unhyphenated name, so it throws under the same conditions in which
    // getDigestLength returns 0.
    m_digester = MessageDigest.getInstance("SHA256");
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
   * @param a_inBuffer Bytes buffer for digesting data.
   */
  public void update(ByteBuffer a_inBuffer) {
    // Reads from the buffer position up to its limit and moves the position forward.
    m_digester.update(a_inBuffer);
  }

  /**
   * Finish the digest calculation.
   * @return Digested data.
   */
  public byte[] finish() {
    // digest() also resets the state, so the instance can be reused for a new hash.
    return m_digester.digest();
  }
}
