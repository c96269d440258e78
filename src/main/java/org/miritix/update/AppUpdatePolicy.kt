package org.miritix.update

import java.util.Locale

/**
 * 自更新模块的纯 Kotlin 策略层 —— 零 Android 依赖，便于独立单测。
 *
 * ## 设计要点
 *
 * - **纯函数**：URL 规范化、更新判定、semver 比较、文件名清洗、SHA-256 校验、
 *   Content-Range 解析、速率/进度计算，全部是无副作用的纯函数。
 * - **Stick each decision to one place**：“版本号比较”与“是否要提示更新”的判定
 *   都从这个对象出来，避免各处实现不一致。
 */
object AppUpdatePolicy {

    /** 自动静默检查两次中间的最小冷却时间。 */
    const val AUTO_CHECK_COOLDOWN_MS: Long = 120_000L

    private val CONTENT_RANGE_RE = Regex(
        pattern = "^bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)$",
        option = RegexOption.IGNORE_CASE,
    )

    private val HEX_64_RE = Regex("^[0-9a-fA-F]{64}$")

    private val SAFE_FILENAME_CHAR_RE = Regex("[^A-Za-z0-9._-]")

    /**
     * 把用户输入规范化成可拼接 `/api/app/latest` 的 base URL：
     * 去掉首尾空白与末尾的 `/`，只接受 http/https，host 部分不能为空或含空白。
     */
    fun normalizeBaseUrl(rawUrl: String): String? {
        val trimmed = rawUrl.trim().trimEnd('/')
        if (trimmed.isBlank()) return null

        val lower = trimmed.lowercase(Locale.US)
        val scheme: String
        val rest: String
        when {
            lower.startsWith("https://") -> {
                scheme = "https://"; rest = trimmed.substring(8)
            }
            lower.startsWith("http://") -> {
                scheme = "http://"; rest = trimmed.substring(7)
            }
            else -> return null
        }
        val host = rest.substringBefore('/').substringBefore('?').substringBefore('#')
        if (host.isBlank() || host.any { it.isWhitespace() }) return null
        return scheme + rest
    }

    /** 基于规范化后的 base URL 拼 `/api/app/latest`。forceFresh=true 追加 `?fresh=1`。 */
    fun resolveApiLatestUrl(serverBaseUrl: String, forceFresh: Boolean = false): String? {
        val base = normalizeBaseUrl(serverBaseUrl) ?: return null
        return if (forceFresh) "$base/api/app/latest?fresh=1" else "$base/api/app/latest"
    }

    /**
     * 把 release 信息里的下载地址 resolve 到实际可拉取的绝对 URL。
     *
     * 优先 `versionedDownloadUrl`，为空时回落到 `downloadUrl`：
     *  1. 已是 `http://` / `https://` 完整 URL ——直接透传。
     *  2. 否则视为路径，拼到规范化后的 serverBaseUrl 后面。
     */
    fun resolveApkDownloadUrl(serverBaseUrl: String, release: AppReleaseInfo): String? {
        val candidate = release.versionedDownloadUrl.trim()
            .ifBlank { release.downloadUrl.trim() }
        if (candidate.isBlank()) return null

        val lower = candidate.lowercase(Locale.US)
        if (lower.startsWith("https://") || lower.startsWith("http://")) {
            return candidate
        }
        val base = normalizeBaseUrl(serverBaseUrl) ?: return null
        val path = if (candidate.startsWith("/")) candidate else "/$candidate"
        return base + path
    }

    /**
     * 决定是否触发本轮"自动静默检查"——综合考虑：
     *  - 开关是否打开、serverBaseUrl 是否可用
     *  - 本轮距离上次检查时间是否够
     *  - 本轮是否应被强制绕过冷却
     * 强制绕过只影响冷却，开关始终生效。
     */
    fun shouldAutoCheck(
        autoCheckEnabled: Boolean,
        serverBaseUrl: String,
        lastCheckedAtMs: Long,
        nowMs: Long,
        cooldownMs: Long = AUTO_CHECK_COOLDOWN_MS,
        bypassCooldown: Boolean = false,
    ): Boolean {
        if (!autoCheckEnabled) return false
        if (normalizeBaseUrl(serverBaseUrl) == null) return false
        if (bypassCooldown) return true
        if (lastCheckedAtMs <= 0L) return true
        // 系统时间回拨时视作尚未检查，避免因时间错乱导致冷却永远不过。
        if (nowMs < lastCheckedAtMs) return true
        return nowMs - lastCheckedAtMs >= cooldownMs
    }

