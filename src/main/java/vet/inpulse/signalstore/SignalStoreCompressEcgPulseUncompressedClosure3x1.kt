/*
 * Suspend closure that loads one uncompressed ECG pulse row by id; executeAsOne expects exactly
 * one row.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreCompressEcgPulseUncompressedClosure3x1(
    private val store: SignalStore,
    private val id: String,
) : suspend (CoroutineScope) -> EcgPulseV1Uncompressed {

    override suspend fun invoke(scope: CoroutineScope): EcgPulseV1Uncompressed =
        store.db.queryQueries.getEcgPulseUncompressed(id).executeAsOne()
}
