/*
 * Runs the standby countdown, refreshing the notification with the minutes left and entering
 * background standby when they reach zero.
 */
package org.miritix.service

import android.os.SystemClock
import kotlinx.coroutines.delay
import org.miritix.network.DiagnosticLogStore

internal suspend fun MiritixSessionService.updateCountdown(timerAtStart: StandbyCountdown) {
    // Exits once this countdown is replaced, the service stops, the app returns to the foreground
    // or the generation moves on.
    while (timerAtStart == countdown && !stopping && !appInForeground &&
        standbyGen.get() == timerAtStart.generation
    ) {
        if (MiritixSessionService._state.value.casting || webrtc.isDataPlaneActive()) break
        // A pending cast request pauses the countdown by polling each second.
        if (MiritixSessionService._state.value.castRequestPending) {
            delay(1000)
            continue
        }

        val nowElapsed = SystemClock.elapsedRealtime()
        val minutesLeft = timerAtStart.minutesLeft(nowElapsed)
        if (minutesLeft == 0L) {
            enterBackgroundStandby(timerAtStart.generation)
            break
        }

        runCatching { startForegroundSafe(timerAtStart = timerAtStart, minutesLeft = minutesLeft) }
            .onFailure { error ->
                DiagnosticLogStore.warn("APP", "background notification: ${error.message}")
            }
        // Sleep until the displayed minute count changes, accounting for time spent above
        val tickNowElapsed = SystemClock.elapsedRealtime()
        // With 90,000 ms left the tick is 30,000 ms, and if 200 ms passed since nowElapsed the
        // delay is 29,800 ms.
        val delayMs = (nowElapsed + timerAtStart.nextTickMs(nowElapsed) - tickNowElapsed)
            .coerceAtLeast(1L)
        delay(delayMs)
    }
}
