package crypto;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts (stored credentials) with AES-256 in GCM mode. The key material is the
 * per-install secret: its first 32 bytes are the AES key, the rest is bound to every text as
 * additional authenticated data. Each text gets a fresh 12-byte IV; the stored form is the Base64
 * of IV followed by ciphertext and tag.
 */
public class Crypter {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int KEY_SIZE = 32;
    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    private final byte[] associatedData;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param keyMaterial at least 32 bytes; the install key is 48
     */
    public Crypter(byte[] keyMaterial) {
        if (keyMaterial == null || keyMaterial.length < KEY_SIZE) {
            throw new IllegalArgumentException("The key needs at least " + KEY_SIZE + " bytes");
        }
        this.key = new SecretKeySpec(Arrays.copyOfRange(keyMaterial, 0, KEY_SIZE), "AES");
        this.associatedData = Arrays.copyOfRange(keyMaterial, KEY_SIZE, keyMaterial.length);
    }

    /**
     * @param plain the text; null gives "" (the stored form of no value)
     * @return the Base64 text of IV, ciphertext and tag
     */
    public String encrypt(String plain) {
        if (plain == null) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_SIZE];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(associatedData);
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            ByteBuffer out = ByteBuffer.allocate(iv.length + sealed.length);
            out.put(iv).put(sealed);
            return Base64.encodeToString(out.array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES/GCM is not available", e);
        }
    }

    /**
     * @param sealed a text made by {@link #encrypt(String)} with the same key
     * @return the plain text; null when the text is not valid Base64, was made with another key
     * or was altered
     */
    public String decrypt(String sealed) {
        if (sealed == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(sealed, Base64.DEFAULT);
            if (data.length < IV_SIZE + TAG_BITS / 8) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE));
            cipher.updateAAD(associatedData);
            byte[] plain = cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }
}
