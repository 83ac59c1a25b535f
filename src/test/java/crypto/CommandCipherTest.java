/*
 * Every CommandCipher is constructed with 2048 and publishes a public value through getPublicKey.
 * Another party's value must be handed to setPublicKey before encrypt is called. decrypt returns
 * null for input sealed under a key it does not share, and setPublicKey rejects a trivial value.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Two parties that exchanged public values share the command key; others cannot read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandCipherTest {

    private static final String COMMAND = "<Command><Type>Request</Type><Name>GetBanners</Name></Command>";

    @Test
    public void keyExchangeGivesTheSameKeyOnBothSides() {
        CommandCipher client = new CommandCipher(2048);
        CommandCipher server = new CommandCipher(2048);
        // Each side takes the other's value, so both directions can seal and open.
        client.setPublicKey(server.getPublicKey());
        server.setPublicKey(client.getPublicKey());

        String sealed = client.encrypt(COMMAND);

        // The sealed text does not carry the command name in readable form.
        assertFalse(sealed.contains("GetBanners"));
        assertEquals(COMMAND, server.decrypt(sealed));
        // Checks the reverse direction, from server to client.
        assertEquals("reply", client.decrypt(server.encrypt("reply")));
    }

    @Test
    public void aThirdPartyCannotDecrypt() {
        CommandCipher client = new CommandCipher(2048);
        CommandCipher server = new CommandCipher(2048);
        CommandCipher other = new CommandCipher(2048);
        client.setPublicKey(server.getPublicKey());
        // other takes the same server value, but its own private part differs, so its key does not
        // match the client's.
        other.setPublicKey(server.getPublicKey());

        // A mismatched key yields null rather than an exception.
        assertNull(other.decrypt(client.encrypt(COMMAND)));
    }

    @Test(expected = IllegalStateException.class)
    public void noEncryptionBeforeTheKeyExchange() {
        // With no public value set, encrypt throws IllegalStateException.
        new CommandCipher(2048).encrypt(COMMAND);
    }

    @Test(expected = IllegalArgumentException.class)
    public void trivialPublicValueIsRefused() {
        // The value is refused at setPublicKey, before any encryption is attempted.
        new CommandCipher(2048).setPublicKey("AQ==");
    }
}
