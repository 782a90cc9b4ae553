/*
 * Runs one full fingerprint session: three printing callbacks are registered, the module is
 * opened, and its descriptor and serial are printed. Then two fingers are enrolled and identified,
 * one capture is taken and the module is freed. Every operation goes through await, which clears
 * the shared done flag, makes the call, and pumps the main looper until an onComplete handler has
 * set done through complete. await then joins the FingerprintWithMorpho worker threads so the next
 * call finds the module idle. putFinger must come before each enroll or identify, since
 * ShadowDeviceAPI waits for a finger on its sensor.
 */
package com.rscja.deviceapi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Uses the fingerprint module as an app would, on the module's stand-in, printing each callback
 * as it comes. Run it with: mvn -q test -Dtest=FingerprintExample
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintExample {

    /**
     * Written only by complete; await clears it before each start and spins until it turns true.
     */
    private boolean done;

    @Test
    public void run() throws Exception {
        FingerprintWithMorpho fingerprint = FingerprintWithMorpho.getInstance();
        fingerprint.setPtEnrollCallBack(new FingerprintWithMorpho.EnrollCallBack() {
            public void onComplete(boolean result, int status) {
                complete("enroll complete: result=" + result + " status=" + status);
            }

            public void messageInfo(String msg, int status) {
                System.out.println("enroll message " + status + ": " + msg);
            }
        });
        fingerprint.setIdentificationCallBack(new FingerprintWithMorpho.IdentificationCallBack() {
            public void onComplete(boolean result, int id, String name, int status) {
                complete("identify complete: result=" + result + " id=" + id + " name=" + name + " status=" + status);
            }

            public void messageInfo(String msg, int status) {
                System.out.println("identify message " + status + ": " + msg);
            }
        });
        fingerprint.setPtCaptureCallBack(new FingerprintWithMorpho.PtCaptureCallBack() {
            public void onComplete(boolean result, byte[] data, int status) {
                complete("capture complete: result=" + result + " template=" + Arrays.toString(data) + " status=" + status);
            }

            public void messageInfo(String msg, int status) {
                System.out.println("capture message " + status + ": " + msg);
            }
        });

        System.out.println("init: " + fingerprint.init());
        System.out.println("version: " + fingerprint.getMorphoDescriptor());
        System.out.println("serial: " + fingerprint.getMorphoPIDSN());

        // These bytes are what putFinger lays on the sensor, paired with names by index, so Ann
        // enrolls as id 1 and Bob as id 2.
        byte[][] fingers = {"Ann's right thumb".getBytes(), "Bob's left index".getBytes()};
        String[] names = {"Ann", "Bob"};
        for (int i = 0; i < fingers.length; i++) {
            int id = i + 1;
            String name = names[i];
            ShadowDeviceAPI.putFinger(fingers[i]);
            System.out.println("enroll " + id + " " + name + ":");
            await(() -> fingerprint.startEnroll(id, name));
        }
        // Runs backwards, so Bob's finger is identified first and should return id 2, then Ann's
        // id 1.
        for (int i = fingers.length - 1; i >= 0; i--) {
            ShadowDeviceAPI.putFinger(fingers[i]);
            System.out.println("identify the finger of " + names[i] + ":");
            await(fingerprint::startIdentification);
        }
        System.out.println("capture:");
        await(() -> fingerprint.startPtCapture(false));
        ShadowDeviceAPI.liftFinger();
        System.out.println("free: " + fingerprint.free());
    }

    private void complete(String line) {
        System.out.println(line);
        done = true;
    }

    /** Starts an operation, delivers its callbacks until it completes, and lets its worker end. */
    private void await(Runnable start) throws InterruptedException {
        done = false;
        start.run();
        while (!done) {
            // No time limit: this ends only once an onComplete handler has run; each pass runs
            // pending main-looper tasks and sleeps 10 ms.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An unbounded join on every thread nested in FingerprintWithMorpho, since a start made
        // while an operation is still under way is refused with busy status 202.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == FingerprintWithMorpho.class) thread.join();
        }
    }
}
