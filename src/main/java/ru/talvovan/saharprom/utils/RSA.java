/*
 * Turns the server's DER public key into a PublicKey and then encrypts the handshake bytes with
 * PKCS#1 v1.5 padding, splitting them into blocks when needed. Key decoding tries X.509 first and
 * falls back to a small hand-written parser for a bare PKCS#1 sequence. The parser helpers share a
 * one-element position array, so each read advances the same cursor through the bytes.
 */
package ru.talvovan.saharprom.utils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import ru.talvovan.saharprom.network.RVSBuf;

/**
 * RSA encryption of the handshake data with the public key the server sends.
 */
public class RSA {

    /**
     * Encrypts the bytes of data with RSA/ECB/PKCS1Padding. The key is DER: an X.509
     * SubjectPublicKeyInfo, or a bare PKCS#1 RSAPublicKey. Data longer than one block is
     * encrypted block by block.
     */
    public static byte[] cryptDataByPublicKey(byte[] publicKeyFromServer, RVSBuf data)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        if (publicKeyFromServer == null || publicKeyFromServer.length == 0) {
            throw new InvalidKeySpecException("empty public key");
        }
        PublicKey key = getPublicKey(publicKeyFromServer);
        // A null buffer is encrypted as zero bytes, which still yields one full cipher block.
        byte[] plain = data != null ? data.getBytes() : new byte[0];

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Modulus size in bytes, rounded up: a 2048-bit modulus gives 256.
        int keyBytes = (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8;
        // PKCS#1 v1.5 padding takes 11 bytes of every block, so a 2048-bit key carries at most 245
        // plain bytes per block.
        int block = keyBytes - 11;
        // A payload that fits returns one block. doFinal resets the cipher, which lets the loop
        // below reuse it for each block.
        if (plain.length <= block) return cipher.doFinal(plain);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For 300 bytes and a 245-byte block, the loop encrypts bytes 0 to 244 and then 245 to
        // 299, giving two 256-byte blocks joined in order.
        for (int off = 0; off < plain.length; off += block) {
            byte[] part = cipher.doFinal(plain, off, Math.min(block, plain.length - off));
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static PublicKey getPublicKey(byte[] der) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        try {
            // The X.509 error is the one rethrown when the PKCS#1 fallback cannot parse the bytes
            // either.
            return kf.generatePublic(new X509EncodedKeySpec(der));
        } catch (InvalidKeySpecException e) {
            RSAPublicKeySpec spec = parsePkcs1(der);
            if (spec == null) throw e;
            return kf.generatePublic(spec);
        }
    }

    /** RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER }; null if not that. */
    private static RSAPublicKeySpec parsePkcs1(byte[] der) {
        // Malformed input that indexes past the array or asks for a negative length throws a
        // RuntimeException, which ends as null. getPublicKey then rethrows the X.509 error.
        try {
            int[] pos = {0};
            if ((der[pos[0]++] & 0xFF) != 0x30) return null;
            // The outer SEQUENCE length is read only to move the cursor past it.
            readLength(der, pos);
            BigInteger modulus = readInteger(der, pos);
            BigInteger exponent = readInteger(der, pos);
            if (modulus == null || exponent == null) return null;
            return new RSAPublicKeySpec(modulus, exponent);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A first byte below 0x80 is the length itself. Otherwise its low seven bits count the
     * big-endian length bytes that follow, so 0x82 0x01 0x0A gives 266.
     */
    private static int readLength(byte[] der, int[] pos) {
        int b = der[pos[0]++] & 0xFF;
        if (b < 0x80) return b;
        int n = b & 0x7F;
        int len = 0;
        for (int i = 0; i < n; i++) len = (len << 8) | (der[pos[0]++] & 0xFF);
        return len;
    }

    private static BigInteger readInteger(byte[] der, int[] pos) {
        if ((der[pos[0]++] & 0xFF) != 0x02) return null;
        int len = readLength(der, pos);
        byte[] v = new byte[len];
        System.arraycopy(der, pos[0], v, 0, len);
        pos[0] += len;
        // Signum 1 reads the bytes as unsigned. The leading zero byte that DER puts before a value
        // whose top bit is set changes nothing, and such a value stays positive.
        return new BigInteger(1, v);
    }
}
