package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreCompressSpo2Closure3x1(
    private val store: SignalStore,
    private val compressed: Spo2V1,
    private val id: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Swap the uncompressed row for the compressed one in one transaction
        store.db.transaction {
            store.db.queryQueries.insertSpo2Waveform(compressed)
            store.db.queryQueries.deleteSpo2WaveformUncompressed(id)
        }
    }
}
