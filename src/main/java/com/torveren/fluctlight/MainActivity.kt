/*
 * Shows the app-private recordings folder as a plain list of file names, and at launch asks for
 * any of the four permissions not yet granted. onCreate builds the ListView and the permission
 * request. onResume rebuilds the list each time the activity returns, so a clip saved in the
 * meantime appears.
 */
package com.torveren.fluctlight

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.torveren.fluctlight.recording.RecordingService

/**
 * Asks for the permissions that recording needs and lists the recorded clips, newest first.
 */
class MainActivity : Activity() {
    data class ClipItem(val name: String, val modified: Long)

    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = ListView(this)
        setContentView(list)
        // Only missing permissions are requested; when all are granted no dialog opens.
        val missing = PERMISSIONS.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    override fun onResume() {
        super.onResume()
        // listFiles yields null while the folder does not exist yet, and orEmpty turns that into
        // an empty list.
        val clips = RecordingService.folder(this).listFiles { file -> file.isFile }.orEmpty()
            .map { ClipItem(it.name, it.lastModified()) }
            .sortedWith(AllRecordingFilesDescendingComparator1<ClipItem>())
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, clips.map { it.name })
    }

    companion object {
        private val PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
    }
}
