/*
 * Persists the firewall activity list as one JSON array string under key "items" in private shared
 * preferences. save writes at most the first 80 entries, load rebuilds them from that string, and
 * clear removes the key.
 */
package eu.belletro.companion.data

import android.content.Context

import eu.belletro.companion.model.ActivityType
import eu.belletro.companion.model.FirewallActivity

import org.json.JSONArray
import org.json.JSONObject

class ActivityStore(context: Context) {
    private val prefs = context.getSharedPreferences("idfw_companion_activity", Context.MODE_PRIVATE)

    fun load(): List<FirewallActivity> {
        // A missing key, meaning nothing was saved or the list was cleared, gives an empty list.
        val raw = prefs.getString("items", null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Elements that are not JSON objects are skipped, not treated as errors.
                    val o = array.optJSONObject(index) ?: continue
                    add(
                        FirewallActivity(
                            id = o.optString("id"),
                            time = o.optString("time"),
                            title = o.optString("title"),
                            detail = o.optString("detail"),
                            type = runCatching { ActivityType.valueOf(o.optString("type", "INFO")) }.getOrDefault(ActivityType.INFO),
                        ),
                    )
                }
            }
        } catch (e: Throwable) {
            // Any parse failure discards the whole stored list instead of throwing.
            emptyList()
        }
    }

    fun save(items: List<FirewallActivity>) {
        val array = JSONArray()
        // Only the first 80 items are kept; with 100 items, indexes 0 to 79 are stored.
        items.take(80).forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("time", item.time)
                    .put("title", item.title)
                    .put("detail", item.detail)
                    .put("type", item.type.name),
            )
        }
        prefs.edit().putString("items", array.toString()).apply()
    }

    fun clear() {
        prefs.edit().remove("items").apply()
    }
}
