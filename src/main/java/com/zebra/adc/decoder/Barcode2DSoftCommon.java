/*
 * Detects which 2D scanner engine the device carries and keeps small integer state files on
 * external storage. getBarcodeHardwareType returns a label and, as side effects, sets the shared
 * static fields currentHardwareType, isMTK and CameraID, so callers should read those fields after
 * calling it. Devices whose model matches certain substrings are identified from the first line of
 * a proc camera-info file. Other devices use a cached id from ScannerCameraIdFile, or load the
 * decoder library to probe the engine and cache the result. Each write/read helper stores a single
 * integer followed by a newline.
 */
package com.zebra.adc.decoder;

import android.os.Environment;
import android.util.Log;

import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;
import com.rscja.deviceapi.DeviceConfiguration;
import com.rscja.utility.StringUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 2D底层
 * 
 *
 */
class Barcode2DSoftCommon {

    /**
     * Engine variants that getBarcodeHardwareType can record in currentHardwareType.
     */
    public enum HARDWARE_TYPE {
        H_6603, MOTOROLA_4500, MOTOROLA_4750, IA400S
    }
    private static boolean debug = StringUtility.DEBUG;
    private static String TAG = StringUtility.TAG + "SoftCommon";

    /**
     * Default kept when detection finds nothing more specific; overwritten by
     * getBarcodeHardwareType, so read it after that call.
     */
    public static HARDWARE_TYPE currentHardwareType = HARDWARE_TYPE.MOTOROLA_4500;
    /**
     * Starts true and is cleared only by the non-matching-model branch of getBarcodeHardwareType.
     */
    public static boolean isMTK = true;
    /**
     * Set to 0 only when the camera-info line holds both "6603" and "NoBackCamera"; otherwise it
     * stays 1.
     */
    public static int CameraID = 1;

    /**
     * Returns "MOTOROLA" unless an H_6603 engine is found, in which case it returns "H_6003". An
     * IA400S match changes only currentHardwareType, not the returned string. File errors are
     * logged and the label found so far is returned.
     */
    public static String getBarcodeHardwareType() {
        String type = "MOTOROLA";
        try {


            String deviceType = DeviceConfiguration.getModel();
            // Models containing any of these substrings read the proc file; any other model takes
            // the cached-id and decoder-probe path.
            if (deviceType.contains("6735") || deviceType.contains("6582") || deviceType.contains("6577")) {

                if (debug)
                    Log.i(TAG, "MTK  deviceType=" + deviceType);

                File mFile = new File("/proc/wtk_cameraInfo");

                if (mFile.exists()) {

                    FileInputStream fis = new FileInputStream("/proc/wtk_cameraInfo");
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader br = new BufferedReader(isr, 4096);
                    // Only the first line is inspected; a null line leaves every field unchanged.
                    String ch = br.readLine();

                    if ((ch != null) && (ch.contains("6603"))) {
                        type = "H_6003";
                        if (ch.contains("NoBackCamera")) {
                            CameraID = 0;
                        }
                        currentHardwareType = HARDWARE_TYPE.H_6603;
                    }

                    // Checked after the 6603 test, so a line matching both ends as IA400S while
                    // the returned label stays "H_6003".
                    if ((ch != null) && (ch.contains("FrontCamera:ialengmipiraw"))) {
                        currentHardwareType = HARDWARE_TYPE.IA400S;
                    }
                    fis.close();
                    isr.close();
                    br.close();
                }


            } else {
                isMTK = false;
                int id = readScannerCameraId();
                if (debug)
                    Log.i(TAG, "Qualcomm  deviceType=" + deviceType + " scannerid=" + id);

                // A cached 5 means an earlier probe found the engine. Any other non-negative id
                // selects MOTOROLA_4500. Negative results (-3 for a missing file, -2 for an
                // unreadable one) fall through to the probe below.
                if (id == 5) {
                    type = "H_6003";
                    currentHardwareType = HARDWARE_TYPE.H_6603;
                } else if (id >= 0) {
                    currentHardwareType = HARDWARE_TYPE.MOTOROLA_4500;
                } else {
                    if (isMTK) {
                        if (debug) {
                            Log.d(TAG, "2D-------------H_6003  library MTK  HsmKil");
                        }
                    } else {
                        if (debug) {
                            Log.d(TAG, "2D-------------H_6003  library HsmKil_qcomm");

                        }

                    }
                    // The native libraries must load before the Decoder is created and connected;
                    // a load failure throws an Error, which the catches here do not handle.
                    System.loadLibrary("HsmKil");
                    System.loadLibrary("HHPScanInterface");
                    System.loadLibrary("HSMDecoderAPI");
                    Decoder decoder = new Decoder();
                    try {
                        decoder.connectDecoderLibrary();
                        int EngineID = decoder.getEngineID();
                        if (debug)
                            Log.d(TAG, "2D------------  EngineID=" + EngineID);

                        // A non-negative engine id counts as success. Caching 5 lets later calls
                        // take the id == 5 branch and skip this probe.
                        if (EngineID >= 0) {
                            writeScannerCameraId(5);
                            type = "H_6003";
                            currentHardwareType = HARDWARE_TYPE.H_6603;
                        }

                        // Runs only when connect and getEngineID did not throw.
                        decoder.disconnectDecoderLibrary();
                    } catch (DecoderException e) {
                        e.printStackTrace();
                    }
                }


            }
        } catch (FileNotFoundException ex) {
            if (debug)
                Log.i(TAG, "No cameraInfo file found");
        } catch (IOException ex) {
            if (debug)
                Log.w(TAG, "Error reading cameraInfo file:" + ex.getMessage());
        }
        return type;
    }

