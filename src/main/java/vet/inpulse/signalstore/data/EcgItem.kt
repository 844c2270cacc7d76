package vet.inpulse.signalstore.data

/**
 * ECG waveform entry: start time, sampling rate, channel and sample counts.
 */
data class EcgItem(val id: String, val timestamp: Long, val samplingRate: Float, val numChannels: Int, val numSamples: Int)
