/*
 * Burns a text overlay with a timestamp, a label and optional coordinates into a video using
 * Media3 Transformer, and caches the result in app storage. `process` builds the overlay text and
 * hashes the source URI, size and text into a fingerprint that names the output. A cached MP4 is
 * returned only when its sidecar text file matches. Otherwise the video is exported to a temporary
 * file, renamed into place, and the sidecar is written last. `export` turns the Transformer's
 * listener callbacks into one suspending call on the main thread.
 */
package com.torveren.fluctlight

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.media3.common.MediaItem
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.effect.TextOverlay
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal object VideoOverlayProcessor {
    suspend fun process(
        context: Context,
        source: Uri,
        recordingId: String,
        sourceSize: Long,
        recordedAtMillis: Long,
        overlayLabel: String,
        latitude: Double?,
        longitude: Double?,
    ): Pair<File, String> {
        val overlayText = buildOverlayText(recordedAtMillis, overlayLabel, latitude, longitude)
        val directory = File(context.filesDir, "cloud_uploads")
        if (!directory.isDirectory && !directory.mkdirs()) {
            error("Could not prepare video overlay storage.")
        }

        // Any change to source, size or overlay text yields a different name, so an older export
        // for the same recording never matches.
        val fingerprint = sha256("$source|$sourceSize|$overlayText")
        val file = File(directory, "$recordingId-$fingerprint.mp4")
        val sidecar = File(directory, "$recordingId-$fingerprint.txt")
        // The sidecar is written only after a successful rename, so a matching sidecar marks a
        // finished export. A video without one is redone.
        if (file.isFile && file.length() > 0L && sidecar.readTextOrNull() == overlayText) {
            return file to overlayText
        }

        // Removes any half-finished pair before exporting again.
        file.delete()
        sidecar.delete()
        val temporary = File(directory, "$recordingId-$fingerprint.tmp.mp4")
        if (temporary.exists() && !temporary.delete()) {
            error("Could not clear the incomplete video overlay.")
        }
        // On failure the temporary file is removed and the original exception is rethrown to the
        // caller.
        try {
            export(context, source, temporary, overlayText)
        } catch (error: Exception) {
            temporary.delete()
            throw error
        }
        try {
            if (!temporary.isFile || temporary.length() <= 0L) {
                error("Video overlay export produced no video.")
            }
            if (!temporary.renameTo(file)) {
                error("Could not save the video with its overlay.")
            }
            // If this write fails, the renamed video stays without a sidecar, so the next call
            // redoes the export.
            sidecar.writeText(overlayText)
        } catch (error: Exception) {
            temporary.delete()
            throw error
        }
        return file to overlayText
    }

    private suspend fun export(
        context: Context,
        source: Uri,
        output: File,
        overlayText: String,
    ) = withContext(Dispatchers.Main.immediate) {
        // The Transformer is built, started and cancelled on the main thread. `Main.immediate`
        // skips re-dispatch when the caller is already there.
        suspendCancellableCoroutine<Unit> { continuation ->
            val textSource = SpannableString(overlayText).apply {
                setSpan(BackgroundColorSpan(0xB3000000.toInt()), 0, length, 0)
                setSpan(ForegroundColorSpan(Color.WHITE), 0, length, 0)
                // The size is in density-independent pixels because of the `true` flag.
                setSpan(AbsoluteSizeSpan(9, true), 0, length, 0)
                setSpan(StyleSpan(Typeface.BOLD), 0, length, 0)
            }
            // In normalized coordinates (-1,-1) is the bottom-left corner. The overlay's
            // bottom-left corner is pinned slightly inside the frame's bottom-left corner.
            val overlay = TextOverlay.createStaticTextOverlay(
                textSource,
                StaticOverlaySettings.Builder()
                    .setBackgroundFrameAnchor(-0.96f, -0.96f)
                    .setOverlayFrameAnchor(-1f, -1f)
                    .build(),
            )
            // The first list holds audio processors, which is empty here, and the second holds
            // video effects.
            val effects = Effects(
                emptyList(),
                listOf(OverlayEffect(listOf(overlay))),
            )
            val transformer = Transformer.Builder(context)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        // The `isActive` check stops a resume after cancellation or after an
                        // earlier error.
                        if (continuation.isActive) continuation.resume(Unit)
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException,
                    ) {
                        // Deletes partial output here, because the failure reaches `process` only
                        // as a thrown exception.
                        output.delete()
                        if (continuation.isActive) continuation.resumeWithException(exportException)
                    }
                })
                .build()

            continuation.invokeOnCancellation {
                // Cancellation can run on any thread, so `cancel` is posted to the main looper.
                Handler(Looper.getMainLooper()).post { transformer.cancel() }
            }
            try {
                transformer.start(
                    EditedMediaItem.Builder(MediaItem.fromUri(source))
                        .setEffects(effects)
                        .build(),
                    output.absolutePath,
                )
            } catch (error: Exception) {
                // `start` can throw synchronously. This path reports it the same way as a listener
                // error.
                output.delete()
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
    }

    private fun buildOverlayText(
        recordedAtMillis: Long,
        overlayLabel: String,
        latitude: Double?,
        longitude: Double?,
    ): String = buildList {
        // Two spaces pad each side of every line, so the background span extends past the text.
        // For example, label "Cam" becomes "  Cam  ".
        add(
            "  " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss XXX", Locale.US)
                .format(Date(recordedAtMillis)) + "  ",
        )
        add("  $overlayLabel  ")
        if (latitude != null && longitude != null) {
            // `Locale.US` keeps a dot as the decimal separator. For example, 1.5 becomes
            // "1.500000".
            add("  Location: ${String.format(Locale.US, "%.6f, %.6f", latitude, longitude)}  ")
        }
    }.joinToString(separator = "\n")

    /**
     * Each digest byte becomes two lowercase hex digits, giving 64 characters.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    /**
     * Returns null when the sidecar is missing, so the cache check fails.
     */
    private fun File.readTextOrNull(): String? = if (isFile) readText() else null
}