    /**
     * 把“本地版本”与“远程 release”比较成 [UpdateAvailability] 的单一真相源。
     *
     * 判定要点：
     * - **优先 versionCode**：semver 只作 versionCode 缺失时的 fallback。
     * - **minVersionCode > currentVersionCode → mandatory**：强制升级。
     * - **skippedVersionCode 只对非强制更新生效**。
     */
    fun evaluateUpdate(
        currentVersionCode: Int,
        currentVersionName: String,
        remote: AppReleaseInfo?,
        skippedVersionCode: Int,
    ): UpdateAvailability {
        if (remote == null) {
            return UpdateAvailability.UpToDate(
                currentVersionName = currentVersionName,
                currentVersionCode = currentVersionCode,
                remote = null,
            )
        }

        val remoteHasNewer = if (remote.versionCode > 0) {
            remote.versionCode > currentVersionCode
        } else {
            compareSemver(remote.versionName, currentVersionName) > 0
        }

        if (!remoteHasNewer) {
            return UpdateAvailability.UpToDate(
                currentVersionName = currentVersionName,
                currentVersionCode = currentVersionCode,
                remote = remote,
            )
        }

        val mandatory = remote.minVersionCode > 0 && currentVersionCode < remote.minVersionCode
        // skip 对强制更新无效；只有 remote.versionCode 有效才比较，否则保守处理为不可跳过。
        val skipped = mandatory.not() &&
                remote.versionCode > 0 &&
                skippedVersionCode >= remote.versionCode

        return UpdateAvailability.Available(
            release = remote,
            mandatory = mandatory,
            skipped = skipped,
        )
    }

    /**
     * 决定一次结果到来时是否应弹 UpdateDialog。
     *
     * 返回「本次结果是否该出 dialog」，调用者把它写进 `UpdateState.UpdateAvailable.showDialog`。
     */
    fun resolveShowUpdateDialog(
        manual: Boolean,
        isCasting: Boolean,
        skipped: Boolean,
        releaseVersionCode: Int,
        priorState: UpdateState,
        liveState: UpdateState,
    ): Boolean {
        // A manual check always shows what it found.
        if (manual) return true

        // 优先读 liveState，fallback priorState。只有 release 身份匹配时才继承 showDialog。
        val available = (liveState as? UpdateState.UpdateAvailable)
            ?: (priorState as? UpdateState.UpdateAvailable)
        if (available != null && available.release.versionCode == releaseVersionCode) {
            return available.showDialog
        }
        // A newly found release shows unless the user skipped it or a cast is running.
        return !skipped && !isCasting
    }

    /**
     * Semver 比较：返回正数（a>b）/ 负数（a<b）/ 0（相等）。
     *
     * 规则：
     *  - 以 `-` 切 pre-release 标签，无标签的一侧胜出（稳定版 > pre-release）。
     *  - 主干部分按 `.` 切段，逐段数字比较；无法解析的段按 0 处理。
     *  - 主干相等且双方都有标签时按字典序比较标签。
     */
    fun compareSemver(a: String, b: String): Int {
        val cleanA = a.trim().removePrefix("v").removePrefix("V")
        val cleanB = b.trim().removePrefix("v").removePrefix("V")

        val coreA = cleanA.substringBefore('-')
        val coreB = cleanB.substringBefore('-')
        val suffixA = cleanA.substringAfter('-', "")
        val suffixB = cleanB.substringAfter('-', "")

        val partsA = coreA.split('.').map { it.toIntOrNull() ?: 0 }
        val partsB = coreB.split('.').map { it.toIntOrNull() ?: 0 }
        val maxLen = maxOf(partsA.size, partsB.size)
        for (i in 0 until maxLen) {
            val ai = partsA.getOrElse(i) { 0 }
            val bi = partsB.getOrElse(i) { 0 }
            if (ai != bi) return ai.compareTo(bi)
        }

        // 主干相等时：无标签的一侧更新
        if (suffixA.isEmpty() && suffixB.isNotEmpty()) return 1
        if (suffixA.isNotEmpty() && suffixB.isEmpty()) return -1
        return suffixA.compareTo(suffixB)
    }

