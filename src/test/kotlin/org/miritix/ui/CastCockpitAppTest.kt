package org.miritix.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.miritix.service.CastServiceState
import org.miritix.service.MiritixSessionService
import org.miritix.signaling.PairingStore
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class CastCockpitAppTest {
    /** Points the app at a loopback server before MainActivity starts. */
    private val server = object : ExternalResource() {
        var url = "http://127.0.0.1:9"
        override fun before() {
            MiritixSessionService._state.value = CastServiceState()
            PairingStore(ApplicationProvider.getApplicationContext()).saveServerConfig(url, "")
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens the scanner from the home card and returns [payload] as the camera's stand-in would. */
    private fun scan(payload: String) {
        compose.onNodeWithText("扫码配对车机").performClick()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(PortraitCaptureActivity::class.java.name, request.intent.component?.className)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", payload))
    }

    private fun startedActions(): List<String?> {
        val app = shadowOf(compose.activity.application)
        return generateSequence { app.nextStartedService }.map { it.action }.toList()
    }

    @Test
    fun homeShowsUnpairedState() {
        compose.onNodeWithText("扫码配对车机").assertExists()
        compose.onNodeWithText("配对后即可投屏").assertIsNotEnabled()
        compose.onNodeWithText("热点网络：", substring = true).assertExists()
        compose.onNodeWithText("开启通知使用权", substring = true).assertExists()
        assertTrue(ACTION_APP_FOREGROUND in startedActions())
    }

    @Test
    fun eachScreenOpensFromItsLinkAndShowsItsData() {
        MiritixSessionService._state.value = CastServiceState(signalingStatus = "已连接", transportPath = "lan-udp")

        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText(server.url).assertExists()
        compose.onNodeWithText("10 分钟").performClick()
        assertEquals(10, PairingStore(compose.activity).getBackgroundMinutes())
        compose.onNodeWithContentDescription("返回").performClick()

        compose.onNodeWithText("激活引导").performClick()
        compose.onNodeWithText("通过无线调试激活").assertExists()
        compose.onNodeWithText("未开启开发者选项").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()

        compose.onNodeWithText("诊断").performClick()
        compose.onNodeWithText("已连接").assertExists()
        compose.onNodeWithText("Zero-TURN Host LAN UDP").assertExists()
        compose.onNodeWithText("I/APP: init", substring = true).assertExists()
        compose.onNodeWithContentDescription("返回").performClick()

        compose.onNodeWithText("版本").performClick()
        compose.onNodeWithText("1.0.0 (1)").assertExists()
        compose.onNodeWithText(server.url).assertExists()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("扫码配对车机").assertExists()
    }

    @Test
    fun retiredHostAndMalformedQrShowTheirTips() {
        scan("""{"server":"https://old-signal.example","code":"ABC123","roomId":"r1"}""")
        waitForText("请在车机打开 pair-portal.example 后重新扫码")
        scan("not a qr payload")
        waitForText("二维码解析失败", substring = true)
        assertEquals(null, PairingStore(compose.activity).loadPairing())
    }

    @Test
    fun scannerOpensAndGoesBack() {
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(PortraitCaptureActivity::class.java).setup().get()
        compose.onNodeWithContentDescription("返回").performClick()
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
    }
}
