/*
 * Immutable version number; toString joins the parts with dots, so major 1, minor 0 and build 1
 * print as 1.0.1.
 */
package com.welvifen.grFinger;

/**
 * The engine's version: major.minor.build.
 */
public class Version {

    private final byte major;
    private final byte minor;
    private final int build;

    public Version(byte major, byte minor, int build)
    {
      this.major = major;
      this.minor = minor;
      this.build = build;
    }

    public String toString()
    {
      return major + "." + minor + "." + build;
    }
}
