/*
 * PPG pulse entry that carries only its waveform id.
 */
package vet.inpulse.signalstore.data

data class PpgPulseItem(val id: String)
