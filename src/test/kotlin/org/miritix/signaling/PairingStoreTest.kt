/*
 * Exercises PairingStore over Robolectric's SharedPreferences. It covers trimming and URL
 * normalising on save, which updates are ignored, one-time migration from the legacy cast_prefs
 * file, and persistence of the phone id and background timeout across new store instances.
 */
package org.miritix.signaling

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savePairingTrimsAndLoadsBack() {
        val store = PairingStore(context)
        assertNull(store.loadPairing())
        // Padding on the room and label is trimmed, and the trailing slash is dropped from the
        // URL.
        store.savePairing(" room-1 ", 3, "b1", " Car ", "http://127.0.0.1:8080/", "pw")
        val loaded = store.loadPairing()!!
        assertEquals("room-1", loaded.roomId)
        assertEquals("http://127.0.0.1:8080", loaded.serverUrl)
        assertEquals(3, loaded.pairEpoch)
        store.clearPairing()
        assertNull(store.loadPairing())
        // clearPairing forgets only the car. The server URL stays, so the default "x" is not
        // returned.
        assertEquals("http://127.0.0.1:8080", store.getServerUrl("x"))
    }

    @Test
    fun pairingUpdatesIgnoreBlankLabelsAndStaleEpochs() {
        val store = PairingStore(context)
        // A negative epoch is saved as 0, the browser id and passcode are trimmed, and a blank
        // label falls back to the default label.
        assertEquals(0, store.savePairing("r", -2, " b ", " ", "http://127.0.0.1:8080", " pw ").pairEpoch)
        // Neither a non-increasing epoch (0 over a stored 0) nor a blank label changes the stored
        // pairing.
        store.updatePairEpoch(0)
        store.updateBrowserLabel("  ")
        assertEquals(PairedCarInfo("r", 0, "b", "车机浏览器", "http://127.0.0.1:8080", "pw"), store.loadPairing())
        store.updatePairEpoch(5)
        store.updateBrowserLabel(" Car ")
        assertEquals(5 to "Car", store.loadPairing()!!.let { it.pairEpoch to it.browserLabel })
        // A new server config keeps the pairing.
        store.saveServerConfig(" http://127.0.0.1:9090// ", " p2 ")
        assertEquals("http://127.0.0.1:9090" to "p2", store.getServerUrl("x") to store.getPasscode())
        assertEquals("r", store.loadPairing()!!.roomId)
    }

    @Test
    fun legacyPrefsAreMigratedOnce() {
        // The legacy URL is copied over, but the passcode already in miritix_prefs wins over the
        // blank legacy value.
        context.getSharedPreferences("cast_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://127.0.0.1:7070").putString("passcode", " ").commit()
        context.getSharedPreferences("miritix_prefs", Context.MODE_PRIVATE).edit()
            .putString("passcode", "kept").commit()
        val store = PairingStore(context)
        assertEquals("http://127.0.0.1:7070", store.getServerUrl("x"))
        assertEquals("kept", store.getPasscode())
        context.getSharedPreferences("cast_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://127.0.0.1:6060").commit()
        // After the first store has migrated, a changed legacy URL and a removed new one give the
        // default. The legacy values are not copied again.
        PairingStore.openPrefs(context).edit().remove("server_url").commit()
        assertEquals("x", PairingStore(context).getServerUrl("x"))
    }

    @Test
    fun phoneIdAndBackgroundTimeoutPersist() {
        val store = PairingStore(context)
        val id = store.getOrCreatePhoneId()
        assertTrue(id.matches(Regex("phone_[0-9a-f]{16}")))
        assertEquals(id, PairingStore(context).getOrCreatePhoneId())

        assertEquals(5, store.getBackgroundMinutes())
        store.setBackgroundMinutes(30)
        assertEquals(30, PairingStore(context).getBackgroundMinutes())
        // Only certain minute values are accepted, and 7 is not one of them. A 7 written straight
        // into the prefs reads back as the default 5.
        assertThrows(IllegalArgumentException::class.java) { store.setBackgroundMinutes(7) }
        PairingStore.openPrefs(context).edit().putInt("background_minutes", 7).commit()
        assertEquals(5, store.getBackgroundMinutes())
    }
}
