/*
 * Remembers the last requested orientation for each stage id, and reports a landscape or portrait
 * request only when it differs from both the previous request and the current display, so each
 * real transition is signalled once.
 */
package org.miritix.daemon

import java.util.concurrent.ConcurrentHashMap

class OrientationTransitionTracker {
    private val lastObservedLandscape = ConcurrentHashMap<String, Boolean>()

    fun recordAndDetectChange(
        stageId: String,
        requestedLandscape: Boolean?,
        currentDisplayLandscape: Boolean
    ): Boolean? {
        if (requestedLandscape == null) return null
        val previousRequested = lastObservedLandscape[stageId]
        // The request is stored before the checks, so a repeat call with the same request returns
        // null.
        lastObservedLandscape[stageId] = requestedLandscape
        if (previousRequested == requestedLandscape) return null
        if (requestedLandscape == currentDisplayLandscape) return null
        return requestedLandscape
    }

    fun syncCurrentOrientation(stageId: String, landscape: Boolean) {
        lastObservedLandscape[stageId] = landscape
    }

    fun clear(stageId: String) {
        lastObservedLandscape.remove(stageId)
    }

    fun clearAll() {
        lastObservedLandscape.clear()
    }
}
