/*
 * Carries one nullable Long sum, where null means no total was produced.
 */
package vet.inpulse.signalstore

data class TotalEcgBlobSize(
    val sum: Long?,
)
