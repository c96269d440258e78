/*
 * Starts background handling only when the app is not in the foreground.
 */
package org.miritix.service

internal suspend fun MiritixSessionService.stopActiveCastKeepStandbyTick() {
    if (!appInForeground) {
        handleAppBackground()
    }
}
