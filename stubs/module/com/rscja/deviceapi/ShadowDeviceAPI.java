/*
 * Stand-in for the fingerprint module and the device's native library behind DeviceAPI, as a
 * Robolectric shadow (registered in src/test/resources/robolectric.properties): there is no module
 * here. It keeps the module's state in memory and builds each reply from its input, status and
 * length as 4 bytes each, most significant first. putFinger and liftFinger stand in for the person
 * at the device.
 */
package com.rscja.deviceapi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(DeviceAPI.class)
public class ShadowDeviceAPI {

    static final String DESCRIPTOR = "Fingerprint module stand-in 1.0";
    static final String SERIAL = "STANDIN-0001";

    private static final int NOT_OPEN = -3;
    private static final int NO_MATCH = -8;
    private static final int BASE_EMPTY = -11;
    private static final int PROMPT_KEEP_FINGER = 100;
    private static final int STOPPED = 201;
    private static final int ALREADY_ENROLLED = 248;

    private static final Object lock = new Object();
    private static boolean open;
    private static byte[] finger;
    private static byte[] key;
    private static int message;
    private static int messageReads;
    private static boolean waiting;
    private static boolean cancelled;
    private static final List<User> base = new ArrayList<>();

    private static class User {
        final String id;
        final String name;
        final byte[] template;

        User(String id, String name, byte[] template) {
            this.id = id;
            this.name = name;
            this.template = template;
        }
    }

    static {
        reset();
    }

    @Resetter
    public static void reset() {
        synchronized (lock) {
            open = false;
            finger = null;
            key = null;
            message = -1;
            waiting = false;
            cancelled = false;
            base.clear();
        }
    }

    /** Lays a finger, given by its bytes, on the sensor. */
    public static void putFinger(byte[] bytes) {
        synchronized (lock) {
            finger = bytes.clone();
            lock.notifyAll();
        }
    }

    public static void liftFinger() {
        synchronized (lock) {
            finger = null;
        }
    }

    /** Whether an operation is waiting for a finger (or reading one). */
    public static boolean isWaitingForFinger() {
        synchronized (lock) {
            return waiting;
        }
    }

    @Implementation
    protected int MorphoFingerInit(String device, String uart, int baudrate) {
        synchronized (lock) {
            open = true;
            return 0;
        }
    }

    @Implementation
    protected int MorphoFingerFree(String device) {
        synchronized (lock) {
            if (!open) return NOT_OPEN;
            open = false;
            return 0;
        }
    }

    @Implementation
    protected byte[] MorphoCapture(char flag, char encryptflag) {
        synchronized (lock) {
            if (!open) return reply(NOT_OPEN, new byte[0]);
            message = -1;
            byte[] template = awaitFinger(true);
            if (template == null) return reply(STOPPED, new byte[0]);
            if (encryptflag == 0x01 && key != null) {
                for (int i = 0; i < template.length; i++) {
                    template[i] ^= key[i % key.length];
                }
            }
            return reply(0, template);
        }
    }

    @Implementation
    protected int MorphoEnroll(char flag, char[] id, char[] name) {
        synchronized (lock) {
            if (!open) return NOT_OPEN;
            byte[] template = awaitFinger(false);
            if (template == null) return STOPPED;
            if (find(template) != null) return ALREADY_ENROLLED;
            base.add(new User(new String(id, 1, id[0]), new String(name, 1, name[0]), template));
            return 0;
        }
    }

    @Implementation
    protected byte[] MorphoIdentify(char flag) {
        synchronized (lock) {
            if (!open) return reply(NOT_OPEN, new byte[0]);
            if (base.isEmpty()) return reply(BASE_EMPTY, new byte[0]);
            byte[] template = awaitFinger(false);
            if (template == null) return reply(STOPPED, new byte[0]);
            User user = find(template);
            if (user == null) return reply(NO_MATCH, new byte[0]);
            // The id and the name each follow their length as one byte.
            byte[] id = user.id.getBytes(StandardCharsets.ISO_8859_1);
            byte[] name = user.name.getBytes(StandardCharsets.ISO_8859_1);
            return ByteBuffer.allocate(4 + 1 + id.length + 1 + name.length).putInt(0)
                    .put((byte) id.length).put(id).put((byte) name.length).put(name).array();
        }
    }

    @Implementation
    protected byte[] MorphoDescriptor() {
        // Fixed text, where the native library reports the attached module's own descriptor.
        return text(DESCRIPTOR);
    }

    @Implementation
    protected byte[] MorphoPIDSN() {
        return text(SERIAL);
    }

    @Implementation
    protected int MorphoLoadKs(byte[] keybuf) {
        synchronized (lock) {
            if (!open) return NOT_OPEN;
            key = keybuf.clone();
            return 0;
        }
    }

    @Implementation
    protected int MorphoEraseAllBase() {
        synchronized (lock) {
            if (!open) return NOT_OPEN;
            base.clear();
            return 0;
        }
    }

    @Implementation
    protected int MorphoCancel() {
        synchronized (lock) {
            if (!open) return NOT_OPEN;
            if (waiting) {
                cancelled = true;
                lock.notifyAll();
            }
            return 0;
        }
    }

    @Implementation
    protected int MorphoFingerMessage() {
        synchronized (lock) {
            if (!open) return NOT_OPEN;
            messageReads++;
            lock.notifyAll();
            return message;
        }
    }

    /**
     * Waits, holding lock, until a finger is on the sensor, and returns its template; null when
     * MorphoCancel ended the wait. With prompt, the prompt is then kept until the poller has read
     * it and come back for the next, so that it has reported the prompt before the reply.
     */
    private static byte[] awaitFinger(boolean prompt) {
        waiting = true;
        cancelled = false;
        try {
            while (finger == null && !cancelled) lock.wait();
            byte[] read = finger;
            if (prompt && !cancelled) {
                message = PROMPT_KEEP_FINGER;
                messageReads = 0;
                while (messageReads < 2 && !cancelled) lock.wait();
            }
            // The template is the SHA-256 of the finger's bytes, so only identical bytes ever
            // match, unlike a real module, which matches readings by similarity.
            return cancelled ? null : MessageDigest.getInstance("SHA-256").digest(read);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            waiting = false;
        }
    }

    private static User find(byte[] template) {
        for (User user : base) {
            if (Arrays.equals(user.template, template)) return user;
        }
        return null;
    }

    private static byte[] text(String text) {
        synchronized (lock) {
            return reply(open ? 0 : NOT_OPEN, open ? text.getBytes(StandardCharsets.US_ASCII) : new byte[0]);
        }
    }

    private static byte[] reply(int status, byte[] data) {
        return ByteBuffer.allocate(8 + data.length).putInt(status).putInt(data.length).put(data).array();
    }
}
