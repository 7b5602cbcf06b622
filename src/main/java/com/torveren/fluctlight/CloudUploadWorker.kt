/*
 * Backs up one recording to Google Drive as a background WorkManager job and sorts every failure
 * into a retry or a permanent failure. doWork reads the recording's details from the input data
 * and builds capture metadata. It decrypts a .flenc recording into the cache and, unless told
 * otherwise, sends the video through the overlay processor. It then asks FluctlightLicenseClient
 * for an upload session and pushes the bytes with uploadResumable, which first asks Drive how much
 * it already holds and then sends 8 MiB PUT chunks from that offset. Between the slow steps,
 * ensureBackupCanContinue stops the job if it was cancelled or if the recorder is starting or
 * recording. Temporary files are deleted on success, on cancellation and on error.
 */
package com.torveren.fluctlight

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import org.json.JSONObject

/**
 * Runs as a coroutine worker. While a chunk upload is in progress it is promoted to a foreground
 * job with a progress notification.
 */
class CloudUploadWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    /**
     * nextOffset is the first byte Drive does not yet hold. completedFileId is set only when Drive
     * reports the upload finished, and then nextOffset equals totalBytes.
     */
    private data class UploadState(val nextOffset: Long, val completedFileId: String? = null)
    /**
     * Raised on HTTP 404 from the session URL. doWork catches it once around the first upload
     * attempt to request a replacement session.
     */
    private class SessionExpiredException : IOException("Google Drive upload session expired.")
    /**
     * Because this is an IOException, doWork's catch treats a pause for recording as transient and
     * returns Result.retry().
     */
    private class BackupPausedException : IOException("Cloud backup paused while recording.")

    /**
     * Runs on the IO dispatcher because decryption, overlay processing, chunk reads and HTTP calls
     * all block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        /**
         * A missing id or URI fails permanently, since a retry would see the same input data.
         */
        val recordingId = inputData.getString("recording_id") ?: return@withContext Result.failure()
        val recordingUri = inputData.getString("recording_uri")?.let(Uri::parse) ?: return@withContext Result.failure()
        val recordingName = inputData.getString("recording_name") ?: "recording.mp4"
        val inputSize = inputData.getLong("recording_size", 0L)
        val recordedAtMillis = inputData.getLong("recorded_at", System.currentTimeMillis())
        val appVersion = inputData.getString("app_version") ?: "0.1.75"
        /**
         * recordedAt uses the device's current zone, so a value such as 2024-01-02T03:04:05+01:00
         * carries the local offset.
         */
        val captureMetadata = JSONObject()
            .put(
                "recordedAt",
                OffsetDateTime.ofInstant(Instant.ofEpochMilli(recordedAtMillis), ZoneId.systemDefault()).toString(),
            )
            .put("appVersion", appVersion)
        /**
         * NaN marks a missing coordinate, and coordinates are added only when both are finite.
         */
        val latitude = inputData.getDouble("latitude", Double.NaN)
        val longitude = inputData.getDouble("longitude", Double.NaN)
        if (latitude.isFinite() && longitude.isFinite()) {
            captureMetadata.put("latitude", latitude)
            captureMetadata.put("longitude", longitude)
        }
        val preferences = applicationContext.getSharedPreferences("fluctlight_license", Context.MODE_PRIVATE)
        /**
         * When backup is switched off, the job ends as a failure without showing a notification.
         */
        if (!preferences.getBoolean("cloud_backup_enabled", true)) return@withContext Result.failure()

        /**
         * Both references live outside the try block so that every catch path can delete what was
         * created.
         */
        var decryptedFile: File? = null
        var uploadFile: File? = null
        try {
            ensureBackupCanContinue()
            val sourceUri: Uri
            val sourceSize: Long
            // Legacy .flenc recordings are decrypted into a cache file named after the recording
            // id. Any stale copy is removed first so the decryption never appends to old bytes.
            if (recordingName.endsWith(".flenc", ignoreCase = true)) {
                val keyValue = DeviceSecretStore(applicationContext)
                    .get(RecordingVault.keyName(recordingId))
                    ?: return@withContext Result.failure()
                val file = File(applicationContext.cacheDir, "cloud_uploads/$recordingId.mp4")
                decryptedFile = file
                file.parentFile?.mkdirs()
                if (file.exists() && !file.delete()) {
                    throw IllegalStateException("Could not prepare the legacy video for backup.")
                }
                RecordingVault.decrypt(
                    context = applicationContext,
                    input = recordingUri,
                    key = RecordingVault.decodeKey(keyValue),
                    output = file,
                )
                sourceUri = Uri.fromFile(file)
                sourceSize = file.length()
            } else {
                sourceUri = recordingUri
                // A positive recording_size from the input data is trusted as is. Zero or a
                // negative value falls back to the content resolver.
                sourceSize = if (inputSize > 0L) inputSize else querySize(recordingUri)
            }
            ensureBackupCanContinue()
            if (sourceSize <= 0L) {
                throw IllegalArgumentException("Could not determine the video size for backup.")
            }

            // The overlay is skipped only when the caller says it is already burned in and the
            // source is not a decrypted .flenc. Legacy recordings always pass through the overlay
            // processor.
            val overlayAlreadyApplied = inputData.getBoolean("overlay_already_burned_in", false) &&
                !recordingName.endsWith(".flenc", ignoreCase = true)
            val uploadUri: Uri
            val uploadSize: Long
            if (overlayAlreadyApplied) {
                uploadUri = sourceUri
                uploadSize = sourceSize
            } else {
                val overlayLabel = RecordingOverlayLabel.get(applicationContext)
                val processed = VideoOverlayProcessor.process(
                    context = applicationContext,
                    source = sourceUri,
                    recordingId = recordingId,
                    sourceSize = sourceSize,
                    recordedAtMillis = recordedAtMillis,
                    overlayLabel = overlayLabel,
                    latitude = latitude.takeIf(Double::isFinite),
                    longitude = longitude.takeIf(Double::isFinite),
                )
                // The processed file is removed later with clearOverlayCache, which also deletes
                // its sibling .txt file.
                uploadFile = processed.first
                ensureBackupCanContinue()
                uploadUri = Uri.fromFile(uploadFile)
                uploadSize = uploadFile.length()
            }
            ensureBackupCanContinue()
            if (uploadSize <= 0L) {
                throw IllegalArgumentException("Could not determine the video size for backup.")
            }

            // A session whose status is "uploaded" means the server already has this recording.
            // The job then succeeds after cleanup without sending any bytes.
            val session = FluctlightLicenseClient.createCloudBackupSession(
                context = applicationContext,
                recordingId = recordingId,
                sizeBytes = uploadSize,
                captureMetadata = captureMetadata,
            )
            if (session.optString("status") == "uploaded") {
                decryptedFile?.delete()
                uploadFile?.let(::clearOverlayCache)
                return@withContext Result.success()
            }
            // A replacement session with replaceExisting is requested at most once. A second
            // SessionExpiredException reaches the outer catch as an IOException and becomes a
            // retry.
            val fileId = try {
                uploadResumable(uploadUri, session.getString("uploadUrl"), uploadSize)
            } catch (_: SessionExpiredException) {
                val replacement = FluctlightLicenseClient.createCloudBackupSession(
                    context = applicationContext,
                    recordingId = recordingId,
                    sizeBytes = uploadSize,
                    captureMetadata = captureMetadata,
                    replaceExisting = true,
                )
                uploadResumable(uploadUri, replacement.getString("uploadUrl"), uploadSize)
            }
            FluctlightLicenseClient.completeCloudBackup(applicationContext, recordingId, fileId)
            decryptedFile?.delete()
            uploadFile?.let(::clearOverlayCache)

            Result.success()
        } catch (cancellation: CancellationException) {
            decryptedFile?.delete()
            uploadFile?.let(::clearOverlayCache)
            throw cancellation
        } catch (exception: Exception) {
            decryptedFile?.delete()
            uploadFile?.let(::clearOverlayCache)
            // When the exception has no API status, the first "HTTP nnn" in its message is used.
            // For example, "Google Drive upload failed (HTTP 503)." gives 503.
            val status = (exception as? FluctlightApiException)?.statusCode
                ?: Regex("HTTP (\\d{3})")
                    .find(exception.message.orEmpty())
                    ?.groupValues
                    ?.get(1)
                    ?.toIntOrNull()
            // The order matters because a status always decides first. An IOException whose
            // message is "Google Drive upload failed (HTTP 400)." therefore fails permanently,
            // since 400 is neither listed nor 500 or above.
            val transient = when {
                status != null -> status.isRetryableStatus()
                exception is IOException -> true
                exception is IllegalArgumentException &&
                    exception.message.orEmpty().contains("invalid upload session", ignoreCase = true) -> {
                    true
                }
                exception.message.orEmpty().contains("timed out", ignoreCase = true) ||
                    exception.message.orEmpty().contains("temporarily unavailable", ignoreCase = true) -> {
                    true
                }
                else -> false
            }
            // A retry keeps the local recording and lets WorkManager reschedule the job. Only
            // permanent failures show a notification.
            if (transient) {
                Log.w(
                    "FluctlightCloudBackup",
                    "Backup deferred; the local recording is retained: ${exception.message.orEmpty()}",
                    exception,
                )
                Result.retry()
            } else {
                showUploadFailure(
                    FluctlightErrorMessages.forUser(
                        exception,
                        "Backup could not be completed. Your local recording is still available; check your connection and try again.",
                    ),
                )
                Result.failure()
            }
        }
    }

    /**
     * Used by WorkManager when it needs a foreground notification before any progress is known, so
     * progress starts at 0.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = foregroundInfo("Backing up video…", 0)

    /**
     * Throws a coroutine cancellation if the job was stopped. It throws BackupPausedException
     * while the recorder_state preferences show "starting" or "recording" as true.
     */
    private suspend fun ensureBackupCanContinue() {
        coroutineContext.ensureActive()
        val state = applicationContext.getSharedPreferences("recorder_state", Context.MODE_PRIVATE)
        if (state.getBoolean("starting", false) || state.getBoolean("recording", false)) {
            throw BackupPausedException()
        }
    }

    /**
     * Removes the overlay output and the text file with the same base name, so abc.mp4 also
     * removes abc.txt.
     */
    private fun clearOverlayCache(file: File) {
        file.delete()
        File(file.parentFile, "${file.nameWithoutExtension}.txt").delete()
    }

    /**
     * Returns the Drive file id. The session state is queried before any chunk is sent, so a rerun
     * continues from the byte offset Drive reports rather than from zero.
     */
    private suspend fun uploadResumable(videoUri: Uri, sessionUrl: String, totalBytes: Long): String {
        requireTrustedSessionUrl(sessionUrl)
        // If Drive already finished the upload, its file id is returned at once.
        var offset = queryUploadState(sessionUrl, totalBytes).also { state ->
            state.completedFileId?.let { return it }
        }.nextOffset
        ensureBackupCanContinue()
        // Progress is offset as a percentage of totalBytes, for example 40 MiB of 100 MiB gives
        // 40. It is capped at 99, so the bar never shows 100.
        setForeground(foregroundInfo("Backing up video…", ((offset * 100) / totalBytes).toInt().coerceIn(0, 99)))
        // All bytes are stored but no id has come back yet, so Drive is asked for the finished
        // file.
        if (offset >= totalBytes) return queryCompletedFileId(sessionUrl, totalBytes)
        ensureBackupCanContinue()
        while (true) {
            // Each chunk is 8 MiB or whatever remains, whichever is smaller. For example, 20 MiB
            // total at offset 16 MiB sends 4 MiB. The toInt is bounded by CHUNK_SIZE.
            val chunkPayload = readChunk(videoUri, offset, minOf(CHUNK_SIZE.toLong(), totalBytes - offset).toInt())
            val connection = (URL(sessionUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                connectTimeout = 30_000
                readTimeout = 60_000
                doOutput = true
                // Fixed-length streaming sends the chunk without HttpURLConnection buffering it a
                // second time.
                setFixedLengthStreamingMode(chunkPayload.size)
                setRequestProperty("Content-Type", "video/mp4")
                // The range end is inclusive. A first 8388608-byte chunk of a 20000000-byte file
                // gives "bytes 0-8388607/20000000".
                setRequestProperty(
                    "Content-Range",
                    "bytes $offset-${offset + chunkPayload.size - 1L}/$totalBytes",
                )
            }
            try {
                connection.outputStream.use { it.write(chunkPayload) }
                when (val responseCode = connection.responseCode) {
                    // A 200 or 201 response means this was the final chunk, and its JSON body
                    // carries the Drive file id.
                    HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> {
                        connection.inputStream.bufferedReader().use { reader ->
                            val response = JSONObject(reader.readText())
                            return response.getString("id")
                        }
                    }
                    // 308: the chunk was only partly stored; Range reports the last stored byte.
                    308 -> {
                        // The new offset is the last stored byte plus one. A missing Range header
                        // becomes 0, which fails the check below.
                        val confirmedOffset = connection.getHeaderField("Range")
                            ?.let(::parseRangeEnd)
                            ?.plus(1L)
                            ?: 0L
                        // Requiring the offset to grow strictly keeps the loop from resending the
                        // same chunk forever when Drive stores nothing.
                        if (confirmedOffset <= offset) throw IOException("Google Drive did not confirm upload progress.")
                        offset = confirmedOffset
                        setForeground(foregroundInfo("Backing up video…", ((offset * 100) / totalBytes).toInt().coerceIn(0, 99)))
                    }
                    // The session URL no longer exists, so doWork gets the chance to request a
                    // replacement session.
                    HttpURLConnection.HTTP_NOT_FOUND -> throw SessionExpiredException()
                    else -> throw IOException("Google Drive upload failed (HTTP $responseCode).")
                }
            } finally {
                // Runs even when the 200 branch returns, so every connection is released.
                connection.disconnect()
            }
            // Reached only after a 308 response that moved the offset to the end.
            if (offset >= totalBytes) return queryCompletedFileId(sessionUrl, totalBytes)
            ensureBackupCanContinue()
        }
    }

    /**
     * Sends an empty status PUT. A 308 without a Range header means Drive holds no bytes yet, so
     * nextOffset is 0.
     */
    private fun queryUploadState(sessionUrl: String, totalBytes: Long): UploadState {
        val connection = statusRequest(sessionUrl, totalBytes)
        return try {
            when (val responseCode = connection.responseCode) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> {
                    connection.inputStream.bufferedReader().use { reader ->
                        UploadState(
                            nextOffset = totalBytes,
                            completedFileId = JSONObject(reader.readText()).getString("id"),
                        )
                    }
                }
                308 -> {
                    val nextOffset = connection.getHeaderField("Range")?.let(::parseRangeEnd)?.plus(1L) ?: 0L
                    UploadState(nextOffset)
                }
                HttpURLConnection.HTTP_NOT_FOUND -> throw SessionExpiredException()
                else -> throw IOException("Google Drive upload status check failed (HTTP $responseCode).")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Called only once every byte is sent. A 308 here means Drive has not finalized the file, and
     * the IOException turns that into a retry.
     */
    private fun queryCompletedFileId(sessionUrl: String, totalBytes: Long): String {
        val connection = statusRequest(sessionUrl, totalBytes)
        return try {
            when (val responseCode = connection.responseCode) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> {
                    connection.inputStream.bufferedReader().use { reader ->
                        JSONObject(reader.readText()).getString("id")
                    }
                }
                308 -> throw IOException("Google Drive is still finishing the upload.")
                HttpURLConnection.HTTP_NOT_FOUND -> throw SessionExpiredException()
                else -> throw IOException("Google Drive upload completion check failed (HTTP $responseCode).")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Closing the output stream sends the zero-length body. The caller then reads responseCode and
     * must disconnect.
     */
    private fun statusRequest(sessionUrl: String, totalBytes: Long): HttpURLConnection {
        return (URL(sessionUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 30_000
            readTimeout = 30_000
            doOutput = true
            setFixedLengthStreamingMode(0)
            setRequestProperty("Content-Range", "bytes */$totalBytes")
            outputStream.close()
        }
    }

    /**
     * Opens a fresh stream for each chunk and skips to offset. When skip returns 0, reading a
     * single byte either makes progress or detects end of stream, so the loop cannot stall.
     */
    private fun readChunk(videoUri: Uri, offset: Long, length: Int): ByteArray {
        return applicationContext.contentResolver.openInputStream(videoUri).use { input ->
            checkNotNull(input) { "Could not open the recording for upload." }
            var skipped = 0L
            while (skipped < offset) {
                val result = input.skip(offset - skipped)
                skipped += if (result > 0L) {
                    result
                } else {
                    if (input.read() < 0) throw IllegalStateException("Recording ended before the upload could resume.")
                    1L
                }
            }
            val payload = ByteArray(length)
            var filled = 0
            // The buffer is filled exactly to length. If the stream ends early, the source is
            // shorter than the size given to Drive.
            while (filled < payload.size) {
                val read = input.read(payload, filled, payload.size - filled)
                if (read < 0) throw IllegalStateException("Recording changed during upload.")
                filled += read
            }
            payload
        }
    }

    /**
     * A non-positive descriptor length, or no descriptor at all, throws an IllegalStateException,
     * which doWork treats as a permanent failure.
     */
    private fun querySize(videoUri: Uri): Long {
        applicationContext.contentResolver.openAssetFileDescriptor(videoUri, "r")?.use { descriptor ->
            descriptor.length.takeIf { it > 0L }?.let { return it }
        }
        throw IllegalStateException("Could not determine the recording size.")
    }

    /**
     * Only a range starting at byte 0 is accepted, so "bytes=0-8388607" gives 8388607. Anything
     * else raises an IOException and leads to a retry.
     */
    private fun parseRangeEnd(range: String): Long {
        return Regex("""bytes=0-(\d+)""")
            .find(range)
            ?.groupValues
            ?.get(1)
            ?.toLongOrNull()
            ?: throw IOException("Google Drive returned an invalid upload range.")
    }

    /**
     * Accepts only https URLs whose host is one of the two listed Google hosts. The check runs
     * before any status query or chunk is sent.
     */
    private fun requireTrustedSessionUrl(sessionUrl: String) {
        val parsed = Uri.parse(sessionUrl)
        val host = parsed.host.orEmpty()
        val trusted = sessionUrl.startsWith("https://") &&
            host in setOf("www.googleapis.com", "upload.drive.google.com")
        // This message contains "invalid upload session", which doWork classifies as transient, so
        // a rejected URL leads to a retry.
        if (!trusted) throw IllegalArgumentException("The cloud service returned an invalid upload session.")
    }

    /**
     * The channel is created on every call, and Android ignores creating a channel that already
     * exists. The failure notification uses the same NOTIFICATION_ID, so it replaces this progress
     * notice.
     */
    private fun foregroundInfo(text: String, progress: Int): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Cloud backups", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_fluctlight)
            .setContentTitle("Fluctlight cloud backup")
            .setContentText(text)
            .setProgress(100, progress, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        return ForegroundInfo(NOTIFICATION_ID, notification)
    }

    /**
     * The failure notice can be dismissed by tapping it. A blank message falls back to the generic
     * text.
     */
    private fun showUploadFailure(message: String) {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Cloud backups", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_fluctlight)
            .setContentTitle("Fluctlight backup failed")
            .setContentText(
                message.ifBlank {
                    "Your local recording is still available. Check your connection and account access, then try the backup again."
                },
            )
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * The listed codes and every status of 500 or above count as retryable. For example, 429
     * retries and 400 fails.
     */
    private fun Int.isRetryableStatus(): Boolean = this in setOf(401, 403, 404, 408, 425, 429, 301, 302, 307, 308) ||
        this >= 500

    companion object {
        private const val CHANNEL_ID = "fluctlight-cloud-backup"
        private const val NOTIFICATION_ID = 4203
        /**
         * Each PUT body is 8 MiB, which is a multiple of the 256 KiB unit that Drive resumable
         * uploads require for all chunks except the last.
         */
        private const val CHUNK_SIZE = 8 * 1024 * 1024
    }
}
