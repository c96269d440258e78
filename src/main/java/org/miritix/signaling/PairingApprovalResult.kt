package org.miritix.signaling

/** Result of an approved pairing. */
data class PairingApprovalResult(
    val roomId: String,
    val pairEpoch: Int,
    val browserId: String,
    val browserLabel: String,
)
