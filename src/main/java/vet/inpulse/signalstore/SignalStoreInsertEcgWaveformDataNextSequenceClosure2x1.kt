/*
 * Suspend closure that counts the chunks already stored for one ECG waveform, running a single
 * query.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreInsertEcgWaveformDataNextSequenceClosure2x1(
    private val store: SignalStore,
    private val waveformId: String,
) : suspend (CoroutineScope) -> Long {

    /**
     * A count query gives one row, so executeAsOne fits here.
     */
    override suspend fun invoke(scope: CoroutineScope): Long =
        store.db.queryQueries.countChunksFromEcgWaveform(waveformId).executeAsOne()
}
