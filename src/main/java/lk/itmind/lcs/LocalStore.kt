/*
 * Keeps records and key–value metadata in SQLite, copying event fields from each JSON payload into
 * indexed columns for per-machine queries. Device frames are committed with their events and
 * device state in one transaction, and sync responses mark uploads acknowledged and insert server
 * records the same way. Records are stored as JSON text and returned parsed. A repeated id is
 * accepted only when the stored record is identical after key sorting.
 */
package lk.itmind.lcs

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable
import org.json.JSONArray
import org.json.JSONObject

class LocalStore(context: Context) : SQLiteOpenHelper(context, "lcs.db", null, 2), Closeable {
    override fun close() { super.close() }

    /**
     * synchronous=FULL makes each commit wait for a full disk sync before returning.
     */
    override fun onConfigure(db: SQLiteDatabase) { db.execSQL("PRAGMA synchronous=FULL") }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE records(id TEXT PRIMARY KEY, kind TEXT NOT NULL, machine TEXT NOT NULL, payload TEXT NOT NULL, synced INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE metadata(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        // New databases get the version 2 columns and indexes through the same routine that
        // upgrades version 1 files.
        addEventIndex(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) addEventIndex(db)
    }

    private fun addEventIndex(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE records ADD COLUMN event_type TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE records ADD COLUMN event_epoch INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE records ADD COLUMN event_group TEXT NOT NULL DEFAULT ''")
        // Backfills existing event rows from their JSON; other kinds keep the column defaults ''
        // and 0.
        db.rawQuery("SELECT id,payload FROM records WHERE kind='event'", null).use {
            while (it.moveToNext()) JSONObject(it.getString(1)).let { r ->
                db.execSQL("UPDATE records SET event_type=?,event_epoch=?,event_group=? WHERE id=?", arrayOf(
                    r.optString("eventType"), r.optLong("epochMs"), eventGroup(r), it.getString(0)))
            }
        }
        // Serves cycleEvents' lookup by machine, kind, type and epoch and its grouping by
        // event_group.
        db.execSQL("CREATE INDEX records_machine_type ON records(machine,kind,event_type,event_epoch,event_group)")
        db.execSQL("CREATE INDEX records_sync ON records(synced)")
    }

    /**
     * Throws JSONException when id, kind or machineId is missing; absent eventType or epochMs
     * become '' and 0.
     */
    fun put(record: JSONObject, synced: Boolean = false) {
        val values = ContentValues().apply {
            put("id", record.getString("id")); put("kind", record.getString("kind"))
            put("machine", record.getString("machineId")); put("payload", record.toString())
            put("synced", if (synced) 1 else 0)
            put("event_type", record.optString("eventType")); put("event_epoch", record.optLong("epochMs"))
            put("event_group", eventGroup(record))
        }
        // An existing id is only accepted if it holds the same record
        if (writableDatabase.insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1L)
            readableDatabase.rawQuery("SELECT payload FROM records WHERE id=?", arrayOf(record.getString("id"))).use {
                check(it.moveToFirst() && canonical(JSONObject(it.getString(0))) == canonical(record)) { "Record ID conflict; event was not acknowledged" }
            }
    }

    fun commitFrame(address: String, frame: JSONObject) {
        // Rejects frames with more than 16 events or without exactly four 0/1 inputs before
        // writing anything.
        val events = frame.getJSONArray("events"); require(events.length() <= 16)
        val inputs = frame.getJSONArray("inputs"); require(inputs.length() == 4 && (0..3).all { inputs.getInt(it) in 0..1 })
        // put and setMeta use this same connection, so any exception, such as a wrong kind or id
        // conflict, leaves the events and both metadata rows unwritten.
        val db = writableDatabase; db.beginTransaction()
        try {
            for (i in 0 until events.length()) events.getJSONObject(i).also {
                require(it.getString("kind") in listOf("event", "profile")); put(it, false)
            }
            setMeta("frame:$address", JSONObject().put("session", frame.getString("session"))
                .put("seq", frame.getLong("seq")).put("epochMs", frame.getLong("epochMs"))
                .put("inputs", inputs).toString())
            // receivedMs is this device's clock; the frame's epochMs falls back to 0 when absent.
            setMeta("device", JSONObject().put("receivedMs", System.currentTimeMillis()).put("inputs", inputs)
                .put("epochMs", frame.optLong("epochMs")).put("address", address).put("bootId", frame.optString("bootId"))
                .put("profileId", frame.optString("profileId")).put("storageOk", frame.getBoolean("storageOk"))
                .put("cloudStatus", frame.optString("cloudStatus")).toString())
            setMeta("deviceStatus", "Inputs: $inputs · Direct cloud: ${frame.optString("cloudStatus")} · Storage: ${if (frame.getBoolean("storageOk")) "OK" else "fault"}")
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Oldest first, at most 100; applySync clears them once the response lists their ids as
     * accepted.
     */
    fun pending() = query("SELECT payload FROM records WHERE synced=0 ORDER BY rowid LIMIT 100")
    fun all() = query("SELECT payload FROM records ORDER BY rowid DESC LIMIT 1000")
    /**
     * Re-sorted by createdMs, so records without it count as 0 and end last.
     */
    fun profiles() = query("SELECT payload FROM records WHERE kind='profile' ORDER BY rowid DESC").sortedByDescending { it.optLong("createdMs") }
    /**
     * count(*) always yields one row, so moveToFirst needs no check.
     */
    fun pendingCount(): Long = readableDatabase.rawQuery("SELECT count(*) FROM records WHERE synced=0", null).use { it.moveToFirst(); it.getLong(0) }
    fun recentEvents() = query("SELECT payload FROM records WHERE kind='event' ORDER BY rowid DESC LIMIT 1000")
    fun faults() = query("SELECT payload FROM records WHERE kind='fault' ORDER BY rowid DESC LIMIT 1000")
    /**
     * Substring match works because payloads come from JSONObject.toString, which writes
     * "state":"STOP" without spaces.
     */
    fun lossEvents(machine: String) = query("SELECT payload FROM records WHERE kind='event' AND machine=? AND (payload LIKE '%\"state\":\"STOP\"%' OR payload LIKE '%\"state\":\"SLOW\"%' OR payload LIKE '%\"state\":\"ABNORMAL\"%') ORDER BY rowid DESC LIMIT 40", machine)

    // Cycle events since dayStartMs plus the latest earlier one per event group and type
    fun cycleEvents(machine: String, dayStartMs: Long = 0): List<JSONObject> {
        // The second branch takes, per event_group and event_type, the latest epoch before
        // dayStartMs, skipping epoch 0, and joins back for those rows; with the default 0 it is
        // empty. Example: events at 200, 800 and 1200 with dayStartMs 1000 return 800 and 1200.
        // There is no ORDER BY.
        val cycles = "('cycle','cycle_baseline','no_cycle','startup','observation','profile_applied')"
        return query("SELECT payload FROM records WHERE kind='event' AND machine=? AND event_type IN $cycles AND event_epoch>=? " +
            "UNION SELECT r.payload FROM records r JOIN (SELECT event_group,event_type,MAX(event_epoch) AS stamp FROM records " +
            "WHERE kind='event' AND machine=? AND event_type IN $cycles AND event_epoch>0 AND event_epoch<? " +
            "GROUP BY event_group,event_type) prior ON r.event_group=prior.event_group AND r.event_type=prior.event_type AND r.event_epoch=prior.stamp " +
            "WHERE r.machine=?", machine, dayStartMs.toString(), machine, dayStartMs.toString(), machine)
    }
    fun faultsFor(machine: String) = query("SELECT payload FROM records WHERE kind='fault' AND machine=? ORDER BY rowid DESC LIMIT 2000", machine)
    /**
     * Every statement must select the payload as its first column.
     */
    private fun query(sql: String, vararg args: String) = readableDatabase.rawQuery(sql, args).use {
        buildList { while (it.moveToNext()) add(JSONObject(it.getString(0))) }
    }

    fun meta(key: String, default: String = "") = readableDatabase.rawQuery("SELECT value FROM metadata WHERE key=?", arrayOf(key)).use {
        if (it.moveToFirst()) it.getString(0) else default
    }
    /**
     * An existing key is overwritten.
     */
    fun setMeta(key: String, value: String) { writableDatabase.execSQL("INSERT OR REPLACE INTO metadata(key,value) VALUES(?,?)", arrayOf(key, value)) }

    /**
     * Accepted ids are marked synced, server records are stored as already synced, and the cursor
     * is saved; a conflict rolls back all three, so the cursor stays put.
     */
    fun applySync(response: JSONObject) {
        val db = writableDatabase; db.beginTransaction()
        try {
            response.getJSONArray("accepted").let { for (i in 0 until it.length()) db.execSQL("UPDATE records SET synced=1 WHERE id=?", arrayOf(it.getString(i))) }
            response.getJSONArray("records").let { for (i in 0 until it.length()) put(it.getJSONObject(i), true) }
            setMeta("cursor", response.getLong("cursor").toString())
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // JSON text with sorted object keys, so equal records compare equal regardless of key order
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}") { "${JSONObject.quote(it)}:${canonical(value.get(it))}" }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value); else -> value.toString()
    }
    /**
     * Missing fields become empty: deviceId d1, bootId b7, no profileId gives "d1:b7:".
     */
    private fun eventGroup(record: JSONObject) = listOf("deviceId", "bootId", "profileId").joinToString(":") { record.optString(it) }
}
