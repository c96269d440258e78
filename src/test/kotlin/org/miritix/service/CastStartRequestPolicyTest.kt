/*
 * Tests CastStartRequestPolicy.resolve, which combines the live service state, the stored pairing,
 * a boolean and a room id into one StartCastResolution. It also tests the rule for showing a
 * pending cast request.
 */
package org.miritix.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.miritix.signaling.PairedCarInfo

class CastStartRequestPolicyTest {
    /**
     * A padded room id, a negative epoch and a blank label, to show how resolve cleans stored
     * values.
     */
    private val stored = PairedCarInfo(" r1 ", -3, "b1", "  ", "http://127.0.0.1:8787", "pw")
    /**
     * Paired on room r2, with a padded label.
     */
    private val live = CastServiceState(paired = true, roomId = "r2", browserLabel = " Car ", pairEpoch = 4, webOnline = true)

    @Test
    fun startWithoutAnyRoomIsUnpaired() {
        // No state room and no stored pairing give Unpaired, even with the boolean true and a room
        // id passed.
        assertEquals(StartCastResolution.Unpaired, CastStartRequestPolicy.resolve(CastServiceState(), null, true, "r1"))
        // A room in the state counts only while paired; a blank stored room never does.
        assertEquals(StartCastResolution.Unpaired,
            CastStartRequestPolicy.resolve(CastServiceState(roomId = "r2"), stored.copy(roomId = "  "), true, "r2"))
    }

    @Test
    fun storedPairingFillsTheRequestAndNeedsAReconnect() {
        // A blank state room falls back to the stored r1, trimmed. The blank label becomes the
        // default label, and epoch -3 becomes 0.
        val r = CastStartRequestPolicy.resolve(CastServiceState(roomId = "  "), stored, false, "")
        assertEquals(StartCastResolution.ReconnectRequired("r1", "车机浏览器", 0, stored), r)
        // Connected to another room also needs a reconnect.
        val other = CastStartRequestPolicy.resolve(live, stored, true, "r1")
        assertEquals(StartCastResolution.ReconnectRequired("r2", "Car", 4, stored), other)
    }

    @Test
    fun joinedRoomGivesCarOfflineOrReady() {
        // The passed " r2 " is trimmed before matching, and the car being offline gives
        // CarOffline.
        assertEquals(StartCastResolution.CarOffline("r2", "Car", 4),
            CastStartRequestPolicy.resolve(live.copy(webOnline = false), stored, true, " r2 "))
        // An unpaired state with no room takes the room and epoch 7 from the stored pairing, but
        // the label from the state.
        assertEquals(StartCastResolution.ReadyToRequest("r1", "Car", 7),
            CastStartRequestPolicy.resolve(CastServiceState(webOnline = true, browserLabel = "Car"),
                stored.copy(pairEpoch = 7), true, "r1"))
    }

    @Test
    fun pendingRequestShowsOnlyWhileIdleAndErrorFree() {
        // A blank lastError counts as no error.
        val pending = live.copy(castRequestPending = true, lastError = " ")
        assertTrue(CastStartRequestPolicy.shouldShowPendingCastRequest(pending))
        assertFalse(CastStartRequestPolicy.shouldShowPendingCastRequest(pending.copy(casting = true)))
        assertFalse(CastStartRequestPolicy.shouldShowPendingCastRequest(pending.copy(lastError = "x")))
        assertFalse(CastStartRequestPolicy.shouldShowPendingCastRequest(pending.copy(webOnline = false)))
    }
}
