package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter
import kotlinx.serialization.json.Json

/**
 * Stores a [Storage] description in a database column as JSON.
 */
object StorageAdapter : ColumnAdapter<Storage, String> {
    private val json = Json { ignoreUnknownKeys = true }

    override fun decode(databaseValue: String): Storage = json.decodeFromString(Storage.serializer(), databaseValue)

    override fun encode(value: Storage): String = json.encodeToString(Storage.serializer(), value)
}
