// Stand-in for androidx.media3's Transformer (a renderer, not rebuilt here): start copies the media item's bytes
// to the output path off the main thread, then reports on the looper it was built on; nothing is rendered.
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import java.io.File

class Effects(val audioProcessors: List<Any>, val videoEffects: List<Any>)

class EditedMediaItem private constructor(val mediaItem: MediaItem, val effects: Effects?) {
    class Builder(private val mediaItem: MediaItem) {
        private var effects: Effects? = null
        fun setEffects(effects: Effects) = apply { this.effects = effects }
        fun build() = EditedMediaItem(mediaItem, effects)
    }
}

class Composition(val items: List<EditedMediaItem>)

class ExportResult

class ExportException(message: String, cause: Throwable?) : Exception(message, cause)

class Transformer private constructor(private val context: Context, private val listeners: List<Listener>, looper: Looper) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    private val handler = Handler(looper)
    @Volatile private var canceled = false

    /**
     * Checks neither the thread nor a running export; media3 throws IllegalStateException off the
     * application looper or during another export.
     */
    fun start(editedMediaItem: EditedMediaItem, path: String) {
        val composition = Composition(listOf(editedMediaItem))
        Thread {
            val copied = runCatching {
                context.contentResolver.openInputStream(editedMediaItem.mediaItem.uri)!!.use { input ->
                    File(path).outputStream().use { input.copyTo(it) }
                }
            }
            handler.post {
                if (canceled) return@post
                val error = copied.exceptionOrNull()
                if (error == null) listeners.forEach { it.onCompleted(composition, ExportResult()) }
                else listeners.forEach { it.onError(composition, ExportResult(), ExportException("Export failed", error)) }
            }
        }.start()
    }

    /**
     * The copy keeps writing the output file; media3's cancel stops the export itself.
     */
    fun cancel() {
        canceled = true
    }

    class Builder(private val context: Context) {
        private val listeners = ArrayList<Listener>()
        fun addListener(listener: Listener) = apply { listeners.add(listener) }
        fun build() = Transformer(context, listeners, Looper.myLooper() ?: Looper.getMainLooper())
    }
}
