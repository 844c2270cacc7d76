/*
 * Appends temperature samples to a waveform by encoding them into one blob. A flag named exists is
 * read on the store's io context. The write context then either adds the blob to the existing row
 * or creates a new uncompressed row.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import vet.inpulse.core.models.record_data.TempSample

internal class SignalStoreAppendTempDataUncompressedClosure2(
    private val data: List<TempSample>,
    private val signalStore: SignalStore,
    private val waveformId: String,
    private val recordId: String,
) : suspend (CoroutineScope) -> QueryResult<Long> {

    override suspend fun invoke(scope: CoroutineScope): QueryResult<Long> {
        // The list is encoded once, before any context switch, so both branches below store the
        // same bytes.
        val blob = data.encodeFromTempList()
        val exists = withContext(
            signalStore.io,
            SignalStoreAppendTempDataUncompressedExistsClosure2x1(signalStore, waveformId),
        )
        return withContext(signalStore.write) {
            // When true, addTempData receives the blob and waveformId. When false, a new row keyed
            // by waveformId is inserted under recordId, with meta set to null.
            if (exists) {
                signalStore.db.queryQueries.addTempData(blob, waveformId)
            } else {
                signalStore.db.queryQueries.insertTempWaveformUncompressed(
                    TempV1Uncompressed(
                        id = waveformId,
                        record_id = recordId,
                        meta = null,
                        data_ = blob,
                    ),
                )
            }
        }
    }
}
