/*
 * SpO2 waveform entry that carries only its waveform id.
 */
package vet.inpulse.signalstore.data

data class Spo2Item(val id: String)
