/*
 * Capnography entry that carries only its waveform id.
 */
package vet.inpulse.signalstore.data

data class CapnoItem(val id: String)
