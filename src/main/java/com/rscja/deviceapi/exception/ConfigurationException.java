/*
 * Checked exception that carries only a message, thrown when a module's configuration cannot be
 * built.
 */
package com.rscja.deviceapi.exception;

/**
 * Thrown when no configuration can be built for a module on this device.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
