/*
 * Process-wide diagnostic log: a bounded list of recent DiagLogEntry records that the
 * diagnostics screen reads. A record equal to the last one (level, tag, msg and data) is folded
 * into it: its count grows and firstTs keeps the time of the first occurrence.
 */
package org.miritix.network

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.miritix.BuildConfig

object DiagnosticLogStore {
    private const val MAX_ENTRIES = 300

    private val lock = Any()
    private val _entries = MutableStateFlow<List<DiagLogEntry>>(emptyList())
    /** Oldest first. */
    val entries: StateFlow<List<DiagLogEntry>> = _entries

    @Volatile
    private var initialized = false

    /** Records the process start once; later calls do nothing. */
    fun initialize(context: Context) {
        if (initialized) return
        initialized = true
        info("APP", "init", mapOf("pkg" to context.packageName, "version" to BuildConfig.VERSION_NAME))
    }

    fun info(tag: String, msg: String, data: Map<String, Any?>? = null) = append("info", tag, msg, data)

    fun warn(tag: String, msg: String, data: Map<String, Any?>? = null) = append("warn", tag, msg, data)

    fun error(tag: String, msg: String, data: Map<String, Any?>? = null) = append("error", tag, msg, data)

    /** The newest [limit] entries, newest first. */
    fun recent(limit: Int): List<DiagLogEntry> = _entries.value.takeLast(limit).asReversed()

    private fun append(level: String, tag: String, msg: String, data: Map<String, Any?>?) {
        // Null values are left out, as JSONObject would leave them out of the rendered entry.
        @Suppress("UNCHECKED_CAST")
        val clean = data?.filterValues { it != null } as Map<String, Any>?
        val now = System.currentTimeMillis()
        runCatching {
            val line = "$tag: $msg" + if (clean.isNullOrEmpty()) "" else " $clean"
            when (level) {
                "error" -> Log.e("miritix", line)
                "warn" -> Log.w("miritix", line)
                else -> Log.i("miritix", line)
            }
        }
        synchronized(lock) {
            val list = _entries.value
            val last = list.lastOrNull()
            _entries.value = if (last != null && last.level == level && last.tag == tag && last.msg == msg &&
                last.data.orEmpty() == clean.orEmpty()
            ) {
                list.dropLast(1) + last.copy(ts = now, count = last.count + 1)
            } else {
                (list + DiagLogEntry(ts = now, level = level, tag = tag, msg = msg, data = clean)).takeLast(MAX_ENTRIES)
            }
        }
    }
}
