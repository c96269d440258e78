/*
 * Holds activation state with device and app details, and combines them with a Wi-Fi snapshot into
 * one readiness JSON object.
 */
package org.miritix.privilege

import android.os.Build
import org.miritix.network.HotspotWifiSnapshot
import org.json.JSONObject

data class ActivationSnapshot(
    val activeStatus: Int,
    val method: ActivationMethod,
    val wirelessPaired: Boolean = false,
    val brand: String = Build.BRAND.orEmpty(),
    val model: String = Build.MODEL.orEmpty(),
    val appVersionName: String = "1.0.0",
    val appVersionCode: Int = 1,
    val miuiInputAllowed: Boolean? = null,
    val daemonNeedsRestart: Boolean = false
) {
    /**
     * Optional fields are left out instead of being written as null, so a reader must treat a
     * missing key as unknown.
     */
    fun toDeviceReadinessJson(wifi: HotspotWifiSnapshot, notificationAccessGranted: Boolean? = null): JSONObject = JSONObject().apply {
        put("readyState", activeStatus)
        put("activationMode", method.wireValue)
        put("brand", brand)
        put("model", model)
        put("appVersionName", appVersionName)
        put("appVersionCode", appVersionCode)
        put("wirelessPaired", wirelessPaired)
        if (notificationAccessGranted != null) {
            put("notificationAccessGranted", notificationAccessGranted)
        }
        miuiInputAllowed?.let { put("miuiInputAllowed", it) }
        put("wifiConnected", wifi.wifiConnected)
        put("wifiBand", wifi.wifiBand)
        // The prefix length is sent only alongside a non-blank IP, so both keys are present or
        // both are absent.
        if (!wifi.wifiIp.isNullOrBlank()) {
            put("wifiIp", wifi.wifiIp)
            put("wifiPrefixLength", wifi.prefixLength)
        }
    }
}
