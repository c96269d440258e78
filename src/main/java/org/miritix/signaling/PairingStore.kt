/*
 * Persists the server URL and passcode, a per-install phone id, the background timeout and the
 * current pairing snapshot in one private SharedPreferences file. Construction opens that file
 * through openPrefs, which once copies the server URL, passcode and last room from a legacy file
 * into any of those keys the main file lacks, skipping blank values. Strings are trimmed on write
 * and on read, and server URLs lose trailing slashes. A pairing counts as present only while the
 * paired room id is non-empty.
 */
package org.miritix.signaling

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class PairingStore(context: Context) {

    companion object {
        private const val PREFS_NAME = "miritix_prefs"
        /** 旧版配置文件；一次性迁入 [PREFS_NAME]。 */
        private const val LEGACY_PREFS_NAME = "cast_prefs"
        /**
         * Marks the one-time legacy copy as done so later opens skip it.
         */
        private const val KEY_MIGRATED_FROM_LEGACY = "migrated_from_legacy_prefs"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_PASSCODE = "passcode"
        private const val KEY_LAST_ROOM = "last_room"
        private const val KEY_PAIRED_ROOM_ID = "paired_room_id"
        private const val KEY_PAIR_EPOCH = "pair_epoch"
        private const val KEY_BROWSER_ID = "browser_id"
        private const val KEY_BROWSER_LABEL = "browser_label"
        private const val KEY_PHONE_ID = "phone_id"

        /** Available options for background timeout in minutes. */
        val timeoutOptions = listOf(0, 1, 5, 10, 30)

        /**
         * 打开主配置文件，并在首次打开时自动把旧版 cast_prefs 合并进来。
         */
        fun openPrefs(context: Context): SharedPreferences {
            val app = context.applicationContext
            val main = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The flag is written even when the legacy file holds nothing, so an empty legacy file
            // still ends the migration for good.
            if (!main.getBoolean(KEY_MIGRATED_FROM_LEGACY, false)) {
                val legacy = app.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
                val mig = main.edit()
                for (k in listOf(KEY_SERVER_URL, KEY_PASSCODE, KEY_LAST_ROOM)) {
                    // Values already in the main file win; a legacy value only fills a missing
                    // key.
                    if (!main.contains(k)) {
                        legacy.getString(k, null)?.takeIf { it.isNotBlank() }?.let { mig.putString(k, it) }
                    }
                }
                // Copied values and the flag go out in one edit, written asynchronously by apply.
                mig.putBoolean(KEY_MIGRATED_FROM_LEGACY, true).apply()
            }
            return main
        }
    }

    private val prefs: SharedPreferences = openPrefs(context)

    // ----- Background timeout -----

    fun getBackgroundMinutes(): Int {
        val v = prefs.getInt("background_minutes", 5)
        // Any stored value outside timeoutOptions, for example 7, falls back to 5, the same as
        // when nothing is stored.
        return if (v in timeoutOptions) v else 5
    }

    fun setBackgroundMinutes(value: Int) {
        // Throws IllegalArgumentException for values not in timeoutOptions, such as 15.
        require(value in timeoutOptions)
        prefs.edit().putInt("background_minutes", value).apply()
    }

    // ----- Phone ID (unique per phone installation) -----

    fun getOrCreatePhoneId(): String {
        // A whitespace-only stored id counts as missing and is replaced.
        val existing = prefs.getString(KEY_PHONE_ID, null)?.trim().orEmpty()
        if (existing.isNotEmpty()) return existing
        // A UUID without hyphens has 32 hex characters; taking the first 16 gives "phone_" plus 16
        // characters, 22 in total.
        val fresh = "phone_${UUID.randomUUID().toString().replace("-", "").take(16)}"
        prefs.edit().putString(KEY_PHONE_ID, fresh).apply()
        return fresh
    }

    // ----- Server config -----

    fun getServerUrl(defaultUrl: String): String {
        val stored = prefs.getString(KEY_SERVER_URL, null)?.trim()
        // A null, empty or whitespace-only stored URL yields defaultUrl.
        return if (stored.isNullOrEmpty()) defaultUrl else stored
    }

    fun getPasscode(): String =
        prefs.getString(KEY_PASSCODE, "")?.trim().orEmpty()

    fun saveServerConfig(serverUrl: String, passcode: String) {
        // trimEnd strips every trailing slash, so a URL ending in "//" loses both.
        prefs.edit()
            .putString(KEY_SERVER_URL, serverUrl.trim().trimEnd('/'))
            .putString(KEY_PASSCODE, passcode.trim())
            .apply()
    }

    // ----- Pairing snapshot -----

    fun savePairing(
        roomId: String,
        pairEpoch: Int,
        browserId: String,
        browserLabel: String,
        serverUrl: String,
        passcode: String,
    ): PairedCarInfo {
        val cleanRoom = roomId.trim()
        val cleanServer = serverUrl.trim().trimEnd('/')
        val cleanPass = passcode.trim()
        val cleanBrowserId = browserId.trim()
        // A blank label is replaced by a fixed default label; loadPairing uses the same fallback.
        val cleanBrowserLabel = browserLabel.trim().ifBlank { "车机浏览器" }
        // Negative epochs are stored as 0, for example -3 becomes 0.
        val cleanEpoch = pairEpoch.coerceAtLeast(0)
        // The room id is written under both the last-room and paired-room keys, and the server
        // config keys are overwritten in the same edit.
        prefs.edit()
            .putString(KEY_SERVER_URL, cleanServer)
            .putString(KEY_PASSCODE, cleanPass)
            .putString(KEY_LAST_ROOM, cleanRoom)
            .putString(KEY_PAIRED_ROOM_ID, cleanRoom)
            .putInt(KEY_PAIR_EPOCH, cleanEpoch)
            .putString(KEY_BROWSER_ID, cleanBrowserId)
            .putString(KEY_BROWSER_LABEL, cleanBrowserLabel)
            .apply()
        // Returns the cleaned values rather than the raw arguments, so callers see exactly what
        // was stored.
        return PairedCarInfo(
            roomId = cleanRoom,
            pairEpoch = cleanEpoch,
            browserId = cleanBrowserId,
            browserLabel = cleanBrowserLabel,
            serverUrl = cleanServer,
            passcode = cleanPass,
        )
    }

    /** 仅更新浏览器主机名，不重写 room/epoch/server */
    fun updateBrowserLabel(label: String) {
        val clean = label.trim()
        // A blank label is ignored and the previous label stays.
        if (clean.isEmpty()) return
        prefs.edit().putString(KEY_BROWSER_LABEL, clean).apply()
    }

    fun updatePairEpoch(epoch: Int) {
        // Epochs of 0 or below are ignored here, unlike savePairing, which stores 0.
        if (epoch <= 0) return
        prefs.edit().putInt(KEY_PAIR_EPOCH, epoch).apply()
    }

    fun loadPairing(): PairedCarInfo? {
        // Only the paired room id decides whether a pairing exists; the other fields fall back to
        // empty, 0 or the default label.
        val roomId = prefs.getString(KEY_PAIRED_ROOM_ID, null)?.trim().orEmpty()
        if (roomId.isEmpty()) return null
        return PairedCarInfo(
            roomId = roomId,
            pairEpoch = prefs.getInt(KEY_PAIR_EPOCH, 0),
            browserId = prefs.getString(KEY_BROWSER_ID, "")?.trim().orEmpty(),
            browserLabel = prefs.getString(KEY_BROWSER_LABEL, null)?.trim().orEmpty().ifBlank { "车机浏览器" },
            serverUrl = prefs.getString(KEY_SERVER_URL, null)?.trim().orEmpty(),
            passcode = prefs.getString(KEY_PASSCODE, "")?.trim().orEmpty(),
        )
    }

    fun clearPairing() {
        // Server URL, passcode, phone id and background timeout survive.
        prefs.edit()
            .remove(KEY_PAIRED_ROOM_ID)
            .remove(KEY_LAST_ROOM)
            .remove(KEY_PAIR_EPOCH)
            .remove(KEY_BROWSER_ID)
            .remove(KEY_BROWSER_LABEL)
            .apply()
    }
}
