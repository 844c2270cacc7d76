/*
 * Suspend closure that loads an uncompressed SpO2 waveform row by id, returning null when the row
 * is not found.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreLoadSpo2LoadUncompressedLoadedClosure(
    private val store: SignalStore,
    private val id: String,
) : suspend (CoroutineScope) -> Spo2V1Uncompressed? {

    override suspend fun invoke(scope: CoroutineScope): Spo2V1Uncompressed? =
        store.db.queryQueries.getSpo2WaveformUncompressed(id).executeAsOneOrNull()
}
