/*
 * Encodes an SpO2 batch and inserts it as one row. The timestamps pass through
 * differentialCompressLongs, and each array becomes a blob through its Storage. The resulting
 * Spo2V1 is handed to SignalStoreInsertSpo2Closure2x2, which runs on signalStore.write.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class SignalStoreInsertSpo2Closure2(
    private val timestamps: LongArray,
    private val timestampStorage: Storage,
    private val spo2Storage: Storage,
    private val spo2: FloatArray,
    private val waveformId: String,
    private val recordId: String,
    private val signalStore: SignalStore,
) : suspend (CoroutineScope) -> QueryResult<Long> {

    override suspend fun invoke(scope: CoroutineScope): QueryResult<Long> {

        val diffedTimestamps = LongArray(timestamps.size)
        differentialCompressLongs(timestamps, diffedTimestamps)

        // The blobs are built before the context switch, so only the database write runs on
        // signalStore.write.
        val timestampBlob = timestampStorage.storeLongArray( diffedTimestamps )
        val spo2Blob = spo2Storage.storeFloatArray( spo2 )

        // Each Storage is kept in the row next to the blob it produced.
        val insert = Spo2V1(
            waveformId,
            recordId,
            null,
            timestampStorage,
            timestampBlob,
            spo2Storage,
            spo2Blob
        )

        // Print the values for debugging. Return the result of the operation to caller.
        SignalStore.logger.t { "insertSpo2(). spo2: ${insert}" }
        return withContext(signalStore.write, SignalStoreInsertSpo2Closure2x2(signalStore, insert))
    }
}
