/*
 * Runs streaming speech transcription through a native recognition SDK (NativeNui), with an option
 * to also save the microphone audio as AAC. The class is passed to nui.initialize as its own
 * callback. The SDK then pulls microphone PCM through onNuiNeedAudioData and reports audio state
 * and recognition events back. Calls must come in order: initSdk starts a handler thread and
 * initializes the SDK, startRecognition creates the AudioRecord and posts runStartDialog to that
 * thread, and stopRecognition posts stopDialog. Sentence-end texts build up in transcript and
 * reach the callback once, on completion. When savePath is set, each chunk read is also encoded
 * and appended to that file.
 */
package speech

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.alibaba.idst.nui.AsrResult
import com.alibaba.idst.nui.Constants.AudioState
import com.alibaba.idst.nui.Constants.LogLevel
import com.alibaba.idst.nui.Constants.NuiEvent
import com.alibaba.idst.nui.Constants.NuiVprEvent
import com.alibaba.idst.nui.Constants.VadMode
import com.alibaba.idst.nui.INativeNuiCallback
import com.alibaba.idst.nui.KwsResult
import com.alibaba.idst.nui.NativeNui
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

@Suppress("PropertyName", "SameParameterValue")
class NlsTranscriber: INativeNuiCallback {

    /**
     * Receives results. onResult gets the joined sentence texts once per completed transcription,
     * and onRmsChanged forwards the SDK's level values. Every onError call made by this class
     * passes code -1 with a message.
     */
    interface TranscribeCallback {
        fun onResult(text: String)
        fun onRmsChanged(rms: Float)
        fun onError(code: Int, message: String)
    }

    companion object {
        private const val TAG = "NLSTrans"
        /**
         * Used only to size the AudioRecord buffer: 4 * 640 = 2560 bytes.
         */
        const val frameSamples = 640

        @JvmStatic
        fun runStartDialog(transcriber: NlsTranscriber) {
            val nlsConfigParams = transcriber.buildStartParams()
            Log.i(TAG, "[start] nui set params $nlsConfigParams")
            transcriber.nui.setParams(nlsConfigParams)

            val retStartDialog: Int = transcriber.nui.startDialog(VadMode.TYPE_P2T, transcriber.buildDialogParams())
            Log.i(TAG, "[start] done with $retStartDialog")
            if (retStartDialog != 0) transcriber.callback?.onError(-1, "实时识别启动失败")
        }
    }

    /**
     * One SDK instance per transcriber. destroy releases it.
     */
    val nui: NativeNui = NativeNui()
    private var audioRecord: AudioRecord? = null
    private var handler: Handler? = null
    /**
     * Set true only when initialize returns 0, and cleared by destroy. It guards start and stop,
     * and it stops initSdk from initializing twice.
     */
    private var initialized = false
    /**
     * Collects sentence-end texts. It is reset on the started event and after each complete event.
     */
    private var transcript = ""

    /**
     * A non-null value turns on AAC saving. It is set to null when the file cannot be opened.
     */
    private var savePath: String? = null
    private var callback: TranscribeCallback? = null
    /**
     * Opened lazily on the first successful audio read, and closed on the pause and close audio
     * states.
     */
    private var outputStream: OutputStream? = null
    private var encoder: MediaCodec? = null
    /**
     * Shared by encodeAudio and stopEncoder. Each reads size and flags right after its own
     * dequeue.
     */
    private val bufferInfo = MediaCodec.BufferInfo()

    /**
     * Sent as the apikey value in the dialog params.
     */
    private var appKey: String? = ""
    private var url = ""
    private var unused = ""
    private var deviceId = ""

