// Stand-in for the vendor's speech SDK and its cloud service (see README): only what NlsTranscriber uses.
package com.alibaba.idst.nui

object Constants {
    enum class AudioState { STATE_OPEN, STATE_PAUSE, STATE_CLOSE }

    enum class LogLevel {
        LOG_LEVEL_DEBUG;

        companion object {
            @JvmStatic
            fun toInt(level: LogLevel): Int = level.ordinal
        }
    }

    enum class NuiEvent {
        EVENT_TRANSCRIBER_STARTED,
        EVENT_TRANSCRIBER_COMPLETE,
        EVENT_SENTENCE_START,
        EVENT_SENTENCE_END,
        EVENT_VAD_START,
        EVENT_VAD_END,
        EVENT_ASR_ERROR,
        EVENT_MIC_ERROR
    }

    enum class NuiVprEvent

    enum class VadMode { TYPE_P2T }
}
