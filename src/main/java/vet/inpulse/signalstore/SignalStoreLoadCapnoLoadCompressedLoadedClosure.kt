/*
 * Suspend closure that loads a compressed capnography row by id, or null when no such row exists.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreLoadCapnoLoadCompressedLoadedClosure(
    private val store: SignalStore,
    private val id: String,
) : suspend (CoroutineScope) -> CapnoV1? {

    override suspend fun invoke(scope: CoroutineScope): CapnoV1? =
        store.db.queryQueries.getCapnoWaveform(id).executeAsOneOrNull()
}
