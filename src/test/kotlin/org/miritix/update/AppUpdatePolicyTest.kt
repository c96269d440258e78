/*
 * Pins the pure helpers of AppUpdatePolicy with literal inputs: version ordering, APK file-name
 * cleanup, checksum matching, Content-Range parsing, progress and size text, the auto-check gate,
 * the update-dialog decision, and server and download URL resolution. Each test calls the policy
 * directly and shares only the release fixture.
 */
package org.miritix.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.miritix.update.AppUpdatePolicy as P

class AppUpdatePolicyTest {
    /**
     * Only name, code and file name are set; the URL test derives variants with copy, and
     * versionCode 12 is the number the dialog test compares against.
     */
    private val release = AppReleaseInfo(versionName = "1.2.0", versionCode = 12, fileName = "miritix-1.2.0.apk")

    @Test
    fun semverComparesNumericallyAndStableBeatsPreRelease() {
        assertTrue(P.compareSemver("v1.2.0", "1.1.9") > 0)
        // A leading V in either case and surrounding spaces are ignored, and parts compare as
        // numbers, so 10 beats 9 where text order would not.
        assertTrue(P.compareSemver("V1.10", " 1.9 ") > 0)
        // A missing trailing part counts the same as 0.
        assertEquals(0, P.compareSemver("1.0", "1.0.0"))
        // With equal numbers, a version without a suffix ranks above one with a suffix, and
        // suffixes order among themselves (beta before rc).
        assertTrue(P.compareSemver("1.0.0", "1.0.0-beta") > 0)
        assertTrue(P.compareSemver("1.0.0-beta", "1.0.0-rc") < 0)
        assertTrue(P.compareSemver("1.x.1", "1.0.0") > 0)
    }

    @Test
    fun apkFileNamesAreSanitized() {
        // Directory parts are dropped and the space becomes an underscore.
        assertEquals("evil_name.apk", P.sanitizeApkFileName("../../evil name.apk", 3))
        // Backslashes also split path parts, the colon becomes an underscore, and the extension
        // keeps its case.
        assertEquals("x_y.APK", P.sanitizeApkFileName("C:\\tmp\\x:y.APK", 3))
        // Leading dots are stripped and .apk is added when the name lacks it.
        assertEquals("hidden.apk", P.sanitizeApkFileName("..hidden", 3))
        // A name with nothing usable left falls back to miritix-build-N.apk with the given number;
        // a number of 0 gives 1.
        assertEquals("miritix-build-3.apk", P.sanitizeApkFileName(" ... ", 3))
        assertEquals("miritix-build-1.apk", P.sanitizeApkFileName("dir/", 0))
    }

    @Test
    fun checksumsCompareHexIgnoringCase() {
        val sha = "ab".repeat(32)
        // Surrounding spaces and letter case don't matter.
        assertTrue(P.isChecksumValid(sha, " ${sha.uppercase()} "))
        assertTrue(P.isChecksumValid("", " "))
        assertFalse(P.isChecksumValid("cd".repeat(32), sha))
        // A digest of 63 characters fails even against itself, and so does one with non-hex
        // characters.
        assertFalse(P.isChecksumValid(sha.dropLast(1), sha.dropLast(1)))
        assertFalse(P.isChecksumValid("zz" + sha.drop(2), "zz" + sha.drop(2)))
        assertFalse(P.isChecksumValid("", sha))
    }

    @Test
    fun contentRangeGivesTheResumeOffset() {
        assertEquals(4194304L, P.parseContentRangeStart("bytes 4194304-9999999/10000000"))
        // The unit is matched without regard to case, spaces are trimmed, and an unknown total (*)
        // is accepted.
        assertEquals(0L, P.parseContentRangeStart(" Bytes 0-9/* "))
        // An unsatisfied range, another unit, an open end or trailing text all give null, never an
        // offset.
        for (bad in listOf(null, "", "bytes */10000000", "items 0-9/10", "bytes 5-/10", "bytes 5-9/10 extra"))
            assertNull(bad, P.parseContentRangeStart(bad))
    }

    @Test
    fun progressAndSizesAreFormattedWithUnits() {
        // A total of 0 gives no fraction, and a count past the total is held at 1.
        assertNull(P.computeProgressFraction(5, 0))
        assertEquals(0.25f, P.computeProgressFraction(25, 100))
        assertEquals(1f, P.computeProgressFraction(150, 100))
        // Units step by 1024: 1536 bytes is 1.5 KB, and plain bytes have no decimal.
        assertEquals(listOf("0 B", "512 B", "1.5 KB", "5.0 MB"),
            listOf(0L, 512L, 1536L, 5L * 1024 * 1024).map(P::formatBytes))
        // A negative speed shows as 0 B/s; 1,047,552 B/s stays 1023.0 KB/s, and only 1,048,576
        // reaches MB/s.
        assertEquals(listOf("0 B/s", "1 B/s", "1023.0 KB/s", "1.0 MB/s"),
            listOf(-1L, 1L, 1024L * 1023, 1024L * 1024).map(P::formatSpeed))
    }

