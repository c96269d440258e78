/*
 * Quick Settings tile that shows and toggles where cast audio plays, read from
 * MiritixSessionService.state. Both onStartListening and onClick read the current state snapshot
 * and pass it to updateTileUi, which maps it to one of three tile states. A click acts only while
 * a session is running.
 */
package org.miritix.service

import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * 蓝牙耳机播放开关 Quick Settings Tile。
 * on = 车机/网页播放；off = 手机或蓝牙耳机播放。
 */
class AudioRouteTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        refreshTile()
    }

    override fun onClick() {
        super.onClick()
        // The snapshot is read before the toggle, so it holds the value from before the switch.
        val currentState = MiritixSessionService.state.value
        if (!currentState.running) {
            refreshTile()
            return
        }
        // The toggle goes to the session service as an intent action string, which the service
        // must match exactly.
        startService(Intent(this, MiritixSessionService::class.java).apply {
            action = "org.miritix.ACTION_TOGGLE_AUDIO_ROUTE"
        })
        // The flipped value is shown at once instead of waiting for the state to change. For
        // example, if audioToCar was true, the tile becomes inactive with the phone/Bluetooth
        // subtitle.
        updateTileUi(running = true, audioToCar = !currentState.audioToCar)
    }

    private fun refreshTile() {
        val currentState = MiritixSessionService.state.value
        updateTileUi(running = currentState.running, audioToCar = currentState.audioToCar)
    }

    private fun updateTileUi(running: Boolean, audioToCar: Boolean) {
        // qsTile can be null when the tile is not bound, and then nothing is updated.
        val tile = qsTile ?: return
        tile.label = "miritix 声音"
        when {
            !running -> {
                tile.state = Tile.STATE_UNAVAILABLE
                // Tile.subtitle exists only from API 29, so older devices show only the label and
                // state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.subtitle = "未投屏"
                }
            }
            audioToCar -> {
                tile.state = Tile.STATE_ACTIVE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.subtitle = "车机/网页播放"
                }
            }
            else -> {
                tile.state = Tile.STATE_INACTIVE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.subtitle = "手机/蓝牙播放"
                }
            }
        }
        tile.updateTile()
    }
}
