/*
 * NIBP entry listing a measurement id and its timestamp.
 */
package vet.inpulse.signalstore.data

data class NibpItem(val id: String, val timestamp: Long)
