/*
 * Wraps one ECG waveform insert as a suspending function of a coroutine scope; invoke ignores the
 * scope and returns the insert's result.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult
import kotlinx.coroutines.CoroutineScope

internal class SignalStoreInsertEcgWaveformDataClosure2x2(
    private val store: SignalStore,
    private val ecgDataV1: EcgDataV1,
) : suspend (CoroutineScope) -> QueryResult<Long> {

    override suspend fun invoke(scope: CoroutineScope): QueryResult<Long> {
        return store.db.queryQueries.insertEcgWaveformData(ecgDataV1)
    }
}
