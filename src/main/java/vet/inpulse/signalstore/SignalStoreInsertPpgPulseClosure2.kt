/*
 * Delta-encodes a slice of PPG pulse timestamps, stores it as a blob through the given storage,
 * wraps optional algorithm metadata in JSON and inserts the pulse row on the store's write
 * context.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import vet.inpulse.core.models.utils.SignalProcessingAlgorithmVersion
import vet.inpulse.signalstore.data.PpgPulseMetadata

internal class SignalStoreInsertPpgPulseClosure2(
    private val timestamps: LongArray,
    private val offset: Int,
    private val length: Int,
    private val timestampStorage: Storage,
    private val algorithmVersion: SignalProcessingAlgorithmVersion?,
    private val waveformId: String,
    private val recordId: String,
    private val store: SignalStore,
) : suspend (CoroutineScope) -> QueryResult<Long> {

    override suspend fun invoke(scope: CoroutineScope): QueryResult<Long> {
        // Timestamps are stored as differences between neighbours
        val diffedTimestamps = LongArray(length).apply {
            // Encodes the length entries of timestamps starting at offset into this array of the
            // same size.
            differentialCompressLongs(timestamps, this, offset, length = length)
        }

        val timestampBlob = timestampStorage.storeLongArray(diffedTimestamps)
        // A missing version or rawVersion yields null metadata, which is serialized as JSON null
        // in meta.
        val metadata: PpgPulseMetadata? = algorithmVersion?.rawVersion?.let { PpgPulseMetadata.V1(it) }

        val ppgPulse = PpgPulseV1(
            waveformId,
            recordId,
            meta = store.json.encodeToString(PpgPulseMetadata.serializer().nullable, metadata),
            timestampStorage,
            timestampBlob,
        )

        SignalStore.logger.t { "insertPpgPulse(): ppgPulse: $ppgPulse" }
        // The returned QueryResult comes straight from insertPpgPulseWaveform, which is executed
        // inline in the write context rather than through a separate closure object.
        return withContext(store.write) {
            store.db.queryQueries.insertPpgPulseWaveform(ppgPulse)
        }
    }
}
