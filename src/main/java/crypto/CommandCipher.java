package crypto;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of commands on the command channel. The client makes a Diffie-Hellman key pair
 * (the 2048-bit MODP group of RFC 3526, generator 2) and sends its public value with Connect; the
 * server answers with its own public value ({@link #setPublicKey(String)}). Both sides hash the
 * shared secret with SHA-256 into an AES-256 key. A command is encrypted with AES in GCM mode under
 * a fresh 12-byte IV; the text form is the Base64 of IV followed by ciphertext and tag. Public
 * values travel as the Base64 of their unsigned big-endian bytes.
 */
public class CommandCipher {

    /** RFC 3526, group 14: the 2048-bit MODP prime. */
    private static final BigInteger MODP_2048 = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
                    + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
                    + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
                    + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05"
                    + "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB"
                    + "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
                    + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718"
                    + "3995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger GENERATOR = BigInteger.valueOf(2);

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;

    private final DHParameterSpec group;
    private final KeyPair keyPair;
    private final SecureRandom random = new SecureRandom();
    private volatile SecretKeySpec sessionKey = null;

    /**
     * Makes this client's key pair.
     *
     * @param keySize the size of the Diffie-Hellman group in bits; 2048 is supported
     */
    public CommandCipher(int keySize) {
        if (keySize != MODP_2048.bitLength()) {
            throw new IllegalArgumentException("Unsupported key size " + keySize);
        }
        group = new DHParameterSpec(MODP_2048, GENERATOR);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(group, random);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Diffie-Hellman is not available", e);
        }
    }

    /**
     * @return this client's public value, to be sent with Connect
     */
    public String getPublicKey() {
        BigInteger y = ((DHPublicKey) keyPair.getPublic()).getY();
        return Base64.encodeToString(unsigned(y), Base64.NO_WRAP);
    }

    /**
     * Agrees the session key with the server's public value from the Connect reply.
     *
     * @throws IllegalArgumentException when the value is not a valid public value of the group
     */
    public void setPublicKey(String key) {
        BigInteger y = new BigInteger(1, Base64.decode(key, Base64.DEFAULT));
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(MODP_2048.subtract(BigInteger.ONE)) >= 0) {
            throw new IllegalArgumentException("Invalid public value");
        }
        try {
            PublicKey serverKey = KeyFactory.getInstance("DH")
                    .generatePublic(new DHPublicKeySpec(y, group.getP(), group.getG()));
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(serverKey, true);
            byte[] secret = agreement.generateSecret();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret);
            sessionKey = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Key agreement failed", e);
        }
    }

    /**
     * @return the Base64 text of IV, ciphertext and tag
     * @throws IllegalStateException before a session key has been agreed
     */
    public String encrypt(String plain) {
        SecretKeySpec key = sessionKey;
        if (key == null) {
            throw new IllegalStateException("No session key agreed");
        }
        try {
            byte[] iv = new byte[IV_SIZE];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            ByteBuffer out = ByteBuffer.allocate(iv.length + sealed.length);
            out.put(iv).put(sealed);
            return Base64.encodeToString(out.array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES/GCM is not available", e);
        }
    }

    /**
     * @return the plain text; null without a session key, or when the text is not valid or was
     * not made with the session key
     */
    public String decrypt(String sealed) {
        SecretKeySpec key = sessionKey;
        if (key == null || sealed == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(sealed.trim(), Base64.DEFAULT);
            if (data.length < IV_SIZE + TAG_BITS / 8) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE));
            byte[] plain = cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }

    /** The big-endian bytes of a positive number, without a sign byte. */
    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }
}
