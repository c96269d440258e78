/*
 * Runs the app's in-app update flow as one process-wide instance. It fetches a JSON release
 * descriptor over HTTP and decides whether to offer the update. It then downloads the APK with
 * resumable range requests into the cache "updates" directory, checks its SHA-256, package name,
 * version and signing certificates, and hands it to the system installer through a FileProvider
 * URI. Each step publishes an UpdateState on a StateFlow for the UI and mirrors progress in a
 * single notification. Checks are ordered by checkLock and a generation counter, so only the
 * newest check writes its result; downloads refuse to start while Downloading or Verifying.
 */
package org.miritix.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.miritix.BuildConfig
import org.miritix.ui.MainActivity
import org.json.JSONObject

/**
 * 通过 Cloudflare Worker 获取 miritix APK 元数据、下载安装包，并触发系统安装器完成升级。
 */
class AppUpdateManager private constructor(context: Context) {

    /**
     * Only the application context is kept, so this long-lived instance never holds an Activity.
     * It also supplies packageName, cacheDir and the system services used below.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps a failing check coroutine from cancelling a running download, and the
     * reverse. The IO dispatcher suits the blocking OkHttp execute() calls and the file reads and
     * writes done here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * These timeouts bound each blocking call. followSslRedirects lets a redirect switch between
     * http and https.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * This is the single source of truth the UI observes. It is written from IO coroutines and
     * from caller threads. StateFlow conflates values, so fast progress updates may reach
     * collectors only as the latest value.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state

    /**
     * Read once at construction, defaulting to true when the preference was never written;
     * setAutoCheckEnabled keeps it and the stored value in step.
     */
    private val _autoCheckEnabled = MutableStateFlow(
        prefs.getBoolean(KEY_AUTO_CHECK, true)
    )
    val autoCheckEnabled: StateFlow<Boolean> = _autoCheckEnabled

    // 最近一次检查或下载所使用的服务地址
    @Volatile
    private var lastServerUrl: String = DEFAULT_UPDATE_BASE_URL

    /**
     * Guards the check bookkeeping: checkInFlight, activeCheckCall, the generation comparison and
     * the state write that depends on it, so these change together.
     */
    private val checkLock = Any()
    /**
     * Each new check takes the next number. A finishing coroutine compares its captured number
     * with the current one and drops its result if they differ. For example, a silent check gets
     * 1, a manual check then gets 2, and when the silent response arrives later it sees 2 != 1 and
     * writes nothing.
     */
    private val checkGeneration = AtomicLong(0)
    @Volatile
    private var checkJob: Job? = null
    /**
     * Stored so that a superseding check can cancel the blocking execute() of the previous one
     * instead of waiting for its timeout.
     */
    @Volatile
    private var activeCheckCall: Call? = null
    /**
     * True from the start of a check until the coroutine of that same generation finishes. Silent
     * checks are refused while it is set; manual checks override it.
     */
    @Volatile
    private var checkInFlight = false
    /**
     * In memory only, so it resets with the process. It is set after any response is accepted,
     * manual or silent, and feeds the cold-launch decision in autoCheckIfNeeded.
     */
    @Volatile
    private var hasCompletedAutoCheckThisProcess = false

    /**
     * The current download request. cancelDownload cancels it to break out of a blocking socket
     * read, and the download coroutine clears it in its finally block.
     */
    @Volatile
    private var activeCall: Call? = null

    @Volatile
    private var downloadJob: Job? = null

    /**
     * The channel is created before any notification can be posted.
     */
    init {
        ensureNotificationChannel()
    }

