/*
 * Hosts the phone UI: it enables edge-to-edge drawing, initializes the diagnostic log store, binds
 * to MiritixSessionService, then composes CastCockpitApp inside MiritixTheme. Start and stop are
 * logged as foreground and background, and onDestroy releases the binding only if it succeeded.
 */
package org.miritix.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import org.miritix.network.DiagnosticLogStore
import org.miritix.service.MiritixSessionService

class MainActivity : ComponentActivity() {

    private var sessionServiceBound = false
    /**
     * Both callbacks do nothing, so the binder is never used; with BIND_AUTO_CREATE the binding
     * keeps the service created while bound.
     */
    private val sessionServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) = Unit
        override fun onServiceDisconnected(name: ComponentName?) = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 放在 super.onCreate 之前，让系统知道应用支持边到边
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Wire the process-wide diagnostic store before the Compose tree
        // is composed.
        DiagnosticLogStore.initialize(this)

        // runCatching turns a thrown bind failure into false, so onDestroy never unbinds a
        // connection that was not registered.
        sessionServiceBound = runCatching {
            bindService(
                Intent(this, MiritixSessionService::class.java),
                sessionServiceConnection,
                Context.BIND_AUTO_CREATE,
            )
        }.getOrDefault(false)

        setContent {
            MiritixTheme {
                CastCockpitApp(activity = this)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        DiagnosticLogStore.info("APP", "foreground")
    }

    override fun onStop() {
        DiagnosticLogStore.info("APP", "background")
        super.onStop()
    }

    override fun onDestroy() {
        if (sessionServiceBound) {
            runCatching { unbindService(sessionServiceConnection) }
            // Resetting the flag keeps a repeated onDestroy from unbinding twice.
            sessionServiceBound = false
        }
        super.onDestroy()
    }
}
