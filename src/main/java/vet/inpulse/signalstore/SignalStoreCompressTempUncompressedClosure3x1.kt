/*
 * Suspend closure that loads one uncompressed temperature waveform row by id; executeAsOne expects
 * exactly one row.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreCompressTempUncompressedClosure3x1(
    private val store: SignalStore,
    private val id: String,
) : suspend (CoroutineScope) -> TempV1Uncompressed {

    override suspend fun invoke(scope: CoroutineScope): TempV1Uncompressed =
        store.db.queryQueries.getTempWaveformUncompressed(id).executeAsOne()
}
