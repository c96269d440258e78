/*
 * Exercises PanelLease with injected lambdas for the clock, wake-lock acquire, panel power and
 * release. calls records each side effect in order. acquireOk and powerResults script the
 * outcomes, and power succeeds once its queue is empty. nowMs is advanced by hand. The tests pin
 * down the blank, renew, expire and restore cycle, the preconditions for blanking, the immediate
 * rollback of a failed power-off, and the retry delay after a failed restore.
 */
package org.miritix.daemon

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PanelLeaseTest {
    private var nowMs = 1_000L
    private var acquireOk = true
    private val powerResults = ArrayDeque<Boolean>()
    private val calls = mutableListOf<String>()

    private val lease = PanelLease(
        now = { nowMs },
        acquire = { calls += "acquire"; acquireOk },
        power = { on -> calls += "power:$on"; powerResults.removeFirstOrNull() ?: true },
        release = { calls += "release" },
    )

    @Test
    fun blankedPanelIsRestoredWhenTheLeaseIsNotRenewed() {
        assertTrue(lease.blank(hasDisplay = true, interactive = true))
        assertEquals(listOf("acquire", "power:false"), calls)
        nowMs += 10_000
        lease.renew()
        // Expiry comes 15 s after the last renew. The lease was renewed at 11,000, so nothing
        // expires at 25,999 and the panel is restored at 26,000.
        nowMs += 14_999
        assertNull(lease.expire())
        // Blanking again while already blanked returns true without acquiring or powering again;
        // calls stays unchanged.
        assertTrue(lease.blank(true, true))
        nowMs += 1
        assertEquals(true, lease.expire())
        assertEquals(listOf("acquire", "power:false", "power:true", "release"), calls)
        // Once restored, nothing is pending, so both expire and restore return null.
        assertNull(lease.expire())
        assertNull(lease.restore())
    }

    @Test
    fun blankIsRefusedWithoutDisplayInteractionOrWakeLock() {
        assertFalse(lease.blank(hasDisplay = false, interactive = true))
        assertFalse(lease.blank(hasDisplay = true, interactive = false))
        acquireOk = false
        assertFalse(lease.blank(true, true))
        // Only the failed acquire attempt is recorded. There is no power call and no release.
        assertEquals(listOf("acquire"), calls)
        assertNull(lease.expire())
    }

    @Test
    fun failedPowerOffRestoresAtOnce() {
        powerResults += false
        assertFalse(lease.blank(true, true))
        assertEquals(listOf("acquire", "power:false", "power:true", "release"), calls)
        assertNull(lease.expire())
    }

    @Test
    fun failedRestoreIsRetriedAfterTwoSeconds() {
        lease.blank(true, true)
        powerResults += false
        // restore returns false when powering the panel back on fails.
        assertEquals(false, lease.restore())
        // While restoring, the lease neither counts as blanked nor renews.
        assertFalse(lease.blank(true, true))
        // The retry falls due exactly 2 s after the failed restore, and the renew does not
        // postpone it.
        nowMs += 1_999
        lease.renew()
        assertNull(lease.expire())
        nowMs += 1
        assertEquals(true, lease.expire())
        assertNull(lease.expire())
        assertEquals(listOf("acquire", "power:false", "power:true", "release", "power:true", "release"), calls)
    }
}
