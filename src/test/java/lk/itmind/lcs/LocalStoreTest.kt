/*
 * The SQLite record store under Robolectric: records and conflicts, device frames, the upload
 * queue and sync, listings, cycle events, metadata and the version 1 upgrade.
 */
package lk.itmind.lcs

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the upgrade test can write a version 1 database file before LocalStore first opens
     * it.
     */
    private val store by lazy { LocalStore(context) }

    /**
     * Builds a record with id, kind and machineId, plus any extra fields given as pairs.
     */
    private fun record(id: String, kind: String = "event", machine: String = "m1", vararg fields: Pair<String, Any>) =
        JSONObject().put("id", id).put("kind", kind).put("machineId", machine).apply { fields.forEach { (k, v) -> put(k, v) } }

    private fun ids(records: List<JSONObject>) = records.map { it.getString("id") }

    @Test
    fun putStoresAndChecksIdConflicts() {
        store.put(record("e1", fields = arrayOf("state" to "RUN", "epochMs" to 5)))
        // The same fields in another key order count as the same record, so there is still one
        // pending entry and no conflict.
        store.put(JSONObject().put("epochMs", 5).put("state", "RUN").put("machineId", "m1").put("kind", "event").put("id", "e1"))
        assertEquals(1L, store.pendingCount())
        // The same id with different content throws, and the stored record keeps its first
        // content.
        val conflict = assertThrows(IllegalStateException::class.java) { store.put(record("e1", fields = arrayOf("state" to "STOP", "epochMs" to 5))) }
        assertEquals("Record ID conflict; event was not acknowledged", conflict.message)
        assertEquals("RUN", store.all().single().getString("state"))
    }

    /**
     * A device frame with four inputs, session s1, seq 4 and status fields. The inputs can be
     * swapped to build refused frames.
     */
    private fun frame(vararg events: JSONObject, inputs: JSONArray = JSONArray(listOf(1, 0, 0, 1))) = JSONObject()
        .put("events", JSONArray(events.toList())).put("inputs", inputs).put("session", "s1").put("seq", 4)
        .put("epochMs", 900).put("storageOk", true).put("cloudStatus", "online")

    @Test
    fun commitFrameWritesEventsAndDeviceState() {
        store.commitFrame("AA:01", frame(record("e1"), record("p1", "profile")))
        // all() lists p1 ahead of e1 even though e1 comes first in the frame. Frame metadata is
        // kept under the device address.
        assertEquals(listOf("p1", "e1"), ids(store.all()))
        assertEquals(4L, JSONObject(store.meta("frame:AA:01")).getLong("seq"))
        assertEquals("AA:01", JSONObject(store.meta("device")).getString("address"))
        // The status line joins the inputs array, cloudStatus and storageOk, with true shown as
        // OK.
        assertEquals("Inputs: [1,0,0,1] · Direct cloud: online · Storage: OK", store.meta("deviceStatus"))
    }

    @Test
    fun refusedFramesLeaveNothingWritten() {
        store.put(record("e0"))
        // Each of these frames is refused: 17 events, three inputs, an input value of 2, a fault
        // record, and an event whose id e0 already exists for another machine.
        listOf(
            frame(*Array(17) { record("n$it") }),
            frame(record("n1"), inputs = JSONArray(listOf(1, 0, 0))),
            frame(record("n1"), inputs = JSONArray(listOf(1, 0, 2, 0))),
            frame(record("n1"), record("f1", "fault")),
            frame(record("n1"), record("e0", machine = "m2")),
        ).forEach { assertThrows(RuntimeException::class.java) { store.commitFrame("AA:01", it) } }
        // A refused frame writes no records and no device metadata, so commitFrame applies a whole
        // frame or nothing.
        assertEquals(listOf("e0"), ids(store.all()))
        assertEquals("", store.meta("device"))
    }

    @Test
    fun pendingQueueAndSync() {
        // 101 records are more than the 100 that pending() returns, and the oldest, e0, comes
        // first.
        repeat(101) { store.put(record("e$it")) }
        assertEquals(100, store.pending().size)
        assertEquals("e0", ids(store.pending()).first())
        // applySync marks the accepted ids as synced, stores the server records and saves the
        // cursor. 101 - 2 leaves 99 pending.
        store.applySync(JSONObject().put("accepted", JSONArray(listOf("e0", "e1"))).put("records", JSONArray(listOf(record("s1")))).put("cursor", 7))
        assertEquals(99L, store.pendingCount())
        assertEquals("s1", ids(store.all()).first())
        // e3 already exists for m1, so this server copy for m2 conflicts.
        val conflict = JSONObject().put("accepted", JSONArray(listOf("e2"))).put("records", JSONArray(listOf(record("e3", machine = "m2")))).put("cursor", 9)
        assertThrows(IllegalStateException::class.java) { store.applySync(conflict) }
        // The failed sync is not applied in part: e2 stays pending and the cursor stays at 7.
        assertEquals(99L, store.pendingCount())
        assertEquals("7", store.meta("cursor"))
    }

    @Test
    fun listings() {
        store.put(record("p1", "profile", fields = arrayOf("createdMs" to 20)))
        store.put(record("p2", "profile", fields = arrayOf("createdMs" to 10)))
        store.put(record("f1", "fault"))
        store.put(record("f2", "fault", "m2"))
        listOf("RUN", "STOP", "SLOW", "ABNORMAL").forEach { store.put(record(it, fields = arrayOf("state" to it))) }
        store.put(record("other", machine = "m2", fields = arrayOf("state" to "STOP")))
        // Profiles come by createdMs, highest first: p1 (20) before p2 (10).
        assertEquals(listOf("p1", "p2"), ids(store.profiles()))
        // Recent events cover all machines in reverse insertion order and leave out profiles and
        // faults.
        assertEquals(listOf("other", "ABNORMAL", "SLOW", "STOP", "RUN"), ids(store.recentEvents()))
        assertEquals(listOf("f2", "f1"), ids(store.faults()))
        assertEquals(listOf("f1"), ids(store.faultsFor("m1")))
        // Loss events are m1's STOP, SLOW and ABNORMAL events, newest first. RUN and m2's event
        // are left out.
        assertEquals(listOf("ABNORMAL", "SLOW", "STOP"), ids(store.lossEvents("m1")))
    }

    /**
     * A cycle record carries eventType, epochMs, deviceId d1 and bootId.
     */
    private fun cycle(id: String, epochMs: Long, type: String = "cycle", boot: String = "b1", machine: String = "m1") =
        record(id, machine = machine, fields = arrayOf("eventType" to type, "epochMs" to epochMs, "deviceId" to "d1", "bootId" to boot))

    @Test
    fun cycleEventsSinceDayStartWithLatestEarlierPerGroup() {
        listOf(
            cycle("a200", 200), cycle("a800", 800), cycle("a1200", 1200), cycle("base300", 300, "cycle_baseline"),
            cycle("b100", 100, boot = "b2"), cycle("fault", 1300, "fault"), cycle("m2", 1400, machine = "m2"),
        ).forEach(store::put)
        // From 1000, a1200 is in range. a800 is kept as the latest earlier event of boot b1, while
        // a200 is dropped. base300 and b100 are kept too, and the fault and m2 events never
        // appear.
        assertEquals(setOf("a800", "a1200", "base300", "b100"), ids(store.cycleEvents("m1", 1000)).toSet())
        assertEquals(setOf("a200", "a800", "a1200", "base300", "b100"), ids(store.cycleEvents("m1")).toSet())
    }

    @Test
    fun metaOverwritesAndDefaults() {
        // A missing key gives the default argument, and the last setMeta wins.
        assertEquals("none", store.meta("shift", "none"))
        store.setMeta("shift", "A")
        store.setMeta("shift", "B")
        assertEquals("B", store.meta("shift"))
    }

    @Test
    fun versionOneDatabaseIsUpgraded() {
        val file = context.getDatabasePath("lcs.db").apply { parentFile!!.mkdirs() }
        // Builds the version 1 schema by hand, with two synced cycle rows on either side of 1000.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE records(id TEXT PRIMARY KEY, kind TEXT NOT NULL, machine TEXT NOT NULL, payload TEXT NOT NULL, synced INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE metadata(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            db.execSQL("INSERT INTO records VALUES(?,?,?,?,1)", arrayOf("a1500", "event", "m1", cycle("a1500", 1500).toString()))
            db.execSQL("INSERT INTO records VALUES(?,?,?,?,1)", arrayOf("a500", "event", "m1", cycle("a500", 500).toString()))
            db.version = 1
        }
        // Opening the database through the store upgrades the file to version 2.
        assertEquals(2, store.readableDatabase.version)
        // The upgraded rows still work with cycleEvents: a1500 is in range and a500 is the latest
        // earlier event.
        assertEquals(setOf("a500", "a1500"), ids(store.cycleEvents("m1", 1000)).toSet())
    }
}
