/*
 * Runs one camera-and-microphone recording as a foreground service, driven by start and stop
 * intents. start takes a local trial reservation, names the clip from the current time and starts
 * a MediaRecorder. stop either completes the reservation and queues a CloudUploadWorker job, or
 * deletes the clip and releases the reservation. The four fields carry one recording from start to
 * stop, and the recorder_state preferences mirror whether a recording is starting or running.
 */
package com.torveren.fluctlight.recording

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.torveren.fluctlight.CloudUploadWorker
import com.torveren.fluctlight.FluctlightInputValidation
import com.torveren.fluctlight.FluctlightLicenseClient
import com.torveren.fluctlight.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Records one clip with sound while the tile is on; the clip is saved to [folder] and queued for cloud backup.
 */
class RecordingService : Service() {
    /**
     * Non-null only while a recording runs; ACTION_START is ignored while it is set.
     */
    private var recorder: MediaRecorder? = null
    private var reservation: String? = null
    private var clip: File? = null
    private var recordedAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs first on every start command, including refused ones and unknown actions, so the
        // service always enters the foreground.
        startForeground(NOTIFICATION_ID, notification("Recording…"))
        when (intent?.action) {
            ACTION_START -> if (recorder == null) start()
            ACTION_STOP -> stop()
        }
        return START_NOT_STICKY
    }

    private fun start() {
        setState(starting = true, recording = false)
        // Null while another reservation is outstanding or once five clips are completed, as
        // FluctlightLicenseClientTest shows. A token must later go to completeLocalTrial or
        // releaseLocalTrial.
        val reserved = FluctlightLicenseClient.reserveLocalTrial(this)
        if (reserved == null) {
            // Posted under NOTICE_ID, not the foreground id, so the notice stays after finish
            // removes the foreground notification.
            getSystemService(NotificationManager::class.java)
                .notify(NOTICE_ID, notification("Your five free clips are used, or a recording is already starting."))
            finish()
            return
        }
        reservation = reserved
        try {
            // A failed check throws IllegalStateException, which the catch turns into a released
            // reservation.
            check(REQUIRED.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) { "Camera and microphone access are needed." }
            recordedAt = System.currentTimeMillis()
            val date = Date(recordedAt)
            // Locale.US keeps the digits ASCII; a start at 14:03:09 puts 140309 in place of
            // {time}.
            val name = FluctlightInputValidation.DEFAULT_RECORDING_NAME_PATTERN
                .replace("{date}", SimpleDateFormat("yyyyMMdd", Locale.US).format(date))
                .replace("{time}", SimpleDateFormat("HHmmss", Locale.US).format(date)) + ".mp4"
            // clip is set before the recorder exists, so the catch can delete a partly created
            // file.
            val file = File(folder(this).apply { mkdirs() }, name).also { clip = it }
            val maxSeconds = FluctlightLicenseClient.current(this).recordingMaxSeconds
            @Suppress("DEPRECATION")
            recorder = MediaRecorder().apply {
                // Sources must come before the output format, encoders after it, and prepare
                // before start, as MediaRecorder's state order requires.
                setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                setVideoSource(MediaRecorder.VideoSource.CAMERA)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                // Int.MAX_VALUE stands for no limit and would overflow when multiplied; otherwise
                // seconds become milliseconds, so 30 gives 30000.
                if (maxSeconds != Int.MAX_VALUE) setMaxDuration(maxSeconds * 1000)
                // Reaching the limit takes the same path as a stop tap, so the clip is saved and
                // backed up.
                setOnInfoListener { _, what, _ -> if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stop() }
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            setState(starting = false, recording = true)
        } catch (error: Exception) {
            recorder?.release()
            recorder = null
            clip?.delete()
            FluctlightLicenseClient.releaseLocalTrial(this, reservation)
            finish()
        }
    }

    private fun stop() {
        // recorder is cleared first, so a later ACTION_START sees the service as idle.
        val active = recorder
        recorder = null
        // MediaRecorder.stop throws when no usable data was captured, and the clip then counts as
        // not saved.
        val saved = active != null && runCatching { active.stop() }.isSuccess
        active?.release()
        val file = clip
        val reserved = reservation
        reservation = null
        // A clip counts against the trial only when the recorder, the file and the reservation all
        // came through.
        if (saved && file != null && reserved != null) {
            FluctlightLicenseClient.completeLocalTrial(this, reserved)
            enqueueBackup(file)
        } else {
            file?.delete()
            FluctlightLicenseClient.releaseLocalTrial(this, reserved)
        }
        finish()
    }

    private fun enqueueBackup(file: File) {
        // The location is best effort: a denied permission or no fix leaves it null, and the
        // backup then goes without coordinates. The first enabled provider that has a last known
        // fix supplies it.
        val location = runCatching {
            val manager = getSystemService(LocationManager::class.java)
            manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        }.getOrNull()
        // These keys are the CloudUploadWorker input; recording_id is a fresh UUID for each clip.
        val input = Data.Builder()
            .putString("recording_id", UUID.randomUUID().toString())
            .putString("recording_uri", Uri.fromFile(file).toString())
            .putString("recording_name", file.name)
            .putLong("recording_size", file.length())
            .putLong("recorded_at", recordedAt)
            .putString("app_version", "0.1.75")
        location?.let { input.putDouble("latitude", it.latitude).putDouble("longitude", it.longitude) }
        WorkManager.getInstance(this).enqueue(
            OneTimeWorkRequest.Builder(CloudUploadWorker::class.java).setInputData(input.build()).build(),
        )
    }

    private fun finish() {
        setState(starting = false, recording = false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun setState(starting: Boolean, recording: Boolean) {
        // commit writes synchronously, so readers see the flags at once; CloudUploadWorkerTest
        // shows a backup returning Retry while "recording" is true.
        getSharedPreferences("recorder_state", MODE_PRIVATE).edit()
            .putBoolean("starting", starting)
            .putBoolean("recording", recording)
            .commit()
    }

    private fun notification(text: String): Notification {
        // A channel must exist before posting, and creating one that already exists does not add a
        // second.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Recording", NotificationManager.IMPORTANCE_LOW),
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_fluctlight)
            .setContentTitle("Fluctlight")
            .setContentText(text)
            .build()
    }

    companion object {
        const val ACTION_START = "com.torveren.fluctlight.action.START"
        const val ACTION_STOP = "com.torveren.fluctlight.action.STOP"
        private const val CHANNEL_ID = "fluctlight-recording"
        private const val NOTIFICATION_ID = 4201
        private const val NOTICE_ID = 4202
        private val REQUIRED = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

        /** The folder that clips are saved to and that MainActivity lists. */
        fun folder(context: Context) = File(context.filesDir, "recordings")
    }
}
