/*
 * Round-trip tests of Crypter under Robolectric: each test builds a Crypter from a random 48-byte
 * key and seals text with encrypt. They check that decrypt gives the text back only with an equal
 * key and unaltered text, that sealing twice gives different results, and how empty, null and
 * unreadable input are handled.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.security.SecureRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Stored credentials are encrypted with the install key and come back only with that key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrypterTest {

    /**
     * Each call gives a new random key, so two calls in one test give different keys; the
     * other-key case depends on this.
     */
    private static byte[] key() {
        byte[] key = new byte[48];
        new SecureRandom().nextBytes(key);
        return key;
    }

    @Test
    public void encryptedTextIsNotPlainAndDecryptsBack() {
        Crypter crypter = new Crypter(key());
        String sealed = crypter.encrypt("s3cret-Password");

        assertFalse(sealed.contains("s3cret"));
        assertNotEquals("s3cret-Password", sealed);
        assertEquals("s3cret-Password", crypter.decrypt(sealed));
        // a fresh IV each time
        assertNotEquals(sealed, crypter.encrypt("s3cret-Password"));
    }

    @Test
    public void anotherKeyOrAlteredTextGivesNull() {
        byte[] key = key();
        String sealed = new Crypter(key).encrypt("admin");

        assertNull(new Crypter(key()).decrypt(sealed));
        char[] chars = sealed.toCharArray();
        // Swaps the middle character for a different letter ('A' becomes 'B', anything else
        // becomes 'A'), so the sealed text always changes and decrypt must refuse it.
        chars[chars.length / 2] = chars[chars.length / 2] == 'A' ? 'B' : 'A';
        assertNull(new Crypter(key).decrypt(new String(chars)));
        // A copy of the key decrypts as well, so Crypter depends only on the key's bytes and not
        // on the array instance it was given.
        assertEquals("admin", new Crypter(key.clone()).decrypt(sealed));
    }

    @Test
    public void emptyAndNullTexts() {
        Crypter crypter = new Crypter(key());
        assertEquals("", crypter.decrypt(crypter.encrypt("")));
        assertEquals("", crypter.encrypt(null));
        assertNull(crypter.decrypt("not base64 !"));
    }
}
