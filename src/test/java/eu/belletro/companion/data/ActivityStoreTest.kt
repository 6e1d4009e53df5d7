/*
 * Checks ActivityStore's round trip through its preferences file: entries beyond the first eighty
 * are dropped on save, stored JSON is parsed tolerantly, and malformed text loads as an empty
 * list.
 */
package eu.belletro.companion.data

import android.content.Context
import eu.belletro.companion.model.ActivityType
import eu.belletro.companion.model.FirewallActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = ActivityStore(context)
    /**
     * Writes the stored items string directly and synchronously with commit(), bypassing save() so
     * that arbitrary JSON can be planted.
     */
    private fun raw(json: String) =
        context.getSharedPreferences("idfw_companion_activity", Context.MODE_PRIVATE).edit().putString("items", json).commit()

    @Test
    fun savesOnlyTheFirstEightyEntriesAndReadsThemBack() {
        val items = (0 until 85).map { FirewallActivity("id$it", "10:0$it", "t$it", "d$it", ActivityType.ROTATION) }
        store.save(items)
        // A new store instance proves the data was persisted rather than held in memory; of the 85
        // items, only indices 0 to 79 come back.
        val loaded = ActivityStore(context).load()
        assertEquals(items.take(80), loaded)
    }

    @Test
    fun skipsNonObjectEntriesAndReadsAnUnknownTypeAsInfo() {
        // Entry b has no time, title or detail, yet it must still load.
        raw("""[1, "x", {"id":"a","time":"09:00","title":"T","detail":"D","type":"NOPE"}, {"id":"b","type":"KILL"}]""")
        val loaded = store.load()
        assertEquals(listOf("a" to ActivityType.INFO, "b" to ActivityType.KILL), loaded.map { it.id to it.type })
    }

    @Test
    fun unreadableJsonIsAnEmptyHistory() {
        raw("{not json")
        assertEquals(emptyList<FirewallActivity>(), store.load())
    }
}
