/*
 * Appends a batch of capno samples to one waveform row. The samples are encoded into a byte blob,
 * a block run on signalStore.io yields a boolean, and a block run on signalStore.write either
 * appends the blob to the row keyed by waveformId or inserts a new row.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import vet.inpulse.core.models.record_data.CapnoSample

internal class SignalStoreAppendCapnoWaveformUncompressedClosure2(
    private val data: List<CapnoSample>,
    private val signalStore: SignalStore,
    private val waveformId: String,
    private val recordId: String
) : suspend (CoroutineScope) -> QueryResult<Long> {
    override suspend fun invoke(scope: CoroutineScope): QueryResult<Long> {
        // Encoding runs in the caller's context before either context switch, so the same blob
        // goes to whichever query runs.
        val blob = data.encodeFromCapnoList()
        val exists = withContext(
            signalStore.io,
            SignalStoreAppendCapnoWaveformUncompressedExistsClosure2x1(signalStore, waveformId)
        )
        // Append to the existing waveform row, or insert a new one
        return withContext(signalStore.write) {
            if (exists) {
                signalStore.db.queryQueries.addCapnoDataUncompressed(
                    blob = blob,
                    uuid = waveformId
                )
            } else {
                // A new row takes waveformId as its id, links to recordId and leaves meta null.
                signalStore.db.queryQueries.insertCapnoWaveformUncompressed(
                    CapnoV1Uncompressed(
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
