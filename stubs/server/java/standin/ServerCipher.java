/*
 * Stand-in for the management server (not the server itself): the server's half of the key
 * exchange that Connect carries, and the cipher of EncryptedCommand elements, as the app's
 * crypto.CommandCipher does them. Diffie-Hellman in the 2048-bit MODP group of RFC 3526
 * (generator 2): the client's public value arrives as the Connect InputParam PublicKey, the server
 * answers with its own in the OutputParam PublicKey, both as Base64 of the unsigned big-endian
 * value. The shared secret, hashed with SHA-256, is the AES-256 key; a command is sealed with
 * AES/GCM under a fresh 12-byte IV, as Base64 of IV + ciphertext + tag.
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class ServerCipher {
    private static final BigInteger MODP_2048 = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
                    + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
                    + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
                    + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05"
                    + "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB"
                    + "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
                    + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718"
                    + "3995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    private static final DHParameterSpec GROUP = new DHParameterSpec(MODP_2048, BigInteger.valueOf(2));
    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    private final String publicKey;
    private final SecureRandom random = new SecureRandom();

    /** Agrees a key with the client's public value; throws if it is not a value of the group. */
    ServerCipher(String clientPublicKey) throws Exception {
        BigInteger y = new BigInteger(1, Base64.getMimeDecoder().decode(clientPublicKey.trim()));
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(MODP_2048.subtract(BigInteger.ONE)) >= 0) {
            throw new IllegalArgumentException("Invalid public value");
        }
        PublicKey client = KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(y, MODP_2048, GROUP.getG()));
        KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
        gen.initialize(GROUP, random);
        KeyPair own = gen.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(own.getPrivate());
        agreement.doPhase(client, true);
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES");
        publicKey = Base64.getEncoder().encodeToString(unsigned(((DHPublicKey) own.getPublic()).getY()));
    }

    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    String publicKey() {
        return publicKey;
    }

    String encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_SIZE];
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, all, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(all);
    }

    String decrypt(String text) throws Exception {
        byte[] all = Base64.getMimeDecoder().decode(text.trim());
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, all, 0, IV_SIZE));
        return new String(c.doFinal(all, IV_SIZE, all.length - IV_SIZE), StandardCharsets.UTF_8);
    }
}
