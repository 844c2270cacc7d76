/*
 * Appends a list of Long values to one PPG pulse row, acting as a suspend function of a
 * CoroutineScope. The list is encoded into a blob, a block on signalStore.io returns the boolean
 * that picks the query, and the write itself runs on signalStore.write.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class SignalStoreAppendPpgPulseUncompressedClosure2(
    private val data: List<Long>,
    private val signalStore: SignalStore,
    private val waveformId: String,
    private val recordId: String
) : suspend (CoroutineScope) -> QueryResult<Long> {
    override suspend fun invoke(scope: CoroutineScope): QueryResult<Long> {
        // The blob is built once, up front, and is reused by both the append and the insert
        // branches.
        val blob = data.encodeFromLongArray()
        val exists = withContext(
            signalStore.io,
            SignalStoreAppendPpgPulseUncompressedExistsClosure2x1(signalStore, waveformId)
        )
        // Append to the existing pulse row, or insert a new one
        return withContext(signalStore.write) {
            // The QueryResult<Long> of the chosen query is what invoke returns.
            if (exists) {
                signalStore.db.queryQueries.addPpgPulseDataUncompressed(
                    blob = blob,
                    uuid = waveformId
                )
            } else {
                signalStore.db.queryQueries.insertPpgPulseWaveformUncompressed(
                    PpgPulseV1Uncompressed(
                        id = waveformId,
                        record_id = recordId,
                        meta = null,
                        data_ = blob
                    )
                )
            }
        }
    }
}
