/*
 * Decides which notifications get forwarded and keeps a bounded cache of CastNotificationPayload
 * entries keyed by string. Dismiss handling first turns raw keys into a trimmed, de-duplicated
 * list. It then removes those keys from the cache and passes the keys that were removed to
 * caller-supplied cancel callbacks. The cache is capped at 30 by evicting the entries with the
 * smallest postTime.
 */
package org.miritix.service

import android.app.Notification

object CastNotificationFilter {
    private const val MAX_CACHED_ITEMS = 30
    /**
     * Notifications from these packages are never forwarded, and neither are those with a blank
     * package name.
     */
    private val SKIPPED_PACKAGES: Set<String> = setOf(
        "org.miritix",
        "android",
        "com.android.systemui",
        "com.android.providers.downloads",
    )

    internal fun shouldForwardNotification(packageName: String, flags: Int, title: String, text: String): Boolean {
        if (packageName.isBlank() || packageName in SKIPPED_PACKAGES) {
            return false
        }
        // The notification is rejected if any one of the ongoing, foreground-service or
        // group-summary bits is set.
        val ongoingSystemNoise = Notification.FLAG_ONGOING_EVENT or
            Notification.FLAG_FOREGROUND_SERVICE or
            Notification.FLAG_GROUP_SUMMARY
        if ((flags and ongoingSystemNoise) != 0) {
            return false
        }
        // The notification is dropped when both its title and its text are blank.
        return title.isNotBlank() || text.isNotBlank()
    }

    internal fun trimStore(
        items: MutableMap<String, CastNotificationPayload>,
        maxSize: Int = MAX_CACHED_ITEMS,
    ) {
        while (items.size > maxSize) {
            // Each pass scans the whole map for the smallest postTime, so 32 items with a limit of
            // 30 take two scans. If maxSize is negative, the map empties and minByOrNull returns
            // null, which ends the loop.
            val oldestKey = items.minByOrNull { it.value.postTime }?.key ?: break
            items.remove(oldestKey)
        }
    }

    internal fun normalizeDismissKeys(singleKey: String?, batchKeys: Collection<String>? = null): List<String> {
        // The linked set keeps first-seen order and drops duplicates. For example, a single key "
        // a " with batch keys a, b and "" gives [a, b].
        val keys = linkedSetOf<String>()
        singleKey?.trim()?.takeIf { it.isNotEmpty() }?.let(keys::add)
        batchKeys?.forEach { key ->
            key.trim().takeIf { it.isNotEmpty() }?.let(keys::add)
        }
        return keys.toList()
    }

    internal fun removeKeys(
        items: MutableMap<String, CastNotificationPayload>,
        keys: Collection<String>,
    ): List<String> {
        val removed = mutableListOf<String>()
        // Only keys that are actually present are returned, so unknown keys and repeated keys are
        // left out.
        keys.forEach { key ->
            if (items.remove(key) != null) {
                removed += key
            }
        }
        return removed
    }

    internal fun dispatchCancel(
        keys: List<String>,
        cancelSingle: (String) -> Unit,
        cancelBatch: (Array<String>) -> Unit,
    ): Boolean {
        // An empty list cancels nothing and returns false.
        if (keys.isEmpty()) return false
        if (keys.size == 1) {
            return runCatching {
                cancelSingle(keys[0])
            }.isSuccess
        }
        // The batch is tried first. If it throws, each key is retried on its own, and the result
        // is true if any single cancel succeeded.
        val batchOk = runCatching {
            cancelBatch(keys.toTypedArray())
        }.isSuccess
        if (batchOk) return true
        var anyOk = false
        keys.forEach { key ->
            val ok = runCatching {
                cancelSingle(key)
            }.isSuccess
            anyOk = anyOk || ok
        }
        return anyOk
    }
}
