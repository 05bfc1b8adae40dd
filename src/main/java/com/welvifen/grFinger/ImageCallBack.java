package com.welvifen.grFinger;

/**
 * Told when a sensor has an image.
 */
public interface ImageCallBack {

    /**
     * Gets the image together with the id of the sensor it came from.
     */
    void onImage(String idSensor, FingerprintImage image);
}
