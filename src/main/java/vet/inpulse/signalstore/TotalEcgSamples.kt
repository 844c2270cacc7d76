/*
 * ECG sample total from a query; null when there were no rows.
 */
package vet.inpulse.signalstore

data class TotalEcgSamples(
    val sum: Long?,
)
