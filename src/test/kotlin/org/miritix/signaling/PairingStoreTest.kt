package org.miritix.signaling

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
        store.savePairing(" room-1 ", 3, "b1", " Car ", "http://127.0.0.1:8080/", "pw")
        val loaded = store.loadPairing()!!
        assertEquals("room-1", loaded.roomId)
        assertEquals("http://127.0.0.1:8080", loaded.serverUrl)
        assertEquals(3, loaded.pairEpoch)
        store.clearPairing()
        assertNull(store.loadPairing())
        assertEquals("http://127.0.0.1:8080", store.getServerUrl("x"))
    }
}