    /**
     * apply() persists in the background. The flow is updated immediately, and a check already in
     * flight is not affected.
     */
    fun setAutoCheckEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_CHECK, enabled).apply()
        _autoCheckEnabled.value = enabled
    }

    /**
     * Any exception from the platform call is treated as permission granted. The install attempt
     * then goes ahead, and a real refusal surfaces through the catch around startActivity in
     * launchInstaller.
     */
    fun canRequestPackageInstalls(): Boolean {
        return try {
            appContext.packageManager.canRequestPackageInstalls()
        } catch (_: Throwable) {
            true
        }
    }

    /**
     * Hides the dialog but keeps the release in state, so reopenDialog can show it again; it does
     * nothing in any other state.
     */
    fun dismissDialog() {
        val current = _state.value
        if (current is UpdateState.UpdateAvailable && current.showDialog) {
            _state.value = current.copy(showDialog = false)
        }
    }

    fun reopenDialog() {
        val current = _state.value
        if (current is UpdateState.UpdateAvailable && !current.showDialog) {
            _state.value = current.copy(showDialog = true)
        }
    }

    /**
     * Only one skipped code is stored, and each call overwrites the last; a code of zero or less
     * is not stored. The skip only takes effect in the showDialog decision of silent checks. A
     * mandatory update keeps its dialog even when its version is skipped here.
     */
    fun skipVersion(versionCode: Int) {
        if (versionCode > 0) {
            prefs.edit().putInt(KEY_SKIPPED_VERSION_CODE, versionCode).apply()
        }
        val current = _state.value
        if (current is UpdateState.UpdateAvailable
            && current.release.versionCode == versionCode
            && !current.mandatory
        ) {
            _state.value = current.copy(showDialog = false)
        }
    }

    /**
     * onApkVerifiedReady sets autoTriggerInstall to true. The UI calls this after acting on it, so
     * a repeated collection of the same state does not launch the installer a second time.
     */
    fun consumeAutoTriggerInstall() {
        val current = _state.value
        if (current is UpdateState.ReadyToInstall && current.autoTriggerInstall) {
            _state.value = current.copy(autoTriggerInstall = false)
        }
    }

    /**
     * Runs on the IO scope because it parses every cached APK.
     */
    fun cleanupObsoleteApksAsync() {
        scope.launch { cleanupObsoleteApksInternal() }
    }

    /**
     * 自动检查更新，是否真正发起请求由 [AppUpdatePolicy.shouldAutoCheck] 决定。
     */
    fun autoCheckIfNeeded(serverUrl: String, isCasting: Boolean, isColdLaunch: Boolean = false) {
        // A non-cold call after a check already completed in this process counts as a repeat.
        // Everything else counts as a cold launch, which bypasses the policy's cooldown. For
        // example, isColdLaunch=false with a completed check gives bypassCooldown=false;
        // isColdLaunch=true always gives true.
        val now = System.currentTimeMillis()
        val sessionAlreadyChecked = !isColdLaunch && hasCompletedAutoCheckThisProcess
        if (!AppUpdatePolicy.shouldAutoCheck(
                autoCheckEnabled = _autoCheckEnabled.value,
                serverBaseUrl = serverUrl,
                lastCheckedAtMs = prefs.getLong(KEY_LAST_CHECK_MS, 0L),
                nowMs = now,
                bypassCooldown = !sessionAlreadyChecked,
            )
        ) {
            return
        }
        // Silent checks never show the Checking spinner over a known update and never report
        // errors.
        checkForUpdates(serverUrl, manual = false, isCasting = isCasting)
    }

    /**
     * @param manual 手动检查时会取代进行中的检查并显示检查状态
     */
    fun checkForUpdates(serverUrl: String, manual: Boolean, isCasting: Boolean) {
        // A null result means no request URL could be formed.
        val url = AppUpdatePolicy.resolveApiLatestUrl(serverUrl)
        if (url == null) {
            // Only a manual check reports the missing address; a silent check returns quietly.
            // Neither overwrites a download or verification in progress.
            if (manual) {
                synchronized(checkLock) {
                    val current = _state.value
                    if (current is UpdateState.Downloading || current is UpdateState.Verifying) return
                    _state.value = UpdateState.Error(
                        "请先在上方填写有效的 Cloudflare Worker 服务地址（https://...）"
                    )
                }
            }
            return
        }
        // Captured so that a failed silent check can restore what the UI showed before.
        var previousState: UpdateState? = null
        var generation = 0L
        synchronized(checkLock) {
            val current = _state.value
            // A download or verification always wins over a check. A silent check also backs off
            // while another check runs or while an APK waits in ReadyToInstall, so it cannot
            // replace a pending install.
            if (current is UpdateState.Downloading || current is UpdateState.Verifying) return
            if (!manual && (checkInFlight || current is UpdateState.Checking || current is UpdateState.ReadyToInstall)) {
                return
            }
            previousState = current
            lastServerUrl = serverUrl

            // The counter is bumped before the previous check is cancelled. That way an old
            // coroutine racing its cancellation already fails the generation test.
            generation = checkGeneration.incrementAndGet()
            checkInFlight = true
            // Cancelling the old call unblocks its execute(), which then throws. The old job is
            // cancelled too, and its handlers leave state alone because the generation has moved
            // on.
            activeCheckCall?.cancel()
            activeCheckCall = null
            checkJob?.cancel()

            // 静默检查命中时保留上次已知的 UpdateAvailable，避免已通知更新又被“重置回检查中”抹掉。
            if (manual || previousState !is UpdateState.UpdateAvailable) {
                _state.value = UpdateState.Checking(manual = manual)
            }
        }

        // The job reference is written after leaving the lock; it is only used to cancel a
        // previous check.
        checkJob = scope.launch {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .build()
                // The call is published before it blocks, so a newer check can cancel it.
                val call = http.newCall(request)
                activeCheckCall = call
                // Any non-2xx status becomes an IOException for the generic handler below. A
                // missing body becomes an empty string, which parseLatestRelease turns into null.
                val rawJson = call.execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("HTTP ${response.code}")
                    }
                    response.body?.string().orEmpty()
                }
                // If this check was cancelled while the body was read, stop here with a
                // CancellationException rather than parse and write results.
                ensureActive()
                // Malformed JSON throws JSONException, which is handled like a network failure.
                val release = parseLatestRelease(rawJson)

                synchronized(checkLock) {
                    // 已有更新的检查开始时丢弃本次结果
                    if (checkGeneration.get() != generation) return@launch
                    // The check time is recorded only for an accepted response, including one that
                    // reports no update, so the policy can throttle later auto checks. Failed
                    // checks leave the time unchanged.
                    val checkedAtMs = System.currentTimeMillis()
                    prefs.edit().putLong(KEY_LAST_CHECK_MS, checkedAtMs).apply()
                    hasCompletedAutoCheckThisProcess = true

                    val current = _state.value
                    // A download may have started while the request ran; its state must not be
                    // replaced.
                    if (current is UpdateState.Downloading || current is UpdateState.Verifying) return@launch

                    // Not offered when the server marks nothing available or the remote
                    // versionCode is not above this build. For example, remote 57 against build 57
                    // gives UpToDate; no release at all gives UpToDate with serverHasRelease=false.
                    if (release == null || release.versionCode <= BuildConfig.VERSION_CODE) {
                        _state.value = UpdateState.UpToDate(
                            BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, checkedAtMs, serverHasRelease = release != null,
                        )
                        return@launch
                    }
                    // Mandatory only when a positive minimum is set and this build is below it.
                    // For example, minVersionCode 120 with build 118 is mandatory; minVersionCode
                    // 0 never is.
                    val mandatory = release.minVersionCode > 0 &&
                        BuildConfig.VERSION_CODE < release.minVersionCode
                    val skipped = prefs.getInt(KEY_SKIPPED_VERSION_CODE, 0) == release.versionCode
                    // Example: a silent check while casting, for an unskipped optional release,
                    // gives showDialog=false. The state is still UpdateAvailable, so the UI can
                    // offer reopenDialog.
                    val showDialog = mandatory || manual || (!skipped && !isCasting)
                    _state.value = UpdateState.UpdateAvailable(
                        release = release,
                        mandatory = mandatory,
                        cachedApkReady = findVerifiedCachedApk(release) != null,
                        showDialog = showDialog,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so the coroutine ends as cancelled. On the JVM, coroutine cancellation
                // is this same exception class, so it is caught here before the generic handler
                // and state is left to the newer check.
                throw e
            } catch (t: Throwable) {
                // Only the current generation may report. A manual failure shows an Error. A
                // silent failure restores the previous state, so a network blip does not hide an
                // UpdateAvailable found earlier.
                synchronized(checkLock) {
                    if (checkGeneration.get() == generation) {
                        _state.value = if (manual) {
                            UpdateState.Error("检查更新失败：${readableError(t)}")
                        } else {
                            previousState ?: UpdateState.Idle
                        }
                    }
                }
            } finally {
                // Only the owning generation clears the flags. An older coroutine finishing late
                // therefore cannot mark a newer check as finished or drop its call reference.
                synchronized(checkLock) {
                    if (checkGeneration.get() == generation) {
                        checkInFlight = false
                        activeCheckCall = null
                    }
                }
            }
        }
    }
    /**
     * The guard reads the current state without taking a lock. Any other state, including Error
     * and ReadyToInstall, may start a download.
     */
    fun startDownload(serverUrl: String, release: AppReleaseInfo) {
        val currentState = _state.value
        if (currentState is UpdateState.Downloading || currentState is UpdateState.Verifying) return

        val downloadUrl = AppUpdatePolicy.resolveApkDownloadUrl(serverUrl, release)
        if (downloadUrl == null) {
            _state.value = UpdateState.Error(
                "无法解析 APK 下载地址，请检查服务地址",
                release,
            )
            return
        }
        lastServerUrl = serverUrl

        // Any previous download job is cancelled before the new one is launched.
        downloadJob?.cancel()
        downloadJob = scope.launch {
            try {
                // A cached APK that already matches name, size and hash skips the network. It
                // still goes through package, version and signature validation before becoming
                // ready.
                val cached = findVerifiedCachedApk(release)
                if (cached != null) {
                    _state.value = UpdateState.Verifying(release)
                    validateApkForInstall(cached)?.let { error ->
                        _state.value = UpdateState.Error(error, release, canRetryDownload = false)
                        return@launch
                    }
                    onApkVerifiedReady(release, cached)
                    return@launch
                }

                val dir = ensureUpdatesDir()
                // The final name comes from the policy. The partial file is that name plus
                // ".part", so each release resumes only its own bytes.
                val targetName = AppUpdatePolicy.sanitizeApkFileName(release.fileName, release.versionCode)
                val targetFile = File(dir, targetName)
                val partFile = File(dir, "$targetName.part")

                // Partial files of other releases cannot be resumed for this one, so they are
                // removed.
                dir.listFiles()?.forEach { f ->
                    if (f.name.endsWith(".part") && f.name != partFile.name) {
                        runCatching { f.delete() }
                    }
                }
                // A partial larger than the declared size cannot be a prefix of this APK. For
                // example, size 10,000,000 with a 10,500,000-byte part is deleted, and the
                // download restarts from zero.
                if (partFile.exists() && release.size > 0 && partFile.length() > release.size) {
                    runCatching { partFile.delete() }
                }

                // The first Downloading state already carries the resumed byte count, so the UI
                // does not flash zero on resume.
                var downloaded = if (partFile.exists()) partFile.length() else 0L
                val totalBytes = release.size
                _state.value = UpdateState.Downloading(
                    release = release,
                    downloadedBytes = downloaded,
                    totalBytes = totalBytes,
                    speedBytesPerSec = 0L,
                )
                postDownloadNotification(release, downloaded, totalBytes)

                // Returns once the full body has been written, or throws on HTTP error,
                // hash-header mismatch or cancellation.
                downloadWithResume(downloadUrl, release, partFile)

                // Checks for cancellation between the transfer and the costly hashing step.
                coroutineContext.ensureActive()
                _state.value = UpdateState.Verifying(release)
                postVerifyingNotification(release)

                val actualSha = computeFileSha256(partFile)
                // On a mismatch the partial is deleted, so a retry starts from zero instead of
                // resuming corrupt bytes; canRetryDownload lets the UI offer that retry.
                if (!AppUpdatePolicy.isChecksumValid(actualSha, release.sha256)) {
                    runCatching { partFile.delete() }
                    cancelNotification()
                    _state.value = UpdateState.Error(
                        "安装包 SHA-256 完整性校验失败，文件可能已损坏，请重试下载",
                        release,
                        canRetryDownload = true,
                    )
                    return@launch
                }

                // If renaming fails, the file is copied and the partial deleted, so only
                // targetFile remains.
                if (targetFile.exists()) {
                    runCatching { targetFile.delete() }
                }
                if (!partFile.renameTo(targetFile)) {
                    partFile.copyTo(targetFile, overwrite = true)
                    runCatching { partFile.delete() }
                }
                // After the move, every other file in the directory is removed, including APKs of
                // older releases, leaving only the verified one.
                dir.listFiles()?.forEach { f ->
                    if (f.name != targetFile.name) {
                        runCatching { f.delete() }
                    }
                }

                // validateApkForInstall deletes the file on a package or version mismatch.
                // canRetryDownload is false because downloading again would fetch the same rejected
                // build.
                validateApkForInstall(targetFile)?.let { error ->
                    cancelNotification()
                    _state.value = UpdateState.Error(error, release, canRetryDownload = false)
                    return@launch
                }

                onApkVerifiedReady(release, targetFile)
            } catch (e: CancellationException) {
                // Cancellation from cancelDownload or from a newer startDownload returns to a
                // hidden UpdateAvailable. The .part file is kept, so the next start resumes from
                // its length.
                cancelNotification()
                val mandatory = release.minVersionCode > 0 &&
                    BuildConfig.VERSION_CODE < release.minVersionCode
                _state.value = UpdateState.UpdateAvailable(
                    release = release,
                    mandatory = mandatory,
                    cachedApkReady = false,
                    showDialog = false,
                )
                throw e
            } catch (t: Throwable) {
                // A read aborted by cancelDownload's call.cancel() is a cancellation, not a failure.
                coroutineContext.ensureActive()
                // Other failures keep the partial file and allow a resume from where the transfer
                // stopped.
                Log.w(TAG, "APK download failed: ${t.message}", t)
                cancelNotification()
                _state.value = UpdateState.Error(
                    "下载失败：${readableError(t)}",
                    release,
                    canRetryDownload = true,
                )
            } finally {
                activeCall = null
            }
        }
    }

    /**
     * The state is read first because cancelling the job makes its handler write a new state. The
     * job is cancelled before the HTTP call: a coroutine blocked in a socket read only notices
     * cancellation once the read returns, and the read that the cancelled call aborts must then
     * find its job already cancelled.
     */
    fun cancelDownload() {
        val currentState = _state.value
        downloadJob?.cancel()
        downloadJob = null
        activeCall?.cancel()
        activeCall = null
        cancelNotification()

        // Only a running download or verification falls back to UpdateAvailable. Any other state,
        // such as ReadyToInstall or Error, is left as it was.
        val release = when (currentState) {
            is UpdateState.Downloading -> currentState.release
            is UpdateState.Verifying -> currentState.release
            else -> null
        } ?: return

        val mandatory = release.minVersionCode > 0 &&
            BuildConfig.VERSION_CODE < release.minVersionCode
        _state.value = UpdateState.UpdateAvailable(
            release = release,
            mandatory = mandatory,
            cachedApkReady = false,
            showDialog = false,
        )
    }

    /**
     * 触发系统安装器。若无「允许安装未知应用」权限会返回 [InstallLaunchResult.NeedUnknownSourcesPermission]，
     * 并把状态切到 [UpdateState.ReadyToInstall]，UI 可引导用户去授权并随后再次调用本方法。
     */
    fun launchInstaller(activityContext: Context = appContext): InstallLaunchResult {
        // In ReadyToInstall the stored path is used directly. In UpdateAvailable the APK must
        // already sit in the cache and pass the name, size and hash checks again.
        val state = _state.value
        val (release, apkFile) = when (state) {
            is UpdateState.ReadyToInstall -> state.release to File(state.apkFilePath)
            is UpdateState.UpdateAvailable -> {
                val cached = findVerifiedCachedApk(state.release)
                    ?: return InstallLaunchResult.Failed("安装包尚未下载完成")
                state.release to cached
            }
            else -> return InstallLaunchResult.Failed("当前没有可安装的新版本")
        }

        // The file may have been removed by cache clearing or by cleanupObsoleteApksInternal since
        // it was marked ready.
        if (!apkFile.exists() || apkFile.length() <= 0L) {
            _state.value = UpdateState.Error(
                "安装包文件不存在或已被清理，请重新下载",
                release,
                canRetryDownload = true,
            )
            return InstallLaunchResult.Failed("安装包文件不存在")
        }

        // 未授权「安装未知应用」时交由 UI 引导用户授权
        if (!canRequestPackageInstalls()) {
            // The state carries the path and the permission flag, and autoTriggerInstall is false.
            // The UI guides the user to settings and then calls
            // onReturnFromInstallPermissionSettings.
            _state.value = UpdateState.ReadyToInstall(
                release = release,
                apkFilePath = apkFile.absolutePath,
                needsPermission = true,
                autoTriggerInstall = false,
            )
            return InstallLaunchResult.NeedUnknownSourcesPermission
        }

        return try {
            val authority = "${appContext.packageName}.fileprovider"
            // getUriForFile throws IllegalArgumentException when no provider is registered under
            // this authority or the file lies outside its configured paths; that lands in the
            // catch below.
            val apkUri = FileProvider.getUriForFile(appContext, authority, apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // NEW_TASK is needed when the default application context starts the activity. The
                // read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activityContext.startActivity(intent)
            cancelNotification()
            // The state stays ReadyToInstall with autoTriggerInstall false. Returning to the app
            // does not relaunch the installer, but the user can start it again if they backed out.
            _state.value = UpdateState.ReadyToInstall(
                release = release,
                apkFilePath = apkFile.absolutePath,
                needsPermission = false,
                autoTriggerInstall = false,
            )
            InstallLaunchResult.Launched
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to launch installer: ${t.message}", t)
            val msg = "无法拉起系统安装器：${readableError(t)}"
            _state.value = UpdateState.Error(msg, release, canRetryDownload = false)
            InstallLaunchResult.Failed(msg)
        }
    }

    /**
     * 从系统 Settings 返回 App 后调用：若已授权则拉起安装器、未授权则保持 ReadyToInstall。
     */
    fun onReturnFromInstallPermissionSettings(activityContext: Context = appContext): InstallLaunchResult {
        // Permission is checked again because the user may have left settings without granting it.
        val state = _state.value
        if (state !is UpdateState.ReadyToInstall) {
            return InstallLaunchResult.Failed("当前没有待安装更新")
        }
        return if (canRequestPackageInstalls()) {
            launchInstaller(activityContext)
        } else {
            _state.value = state.copy(
                needsPermission = true,
                autoTriggerInstall = false,
            )
            InstallLaunchResult.NeedUnknownSourcesPermission
        }
    }

    private suspend fun downloadWithResume(downloadUrl: String, release: AppReleaseInfo, partFile: File) {
        // A 416 answer to a ranged request causes one restart from zero; the loop therefore runs
        // at most twice.
        var retry416 = true
        while (true) {
            // The resume offset is simply the current length of the partial file.
            var offset = if (partFile.exists() && partFile.length() > 0L) partFile.length() else 0L
            val requestBuilder = Request.Builder()
                .url(downloadUrl)
                .header("Accept", "application/vnd.android.package-archive, */*")
            if (offset > 0L) {
                // If-Range carries the release hash as an entity tag. A server whose tag differs
                // sends the whole file with 200 instead of a range, so stale bytes are never
                // extended.
                requestBuilder.header("Range", "bytes=$offset-")
                if (release.sha256.isNotBlank()) {
                    requestBuilder.header("If-Range", "\"${release.sha256}\"")
                }
            }

            val call = http.newCall(requestBuilder.build())
            activeCall = call

            call.execute().use { response ->
                // 断点已失效时丢弃 .part 并从头重试一次
                if (response.code == 416 && offset > 0L && retry416) {
                    runCatching { partFile.delete() }
                    retry416 = false
                    // Leaves the use block, which closes the response, and loops again. With the
                    // partial gone, the offset is zero.
                    return@use
                }
                // A second 416, or any other status, fails the download.
                if (response.code != 200 && response.code != 206) {
                    throw java.io.IOException("HTTP ${response.code}")
                }

                // A hash header that differs from the checked release means the server now serves
                // another build. The partial is discarded and the user is told to check again.
                val remoteSha = response.header("X-APK-SHA256")?.trim().orEmpty()
                if (remoteSha.isNotBlank() && release.sha256.isNotBlank() &&
                    !remoteSha.equals(release.sha256, ignoreCase = true)
                ) {
                    runCatching { partFile.delete() }
                    throw java.io.IOException("服务端已发布更新版本，请重新检查更新")
                }

                // Bytes are appended only when the server answers 206 starting exactly at our
                // offset. A 200 or a mismatched start rewrites from zero, and FileOutputStream
                // with append=false truncates the file. Example: offset 4194304 with "bytes
                // 4194304-9999999/10000000" appends.
                val contentRangeStart = AppUpdatePolicy.parseContentRangeStart(response.header("Content-Range"))
                val resumeAppend = response.code == 206 && offset > 0L &&
                    contentRangeStart != null && contentRangeStart == offset
                if (!resumeAppend) {
                    offset = 0L
                }

                val body = response.body ?: throw java.io.IOException("响应体为空")
                val declaredLength = body.contentLength()
                // For a 206 response the content length covers only the remaining bytes, so the
                // offset is added back. Example: 5,805,696 remaining plus 4,194,304 gives
                // 10,000,000. The fallback is the declared release size, and -1 means unknown.
                val totalSize = when {
                    declaredLength > 0L -> declaredLength + offset
                    release.size > 0 -> release.size
                    else -> -1L
                }

                var downloaded = offset
                val buffer = ByteArray(32 * 1024)
                var lastEmitMs = System.currentTimeMillis()
                var lastEmitDownloaded = downloaded
                var lastNotificationMs = 0L
                var speed = 0L

                body.byteStream().use { input ->
                    java.io.FileOutputStream(partFile, resumeAppend).use { output ->
                        while (true) {
                            // Checking before each 32 KiB read stops a cancelled download within
                            // one buffer; a read that is already blocked is released by
                            // activeCall.cancel.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            // read returns -1 at end of stream; zero is treated as the end as
                            // well.
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            downloaded += read

                            val now = System.currentTimeMillis()
                            // Progress is emitted at most every 180 ms. Speed is the bytes since
                            // the last emit scaled to one second: 900,000 bytes over 180 ms gives
                            // 5,000,000 B/s.
                            if (now - lastEmitMs >= PROGRESS_EMIT_INTERVAL_MS) {
                                val elapsed = now - lastEmitMs
                                speed = if (elapsed > 0) {
                                    ((downloaded - lastEmitDownloaded) * 1000L) / elapsed
                                } else {
                                    0L
                                }
                                _state.value = UpdateState.Downloading(
                                    release = release,
                                    downloadedBytes = downloaded,
                                    totalBytes = totalSize,
                                    speedBytesPerSec = speed,
                                )
                                // Notifications are throttled further, to every 600 ms.
                                // lastNotificationMs starts at zero, so the first emit always
                                // posts one.
                                if (now - lastNotificationMs >= NOTIFICATION_THROTTLE_MS) {
                                    postDownloadNotification(release, downloaded, totalSize)
                                    lastNotificationMs = now
                                }
                                lastEmitMs = now
                                lastEmitDownloaded = downloaded
                            }
                        }
                        output.flush()
                    }
                }

                // The final emit reports the downloaded count as the total when the size was
                // unknown, so the UI can show the transfer as complete.
                _state.value = UpdateState.Downloading(
                    release = release,
                    downloadedBytes = downloaded,
                    totalBytes = if (totalSize > 0) totalSize else downloaded,
                    speedBytesPerSec = speed,
                )
                return
            }
        }
    }

    /**
     * autoTriggerInstall=true asks the UI to launch the installer once; it clears the flag through
     * consumeAutoTriggerInstall.
     */
    private fun onApkVerifiedReady(release: AppReleaseInfo, apkFile: File) {
        val needPerm = !canRequestPackageInstalls()
        postReadyNotification(release)
        _state.value = UpdateState.ReadyToInstall(
            release = release,
            apkFilePath = apkFile.absolutePath,
            needsPermission = needPerm,
            autoTriggerInstall = true,
        )
    }

    private fun ensureUpdatesDir(): File {
        val dir = File(appContext.cacheDir, UPDATES_SUBDIR)
        // The mkdirs result is not checked. If the directory cannot be made, the later file writes
        // throw and are reported as a download failure.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * The candidate must exist, be non-empty and match the declared size. When a hash is declared,
     * it must also match, and a file that fails the hash is deleted. Without a declared hash, name
     * and size alone decide. An error while hashing returns null and keeps the file.
     */
    private fun findVerifiedCachedApk(release: AppReleaseInfo): File? {
        val dir = File(appContext.cacheDir, UPDATES_SUBDIR)
        if (!dir.exists()) return null

        val expectedName = AppUpdatePolicy.sanitizeApkFileName(release.fileName, release.versionCode)
        val candidate = File(dir, expectedName)
        if (!candidate.exists() || !candidate.isFile || candidate.length() <= 0L) return null
        if (release.size > 0 && candidate.length() != release.size) return null

        if (release.sha256.isNotBlank()) {
            val actual = runCatching { computeFileSha256(candidate) }.getOrNull() ?: return null
            if (!AppUpdatePolicy.isChecksumValid(actual, release.sha256)) {
                runCatching { candidate.delete() }
                return null
            }
        }
        return candidate
    }

    /**
     * Runs outside the state machine. A partial file is kept while a transfer is active; that
     * condition is read once at the start. Files with other extensions are never touched.
     */
    private fun cleanupObsoleteApksInternal() {
        val dir = File(appContext.cacheDir, UPDATES_SUBDIR)
        if (!dir.exists()) return

        val now = System.currentTimeMillis()
        val isActive = _state.value is UpdateState.Downloading || _state.value is UpdateState.Verifying

        dir.listFiles()?.forEach { file ->
            if (!file.isFile) return@forEach
            val name = file.name
            when {
                name.endsWith(".part") -> {
                    // PART_MAX_AGE_MS is 24 h, so a partial untouched for a day is discarded even
                    // though it could resume.
                    if (!isActive && (now - file.lastModified()) > PART_MAX_AGE_MS) {
                        runCatching { file.delete() }
                    }
                }
                name.endsWith(".apk") -> {
                    val archive = getArchivePackageInfo(file.absolutePath)
                    val fileVersionCode = archive?.let { PackageInfoCompat.getLongVersionCode(it) } ?: -1L
                    // An APK is removed when it cannot be parsed, belongs to another package, or
                    // is not newer than the running build, since it could never be installed as an
                    // upgrade.
                    val invalid = archive == null ||
                        archive.packageName != appContext.packageName ||
                        fileVersionCode <= BuildConfig.VERSION_CODE.toLong()
                    if (invalid) runCatching { file.delete() }
                }
            }
        }
    }

    /**
     * Returns null when the APK may be installed, otherwise a user-facing message. The checks run
     * in order: parse, package name, version, signatures. An equal version passes, because only a
     * lower one is refused.
     */
    private fun validateApkForInstall(apkFile: File): String? {
        val apkPath = apkFile.absolutePath
        val archiveInfo = getArchivePackageInfo(apkPath)
            ?: return "下载的安装包解析失败，文件可能不完整，请重新下载"

        if (archiveInfo.packageName != appContext.packageName) {
            runCatching { apkFile.delete() }
            return "安装包包名不匹配（${archiveInfo.packageName}），已拒绝安装"
        }

        val apkVersion = PackageInfoCompat.getLongVersionCode(archiveInfo)
        if (apkVersion < BuildConfig.VERSION_CODE.toLong()) {
            runCatching { apkFile.delete() }
            return "安装包版本号（$apkVersion）低于当前版本（${BuildConfig.VERSION_CODE}），无法降级安装"
        }

        val currentDigests = getInstalledSigningDigests()
        val apkDigests = extractSigningDigests(archiveInfo, apkPath)

        // 任一方签名无法读取也视为不一致
        if (currentDigests.isNotEmpty() && apkDigests.isNotEmpty()) {
            // Sharing any one certificate digest is enough. With a single signer, the history list
            // also holds rotated past certificates, so a match on any of them passes.
            val hasIntersection = currentDigests.intersect(apkDigests).isNotEmpty()
            if (hasIntersection) {
                return null
            }
        }
        return "安装包签名与当前版本不一致（例如 Debug 与 Release 签名冲突），" +
                "请先卸载当前 App 后再从网页重新下载安装"
    }

    /**
     * Chooses the signing flag for the API level: typed flags from API 33, the int
     * GET_SIGNING_CERTIFICATES from 28, and GET_SIGNATURES before that. Any exception gives null,
     * which validation reports as a parse failure.
     */
    private fun getArchivePackageInfo(apkPath: String): PackageInfo? {
        val pm = appContext.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageArchiveInfo(apkPath, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNING_CERTIFICATES)
                }
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES)
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Any failure gives an empty set, and validateApkForInstall then rejects the APK.
     */
    private fun getInstalledSigningDigests(): Set<String> {
        val pm = appContext.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(appContext.packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                }
                extractApi28Digests(info!!)
            } else {
                @Suppress("DEPRECATION")
                val info = pm.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNATURES)
                hashSignatures(info.signatures)
            }
        } catch (_: Throwable) {
            emptySet()
        }
    }

    /**
     * Tries three sources in order: the signing info already parsed, the legacy signatures on the
     * same PackageInfo, and a second parse of the archive with GET_SIGNATURES. It returns the
     * first non-empty set.
     */
    private fun extractSigningDigests(archiveInfo: PackageInfo, apkPath: String): Set<String> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val api28 = extractApi28Digests(archiveInfo)
            if (api28.isNotEmpty()) return api28
        }

        @Suppress("DEPRECATION")
        val legacy = hashSignatures(archiveInfo.signatures)
        if (legacy.isNotEmpty()) return legacy

        return try {
            @Suppress("DEPRECATION")
            val fallback = appContext.packageManager.getPackageArchiveInfo(
                apkPath,
                PackageManager.GET_SIGNATURES,
            )
            hashSignatures(fallback?.signatures)
        } catch (_: Throwable) {
            emptySet()
        }
    }

    private fun extractApi28Digests(pkgInfo: PackageInfo): Set<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return emptySet()
        val signingInfo = pkgInfo.signingInfo ?: return emptySet()
        // With several signers there is no rotation history, so the current content signers are
        // used. A single signer exposes its full certificate history.
        val signatures = if (signingInfo.hasMultipleSigners()) {
            signingInfo.apkContentsSigners
        } else {
            signingInfo.signingCertificateHistory
        }
        return hashSignatures(signatures)
    }

    @Suppress("DEPRECATION")
    private fun hashSignatures(signatures: Array<android.content.pm.Signature>?): Set<String> {
        if (signatures.isNullOrEmpty()) return emptySet()
        val digest = MessageDigest.getInstance("SHA-256")
        return signatures.map { sig ->
            digest.reset()
            digest.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * The file is streamed in 64 KiB blocks, so large APKs are never held in memory. The result is
     * lowercase hex, the form compared against the release hash.
     */
    private fun computeFileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        java.io.FileInputStream(file).use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun parseLatestRelease(rawJson: String): AppReleaseInfo? {
        // Null means no update. That covers an empty body, available false or missing, and a
        // response with neither a name nor a positive code.
        if (rawJson.isBlank()) return null
        val root = JSONObject(rawJson)
        if (!root.optBoolean("available", false)) return null

        val versionName = root.optString("versionName", "").trim()
        val versionCode = root.optInt("versionCode", 0)
        if (versionName.isBlank() && versionCode <= 0) return null

        // A missing name falls back to the code, so {"available":true,"versionCode":57} yields
        // versionName "57". A name with code 0 parses, but checkForUpdates then treats it as no
        // update.
        return AppReleaseInfo(
            versionName = versionName.ifBlank { versionCode.toString() },
            versionCode = versionCode,
            minVersionCode = root.optInt("minVersionCode", 0),
            fileName = root.optString("fileName", "miritix-latest.apk"),
            abi = root.optString("abi", ""),
            size = root.optLong("size", 0L),
            sha256 = root.optString("sha256", "").trim(),
            releaseNotes = root.optString("releaseNotes", "").trim(),
            updatedAt = root.optString("updatedAt", "").trim(),
            downloadUrl = root.optString("downloadUrl", "/download/miritix-latest.apk"),
            versionedDownloadUrl = root.optString("versionedDownloadUrl", ""),
        )
    }

    /**
     * Falls back to the exception's simple class name when the message is blank, so the UI never
     * shows an empty reason.
     */
    private fun readableError(t: Throwable): String {
        val msg = t.message?.trim().orEmpty()
        return msg.ifBlank { t.javaClass.simpleName }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions need no grant.
     */
    private fun canPostNotifications(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            true
        } else {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Low importance keeps frequent progress updates silent. Creating a channel whose id already
     * exists does not replace the user's settings for it, and any failure is swallowed.
     */
    private fun ensureNotificationChannel() {
        runCatching {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "应用更新",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "下载与安装 miritix 新版本进度提示"
            }
            appContext.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        }
    }

    private fun createOpenAppPendingIntent(): PendingIntent {
        val intent = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // notifications. CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead
        // of stacking a new one.
        return PendingIntent.getActivity(
            appContext,
            NOTIF_ID,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun postDownloadNotification(release: AppReleaseInfo, downloadedBytes: Long, totalBytes: Long) {
        if (!canPostNotifications()) return
        runCatching {
            val fraction = AppUpdatePolicy.computeProgressFraction(downloadedBytes, totalBytes)
            // The fraction becomes a truncated percent, for example 0.305 becoming 30. A null
            // fraction switches to the byte-count text and an indeterminate bar.
            val percent = fraction?.let { (it * 100).toInt() }
            val text = if (totalBytes > 0 && percent != null) {
                "${AppUpdatePolicy.formatBytes(downloadedBytes)} / ${AppUpdatePolicy.formatBytes(totalBytes)} (${percent}%)"
            } else {
                "已下载 ${AppUpdatePolicy.formatBytes(downloadedBytes)}"
            }
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在下载 miritix v${release.versionName}")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(createOpenAppPendingIntent())
                .apply {
                    if (percent != null) {
                        setProgress(100, percent, false)
                    } else {
                        setProgress(0, 0, true)
                    }
                }
                .build()
            appContext.getSystemService(NotificationManager::class.java)
                ?.notify(NOTIF_ID, notification)
        }
    }

    private fun postVerifyingNotification(release: AppReleaseInfo) {
        if (!canPostNotifications()) return
        runCatching {
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("正在校验 miritix v${release.versionName}")
                .setContentText("正在核验安装包 SHA-256 与签名…")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, true)
                .setContentIntent(createOpenAppPendingIntent())
                .build()
            appContext.getSystemService(NotificationManager::class.java)
                ?.notify(NOTIF_ID, notification)
        }
    }

    /**
     * Posted under the same id, it replaces the ongoing progress notification and, unlike it,
     * disappears when tapped.
     */
    private fun postReadyNotification(release: AppReleaseInfo) {
        if (!canPostNotifications()) return
        runCatching {
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("miritix v${release.versionName} 已下载完成")
                .setContentText("点击返回应用安装新版本")
                .setAutoCancel(true)
                .setContentIntent(createOpenAppPendingIntent())
                .build()
            appContext.getSystemService(NotificationManager::class.java)
                ?.notify(NOTIF_ID, notification)
        }
    }

    /**
     * All update notifications share NOTIF_ID, so this removes whichever one is showing.
     */
    private fun cancelNotification() {
        runCatching {
            appContext.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_ID)
        }
    }

    companion object {
        private const val TAG = "AppUpdateMgr"
        private const val PREFS_NAME = "miritix_updater"
        private const val KEY_AUTO_CHECK = "auto_check_enabled"
        private const val KEY_LAST_CHECK_MS = "last_check_ms"
        private const val KEY_SKIPPED_VERSION_CODE = "skipped_version_code"
        private const val UPDATES_SUBDIR = "updates"
        private const val NOTIF_ID = 301
        private const val CHANNEL_ID = "miritix_app_update"
        /**
         * Progress emits and notification posts are throttled separately: 180 ms for state and 600
         * ms for notifications.
         */
        private const val PROGRESS_EMIT_INTERVAL_MS = 180L
        private const val NOTIFICATION_THROTTLE_MS = 600L
        private const val PART_MAX_AGE_MS = 24L * 60L * 60L * 1000L
        private const val DEFAULT_UPDATE_BASE_URL = "https://update-server.example"

        @Volatile
        private var instance: AppUpdateManager? = null

        /**
         * Double-checked locking on the volatile field creates exactly one instance. Only the
         * application context is passed on, so any Context may be given.
         */
        fun getInstance(context: Context): AppUpdateManager {
            return instance ?: synchronized(this) {
                instance ?: AppUpdateManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
