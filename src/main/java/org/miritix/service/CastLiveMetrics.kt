/*
 * Immutable metrics snapshot: touchAccepted and rttMs default to null, and the other fields
 * default to zero.
 */
package org.miritix.service

data class CastLiveMetrics(
    val touchAccepted: Boolean? = null,
    val activeSlots: Int = 0,
    val encodeFps: Double = 0.0,
    val bitrateMbps: Double = 0.0,
    val rttMs: Int? = null,
)
