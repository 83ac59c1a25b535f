package identity

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The external identity providers a server offers for login, one login button each.
 */
class ExternalProviders(val providers: ArrayList<ExternalProvider>?) {

    class ExternalProvider(val providerId: String, val displayName: String)

    companion object {
        /**
         * Reads either a JSON array of providers or an object holding them under "providers".
         * Each provider needs a "providerId"; its "displayName" defaults to that id. Returns null
         * when the text is not such JSON.
         */
        @JvmStatic
        fun parse(json: String): ExternalProviders? {
            return try {
                val text = json.trim()
                val array = if (text.startsWith("[")) JSONArray(text)
                else JSONObject(text).optJSONArray("providers") ?: JSONArray()
                val list = ArrayList<ExternalProvider>()
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val id = item.optString("providerId")
                    if (id.isEmpty()) continue
                    val name = item.optString("displayName").ifEmpty { id }
                    list.add(ExternalProvider(id, name))
                }
                ExternalProviders(list)
            } catch (e: JSONException) {
                null
            }
        }
    }
}
