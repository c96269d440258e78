/*
 * Answers a web icon request by sending the app's icon data URL back over the control channel.
 */
package org.miritix.service

import org.json.JSONObject

internal suspend fun MiritixSessionService.sendAppIcon(json: JSONObject) {
    val pkg = json.optString("packageName")
    val dataUrl = appCatalog.getAppIconDataUrl(pkg)
    // An app with no icon gets no reply.
    if (dataUrl != null) {
        webrtc.sendControlJson(JSONObject().apply {
            put("cmd", "apps.icon.res")
            put("packageName", pkg)
            put("dataUrl", dataUrl)
        })
    }
}