    /**
     * Fixed absolute path, unlike the two state files below, which are built from the external
     * storage directory.
     */
    public static String ScannerCameraIdFile = "/storage/sdcard0/.2DScannerId";
    public static String CameraStateFile = Environment.getExternalStorageDirectory()+ File.separator + ".2DScannerCameraState";

    public static String ScannerStateFile = Environment.getExternalStorageDirectory()+ File.separator +".2DScannerState";
    /**
     * Creates the file and runs chmod 0666 on it when it is missing, then overwrites it with the
     * id and a newline; for example, 5 becomes "5\n". Errors are printed and swallowed.
     */
    public static void writeScannerCameraId(int id) {
        File scannerCameraIdFile = new File(ScannerCameraIdFile);
        FileOutputStream scannerCameraIdOps = null;
        if (!scannerCameraIdFile.exists()) {
            try {
                scannerCameraIdFile.createNewFile();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("chmod 0666 "+ScannerCameraIdFile);
            } catch (Exception ex) {
                if (debug)
                    Log.w(TAG, "writeScannerCameraId  error: " + ex.getMessage());
                ex.printStackTrace();
            }

        }
        try {
            scannerCameraIdOps = new FileOutputStream(scannerCameraIdFile);
            String sid = id + "\n";
            scannerCameraIdOps.write(sid.getBytes());
        } catch (Exception error) {
            error.printStackTrace();
        }finally {
            try {
                scannerCameraIdOps.close();
            } catch (Exception error) {
            }
        }
    }

    /**
     * Returns -3 when the file is absent. Returns -2 when it cannot be opened or its first line is
     * not an integer, including an empty file, where readLine gives null and parseInt throws.
     * Otherwise it returns the parsed value.
     */
    public static int readScannerCameraId() {

        File scannerCameraIdFile = new File(ScannerCameraIdFile);
        if (!scannerCameraIdFile.exists()) {
            return -3;
        } else {
            FileInputStream fis = null;
            InputStreamReader inputreader = null;
            BufferedReader buffreader = null;
            int result = -2;
            try {

                fis = new FileInputStream(scannerCameraIdFile);
                inputreader = new InputStreamReader(fis);
                buffreader = new BufferedReader(inputreader);
                String cameraId = buffreader.readLine();
                result = Integer.parseInt(cameraId);

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // Failures while closing are ignored so the parsed result is still returned.
                    fis.close();
                    inputreader.close();
                    buffreader.close();
                } catch (Exception ex) {
                }
            }
            return result;

        }
    }
    /**
     * Uses the same create, chmod and overwrite sequence and "id\n" format as
     * writeScannerCameraId, but targets ScannerStateFile.
     */
    public static void writeScannerState(int id) {
        File scannerStateFile = new File(ScannerStateFile);
        FileOutputStream ops = null;
        if (!scannerStateFile.exists()) {
            try {
                scannerStateFile.createNewFile();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("chmod 0666 "+ScannerStateFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        try {
            ops = new FileOutputStream(scannerStateFile);

            String sid = id + "\n";
            ops.write(sid.getBytes());
        } catch (Exception error) {
            error.printStackTrace();
        }finally {
            try {
                ops.close();
            } catch (Exception error) {
            }
        }
    }
    /**
     * Unlike readScannerCameraId, a missing file and an unreadable or non-numeric one both give
     * -1, so callers cannot tell them apart.
     */
    public static int readCameraState() {

        File cameraStateFile = new File(CameraStateFile);
        if (!cameraStateFile.exists()) {
            return -1;
        } else {
            FileInputStream fis = null;
            InputStreamReader inputreader = null;
            BufferedReader buffreader = null;
            int result = -1;
            try {

                fis = new FileInputStream(cameraStateFile);
                inputreader = new InputStreamReader(fis);
                buffreader = new BufferedReader(inputreader);
                String state = buffreader.readLine();
                result = Integer.parseInt(state);

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    fis.close();
                    inputreader.close();
                    buffreader.close();
                } catch (Exception ex) {
                }
            }
            return result;

        }
    }

    /**
     * Overwrites CameraStateFile with the value that readCameraState parses back, in the same
     * "id\n" form.
     */
    public static void writeCameraState(int id) {
        File cameraStateFile = new File(CameraStateFile);
        FileOutputStream ops = null;
        if (!cameraStateFile.exists()) {
            try {
                cameraStateFile.createNewFile();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("chmod 0666 "+CameraStateFile);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            ops = new FileOutputStream(cameraStateFile);

            String sid = id + "\n";
            ops.write(sid.getBytes());
        } catch (Exception error) {
            error.printStackTrace();
        }finally {
            try {
                ops.close();
            } catch (Exception error) {
            }
        }
    }
}
