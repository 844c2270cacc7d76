/*
 * ECG pulse entry that carries only its waveform id.
 */
package vet.inpulse.signalstore.data

data class EcgPulseItem(val id: String)
