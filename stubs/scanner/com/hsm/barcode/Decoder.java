/*
 * Stand-in for the scan engine's decoder library, which no registry serves, and for the engine
 * behind it: there is no scanner here. A caller says which engine answers (setEngineID, negative
 * for none) and whether the library fails to connect (setConnectFails). Only what this project
 * calls; not shipped in the jar.
 */
package com.hsm.barcode;

public class Decoder {

    private static int engineID = -1;
    private static boolean connectFails = false;

    private boolean connected = false;

    public static void setEngineID(int id) {
        engineID = id;
    }

    public static void setConnectFails(boolean fails) {
        connectFails = fails;
    }

    public void connectDecoderLibrary() throws DecoderException {
        if (connectFails) {
            throw new DecoderException("Decoder library failed to connect");
        }
        connected = true;
    }

    /**
     * The id of the engine that answers, negative when none does or when not connected.
     */
    public int getEngineID() {
        // Returns the id given to setEngineID rather than asking an engine, as the real library
        // does.
        return connected ? engineID : -1;
    }

    public void disconnectDecoderLibrary() {
        connected = false;
    }
}
