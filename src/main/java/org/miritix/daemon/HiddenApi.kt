package org.miritix.daemon

import android.content.Context
import android.os.PowerManager

object HiddenApi {
    private const val TODO_MSG = "Daemon: HiddenApi, VirtualDisplaySession and AudioCaptureSession for DisplayHostDaemon"
    fun acquireShellScreenDimWakeLock(acquireCausesWakeup: Boolean): PowerManager.WakeLock? = TODO(TODO_MSG)
    fun acquireShellPartialWakeLock(tag: String): PowerManager.WakeLock? = TODO(TODO_MSG)
    fun releaseShellWakeLock(lock: PowerManager.WakeLock?): Unit = TODO(TODO_MSG)
    fun setPhysicalScreenPower(on: Boolean): Boolean = TODO(TODO_MSG)
    fun isInteractive(): Boolean = TODO(TODO_MSG)
    fun addPowerSaveWhitelistApp(packageName: String): Boolean = TODO(TODO_MSG)
    fun removePowerSaveWhitelistApp(packageName: String): Boolean = TODO(TODO_MSG)
    fun isPowerSaveWhitelisted(packageName: String): Boolean? = TODO(TODO_MSG)
    fun addPowerSaveTempWhitelistApp(packageName: String, durationMs: Long): Boolean = TODO(TODO_MSG)
    fun setAppStandbyBucketActive(packageName: String): Boolean = TODO(TODO_MSG)
    fun allowNotificationListener(component: String): Boolean = TODO(TODO_MSG)
    fun getShellContext(): Context? = TODO(TODO_MSG)
    fun windowDisplaySnapshot(): String? = TODO(TODO_MSG)
    fun parseRequestedLandscapeFromDumpsys(dumpsys: String, displayId: Int): Boolean? = TODO(TODO_MSG)
    fun getDisplayLogicalSize(displayId: Int): Pair<Int, Int>? = TODO(TODO_MSG)
    fun injectMotionEvent(displayId: Int, action: Int, x: Float, y: Float, downTime: Long, eventTime: Long = android.os.SystemClock.uptimeMillis()): Boolean = TODO(TODO_MSG)
    fun injectText(displayId: Int, text: String): Boolean = TODO(TODO_MSG)
    fun injectKeyCode(displayId: Int, keyCode: Int): Boolean = TODO(TODO_MSG)
}
