/*
 * Runs hardware detection twice, then writes the camera and scanner state files. Engine 0 is set
 * to answer, so the first getBarcodeHardwareType probes the decoder and keeps the scanner camera
 * id, and the second can find that id in the file. Each detection also sets currentHardwareType
 * and isMTK, which are printed with it.
 */
package com.zebra.adc.decoder;

import android.os.Environment;

import com.hsm.barcode.Decoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Detects the 2D scan engine on the decoder's stand-in and keeps the scanner's files, printing
 * each result. Run it with: mvn -q test -Dtest=Barcode2DExample
 */
@RunWith(RobolectricTestRunner.class)
public class Barcode2DExample {

    @Test
    public void run() {
        // The default /storage/sdcard0 is the handheld's; the other two files sit in external storage.
        Barcode2DSoftCommon.ScannerCameraIdFile =
                new File(Environment.getExternalStorageDirectory(), ".2DScannerId").getPath();
        Decoder.setEngineID(0);

        System.out.println("detect (decoder probe): " + Barcode2DSoftCommon.getBarcodeHardwareType()
                + ", hardware " + Barcode2DSoftCommon.currentHardwareType + ", MTK " + Barcode2DSoftCommon.isMTK);
        System.out.println("scanner camera id: " + Barcode2DSoftCommon.readScannerCameraId());
        System.out.println("detect (id file): " + Barcode2DSoftCommon.getBarcodeHardwareType()
                + ", hardware " + Barcode2DSoftCommon.currentHardwareType);

        // Camera state is written and read back; scanner state has no reader here, so only its
        // path is printed.
        Barcode2DSoftCommon.writeCameraState(1);
        System.out.println("camera state: " + Barcode2DSoftCommon.readCameraState());
        Barcode2DSoftCommon.writeScannerState(1);
        System.out.println("scanner state written to " + Barcode2DSoftCommon.ScannerStateFile);
    }
}
