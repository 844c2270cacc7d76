/*
 * Builds one NIBP waveform row from the captured fields and blob, and inserts it when invoked as a
 * suspending function of a coroutine scope; any metadata is turned into JSON first.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import vet.inpulse.signalstore.data.NibpMetadata

internal class SignalStoreInsertNibpClosure6(
    private val metadata: NibpMetadata?,
    private val startDeflationIndex: Int,
    private val samplingRate: Float,
    private val waveformId: String,
    private val recordId: String,
    private val timestamp: Long,
    private val storage: Storage,
    private val blob: ByteArray,
    private val store: SignalStore,
) : suspend (CoroutineScope) -> QueryResult<Long> {

    override suspend fun invoke(scope: CoroutineScope): QueryResult<Long> {
        // Null metadata stays null in the row rather than being encoded.
        val metadata = metadata?.let { store.json.encodeToString(NibpMetadata.serializer(), it) }
        val nibp = NibpV1(
            waveformId,
            recordId,
            metadata,
            timestamp,
            startDeflationIndex.toLong(),
            storage,
            blob,
            samplingRate.toDouble()
        )
        SignalStore.logger.t { "insertNibp(): nibp: $nibp" }
        // This closure switches to store.write itself, unlike the ECG and SpO2 closures, which run
        // their query on the caller's context.
        return withContext(store.write) {
            store.db.queryQueries.insertNibpWaveform(nibp)
        }
    }
}
