/*
 * Suspend closure that fetches one uncompressed PPG pulse row by id; executeAsOne expects exactly
 * one matching row.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreCompressPpgPulseUncompressedClosure3x1(
    private val store: SignalStore,
    private val id: String,
) : suspend (CoroutineScope) -> PpgPulseV1Uncompressed {

    override suspend fun invoke(scope: CoroutineScope): PpgPulseV1Uncompressed =
        store.db.queryQueries.getPpgPulseUncompressed(id).executeAsOne()
}
