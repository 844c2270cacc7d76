/*
 * PPG sample total from a query, null if no rows were summed.
 */
package vet.inpulse.signalstore

data class TotalPpgSamples(
    val sum: Long?,
)
