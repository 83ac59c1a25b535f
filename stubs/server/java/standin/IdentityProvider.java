/*
 * Stand-in for the external identity provider (an OpenID Connect sign-in service) that the management server's
 * configuration names; not a real provider. Its users are the data.xml users that carry a Provider (the external
 * provider they sign in with) and an AccessToken (what the management server's LoginWithToken accepts).
 *   GET  /idp/.well-known/openid-configuration  the discovery document
 *   GET  /idp/providers                         the external providers, one per Provider of the users
 *   GET  /idp/authorize                         signs in the user of the provider named by acr_values=idp:<id>
 *                                               and redirects to redirect_uri with a one-time code and the state
 *   POST /idp/token                             exchanges the code (checking client, redirect URI and PKCE
 *                                               verifier) for the user's access token and a refresh token
 * The provider sits at the management server's address, like the one its configuration points to; only the token
 * endpoint is on a second, TLS listener on the same loopback address (with a self-signed certificate for that address,
 * made when the discovery document is first asked for), since OpenID clients send token requests over https only.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

final class IdentityProvider {
    private final Store store;
    private final Map<String, Map<String, String>> codes = new HashMap<>();
    private HttpsServer https;
    private X509Certificate certificate;

    IdentityProvider(Store store) {
        this.store = store;
    }

    /** The certificate of the TLS listener, or null before its first use. */
    synchronized X509Certificate certificate() {
        return certificate;
    }

    synchronized void stop() {
        if (https != null) {
            https.stop(0);
        }
    }

    /** Handles /idp/... on either listener; the exchange is closed by the caller. */
    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/idp/.well-known/openid-configuration")) {
            String host = ex.getLocalAddress().getAddress().getHostAddress();
            String issuer = "http://" + host + ":" + ex.getLocalAddress().getPort() + "/idp";
            // The discovery document gives an http issuer and has no jwks_uri,
            // subject_types_supported or id_token_signing_alg_values_supported. OpenID Connect
            // Discovery requires all three of a real provider, along with an https issuer.
            send(ex, 200, "application/json", "{\"issuer\":\"" + issuer + "\",\"authorization_endpoint\":\"" + issuer
                    + "/authorize\",\"token_endpoint\":\"https://" + host + ":" + tlsPort(host)
                    + "/idp/token\",\"external_providers_endpoint\":\""
                    + issuer + "/providers\",\"response_types_supported\":[\"code\"],"
                    + "\"code_challenge_methods_supported\":[\"S256\",\"plain\"]}");
        } else if (path.equals("/idp/providers")) {
            Set<String> ids = new LinkedHashSet<>();
            synchronized (store) {
                for (Map<String, String> u : store.users) {
                    if (u.get("Provider") != null) {
                        ids.add(u.get("Provider"));
                    }
                }
            }
            StringBuilder sb = new StringBuilder("{\"providers\":[");
            for (String id : ids) {
                sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"providerId\":\"").append(id).append("\"}");
            }
            send(ex, 200, "application/json", sb.append("]}").toString());
        } else if (path.equals("/idp/authorize")) {
            authorize(ex, form(ex.getRequestURI().getRawQuery()));
        } else if (path.equals("/idp/token") && "POST".equals(ex.getRequestMethod())) {
            token(ex, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else {
            send(ex, 404, "text/plain", "Not found: " + path);
        }
    }

    private void authorize(HttpExchange ex, Map<String, String> in) throws IOException {
        String redirect = in.get("redirect_uri");
        if (redirect == null || in.get("client_id") == null) {
            send(ex, 400, "text/plain", "client_id and redirect_uri are required");
            return;
        }
        String acr = in.getOrDefault("acr_values", "");
        String provider = acr.startsWith("idp:") ? acr.substring(4) : null;
        Map<String, String> user = null;
        // No sign-in page is shown and no end user is authenticated, unlike a real provider. The
        // code goes at once to the user whose Provider equals the text after idp:, and if several
        // match, the last one in store order wins. A missing acr_values, or one without the idp:
        // prefix, leaves provider null, so no user matches and the answer is access_denied.
        synchronized (store) {
            for (Map<String, String> u : store.users) {
                if (u.get("Provider") != null && u.get("Provider").equals(provider) && u.get("AccessToken") != null) {
                    user = u;
                }
            }
        }
        String result;
        if (!"code".equals(in.get("response_type"))) {
            result = "error=unsupported_response_type";
        } else if (user == null) {
            result = "error=access_denied";
        } else {
            String code = UUID.randomUUID().toString();
            Map<String, String> grant = new HashMap<>(in);
            grant.put("AccessToken", user.get("AccessToken"));
            // A code stays in the map until it is exchanged and has no expiry, while OAuth 2.0 has
            // codes expire shortly after issue. A code that is never redeemed is never removed.
            synchronized (codes) {
                codes.put(code, grant);
            }
            result = "code=" + code;
        }
        if (in.get("state") != null) {
            result += "&state=" + URLEncoder.encode(in.get("state"), StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + result);
        ex.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange ex, Map<String, String> in) throws Exception {
        Map<String, String> grant;
        synchronized (codes) {
            grant = in.get("code") == null ? null : codes.remove(in.get("code"));
        }
        // Only the authorization_code grant is accepted. The refresh token issued below cannot be
        // redeemed here, while a real provider accepts grant_type=refresh_token.
        if (!"authorization_code".equals(in.get("grant_type"))) {
            send(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        String challenge = grant == null ? null : grant.get("code_challenge");
        String verifier = in.getOrDefault("code_verifier", "");
        if (challenge != null && "S256".equals(grant.get("code_challenge_method"))) {
            verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        }
        if (grant == null || !grant.get("client_id").equals(in.get("client_id"))
                || !grant.get("redirect_uri").equals(in.get("redirect_uri"))
                || (challenge != null && !challenge.equals(verifier))) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        // The reply has no id_token, which an OpenID Connect token response carries. It also has
        // no Cache-Control: no-store header, which OAuth 2.0 requires on token responses. The
        // access token is the user's fixed AccessToken, the same on every sign-in, and expires_in
        // is always 3600.
        send(ex, 200, "application/json", "{\"access_token\":\"" + grant.get("AccessToken")
                + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"" + UUID.randomUUID()
                + "\",\"scope\":\"" + grant.getOrDefault("scope", "") + "\"}");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> out = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- TLS listener ----------------------------------------------------------------------------

    /** Starts the TLS listener on the given loopback address at the first call; gives its port. */
    private synchronized int tlsPort(String host) throws Exception {
        if (https == null) {
            char[] password = UUID.randomUUID().toString().toCharArray();
            KeyStore keys = selfSigned(host, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(host, 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in idp");
                t.setDaemon(true);
                return t;
            }));
            https.createContext("/idp/", ex -> {
                try {
                    handle(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ex.close();
                }
            });
            https.start();
        }
        return https.getAddress().getPort();
    }

    /** A new EC key and a self-signed certificate for the IPv4 address, valid from a day ago for 30 days. */
    private KeyStore selfSigned(String ipv4, char[] password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        byte[] ecdsaSha256 = der(0x30, new byte[] {6, 8, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 4, 3, 2});
        byte[] name = der(0x30, der(0x31, der(0x30, new byte[] {6, 3, 0x55, 4, 3},
                der(0x0c, ipv4.getBytes(StandardCharsets.US_ASCII)))));
        byte[] address = new byte[4];
        String[] parts = ipv4.split("\\.");
        for (int i = 0; i < 4; i++) {
            address[i] = (byte) Integer.parseInt(parts[i]);
        }
        byte[] subjectAltName = der(0x30, new byte[] {6, 3, 0x55, 0x1d, 0x11}, der(0x04, der(0x30, der(0x87, address))));
        long now = System.currentTimeMillis();
        byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] {2})), der(0x02, new byte[] {1}), ecdsaSha256, name,
                der(0x30, utcTime(now - 86_400_000L), utcTime(now + 30 * 86_400_000L)), name,
                pair.getPublic().getEncoded(), der(0xa3, der(0x30, subjectAltName)));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der(0x30, tbs, ecdsaSha256, der(0x03, bits))));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("idp", pair.getPrivate(), password, new Certificate[] {cert});
        certificate = cert;
        return keys;
    }

    private static byte[] utcTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, format.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    /** One DER element: the tag, the length and the concatenated contents. */
    private static byte[] der(int tag, byte[]... contents) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] c : contents) {
            body.writeBytes(c);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = body.size();
        if (n < 0x80) {
            out.write(n);
        } else if (n < 0x100) {
            out.write(0x81);
            out.write(n);
        } else {
            out.write(0x82);
            out.write(n >> 8);
            out.write(n);
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
