/*
 * Immutable pair passed to the set...Parameters calls and returned by their getters; it stores
 * values unchecked, and GrFingerTest expects out-of-range ones to be defaulted when set.
 */
package com.welvifen.grFinger;

/**
 * Matching threshold and rotation tolerance of identify or verify.
 */
public class MatchParameters {

    private final int threshold;
    private final int rotationTolerance;

    public MatchParameters(int threshold, int rotationTolerance)
    {
      this.threshold = threshold;
      this.rotationTolerance = rotationTolerance;
    }

    public int getThreshold()
    {
      return threshold;
    }

    public int getRotationTolerance()
    {
      return rotationTolerance;
    }
}
