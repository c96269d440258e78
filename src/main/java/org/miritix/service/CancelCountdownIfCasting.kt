/*
 * Cancels the standby countdown, but only while a cast is active.
 */
package org.miritix.service

internal suspend fun MiritixSessionService.cancelCountdownIfCasting() {
    if (MiritixSessionService._state.value.casting) cancelCountdown()
}
