package org.miritix.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.miritix.BuildConfig
import org.miritix.signaling.PairingStore
import org.miritix.stubs.edge.EdgeRelease
import org.miritix.stubs.edge.EdgeServer
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stands in for the device's package parser where Robolectric can't read an APK's signing
 * certificates: the archive is parsed for real (package, versionCode) and given [archiveSigner]
 * as the certificate a device would read from it.
 */
@Implements(PackageManager::class)
class DeviceArchiveParser : ShadowPackageManager() {
    @ForType(PackageManager::class)
    interface Real {
        @Direct
        fun getPackageArchiveInfo(path: String, flags: PackageManager.PackageInfoFlags): PackageInfo?
    }

    companion object {
        @Volatile
        var archiveSigner: Signature? = null

        @JvmStatic
        @Implementation
        fun getPackageArchiveInfo(path: String, flags: PackageManager.PackageInfoFlags): PackageInfo? {
            val signing = PackageManager.GET_SIGNING_CERTIFICATES.toLong()
            val pm = RuntimeEnvironment.getApplication().packageManager
            val info = reflector(Real::class.java, pm)
                .getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(flags.value and signing.inv()))
            if (info != null && flags.value and signing != 0L) info.signingInfo = signingInfo(archiveSigner!!)
            return info
        }

        fun signingInfo(signer: Signature): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java)
            .also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer)) }
    }
}

