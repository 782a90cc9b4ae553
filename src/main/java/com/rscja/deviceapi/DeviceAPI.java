/*
 * Process-wide singleton whose native methods call into the DeviceAPI library; callers obtain it
 * through getInstance and call the Morpho methods on it.
 */
package com.rscja.deviceapi;

/**
 * The bridge to the device's native library, which drives the modules.
 */
public class DeviceAPI {

    private static DeviceAPI single = null;

    static {
        // Runs at class initialization, so a missing library fails with UnsatisfiedLinkError
        // before any instance exists.
        System.loadLibrary("DeviceAPI");
    }

    private DeviceAPI() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized DeviceAPI getInstance() {
        if (single == null) {
            single = new DeviceAPI();
        }
        return single;
    }

    public native int MorphoFingerInit(String device, String uart, int baudrate);

    public native int MorphoFingerFree(String device);

    public native byte[] MorphoCapture(char flag, char encryptflag);

    public native int MorphoEnroll(char flag, char[] id, char[] name);

    public native byte[] MorphoIdentify(char flag);

    public native byte[] MorphoDescriptor();

    public native int MorphoLoadKs(byte[] key);

    public native byte[] MorphoPIDSN();

    public native int MorphoEraseAllBase();

    public native int MorphoCancel();

    public native int MorphoFingerMessage();
}
