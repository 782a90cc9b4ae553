/*
 * Tests Barcode2DSoftCommon's hardware detection and its three state files against the Decoder
 * class that stubs/scanner provides. resetState points every file into a fresh temporary folder.
 * It also puts the static fields back to values that a successful detection must change, since
 * statics outlive each test. Each test then chooses which engine answers and whether connecting
 * fails, and checks the returned type name together with currentHardwareType, isMTK and the id
 * file. The file readers return a distinct negative value for each failure: -3 for a missing id
 * file, -2 for an unparseable one and -1 for an unusable camera state.
 */
package com.zebra.adc.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hsm.barcode.Decoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Barcode2DSoftCommonTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File idFile;

    @Before
    public void resetState() {
        idFile = new File(folder.getRoot(), ".2DScannerId");
        Barcode2DSoftCommon.ScannerCameraIdFile = idFile.getPath();
        Barcode2DSoftCommon.CameraStateFile = new File(folder.getRoot(), ".2DScannerCameraState").getPath();
        Barcode2DSoftCommon.ScannerStateFile = new File(folder.getRoot(), ".2DScannerState").getPath();
        // MOTOROLA_4500 and isMTK true are what a probe of engine 3 or 0 must overwrite, so the
        // assertions prove detection wrote them.
        Barcode2DSoftCommon.currentHardwareType = Barcode2DSoftCommon.HARDWARE_TYPE.MOTOROLA_4500;
        Barcode2DSoftCommon.isMTK = true;
        Barcode2DSoftCommon.CameraID = 1;
        // Starts with no engine answering and connecting succeeding; tests enable an engine as
        // needed.
        Decoder.setEngineID(-1);
        Decoder.setConnectFails(false);
    }

    @Test
    public void probeFindsTheEngineAndKeepsItsId() {
        Decoder.setEngineID(3);
        // Engine 3 answering gives type name H_6003 with enum H_6603, clears isMTK and writes
        // camera id 5.
        assertEquals("H_6003", Barcode2DSoftCommon.getBarcodeHardwareType());
        assertEquals(Barcode2DSoftCommon.HARDWARE_TYPE.H_6603, Barcode2DSoftCommon.currentHardwareType);
        assertFalse(Barcode2DSoftCommon.isMTK);
        assertEquals(5, Barcode2DSoftCommon.readScannerCameraId());

        // Now from the id file alone, with no engine answering.
        Decoder.setEngineID(-1);
        Barcode2DSoftCommon.currentHardwareType = Barcode2DSoftCommon.HARDWARE_TYPE.MOTOROLA_4500;
        // With no engine answering, the id file written above still yields the same result.
        assertEquals("H_6003", Barcode2DSoftCommon.getBarcodeHardwareType());
        assertEquals(Barcode2DSoftCommon.HARDWARE_TYPE.H_6603, Barcode2DSoftCommon.currentHardwareType);
    }

    @Test
    public void anotherIdInTheFileIsMotorola() {
        Barcode2DSoftCommon.writeScannerCameraId(2);
        Barcode2DSoftCommon.currentHardwareType = Barcode2DSoftCommon.HARDWARE_TYPE.IA400S;
        Decoder.setEngineID(3);
        // Although engine 3 would answer, the id 2 already in the file decides, and any id other
        // than 5 means MOTOROLA.
        assertEquals("MOTOROLA", Barcode2DSoftCommon.getBarcodeHardwareType());
        assertEquals(Barcode2DSoftCommon.HARDWARE_TYPE.MOTOROLA_4500, Barcode2DSoftCommon.currentHardwareType);
    }

    @Test
    public void unreadableIdFileProbesTheDecoder() throws Exception {
        Files.write(idFile.toPath(), "none\n".getBytes());
        // An id file that does not parse reads as -2, and detection then probes the decoder, which
        // writes 5 over it.
        assertEquals(-2, Barcode2DSoftCommon.readScannerCameraId());
        Decoder.setEngineID(0);
        assertEquals("H_6003", Barcode2DSoftCommon.getBarcodeHardwareType());
        assertEquals(5, Barcode2DSoftCommon.readScannerCameraId());
    }

    @Test
    public void noEngineOrAFailedConnectKeepsTheDefaults() {
        // With no engine, detection returns MOTOROLA, leaves the type as it was and creates no id
        // file (-3).
        assertEquals("MOTOROLA", Barcode2DSoftCommon.getBarcodeHardwareType());
        assertEquals(Barcode2DSoftCommon.HARDWARE_TYPE.MOTOROLA_4500, Barcode2DSoftCommon.currentHardwareType);
        assertEquals(-3, Barcode2DSoftCommon.readScannerCameraId());

        Decoder.setEngineID(0);
        Decoder.setConnectFails(true);
        // A failed connect gives the same result as no engine and leaves no id file behind.
        assertEquals("MOTOROLA", Barcode2DSoftCommon.getBarcodeHardwareType());
        assertEquals(Barcode2DSoftCommon.HARDWARE_TYPE.MOTOROLA_4500, Barcode2DSoftCommon.currentHardwareType);
        assertFalse(idFile.exists());
    }

    @Test
    public void mtkModelWithoutTheProcFileKeepsTheType() {
        // With this model and engine 0 answering, the type stays IA400S, isMTK stays true and no
        // id is stored.
        ShadowBuild.setModel("C4000_6582");
        Barcode2DSoftCommon.currentHardwareType = Barcode2DSoftCommon.HARDWARE_TYPE.IA400S;
        Decoder.setEngineID(0);
        assertEquals("MOTOROLA", Barcode2DSoftCommon.getBarcodeHardwareType());
        assertEquals(Barcode2DSoftCommon.HARDWARE_TYPE.IA400S, Barcode2DSoftCommon.currentHardwareType);
        assertTrue(Barcode2DSoftCommon.isMTK);
        assertFalse(idFile.exists());
    }

    @Test
    public void scannerCameraIdIsKept() throws Exception {
        assertEquals(-3, Barcode2DSoftCommon.readScannerCameraId());
        Barcode2DSoftCommon.writeScannerCameraId(7);
        Barcode2DSoftCommon.writeScannerCameraId(4);
        // Each write replaces the file, so the last value, 4, is read; an empty file reads as -2.
        assertEquals(4, Barcode2DSoftCommon.readScannerCameraId());
        Files.write(idFile.toPath(), new byte[0]);
        assertEquals(-2, Barcode2DSoftCommon.readScannerCameraId());
    }

    @Test
    public void cameraStateIsKept() throws Exception {
        // A missing file reads -1; 2 round-trips; text such as "on" reads -1.
        assertEquals(-1, Barcode2DSoftCommon.readCameraState());
        Barcode2DSoftCommon.writeCameraState(2);
        assertEquals(2, Barcode2DSoftCommon.readCameraState());
        Files.write(new File(Barcode2DSoftCommon.CameraStateFile).toPath(), "on\n".getBytes());
        assertEquals(-1, Barcode2DSoftCommon.readCameraState());
    }

    @Test
    public void scannerStateIsWritten() throws Exception {
        Barcode2DSoftCommon.writeScannerState(1);
        Barcode2DSoftCommon.writeScannerState(3);
        // Only the last value remains, written as the number followed by a newline.
        assertEquals("3\n", new String(Files.readAllBytes(new File(Barcode2DSoftCommon.ScannerStateFile).toPath())));
    }
}
