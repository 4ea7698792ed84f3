// Stand-in for the vendor's speech SDK and its cloud service (see README): only what NlsTranscriber uses.
package com.alibaba.idst.nui

import com.alibaba.idst.nui.Constants.AudioState
import com.alibaba.idst.nui.Constants.LogLevel
import com.alibaba.idst.nui.Constants.NuiEvent
import com.alibaba.idst.nui.Constants.NuiVprEvent

interface INativeNuiCallback {
    fun onNuiEventCallback(event: NuiEvent?, resultCode: Int, eventArg: Int, kwsResult: KwsResult?, asrResult: AsrResult?)

    /** Fills buffer with up to len bytes of 16-bit mono PCM; answers the count, negative on a failure. */
    fun onNuiNeedAudioData(buffer: ByteArray, len: Int): Int

    fun onNuiAudioStateChanged(state: AudioState?)

    fun onNuiAudioRMSChanged(value: Float)

    fun onNuiVprEventCallback(event: NuiVprEvent?)

    fun onNuiLogTrackCallback(level: LogLevel?, log: String?)
}
