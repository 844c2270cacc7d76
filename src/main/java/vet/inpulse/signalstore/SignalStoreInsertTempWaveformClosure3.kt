/*
 * Follows the same flow as the SpO2 insert, but for two temperature channels. The timestamps pass
 * through differentialCompressLongs and every array becomes a blob. A TempV1 row is then inserted
 * through insertTempWaveform inside signalStore.write, and its QueryResult is returned to the
 * caller.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class SignalStoreInsertTempWaveformClosure3(
    private val timestamps: LongArray,
    private val timestampStorage: Storage,
    private val tempStorage: Storage,
    private val temp1: FloatArray,
    private val temp2: FloatArray,
    private val waveformId: String,
    private val recordId: String,
    private val signalStore: SignalStore,
) : suspend (CoroutineScope) -> QueryResult<Long> {

    override suspend fun invoke(scope: CoroutineScope): QueryResult<Long> {

        // differentialCompressLongs writes into a separate array sized like timestamps.
        val diffedTimestamps = LongArray(timestamps.size)
        differentialCompressLongs(timestamps, diffedTimestamps)

        val timestampBlob = timestampStorage.storeLongArray( diffedTimestamps )
        // Both channels share tempStorage, so TempV1 records that one Storage for both blobs.
        val temp1Blob = tempStorage.storeFloatArray( temp1 )
        val temp2Blob = tempStorage.storeFloatArray( temp2 )

        val temp = TempV1(
            waveformId,
            recordId,
            null,
            timestampStorage,
            timestampBlob,
            tempStorage,
            temp1Blob,
            temp2Blob
        )

        // Print the values for debugging. Return the result of the operation to caller.
        SignalStore.logger.t { "insertTempWaveform(). temp: ${temp}" }
        // Unlike the SpO2 insert, the write block here is an inline lambda rather than a closure
        // class.
        return withContext(signalStore.write) {
            signalStore.db.queryQueries.insertTempWaveform( temp )
        }
    }
}
