/*
 * Launches the app's DisplayHostDaemon through local ADB shell commands, records that launch, and
 * opens a loopback socket to it on port 39482. Records live in one private SharedPreferences file,
 * keyed by the system boot count so a launch counts only until reboot. They also store APK path
 * and a fixed version code, so a reinstall within the same boot marks the daemon stale. Launches
 * go over port 5555 or a wireless-debugging port found by mDNS or the stored last port. Callers
 * then poll the daemon port, and probeActivation reads the same records to report a coarse state.
 */
package org.miritix.privilege

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.net.InetSocketAddress
import java.net.Socket
import org.miritix.daemon.DisplayHostDaemon
import org.miritix.protocol.LoopbackStreamType
import org.miritix.protocol.MiritixProtocol
import org.json.JSONObject

class PrivilegeManager(private val context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val localAdb = LocalAdbClient(context.applicationContext)

    // ------------------------------------------------------------------
    //  激活状态管理
    // ------------------------------------------------------------------

    /** 是否曾经完成过一次无线配对（跨重启有效） */
    fun isWirelessPaired(): Boolean = prefs.getBoolean(KEY_WIRELESS_PAIRED, false)

    /** 标记配对成功 */
    fun markWirelessPaired(paired: Boolean = true) {
        prefs.edit().putBoolean(KEY_WIRELESS_PAIRED, paired).apply()
    }

    /**
     * 标记当前启动次数下已通过 ADB 激活 daemon。
     * 用于判断 daemon 是否需要重新激活。
     */
    fun markDaemonActivatedThisBoot(connectPort: Int = 0) {
        // The boot count written here is what isDaemonActivatedThisBoot and isDaemonVersionStale
        // compare against; the version code is always 1, matching the current value those checks
        // pass.
        prefs.edit()
            .putInt(KEY_DAEMON_BOOT_COUNT, currentBootCount())
            .putInt(KEY_DAEMON_VERSION_CODE, 1)
            .putString(KEY_DAEMON_APK_PATH, context.applicationInfo.sourceDir)
            .apply {
                // This apply is Kotlin's scope function on the editor, not Editor.apply; a zero
                // port leaves the stored last port unchanged for later fallback.
                if (connectPort > 0) {
                    putInt(KEY_LAST_CONNECT_PORT, connectPort)
                }
            }
            .apply()
    }

    /** 退出/重新激活时清除 daemon 激活状态 */
    fun clearDaemonActivationState() {
        // commit writes synchronously; the wireless-paired flag and last connect port are kept.
        prefs.edit()
            .remove(KEY_DAEMON_BOOT_COUNT)
            .remove(KEY_DAEMON_VERSION_CODE)
            .remove(KEY_DAEMON_APK_PATH)
            .commit()
    }

    /**
     * 使已在运行的旧版 DisplayHostDaemon 退出（协议 SHUTDOWN）。
     * 优先通过已建立的 [existingSocket] 发送，失败时再连接本机回环端口发送。
     */
    fun shutdownDaemon(existingSocket: Socket? = null) {
        // Clearing first means the daemon reads as not activated even if neither send reaches it.
        clearDaemonActivationState()
        val payload = JSONObject().put("cmd", "daemon.shutdown").toString().toByteArray(Charsets.UTF_8)
        val frame = MiritixProtocol.encodeLoopbackFrame(LoopbackStreamType.CONTROL_JSON, payload)
        // A successful write returns from shutdownDaemon through the inline onSuccess; only a
        // missing, closed or failing socket falls through to a new loopback connection.
        if (existingSocket != null && !existingSocket.isClosed) {
            runCatching {
                existingSocket.getOutputStream().apply {
                    write(frame)
                    flush()
                }
            }.onSuccess { return }
        }
        // Uses a 350 ms connect timeout; any failure is swallowed, so the method never throws and
        // reports nothing.
        runCatching {
            java.net.Socket().use { sock ->
                sock.tcpNoDelay = true
                sock.connect(java.net.InetSocketAddress("127.0.0.1", DisplayHostDaemon.DAEMON_PORT), 350)
                sock.getOutputStream().apply {
                    write(frame)
                    flush()
                }
            }
        }
    }

    /** 当前启动次数下 daemon 是否成功激活 */
    fun isDaemonActivatedThisBoot(): Boolean {
        val storedBoot = prefs.getInt(KEY_DAEMON_BOOT_COUNT, -1)
        // The default -1 and a stored 0 both fail the positive check, so a missing record never
        // counts as activated.
        return storedBoot > 0 && storedBoot == currentBootCount()
    }

    /**
     * 检测已存在 daemon 的 APK 版本是否与当前 App 不一致。
     *
     * 使用 boot_count + 版本号双重判断：
     * - boot_count 与保存值不一致（设备已重启）→ 不视为过期
     * - boot_count 未变但 version_code / APK path 变化 → 视为过期，需要重启 daemon
     */
    fun isDaemonVersionStale(): Boolean {
        val storedBoot = prefs.getInt(KEY_DAEMON_BOOT_COUNT, -1)
        val currentBoot = currentBootCount()
        val storedVersion = prefs.getInt(KEY_DAEMON_VERSION_CODE, -1)
        val storedApk = prefs.getString(KEY_DAEMON_APK_PATH, "") ?: ""
        // Delegates to the pure companion check; a missing stored path reads as an empty string.
        return isDaemonVersionStale(
            savedBootCount = storedBoot,
            currentBootCount = currentBoot,
            savedVersionCode = storedVersion,
            currentVersionCode = 1,
            savedApkPath = storedApk,
            currentApkPath = context.applicationInfo.sourceDir ?: "",
        )
    }

    /**
     * 探测当前激活状态并返回快照。
     * 此方法会：
     * 1. 检查小米 ADB 输入限制
     * 2. 已无线配对且本次启动已激活 daemon → 运行中
     * 3. 检查 5555 端口是否监听 → 运行中
     * 4. 检查开发者选项与 ADB 调试开关
     */
    fun probeActivation(): ActivationSnapshot {
        // Checks run in order and the first match wins: a paired record from this boot gives state
        // 3 via wireless, a listening 5555 gives state 3 via tcpip, then developer settings choose
        // among 2, 1 and 0.
        val adbInputAllowed = checkXiaomiAdbInput()
        val wirelessPaired = isWirelessPaired()
        val versionStale = isDaemonVersionStale()

        if (wirelessPaired && isDaemonActivatedThisBoot()) {
            return ActivationSnapshot(
                activeStatus = 3,
                method = ActivationMethod.WIRELESS_ADB,
                wirelessPaired = true,
                miuiInputAllowed = adbInputAllowed,
                daemonNeedsRestart = versionStale,
            )
        }

        if (localAdb.isTcpip5555Listening()) {
            return ActivationSnapshot(
                activeStatus = 3,
                method = ActivationMethod.ADB_TCPIP,
                wirelessPaired = wirelessPaired,
                miuiInputAllowed = adbInputAllowed,
                daemonNeedsRestart = versionStale,
            )
        }

        // 检查开发者选项
        val devSettingsEnabled = Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
            0,
        ) == 1

        // With developer options on and ADB off, a past pairing gives state 2 and no pairing gives
        // 1; developer options off gives 0 regardless of pairing.
        if (devSettingsEnabled) {
            val adbEnabled = Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.ADB_ENABLED,
                0,
            ) == 1
            return if (adbEnabled || wirelessPaired) {
                ActivationSnapshot(
                    activeStatus = 2,
                    method = ActivationMethod.NONE,
                    wirelessPaired = wirelessPaired,
                    miuiInputAllowed = adbInputAllowed,
                )
            } else {
                ActivationSnapshot(
                    activeStatus = 1,
                    method = ActivationMethod.NONE,
                    wirelessPaired = wirelessPaired,
                    miuiInputAllowed = adbInputAllowed,
                )
            }
        }

        // Only the state-3 snapshots pass versionStale; the others leave it out.
        return ActivationSnapshot(
            activeStatus = 0,
            method = ActivationMethod.NONE,
            wirelessPaired = wirelessPaired,
            miuiInputAllowed = adbInputAllowed,
        )
    }

    // ------------------------------------------------------------------
    //  激活方式一：本机无线调试
    // ------------------------------------------------------------------

    /**
     * 通过本机无线调试激活 DisplayHostDaemon。
     *
     * @param explicitConnectPort 大于 0 时直接使用该端口；否则 mDNS 发现，失败再回退到 last_connect_port
     * @return Pair<成功, 消息> 失败时返回引导排查的说明
     */
    fun activateViaWirelessAdb(explicitConnectPort: Int = 0): Pair<Boolean, String> {
        // The first positive value wins: the explicit port, then mDNS blocking up to 4000 ms, then
        // the stored last port only if it accepts within 500 ms; otherwise 0.
        val port = explicitConnectPort.takeIf { it > 0 }
            ?: WirelessAdbMdns.discoverConnectPortBlocking(context, 4000L).takeIf { it > 0 }
            ?: prefs.getInt(KEY_LAST_CONNECT_PORT, 0).takeIf { it > 0 && localAdb.isPortListening("127.0.0.1", it, 500) }
            ?: 0
        if (port <= 0) {
            return Pair(
                false,
                "未发现本机无线调试端口，请确认已在开发者选项中打开「无线调试」并连接了 Wi-Fi",
            )
        }

        // 发送 ADB shell 命令启动 daemon。
        val cmd = buildDaemonLaunchCommand()

        // Only delivery of the command is checked here; whether the daemon actually started is
        // confirmed by polling its port afterwards.
        val asyncOk = localAdb.execShellAsync(cmd, "127.0.0.1", port)
        if (!asyncOk) {
            return Pair(false, "无线调试 TLS 握手失败（端口 $port），请先使用 6 位配对码完成一次配对")
        }

        // The launch command kills the old daemon and sleeps 0.3 s (or 1 s) before starting the
        // new one, so polling starts after part of that window has passed.
        Thread.sleep(450L)

        val daemonReady = waitForDaemonPortListening()
        if (!daemonReady) {
            return Pair(false, "ADB 命令已发送，但后台服务启动超时，请重试")
        }

        // Both records are written only after the daemon port answers, so a timed-out launch
        // leaves the previous records unchanged.
        markWirelessPaired(true)
        markDaemonActivatedThisBoot(port)
        return Pair(true, "已通过本机无线调试（端口 $port）激活！重启手机前无需再次激活")
    }

    // ------------------------------------------------------------------
    //  自动启动并连接 daemon
    // ------------------------------------------------------------------

    /**
     * 自动启动或重启 DisplayHostDaemon 并建立 Socket 连接。
     *
     * 行为：
     * 1. 如果版本未过期且 daemon 已在运行 → 直接连接返回
     * 2. 否则通过 5555 端口或已配对的无线调试发送 ADB shell 启动命令
     * 3. 启动命令发送失败时，若版本过期则仍尝试连接现有 daemon
     * 4. 连接成功后返回 Socket
     *
     * @return 已连接的 [Socket]，若激活方式不可用或连接失败则返回 null
     */
    @Throws(InterruptedException::class)
    fun ensureDaemonAndConnect(): Socket? {
        // When the version is current, a daemon that is already running is reused with no ADB
        // traffic. A stale daemon is always relaunched, because the command kills the old process
        // first.
        val versionStale = isDaemonVersionStale()

        if (!versionStale) {
            connectDaemonSocket()?.let { return it }
        }

        // 需要启动 daemon（未运行 或 版本过期）
        val cmd = buildDaemonLaunchCommand()

        when {
            localAdb.isTcpip5555Listening() -> {
                // If the command cannot be sent, a stale daemon from the old install may still
                // answer, so a connect is tried. In the non-stale case that connect already failed
                // above, so the method returns null.
                if (!localAdb.execShellAsync(cmd, "127.0.0.1", 5555)) return if (versionStale) connectDaemonSocket() else null
                markDaemonActivatedThisBoot()
            }
            isWirelessPaired() -> {
                val wlPort = discoverWirelessConnectPort(3000L)
                if (wlPort <= 0) return if (versionStale) connectDaemonSocket() else null
                if (!localAdb.execShellAsync(cmd, "127.0.0.1", wlPort)) return if (versionStale) connectDaemonSocket() else null
                markDaemonActivatedThisBoot(wlPort)
            }
            else -> return if (versionStale) connectDaemonSocket() else null
        }

        // 版本过期时多等待一会再开始连接
        if (versionStale) Thread.sleep(450L)

        // Up to 25 rounds of a 150 ms sleep plus a connect with a 600 ms timeout, so giving up
        // takes between about 3.75 s and 18.75 s.
        for (attempt in 0 until 25) {
            Thread.sleep(150)
            val sock = connectDaemonSocket()
            if (sock != null) return sock
        }
        return null
    }

    // ------------------------------------------------------------------
    //  私有方法
    // ------------------------------------------------------------------

    private fun discoverWirelessConnectPort(timeoutMs: Long): Int {
        // Uses the same fallback order as activateViaWirelessAdb without the explicit port: mDNS,
        // then the stored port if it accepts within 500 ms, else 0.
        WirelessAdbMdns.discoverConnectPortBlocking(context, timeoutMs).let { if (it > 0) return it }
        val last = prefs.getInt(KEY_LAST_CONNECT_PORT, 0)
        if (last > 0 && localAdb.isPortListening("127.0.0.1", last, 500)) return last
        return 0
    }

    /**
     * sourceDir is the installed APK path, so app_process loads the currently installed code.
     */
    private fun buildDaemonLaunchCommand(): String =
        buildDaemonLaunchCommandForApk(context.applicationInfo.sourceDir)

    private fun waitForDaemonPortListening(): Boolean {
        // Makes at most 25 probes of up to 250 ms each with 150 ms gaps, which is about 3.75 to 10
        // s in total.
        for (attempt in 0 until 25) {
            // 39482 为 daemon 的本机回环端口
            if (localAdb.isPortListening("127.0.0.1", DisplayHostDaemon.DAEMON_PORT, 250)) {
                return true
            }
            Thread.sleep(150L)
        }
        return false
    }

    /** 连接 daemon 的本机回环端口，失败返回 null */
    private fun connectDaemonSocket(): Socket? {
        var socket: Socket? = null
        return try {
            socket = Socket()
            socket.tcpNoDelay = true
            // Buffers are 512 KiB for receiving and 128 KiB for sending, set before connect so
            // they apply to the connection.
            socket.receiveBufferSize = 524288
            socket.sendBufferSize = 131072
            socket.connect(InetSocketAddress("127.0.0.1", DisplayHostDaemon.DAEMON_PORT), 600)
            socket
        } catch (e: Throwable) {
            // The half-open socket is closed on any failure, so callers only ever see a connected
            // socket or null.
            runCatching { socket?.close() }
            null
        }
    }

    /** 系统启动次数，读取失败时按 1 处理 */
    private fun currentBootCount(): Int {
        return try {
            // Both a missing setting and an exception give 1.
            Settings.Global.getInt(context.contentResolver, "boot_count", 1)
        } catch (e: Throwable) {
            1
        }
    }

    /**
     * 读取小米系设备的 persist.security.adbinput。
     * 非小米/红米/POCO 设备或无法读取时返回 null。
     */
    private fun checkXiaomiAdbInput(): Boolean? {
        // The brand comparison is case-insensitive, and other brands return null before any
        // reflection.
        if (!Build.BRAND.equals("xiaomi", ignoreCase = true) &&
            !Build.BRAND.equals("redmi", ignoreCase = true) &&
            !Build.BRAND.equals("poco", ignoreCase = true)
        ) {
            return null
        }
        return try {
            // SystemProperties is not in the public SDK, so it is reached by reflection; the empty
            // default and any value other than "1" or "0" give null.
            val value = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java, String::class.java)
                .invoke(null, "persist.security.adbinput", "")
            when (value) {
                "1" -> true
                "0" -> false
                else -> null
            }
        } catch (e: Throwable) {
            null
        }
    }

    companion object {
        private const val PREFS_NAME = "miritix_privilege"
        private const val KEY_WIRELESS_PAIRED = "wireless_paired"
        private const val KEY_DAEMON_BOOT_COUNT = "daemon_boot_count"
        private const val KEY_DAEMON_VERSION_CODE = "daemon_version_code"
        private const val KEY_DAEMON_APK_PATH = "daemon_apk_path"
        private const val KEY_LAST_CONNECT_PORT = "last_connect_port"

        /**
         * 纯函数：判断 daemon 版本是否过期。
         */
        internal fun isDaemonVersionStale(
            savedBootCount: Int,
            currentBootCount: Int,
            savedVersionCode: Int,
            currentVersionCode: Int,
            savedApkPath: String,
            currentApkPath: String,
        ): Boolean {
            // Saved 5, current 5, versions 1 and 1, paths /a and /b gives true. Saved 5 with
            // current 6 gives false whatever else changed, because the record belongs to an
            // earlier boot.
            if (savedBootCount <= 0 || savedBootCount != currentBootCount) return false
            if (savedVersionCode != currentVersionCode) return true
            // A blank saved path counts as stale, so a record without a path forces a relaunch.
            if (savedApkPath.isBlank() || savedApkPath != currentApkPath) return true
            return false
        }

        /**
         * 构造 daemon 启动命令：
         * 先结束已有 daemon 进程，短暂等待后以 [apkPath] 为 CLASSPATH 通过 app_process 启动。
         */
        internal fun buildDaemonLaunchCommandForApk(apkPath: String): String {
            val pkgName = "org.miritix.daemon"
            val daemonClass = "DisplayHostDaemon"
            // For apkPath /x/base.apk the result is P=org.miritix.daemon; S=DisplayHostDaemon;
            // pkill …; (sleep 0.3 … || sleep 1); CLASSPATH="/x/base.apk" exec app_process /
            // "${P}.${S}". Because of exec, the daemon replaces the shell process.
            return buildString {
                // ${'$'} emits a literal dollar sign, so the shell, not Kotlin, expands P and S.
                // The escaped dot makes pkill match the literal class name on the app_process
                // command line.
                append("P=$pkgName; S=$daemonClass; ")
                // pkill 杀掉已有进程
                append("""pkill -f "app_process.*${'$'}{P}\.${'$'}{S}" 2>/dev/null; """)
                // sleep 0.3 不支持时回退到 sleep 1
                append("""(sleep 0.3 2>/dev/null || sleep 1); """)
                // CLASSPATH 指向当前安装包 APK 并 exec app_process
                append("CLASSPATH=\"$apkPath\" exec app_process / \"\${P}.\${S}\"")
            }
        }
    }
}
