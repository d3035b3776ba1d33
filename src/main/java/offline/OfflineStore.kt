/*
 * Persists string values by key in one SQLite table with an optional expiry. Every read goes
 * through the LIVE condition at the current time, so expired rows stay on disk but read as absent
 * until they are replaced or deleted. The public calls move to Dispatchers.IO; the private helpers
 * run on whatever thread calls them.
 */
package offline

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keys and values kept in SQLite. A value with an expiry (epoch milliseconds) is gone once that
 * time has passed.
 */
class OfflineStore private constructor(private val helper: SQLiteOpenHelper) {

    /** Stores [value] under [key] and gives back the value that stands: with [overwrite] false a live value stays. */
    suspend fun saveResource(key: String, value: String, overwrite: Boolean, expiry: Long?): String? =
        withContext(Dispatchers.IO) {
            // An expired row reads as absent here, so it gets replaced just like a missing one.
            val current = if (overwrite) null else liveValue(key)
            if (current != null) return@withContext current
            val row = ContentValues().apply {
                put("key", key)
                put("value", value)
                put("expiry", expiry)
            }
            // key is the primary key, so CONFLICT_REPLACE swaps out the old row instead of
            // failing.
            helper.writableDatabase.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE)
            value
        }

    suspend fun getValue(key: String): String? = withContext(Dispatchers.IO) { liveValue(key) }

    /** How many live keys start with [key]. */
    suspend fun getCount(key: String): Int = withContext(Dispatchers.IO) {
        // substr(key, 1, length(?)) compares the start of each key with the argument: 'img' counts
        // 'img', 'img/1' and 'imgs' but not 'x/img'. The third argument fills the placeholder in
        // LIVE.
        helper.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $TABLE WHERE substr(key, 1, length(?)) = ? AND $LIVE",
            arrayOf(key, key, now()),
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /** Whether a row was deleted. */
    suspend fun delete(key: String): Boolean = withContext(Dispatchers.IO) {
        // Ignores expiry, so deleting an expired row still returns true.
        helper.writableDatabase.delete(TABLE, "key = ?", arrayOf(key)) > 0
    }

    suspend fun clearAll() {
        withContext(Dispatchers.IO) { helper.writableDatabase.delete(TABLE, null, null) }
    }

    private fun liveValue(key: String): String? =
        helper.readableDatabase.rawQuery("SELECT value FROM $TABLE WHERE key = ? AND $LIVE", arrayOf(key, now()))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * rawQuery binds strings only; because expiry has INTEGER affinity, SQLite turns this text
     * into a number before comparing.
     */
    private fun now(): String = System.currentTimeMillis().toString()

    companion object {
        private const val TABLE = "entries"
        private const val LIVE = "(expiry IS NULL OR expiry > ?)"

        fun create(context: Context): OfflineStore = OfflineStore(
            object : SQLiteOpenHelper(context.applicationContext, "offline_store.db", null, 1) {
                override fun onCreate(db: SQLiteDatabase) {
                    db.execSQL("CREATE TABLE $TABLE (key TEXT PRIMARY KEY, value TEXT, expiry INTEGER)")
                }

                override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }
        )
    }
}
