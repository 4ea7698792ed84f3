// Stand-in for the vendor's speech SDK and its cloud service (see README): only what NlsTranscriber uses.
// No network and no speech model: a dialog pulls 16-bit mono PCM from the callback, reports each
// frame's RMS, splits the audio into sentences by energy, and names each sentence by its length.
package com.alibaba.idst.nui

import com.alibaba.fastjson.JSON
import com.alibaba.idst.nui.Constants.AudioState
import com.alibaba.idst.nui.Constants.LogLevel
import com.alibaba.idst.nui.Constants.NuiEvent
import com.alibaba.idst.nui.Constants.VadMode
import java.util.Locale
import kotlin.math.sqrt

class NativeNui {

    companion object {
        /** 640 samples of 16-bit mono PCM. */
        const val FRAME_BYTES = 1280
        /** A frame whose RMS is above this is voiced. */
        const val VOICE_RMS = 500.0
        /** Silence that closes a sentence, in milliseconds. */
        const val SENTENCE_GAP_MS = 400
    }

    private var callback: INativeNuiCallback? = null
    private var sampleRate = 16000
    @Volatile private var dialog: Thread? = null
    @Volatile private var stopRequested = false

    fun GetVersion(): String = "nui stand-in (no network, no speech model)"

    /**
     * Ignores parameters, level and saveLog and always answers 0, whereas the SDK itself reads its
     * settings from parameters.
     */
    fun initialize(callback: INativeNuiCallback, parameters: String, level: LogLevel, saveLog: Boolean): Int {
        this.callback = callback
        return 0
    }

    fun setParams(params: String): Int {
        // Only nls_config.sample_rate is read here and every other setting is ignored, whereas the
        // SDK applies the rest.
        JSON.parseObject(params).getJSONObject("nls_config")?.getInteger("sample_rate")?.let { sampleRate = it }
        return 0
    }

    @Synchronized
    fun startDialog(vadMode: VadMode, dialogParams: String): Int {
        val cb = callback ?: return -1
        if (dialog?.isAlive == true) {
            return -2
        }
        val apiKey = JSON.parseObject(dialogParams).getString("apikey")
        stopRequested = false
        val thread = Thread({ runDialog(cb, apiKey) }, "nui_dialog")
        dialog = thread
        thread.start()
        return 0
    }

    fun stopDialog(): Int {
        stopRequested = true
        return 0
    }

    fun release(): Int {
        stopRequested = true
        dialog?.join()
        dialog = null
        return 0
    }

    private fun runDialog(cb: INativeNuiCallback, apiKey: String?) {
        if (apiKey.isNullOrEmpty()) {
            cb.onNuiEventCallback(NuiEvent.EVENT_ASR_ERROR, 401, 0, null, AsrResult("apikey is missing or empty"))
        } else {
            cb.onNuiEventCallback(NuiEvent.EVENT_TRANSCRIBER_STARTED, 0, 0, null, null)
            cb.onNuiAudioStateChanged(AudioState.STATE_OPEN)
            if (transcribe(cb)) {
                cb.onNuiEventCallback(NuiEvent.EVENT_TRANSCRIBER_COMPLETE, 0, 0, null, null)
            }
        }
        cb.onNuiAudioStateChanged(AudioState.STATE_CLOSE)
    }

    /** Pulls audio until stopped; false when the microphone failed. */
    private fun transcribe(cb: INativeNuiCallback): Boolean {
        val frame = ByteArray(FRAME_BYTES)
        val gapSamples = sampleRate * SENTENCE_GAP_MS / 1000
        var voicedSamples = 0 // of the open sentence, up to its last voiced frame
        var silentSamples = 0 // since the open sentence's last voiced frame
        while (!stopRequested) {
            val len = cb.onNuiNeedAudioData(frame, FRAME_BYTES)
            if (len < 0) {
                cb.onNuiEventCallback(NuiEvent.EVENT_MIC_ERROR, len, 0, null, null)
                return false
            }
            val samples = len / 2
            var sum = 0.0
            for (i in 0 until samples) {
                val s = (frame[2 * i].toInt() and 0xFF) or (frame[2 * i + 1].toInt() shl 8)
                sum += s.toDouble() * s
            }
            val rms = if (samples > 0) sqrt(sum / samples) else 0.0
            cb.onNuiAudioRMSChanged(rms.toFloat())
            if (rms > VOICE_RMS) {
                voicedSamples += silentSamples + samples
                silentSamples = 0
            } else if (voicedSamples > 0) {
                silentSamples += samples
                if (silentSamples >= gapSamples) {
                    endSentence(cb, voicedSamples)
                    voicedSamples = 0
                    silentSamples = 0
                }
            }
        }
        if (voicedSamples > 0) {
            endSentence(cb, voicedSamples)
        }
        return true
    }

    private fun endSentence(cb: INativeNuiCallback, samples: Int) {
        val text = String.format(Locale.ROOT, "[%.2fs]", samples.toDouble() / sampleRate)
        val response = mapOf("payload" to mapOf("output" to mapOf("sentence" to mapOf("text" to text))))
        cb.onNuiEventCallback(NuiEvent.EVENT_SENTENCE_END, 0, 0, null, AsrResult(allResponse = JSON.toJSONString(response)))
    }
}
