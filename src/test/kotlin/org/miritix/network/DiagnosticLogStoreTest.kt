/*
 * Tests DiagnosticLogStore, a shared singleton read through entries.value and recent(n). Each test
 * uses a tag built from System.nanoTime and reads only the tail of the list, because entries from
 * other tests stay in the same store. The checks cover folding of consecutive repeats and the cap
 * on kept entries.
 */
package org.miritix.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticLogStoreTest {
    private fun tail(n: Int) = DiagnosticLogStore.entries.value.takeLast(n)

    @Test
    fun consecutiveRepeatsFoldIntoOneEntry() {
        val tag = "T${System.nanoTime()}"
        // Keys with null values are dropped, so this data equals that of the next two calls, and
        // all three fold together.
        DiagnosticLogStore.warn(tag, "lost", mapOf("ip" to "192.168.43.1", "none" to null))
        val first = tail(1).single()
        // The pause makes the folded timestamp strictly later than firstTs.
        Thread.sleep(5)
        DiagnosticLogStore.warn(tag, "lost", mapOf("ip" to "192.168.43.1"))
        DiagnosticLogStore.warn(tag, "lost", mapOf("ip" to "192.168.43.1"))
        val folded = tail(1).single()
        assertEquals(3, folded.count)
        assertEquals(first.ts, folded.firstTs)
        assertTrue(folded.ts > folded.firstTs)
        assertEquals(mapOf("ip" to "192.168.43.1"), folded.data)

        // Another level, other data or an entry in between starts a new entry.
        DiagnosticLogStore.error(tag, "lost", mapOf("ip" to "192.168.43.1"))
        DiagnosticLogStore.error(tag, "lost", mapOf("ip" to "10.0.0.1"))
        DiagnosticLogStore.info(tag, "x")
        DiagnosticLogStore.error(tag, "lost", mapOf("ip" to "10.0.0.1"))
        // The folded entry counts 3. A changed level, changed data or an entry in between each
        // start a new entry with count 1.
        assertEquals(listOf(3, 1, 1, 1, 1), tail(5).map { it.count })
        // recent returns the newest entry first, hence the reversal.
        assertEquals(listOf("lost", "x", "lost"), DiagnosticLogStore.recent(3).map { it.msg }.reversed())
    }

    @Test
    fun onlyTheNewestEntriesAreKept() {
        val tag = "B${System.nanoTime()}"
        repeat(305) { DiagnosticLogStore.info(tag, "m$it") }
        val all = DiagnosticLogStore.entries.value
        // Of 305 entries only the newest 300 are kept, so m0 to m4 are evicted.
        assertEquals(300, all.size)
        assertEquals("m5", all.first().msg)
        assertEquals("m304", DiagnosticLogStore.recent(1).single().msg)
    }
}
