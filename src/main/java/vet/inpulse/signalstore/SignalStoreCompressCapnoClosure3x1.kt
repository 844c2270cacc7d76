package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreCompressCapnoClosure3x1(
    private val store: SignalStore,
    private val compressed: CapnoV1,
    private val id: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Swap the uncompressed row for the compressed one in one transaction
        store.db.transaction {
            store.db.queryQueries.insertCapnoWaveform(compressed)
            store.db.queryQueries.deleteCapnoWaveformUncompressed(id)
        }
    }
}
