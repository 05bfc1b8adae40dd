package com.welvifen.grFinger;

/**
 * Told when a finger is put on a sensor and taken off it.
 */
public interface FingerCallBack {

    /**
     * In the tests, onFingerDown comes before the image and onFingerUp after it.
     */
    void onFingerDown(String idSensor);

    void onFingerUp(String idSensor);
}
