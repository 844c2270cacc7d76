/*
 * ECG samples split into one float array per lead, plus lead-off values.
 */
package vet.inpulse.signalstore

data class SignalStoreEcgChannels(val leads: List<FloatArray>, val leadOffs: List<Int>)
