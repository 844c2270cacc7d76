/*
 * PPG waveform entry: id, sampling rate and start timestamp.
 */
package vet.inpulse.signalstore.data

data class PpgItem(val id: String, val samplingRate: Float, val timestamp: Long)
