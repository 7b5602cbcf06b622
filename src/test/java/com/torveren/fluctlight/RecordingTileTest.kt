/*
 * Drives RecordingTileService and RecordingService together as the system would. Taps start and
 * stop a recording, the tile label follows, the trial counter moves and a saved clip reaches the
 * stub's storage.
 */
package com.torveren.fluctlight

import android.Manifest
import android.app.NotificationManager
import com.torveren.fluctlight.recording.RecordingService
import com.torveren.fluctlight.tile.RecordingTileService
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class RecordingTileTest {
    private val tile = Robolectric.buildService(RecordingTileService::class.java).create().get()
    private val license get() = app.getSharedPreferences("fluctlight_license", 0)

    /**
     * onStartListening refreshes the tile before its label is read.
     */
    private fun label(): CharSequence {
        tile.onStartListening()
        return tile.qsTile.label
    }

    /** Taps the tile and hands the intent that it sends to the recording service, as the system does. */
    private fun tap(service: org.robolectric.android.controller.ServiceController<RecordingService>? = null) =
        (service ?: Robolectric.buildService(RecordingService::class.java).create())
            .also { tile.onClick() }
            .withIntent(shadowOf(app).nextStartedService)
            .startCommand(0, 1)

    @Test
    fun tapRecordsAndSecondTapSavesTheClipAndBacksItUp() {
        StubServer.start()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        assertEquals("Link Start", label())
        val service = tap()
        assertEquals("Link Stop", label())

        val bytes = Random.nextBytes(5000)
        // Gives the clip known content through its private field, so the upload can be matched
        // byte for byte.
        ReflectionHelpers.getField<File>(service.get(), "clip").writeBytes(bytes)
        tap(service)
        assertEquals("Link Start", label())
        // Stopping completed the reservation: one clip is counted and none is held.
        assertEquals(1, license.getInt("local-completed", 0))
        assertNull(license.getString("local-reservation", null))
        waitFor { StubServer.driveFiles.values.any { it.contentEquals(bytes) } }
    }

    @Test
    fun startIsRefusedAfterFiveClipsAndReleasedWithoutPermission() {
        // Without permissions the start fails its check, the reservation is released and the tile
        // stays idle.
        tap()
        assertEquals("Link Start", label())
        assertNull(license.getString("local-reservation", null))

        // With five clips done, reserving fails, so the service stops itself and posts the used-up
        // notice.
        license.edit().putInt("local-completed", 5).commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val service = tap()
        assertEquals("Link Start", label())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notices.any { it.extras.getString("android.text").orEmpty().contains("five free clips") })
    }
}
