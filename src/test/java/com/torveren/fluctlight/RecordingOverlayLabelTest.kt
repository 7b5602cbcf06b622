/*
 * Checks RecordingOverlayLabel's default, built from the Build fields, and how a label stored in
 * recorder_settings is read back.
 */
package com.torveren.fluctlight

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RecordingOverlayLabelTest {
    private fun store(label: String) = app.getSharedPreferences("recorder_settings", 0).edit()
        .putString(RecordingOverlayLabel.PREFERENCE_KEY, label).commit()

    @Test
    fun labelDefaultsToTheDeviceAndKeepsAStoredOne() {
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Acme")
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "Phone 9")
        // Manufacturer and model are joined with a space; when the model already begins with the
        // manufacturer in any letter case, it is not repeated.
        assertEquals("Acme Phone 9", RecordingOverlayLabel.get(app))
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "ACME Phone 9")
        assertEquals("ACME Phone 9", RecordingOverlayLabel.default())

        store("  Front door  ")
        assertEquals("Front door", RecordingOverlayLabel.get(app))
        // A stored "ACME Phone 9 #1" reads back without its " #1" ending.
        store("ACME Phone 9 #1")
        assertEquals("ACME Phone 9", RecordingOverlayLabel.get(app))
    }
}
