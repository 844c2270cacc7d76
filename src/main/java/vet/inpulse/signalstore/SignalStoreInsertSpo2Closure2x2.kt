/*
 * Wraps one prepared SpO2 waveform insert as a suspending function of a coroutine scope, ignoring
 * the scope and returning the query result.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.QueryResult
import kotlinx.coroutines.CoroutineScope

internal class SignalStoreInsertSpo2Closure2x2(
    private val store: SignalStore,
    private val insert: Spo2V1,
) : suspend (CoroutineScope) -> QueryResult<Long> {

    override suspend fun invoke(scope: CoroutineScope): QueryResult<Long> =
        store.db.queryQueries.insertSpo2Waveform(insert)
}
