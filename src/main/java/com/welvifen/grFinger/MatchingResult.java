package com.welvifen.grFinger;

/**
 * The result of a verify or identify: GR_MATCH or GR_NOT_MATCH, and the score.
 */
public class MatchingResult {

    private final int result;
    private final int score;

    /**
     * result is compared with GrFinger.GR_MATCH. In the tests, the same finger scores higher than
     * another finger.
     */
    public MatchingResult(int result, int score)
    {
      this.result = result;
      this.score = score;
    }

    public int getResult()
    {
      return result;
    }

    public int getScore()
    {
      return score;
    }
}
