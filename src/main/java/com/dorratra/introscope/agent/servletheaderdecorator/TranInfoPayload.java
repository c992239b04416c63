/*
 * Collects numbered string parameters and renders them as one header value in the encoding chosen
 * with setEncoding; adding to the same slot twice keeps the last value. The key is derived again
 * on every call, and encrypted mode draws a new random IV each time, so equal input gives
 * different output.
 */
package com.dorratra.introscope.agent.servletheaderdecorator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The value of a decorator response header: numbered parameters, written in slot order as
 * "slot=value" pairs joined by ';', each value URL-encoded in UTF-8. In clear mode (0) that text is
 * the header; the other modes write "<mode>:" and the Base64 of the text's UTF-8 bytes, XOR-ed with
 * the payload key in obfuscated mode (1), or of the 16-byte IV and the AES/CBC/PKCS5Padding
 * encryption under the payload key in encrypted mode (2), or of the bytes as they are in base64
 * mode (3).
 */
public class TranInfoPayload {
    static final int kClear = 0;
    static final int kObfuscated = 1;
    static final int kEncrypted = 2;
    static final int kBase64 = 3;

    private static final String kKeySource = "x-wily-servlet TranInfoPayload";
    private static final char[] kBase64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * A TreeMap keeps the Integer slots in ascending numeric order, so slot 2 is written before
     * slot 10.
     */
    private final Map fParameters = new TreeMap();
    /**
     * Any int is accepted here; a value outside 0 to 3 fails only in toPayloadString.
     */
    private int fEncoding = kClear;

    public void addParameter(int slot, String value) {
        fParameters.put(Integer.valueOf(slot), value);
    }

    public void setEncoding(int encoding) {
        fEncoding = encoding;
    }

    public String toPayloadString() throws GeneralSecurityException, UnsupportedEncodingException {
        StringBuilder text = new StringBuilder();
        for (Iterator i = fParameters.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            if (text.length() > 0)
                text.append(';');
            // For example, slots 1='a b' and 2='x;y' give "1=a+b;2=x%3By".
            text.append(entry.getKey()).append('=').append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
        }
        if (fEncoding == kClear)
            return text.toString();
        byte[] bytes = text.toString().getBytes("UTF-8");
        switch (fEncoding) {
        case kObfuscated:
            byte[] key = payloadKey();
            for (int i = 0; i < bytes.length; i++)
                bytes[i] ^= key[i % key.length];
            break;
        case kEncrypted:
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(payloadKey(), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(bytes);
            // The IV goes in front of the ciphertext, so a reader takes the first 16 bytes as the
            // IV for decryption.
            bytes = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, bytes, 0, iv.length);
            System.arraycopy(encrypted, 0, bytes, iv.length, encrypted.length);
            break;
        case kBase64:
            break;
        default:
            throw new IllegalStateException("Unknown payload encoding " + fEncoding);
        }
        // Example: mode 3 with the text "1=a" gives "3:MT1h".
        return fEncoding + ":" + base64(bytes);
    }

    /** The first 16 bytes of the SHA-256 digest of the key source. */
    private static byte[] payloadKey() throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(kKeySource.getBytes("UTF-8"));
        byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, key.length);
        return key;
    }

    /** Base64 (RFC 4648) with '=' padding. */
    static String base64(byte[] bytes) {
        // The capacity is four characters per started group of three bytes, so 4 bytes give
        // (4+2)/3*4 = 8.
        StringBuilder out = new StringBuilder((bytes.length + 2) / 3 * 4);
        for (int i = 0; i < bytes.length; i += 3) {
            // The & 0xff turns the signed byte into 0..255, so the right shifts bring in no sign
            // bits.
            int b0 = bytes[i] & 0xff;
            // Missing bytes count as 0 in the shifts. A final group of one byte yields two
            // characters and "==", and a group of two bytes yields three characters and "=".
            int b1 = i + 1 < bytes.length ? bytes[i + 1] & 0xff : 0;
            int b2 = i + 2 < bytes.length ? bytes[i + 2] & 0xff : 0;
            out.append(kBase64Alphabet[b0 >> 2]);
            out.append(kBase64Alphabet[((b0 & 0x03) << 4) | (b1 >> 4)]);
            out.append(i + 1 < bytes.length ? kBase64Alphabet[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
            out.append(i + 2 < bytes.length ? kBase64Alphabet[b2 & 0x3f] : '=');
        }
        return out.toString();
    }
}
