/*
 * Checks RecordingVault's encryption round trip, where encrypted files are named and placed, and
 * the per-recording paid flag kept alongside the key.
 */
package com.torveren.fluctlight

import android.net.Uri
import java.io.File
import java.io.IOException
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingVaultTest {
    private val folder = File(app.filesDir, "clips").apply { mkdirs() }

    @Test
    fun encryptedRecordingDecryptsOnlyWithItsKey() {
        val source = File(folder, "talk.mp4").apply { writeBytes(ByteArray(200_000) { (it * 7).toByte() }) }
        val encrypted = RecordingVault.outputUri(app, Uri.fromFile(source), source.name, "42")
        // encrypt writes the encrypted bytes to the given URI and returns the key.
        val key = RecordingVault.encrypt(app, Uri.fromFile(source), encrypted)
        // The key is kept in encoded form and decoded before use, as CloudUploadWorkerTest stores
        // it in DeviceSecretStore.
        val stored = RecordingVault.encodeKey(key)
        val output = File(folder, "plain.mp4")

        RecordingVault.decrypt(app, encrypted, RecordingVault.decodeKey(stored), output)
        assertArrayEquals(source.readBytes(), output.readBytes())

        // Changing one key byte makes authenticated decryption fail with an AEADBadTagException
        // wrapped in an IOException.
        val wrongKey = key.copyOf().also { it[0] = (it[0] + 1).toByte() }
        val error = assertThrows(IOException::class.java) { RecordingVault.decrypt(app, encrypted, wrongKey, output) }
        assertTrue(error.cause is AEADBadTagException)
        // A failed decrypt leaves neither the output nor its ".part" file behind.
        assertFalse(output.exists())
        assertFalse(File(folder, "plain.mp4.part").exists())
        RecordingVault.delete(app, encrypted)
        assertFalse(File(encrypted.path!!).exists())
    }

    @Test
    fun outputIsNamedBesideTheSourceOrInTheChosenFolder() {
        val source = Uri.fromFile(File(folder, "talk.m4a"))
        // "talk.m4a" with id "42" becomes "talk-42.flenc" beside the source, with the extension
        // dropped.
        assertEquals(File(folder, "talk-42.flenc").absolutePath, RecordingVault.outputUri(app, source, "talk.m4a", "42").path)

        val chosen = File(app.filesDir, "chosen").apply { mkdirs() }
        File(chosen, "talk-42.flenc").writeText("old")
        // In a chosen folder, an existing file of that name is reused and emptied to 0 bytes.
        val created = RecordingVault.outputUri(app, source, "talk.m4a", "42", Uri.fromFile(chosen))
        assertEquals(File(chosen, "talk-42.flenc").absolutePath, created.path)
        assertEquals(0L, File(created.path!!).length())

        val missing = Uri.fromFile(File(app.filesDir, "gone"))
        // A missing folder raises the same IllegalStateException message that
        // AccessibleRecordingFolder.ensure throws.
        val error = assertThrows(IllegalStateException::class.java) { RecordingVault.outputUri(app, source, "talk.m4a", "42", missing) }
        assertEquals("Selected recording folder is unavailable", error.message)
    }

    @Test
    fun paidFlagIsUnknownUntilMarkedAndForgottenWithTheKey() {
        // Null means never marked, which is distinct from a stored false.
        assertNull(RecordingVault.isPaidRecording(app, "7"))
        RecordingVault.markPaidRecording(app, "7", false)
        assertEquals(false, RecordingVault.isPaidRecording(app, "7"))
        DeviceSecretStore(app).put(RecordingVault.keyName("7"), "secret")

        // Forgetting a recording clears both the paid flag and the stored key.
        RecordingVault.forgetRecording(app, "7")
        assertNull(RecordingVault.isPaidRecording(app, "7"))
        assertNull(DeviceSecretStore(app).get("recording-key:7"))
    }
}
