/*
 * Decoded NIBP measurement: timestamp, deflation start index, raw samples and metadata.
 */
package vet.inpulse.signalstore.data

data class NibpData(
    val id: String,
    val recordId: String,
    val timestamp: Long,
    val startDeflationIndex: Int,
    val rawData: FloatArray,
    val metadata: NibpMetadata?,
)