/** The in-app update job against the edge server stand-in, with an APK that aapt builds here. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceArchiveParser::class])
class AppUpdateManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val apk = buildApk()
    private val edge = EdgeServer().start()
    private lateinit var serverUrl: String
    private lateinit var manager: AppUpdateManager

    @Before
    fun setUp() {
        // The device: the installed app and the downloaded archive share one signing certificate,
        // and the user allows installs from this app.
        val signer = Signature("3082010a0282010100c0ffee")
        DeviceArchiveParser.archiveSigner = signer
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = DeviceArchiveParser.signingInfo(signer)
        pm.setCanRequestPackageInstalls(true)
        // The update server is the one the user set.
        PairingStore(app).saveServerConfig(edge.url, "")
        serverUrl = PairingStore(app).getServerUrl(BuildConfig.DEFAULT_SERVER_URL)
        // One process, one instance: drop one that an earlier test's application left behind.
        resetInstance()
        manager = AppUpdateManager.getInstance(app)
    }

    @After
    fun tearDown() {
        edge.shutdown()
        resetInstance()
    }

    private fun resetInstance() =
        AppUpdateManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Test
    fun manualCheckThenResumedDownloadVerifiesAndLaunchesInstaller() {
        // A release that is not newer than this build (1) is answered as up to date.
        edge.release = EdgeRelease(apk, versionCode = BuildConfig.VERSION_CODE, versionName = "1.0.0")
        manager.checkForUpdates(serverUrl, manual = true, isCasting = false)
        assertTrue(await<UpdateState.UpToDate>().serverHasRelease)

        val release = EdgeRelease(apk, versionCode = 2, versionName = "1.0.1")
        edge.release = release
        manager.checkForUpdates(serverUrl, manual = true, isCasting = false)
        val available = await<UpdateState.UpdateAvailable>()
        assertEquals(2, available.release.versionCode)
        assertEquals(release.sha256, available.release.sha256)
        assertTrue(available.showDialog && !available.mandatory && !available.cachedApkReady)
        manager.dismissDialog()
        assertFalse((manager.state.value as UpdateState.UpdateAvailable).showDialog)
        manager.reopenDialog()
        assertTrue((manager.state.value as UpdateState.UpdateAvailable).showDialog)

        // Cancelled while a read waits on the socket (a server that holds the body back), the
        // download goes back to UpdateAvailable without passing through a failure.
        val stalled = MockWebServer().apply { enqueue(release.serve(null, null).setBodyDelay(3, TimeUnit.SECONDS)) }
        val cancelSeen = Collections.synchronizedList(mutableListOf<UpdateState>())
        val cancelWatch = CoroutineScope(Dispatchers.Unconfined)
        manager.state.onEach { cancelSeen += it }.launchIn(cancelWatch)
        manager.startDownload(stalled.url("/").toString(), available.release)
        stalled.takeRequest()
        Thread.sleep(200)
        manager.cancelDownload()
        Thread.sleep(500)
        cancelWatch.cancel()
        stalled.shutdown()
        assertEquals(available.copy(showDialog = false), manager.state.value)
        assertTrue(cancelSeen.toString(), cancelSeen.none { it is UpdateState.Error })

        val bytes = apk.readBytes()
        val half = bytes.size / 2
        val updates = File(app.cacheDir, "updates")
        val target = File(updates, release.fileName)
        val part = File(updates, release.fileName + ".part")
        updates.mkdirs()

        // A corrupt partial resumes with Range/If-Range (the stand-in answers 206 from its end, so
        // the stale head stays) and then fails SHA-256; the partial is dropped for a clean retry.
        part.writeBytes(ByteArray(half))
        manager.startDownload(serverUrl, available.release)
        val error = await<UpdateState.Error>()
        assertTrue(error.message, error.message.contains("SHA-256") && error.canRetryDownload)
        assertFalse(part.exists())

        // An interrupted download resumes from its partial: progress starts at the partial's
        // length and runs to the whole size, then Verifying, then ReadyToInstall.
        part.writeBytes(bytes.copyOf(half))
        val seen = mutableListOf<UpdateState>()
        val watch = CoroutineScope(Dispatchers.Unconfined)
        manager.state.onEach { seen += it }.launchIn(watch)
        manager.startDownload(serverUrl, available.release)
        val ready = await<UpdateState.ReadyToInstall>()
        watch.cancel()
        val downloading = seen.filterIsInstance<UpdateState.Downloading>()
        assertEquals(half.toLong(), downloading.first().downloadedBytes)
        assertEquals(bytes.size.toLong(), downloading.last().downloadedBytes)
        assertEquals(bytes.size.toLong(), downloading.last().totalBytes)
        assertTrue(seen.indexOfFirst { it is UpdateState.Verifying } > seen.indexOf(downloading.last()))
        assertEquals(target.absolutePath, ready.apkFilePath)
        assertTrue(ready.autoTriggerInstall && !ready.needsPermission)
        assertArrayEquals(bytes, target.readBytes())
        assertFalse(part.exists())

        // The installer gets a content URI from the manifest's FileProvider, with read access.
        assertEquals(InstallLaunchResult.Launched, manager.launchInstaller())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://org.miritix.fileprovider/updates/${release.fileName}", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertFalse((manager.state.value as UpdateState.ReadyToInstall).autoTriggerInstall)
    }

    @Test
    fun autoCheckFollowsSwitchCooldownAndSkip() {
        manager.skipVersion(2)
        // Switched off: not even a cold launch checks (a check would show Checking at once, and
        // its request is counted below).
        manager.setAutoCheckEnabled(false)
        manager.autoCheckIfNeeded(serverUrl, isCasting = false, isColdLaunch = true)
        assertEquals(UpdateState.Idle, manager.state.value)

        // Switched on, a cold launch checks; the server has no release yet.
        manager.setAutoCheckEnabled(true)
        manager.autoCheckIfNeeded(serverUrl, isCasting = false, isColdLaunch = true)
        val upToDate = await<UpdateState.UpToDate>()
        assertEquals(UpdateState.UpToDate("1.0.0", 1, upToDate.checkedAtMs, serverHasRelease = false), upToDate)
        assertEquals(1, edge.requestCount)

        // Within the cooldown a later call does not check, though a release is now out.
        edge.release = EdgeRelease(apk, versionCode = 2, versionName = "1.0.1")
        manager.autoCheckIfNeeded(serverUrl, isCasting = false)
        assertEquals(upToDate, manager.state.value)

        // Once the cooldown has passed it checks; the skipped version comes without its dialog.
        app.getSharedPreferences("miritix_updater", 0).edit()
            .putLong("last_check_ms", System.currentTimeMillis() - AppUpdatePolicy.AUTO_CHECK_COOLDOWN_MS - 1)
            .commit()
        manager.autoCheckIfNeeded(serverUrl, isCasting = false)
        val available = await<UpdateState.UpdateAvailable>()
        assertEquals(2, available.release.versionCode)
        assertFalse(available.showDialog)
        assertEquals(2, edge.requestCount)
    }

    private inline fun <reified T : UpdateState> await(): T {
        val end = System.currentTimeMillis() + 10_000
        while (manager.state.value !is T) {
            if (System.currentTimeMillis() > end) fail("waited for ${T::class.simpleName}, state ${manager.state.value}")
            Thread.sleep(10)
        }
        return manager.state.value as T
    }

    /** A minimal org.miritix APK (versionCode 2) packaged by Debian's aapt, as .ci/run installs it. */
    private fun buildApk(): File {
        val dir = File("target/update-apk").apply { mkdirs() }
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" """ +
                """package="org.miritix" android:versionCode="2" android:versionName="1.0.1" />"""
        )
        val out = File(dir, "miritix-2.apk")
        val cmd = listOf("aapt", "package", "-f", "-M", manifest.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path)
        val proc = try {
            ProcessBuilder(cmd).redirectErrorStream(true).start()
        } catch (e: IOException) {
            throw AssertionError("aapt is missing (.ci/run installs aapt and android-framework-res)", e)
        }
        val log = proc.inputStream.bufferedReader().readText()
        assertEquals("aapt: $log", 0, proc.waitFor())
        return out
    }
}
