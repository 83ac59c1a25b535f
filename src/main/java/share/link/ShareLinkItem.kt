/*
 * Models a share link as JSON with a type, a version, an environment holding a mobile server id,
 * and data holding a list of itemKind/itemId maps. create builds a one-item link of the bookmark
 * or live kind, and parse reads one back, tolerating missing fields. toJson writes the same keys
 * that parse reads, so the two round-trip. The item-id getters match only the first data item
 * against a fixed kind string.
 */
package share.link

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import logging.Logger

class ShareLinkItem(private val type: String, private val version: String,
                    private val environment: Environment, private val data: Data) {

    companion object {

        const val BOOKMARK = "Bookmark"
        const val LIVE = "Live"

        /**
         * The kind strings written here must equal the ones the item-id getters search for; any
         * type other than BOOKMARK or LIVE stores no itemKind, so both getters then return an
         * empty string.
         */
        fun create(shareItemId: String, serverId: String, type: String): ShareLinkItem {
            val environment = Environment(serverId)
            val map = HashMap<String, String>()
            if(type == BOOKMARK)
            {
                map["itemKind"] =
                    "34A2E176-5666-4296-89E0-4DFCEEDA7DC0"
            } else if(type == LIVE)
            {
                map["itemKind"] =
                    "5135BA21-F1DC-4321-806A-6CE2017343C0"
            }
            map["itemId"] = shareItemId
            val data = Data(arrayListOf(map))
            return ShareLinkItem(type, "1.0", environment, data)
        }

        /**
         * Null or empty input gives null; a missing type or version becomes an empty string, and a
         * JSONException on the root object is logged and also gives null. Environment and Data
         * parse their own sections and swallow their own errors.
         */
        fun parse(s: String?): ShareLinkItem? {
            s?.let {
                if(it.isNotEmpty())
                {
                    try{
                        val root = JSONObject(it)
                        val type = if(root.has("type")) root.getString("type") else ""
                        val version = if(root.has("version")) root.getString("version") else ""
                        val environment = Environment.parse(root)
                        val data = Data.parse(root)
                        return ShareLinkItem(type, version, environment, data)
                    }
                    catch (ex: JSONException)
                    {
                        Logger.log("ShareLinkItem","Exception while parsing json share link item")
                    }
                    return null
                }
            }
            return null
        }
    }

    val bookmarkItemId : String
        get() = findItemIdByKind("34A2E176-5666-4296-89E0-4DFCEEDA7DC0")

    val liveItemId: String
        get() = findItemIdByKind("5135BA21-F1DC-4321-806A-6CE2017343C0")

    val mobileServerId: String
        get() = environment.mobileServerId

    /**
     * Only the first item is examined: with items [{itemKind: the live kind, itemId: "42"}],
     * liveItemId is "42" and bookmarkItemId is "". A matching kind that lacks an itemId also gives
     * "".
     */
    private fun findItemIdByKind(itemKind: String) : String {
        if (data.items.isNotEmpty())
        {
            val firstItem =  data.items.get(0)
            val kind = firstItem.get("itemKind")
            if(kind != null && kind == itemKind)
            {
                val value = firstItem.get("itemId")
                value?.let {
                    return it
                }
            }
        }
        return ""
    }

    fun toJson(): JSONObject {
        val root = JSONObject()
        root.put("type", type)
        root.put("version", version)
        root.put("environment", environment.toJson())
        root.put("data", data.toJson())
        return root
    }

    class Environment(
        val mobileServerId: String
    ) {
        companion object {
            /**
             * A missing environment object or mobileServerId field, or a JSON error, leaves the id
             * as an empty string.
             */
            fun parse(jsonObj: JSONObject): Environment {
                var mobileServerId = ""
                try {
                    if (jsonObj.has("environment")) {
                        jsonObj.getJSONObject("environment")?.let { dataJson ->
                            if (dataJson.has("mobileServerId")) {
                                mobileServerId = dataJson.getString("mobileServerId")
                            }
                        }
                    }
                } catch (ex: JSONException) {
                    // Malformed input keeps the empty server id.
                }
                return Environment(mobileServerId)
            }
        }

        fun toJson(): JSONObject {
            val data = JSONObject()
            data.put("mobileServerId", mobileServerId)
            return data
        }
    }

    class Data(val items: ArrayList<HashMap<String, String>>) {
        companion object {
            /**
             * Each entry keeps only itemKind and itemId; an entry missing one is still added
             * without that key, and a JSON error stops parsing but keeps the entries already read.
             */
            fun parse(jsonObj: JSONObject): Data {
                val items: ArrayList<HashMap<String, String>> = ArrayList()
                try {
                    if (jsonObj.has("data")) {
                        jsonObj.getJSONObject("data")?.let { dataJson ->
                            if (dataJson.has("items")) {
                                val array = dataJson.getJSONArray("items")
                                val size = array.length()
                                for (i in 0 until size) {
                                    val itemJson = array.getJSONObject(i)
                                    val item = HashMap<String, String>()
                                    if (itemJson.has("itemKind")) {
                                        val itemKind = itemJson.getString("itemKind")
                                        item["itemKind"] = itemKind
                                    }
                                    if (itemJson.has("itemId")) {
                                        val itemId = itemJson.getString("itemId")
                                        item["itemId"] = itemId
                                    }
                                    items.add(item)
                                }
                            }
                        }
                    }
                } catch (ex: JSONException) {
                    // Malformed input keeps the items parsed so far.
                }
                return Data(items)
            }
        }

        /**
         * A key absent from an item map is put as null, which org.json treats as removing the key,
         * so absent keys stay absent in the output.
         */
        fun toJson(): JSONObject {
            val jsonItems = JSONArray()
            for (item in items) {
                val jsonItem = JSONObject()
                jsonItem.put("itemKind", item["itemKind"])
                jsonItem.put("itemId", item["itemId"])
                jsonItems.put(jsonItem)
            }
            val data = JSONObject()
            data.put("items", jsonItems)
            return data
        }
    }
}
