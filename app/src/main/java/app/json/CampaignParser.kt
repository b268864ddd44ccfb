/*
 * Turns stored campaign JSON, given as an object or an array, into maps that keep insertion order.
 */
package app.json

import app.util2.AppUtils
import model.Campaign
import org.json.JSONArray
import org.json.JSONObject

/** Reads stored campaigns back, keyed by id. */
object CampaignParser {
    /** An object of campaigns under any keys. */
    @JvmStatic
    fun fromObject(json: JSONObject): LinkedHashMap<Long, Campaign> {
        val map = LinkedHashMap<Long, Campaign>()
        // Values that are not objects are skipped; a repeated id keeps the later campaign at the
        // first one's position.
        json.keys().forEach { key -> json.optJSONObject(key)?.let { AppUtils.parseNotification(it).let { c -> map[c.id] = c } } }
        return map
    }

    @JvmStatic
    fun fromArray(json: JSONArray): LinkedHashMap<Long, Campaign> {
        val map = LinkedHashMap<Long, Campaign>()
        // Entries that are not objects are skipped; the map follows array order.
        for (i in 0 until json.length()) {
            json.optJSONObject(i)?.let { AppUtils.parseNotification(it).let { c -> map[c.id] = c } }
        }
        return map
    }
}
