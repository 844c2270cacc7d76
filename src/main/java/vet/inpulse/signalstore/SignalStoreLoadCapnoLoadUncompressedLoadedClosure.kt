/*
 * Suspend closure that loads an uncompressed capnography row by id, returning null when the row is
 * not found.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreLoadCapnoLoadUncompressedLoadedClosure(
    private val store: SignalStore,
    private val id: String,
) : suspend (CoroutineScope) -> CapnoV1Uncompressed? {

    override suspend fun invoke(scope: CoroutineScope): CapnoV1Uncompressed? =
        store.db.queryQueries.getCapnoWaveformUncompressed(id).executeAsOneOrNull()
}
