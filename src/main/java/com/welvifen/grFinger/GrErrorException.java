package com.welvifen.grFinger;

/**
 * Thrown by GrFinger when the engine returns an error code; the code is in the message.
 */
public class GrErrorException extends Exception {

    public GrErrorException(int code)
    {
      // The message is fixed text plus the code, e.g. "GrFinger error -113"; tests compare it
      // whole.
      super("GrFinger error " + code);
    }
}
