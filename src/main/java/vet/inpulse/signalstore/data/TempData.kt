/*
 * Decoded temperature waveform: ids, raw metadata string and its samples.
 */
package vet.inpulse.signalstore.data

import vet.inpulse.core.models.record_data.TempSample

data class TempData(val id: String, val recordId: String, val metadata: String?, val samples: List<TempSample>)
