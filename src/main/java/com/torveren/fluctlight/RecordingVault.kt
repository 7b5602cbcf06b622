/*
 * Encrypts a recording into a file that starts with a fixed header and IV followed by AES-GCM
 * ciphertext, and streams that file back to plaintext for playback. encrypt creates a fresh
 * 256-bit key for each call and returns it without keeping it, so callers must hold it (keyName
 * and encodeKey name and encode it as text) to decrypt later. decrypt checks the header, then
 * writes to a ".part" side file that is renamed only after the whole stream has been read.
 * outputUri chooses where the encrypted file goes, and the "recording_access" preferences hold a
 * per-recording paid flag that forgetRecording clears along with the stored key.
 */
package com.torveren.fluctlight

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object RecordingVault {
    // File header: "FLENC" plus format version bytes, followed by the GCM IV.
    private val magic = byteArrayOf('F'.code.toByte(), 'L'.code.toByte(), 'E'.code.toByte(), 'N'.code.toByte(), 'C'.code.toByte(), 1, 0, 0)

    fun encrypt(context: Context, input: Uri, output: Uri): ByteArray {
        // A new random key per recording, and the returned bytes are the only copy this object
        // produces.
        val keyBytes = KeyGenerator.getInstance("AES").run { init(256); generateKey().encoded }
        // A fresh 12-byte IV per file, since GCM must never reuse an IV with the same key.
        val iv = ByteArray(IV_SIZE).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(TAG_BITS, iv))
        }
        context.contentResolver.openInputStream(input).use { source ->
            checkNotNull(source) { "Could not open recording for encryption" }
            context.contentResolver.openOutputStream(output, "w").use { sink ->
                checkNotNull(sink) { "Could not create encrypted recording" }
                BufferedOutputStream(sink).use { buffered ->
                    buffered.write(magic)
                    buffered.write(iv)
                    // Closing the cipher stream finishes GCM and appends the 16-byte tag, so a
                    // 1000-byte recording becomes 20 + 1000 + 16 = 1036 bytes.
                    CipherOutputStream(buffered, cipher).use { encrypted -> source.copyTo(encrypted) }
                }
            }
        }
        return keyBytes
    }

    fun decrypt(context: Context, input: Uri, key: ByteArray, output: File, shouldCancel: () -> Boolean = { false }) {
        // Only the 32-byte keys that encrypt produces are accepted.
        require(key.size == 32)
        context.contentResolver.openInputStream(input).use { source ->
            checkNotNull(source) { "Could not open encrypted recording" }
            val buffered = BufferedInputStream(source)
            val header = ByteArray(magic.size + IV_SIZE)
            var read = 0
            // A single read may return fewer bytes, so this loops until all 20 are in, and end of
            // stream fails the check.
            while (read < header.size) {
                val count = buffered.read(header, read, header.size - read)
                require(count > 0) { "Encrypted recording is incomplete." }
                read += count
            }
            // The version bytes are part of this comparison, so a file with a different version is
            // rejected.
            require(header.copyOfRange(0, magic.size).contentEquals(magic)) {
                "This encrypted recording format is not supported."
            }
            val iv = header.copyOfRange(magic.size, header.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
            }
            // Decrypt into a side file first so a failed or canceled run never leaves a partial output.
            val temporary = File(output.parentFile, "${output.name}.part")
            try {
                output.delete()
                CipherInputStream(buffered, cipher).use { decrypted ->
                    temporary.outputStream().buffered().use { sink ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            // Cancellation is polled once for each chunk of up to 64 KiB.
                            if (shouldCancel()) error("Recording decryption canceled.")
                            val amount = decrypted.read(buffer)
                            if (amount < 0) break
                            sink.write(buffer, 0, amount)
                        }
                    }
                }
                // renameTo reports failure by returning false, and this check turns that into an
                // exception so the catch below runs.
                check(temporary.renameTo(output)) { "Could not prepare the recording for playback." }
            } catch (exception: Exception) {
                temporary.delete()
                // The error is rethrown after cleanup, so callers still see why decryption failed.
                throw exception
            }
        }
    }

    fun outputUri(context: Context, source: Uri, sourceName: String, recordingId: String, folderTree: Uri? = null): Uri {
        // For "talk.m4a" and id "42" this gives "talk-42.flenc", and a name with no dot is kept
        // whole.
        val name = "${sourceName.substringBeforeLast('.')}-$recordingId.flenc"
        // A plain file source with no chosen folder gets its output written beside it.
        if (folderTree == null && source.scheme == ContentResolver.SCHEME_FILE) {
            val directory = File(source.path!!).parentFile ?: error("Recording folder is unavailable")
            return Uri.fromFile(File(directory, name))
        }
        var parent = folderTree?.let { AccessibleRecordingFolder.ensure(context, it) }
            ?: DocumentFile.fromSingleUri(context, source)?.parentFile ?: error("Selected recording folder is unavailable")
        // If the resolved document is not a directory, its parent is used instead.
        if (!parent.isDirectory) parent = parent.parentFile ?: error("Selected recording folder is unavailable")
        // Any earlier file with this exact name is removed before the new one is created.
        parent.findFile(name)?.delete()
        val created = parent.createFile("application/octet-stream", name)
        return checkNotNull(created) { "Could not create encrypted recording" }.uri
    }

    fun delete(context: Context, uri: Uri) {
        // The result of the delete is ignored, so a missing file is not an error.
        if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path!!).delete()
        else DocumentFile.fromSingleUri(context, uri)?.delete()
    }

    fun keyName(recordingId: String) = "recording-key:$recordingId"
    fun encodeKey(key: ByteArray) = Base64.encodeToString(key, Base64.NO_WRAP)
    /**
     * decodeKey must use the same NO_WRAP flag that encodeKey uses.
     */
    fun decodeKey(value: String) = Base64.decode(value, Base64.NO_WRAP)

    fun markPaidRecording(context: Context, recordingId: String, paid: Boolean) {
        context.getSharedPreferences("recording_access", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("paid:$recordingId", paid)
            .apply()
    }

    fun isPaidRecording(context: Context, recordingId: String): Boolean? {
        val preferences = context.getSharedPreferences("recording_access", Context.MODE_PRIVATE)
        // A null result means "never marked" and stays distinct from an explicit false, so the
        // default true is never returned for a missing entry.
        if (!preferences.contains("paid:$recordingId")) return null
        return preferences.getBoolean("paid:$recordingId", true)
    }

    fun forgetRecording(context: Context, recordingId: String) {
        context.getSharedPreferences("recording_access", Context.MODE_PRIVATE)
            .edit()
            .remove("paid:$recordingId")
            .apply()
        // The stored key entry is removed under the same name that keyName builds.
        DeviceSecretStore(context).remove(keyName(recordingId))
    }

    private const val IV_SIZE = 12
    private const val TAG_BITS = 128
}