    // Prepends a 7-byte ADTS header (AAC LC, 16 kHz, mono) to a raw AAC frame
    fun addAdtsHeader(data: ByteArray, packetLen: Int): ByteArray {
        // The length counts the header as well, so a 100-byte packet gives a 107-byte result. data
        // must hold at least packetLen bytes or arraycopy throws.
        val adtsLen = packetLen + 7
        val header = byteArrayOf(
            0xFF.toByte(),
            0xF9.toByte(),
            0x60.toByte(),
            ((adtsLen shr 11) or 0x40).toByte(),
            ((adtsLen and 0x7FF) shr 3).toByte(),
            (((adtsLen and 0x07) shl 5) or 0x1F).toByte(),
            0xFC.toByte()
        )
        val result = ByteArray(adtsLen)
        System.arraycopy(header, 0, result, 0, 7)
        System.arraycopy(data, 0, result, 7, packetLen)
        return result
    }

    /**
     * The encoder is drained and released before the SDK is released. Clearing initialized lets a
     * later initSdk run initialize again.
     */
    fun destroy() {
        Log.i(TAG, "destroy")
        stopEncoder()
        nui.release()
        initialized = false
    }

    /**
     * Any exception thrown by initialize is treated as result -1. Only a return of 0 counts as
     * success.
     */
    fun initNui(): Boolean {
        Log.i(TAG, "[init] init nui")
        var ret: Int
        try {
            ret = nui.initialize(
                this,
                buildInitParams(),
                LogLevel.LOG_LEVEL_DEBUG,
                false
            )
        } catch (e: Exception) {
            Log.e(TAG, "[init] error:" + e.message)
            ret = -1
        }
        Log.i(TAG, "[init] result = $ret")
        if (ret == 0) {
            initialized = true
        }
        return ret == 0
    }

