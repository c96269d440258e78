package org.miritix.network

/**
 * Diagnosis of a network mismatch between the phone's Wi-Fi and the car host.
 */
data class NetworkMismatchDiagnosis(
    val reason: String,
    val phoneWifiIp: String? = null,
    val carHostIp: String? = null,
    val detail: String,
)
