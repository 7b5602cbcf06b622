/*
 * Drives CloudUploadWorker directly against the stub server. It covers a chunked upload that is
 * not repeated, decryption of vault files by their stored key and replacement of an expired
 * session. It also covers the paths that retry, fail quietly or fail with a notice. backUp builds
 * the input keys that RecordingService queues, minus size and location.
 */
package com.torveren.fluctlight

import android.app.NotificationManager
import android.net.Uri
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class CloudUploadWorkerTest {
    @Before
    fun startService() = StubServer.start()

    private fun clip(name: String, size: Int) = File(app.filesDir, name).apply { writeBytes(Random.nextBytes(size)) }

    private fun backUp(id: String, file: File, name: String = file.name): Result {
        val input = Data.Builder().putString("recording_id", id).putString("recording_uri", Uri.fromFile(file).toString())
            .putString("recording_name", name).putLong("recorded_at", 0L).build()
        return runIdling { CloudUploadWorker(app, WorkerParameters(input)).doWork() }
    }

    /**
     * Follows the recording id to the stub's completed file id and then to the bytes stored under
     * it; null when nothing was completed.
     */
    private fun uploaded(id: String) = StubServer.driveFiles[StubServer.completedRecordings[id]]

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun clipIsUploadedInChunksOnceAndNotSentAgain() {
        // 8 MiB plus 5,000 bytes, for which exactly two chunk PUTs are expected.
        val file = clip("large.mp4", 8 * 1024 * 1024 + 5000)
        val puts = StubServer.chunkPuts
        assertTrue(backUp("large", file) is Result.Success)
        assertArrayEquals(file.readBytes(), uploaded("large"))
        assertEquals(puts + 2, StubServer.chunkPuts)

        // A second run with the same id succeeds without sending any new chunk.
        assertTrue(backUp("large", file) is Result.Success)
        assertEquals(puts + 2, StubServer.chunkPuts)
    }

    @Test
    fun legacyRecordingIsDecryptedWithItsStoredKey() {
        val plain = clip("old.mp4", 3000)
        val encrypted = Uri.fromFile(File(app.filesDir, "old-legacy.flenc"))
        // The key returned by encrypt is stored under the key name for id "legacy", the id the
        // next backup uses.
        DeviceSecretStore(app).put(RecordingVault.keyName("legacy"), RecordingVault.encodeKey(RecordingVault.encrypt(app, Uri.fromFile(plain), encrypted)))
        assertTrue(backUp("legacy", File(encrypted.path!!), "old-legacy.flenc") is Result.Success)
        assertArrayEquals(plain.readBytes(), uploaded("legacy"))
        // The same file under an id with no stored key fails.
        assertTrue(backUp("no-key", File(encrypted.path!!), "old-legacy.flenc") is Result.Failure)
    }

    @Test
    fun expiredSessionIsReplacedOnce() {
        val file = clip("expired.mp4", 2000)
        FluctlightLicenseClient.createCloudBackupSession(app, "expired", 2000, JSONObject())
        // The stub expires the session created just before, so the worker must get a new one to
        // upload intact bytes.
        StubServer.expireUploads()
        assertTrue(backUp("expired", file) is Result.Success)
        assertArrayEquals(file.readBytes(), uploaded("expired"))
    }

    @Test
    fun backupPausesWhileRecordingAndStopsWhenSwitchedOffOrBroken() {
        val file = clip("paused.mp4", 1000)
        val state = app.getSharedPreferences("recorder_state", 0)
        // While "recording" is true the worker returns Retry.
        state.edit().putBoolean("recording", true).commit()
        assertTrue(backUp("paused", file) is Result.Retry)
        state.edit().putBoolean("recording", false).commit()

        app.getSharedPreferences("fluctlight_license", 0).edit().putBoolean("cloud_backup_enabled", false).commit()
        // With cloud backup switched off the job fails without posting any notification.
        assertTrue(backUp("off", file) is Result.Failure)
        assertTrue(notifications.isEmpty())
        app.getSharedPreferences("fluctlight_license", 0).edit().remove("cloud_backup_enabled").commit()

        val missing = Data.Builder().putString("recording_id", "gone").putString("recording_uri", "file:///nowhere/gone.mp4")
            .putLong("recording_size", 10L).build()
        // A URI to a missing file fails and posts one notification; single() would throw if the
        // earlier cases had posted any.
        assertTrue(runIdling { CloudUploadWorker(app, WorkerParameters(missing)).doWork() } is Result.Failure)
        assertEquals("Fluctlight backup failed", notifications.single().extras.getString("android.title"))
    }
}
