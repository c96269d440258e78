package org.miritix.service

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [cond] holds; fails with the service state after [timeoutMs]. */
internal fun awaitServiceState(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < deadline) {
            "timed out waiting for $what; state=${MiritixSessionService.state.value}"
        }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
