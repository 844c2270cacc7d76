/*
 * Decoded PPG pulse waveform: ids, optional typed metadata and pulse timestamps.
 */
package vet.inpulse.signalstore.data

data class PpgPulseData(val id: String, val recordId: String, val metadata: PpgPulseMetadata?, val timestamps: LongArray)
