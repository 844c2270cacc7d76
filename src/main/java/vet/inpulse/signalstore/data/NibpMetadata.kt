/*
 * Serializable NIBP pressure results; each defaults to null when absent.
 */
package vet.inpulse.signalstore.data

import kotlinx.serialization.Serializable

@Serializable
data class NibpMetadata(val systolic: Float? = null, val diastolic: Float? = null, val mean: Float? = null)
