/*
 * Static helpers for share links: URL-safe Base64 for text, pulling the public link out of a JSON
 * key/value array, and reading or adding a "payload" query parameter. Failures while reading JSON
 * or the query are logged and become null or an empty string instead of being thrown.
 */
package share.link

import android.net.Uri
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import logging.Logger

class ShareLinkHelper {
    companion object {
        fun decodeBase64(base64String: String): String {
            val data = Base64.decode(base64String, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            return String(data, Charsets.UTF_8)
        }

        /**
         * Uses the same URL-safe, unpadded, unwrapped flags as decodeBase64, so the two round-trip
         * UTF-8 text.
         */
        fun encodeBase64(originalString: String): String {
            val data = originalString.toByteArray(Charsets.UTF_8)
            return Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }

        /**
         * Returns the value of the first entry whose "key" equals "Public" ignoring case; a
         * non-string value, null input, or any parse or cast error gives null.
         */
        fun extractPublicShareLink(json: String?): String? {
            json?.let {
                try {
                    val root = JSONArray(it)
                    for (i in 0 until root.length()) {
                        val obj = root.get(i) as JSONObject
                        val key = obj.get("key")
                        if ("Public".equals(key as? String, ignoreCase = true)) {
                            return obj.get("value") as? String
                        }
                    }
                } catch (ex: Exception) {
                    Logger.log("ShareLinkHelper","Exception while extracting public share link")
                }
            }
            return null
        }

        fun getSharePayload(uri: Uri) : String {
            try{
                return uri.getQueryParameter("payload") ?: ""
            }
            catch (ex: Exception)
            {
                Logger.log("ShareLinkHelper", "Exception while getting share link payload")
            }
            return ""
        }

        /**
         * serverAddress is joined by plain concatenation, so it needs a trailing slash;
         * appendQueryParameter encodes the payload.
         */
        fun buildShareLink(serverAddress: String, payload : String) : String {
            return Uri.parse(serverAddress + "Share/api/SharedLinks").buildUpon()
                    .appendQueryParameter("payload", payload)
                    .build().toString()
        }
    }
}
