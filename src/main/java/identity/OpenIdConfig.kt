package identity

import org.json.JSONException
import org.json.JSONObject

/**
 * The parts of the identity server's OpenID Connect discovery document that external login
 * uses: the authorization and token endpoints, and where the list of external identity
 * providers is published.
 */
class OpenIdConfig(
    val authEndpoint: String?,
    val tokenEndpoint: String?,
    val externalProvidersConfigPath: String?
) {
    companion object {
        /** Returns null when the text is not a JSON object. */
        @JvmStatic
        fun parse(json: String): OpenIdConfig? {
            return try {
                val o = JSONObject(json)
                OpenIdConfig(
                    o.optStringOrNull("authorization_endpoint"),
                    o.optStringOrNull("token_endpoint"),
                    o.optStringOrNull("external_providers_endpoint")
                )
            } catch (e: JSONException) {
                null
            }
        }

        /**
         * Joins the identity server address and the path of its configuration with exactly one
         * slash, for example "https://host/idp/" and "/.well-known/openid-configuration". A path
         * that is already an absolute URL is returned as it is.
         */
        @JvmStatic
        fun buildConfigPath(serverUrl: String, discoveryPath: String): String {
            if (discoveryPath.startsWith("http://", true) || discoveryPath.startsWith("https://", true)) {
                return discoveryPath
            }
            if (discoveryPath.isEmpty()) return serverUrl
            return serverUrl.trimEnd('/') + "/" + discoveryPath.trimStart('/')
        }

        private fun JSONObject.optStringOrNull(key: String): String? =
            if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null
    }
}
