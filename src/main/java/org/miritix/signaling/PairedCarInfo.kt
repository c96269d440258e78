/*
 * Immutable record of one stored pairing, returned by PairingStore save and load.
 */
package org.miritix.signaling

data class PairedCarInfo(
    val roomId: String,
    val pairEpoch: Int,
    val browserId: String,
    val browserLabel: String,
    val serverUrl: String,
    val passcode: String,
)
