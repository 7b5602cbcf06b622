// Host stand-in: Robolectric plays the Android host. It creates the app from its manifest with the stand-ins from
// stubs/ running, launches MainActivity, binds the Quick Settings tile and prints what the screen and the tile show.
// Started by the README's start command (mvn test -Dtest=FluctlightHost).
package stubs

import android.view.ViewGroup
import android.widget.ListView
import com.torveren.fluctlight.MainActivity
import com.torveren.fluctlight.tile.RecordingTileService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FluctlightHost {
    @Test
    fun start() {
        StubServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        println("Screen: ${activity.title}, ${list.adapter.count} clips")
        (0 until list.adapter.count).forEach { println("  ${list.adapter.getItem(it)}") }
        val tile = Robolectric.buildService(RecordingTileService::class.java).create().get()
        tile.onStartListening()
        println("Tile: ${tile.qsTile.label}")
    }
}
