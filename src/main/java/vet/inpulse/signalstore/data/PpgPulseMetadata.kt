/*
 * Serializable PPG pulse metadata; V1 is its single variant and holds a raw version number.
 */
package vet.inpulse.signalstore.data

import kotlinx.serialization.Serializable

@Serializable
sealed class PpgPulseMetadata {
    @Serializable
    data class V1(val rawVersion: Int) : PpgPulseMetadata()
}
