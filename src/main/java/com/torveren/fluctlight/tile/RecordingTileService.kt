/*
 * Keeps a Quick Settings tile in step with the "recording" and "starting" flags in the
 * "recorder_state" preferences, and lets a tap toggle recording. Each time the tile is shown,
 * those flags set its label and state. A tap sends a START or STOP action to RecordingService and
 * shows a temporary label. Every tile change goes through showTileState.
 */
package com.torveren.fluctlight.tile

import android.content.Intent
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.core.content.ContextCompat
import com.torveren.fluctlight.R
import com.torveren.fluctlight.recording.RecordingService

/**
 * Minimal Quick Settings recording toggle.
 */
class RecordingTileService : TileService() {
    /**
     * Refreshes the tile each time it is shown, because the flags can change while it is hidden.
     */
    override fun onStartListening() {
        super.onStartListening()
        syncTileState()
    }

    override fun onClick() {
        super.onClick()
        val prefs = getSharedPreferences("recorder_state", MODE_PRIVATE)
        val isRecording = prefs.getBoolean("recording", false)
        val isStarting = prefs.getBoolean("starting", false)
        // A recorder that is still starting counts as running, so a tap during startup sends STOP
        // instead of a second START.
        if (isRecording || isStarting) {
            val stopResult = runCatching {
                ContextCompat.startForegroundService(
                    this,
                    Intent(this, RecordingService::class.java).setAction("com.torveren.fluctlight.action.STOP"),
                )
            }
            if (stopResult.isFailure) showTileState("Open Fluctlight", Tile.STATE_INACTIVE) else showTileState("Stopping…", Tile.STATE_ACTIVE)
        } else {
            try {
                ContextCompat.startForegroundService(
                    this,
                    Intent(this, RecordingService::class.java).setAction("com.torveren.fluctlight.action.START"),
                )
                showTileState("Initializing…", Tile.STATE_ACTIVE)
            } catch (_: SecurityException) {
                showTileState("Open Fluctlight", Tile.STATE_INACTIVE)
            } catch (_: IllegalStateException) {
                showTileState("Open Fluctlight", Tile.STATE_INACTIVE)
            }
        }
    }

    private fun syncTileState() {
        val prefs = getSharedPreferences("recorder_state", MODE_PRIVATE)
        val isRecording = prefs.getBoolean("recording", false)
        val isStarting = prefs.getBoolean("starting", false)
        // The starting flag is checked first, so when both flags are true the tile shows
        // "Initializing…" instead of "Link Stop".
        val label = when {
            isStarting -> "Initializing…"
            isRecording -> "Link Stop"
            else -> "Link Start"
        }
        showTileState(label, if (isRecording || isStarting) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE)
    }

    private fun showTileState(label: String, state: Int) {
        // qsTile is null when no tile is bound, and then the update is skipped.
        qsTile?.let { tile ->
            tile.icon = Icon.createWithResource(this, R.drawable.ic_fluctlight)
            tile.label = label
            tile.state = state
            tile.updateTile()
        }
    }
}
