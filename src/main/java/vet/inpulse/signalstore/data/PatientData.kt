/*
 * Serializable patient info; species is optional and defaults to null.
 */
package vet.inpulse.signalstore.data

import kotlinx.serialization.Serializable

@Serializable
data class PatientData(val name: String, val species: String? = null)
