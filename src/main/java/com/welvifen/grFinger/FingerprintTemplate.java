package com.welvifen.grFinger;

/**
 * A fingerprint template extracted from an image, with its quality.
 */
public class FingerprintTemplate {

    private final byte data[];
    private final int quality;

    /**
     * Copies only the first size bytes, so buffer may be longer. A size over buffer.length throws
     * IndexOutOfBoundsException.
     */
    public FingerprintTemplate(byte buffer[], int size, int quality)
    {
      this.data = new byte[size];
      System.arraycopy(buffer, 0, data, 0, size);
      this.quality = quality;
    }

    /**
     * Hands out the internal copy itself.
     */
    public byte[] getData()
    {
      return data;
    }

    public int getQuality()
    {
      return quality;
    }
}
