/*
 * Decrypts a byte array into a UTF-8 string with the JCE Cipher API. transformationFor turns a
 * CipherMode number into a transformation name, and decrypt pairs that cipher with a fixed 16-byte
 * key built in place. It inits the cipher for decryption and runs doFinal over the whole input in
 * one call. Any failure, including an unknown mode, surfaces as a SecurityException.
 */
package jp.co.velralio.tamago.clicker.controller.support.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StringDecryptor {

  public static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * Mode numbers run from 1 to 3, and transformationFor indexes VALUES with mode - 1. values()
   * hands out a copy, so callers cannot change the lookup table.
   */
  public static final class CipherMode {
    protected CipherMode() {}
    public static final int ECB_PADDED = 1;
    public static final int DEFAULT = 2;
    public static final int AES = 3;
    private static final int[] VALUES = {ECB_PADDED, DEFAULT, AES};

    public static int[] values() {
      return VALUES.clone();
    }
  }

  /**
   * Mode 1 yields the padded ECB transformation. Modes 2 and 3 yield the bare algorithm name,
   * which leaves mode and padding to the provider's defaults. Mode 0 or 4 falls outside the array.
   */
  private static String transformationFor(final int pMode) {
    ByteBuffer tempBuffer;
    // 未定義のモードは例外となり、復号失敗として扱われる
    switch (CipherMode.values()[pMode - 1]) {
      case CipherMode.ECB_PADDED:
        /*========================================
         * AES/ECB/PKCS5Padding
         *========================================*/
        tempBuffer = ByteBuffer.allocate(20); // 20 is the length of AES/ECB/PKCS5Padding
        tempBuffer.put((byte) 'A');
        tempBuffer.put((byte) 'E');
        tempBuffer.put((byte) 'S');
        tempBuffer.put((byte) '/');
        tempBuffer.put((byte) 'E');
        tempBuffer.put((byte) 'C');
        tempBuffer.put((byte) 'B');
        tempBuffer.put((byte) '/');
        tempBuffer.put((byte) 'P');
        tempBuffer.put((byte) 'K');
        tempBuffer.put((byte) 'C');
        tempBuffer.put((byte) 'S');
        tempBuffer.put((byte) '5');
        tempBuffer.put((byte) 'P');
        tempBuffer.put((byte) 'a');
        tempBuffer.put((byte) 'd');
        tempBuffer.put((byte) 'd');
        tempBuffer.put((byte) 'i');
        tempBuffer.put((byte) 'n');
        tempBuffer.put((byte) 'g');
        break;

      case CipherMode.DEFAULT:
      case CipherMode.AES:
      default:
        tempBuffer = ByteBuffer.allocate(3); // 3 is the length of AES
        tempBuffer.put((byte) 'A');
        tempBuffer.put((byte) 'E');
        tempBuffer.put((byte) 'S');
    }

    // Decoded with the platform default charset, which is fine here because every byte is ASCII.
    return new String(tempBuffer.array());
  }

  public static String decrypt(final byte[] pEncryptData, final int pMode) {
    try {
      // Sixteen bytes make a 128-bit AES key. The last byte is written explicitly so that every
      // position is set.
      ByteBuffer mHeaderBuffer = ByteBuffer.allocate(16);
      mHeaderBuffer.put((byte) 'K');
      mHeaderBuffer.put((byte) 'E');
      mHeaderBuffer.put((byte) 'Y');
      mHeaderBuffer.put((byte) '_');
      mHeaderBuffer.put((byte) 'P');
      mHeaderBuffer.put((byte) 'L');
      mHeaderBuffer.put((byte) 'A');
      mHeaderBuffer.put((byte) 'C');
      mHeaderBuffer.put((byte) 'E');
      mHeaderBuffer.put((byte) 'H');
      mHeaderBuffer.put((byte) 'O');
      mHeaderBuffer.put((byte) 'L');
      mHeaderBuffer.put((byte) 'D');
      mHeaderBuffer.put((byte) 'E');
      mHeaderBuffer.put((byte) 'R');
      mHeaderBuffer.put((byte) 0);
      byte[] mHeader = mHeaderBuffer.array();

      // The key spec always uses the bare algorithm name whatever pMode is, since SecretKeySpec
      // needs only the algorithm and not the mode or padding.
      String algorithm = transformationFor(CipherMode.AES);
      SecretKeySpec mKey = new SecretKeySpec(mHeader, algorithm);

      Cipher cipher = Cipher.getInstance(transformationFor(pMode));
      cipher.init(Cipher.DECRYPT_MODE, mKey);
      byte[] data = cipher.doFinal(pEncryptData);
      return new String(data, UTF8);
    } catch (Exception e) {
      Throwable cause = e.getCause();
      throw new SecurityException("decryption failed", cause);
    }
  }
}
