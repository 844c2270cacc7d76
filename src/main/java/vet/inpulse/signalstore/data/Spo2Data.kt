/*
 * Decoded SpO2 waveform: ids, raw metadata string and its samples.
 */
package vet.inpulse.signalstore.data

import vet.inpulse.core.models.record_data.Spo2Sample

data class Spo2Data(val id: String, val recordId: String, val metadata: String?, val samples: List<Spo2Sample>)
