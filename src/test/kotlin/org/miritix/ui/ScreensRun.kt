/*
 * Runs the phone app here: MainActivity under Robolectric (native graphics) against the edge server
 * stand-in on 127.0.0.1. It pairs with a car through a scanned QR payload, visits every screen,
 * the QR scanner and the update dialog, and saves a PNG of each to target/screens/. Its class name
 * matches no surefire pattern, so `mvn test` leaves it out; run it with
 *   mvn -B -o test -Dtest=ScreensRun -Dsurefire.failIfNoSpecifiedTests=false
 */
package org.miritix.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.miritix.signaling.PairingStore
import org.miritix.stubs.edge.EdgeRelease
import org.miritix.stubs.edge.EdgeServer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class ScreensRun {
    private val edge = EdgeServer()
    private val server = object : ExternalResource() {
        override fun before() {
            edge.start()
            PairingStore(ApplicationProvider.getApplicationContext()).saveServerConfig(edge.url, "")
        }
        override fun after() = edge.shutdown()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private val out = File("target/screens").apply { mkdirs() }

    /** Draws [view]'s window into a bitmap (native graphics) and writes it as a PNG. */
    private fun save(view: View, name: String) {
        compose.waitForIdle()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(out, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.path}")
    }

    private fun shot(name: String) = save(compose.activity.window.decorView, name)

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open(link: String, name: String) {
        compose.onNodeWithText(link).performClick()
        shot(name)
        compose.onNodeWithContentDescription("返回").performClick()
    }

    @Test
    fun visitEachScreen() {
        shot("1-home-unpaired")

        // The car announces its pairing code; the scanner's result carries the QR payload.
        edge.registerCode("car-1", "AB12CD", "车机A")
        compose.onNodeWithText("扫码配对车机").performClick()
        val main = shadowOf(compose.activity)
        val request = main.nextStartedActivityForResult
        val qr = """{"server":"${edge.url}","code":"AB12CD","roomId":"car-1"}"""
        main.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", qr))
        waitForText("车机A")
        shot("2-home-paired")

        open("设置", "3-settings")
        open("激活引导", "4-activation-guide")
        open("诊断", "5-diagnostics")

        val apk = File.createTempFile("miritix-1.1.0", ".apk").apply { writeBytes(ByteArray(4096)); deleteOnExit() }
        edge.release = EdgeRelease(apk, versionCode = 2, versionName = "1.1.0", releaseNotes = "修复若干问题")
        compose.onNodeWithText("版本").performClick()
        compose.onNodeWithText("检查更新").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        save(ShadowDialog.getLatestDialog().window!!.decorView, "7-update-dialog")
        compose.onNodeWithText("稍后").performClick()
        shot("6-version")

        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(PortraitCaptureActivity::class.java).setup().get()
        save(scanner.window.decorView, "8-scanner")
    }
}
