/*
 * Hosts a full-screen dark scanner UI and reports back to its caller: going back finishes with
 * RESULT_CANCELED and no data, while a scan finishes with RESULT_OK and an Intent carrying the
 * code.
 */
package org.miritix.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * 竖屏扫码 Activity，深色风格。
 * 通过 Intent Result 返回扫码结果字符串及其格式。
 */
class PortraitCaptureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so both system bars are transparent, with light icons over
        // the dark content.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        super.onCreate(savedInstanceState)
        setContent {
            MiritixTheme(darkTheme = true) {
                PortraitScannerScreen(
                    activity = this,
                    onBack = {
                        setResult(RESULT_CANCELED)
                        finish()
                    },
                    onCodeScanned = { code, format ->
                        val result = Intent().apply {
                            putExtra("SCAN_RESULT", code)
                            // A null or blank format is left out, so callers must treat
                            // SCAN_RESULT_FORMAT as optional while SCAN_RESULT is always present.
                            if (!format.isNullOrBlank()) putExtra("SCAN_RESULT_FORMAT", format)
                        }
                        setResult(RESULT_OK, result)
                        finish()
                    }
                )
            }
        }
    }
}
