/*
 * Bundles a pixel array with its width, height and resolution; the constructor keeps the caller's
 * array itself rather than a copy and checks nothing, so its length need not equal width times
 * height.
 */
package com.welvifen.grFinger;

/**
 * A fingerprint image: 8-bit grey pixels, row by row.
 */
public class FingerprintImage {

    private final byte rawImage[];
    private final int width;
    private final int height;
    private final int resolution;

    public FingerprintImage(byte rawImage[], int width, int height, int resolution)
    {
      this.rawImage = rawImage;
      this.width = width;
      this.height = height;
      this.resolution = resolution;
    }

    public byte[] getRawImage()
    {
      return rawImage;
    }

    public int getWidth()
    {
      return width;
    }

    public int getHeight()
    {
      return height;
    }

    public int getResolution()
    {
      return resolution;
    }
}
