/*
 * Checks FingerprintWithMorpho against ShadowDeviceAPI by comparing the exact list of callbacks
 * that each operation produces. open registers three callbacks that all append to events, with
 * capture data also kept in template, and then opens the module; close frees it again. An
 * operation is either run to its end with run, or begun with startWaiting, interrupted with a stop
 * call and then ended with finish. finish waits for a "done" event, joins the worker threads for
 * up to 5 s each and idles the main looper once more, so a test never starts a call while the
 * previous one still holds the module.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FingerprintWithMorphoTest {

    /**
     * Distinct bytes hash to distinct templates in ShadowDeviceAPI, so these are two different
     * fingers.
     */
    private static final byte[] FINGER_A = {1, 2, 3, 4};
    private static final byte[] FINGER_B = {5, 6, 7, 8};

    private FingerprintWithMorpho fingerprint;
    /** Each callback as it comes: "msg N text" or "done ...". */
    private final List<String> events = new ArrayList<>();
    /**
     * Data of the last capture completion, read by capture once finish has returned.
     */
    private byte[] template;

    @Before
    public void open() throws Exception {
        fingerprint = FingerprintWithMorpho.getInstance();
        fingerprint.setPtCaptureCallBack(new FingerprintWithMorpho.PtCaptureCallBack() {
            public void onComplete(boolean result, byte[] data, int status) {
                template = data;
                events.add("done " + result + " " + status);
            }

            public void messageInfo(String msg, int status) {
                events.add("msg " + status + " " + msg);
            }
        });
        fingerprint.setPtEnrollCallBack(new FingerprintWithMorpho.EnrollCallBack() {
            public void onComplete(boolean result, int status) {
                events.add("done " + result + " " + status);
            }

            public void messageInfo(String msg, int status) {
                events.add("msg " + status + " " + msg);
            }
        });
        fingerprint.setIdentificationCallBack(new FingerprintWithMorpho.IdentificationCallBack() {
            public void onComplete(boolean result, int id, String name, int status) {
                events.add("done " + result + " " + id + " " + name + " " + status);
            }

            public void messageInfo(String msg, int status) {
                events.add("msg " + status + " " + msg);
            }
        });
        assertTrue(fingerprint.init());
    }

    @After
    public void close() {
        // After freeClosesTheModuleOnce this second free just returns false.
        fingerprint.free();
    }

    @Test
    public void freeClosesTheModuleOnce() {
        assertTrue(fingerprint.free());
        // The module is already closed, so the second free fails; descriptor and serial then come
        // back as empty strings.
        assertFalse(fingerprint.free());
        assertEquals("", fingerprint.getMorphoDescriptor());
        assertEquals("", fingerprint.getMorphoPIDSN());
    }

    @Test
    public void versionAndSerialComeFromTheModule() {
        assertEquals(ShadowDeviceAPI.DESCRIPTOR, fingerprint.getMorphoDescriptor());
        assertEquals(ShadowDeviceAPI.SERIAL, fingerprint.getMorphoPIDSN());
    }

    @Test
    public void captureReportsThePromptThenTheTemplate() {
        ShadowDeviceAPI.putFinger(FINGER_A);
        byte[] plain = capture(false);
        // The prompt 100 must arrive before success and completion, because ShadowDeviceAPI holds
        // its reply until the prompt has been polled twice.
        assertEquals(Arrays.asList("msg 100 Processing, please keep finger on the sensor",
                "msg 0 success", "done true 0"), events);
        assertNotNull(plain);

        // A null or empty key is refused; a 16-byte key is accepted.
        assertFalse(fingerprint.setMorphoLoadKs(null));
        assertFalse(fingerprint.setMorphoLoadKs(new byte[0]));
        assertTrue(fingerprint.setMorphoLoadKs("0123456789abcdef".getBytes()));
        byte[] encrypted = capture(true);
        // The key is mixed into the template only when encryption is asked for, so the encrypted
        // capture differs and a later plain capture equals the first.
        assertFalse(Arrays.equals(plain, encrypted));
        assertArrayEquals(plain, capture(false));
    }

    @Test
    public void enrollKeepsEachFingerOnce() {
        ShadowDeviceAPI.putFinger(FINGER_A);
        run(() -> fingerprint.startEnroll(1, "Ann"));
        assertEquals(Arrays.asList("msg 0 success", "done true 0"), events);

        // FINGER_A is still on the sensor, so enrolling Bob finds the same template and gets 248
        // with a failed completion.
        run(() -> fingerprint.startEnroll(2, "Bob"));
        assertEquals(Arrays.asList("msg 248 User has already been enrolled.", "done false -1"), events);
    }

    @Test
    public void enrollRefusesNegativeIdAndEmptyName() {
        ShadowDeviceAPI.putFinger(FINGER_A);
        // Both a negative id and an empty name end with failure 203 before any template is stored.
        run(() -> fingerprint.startEnroll(-1, "Ann"));
        assertEquals(Arrays.asList("msg 203 failure", "done false -1"), events);
        run(() -> fingerprint.startEnroll(1, ""));
        assertEquals(Arrays.asList("msg 203 failure", "done false -1"), events);
    }

    @Test
    public void identifyFindsTheEnrolledUser() {
        ShadowDeviceAPI.putFinger(FINGER_A);
        run(() -> fingerprint.startIdentification());
        // With an empty base, identification fails at once with -11; the two spaces come from the
        // empty name between id -1 and status -3.
        assertEquals(Arrays.asList("msg -11 The database is empty.", "done false -1  -3"), events);

        run(() -> fingerprint.startEnroll(42, "Ann"));
        // FINGER_B stays on the sensor after Bob's enroll, so the first identification below
        // matches Bob (7) and FINGER_A then matches Ann (42).
        ShadowDeviceAPI.putFinger(FINGER_B);
        run(() -> fingerprint.startEnroll(7, "Bob"));

        run(() -> fingerprint.startIdentification());
        assertEquals(Arrays.asList("msg 0 success", "done true 7 Bob 0"), events);
        ShadowDeviceAPI.putFinger(FINGER_A);
        run(() -> fingerprint.startIdentification());
        assertEquals(Arrays.asList("msg 0 success", "done true 42 Ann 0"), events);

        // A finger that was never enrolled gets no match, -8.
        ShadowDeviceAPI.putFinger(new byte[]{9});
        run(() -> fingerprint.startIdentification());
        assertEquals(Arrays.asList("msg -8 Authentication or Identification failed.", "done false -1  -3"),
                events);
    }

    @Test
    public void eraseEmptiesTheBase() {
        ShadowDeviceAPI.putFinger(FINGER_A);
        run(() -> fingerprint.startEnroll(1, "Ann"));
        // Erase returns true and leaves the base empty, so identifying the enrolled finger gives
        // -11 again.
        assertTrue(fingerprint.morphoEraseAllBase());
        run(() -> fingerprint.startIdentification());
        assertEquals(Arrays.asList("msg -11 The database is empty.", "done false -1  -3"), events);
    }

    @Test
    public void stopEndsTheWaitForAFinger() {
        // No finger is on the sensor (reset clears it before each test), so the capture waits and
        // the stop ends it with 201.
        startWaiting(() -> fingerprint.startPtCapture(false));
        assertTrue(fingerprint.stopPtCapture());
        finish();
        assertEquals(Arrays.asList("msg 201 stop", "done false -1"), events);

        startWaiting(() -> fingerprint.startEnroll(1, "Ann"));
        assertTrue(fingerprint.stopEnroll());
        finish();
        assertEquals(Arrays.asList("msg 201 stop", "done false -1"), events);

        ShadowDeviceAPI.putFinger(FINGER_A);
        run(() -> fingerprint.startEnroll(1, "Ann"));
        // The finger is lifted after enrolling so that identification, which gets past the
        // empty-base check, actually waits and can be stopped.
        ShadowDeviceAPI.liftFinger();
        startWaiting(() -> fingerprint.startIdentification());
        assertTrue(fingerprint.stopIdentification());
        finish();
        assertEquals(Arrays.asList("msg 201 stop", "done false -1  -3"), events);
    }

    @Test
    public void busyRefusesASecondOperation() {
        // While the capture waits, three more starts and an erase are made; erase returns false,
        // and the test waits for four events that must all be busy 202.
        startWaiting(() -> fingerprint.startPtCapture(false));
        fingerprint.startEnroll(1, "Ann");
        fingerprint.startIdentification();
        fingerprint.startPtCapture(true);
        assertFalse(fingerprint.morphoEraseAllBase());
        idleUntil(() -> events.size() == 4);
        for (String event : events) assertEquals("msg 202 Fingerprint module busy", event);

        events.clear();
        // The original capture is still waiting and ends only through this stop.
        fingerprint.stopPtCapture();
        finish();
        assertEquals(Arrays.asList("msg 201 stop", "done false -1"), events);
    }

    @Test
    public void statusMessages() {
        assertEquals("User has already been enrolled.", fingerprint.getStatusMsg(248));
        // An unknown code gives a generic message that ends with the code.
        assertEquals("Message codes：999", fingerprint.getStatusMsg(999));
    }

    /**
     * Returns the template field, which holds the data of the most recent capture completion.
     */
    private byte[] capture(boolean encrypt) {
        run(() -> fingerprint.startPtCapture(encrypt));
        return template;
    }

    /** Starts an operation and lets it finish; events then holds its callbacks. */
    private void run(Runnable start) {
        events.clear();
        start.run();
        finish();
    }

    /**
     * Waits until ShadowDeviceAPI reports a wait for a finger, because its MorphoCancel marks a
     * cancel only while waiting; a stop sent earlier would be lost and the wait never end.
     */
    private void startWaiting(Runnable start) {
        events.clear();
        start.run();
        idleUntil(ShadowDeviceAPI::isWaitingForFinger);
    }

    /** Waits for the completion, then for the worker and its poller to end. */
    private void finish() {
        idleUntil(() -> events.stream().anyMatch(e -> e.startsWith("done")));
        // Joins each thread nested in FingerprintWithMorpho (the worker and its poller) for at
        // most 5 s, so the next run is not refused as busy.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == FingerprintWithMorpho.class) {
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // One last idle delivers anything posted after the completion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier done) {
        // Gives up after 10 s by failing with "timed out"; each pass runs main-looper tasks and
        // sleeps 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
