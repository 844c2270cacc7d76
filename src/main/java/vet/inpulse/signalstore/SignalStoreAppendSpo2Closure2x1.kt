/*
 * Performs only the final SpO2 write, with the existence flag and the encoded blob supplied by the
 * caller. If the flag is true, the blob is appended to the row keyed by waveformId. If it is
 * false, a new Spo2V1Uncompressed row is inserted.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult
import kotlinx.coroutines.CoroutineScope

internal class SignalStoreAppendSpo2Closure2x1(
    private val exists: Boolean,
    private val signalStore: SignalStore,
    private val blob: ByteArray,
    private val waveformId: String,
    private val recordId: String
) : suspend (CoroutineScope) -> QueryResult<Long> {
    /**
     * No dispatcher is chosen here, so the caller's context decides where the query runs.
     */
    override suspend fun invoke(scope: CoroutineScope): QueryResult<Long> {
        return if (exists) {
            signalStore.db.queryQueries.addSpo2DataUncompressed(
                blob = blob,
                uuid = waveformId
            )
        } else {
            signalStore.db.queryQueries.insertSpo2WaveformUncompressed(
                Spo2V1Uncompressed(
                    id = waveformId,
                    record_id = recordId,
                    meta = null,
                    data_ = blob
                )
            )
        }
    }
}
