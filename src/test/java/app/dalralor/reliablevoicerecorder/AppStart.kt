/*
 * Launches the app from its launcher intent under Robolectric with native graphics, saves a PNG of
 * the first screen and prints every text in the semantics tree. The MediaStore provider must be
 * registered before the launch so that the start screen's queries find it. The screenshot waits on
 * the main looper for PixelCopy, and the text walk runs after the activity callback returns.
 */
package app.dalralor.reliablevoicerecorder

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.MediaStoreProvider

/**
 * The start: launches the app as the system does, from the manifest's launcher intent, with the
 * MediaStore stand-in in place; saves target/screen.png and prints the texts on screen.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Registered under the media authority before the launch, so the app's content queries
        // resolve to it.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Fails the test at once if the manifest declares no launcher activity.
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        ActivityScenario.launch<Activity>(launch).onActivity { activity ->
            compose.waitForIdle()
            val bitmap = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
            // PixelCopy reports back on the main looper, so the looper is idled next to let the
            // copy finish before the bitmap is written.
            PixelCopy.request(activity.window, bitmap, {}, android.os.Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            // Written relative to the working directory, replacing any earlier screenshot.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Visits every root, so text in dialogs or popups is printed too, each parent before its
        // children.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("screen: $it") }
                node.children.forEach(::walk)
            }
            walk(root)
        }
    }
}
