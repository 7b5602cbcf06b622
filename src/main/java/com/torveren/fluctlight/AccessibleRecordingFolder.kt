/*
 * Opens a chosen document tree and returns it only when it is a writable directory; otherwise
 * error throws IllegalStateException.
 */
package com.torveren.fluctlight

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

object AccessibleRecordingFolder {
	fun ensure(context: Context, treeUri: Uri): DocumentFile =
		DocumentFile.fromTreeUri(context, treeUri)?.takeIf { it.isDirectory && it.canWrite() }
			?: error("Selected recording folder is unavailable")
}
