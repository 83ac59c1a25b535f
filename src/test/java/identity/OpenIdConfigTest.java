/*
 * Tests of the identity parsers under Robolectric. buildConfigPath must join a base address and a
 * path with exactly one slash, OpenIdConfig.parse must read the endpoints of a discovery document,
 * and ExternalProviders.parse must keep only providers that have an id; input that is not JSON
 * gives null from both parsers.
 */
package identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Reading the identity server's discovery document and its external providers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenIdConfigTest {

    @Test
    public void configPathJoinsWithOneSlash() {
        String expected = "https://host/idp/.well-known/openid-configuration";
        assertEquals(expected, OpenIdConfig.buildConfigPath("https://host/idp/", "/.well-known/openid-configuration"));
        assertEquals(expected, OpenIdConfig.buildConfigPath("https://host/idp", ".well-known/openid-configuration"));
        // An absolute address as the second argument replaces the base instead of being joined to
        // it.
        assertEquals("https://other/x", OpenIdConfig.buildConfigPath("https://host/idp", "https://other/x"));
    }

    @Test
    public void endpointsAreReadFromTheDiscoveryDocument() {
        OpenIdConfig c = OpenIdConfig.parse("{\"authorization_endpoint\":\"https://h/auth\","
                + "\"token_endpoint\":\"https://h/token\"}");
        assertEquals("https://h/auth", c.getAuthEndpoint());
        assertEquals("https://h/token", c.getTokenEndpoint());
        assertNull(c.getExternalProvidersConfigPath());
        assertNull(OpenIdConfig.parse("<html>"));
    }

    @Test
    public void providersNeedAnIdAndShowTheirName() {
        // Of the three entries, only the one without providerId is dropped; the third has no
        // displayName and shows its id as its name, as the checks below expect.
        ExternalProviders p = ExternalProviders.parse("{\"providers\":[{\"providerId\":\"corp\",\"displayName\":\"Corp AD\"},"
                + "{\"displayName\":\"no id\"},{\"providerId\":\"g\"}]}");
        assertEquals(2, p.getProviders().size());
        assertEquals("corp", p.getProviders().get(0).getProviderId());
        assertEquals("Corp AD", p.getProviders().get(0).getDisplayName());
        assertEquals("g", p.getProviders().get(1).getDisplayName());
        // A bare JSON array is also accepted as the provider list.
        assertEquals(1, ExternalProviders.parse("[{\"providerId\":\"a\"}]").getProviders().size());
        assertNull(ExternalProviders.parse("oops"));
    }
}