    @Test
    fun autoCheckHonoursSwitchUrlAndCooldown() {
        val url = "http://127.0.0.1:8787"
        val cd = P.AUTO_CHECK_COOLDOWN_MS
        // The switch wins even over bypassCooldown, and a non-HTTP URL is refused.
        assertFalse(P.shouldAutoCheck(false, url, 0, 1_000_000, bypassCooldown = true))
        assertFalse(P.shouldAutoCheck(true, "ftp://host", 0, 1_000_000, bypassCooldown = true))
        assertTrue(P.shouldAutoCheck(true, url, 999_999, 1_000_000, bypassCooldown = true))
        assertTrue(P.shouldAutoCheck(true, url, 0, 1_000_000))
        // A last check later than now does not block a check.
        assertTrue(P.shouldAutoCheck(true, url, 2_000_000, 1_000_000))
        // The cooldown ends inclusively: one millisecond short blocks, exactly cd passes.
        assertFalse(P.shouldAutoCheck(true, url, 1_000_000, 1_000_000 + cd - 1))
        assertTrue(P.shouldAutoCheck(true, url, 1_000_000, 1_000_000 + cd))
    }

    @Test
    fun updateDialogShowsForANewReleaseUnlessSkippedOrCastingAndKeepsADismissal() {
        val idle = UpdateState.Idle
        // The first flag shows the dialog even when the second and third are set; alone, either of
        // those two hides it.
        assertTrue(P.resolveShowUpdateDialog(true, true, true, 12, idle, idle))
        assertTrue(P.resolveShowUpdateDialog(false, false, false, 12, idle, idle))
        assertFalse(P.resolveShowUpdateDialog(false, true, false, 12, idle, idle))
        assertFalse(P.resolveShowUpdateDialog(false, false, true, 12, idle, idle))
        val dismissed = UpdateState.UpdateAvailable(release, mandatory = false, showDialog = false, cachedApkReady = false)
        // A dismissed offer of version 12 as the last argument keeps the dialog hidden for 12,
        // while as the fifth argument with version 13 it does not.
        assertFalse(P.resolveShowUpdateDialog(false, false, false, 12, idle, dismissed))
        assertTrue(P.resolveShowUpdateDialog(false, false, false, 13, dismissed, idle))
    }

    @Test
    fun serverAndDownloadUrlsAreResolved() {
        // Spaces are trimmed, trailing slashes removed and the scheme lowered; the host keeps its
        // case.
        assertEquals("https://Host:8443/x", P.normalizeBaseUrl("  HTTPS://Host:8443/x// "))
        for (bad in listOf("", " / ", "ftp://host", "127.0.0.1", "http://", "http:///path", "http://a b"))
            assertNull(bad, P.normalizeBaseUrl(bad))
        // A trailing slash on the base doesn't double, and forceFresh appends ?fresh=1.
        assertEquals("http://127.0.0.1:8787/api/app/latest", P.resolveApiLatestUrl("http://127.0.0.1:8787/"))
        assertEquals("http://127.0.0.1:8787/api/app/latest?fresh=1", P.resolveApiLatestUrl("http://127.0.0.1:8787", forceFresh = true))

        val base = "http://127.0.0.1:8787/"
        // With no download URLs set, the fixed latest path is used.
        assertEquals("http://127.0.0.1:8787/download/miritix-latest.apk", P.resolveApkDownloadUrl(base, release))
        // A relative versioned path is trimmed and resolved against the base.
        assertEquals("http://127.0.0.1:8787/d/12.apk", P.resolveApkDownloadUrl(base, release.copy(versionedDownloadUrl = " d/12.apk ")))
        // An absolute downloadUrl is used as given even when the base is unusable.
        assertEquals("HTTP://127.0.0.2/a.apk", P.resolveApkDownloadUrl("bad", release.copy(downloadUrl = "HTTP://127.0.0.2/a.apk")))
        assertNull(P.resolveApkDownloadUrl("bad", release))
        // A blank downloadUrl gives null rather than the fixed path.
        assertNull(P.resolveApkDownloadUrl(base, release.copy(downloadUrl = " ")))
    }
}
