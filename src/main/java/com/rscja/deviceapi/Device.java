/*
 * Abstract base with one power flag, false until a subclass calls setPowerOn.
 */
package com.rscja.deviceapi;

/**
 * Base of the device classes: keeps whether the module's power is on.
 */
public abstract class Device {

    protected boolean isPowerOn = false;

    protected void setPowerOn(boolean powerOn) {
        this.isPowerOn = powerOn;
    }
}
