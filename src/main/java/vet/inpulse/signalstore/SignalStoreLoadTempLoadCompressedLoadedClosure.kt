/*
 * Suspend closure that loads a compressed temperature row by id, or null if none is stored.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreLoadTempLoadCompressedLoadedClosure(
    private val store: SignalStore,
    private val id: String,
) : suspend (CoroutineScope) -> TempV1? {

    override suspend fun invoke(scope: CoroutineScope): TempV1? =
        store.db.queryQueries.getTempWaveform(id).executeAsOneOrNull()
}
