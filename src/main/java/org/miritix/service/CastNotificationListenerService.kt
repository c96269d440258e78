/*
 * Mirrors the device's posted notifications into a shared, lock-guarded map and passes each change
 * on to registered observers. The system drives the flow. onListenerConnected stores the live
 * instance and reseeds the map from activeNotifications. Each posted or removed callback then goes
 * through extractPayload and recordPostedItem or recordRemovedKey, which update the map under
 * activeLock and notify observers only after the lock is released. Callers read the map as a JSON
 * array, newest first, and dismissNotifications needs a connected instance to cancel anything.
 */
package org.miritix.service

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.json.JSONArray
import org.json.JSONException
import java.util.concurrent.CopyOnWriteArraySet

class CastNotificationListenerService : NotificationListenerService() {

    companion object {
        /**
         * Volatile, so a dismiss call on another thread sees the instance that the connect and
         * disconnect callbacks set or clear.
         */
        @Volatile
        private var instance: CastNotificationListenerService? = null

        /**
         * A copy-on-write set lets observers be added or removed while a change is being passed
         * on, without breaking that iteration.
         */
        private val observers = CopyOnWriteArraySet<CastNotificationObserver>()
        private val activeLock = Any()
        /**
         * Keyed by notification key, so a repost with the same key replaces its entry. Touch it
         * only while holding activeLock.
         */
        private val activeItems = LinkedHashMap<String, CastNotificationPayload>()

        fun addObserver(observer: CastNotificationObserver) {
            observers.add(observer)
        }

        fun removeObserver(observer: CastNotificationObserver) {
            observers.remove(observer)
        }

        /**
         * The setting is a colon-separated list of flattened component names. A match on the full
         * form, the short form, or any entry naming this package and ending in the class name
         * counts as granted. A missing setting or any thrown error gives false.
         */
        fun isNotificationAccessGranted(context: Context): Boolean {
            try {
                val enabledListeners =
                    Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
                        ?: return false

                val component = ComponentName(context, CastNotificationListenerService::class.java)
                val flattened = component.flattenToString()
                val shortFlattened = component.flattenToShortString()

                return enabledListeners
                    .split(':')
                    .any { entry ->
                        val value = entry.trim()
                        value == flattened ||
                            value == shortFlattened ||
                            (value.contains("${context.packageName}/") && value.endsWith("CastNotificationListenerService"))
                    }
            } catch (_: Throwable) {
                return false
            }
        }

        @Throws(JSONException::class)
        fun getActiveNotificationsJson(): JSONArray {
            // The map is copied and sorted inside the lock and turned into JSON outside it. Posts
            // at 100 and 300 come out as 300 then 100.
            val snapshot = synchronized(activeLock) {
                activeItems.values.sortedByDescending { it.postTime }
            }
            return JSONArray().apply {
                snapshot.forEach { put(it.toJson()) }
            }
        }

        internal fun recordPostedItem(item: CastNotificationPayload) {
            synchronized(activeLock) {
                activeItems[item.key] = item
                CastNotificationFilter.trimStore(activeItems)
            }

            // Observers run outside the lock, so a slow observer cannot hold up map updates. Each
            // call is wrapped, so one throwing observer does not stop the rest.
            observers.forEach { observer ->
                try {
                    observer.onNotificationPosted(item)
                } catch (_: Throwable) {
                }
            }
        }

        internal fun recordRemovedKey(key: String) {
            synchronized(activeLock) {
                activeItems.remove(key)
            }

            observers.forEach { observer ->
                try {
                    observer.onNotificationRemoved(key)
                } catch (_: Throwable) {
                }
            }
        }

        fun dismissNotifications(keys: List<String>): Boolean {
            val normalizedKeys = CastNotificationFilter.normalizeDismissKeys(null, keys)
            if (normalizedKeys.isEmpty()) {
                return false
            }

            synchronized(activeLock) {
                CastNotificationFilter.removeKeys(activeItems, normalizedKeys)
            }

            // With no connected listener, the local entries are already gone but false is
            // returned.
            val service = instance ?: return false
            // Both the single-key and the array cancel calls are passed in, and dispatchCancel
            // chooses which one runs.
            return CastNotificationFilter.dispatchCancel(
                normalizedKeys,
                { key -> service.cancelNotification(key) },
                { keyArray -> service.cancelNotifications(keyArray) }
            )
        }
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
        syncInitialActiveNotifications()
    }

    override fun onListenerDisconnected() {
        // The reference is cleared only if it still points here, so a late disconnect of an old
        // instance cannot wipe a newer one.
        if (instance == this) {
            instance = null
        }
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val statusBarNotification = sbn ?: return
        val payload = extractPayload(statusBarNotification) ?: return
        recordPostedItem(payload)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        val key = sbn?.key ?: return
        recordRemovedKey(key)
    }

    private fun syncInitialActiveNotifications() {
        // Reading activeNotifications can throw. On a failure or a null result, the existing map
        // is left untouched.
        val current = try {
            activeNotifications
        } catch (_: Throwable) {
            null
        } ?: return

        synchronized(activeLock) {
            // Clearing first makes the map match the current system list exactly, which drops
            // entries whose removal was missed.
            activeItems.clear()
            current.forEach { notification ->
                val payload = extractPayload(notification) ?: return@forEach
                activeItems[payload.key] = payload
            }
            CastNotificationFilter.trimStore(activeItems)
        }
    }

    private fun extractPayload(sbn: StatusBarNotification): CastNotificationPayload? {
        val notification = sbn.notification ?: return null
        val extras: Bundle = notification.extras ?: Bundle.EMPTY

        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        // Fall back to the expanded text when the regular text is blank.
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim().orEmpty()
            .ifBlank { extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()?.trim().orEmpty() }
        val packageName = sbn.packageName.orEmpty()

        // A notification the filter rejects returns null, so it is neither stored nor announced.
        if (!CastNotificationFilter.shouldForwardNotification(
                packageName,
                notification.flags,
                title,
                text
            )
        ) {
            return null
        }

        // If the label lookup throws, the raw package name is used as the app name.
        val appName = try {
            val appInfo = packageManager.getApplicationInfo(packageName, 0)
            packageManager.getApplicationLabel(appInfo).toString()
        } catch (_: Throwable) {
            packageName
        }

        // A key is built when the system key is null. For example, package a.b with id 7 and
        // postTime 1000 gives a.b:7:1000.
        val key = sbn.key ?: "$packageName:${sbn.id}:${sbn.postTime}"

        return CastNotificationPayload(
            key = key,
            packageName = packageName,
            appName = appName,
            title = title,
            text = text,
            postTime = sbn.postTime,
            category = notification.category,
            hasContentIntent = notification.contentIntent != null
        )
    }
}