    /**
     * Each call feeds at most one input chunk and takes at most one output buffer, each wait
     * lasting up to 10000 microseconds. Output that is not ready yet is picked up by later calls
     * or by the drain in stopEncoder. Any exception is logged and that chunk is dropped.
     */
    fun encodeAudio(pcmData: ByteArray, readLen: Int) {
        if (encoder == null) {
            return
        }

        try {
            val inputIndex = encoder!!.dequeueInputBuffer(10000)
            if (inputIndex >= 0) {
                val inputBuffer = encoder!!.getInputBuffer(inputIndex)
                inputBuffer?.clear()
                inputBuffer?.put(pcmData, 0, readLen)
                // Every frame is queued with presentation time 0 and no flags.
                encoder!!.queueInputBuffer(inputIndex, 0, readLen, 0, 0)
            }

            val encodeIndex =
                encoder!!.dequeueOutputBuffer(bufferInfo, 10000)

            if (encodeIndex >= 0) {
                val outputBuffer = encoder!!.getOutputBuffer(encodeIndex)
                if (outputBuffer != null && bufferInfo.size > 0) {
                    val aacData = ByteArray(bufferInfo.size)
                    // ByteBuffer.get copies bufferInfo.size bytes from the buffer's position into
                    // aacData.
                    outputBuffer[aacData]
                    val adtsData: ByteArray = addAdtsHeader(
                        aacData,
                        bufferInfo.size
                    )
                    outputStream?.write(adtsData)
                    Log.d(TAG, "[AAC] Wrote " + bufferInfo.size + " bytes")
                }
                // The buffer is released whether or not it was written, so the codec can reuse it.
                encoder!!.releaseOutputBuffer(encodeIndex, false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "[AAC] Encoding error: " + e.message)
            e.printStackTrace()
        }
    }

    /**
     * Produces JSON of the form {"apikey": appKey}. It returns an empty string if building fails.
     */
    fun buildDialogParams(): String {
        var params = ""
        try {
            val nlsConfig = JSONObject()
            nlsConfig.put("apikey", appKey)
            params = nlsConfig.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The params carry the API key, so only their size is logged
        Log.i(TAG, "dialog params built, length=${params.length}")
        return params
    }

    fun buildInitParams(): String {
        var str = ""
        try {
            val msg = JSONObject()
            msg.put("device_id", deviceId)

            // Writes the default back into the url field, so it persists for later builds.
            if (url.isEmpty()) {
                url = "wss://dashscope.aliyuncs.com/api-ws/v1/inference"
            }
            msg.put("url", url)

            msg.put("save_wav", "false")
            msg.put("max_log_file_size", 50 * 1024 * 1024)
            msg.put(
                "log_track_level",
                LogLevel.toInt(LogLevel.LOG_LEVEL_DEBUG).toString()
            )
            msg.put("service_mode", "1")
            str = msg.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.i(TAG, "InsideUserContext:$str")
        return str
    }

    /**
     * Nests the recognition settings under "nls_config". The sample rate of 16000 matches the
     * AudioRecord and the encoder. It returns an empty string on JSONException.
     */
    fun buildStartParams(): String {
        try {
            val nls_config = JSONObject()
            nls_config.put("sr_format", "opus")
            nls_config.put("model", "fun-asr-realtime")
            nls_config.put("sample_rate", 16000)
            nls_config.put("semantic_punctuation_enabled", true)

            val params = JSONObject()
            params.put("nls_config", nls_config)
            params.put("service_type", 4)
            return params.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ""
    }


    /**
     * Creates the encoder only while the field is null, so repeated starts reuse the running
     * encoder until stopEncoder clears it. The mono 16 kHz format matches the recorded PCM and the
     * fixed header in addAdtsHeader.
     */
    fun initEncoder() {
        try {
            if (encoder == null) {
                val format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    16000,  // sampleRateInHz
                    1 // channelCount (1 for MONO)
                )

                format.setInteger(
                    MediaFormat.KEY_BIT_RATE,
                    64000  // bitRate (64kbps)
                )

                format.setInteger(
                    MediaFormat.KEY_MAX_INPUT_SIZE,
                    16384  // bufferSize
                )

                format.setInteger(
                    MediaFormat.KEY_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC
                )

                encoder =
                    MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                encoder!!.configure(
                    format,
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE
                )
                encoder!!.start()

                Log.i(TAG, "[AAC] Encoder initialized")
            }
        } catch (e: Exception) {
            Log.e(TAG, "[AAC] Failed to initialize encoder: " + e.message)
            e.printStackTrace()
        }
    }

    /**
     * url and deviceId are stored even when the SDK is already initialized. They are read only by
     * buildInitParams during initialize, so changes take effect only after destroy and a new
     * initSdk.
     */
    fun initSdk(url: String?, deviceId: String?) {
        Log.i(TAG, "[init]")
        val nuiVer = nui.GetVersion()
        Log.i(TAG, "current sdk version: $nuiVer")
        if (!TextUtils.isEmpty(url)) {
            this.url = url.toString()
        }
        if (!TextUtils.isEmpty(deviceId)) {
            this.deviceId = deviceId.toString()
        }
        Log.i(TAG, "Get access ->\n URL:" + this.url)

        if (initialized) {
            return
        }

        // A handler left by a failed init or by destroy is replaced, so its thread is quit.
        handler?.looper?.quitSafely()
        // This single thread runs startDialog and stopDialog in the order they were posted, away
        // from the caller's thread.
        val sdkThread = HandlerThread("nls_thread")
        sdkThread.start()
        handler = Handler(sdkThread.looper)

        val ok = initNui()
        if (ok) {
            Log.i(TAG, "[init] success")
        } else {
            Log.i(TAG, "[init] failed")
        }
    }

    /**
     * The settings are stored before the initialized check, so a callback passed to a failed start
     * still receives its error. The recorder is created here but only starts recording on the
     * SDK's open state.
     */
    fun startRecognition(appKey: String?, savePath: String?, cb: TranscribeCallback?) {
        Log.i(TAG, "[start]")
        this.appKey = appKey
        this.savePath = savePath
        this.callback = cb

        if (!initialized) {
            Log.i(TAG, "[start] not init")
            callback?.onError(-1, "初始化失败")
            return
        }

        // create audio recorder
        try {
            if (audioRecord == null) {
                val minBufferSize = 4 * frameSamples

                audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.DEFAULT,
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize
                )

                Log.d(TAG, "[start] AudioRecorder new with sr 16000")
            } else {
                Log.w(TAG, "[start] AudioRecorder has been new with sr16000")
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "[start] AudioRecord init error:" + e.message)
            callback?.onError(-1, "录音初始化失败")
            return
        }
        // The encoder is needed only when audio is being saved.
        if (this.savePath != null) {
            initEncoder()
        }
        // handler is non-null here, because initialized becomes true only after initSdk has
        // created it.
        handler!!.post { runStartDialog(this) }
    }

    /**
     * Posted to the same thread as runStartDialog, so a stop never runs before a pending start.
     * The recorder and file are then handled through the audio state callbacks.
     */
    fun stopRecognition() {
        Log.i(TAG, "[stop]")
        if (!initialized) {
            Log.i(TAG, "[stop] not init")
            return
        }
        handler!!.post(object : Runnable {
            override fun run() {
                val retStopDialog: Int = nui.stopDialog()
                Log.i(TAG, "[stop] cancel dialog $retStopDialog end")
            }
        })
    }

    fun stopEncoder() {
        try {
            if (encoder != null) {
                // Returns true only when an input buffer was free and end-of-stream was queued
                // into it.
                fun queueEndOfStream(): Boolean {
                    val inputIndex = encoder!!.dequeueInputBuffer(10000)
                    if (inputIndex >= 0) {
                        encoder!!.queueInputBuffer(
                            inputIndex,
                            0,
                            0,
                            0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        )
                    }
                    return inputIndex >= 0
                }
                var endQueued = queueEndOfStream()

                // The loop ends only when a buffer carries the end-of-stream flag. Every frame
                // still pending is written before stop and release. When no input buffer was free
                // above, end-of-stream is queued once draining has freed one.
                var outputDone = false
                while (!outputDone) {
                    val index =
                        encoder!!.dequeueOutputBuffer(bufferInfo, 10000)
                    if (index >= 0) {
                        if (bufferInfo.size > 0) {
                            val buffer = encoder!!.getOutputBuffer(index)
                            if (buffer != null) {
                                val aacData =
                                    ByteArray(bufferInfo.size)
                                buffer[aacData]
                                val adtsData = addAdtsHeader(
                                    aacData,
                                    bufferInfo.size
                                )
                                outputStream?.write(adtsData)
                            }
                        }

                        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true
                        }
                        encoder!!.releaseOutputBuffer(index, false)
                    } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !endQueued) {
                        endQueued = queueEndOfStream()
                    }
                }

                // The field is set to null so the next initEncoder builds a fresh codec.
                encoder!!.stop()
                encoder!!.release()
                encoder = null

                Log.i(TAG, "[AAC] Encoder stopped")
            }
        } catch (e: Exception) {
            Log.e(TAG, "[AAC] Failed to stop encoder: " + e.message)
            e.printStackTrace()
        }
    }

