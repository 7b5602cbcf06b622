package com.torveren.fluctlight

import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoOverlayProcessorTest {
    /**
     * 4096 bytes of 0..255 repeated, compared byte for byte after export.
     */
    private val source = File(app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }

    private fun process(label: String, size: Long = 4096) = runIdling {
        VideoOverlayProcessor.process(app, Uri.fromFile(source), "r1", size, 0L, label, 1.5, -2.25)
    }

    @Test
    fun exportIsReusedWhileSourceSizeAndTextAreUnchanged() {
        val (file, text) = process("Front door")
        assertArrayEquals(source.readBytes(), file.readBytes())
        assertEquals("  Front door  ", text.lines()[1])
        assertEquals("  Location: 1.500000, -2.250000  ", text.lines()[2])

        // Overwriting the export proves the next call reuses the file instead of exporting again.
        file.writeText("kept")
        assertEquals(file, process("Front door").first)
        assertEquals("kept", file.readText())
        assertNotEquals(file, process("Back door").first)
        assertNotEquals(file, process("Front door", size = 4095).first)
    }
}
