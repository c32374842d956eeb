// Stand-in for sherpa-onnx's offline TTS configuration (served by no registry here): the fields BuiltInVoice sets.
package com.k2fsa.sherpa.onnx

/** Asset-relative paths of the model, its lexicon and its token table. */
data class OfflineTtsVitsModelConfig(val model: String, val lexicon: String, val tokens: String)

data class OfflineTtsModelConfig(val vits: OfflineTtsVitsModelConfig, val numThreads: Int, val provider: String)

data class OfflineTtsConfig(val model: OfflineTtsModelConfig)

/** Mono samples in -1..1 at [sampleRate] Hz. */
class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)
