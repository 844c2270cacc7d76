/*
 * Decoded ECG pulse waveform: ids, optional typed metadata and pulse timestamps.
 */
package vet.inpulse.signalstore.data

data class EcgPulseData(val id: String, val recordId: String, val metadata: EcgPulseMetadata?, val timestamps: LongArray)
