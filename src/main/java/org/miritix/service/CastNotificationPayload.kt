/*
 * Holds one forwarded notification. toJson turns it into the objects that
 * getActiveNotificationsJson collects into its array.
 */
package org.miritix.service

import org.json.JSONException
import org.json.JSONObject

data class CastNotificationPayload(
    val key: String,
    val packageName: String,
    val appName: String,
    val title: String,
    val text: String,
    val postTime: Long,
    val category: String?,
    val hasContentIntent: Boolean
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("key", key)
            put("packageName", packageName)
            put("appName", appName)
            put("title", title)
            put("text", text)
            put("postTime", postTime)
            // The category field is left out when null or blank, so JSON readers must treat it as
            // optional.
            if (!category.isNullOrBlank()) {
                put("category", category)
            }
            put("hasContentIntent", hasContentIntent)
        }
    }
}
