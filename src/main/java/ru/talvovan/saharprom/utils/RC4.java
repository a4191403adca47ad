/*
 * Builds the cipher once in the constructor by trying provider names until one both creates a
 * cipher and initialises it with the key; if none does, it logs and throws. Both encrypt overloads
 * go through one synchronized process method that advances that single cipher. generateKey
 * supplies fresh random keys for new instances.
 */
package ru.talvovan.saharprom.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 stream cipher for the secure connection, done by javax.crypto. One instance per direction:
 * the key stream goes on across calls, so every byte sent or read must pass through it once.
 * Encrypting and decrypting are the same operation.
 */
public class RC4 {

    private static final int KEY_LENGTH = 16;
    // Providers name the cipher differently: the JDK uses ARCFOUR (RC4 alias), Android ARC4.
    private static final String[] CIPHER_NAMES = {"ARCFOUR", "RC4", "ARC4"};

    private final Cipher cipher;

    public RC4(byte[] key) {
        Cipher c = null;
        Exception lastError = null;
        for (String name : CIPHER_NAMES) {
            try {
                c = Cipher.getInstance(name);
                // The key spec uses the same algorithm name as the cipher. A provider that knows
                // the name for getInstance but rejects the key or the init falls through to the
                // next name.
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name));
                break;
            } catch (Exception e) {
                // Reset so that a cipher created but not initialised is never kept when this was
                // the last name tried.
                c = null;
                lastError = e;
            }
        }
        if (c == null) {
            RVSLog.logError("RC4", "no RC4 cipher", lastError);
            throw new IllegalStateException("RC4 cipher is not available", lastError);
        }
        cipher = c;
    }

    /** A random 128-bit key. */
    public static byte[] generateKey() {
        byte[] key = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(key);
        return key;
    }

    /** Encrypts buf[off, off+len) in place. */
    public void encrypt(byte[] buf, int off, int len) {
        process(buf, off, len, buf, off);
    }

    /** Encrypts src[srcOff, srcOff+len) into dst[0, len). */
    public void encrypt(byte[] src, byte[] dst, int srcOff, int len) {
        process(src, srcOff, len, dst, 0);
    }

    /**
     * Synchronized because every update advances the one shared key stream. Two threads calling at
     * once would each consume part of the other's stream.
     */
    private synchronized void process(byte[] in, int inOff, int len, byte[] out, int outOff) {
        // A zero or negative length returns without touching the key stream.
        if (len <= 0) return;
        try {
            int n = cipher.update(in, inOff, len, out, outOff);
            // A stream cipher returns exactly as many bytes as it takes in, so any other count
            // means the stream is out of step.
            if (n != len) throw new IllegalStateException("RC4 produced " + n + " of " + len + " bytes");
        } catch (javax.crypto.ShortBufferException e) {
            throw new IllegalArgumentException("RC4 output buffer too small", e);
        }
    }
}
