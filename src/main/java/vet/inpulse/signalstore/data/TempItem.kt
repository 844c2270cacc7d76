/*
 * Temperature waveform entry that carries only its waveform id.
 */
package vet.inpulse.signalstore.data

data class TempItem(val id: String)
