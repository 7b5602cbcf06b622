// Stand-in for androidx.documentfile (not served here): a small working replacement with the members the app calls,
// over file: URIs with java.io.File and over content: document URIs with DocumentsContract.
package androidx.documentfile.provider

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

class DocumentFile private constructor(
    private val context: Context,
    val uri: Uri,
    private val parent: DocumentFile?,
) {
    private val file = if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path!!) else null

    val parentFile: DocumentFile?
        get() = parent ?: file?.parentFile?.let { DocumentFile(context, Uri.fromFile(it), null) }

    val isDirectory: Boolean
        get() = file?.isDirectory ?: (query(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR)

    /**
     * For documents, reads only FLAG_DIR_SUPPORTS_CREATE, so a writable plain document gives
     * false; androidx also accepts the write and delete flags.
     */
    fun canWrite(): Boolean = file?.canWrite()
        ?: ((query(Document.COLUMN_FLAGS)?.toIntOrNull() ?: 0) and Document.FLAG_DIR_SUPPORTS_CREATE != 0)

    fun findFile(displayName: String): DocumentFile? {
        if (file != null) return File(file, displayName).takeIf { it.exists() }?.let { child(Uri.fromFile(it)) }
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
        context.contentResolver.query(children, arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME), null, null, null)?.use {
            while (it.moveToNext()) {
                if (it.getString(1) == displayName) return child(DocumentsContract.buildDocumentUriUsingTree(uri, it.getString(0)))
            }
        }
        return null
    }

    fun createFile(mimeType: String, displayName: String): DocumentFile? {
        // Gives null if the file exists and ignores mimeType; androidx adds the type's extension
        // and returns the file even if it existed.
        if (file != null) return File(file, displayName).takeIf { it.createNewFile() }?.let { child(Uri.fromFile(it)) }
        return DocumentsContract.createDocument(context.contentResolver, uri, mimeType, displayName)?.let(::child)
    }

    fun delete(): Boolean = file?.delete() ?: DocumentsContract.deleteDocument(context.contentResolver, uri)

    private fun child(childUri: Uri) = DocumentFile(context, childUri, this)

    private fun query(column: String): String? =
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }

    companion object {
        @JvmStatic
        fun fromSingleUri(context: Context, singleUri: Uri): DocumentFile? = DocumentFile(context, singleUri, null)

        @JvmStatic
        fun fromTreeUri(context: Context, treeUri: Uri): DocumentFile? = DocumentFile(
            context,
            if (treeUri.scheme == ContentResolver.SCHEME_FILE) treeUri
            else DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)),
            null,
        )
    }
}
