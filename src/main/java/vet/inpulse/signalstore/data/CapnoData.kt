/*
 * Decoded capnography waveform: ids, raw metadata string and its samples.
 */
package vet.inpulse.signalstore.data

import vet.inpulse.core.models.record_data.CapnoSample

data class CapnoData(val id: String, val recordId: String, val metadata: String?, val samples: List<CapnoSample>)
