/*
 * Encodes one capnography waveform and inserts it as a single row: timestamps are diffed and
 * stored through the timestamp storage, the three value arrays each go through the shared values
 * storage, and the resulting blobs plus both storage objects are packed into a CapnoV1 record
 * written on the store's write context.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class SignalStoreInsertCapnoWaveformClosure2(
    private val timestamps: LongArray,
    private val timestampStorage: Storage,
    private val valuesStorage: Storage,
    private val etco2: ByteArray,
    private val ico2: ByteArray,
    private val respirationRate: ByteArray,
    private val waveformId: String,
    private val recordId: String,
    private val signalStore: SignalStore,
) : suspend (CoroutineScope) -> QueryResult<Long> {

    override suspend fun invoke(scope: CoroutineScope): QueryResult<Long> {

        // Differential compression
        val diffedTimestamps = LongArray(timestamps.size)
        // The target array is sized to the input, so the diffed array holds exactly one entry per
        // timestamp.
        differentialCompressLongs(timestamps, diffedTimestamps)

        val timestampBlob = timestampStorage.storeLongArray(diffedTimestamps)

        val etco2Blob = valuesStorage.storeByteArray(etco2)

        val ico2Blob = valuesStorage.storeByteArray(ico2)

        val respRateBlob = valuesStorage.storeByteArray(respirationRate)

        val capno = CapnoV1(
            id = waveformId,
            record_id = recordId,
            meta = null,
            timestamp_storage = timestampStorage,
            timestamp = timestampBlob,
            values_storage = valuesStorage,
            etco2 = etco2Blob,
            ico2 = ico2Blob,
            resp_rate = respRateBlob,
        )

        SignalStore.logger.t { "insertCapnoWaveform(). capno: $capno" }

        // Only the insert runs under the write context; all encoding above happens first, on the
        // caller's context.
        return withContext(signalStore.write) {
            signalStore.db.queryQueries.insertCapnoWaveform(capno)
        }
    }
}
