/*
 * Appends SpO2 samples to a waveform by encoding the list into one blob. A closure run on the
 * store's io context gives a value kept as exists. That value, the blob and both ids then go to a
 * closure run on the write context.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import vet.inpulse.core.models.record_data.Spo2Sample

internal class SignalStoreAppendSpo2Closure2(
    private val data: List<Spo2Sample>,
    private val signalStore: SignalStore,
    private val waveformId: String,
    private val recordId: String,
) : suspend (CoroutineScope) -> QueryResult<Long> {

    override suspend fun invoke(scope: CoroutineScope): QueryResult<Long> {
        val blob = data.encodeFromSpo2List()
        // withContext suspends until this closure returns, so exists is settled before any work on
        // the write context begins.
        val exists = withContext(
            signalStore.io,
            SignalStoreAppendSpo2ExistsClosure2x1(signalStore, waveformId),
        )
        return withContext(
            signalStore.write,
            SignalStoreAppendSpo2Closure2x1(exists, signalStore, blob, waveformId, recordId),
        )
    }
}
