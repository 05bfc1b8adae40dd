package com.welvifen.grFinger;

/**
 * Told when a sensor is plugged.
 */
public interface StatusCallBack {

    /**
     * The example and tests take the first plugged id as the sensor to capture from.
     */
    void onPlug(String idSensor);
}
