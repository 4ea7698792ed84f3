/*
 * Drives NlsTranscriber end to end under Robolectric: a shadowed AudioRecord plays generated PCM
 * as the microphone, a shadowed MediaCodec copies bytes in place of the AAC encoder, and a
 * Listener collects whatever the SDK's dialog thread reports. Every transcriber comes from ready()
 * or is added to transcribers, so release() destroys it. record() keeps the needed call order:
 * start, drain the microphone, stop, then wait for the dialog thread to end. Expected texts are
 * sentence durations, and saved files are checked by walking their ADTS frames.
 */
package speech

import android.media.MediaCodec
import android.media.MediaFormat
import com.alibaba.fastjson.JSON
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class NlsTranscriberTest {

    /** Serves the given PCM, then reads of nothing; readResult, when set, answers every read instead. */
    class Mic(private val pcm: ByteArray, private val readResult: Int? = null) : ShadowAudioRecord.AudioRecordSource {
        /**
         * Next unread byte; once it reaches pcm.size, every read answers 0 bytes, not an
         * end-of-stream code.
         */
        private var pos = 0
        /**
         * Opens on the read that takes the last byte (on the first read when pcm is empty), and
         * never when readResult is set.
         */
        val usedUp = CountDownLatch(1)

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (readResult != null) return readResult
            val n = minOf(sizeInBytes, pcm.size - pos)
            System.arraycopy(pcm, pos, audioData, offsetInBytes, n)
            pos += n
            if (pos == pcm.size) usedUp.countDown()
            return n
        }
    }

    class Listener : NlsTranscriber.TranscribeCallback {
        val results = CopyOnWriteArrayList<String>()
        val errors = CopyOnWriteArrayList<String>()
        val levels = CopyOnWriteArrayList<Float>()
        val done = CountDownLatch(1)
        /**
         * Set before done counts down, so after await() it holds the thread that delivered the
         * callback.
         */
        @Volatile var sdkThread: Thread? = null

        override fun onResult(text: String) {
            results += text
            sdkThread = Thread.currentThread()
            done.countDown()
        }

        override fun onRmsChanged(rms: Float) {
            levels += rms
            sdkThread = Thread.currentThread()
        }

        override fun onError(code: Int, message: String) {
            errors += message
            sdkThread = Thread.currentThread()
            done.countDown()
        }

        fun await() = assertTrue("no result or error", done.await(10, TimeUnit.SECONDS))

        /** Waits for the result, then for the SDK's dialog, whose thread delivered it, to close. */
        fun awaitClose() {
            await()
            // Joining that thread lets the dialog close, so a following startRecognition on this
            // transcriber is not refused as busy.
            sdkThread!!.join(10_000)
        }
    }

    private val transcribers = mutableListOf<NlsTranscriber>()

    companion object {
        /** The device's AAC encoder is the host's part: Robolectric's copies its input, PCM here. */
        fun registerHostEncoder() = ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(16384, 16384) { input, output -> output.put(input) }
        )
    }

    @Before
    fun setUp() = registerHostEncoder()

    @After
    fun release() {
        transcribers.forEach { it.destroy() }
        ShadowAudioRecord.clearSource()
    }

    private fun ready(): NlsTranscriber =
        NlsTranscriber().also { it.initSdk(null, "test-device"); transcribers += it }

    /** 640-sample frames: a tone when voiced, else silence. */
    private fun pcm(vararg frames: Pair<Int, Boolean>): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var t = 0
        for ((count, voiced) in frames) {
            repeat(count * NlsTranscriber.frameSamples) {
                // Amplitude 8000 gives a voiced frame an RMS of about 8000/√2 ≈ 5657; silence
                // gives exactly 0.
                val s = if (voiced) (8000 * sin(2 * Math.PI * 440 * t / 16000.0)).toInt() else 0
                out.write(s and 0xFF)
                out.write((s shr 8) and 0xFF)
                t++
            }
        }
        return out.toByteArray()
    }

    /**
     * Stopping only after the microphone is drained lets every sentence be heard; awaitClose then
     * keeps the next start from finding the dialog alive.
     */
    private fun record(transcriber: NlsTranscriber, mic: Mic, savePath: String? = null): Listener {
        val listener = Listener()
        ShadowAudioRecord.setSourceProvider { mic }
        transcriber.startRecognition("key", savePath, listener)
        assertTrue("microphone not read to the end", mic.usedUp.await(10, TimeUnit.SECONDS))
        transcriber.stopRecognition()
        listener.awaitClose()
        return listener
    }

    // 12 voiced frames (0.48 s), 15 silent (0.6 s, past the sentence gap), 8 voiced (0.32 s)
    private val twoPhrases = pcm(12 to true, 15 to false, 8 to true)

    @Test
    fun initSdkBuildsInitParamsWithDefaultOrGivenUrl() {
        val params = JSON.parseObject(ready().buildInitParams())
        assertEquals("wss://dashscope.aliyuncs.com/api-ws/v1/inference", params.getString("url"))
        assertEquals("test-device", params.getString("device_id"))

        val given = NlsTranscriber().also { transcribers += it }
        given.initSdk("wss://localhost:9/asr", null)
        assertEquals("wss://localhost:9/asr", JSON.parseObject(given.buildInitParams()).getString("url"))
    }

    @Test
    fun transcribeJoinsSentencesAndReportsLevels() {
        val listener = record(ready(), Mic(twoPhrases))

        // 0.48 s is 12 × 640 = 7680 samples. The 400 ms gap is 6400 samples, reached on the 10th
        // silent frame, and the other 5 silent frames join no sentence. Then 8 × 640 = 5120
        // samples (0.32 s) close on stop, and both texts arrive in one result.
        assertEquals(listOf("[0.48s][0.32s]"), listener.results)
        assertEquals(emptyList<String>(), listener.errors)
        assertTrue(listener.levels.any { it > 5000f })
        assertTrue(listener.levels.contains(0f))
    }

    @Test
    fun savedRecordingIsAdtsFramesAndAppendsOnTheNextStart() {
        val file = File.createTempFile("rec", ".aac").apply { delete() }
        val transcriber = ready()
        val pcmBytes = twoPhrases.size

        record(transcriber, Mic(twoPhrases), file.path)
        assertEquals(pcmBytes, adtsPayloadBytes(file.readBytes()))

        record(transcriber, Mic(twoPhrases), file.path)
        assertEquals(2 * pcmBytes, adtsPayloadBytes(file.readBytes()))

        // The stop finishes even when the encoder holds every input buffer.
        transcriber.initEncoder()
        // Private, so read by reflection; the sequence then queues empty input until
        // dequeueInputBuffer(0) finds no free buffer.
        val codec = NlsTranscriber::class.java.getDeclaredField("encoder")
            .apply { isAccessible = true }.get(transcriber) as MediaCodec
        generateSequence { codec.dequeueInputBuffer(0).takeIf { it >= 0 } }
            .forEach { codec.queueInputBuffer(it, 0, 0, 0, 0) }
        // A daemon thread with a 5 s join turns a hang into a failed assertion instead of a stuck
        // run.
        val stop = Thread { transcriber.stopEncoder() }.apply { isDaemon = true; start(); join(5_000) }
        assertFalse("stopEncoder hangs", stop.isAlive)
    }

    /** Walks the file frame by frame by each header's own length; answers the payload bytes. */
    private fun adtsPayloadBytes(data: ByteArray): Int {
        var pos = 0
        var payload = 0
        while (pos < data.size) {
            val h = IntArray(7) { data[pos + it].toInt() and 0xFF }
            assertEquals(listOf(0xFF, 0xF9, 0x60), h.take(3))
            // The 13-bit frame length, header included, takes the low 2 bits of byte 3, all of
            // byte 4 and the top 3 bits of byte 5. A 1287-byte frame gives 0, 160 and 7, so (160
            // shl 3) or 7 = 1287, with a payload of 1280.
            val frameLen = ((h[3] and 0x03) shl 11) or (h[4] shl 3) or (h[5] shr 5)
            assertTrue(frameLen > 7)
            payload += frameLen - 7
            pos += frameLen
        }
        // The last frame must end exactly at the end of the file.
        assertEquals(data.size, pos)
        return payload
    }

    @Test
    fun errorsReachOnError() {
        val notInit = Listener()
        // Never initialized: the error arrives before startRecognition returns, so no await is
        // needed.
        NlsTranscriber().startRecognition("key", null, notInit)
        assertEquals(listOf("初始化失败"), notInit.errors)

        val noKey = Listener()
        // The dialog's message for the empty key reaches onError unchanged.
        ready().startRecognition("", null, noKey)
        noKey.await()
        assertEquals(listOf("apikey is missing or empty"), noKey.errors)

        val micFailure = Listener()
        ShadowAudioRecord.setSourceProvider { Mic(ByteArray(0), readResult = -3) }
        ready().startRecognition("key", null, micFailure)
        micFailure.await()
        assertEquals(listOf("录音模块异常"), micFailure.errors)

        val busy = ready()
        val first = Listener()
        // Left running: after its two frames, reads answer 0 and only release() stops it, so the
        // second start meets a live dialog.
        val mic = Mic(pcm(2 to true))
        ShadowAudioRecord.setSourceProvider { mic }
        busy.startRecognition("key", null, first)
        assertTrue(mic.usedUp.await(10, TimeUnit.SECONDS))
        val second = Listener()
        busy.startRecognition("key", null, second)
        second.await()
        assertEquals(listOf("实时识别启动失败"), second.errors)
    }

    @Test
    fun stopBeforeInitDoesNothingAndDestroyEndsTheDialog() {
        val listener = Listener()
        val fresh = NlsTranscriber()
        // Must return quietly on a transcriber that was never initialized.
        fresh.stopRecognition()

        val transcriber = ready()
        val mic = Mic(pcm(2 to true))
        ShadowAudioRecord.setSourceProvider { mic }
        transcriber.startRecognition("key", null, listener)
        assertTrue(mic.usedUp.await(10, TimeUnit.SECONDS))
        transcriber.destroy()
        assertFalse(listener.sdkThread!!.isAlive)

        // Once destroyed, it acts as uninitialized; release() then destroys it a second time.
        transcriber.startRecognition("key", null, listener)
        assertEquals(listOf("初始化失败"), listener.errors)
    }
}
