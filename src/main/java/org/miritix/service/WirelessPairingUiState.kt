/*
 * Immutable snapshot of wireless pairing progress; every field defaults to idle and empty.
 */
package org.miritix.service

data class WirelessPairingUiState(
    val scanning: Boolean = false,
    val discoveredPairPort: Int = 0,
    val busy: Boolean = false,
    val message: String = "",
    val succeeded: Boolean = false,
)
