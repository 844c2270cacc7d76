/*
 * Suspend closure that asks the database whether an uncompressed PPG pulse row exists for the
 * captured waveform id.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

/**
 * Holds only the store and id, so each call queries the database again.
 */
internal class SignalStoreAppendPpgPulseUncompressedExistsClosure2x1(
    private val store: SignalStore,
    private val waveformId: String,
) : suspend (CoroutineScope) -> Boolean {

    /**
     * executeAsOne expects exactly one result row from the exists query.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        store.db.queryQueries.existsPpgPulseUncompressed(waveformId).executeAsOne()
}