    override fun onNuiAudioRMSChanged(value: Float) {
        callback?.onRmsChanged(value)
    }

    /**
     * The SDK drives the recorder through these states. Open starts capture. Close releases the
     * recorder and finishes the encoder before closing the file. Pause stops capture and closes
     * the file but keeps the encoder, and the next read reopens the file in append mode.
     */
    override fun onNuiAudioStateChanged(state: AudioState?) {
        Log.i(TAG, "[state] onNuiAudioStateChanged")
        if (state == AudioState.STATE_OPEN) {
            Log.i(TAG, "audio recorder start")
            audioRecord?.startRecording()
            Log.i(TAG, "audio recorder start done")
        } else if (state == AudioState.STATE_CLOSE) {
            Log.i(TAG, "audio recorder close")
            audioRecord?.release()
            audioRecord = null
            // This must come before the stream is closed, because the drain writes the final
            // frames to outputStream.
            stopEncoder()
            try {
                if (outputStream != null) {
                    outputStream!!.flush()
                    outputStream!!.close()
                    outputStream = null
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else if (state == AudioState.STATE_PAUSE) {
            Log.i(TAG, "audio recorder pause")
            audioRecord?.stop()
            try {
                if (outputStream != null) {
                    outputStream!!.flush()
                    outputStream!!.close()
                    outputStream = null
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Only the started, complete, sentence-end, ASR-error and mic-error events change state or
     * call back. The other events are only logged.
     */
    override fun onNuiEventCallback(
        event: NuiEvent?,
        resultCode: Int,
        eventArg: Int,
        kwsResult: KwsResult?,
        asrResult: AsrResult?
    ) {
        Log.i(TAG, "[callback] event=$event resultCode=$resultCode")
        if (event == NuiEvent.EVENT_TRANSCRIBER_STARTED) {
            // reset result
            transcript = ""
        } else if (event == NuiEvent.EVENT_TRANSCRIBER_COMPLETE) {
            Log.i(TAG, "[callback][complete] result=$transcript")
            callback?.onResult(transcript)
            transcript = ""
        } else if (event == NuiEvent.EVENT_SENTENCE_START) {
            // pass
        } else if (event == NuiEvent.EVENT_SENTENCE_END) {
            // Reads payload.output.sentence.text from the full response. Sentences "Hello," and "
            // world" leave transcript as "Hello, world".
            val responseJson = JSON.parseObject(asrResult!!.allResponse)
            val payloadJson = responseJson.getJSONObject("payload")
            val outputJson = payloadJson.getJSONObject("output")
            val sentence = outputJson.getJSONObject("sentence")
            val finalResult = sentence.getString("text")
            if (finalResult != null) {
                transcript += finalResult
                Log.i(TAG, "[callback][sentence] result=$finalResult")
            } else {
                Log.i(TAG, "[callback][sentence] result=")
            }
        } else if (event == NuiEvent.EVENT_VAD_START) {
        } else if (event == NuiEvent.EVENT_VAD_END) {
        } else if (event == NuiEvent.EVENT_ASR_ERROR) {
            Log.e(TAG, "asrResult=" + asrResult!!.asrResult)
            Log.e(TAG, "resultCode=$resultCode")
            // The SDK's own error text is passed on as the message.
            callback?.onError(-1, asrResult.asrResult)
        } else if (event == NuiEvent.EVENT_MIC_ERROR) {
            Log.e(TAG, "resultCode=$resultCode")
            callback?.onError(-1, "录音模块异常")
        }
    }

    override fun onNuiLogTrackCallback(level: LogLevel?, log: String?) {
    }

    /**
     * Returns the number of bytes read, or -1 when there is no usable recorder. A negative result
     * from AudioRecord.read is passed to the SDK unchanged, and only a positive count is saved.
     */
    override fun onNuiNeedAudioData(buffer: ByteArray, len: Int): Int {
        if (audioRecord == null) {
            return -1
        }
        if (audioRecord!!.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "[audio] audio recorder not init")
            return -1
        }
        val readLen = audioRecord!!.read(buffer, 0, len)
        if (savePath != null && readLen > 0) {
            if (outputStream == null) {
                try {
                    // Opens in append mode, so audio from later starts or pauses is added to the
                    // same file.
                    outputStream = FileOutputStream(savePath, true)
                } catch (e: IOException) {
                    e.printStackTrace()
                    // Reported once: the recording is not saved, and transcription goes on.
                    savePath = null
                    callback?.onError(-1, "录音保存失败")
                }
            }
            // Both must exist. If the encoder failed to start, the file is opened but nothing is
            // written to it.
            if (outputStream != null && encoder != null) {
                encodeAudio(buffer, readLen)
            }
        }
        return readLen
    }

    override fun onNuiVprEventCallback(event: NuiVprEvent?) {
    }

}
