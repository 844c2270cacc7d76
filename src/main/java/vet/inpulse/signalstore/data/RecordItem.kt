/*
 * Record entry with decoded patient, record metadata and optional finish time.
 */
package vet.inpulse.signalstore.data

import vet.inpulse.core.models.model.RecordMetadata

data class RecordItem(val id: String, val patient: PatientData?, val metadata: RecordMetadata?, val finished: Long?)
