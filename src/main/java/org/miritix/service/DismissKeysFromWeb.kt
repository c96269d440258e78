/*
 * Dismisses notifications the web client asks to clear, given as one key, a key array or both, and
 * logs how many were targeted.
 */
package org.miritix.service

import android.util.Log
import org.json.JSONObject

internal suspend fun MiritixSessionService.dismissKeysFromWeb(json: JSONObject) {
    // Missing fields fall back to an empty key and an empty list.
    val key = json.optString("key", "")
    val keysArr = json.optJSONArray("keys")
    val keys =
        if (keysArr != null) List(keysArr.length()) { i -> keysArr.optString(i, "") }
        else emptyList()
    val targets = CastNotificationFilter.normalizeDismissKeys(key, keys)
    // Nothing is dismissed or logged if no targets remain.
    if (targets.isEmpty()) return

    val listenerApplied = CastNotificationListenerService.dismissNotifications(targets)
    Log.i("MiritixSvc", "Dismissed ${targets.size} notification(s) from web (listenerApplied=$listenerApplied)")
}
