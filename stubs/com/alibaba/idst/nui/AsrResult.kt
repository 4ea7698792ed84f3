// Stand-in for the vendor's speech SDK and its cloud service (see README): only what NlsTranscriber uses.
package com.alibaba.idst.nui

/** asrResult: the service's message on an error; allResponse: the service's JSON for a sentence. */
class AsrResult(val asrResult: String = "", val allResponse: String = "")
