// The Android host's part, not a test: under Robolectric it does what the phone does when the user
// taps the launcher icon, and no more. It installs the keystore stand-in, starts the SaaS stand-in,
// points the app's base-URL setting at it (Host.start), launches MainActivity, then prints the texts
// on screen and writes a screenshot to target/start-example.png.
// Run: mvn -q test -Dtest=StartExample   (the name does not end in Test: plain `mvn test` skips it)
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import eu.belletro.companion.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Advances the main looper twenty times by 50 ms (one second in all) so Compose can settle, then
 * reads merged semantics text from the first Compose root found depth-first under the decor view,
 * with editable fields shown in brackets; the server is stopped in finally even when a step
 * throws.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartExample {
    @Test
    fun start() {
        val server = Host.start(RuntimeEnvironment.getApplication())
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
            val root = activity.window.decorView
            println("BelleTro started against the SaaS stand-in at ${server.baseUrl}. On screen:")
            composeRoot(root)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
            }
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            val file = File("target/start-example.png")
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot (${root.width}x${root.height}): $file")
        } finally {
            server.stop()
        }
    }

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }
}
