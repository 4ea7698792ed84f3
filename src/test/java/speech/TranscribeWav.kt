/*
 * Runs one recognition over a WAV file's samples with the same host setup as the tests, playing
 * the WAV as the microphone, then prints the levels, errors, results and saved file size. The
 * order is start, wait for the samples to be read, stop, wait for the dialog to close, then
 * destroy.
 */
package speech

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Example: transcribes a 16 kHz mono 16-bit WAV as an app would (see README):
 * mvn -q test -Dtest=TranscribeWav -Dwav=FILE.wav [-Dsave=FILE.aac]
 */
@RunWith(RobolectricTestRunner::class)
class TranscribeWav {

    @Test
    fun run() {
        val wav = File(System.getProperty("wav") ?: error("give -Dwav=FILE.wav"))
        val savePath: String? = System.getProperty("save")

        // The host's part: the device's AAC encoder and the WAV as the microphone.
        NlsTranscriberTest.registerHostEncoder()
        val mic = NlsTranscriberTest.Mic(pcmOf(wav.readBytes()))
        ShadowAudioRecord.setSourceProvider { mic }

        val listener = NlsTranscriberTest.Listener()
        val transcriber = NlsTranscriber()
        transcriber.initSdk(null, "example-device")
        transcriber.startRecognition("example-key", savePath, listener)
        // The wait's outcome is not checked: after 30 s recognition stops anyway, and any unread
        // samples are never heard.
        mic.usedUp.await(30, TimeUnit.SECONDS)
        transcriber.stopRecognition()
        listener.awaitClose()
        transcriber.destroy()

        println("levels: " + listener.levels.joinToString(" ") { it.roundToInt().toString() })
        listener.errors.forEach { println("error: $it") }
        listener.results.forEach { println("result: $it") }
        if (savePath != null) println("saved: $savePath, ${File(savePath).length()} bytes")
    }

    /** The samples of the WAV's data chunk. */
    private fun pcmOf(wav: ByteArray): ByteArray {
        val bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // Chunks start after the 12-byte RIFF header; each has a 4-byte id and a little-endian
        // 4-byte size, and odd sizes are padded by one byte. So a 16-byte fmt chunk at 12 puts the
        // data header at 36 and its samples at 44.
        var pos = 12
        while (pos + 8 <= wav.size) {
            val size = bytes.getInt(pos + 4)
            if (String(wav, pos, 4, Charsets.US_ASCII) == "data") {
                // minOf clamps a size that claims more bytes than the file holds.
                return wav.copyOfRange(pos + 8, minOf(wav.size, pos + 8 + size))
            }
            pos += 8 + size + (size and 1)
        }
        error("no data chunk in the WAV")
    }
}
