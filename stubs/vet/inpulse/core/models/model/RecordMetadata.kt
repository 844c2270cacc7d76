// Stand-in for the inpulse core models module (vet.inpulse.core.models.model): metadata stored with a monitoring record.
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class RecordMetadata(
    val deviceSerial: String? = null,
    val appVersion: String? = null,
) {
    companion object {
        private val format = Json { ignoreUnknownKeys = true }

        fun fromJson(json: String): RecordMetadata = format.decodeFromString(serializer(), json)
    }
}
