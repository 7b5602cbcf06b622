/*
 * Checks that MainActivity lists clips by modification time, newest first, and asks for the camera
 * permission that the test never granted.
 */
package com.torveren.fluctlight

import android.Manifest
import android.view.ViewGroup
import android.widget.ListView
import com.torveren.fluctlight.recording.RecordingService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun asksForPermissionsAndListsClipsNewestFirst() {
        val folder = RecordingService.folder(app).apply { mkdirs() }
        // Times of 1,000,000 and 2,000,000 ms set the expected order, whatever the order in which
        // the files were written.
        File(folder, "older.mp4").apply { writeText("a") }.setLastModified(1_000_000L)
        File(folder, "newer.mp4").apply { writeText("b") }.setLastModified(2_000_000L)

        // setup() runs through onResume, where the list is filled; the ListView is the only child
        // of the content view.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertEquals(listOf("newer.mp4", "older.mp4"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
