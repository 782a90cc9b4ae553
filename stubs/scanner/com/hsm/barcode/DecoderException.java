/*
 * Stand-in for the scan engine decoder library's exception, which no registry serves. Only
 * what this project calls; not shipped in the jar.
 */
package com.hsm.barcode;

public class DecoderException extends Exception {

    public DecoderException(String message) {
        super(message);
    }
}
