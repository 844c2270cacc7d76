/*
 * Total PPG blob size from a query, null when nothing matched.
 */
package vet.inpulse.signalstore

data class TotalPpgBlobSize(
    val sum: Long?,
)
