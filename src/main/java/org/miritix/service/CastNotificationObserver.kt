/*
 * Receives each stored notification payload, or a removed key, after the shared map changes.
 */
package org.miritix.service

import org.json.JSONException

interface CastNotificationObserver {
    @Throws(JSONException::class)
    fun onNotificationPosted(item: CastNotificationPayload)

    @Throws(JSONException::class)
    fun onNotificationRemoved(key: String)
}
