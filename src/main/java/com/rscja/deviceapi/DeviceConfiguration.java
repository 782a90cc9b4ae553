/*
 * Immutable device name and serial port, built only by builderFingerprintConfiguration, which
 * takes the name from Build.MODEL.
 */
package com.rscja.deviceapi;

import android.os.Build;

import com.rscja.deviceapi.exception.ConfigurationException;

/**
 * Where a module sits on this device: the device name and the serial port it is reached on.
 */
public class DeviceConfiguration {

    private final String deviceName;
    private final String uart;

    private DeviceConfiguration(String deviceName, String uart) {
        this.deviceName = deviceName;
        this.uart = uart;
    }

    /**
     * The device's model string.
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * The fingerprint module's configuration on this device.
     *
     * @throws ConfigurationException when the device reports no model
     */
    public static DeviceConfiguration builderFingerprintConfiguration() throws ConfigurationException {
        String model = getModel();
        // A null or empty model throws rather than yielding a configuration with no name.
        if (model == null || model.isEmpty()) {
            throw new ConfigurationException("Unknown device model, no fingerprint configuration");
        }
        // Every model gets the same port /dev/ttyMT1; only the name follows the model, e.g. model
        // C4000_6582 gives name C4000_6582.
        return new DeviceConfiguration(model, "/dev/ttyMT1");
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getUart() {
        return uart;
    }
}