    /**
     * 清洗远端报送的 APK 文件名，防止路径穿越或非法字符。
     *
     * 规则：
     *  - 取最后一段（去掉 / 和 \）
     *  - 不安全字符换成 `_`
     *  - 空串 / 纯 `.` / 纯 `..` → 回落到 `miritix-build-<versionCode>.apk`
     *  - 小写后缀不以 `.apk` 结尾时追加 `.apk`
     */
    fun sanitizeApkFileName(rawName: String, versionCode: Int): String {
        val last = rawName.trim().substringAfterLast('/').substringAfterLast('\\')
        val cleaned = SAFE_FILENAME_CHAR_RE.replace(last, "_").trimStart('.')
        val fallback = "miritix-build-${versionCode.coerceAtLeast(1)}.apk"
        if (cleaned.isBlank() || cleaned == "." || cleaned == "..") return fallback
        return if (cleaned.lowercase(Locale.US).endsWith(".apk")) cleaned else "$cleaned.apk"
    }

    /**
     * 校验 SHA-256 是否匹配远端给出的 expectedHex（大小写无关）。
     *
     * 说明：
     *  - expectedHex 为空白 → 视作"服务端未提供校验值"，默认放行。
     *  - 任一侧格式不合法 → false。
     */
    fun isChecksumValid(
        actualHex: String,
        expectedHex: String,
    ): Boolean {
        val expected = expectedHex.trim()
        if (expected.isEmpty()) return true
        val actual = actualHex.trim()
        if (!HEX_64_RE.matches(expected) || !HEX_64_RE.matches(actual)) return false
        return actual.equals(expected, ignoreCase = true)
    }

    /**
     * 解析 `Content-Range` 头，返回断点续传时的"本次起点偏移"（即已下载字节数）。
     *
     * 容错：格式非法/空 → null（调用方应退回"满包重下"）。
     */
    fun parseContentRangeStart(contentRange: String?): Long? {
        if (contentRange.isNullOrBlank()) return null
        val match = CONTENT_RANGE_RE.matchEntire(contentRange.trim()) ?: return null
        return match.groupValues[1].toLongOrNull()
    }

    /**
     * 根据已下载字节数 + 总字节数计算 [0, 1] 的进度比例。
     * - total <= 0 → null（未知总量，UI 走"不确定"分支）
     * - 超过 total → clamp 到 1f
     */
    fun computeProgressFraction(downloadedBytes: Long, totalBytes: Long): Float? {
        if (totalBytes <= 0L) return null
        val ratio = downloadedBytes.toDouble() / totalBytes.toDouble()
        return ratio.toFloat().coerceIn(0f, 1f)
    }

    /** 人类可读的字节数，按 B / KB / MB 三种粒度。 */
    fun formatBytes(bytes: Long): String = when {
        bytes <= 0L -> "0 B"
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }

    /** 人类可读的速率：`bytes/s` 三种粒度。 */
    fun formatSpeed(bytesPerSec: Long): String = when {
        bytesPerSec <= 0L -> "0 B/s"
        bytesPerSec < 1024L -> "$bytesPerSec B/s"
        bytesPerSec < 1024L * 1024L -> String.format(Locale.US, "%.1f KB/s", bytesPerSec / 1024.0)
        else -> String.format(Locale.US, "%.1f MB/s", bytesPerSec / (1024.0 * 1024.0))
    }
}
