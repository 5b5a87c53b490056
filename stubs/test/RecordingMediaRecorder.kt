// Stand-in for the microphone and encoder: Robolectric's MediaRecorder writes no file, so this
// shadow (named in src/test/resources/robolectric.properties) writes bytes of silence to the
// output file as recording starts, so stop and publish copy a real, non-empty file.
package stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        // Written once at start; real files grow.
        outputPath?.let { File(it).appendBytes(ByteArray(CHUNK_BYTES)) }
    }

    private companion object {
        const val CHUNK_BYTES = 4096
    }
}
