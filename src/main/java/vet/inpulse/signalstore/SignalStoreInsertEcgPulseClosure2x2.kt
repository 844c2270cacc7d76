/*
 * Inserts the given ECG pulse waveform row through signalStore.db's queryQueries and returns that
 * insert's QueryResult.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult
import kotlinx.coroutines.CoroutineScope

internal class SignalStoreInsertEcgPulseClosure2x2(
    private val signalStore: SignalStore,
    private val ecgPulse: EcgPulseV1,
) : suspend (CoroutineScope) -> QueryResult<Long> {

    override suspend fun invoke(scope: CoroutineScope): QueryResult<Long> =
        signalStore.db.queryQueries.insertEcgPulseWaveform(ecgPulse)
}
