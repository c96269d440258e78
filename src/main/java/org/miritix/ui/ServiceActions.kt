/*
 * Sends the phone UI's intent actions (MiritixSessionService.ACTION_*) to the session service.
 */
package org.miritix.ui

import android.content.Context
import android.content.Intent
import org.miritix.network.DiagnosticLogStore
import org.miritix.service.MiritixSessionService

/**
 * startService can be refused (for example from the background); the refusal is logged and the
 * UI goes on.
 */
internal fun sendServiceAction(context: Context, action: String, extras: Intent.() -> Unit = {}) {
    runCatching {
        context.startService(Intent(context, MiritixSessionService::class.java).setAction(action).apply(extras))
    }.onFailure {
        DiagnosticLogStore.warn("UI", "service action refused", mapOf("action" to action, "error" to it.message))
    }
}
