/*
 * Reaches the device's hidden system services from the daemon, which runs as the shell user under
 * app_process: ServiceManager binders seen through their AIDL interfaces by reflection (deviceidle,
 * usagestats, notification, input, clipboard, activity_task), SurfaceControl or DisplayControl for
 * the panel power, and shell commands (dumpsys, am) where no binder call fits. Every call answers
 * its failure value (false or null) when the service, the method or the permission is missing.
 */
package org.miritix.daemon

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.view.Display
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import org.miritix.protocol.MiritixProtocol

object HiddenApi {
    private const val SHELL_PACKAGE = "com.android.shell"

    /** The daemon serves the device owner. */
    private const val USER_ID = 0

    /** PowerExemptionManager.REASON_SHELL. */
    private const val REASON_SHELL = 316

    /** InputManager.INJECT_INPUT_EVENT_MODE_ASYNC. */
    private const val INJECT_ASYNC = 0

    /** A system service binder seen through its AIDL interface. */
    private class Service(val iface: Class<*>, val obj: Any) {
        fun forms(name: String) = iface.methods.filter { it.name == name }

        fun call(name: String, vararg args: Any?): Any? =
            forms(name).first { it.parameterCount == args.size }.invoke(obj, *args)
    }

    private fun service(name: String, iface: String): Service? = runCatching {
        val binder = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java).invoke(null, name) as IBinder
        val stub = Class.forName("$iface\$Stub").getMethod("asInterface", IBinder::class.java)
        Service(Class.forName(iface), stub.invoke(null, binder)!!)
    }.getOrNull()

    private fun deviceIdle() = service("deviceidle", "android.os.IDeviceIdleController")

    private inline fun succeeds(block: () -> Unit): Boolean = runCatching(block).isSuccess

    @Suppress("DEPRECATION")
    fun acquireShellScreenDimWakeLock(acquireCausesWakeup: Boolean): PowerManager.WakeLock? = newWakeLock(
        PowerManager.SCREEN_DIM_WAKE_LOCK or if (acquireCausesWakeup) PowerManager.ACQUIRE_CAUSES_WAKEUP else 0,
        "miritix:panel",
    )

    fun acquireShellPartialWakeLock(tag: String): PowerManager.WakeLock? = newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag)

    private fun newWakeLock(flags: Int, tag: String): PowerManager.WakeLock? = runCatching {
        getShellContext()!!.getSystemService(PowerManager::class.java)!!.newWakeLock(flags, tag).apply {
            setReferenceCounted(false)
            acquire()
        }
    }.getOrNull()

    fun releaseShellWakeLock(lock: PowerManager.WakeLock?) {
        runCatching { if (lock?.isHeld == true) lock.release() }
    }

    /**
     * Powers every physical panel off or on while the system keeps running, so virtual displays
     * and the mirror of the default display still render.
     */
    fun setPhysicalScreenPower(on: Boolean): Boolean = succeeds {
        val surfaceControl = Class.forName("android.view.SurfaceControl")
        // Android 10-13 list the panels in SurfaceControl, Android 14+ in DisplayControl.
        val tokens = runCatching { physicalDisplayTokens(surfaceControl) }.getOrElse { physicalDisplayTokens(displayControl()) }
        check(tokens.isNotEmpty())
        val setPowerMode = surfaceControl.getMethod("setDisplayPowerMode", IBinder::class.java, Int::class.javaPrimitiveType)
        // SurfaceControl.POWER_MODE_NORMAL / POWER_MODE_OFF
        tokens.forEach { setPowerMode.invoke(null, it, if (on) 2 else 0) }
    }

    private fun physicalDisplayTokens(owner: Class<*>): List<IBinder> {
        val getToken = owner.getMethod("getPhysicalDisplayToken", Long::class.javaPrimitiveType)
        return (owner.getMethod("getPhysicalDisplayIds").invoke(null) as LongArray).map { getToken.invoke(null, it) as IBinder }
    }

    /** DisplayControl lives in services.jar, with its natives in libandroid_servers. */
    private fun displayControl(): Class<*> {
        val loader = Class.forName("com.android.internal.os.ClassLoaderFactory").getDeclaredMethod(
            "createClassLoader", String::class.java, String::class.java, String::class.java, ClassLoader::class.java,
            Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java,
        ).invoke(null, "/system/framework/services.jar", null, null, ClassLoader.getSystemClassLoader(), 0, true, null) as ClassLoader
        val displayControl = loader.loadClass("com.android.server.display.DisplayControl")
        Runtime::class.java.getDeclaredMethod("loadLibrary0", Class::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(Runtime.getRuntime(), displayControl, "android_servers")
        return displayControl
    }

    fun isInteractive(): Boolean =
        runCatching { getShellContext()!!.getSystemService(PowerManager::class.java)!!.isInteractive }.getOrDefault(false)

    fun addPowerSaveWhitelistApp(packageName: String): Boolean =
        succeeds { deviceIdle()!!.call("addPowerSaveWhitelistApp", packageName) }

    fun removePowerSaveWhitelistApp(packageName: String): Boolean =
        succeeds { deviceIdle()!!.call("removePowerSaveWhitelistApp", packageName) }

    fun isPowerSaveWhitelisted(packageName: String): Boolean? =
        runCatching { deviceIdle()!!.call("isPowerSaveWhitelistApp", packageName) as Boolean }.getOrNull()

    fun addPowerSaveTempWhitelistApp(packageName: String, durationMs: Long): Boolean = succeeds {
        val idle = deviceIdle()!!
        // (package, duration, user, reason) until Android 11; a reason code comes before the reason since Android 12.
        if (idle.forms("addPowerSaveTempWhitelistApp").any { it.parameterCount == 5 }) {
            idle.call("addPowerSaveTempWhitelistApp", packageName, durationMs, USER_ID, REASON_SHELL, "miritix")
        } else {
            idle.call("addPowerSaveTempWhitelistApp", packageName, durationMs, USER_ID, "miritix")
        }
    }

    fun setAppStandbyBucketActive(packageName: String): Boolean = succeeds {
        service("usagestats", "android.app.usage.IUsageStatsManager")!!
            .call("setAppStandbyBucket", packageName, UsageStatsManager.STANDBY_BUCKET_ACTIVE, USER_ID)
    }

    fun allowNotificationListener(component: String): Boolean = succeeds {
        val notifications = service(Context.NOTIFICATION_SERVICE, "android.app.INotificationManager")!!
        val name = "setNotificationListenerAccessGrantedForUser"
        val listener = ComponentName.unflattenFromString(component)!!
        // (component, user, granted), and since Android 13 a userSet flag after them.
        if (notifications.forms(name).any { it.parameterCount == 4 }) {
            notifications.call(name, listener, USER_ID, true, true)
        } else {
            notifications.call(name, listener, USER_ID, true)
        }
    }

    /**
     * The system context of this process reporting itself as com.android.shell, the package of
     * the shell uid the daemon runs as. app_process starts without an ActivityThread, so the
     * first call makes one (on the main looper thread main prepared).
     */
    fun getShellContext(): Context? = runCatching {
        val activityThread = Class.forName("android.app.ActivityThread")
        val thread = activityThread.getMethod("currentActivityThread").invoke(null)
            ?: activityThread.getMethod("systemMain").invoke(null)
        PackageContextWrapper(activityThread.getMethod("getSystemContext").invoke(thread) as Context, SHELL_PACKAGE)
    }.getOrNull()

    fun windowDisplaySnapshot(): String? = shell("dumpsys", "window", "displays")

    /**
     * The orientation the top app of [displayId] asks for, from the display's section of
     * `dumpsys window displays` (mCurrentAppOrientation, or mLastOrientation as a number): true
     * for a landscape request, false for portrait, null for neither or an absent display.
     */
    fun parseRequestedLandscapeFromDumpsys(dumpsys: String, displayId: Int): Boolean? {
        val section = dumpsys.split("Display: mDisplayId=").drop(1)
            .firstOrNull { it.takeWhile(Char::isDigit) == displayId.toString() } ?: return null
        val value = Regex("(?:mCurrentAppOrientation|mLastOrientation)=(\\S+)").find(section)?.groupValues?.get(1) ?: return null
        return when (value.toIntOrNull()) {
            null -> if ("LANDSCAPE" in value) true else if ("PORTRAIT" in value) false else null
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> true
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> false
            else -> null
        }
    }

    fun getDisplayLogicalSize(displayId: Int): Pair<Int, Int>? = runCatching {
        val display = getShellContext()!!.getSystemService(DisplayManager::class.java)!!.getDisplay(displayId)!!
        val size = Point()
        @Suppress("DEPRECATION")
        display.getRealSize(size)
        size.x to size.y
    }.getOrNull()

    fun injectMotionEvent(displayId: Int, action: Int, x: Float, y: Float, downTime: Long, eventTime: Long = SystemClock.uptimeMillis()): Boolean {
        val event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0)
        event.source = InputDevice.SOURCE_TOUCHSCREEN
        return inject(event, displayId).also { event.recycle() }
    }

    /** Text the virtual keyboard can type goes in as key events; any other (Chinese, emoji) is pasted. */
    fun injectText(displayId: Int, text: String): Boolean {
        val keys = runCatching { KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()) }.getOrNull()
        if (keys != null) return keys.all { inject(it, displayId) }
        return setClipboardText(text) && injectKeyCode(displayId, KeyEvent.KEYCODE_PASTE)
    }

    fun injectKeyCode(displayId: Int, keyCode: Int): Boolean {
        val now = SystemClock.uptimeMillis()
        return listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).all { action ->
            inject(KeyEvent(now, now, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD), displayId)
        }
    }

    private fun inject(event: InputEvent, displayId: Int): Boolean = runCatching {
        InputEvent::class.java.getMethod("setDisplayId", Int::class.javaPrimitiveType).invoke(event, displayId)
        service(Context.INPUT_SERVICE, "android.hardware.input.IInputManager")!!.call("injectInputEvent", event, INJECT_ASYNC) as Boolean
    }.getOrDefault(false)

    /** Sets the clipboard through the first form of setPrimaryClip, then of setPrimaryClipAsPackage, that answers. */
    private fun setClipboardText(text: String): Boolean {
        val clipboard = service(Context.CLIPBOARD_SERVICE, "android.content.IClipboard") ?: return false
        val clip = ClipData.newPlainText(null, text)
        val forms = clipboard.forms("setPrimaryClip").sortedWith(SetClipboardComparator()) +
            clipboard.forms("setPrimaryClipAsPackage").sortedWith(SetPrimaryClipAsPackageComparator())
        return forms.any { method ->
            // (clip, callingPackage[, attributionTag], userId[, deviceId][, sourcePackage])
            val args = method.parameterTypes.mapIndexed { i, type ->
                when (type) {
                    ClipData::class.java -> clip
                    String::class.java -> if (i == 1 || i == method.parameterCount - 1) SHELL_PACKAGE else null
                    else -> USER_ID
                }
            }
            runCatching { method.invoke(clipboard.obj, *args.toTypedArray()) }.isSuccess
        }
    }

    /**
     * Shows the package on the display: a task it already has elsewhere is moved there, then its
     * launcher activity is started there (for the home target, the home screen).
     */
    fun launchOnDisplay(packageName: String, displayId: Int): Boolean = runCatching {
        val target = if (packageName == MiritixProtocol.HOME_SCREEN_TARGET) {
            listOf("-a", Intent.ACTION_MAIN, "-c", Intent.CATEGORY_HOME)
        } else {
            runCatching { moveExistingTaskToDisplay(packageName, displayId) }
            val launch = getShellContext()!!.packageManager.getLaunchIntentForPackage(packageName)!!
            listOf("-n", launch.component!!.flattenToShortString())
        }
        val output = shell("am", "start", "--display", displayId.toString(), *target.toTypedArray())!!
        "Error" !in output
    }.getOrDefault(false)

    private fun moveExistingTaskToDisplay(packageName: String, displayId: Int) {
        val tasks = service("activity_task", "android.app.IActivityTaskManager") ?: return
        // getTasks(maxNum[, filterOnlyVisibleRecents, keepIntentExtra[, displayId]]): the longest form that answers.
        val running = tasks.forms("getTasks").sortedWith(MoveExistingTaskComparator()).firstNotNullOfOrNull { method ->
            val args = method.parameterTypes.mapIndexed { i, type ->
                if (type == Boolean::class.javaPrimitiveType) false else if (i == 0) 64 else Display.INVALID_DISPLAY
            }
            runCatching { method.invoke(tasks.obj, *args.toTypedArray()) as List<*> }.getOrNull()
        } ?: return
        val task = running.filterIsInstance<ActivityManager.RunningTaskInfo>()
            .firstOrNull { it.baseActivity?.packageName == packageName } ?: return
        if (task.javaClass.getField("displayId").getInt(task) != displayId) {
            tasks.call("moveRootTaskToDisplay", task.taskId, displayId)
        }
    }

    private fun shell(vararg command: String): String? = runCatching {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        process.inputStream.bufferedReader().use { it.readText() }.also { process.waitFor() }
    }.getOrNull()
}
