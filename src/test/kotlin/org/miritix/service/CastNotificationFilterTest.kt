/*
 * Tests CastNotificationFilter in four areas: which notifications are forwarded to the car, how
 * the store is trimmed, how dismiss keys are cleaned and removed, and how a cancel falls back from
 * one batch call to per-key calls. Each helper takes plain values or callbacks, so no notification
 * service is needed.
 */
package org.miritix.service

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CastNotificationFilterTest {
    /**
     * Only the key and the post time vary between payloads.
     */
    private fun payload(key: String, postTime: Long) =
        CastNotificationPayload(key, "com.example.chat", "Chat", "t", "x", postTime, null, true)

    @Test
    fun onlyUserFacingNotificationsOfOtherAppsAreForwarded() {
        val f = CastNotificationFilter
        // Either a title or a text is enough, but a blank title with empty text is not.
        assertTrue(f.shouldForwardNotification("com.example.chat", 0, "Hi", ""))
        assertTrue(f.shouldForwardNotification("com.example.chat", Notification.FLAG_AUTO_CANCEL, "", "text"))
        assertFalse(f.shouldForwardNotification("com.example.chat", 0, " ", ""))
        // Empty, this app's own and system packages are not forwarded.
        for (pkg in listOf("", "org.miritix", "android", "com.android.systemui", "com.android.providers.downloads")) {
            assertFalse(pkg, f.shouldForwardNotification(pkg, 0, "Hi", "text"))
        }
        for (flag in listOf(Notification.FLAG_ONGOING_EVENT, Notification.FLAG_FOREGROUND_SERVICE, Notification.FLAG_GROUP_SUMMARY)) {
            assertFalse(f.shouldForwardNotification("com.example.chat", flag, "Hi", "text"))
        }
    }

    @Test
    fun storeKeepsTheNewestThirty() {
        // Post times run from 99 for k1 down to 67 for k33, so the three oldest are k31 to k33.
        val items = (1..33).associate { "k$it" to payload("k$it", (100 - it).toLong()) }.toMutableMap()
        CastNotificationFilter.trimStore(items)
        assertEquals(30, items.size)
        assertFalse(items.keys.any { it in setOf("k31", "k32", "k33") })
    }

    @Test
    fun dismissKeysAreNormalizedAndOnlyPresentOnesRemoved() {
        // Keys are trimmed, blanks are dropped and duplicates are merged, with the single key
        // first.
        assertEquals(listOf("a", "b"), CastNotificationFilter.normalizeDismissKeys(" a ", listOf("a", "b", "", " ")))
        assertEquals(emptyList<String>(), CastNotificationFilter.normalizeDismissKeys(null, null))
        val items = mutableMapOf("a" to payload("a", 1), "c" to payload("c", 2))
        // Returns each key actually removed, once; b was absent, and a appears only once.
        assertEquals(listOf("a"), CastNotificationFilter.removeKeys(items, listOf("a", "b", "a")))
        assertEquals(setOf("c"), items.keys)
    }

    @Test
    fun cancelFallsBackFromBatchToSingleKeys() {
        val singles = mutableListOf<String>()
        val ok: (String) -> Unit = { singles += it }
        val failing: (String) -> Unit = { if (it == "a") error("gone") else singles += it }
        val batchFails: (Array<String>) -> Unit = { error("batch") }

        // An empty key list reports false.
        assertFalse(CastNotificationFilter.dispatchCancel(emptyList(), ok) { })
        // The batch call fails, and the single-key call for x succeeds.
        assertTrue(CastNotificationFilter.dispatchCancel(listOf("x"), ok, batchFails))
        // With one key, the result follows the single-key call even though the batch callback
        // would not throw.
        assertFalse(CastNotificationFilter.dispatchCancel(listOf("a"), failing) { })
        var batched = emptyList<String>()
        // Two keys go to the batch call, and the single-key callback is not used.
        assertTrue(CastNotificationFilter.dispatchCancel(listOf("p", "q"), ok) { batched = it.toList() })
        assertEquals(listOf("p", "q"), batched)
        // After the batch fails, a fails alone but b succeeds, which is enough for true.
        assertTrue(CastNotificationFilter.dispatchCancel(listOf("a", "b"), failing, batchFails))
        assertFalse(CastNotificationFilter.dispatchCancel(listOf("a", "a"), failing, batchFails))
        // Only x and b ever got through the single-key callback.
        assertEquals(listOf("x", "b"), singles)
    }
}
